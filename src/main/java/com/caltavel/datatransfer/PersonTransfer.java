/*
 * Carries a list of people through drag and drop or the clipboard under the single PERSON_FLAVOR.
 * Either constructor fills the persons list, and getTransferData returns that same list for
 * PERSON_FLAVOR and throws UnsupportedFlavorException for any other flavor. Unlike
 * ConceptTransfer, isDataFlavorSupported does not check whether the list is empty.
 */
package com.caltavel.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This the DataFlavor to export Caltavel People ( User )
 */

public class PersonTransfer implements Transferable {

  public static final DataFlavor PERSON_FLAVOR = new DataFlavor(
      "application/x-java-list-person;class=com.caltavel.user.Person", "Persons List");

  /**
   * Returned as is by getTransferData; DefaultDropTargetListener casts each element to User.
   */
  List persons;

  // ---- Constructors ----

  public PersonTransfer(Object person) {
    // A single person is wrapped in a one-element list so readers get a List either way.
    persons = new ArrayList();
    persons.add(person);
  }

  public PersonTransfer(List persons) {
    this.persons = persons;
  }

  // ---- Implement the getTransferDataFlavors methods required for
  // Transferable interface -------------
  /* @see java.awt.datatransfer.Transferable#getTransferDataFlavors() */
  public DataFlavor[] getTransferDataFlavors() {
    return new DataFlavor[] { PERSON_FLAVOR };
  }

  /* @see java.awt.datatransfer.Transferable#isDataFlavorSupported(DataFlavor) */
  public boolean isDataFlavorSupported(DataFlavor flavor) {
    return PERSON_FLAVOR.equals(flavor);
  }

  /* @see java.awt.datatransfer.Transferable#getTransferData(DataFlavor) */
  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException,
      IOException {
    if (PERSON_FLAVOR.equals(flavor)) {
      return persons;

    } else {
      throw new UnsupportedFlavorException(flavor);
    }
  }
}
