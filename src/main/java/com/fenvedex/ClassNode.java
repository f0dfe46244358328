/*
 * Shows every stored instance of one persistent class as a single tree node, reading them through
 * a candidate cursor from the session. The constructor opens the cursor at once, and reset()
 * replaces it. Removing a child deletes that instance from the persistence manager. Dropping nodes
 * of the same class creates a new persistent instance for each one and copies the dropped object's
 * state into it.
 */
package com.fenvedex;

import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

public final class ClassNode extends CursorNode {

    ClassNode(ClassMeta type) {
        super(type, type);
        initialize(null, null, "Extent", null, 0);
        // Called from the constructor so the node has a cursor over the class's instances from the
        // start.
        reset();
    }

    protected void reset() {
        // Resets the old cursor before a new one replaces it, so a repeated reset does not leave
        // the previous cursor open.
        if (cursor != null) {
            cursor.reset();
        }
        cursor = getSession().findCandidates(elementType.getClassName(), AppContext.getInstance().isShowTable());
        position = 0;
    }

    public boolean canInsert() {
        return true;
    }

    public void openAddDialog() {
        if (canInsert()) {
            new ItemEditDialog(ExplorerWindow.getFrame(), 1, null, getDataType()).show();
        }
    }

    public void removeChild(int position) {
        Object instance = getChildValue(position);
        getSession().getPersistenceManager().deletePersistent(instance);
    }

    public boolean canAcceptDrop(TreeItem[] nodes) {
        ClassMetaBase type = getElementType();
        // Types are compared by reference, and an empty selection is accepted because the loop
        // never runs.
        for (int i = nodes.length; i-- > 0; ) {
            if (nodes[i].getElementType() != type) {
                return false;
            }
        }
        return true;
    }

    public void drop(TreeItem[] nodes) {
        ClassMeta type = (ClassMeta) getElementType();
        for (int i = nodes.length; i-- > 0; ) {
            Object instance = nodes[i].getObject();
            // A fresh instance is made persistent first, so the session holds a cached state for
            // it that can be saved in own and put back afterwards.
            PersistenceCapable copy = (PersistenceCapable) type.createInstanceForId(null);
            getSession().getPersistenceManager().makePersistent(copy);

            // Copy the state of the pasted object into the new instance, under the pasted
            // object's state manager for the copy (fields are copied only within one).
            PersistenceContext store = getSession().getStore();
            store.retrieve(instance);
            StateManager own = (StateManager) store.getCachedState(copy);
            copy.jdoReplaceStateManager((StateManager) store.getCachedState(instance));
            type.rollback(copy, instance);
            // Puts the copy's own state manager back, so later changes to the copy are tracked
            // under it and not under the source object's.
            copy.jdoReplaceStateManager(own);
        }
        // Views are refreshed once, after every dropped node has been copied.
        getApplication().refresh(REFRESH_VIEWS);
    }
}
