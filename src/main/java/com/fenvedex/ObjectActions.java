/*
 * Default behaviour for tree views in the explorer window: selection helpers, clipboard cut, copy
 * and paste, deletion with confirmation, moving an item within its parent, and edit and property
 * dialogs. Subclasses supply the selection by overriding getSelection, which returns null here, so
 * the selection-based checks answer false until they do. Each can… check is meant to be asked
 * before its action runs, and most of them refuse while the window reports isRemote. Deletion and
 * successful moves end by calling refresh(16) on the shared window.
 */
package com.fenvedex;

import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

public abstract class ObjectActions implements EditableTree {

    /**
     * Modes for move and canMove; only MOVE_TO asks the user for the target position.
     */
    public static final int MOVE_FIRST = 1;
    public static final int MOVE_PREVIOUS = 2;
    public static final int MOVE_NEXT = 3;
    public static final int MOVE_LAST = 4;
    public static final int MOVE_TO = 5;

    public void setDisplayMode(int mode) {
        getContext().openSelected(this.getSelection(), mode);
    }

    public boolean canInsertObject() {
        return false;
    }

    public boolean isSingleSelected() {
        return this.isSingleSelection();
    }

    /**
     * Every instance works through the single ExplorerWindow.instance.
     */
    public ExplorerWindow getContext() {
        return ExplorerWindow.instance;
    }

    public boolean isMultiSelectable() {
        return false;
    }

    public void onSelectionChanged() {
    }

    public String getTitle() {
        return "";
    }

    public boolean canEnableDefault() {
        return false;
    }

    public void print() {
    }

    /**
     * Walks up from the single selection to the nearest ObjectNode; null if none or not a single
     * selection.
     */
    protected TreeItem findContainerNode() {
        TreeItem item = this.getSingleSelection();
        while (true) {
            if (item == null || item instanceof ObjectNode) {
                break;
            }
            item = item.getParent();
        }
        return item;
    }

    public void onRefresh() {
    }

    public String[] getHeaderNames() {
        return null;
    }

    public TreeItem[] getSelection() {
        return null;
    }

    public TreeItem getSingleSelection() {
        // Null unless exactly one item is selected; unlike isSingleSelection this does not ask
        // hasValue.
        TreeItem[] nodes = getSelection();
        if (nodes != null && nodes.length == 1) {
            return nodes[0];
        } else {
            return null;
        }
    }

    public boolean canRename() {
        return false;
    }

    public final boolean isSingleSelection() {
        TreeItem[] nodes = this.getSelection();
        if (nodes == null || nodes.length != 1 || nodes[0] == null) {
            return false;
        } else {
            // hasValue(false) is asked here, while the copy and cut checks ask hasValue(true).
            return nodes[0].hasValue(false);
        }
    }

    public void cut() {
        // Deletion runs without confirmation. If canDelete refuses, the items are on the clipboard
        // but stay in the tree.
        this.copy();
        this.delete(false);
    }

    public void copy() {
        // The transferable is also registered as the clipboard owner.
        ItemTransferable transferable = new ItemTransferable(this.getSelection());
        this.getContext().getReferenceClipboard().
                setContents(transferable, transferable);
    }

    public boolean canCopy() {
        if (this.getContext().isRemote()) {
            return false;
        }

        TreeItem[] nodes = this.getSelection();
        if (nodes == null || nodes.length == 0) {
            return false;
        }

        for (int i = 0; i < nodes.length; ++i) {
            if (nodes[i] == null || !nodes[i].hasValue(true)) {
                return false;
            }
        }
        return true;
    }

    public void paste() {
        if (canPaste()) {
            // canPaste ensures a single selected item that accepts the clipboard items before the
            // drop.
            this.getSingleSelection().drop(this.getClipboardItems());
        }
    }

    public void onSelect() {
    }

    public boolean canPaste() {
        if (this.getContext().isRemote()) {
            return false;
        }
        TreeItem node = this.getSingleSelection();
        TreeItem[] items = this.getClipboardItems();
        // The clipboard is read on every call; a failed read yields null and so false.
        return node != null && items != null && node.canAcceptDrop(items);
    }

