package com.caltavel.ui.datatransfer;

import com.caltavel.ui.FileSystemView;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.TransferHandler;

/**
 * The class <code>FileSystemViewTransferHandler</code> implements the transfer
 * handler used by the file list view.<br>
 * It expects the source of the data to be a JList whose model is an instance
 * of FileSystemView.BasicDirectoryModel. It only exports data; imports are
 * refused.
 *
 */
public class FileSystemViewTransferHandler extends TransferHandler {

  private DataFlavor				fileFlavor = DataFlavor.javaFileListFlavor;

  /**
   * Creates a Transfer object holding the files selected in the JList.
   */
  @Override
  protected Transferable createTransferable(JComponent c) {
    // The class must be JList itself; a JList subclass gets no transferable and therefore no drag.
    if( c.getClass() != JList.class ) return null;
    System.out.println("CREATE JLIST TRANSFERABLE");
    ArrayList files = new ArrayList();
    JList list = (JList)c;
    // The list model must be a BasicDirectoryModel, otherwise this cast throws ClassCastException.
    FileSystemView.BasicDirectoryModel model = (FileSystemView.BasicDirectoryModel)list.getModel();
    int[] rows = list.getSelectedIndices();
    for( int i = 0; i < rows.length; i++ ) {
      // The selected indices are taken as positions in the model's children array.
      System.out.println("File Name: " + model.getChildren()[rows[i]].getName());
      files.add( model.getChildren()[rows[i]] );
    }
	  
    return new FileSystemViewTransferable(files);
  }

  /**
   * Indicates the action(s) that this source can do.
   */
  @Override
  public int getSourceActions(JComponent c) {
	  // Offers both copy and move.
	  return COPY_OR_MOVE;
  }
  
  @Override
  public boolean importData(JComponent c, Transferable t) {
		// Imports are always refused, so the list only works as a drag source.
		return false;
  }
  
  @Override
  protected void exportDone(JComponent c, Transferable data, int action) {
  }
  
  @Override
  public boolean canImport(JComponent c, DataFlavor[] flavors) {
		return false;
  }

  /**
   * Instances of this class contain the list of transferred files.
   */
  class FileSystemViewTransferable implements Transferable {
	  
	private ArrayList files;
	  
    FileSystemViewTransferable(ArrayList files) {
      this.files = files;
    }
    
    public Object getTransferData(DataFlavor flavor)
    throws UnsupportedFlavorException {
      if( !isDataFlavorSupported( flavor ) )
        throw new UnsupportedFlavorException( flavor );
      // The same list that the handler built is returned.
      return files;
    }

    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { fileFlavor };
    }

    public boolean isDataFlavorSupported( DataFlavor flavor ) {
        // Only javaFileListFlavor is supported; any other flavor makes getTransferData throw.
        return fileFlavor.equals( flavor );
    }
  }
}
