/*
 * Narrows the drag and drop checks of DefaultDropTargetListener to document lists, file lists and
 * strings, so a drag offering only plain concept lists is refused; the import itself is left to
 * the inherited importData.
 */
package com.caltavel.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;

public class DocumentDropTargetListener extends DefaultDropTargetListener {

  public boolean acceptDrag(DropTargetDragEvent e) { 
    return e.isDataFlavorSupported(DocumentTransfer.DOCUMENT_FLAVOR) || 
    e.isDataFlavorSupported(DataFlavor.javaFileListFlavor) || e.isDataFlavorSupported(DataFlavor.stringFlavor);
  }

  public boolean acceptDrop(DropTargetDropEvent e) {
    return e.isDataFlavorSupported(DocumentTransfer.DOCUMENT_FLAVOR) || 
    e.isDataFlavorSupported(DataFlavor.javaFileListFlavor) || e.isDataFlavorSupported(DataFlavor.stringFlavor);
  }
}
