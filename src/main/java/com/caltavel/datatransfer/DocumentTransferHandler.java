/*
 * Transfer handler that exports only as a copy and accepts an import when any offered flavor is a
 * document list, a file list or a string. Data are imported through KTransferHandler with the drop
 * listener given to the constructor.
 */
package com.caltavel.datatransfer;

import java.awt.datatransfer.DataFlavor;

import javax.swing.JComponent;

public class DocumentTransferHandler extends KTransferHandler
{
  public DocumentTransferHandler(JComponent c, DefaultDropTargetListener dropTargetListener) {
    super(c, dropTargetListener);
  }

  public int getSourceActions(JComponent c) {
    return COPY;
  }

  public boolean canImport(JComponent c, DataFlavor[] flavors) {
    System.out.println("CAN IMPORT");
       int length = flavors.length;
       
       // The first matching flavor ends the loop with true; an empty flavor array gives false.
       for (int i = 0; i < length; i++) {
         if (flavors[i].equals(DocumentTransfer.DOCUMENT_FLAVOR)) {
         	return true;
         
         } else if (flavors[i].equals(DataFlavor.javaFileListFlavor)) {
         	return true;
         	
         } else if (flavors[i].equals(DataFlavor.stringFlavor)) {
           return true;
         }
       }
  
    return false;
  }
}
