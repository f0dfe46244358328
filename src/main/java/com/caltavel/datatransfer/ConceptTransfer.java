package com.caltavel.datatransfer;

import com.caltavel.concept.Concept;
import com.caltavel.util.Utilities;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * This is the DataFlavor for Caltavel Concept which includes (Task, Document etc.)
 */

public class ConceptTransfer implements Transferable {

  /**
   * Each flavor names a list MIME type. Its data is always a java.util.List, never a single
   * object.
   */
  public static final DataFlavor CONCEPT_FLAVOR = new DataFlavor(
      "application/x-java-list-concept;class=com.caltavel.concept.Concept", "Concept List");

  public static final DataFlavor DOCUMENT_FLAVOR = new DataFlavor(
      "application/x-java-list-document;class=com.caltavel.concept.Document", "Document List");

  public static final DataFlavor PROJECT_FLAVOR = new DataFlavor(
      "application/x-java-list-project;class=com.caltavel.concept.Project", "Project List");

  public static final DataFlavor TASK_FLAVOR = new DataFlavor(
      "application/x-java-list-task;class=com.caltavel.concept.Task", "Task List");

  public static final DataFlavor REMARK_FLAVOR = new DataFlavor(
      "application/x-java-list-remark;class=com.caltavel.concept.Remark", "Remark List");

  /**
   * This shared, mutable array is handed out as-is by getTransferDataFlavors. Changing an element
   * changes every instance built with the one-argument constructor.
   */
  public static DataFlavor[] defaultSupportedFlavors = { ConceptTransfer.CONCEPT_FLAVOR,
      ConceptTransfer.DOCUMENT_FLAVOR, ConceptTransfer.PROJECT_FLAVOR,
      ConceptTransfer.TASK_FLAVOR, ConceptTransfer.REMARK_FLAVOR, DataFlavor.javaFileListFlavor };

  protected DataFlavor[] supportedFlavors;

  protected List concepts;

  // --- Constructors ---------------------------------------------------------

  /**
   * Initialize ConceptTransferable instance.
   * @param conceptList List of concepts used to create arrays of concept types.
   */
  public ConceptTransfer(Collection conceptList)
  {
    // A List is kept, not copied, so later edits to the caller's list show up in transfers. Any
    // other Collection is copied in iteration order. A null argument throws NullPointerException.
    if (conceptList instanceof List) {
      concepts = (List)conceptList;

    } else {
      concepts = new ArrayList(conceptList);
    }

    supportedFlavors = defaultSupportedFlavors;
  }

  /**
   * Initialize ConceptTransferable instance with specified supported DataFlavor's.
   * @param conceptList List of concepts used to support DataFlavor's.
   * @param flavors Array of supported DataFlavor's
   */
  public ConceptTransfer(Collection conceptList, DataFlavor[] flavors)
  {
    this(conceptList);
    // The given array replaces the default and is kept without copying.
    supportedFlavors = flavors;
  }

  // --- Implement methods required for Transferable interface using supportedFlavors -----

  /* @see java.awt.datatransfer.Transferable#getTransferDataFlavors() */
  public DataFlavor[] getTransferDataFlavors()
  {
    return supportedFlavors;
  }

  /* @see java.awt.datatransfer.Transferable#isDataFlavorSupported(DataFlavor) */
  public boolean isDataFlavorSupported(DataFlavor flavor)
  {
    // Supported means listed in supportedFlavors and yielding a non-empty list. A listed flavor
    // with no matching concepts, or no existing files, answers false.
    if (!flavorArrayContains(flavor)) {
      return false;
    }

    // If there aren't any concepts for this flavor return false
    try {
      List list = (List)getTransferData(flavor);
      return !list.isEmpty();

    } catch (Exception e) {
      return false;
    }
  }

  protected boolean flavorArrayContains(DataFlavor flavor)
  {
    for (int i = 0; i < supportedFlavors.length; i++) {
      if (supportedFlavors[i].equals(flavor)) {
        return true;
      }
    }

    return false;
  }

  /* @see java.awt.datatransfer.Transferable#getTransferData(DataFlavor) */
  public Object getTransferData(DataFlavor flavor)
      throws UnsupportedFlavorException, IOException
  {
    // This does not consult supportedFlavors. A subclass offering only one flavor still returns
    // the other lists when asked directly.
    if (CONCEPT_FLAVOR.equals(flavor)) {
      return concepts != null ? concepts : new ArrayList();

    } else if (PROJECT_FLAVOR.equals(flavor)) {
      return createListOfProjects();

    } else if (REMARK_FLAVOR.equals(flavor)) {
      return createListOfRemarks();

    } else if (DOCUMENT_FLAVOR.equals(flavor)) {
      return createListOfDocuments();

    } else if (TASK_FLAVOR.equals(flavor)) {
      return createListOfTasks();

    } else if (DataFlavor.javaFileListFlavor.equals(flavor)) {
      return createListOfFiles();

    } else {
      throw new UnsupportedFlavorException(flavor);
    }
  }

  /**
   * Create a list of the document files the concepts refer to.
   * @return List of document files.
   */
  public java.util.List createListOfFiles()
  {
    File f;
    java.util.List files = new ArrayList();
    int size = concepts != null ? concepts.size() : 0;

    for (int i = 0; i < size; i++) {
      Concept concept = (Concept)concepts.get(i);

      // getDocumentPath() must not be null. Every element must be a Concept, or a
      // ClassCastException ends the loop.
      if (concept.getDocumentPath().length() > 0) {
        f = Utilities.resolveLink(concept.getDocumentPath());

        // Paths that do not resolve, or that point to missing files, are skipped silently, so the
        // result may be empty.
        if (f != null && f.exists()) {
          files.add(f);
        }
      }
    }

    return files;
  }

  // --- Creation methods for specific type specific lists

  /**
   * Create a list of documents from the original list of concepts.
   * @return List of documents.
   */
  protected java.util.List createListOfDocuments()
  {
    // Only concepts whose getType() is 1002 are kept.
    return createConceptList(new int[] { 1002 });
  }

  /**
   * Create a list of projects from the original list of concepts.
   * @return List of projects.
   */
  protected java.util.List createListOfProjects()
  {
    return createConceptList(new int[] { 1001 });
  }

  /**
   * Create a list of remarks from the original list of concepts.
   * @return List of remarks.
   */
  protected java.util.List createListOfRemarks()
  {
    return createConceptList(new int[] { 1006 });
  }

  /**
   * Create a list of tasks from the original list of concepts.
   * @return List of tasks.
   */
  protected java.util.List createListOfTasks()
  {
    return createConceptList(new int[] { 1005 });
  }

  /**
   * Create a list of concepts with types that match the specified types of the original list.
   * @param types Array of types to use in creating a list of concepts.
   * @return Array of type specific list of concepts.
   */
  protected java.util.List createConceptList(int[] types)
  {
    // binarySearch needs a sorted array. The caller's array is sorted in place, e.g. {1005, 1002}
    // becomes {1002, 1005}.
    Arrays.sort(types);

    java.util.List list = new ArrayList();
    Concept c;
    int type;
    int size = concepts != null ? concepts.size() : 0;

    for (int i = 0; i < size; i++) {
      c = (Concept)concepts.get(i);
      type = c.getType();

      if (Arrays.binarySearch(types, type) >= 0) {
        list.add(c);
      }
    }

    return list;
  }
}
