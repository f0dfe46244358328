/*
 * Shows a List, another Collection, or a Map's keys as the ordered children of one tree node.
 * items is the value itself when it is a List, and otherwise a copied ArrayList. Every change made
 * through items must therefore be written back when items is not the same object as the value.
 * refresh() rebuilds items from the current value, and reordering is offered only when items is
 * the List itself.
 */
package com.fenvedex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

final class CollectionNode extends Container2 {

    /**
     * Either the same object as the node's value, or a snapshot copy of it; the check items !=
     * object tells the two cases apart.
     */
    private List items;

    CollectionNode(Object value, ClassMetaBase type) {
        super(value, type);
        loadItems();
    }

    /**
     * A null value gives no items, and any value that is not a List, Collection or Map is rejected
     * with an internal exception.
     */
    private void loadItems() {
        if (object == null) {
            items = null;
        } else if (object instanceof List) {
            items = (List) object;
        } else if (object instanceof Collection) {
            items = new ArrayList((Collection) object);
        } else if (object instanceof Map) {
            items = new ArrayList(((Map) object).keySet());
        } else {
            throw Logger.newInternalException();
        }
    }

    public int getKind() {
        return 3;
    }

    public int getChildCount() {
        return items != null? items.size(): 0;
    }

    /**
     * Reads from items and not from the value, so for a Map the child is a key.
     */
    Object getChildValue(int index) {
        if (object == null) {
            throw Logger.newInternalException();
        }
        return items.get(index);
    }
    
    public void refresh() {
        // Reloads first, so a value replaced or changed elsewhere is copied again before the
        // superclass refresh runs.
        loadItems();
        super.refresh();
    }

    public void setChildValue(int index, Object value) {
        super.setChildValue(index, value);
        items.set(index, value);
        // When items is a copy, the whole collection is cleared and refilled from it. This keeps
        // the edited element in place for collections that keep insertion order. A Map value
        // cannot be rebuilt this way, so it ends in an internal exception.
        if (items != object) {
            if (!(object instanceof Collection)) {
                throw Logger.newInternalException();
            }
            Collection ce = (Collection) object;
            ce.clear();
            ce.addAll(items);
        }
    }

    public boolean isExpandable() {
        return true;
    }

    public void insertChild() {

        if (isExpandable()) {
            // A missing value is first created from the element type, so the insert dialog always
            // has a collection or map to add to.
            if (object == null) {
                setValue2(elementType.instantiate(null));
                getApplication().refresh(31);
            }
            if (object instanceof Collection) {
                new ItemEditDialog(ExplorerWindow.getFrame(), 3, this, null).show();
            } else if (object instanceof Map) {
                new ItemEditDialog(ExplorerWindow.getFrame(), 4, this, null).show();
            } else {
                throw Logger.newInternalException();
            }
        }
    }

    public void removeChild(int index) {
        // Removing by index works only on the List itself. A copy is changed by index, and then
        // the same element is removed by value from the Collection, or as a key from the Map.
        if (items == object) {
            items.remove(index);
        } else {
            Object removed = items.get(index);
            items.remove(index);
            if (object instanceof Collection) {
                ((Collection) object).remove(removed);
            } else {
                ((Map) object).remove(removed);
            }
        }
        // Clears the cached child nodes so they are rebuilt with the new indexes.
        childCache = null;
    }

    public boolean canReorder(int from, int to) {
        // Only a List value has an order that can be stored, so copied collections and map keys
        // cannot be reordered.
        if (object == null || items != object) {
            return false;
        } else if (from == to) {
            return false;
        } else {
            int size = items.size();
            if (from < 0 || from >= size || to < 0 || to >= size) {
                return false;
            } else {
                return true;
            }
        }
    }

    public boolean reorder(int from, int to) {
        if (!canReorder(from, to)) {
            return false;
        } else {
            // Removing first and then inserting at the target index moves one element; for example
            // [a,b,c] with from 0 and to 2 becomes [b,c] and then [b,c,a].
            items.add(to, items.remove(from));
            return true;
        }
    }

    public boolean canAcceptDrop(TreeItem[] group) {
        // Only Collection values accept drops; Maps and null values refuse them, which keeps the
        // cast in drop() valid.
        return object instanceof Collection;
    }

    public void drop(TreeItem[] group) {
        Collection c = (Collection) object;
        for (int i = 0; i < group.length; i++) {
            c.add(group[i].getObject());
        }
        getApplication().refresh(16);
    }

    public String toString() {
        if (items != null) {
            int size = items.size();
            if (size == 0) {
                return "[empty]";
            } else if (size == 1) {
                return "[1 object]";
            } else {
                return "[" + size + " objects]";
            }
        } else {
            return super.toString();
        }
    }
}
