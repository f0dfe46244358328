package com.caltavel.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.util.Collection;

/**
 * This is the data flavor that we export.
 */

public class DocumentTransfer extends ConceptTransfer {
  public DocumentTransfer(Collection conceptList) {
    // The document list comes first, so a drop reads documents before files.
    super(conceptList, new DataFlavor[] { DOCUMENT_FLAVOR, DataFlavor.javaFileListFlavor });
  }
}