    public boolean canCut() {
        if (this.getContext().isRemote()) {
            return false;
        }

        TreeItem[] nodes = this.getSelection();
        if (nodes == null) {
            return false;
        }

        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] == null || !nodes[i].hasValue(true)) {
                return false;
            }
        }
        return true;
    }

    public boolean canEditValue() {
        if (this.getContext().isRemote()) {
            return false;
        } else {
            TreeItem node = this.getSingleSelection();
            return node != null && node.isEditable() &&
                node.getObject() instanceof ArrayMeta;
        }
    }

    public void editValue() {
    }

    public void delete() {
        this.delete(true);
    }

    public boolean canEditReference() {
        if (this.getContext().isRemote()) {
            return false;
        } else {
            TreeItem node = this.getSingleSelection();
            return node != null && node.isEditable() &&
                !(node instanceof ValueTreeNode);
        }
    }

    public boolean canDelete() {
        if (this.getContext().isRemote()) {
            return false;
        }

        TreeItem[] nodes = this.getSelection();
        if (nodes == null || nodes.length == 0) {
            return false;
        }

        for (int i = nodes.length; i-- > 0;) {
            if (nodes[i] == null || !nodes[i].canDelete()) {
                return false;
            }
        }
        return true;
    }

    /**
     * canDelete is checked again, so calls from cut and delete() cannot remove items the check
     * would refuse.
     */
    private void delete(boolean confirm) {
        if (!this.canDelete()) {
            return;
        }

        TreeItem[] nodes = this.getSelection();
        if (confirm) {
            // The wording depends on whether every item sits directly under a ClassNode; any other
            // parent switches the message to references and adds the note on deferred deletion.
            boolean objectsOnly = this.allAreObjects(nodes);
            String message = "Delete the selected " + (objectsOnly ? "object" : "reference") +
                (nodes.length == 1 ? "" : "s") + "?";

            if (!objectsOnly) {
                message += "\n\nThis operation is mainly for deleting references - not objects.";
                message += "\nImmediate physical deletion is done only when direct references";
                message += "\nfrom an Extent or from query results are deleted.";
                message += "\nOn other cases references are set to null, and objects are deleted";
                message += "\nif they become unreachable - by next Garbage Collection run.";
            }

            this.getContext();
            // Any answer other than 0 cancels the deletion.
            if (ComponentBinder.showConfirmDialog(ExplorerWindow.getFrame(),
                message, "Reference Deletion", 0, 3) != 0) {
                return;
            }
        }

        // Each item is removed from its own parent by its current index, walking the selection
        // from the last entry back to the first.
        for (int i = nodes.length; i-- > 0;) {
            TreeItem node = nodes[i];
            node.getParent().removeChild(node.getIndex());
        }

        this.getContext().refresh(16);
    }

    private boolean allAreObjects(TreeItem[] items) {
        for (int i = items.length; i-- > 0;) {
            // A null parent counts as not an object.
            if (!(items[i].getParent() instanceof ClassNode)) {
                return false;
            }
        }
        return true;
    }

    public boolean canOpen() {
        if (this.getContext().isRemote()) {
            return false;
        } else {
            TreeItem node = this.getSingleSelection();
            return node != null && node.isExpandable();
        }
    }

    public void onActivate() {
    }

    public void onDeactivate() {
    }

    public void onDetach() {
    }

    public void onHide() {
    }

    public boolean canBatchEdit() {
        TreeItem[] nodes = this.getSelection();
        // Allowed for 1 to 32 items, even while remote; each item needs hasValue(false) or must be
        // a ClassNode.
        if (nodes == null || nodes.length == 0 || nodes.length > 32) {
            return false;
        }

        for (int i = nodes.length; i-- > 0;) {
            TreeItem node = nodes[i];
            if (node == null || (!node.hasValue(false) && !(node instanceof ClassNode))) {
                return false;
            }
        }
        return true;
    }

    public JComponent getComponent() {
        return null;
    }

    public void onChildMoved(TreeItem node, int index) {
    }

    public void openSelected() {
        this.getSingleSelection().insertChild();
        if (this.getComponent() != null) {
            this.getComponent().requestFocus();
        }
    }

    public void showEditDialog() {
        new ItemEditDialog(ExplorerWindow.getFrame(), 2, this.getSingleSelection(), null).show();
        if (this.getComponent() != null) {
            this.getComponent().requestFocus();
        }
    }

    public void showProperties() {
        ClassMetaBase metaBase = null;
        // Properties come from the nearest ObjectNode at or above the single selection, using its
        // data type or else its element type; with none, the dialog gets null.
        TreeItem node = this.findContainerNode();

        if (node != null) {
            metaBase = node.getDataType();
            if (metaBase == null) {
                metaBase = node.getElementType();
            }
        }

        new OptionsDialog(ExplorerWindow.getFrame(), true,
                this.getHeaderNames(), (ClassMeta) metaBase).show();
    }

    /**
     * Returns null when the clipboard is empty, holds no ITEM_FLAVOR data, or cannot be read, so
     * callers treat each case as nothing to paste.
     */
    private final TreeItem[] getClipboardItems() {
        try {
            Transferable t = this.getContext().getReferenceClipboard().getContents(this);
            if (t == null) {
                return null;
            }
            TreeItem[] items = (TreeItem[]) t.getTransferData(ItemTransferable.ITEM_FLAVOR);
            if (items == null) {
                return null;
            } else {
                return items;
            }
        } catch (IOException e) {
            return null;
        } catch (UnsupportedFlavorException e) {
            return null;
        }
    }

    public boolean canMove(int mode) {
        if (this.getContext().isRemote()) {
            return false;
        }
        TreeItem node = this.getSingleSelection();
        if (node == null) {
            return false;
        }
        int index = node.getIndex();
        TreeItem owner = node.getParent();
        if (owner == null) {
            return false;
        }
        // MOVE_TO is checked without computeTargetIndex, which would open the input dialog; it is
        // allowed if the item can move one place either way.
        if (mode == MOVE_TO) {
            return owner.canReorder(index, index - 1) || owner.canReorder(index, index + 1);
        } else {
            // Example: index 3 with MOVE_PREVIOUS asks owner.canReorder(3, 2).
            return owner.canReorder(index, this.computeTargetIndex(mode, owner, index));
        }
    }

    public void move(int mode) {
        TreeItem node = this.getSingleSelection();
        TreeItem parent = node.getParent();
        int oldIndex = node.getIndex();
        int newIndex = this.computeTargetIndex(mode, parent, oldIndex);

        // A negative index, from a cancelled or unparsable MOVE_TO entry or MOVE_PREVIOUS at index
        // 0, skips the move; otherwise the view refreshes only when parent.reorder reports
        // success.
        if (newIndex >= 0 && parent.reorder(oldIndex, newIndex)) {
            this.getContext().refresh(16);
            this.onChildMoved(parent, newIndex);
        }
    }

    /**
     * With index 3 in a parent of 6 children, MOVE_FIRST gives 0, MOVE_PREVIOUS 2, MOVE_NEXT 4 and
     * MOVE_LAST 5.
     */
    private int computeTargetIndex(int mode, TreeItem parent, int index) {
        int newIndex;
        switch (mode) {

            case MOVE_FIRST: {
                newIndex = 0;
                break;
            }
            case MOVE_PREVIOUS: {
                newIndex = index - 1;
                break;
            }
            case MOVE_NEXT: {
                newIndex = index + 1;
                break;
            }
            case MOVE_LAST: {
                newIndex = parent.getChildCount() - 1;
                break;
            }
            case MOVE_TO: {
                // The typed number is not limited to 0..maxIndex here; parent.reorder decides
                // whether it is accepted.
                int maxIndex = parent.getChildCount() - 1;

                this.getContext();
                String string =
                        JOptionPane.showInputDialog(ExplorerWindow.getFrame(),
                                "Move object to position [0-" + maxIndex + "]:",
                                "Object Moving",
                                JOptionPane.PLAIN_MESSAGE);
                // Cancelling the dialog returns -1, which move treats as no move.
                if (string == null) {
                    return -1;
                }

                try {
                    newIndex = Integer.parseInt(string);
                } catch (NumberFormatException e) {
                    this.getContext();
                    JOptionPane.showMessageDialog(ExplorerWindow.getFrame(),
                        "Error moving object to position '" + string + "'", "Object Moving",
                        JOptionPane.ERROR_MESSAGE);
                    return -1;
                }
                break;
            }
            default: {
                // Any mode outside 1 to 5 is an internal error.
                throw Logger.newInternalException();
            }
        }
        return newIndex;
    }
}
