package com.fenvedex;

/**
 * Browses the extent of one persistent class.
 */
public final class ClassNode extends Node {

    ClassNode(ObjectField type) {
        super(type, type);
        init(null, null, "Extent", null, 0);
        reset();
    }

    protected void reset() {
        // The previous cursor is reset before it is replaced.
        if (cursor != null) {
            cursor.reset();
        }
        // A new candidate cursor restarts the view at position 0.
        cursor = getSession().getManager().findCandidates(objectClass.getClassName(), AppContext.getInstance().isShowTable());
        position = 0;
    }

    public boolean canInsert() {
        return true;
    }

    public void openAddDialog() {
        if (canInsert()) {
            new Dialog(ExplorerWindow.getFrame(), 1, null, getDataType()).show();
        }
    }

    public void removeItem(int position) {
        Object instance = getChildValue(position);
        getSession().getManager().deletePersistent(instance);
    }

    public boolean canPaste(FieldValue[] fn) {
        DataType dt = getDataType();
        // Each pasted value must have exactly this node's data type, compared by identity. An
        // empty group is accepted.
        for (int i = fn.length; i-- > 0; ) {
            if (fn[i].getDataType() != dt) {
                return false;
            }
        }
        return true;
    }

    public void paste(FieldValue[] fn) {
        ObjectField ot = (ObjectField) getDataType();
        for (int i = fn.length; i-- > 0; ) {
            Object instance = fn[i].getObject();
            // A new instance is made persistent first, and the pasted object's state is then
            // copied into it.
            Object copy = ot.createInstanceForId(null);
            getApplication().getSession().getManager().makePersistent(copy);

            // Copy the state of the pasted object into the new instance
            ot.rollback(copy, instance);
        }
        getApplication().refresh(16);
    }
}
