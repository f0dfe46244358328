/*
 * Wraps an array of tree items so it can be placed on a clipboard under a single custom flavor;
 * getTransferData returns the array it was given and rejects any other flavor.
 */
package com.fenvedex;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * The selected tree items, as the explorer's reference clipboard holds them for Copy and Paste.
 */
public final class ItemTransferable implements Transferable, ClipboardOwner {

    /**
     * The representation class is TreeItem[], so receivers cast the transfer data to that array
     * type.
     */
    public static final DataFlavor ITEM_FLAVOR =
        new DataFlavor(TreeItem[].class, "Explorer Items");

    private final TreeItem[] items;

    public ItemTransferable(TreeItem[] items) {
        this.items = items;
    }

    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] {ITEM_FLAVOR};
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return ITEM_FLAVOR.equals(flavor);
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(flavor)) throw new UnsupportedFlavorException(flavor);
        return items;
    }

    /**
     * Nothing is released when other contents replace these.
     */
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
    }
}
