/*
 * Tree item for a single value with no children. It is always a leaf, and asking for a child
 * throws. Strings and Characters are decoded through the application context for display and
 * editing, and edited values are encoded back through the same context before the inherited
 * conversion. A missing object with a known element type is shown as a new instance of that type.
 */
package com.fenvedex;

public class ValueTreeNode extends TreeItem {

    ValueTreeNode(Object object, ClassMetaBase elementField) {
        super(object, elementField);
    }

    /**
     * A value is shown only in detail mode, only when present, and never for a ClassMeta element
     * type.
     */
    public boolean hasValue(boolean showDetails) {
        // Filtering out nested objects
        return (showDetails && object != null && !(elementType instanceof ClassMeta));
    }

    /**
     * Only a CollectionType2 data type gives 2; ClassMeta and every other type give 1.
     */
    public int getKind() {
        if (dataType instanceof ClassMeta) return 1;
        if (dataType instanceof CollectionType2) return 2;
        return 1;
    }

    public int getChildCount() {
        return 0;
    }

    public TreeItem getChild(int index) {
        throw Logger.newInternalException();
    }

    public boolean isLeaf() {
        return true;
    }

    /**
     * The editor is chosen from the decoded value and the current detail setting.
     */
    public CellEditor getEditor() {
        return CellEditor.getEditor(getValue2(), AppContext.getInstance().isShowDetails());
    }
    
    public Object getValue2() {
        if (object != null) {
            if (object instanceof String) return AppContext.getInstance().decode((String) object);
            if (object instanceof Character) return AppContext.getInstance().decode((Character) object);
            return super.getValue2();
        } else if (elementType != null) {
            return elementType.instantiate(null);
        } else {
            return null;
        }
    }
    
    /**
     * Applies the reverse of getValue2's decoding, so text edited in decoded form is stored
     * encoded.
     */
    protected Object convertValue(Object value) {
        if (value instanceof String) return AppContext.getInstance().encodeString((String) value);
        if (value instanceof Character) return AppContext.getInstance().encodeCharacter((Character) value);
        return super.convertValue(value);
    }
}
