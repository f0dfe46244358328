/*
 * Transferable that carries one object under a single custom flavor, BOOKMARK_FLAVOR, and returns
 * it unchanged; any other flavor raises UnsupportedFlavorException.
 */
package com.caltavel.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class BookmarkTransfer implements Transferable 
{
	/**
	 * Its MIME type names Concept as the representation class, though the constructor accepts any
	 * Object.
	 */
	public static final DataFlavor BOOKMARK_FLAVOR = new DataFlavor 
		("application/x-java-concept;class=com.caltavel.concept.Concept",
		"Bookmark Transfer");

	Object concept;

	public BookmarkTransfer (Object concept) 
	{
		this.concept = concept;
	}

	public DataFlavor [] getTransferDataFlavors () 
	{
		DataFlavor[] flavors = {BOOKMARK_FLAVOR};
		return flavors;
	}

	public boolean isDataFlavorSupported (DataFlavor flavor) 
	{
		return BOOKMARK_FLAVOR.equals(flavor);
	}

	public Object getTransferData (DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		if (BOOKMARK_FLAVOR.equals(flavor)) {
			return concept;
		} else {
			throw new UnsupportedFlavorException (flavor);
		}
	}
}
