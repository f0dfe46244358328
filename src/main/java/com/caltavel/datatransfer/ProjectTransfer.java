package com.caltavel.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.util.Collection;

/**
 * This is the DataFlavor for Caltavel Projects.
 */

public class ProjectTransfer extends ConceptTransfer {
  public ProjectTransfer(Collection conceptList) {
    // Only the project list is offered. Concept and file data are not advertised.
    super(conceptList, new DataFlavor[] { PROJECT_FLAVOR });
  }
}
