/*
 * Tree node for one persistent object whose children are its fields. Each accessor maps a child
 * position through mapFieldIndex. If the context's view settings supply a field list, the position
 * indexes that list, where -2 marks the object id entry and -1 a position past its end; otherwise
 * the position is the field index itself. toString renders the listed fields inside braces.
 */
package com.fenvedex;

public final class ObjectNode extends Container2
{
    private ClassMeta classMeta;
    /**
     * Set when refreshing the object through its persistence manager threw; toString then prints
     * {deleted}.
     */
    private boolean deleted;

    ObjectNode( Object object, ClassMetaBase dataType)
    {
        super( object, dataType);

        classMeta = (ClassMeta)dataType;
    }

    public int getKind()
    {
        return 2;
    }

    public int getChildCount()
    {
        if ( object == null)
        {
            return 0;
        }

        // Refreshes the object from its persistence manager, if it has one. Any exception marks
        // the node deleted and reports no children.
        try
        {
            javax.jdo.PersistenceManager manager = javax.jdo.JDOHelper.getPersistenceManager( object);
            if ( manager != null) manager.retrieve( object);
        }
        catch ( Exception existingObject)
        {
            deleted = true;
            return 0;
        }

        int[] fields = getFieldIndexes( false);
        if (fields != null)
        {
            return fields.length;
        }

        return classMeta.getFields().length;
    }

    /**
     * Gives an id label for -2, the field's current value read from the object for a field index,
     * and null for -1. Runtime failures while reading become internal exceptions.
     */
    Object getChildValue(int index) {

        int fieldIndex = mapFieldIndex(index);

        if ( fieldIndex == -2) {

            return new TreeItem.ObjectIdLabel( getObjectId());
        }

        if ( fieldIndex >= 0) {

            try {

                return classMeta.getFields()[fieldIndex].getValue( object);

            } catch (RuntimeException error) {

                throw Logger.newInternalException(error);
            }
        }

        return null;
    }

    public boolean isLeaf() {

        return object == null ? true : false;
    }

	/**
	 * Null for the id entry or a position past the list; otherwise the class metadata resolved
	 * from the field's declared type name.
	 */
	ClassMetaBase getDataTypeAt(int index) {

        int fieldIndex = mapFieldIndex(index);

		if (fieldIndex == -2) {

			return null;
        }

        if (fieldIndex < 0) {

			return null;
        }

		return resolveFieldType(fieldIndex);
	}

	String getClassNameAt( int index) {

        int fieldIndex = mapFieldIndex(index);

        if (fieldIndex == -2) {

			return null;
        }

        if (fieldIndex < 0) {

			return null;
        }

        FieldInfo field = classMeta.getFields()[fieldIndex];

        return field.getType();
	}

	private ClassMetaBase resolveFieldType(int fieldIndex) {

        FieldInfo field = classMeta.getFields()[fieldIndex];
        String type = field.getType();

        return classMeta.getDatabase().findClassInfo(type, true);
	}

    final String formatIndex(int index) {

        int fieldIndex = mapFieldIndex(index);

        if (fieldIndex == -2) {

			return "<id>";
        }

        if (fieldIndex < 0) {

			return "";
        }

        FieldInfo field = classMeta.getFields()[fieldIndex];
        return field.getName();
    }

    /**
     * The superclass stores the value first, then it is written into the mapped field of the
     * object, so index must map to a field index of 0 or more.
     */
    public void setChildValue(int index, Object value)
    {
        super.setChildValue(index, value);

        int fi = mapFieldIndex( index);

        FieldInfo field = classMeta.getFields()[fi];

        field.setValue( object, value);
    }

    boolean hasField(int index)
    {
        return mapFieldIndex(index) >= 0 ? true : false;
    }

    public String toString()
    {
        if ( object == null)
        {
            return super.toString();
        }

        if (deleted) {
            return "{deleted}";
        }

        int[] fields = getFieldIndexes( true);
        if ( fields == null)
        {
            return "";
        }

        int n = fields.length;

        StringBuffer sb = new StringBuffer( 128);
        sb.append( '{');
        for ( int t = 0; t < n; ++t)
        {
            if ( t > 0)
            {
                sb.append( ", ");
            }

            int fi = fields[t];
            if ( fi >= 0)
            {
                // A field that has a child slot prints through that child. Otherwise a temporary
                // wrapper is built from the field's current value and type.
                int i = findFieldSlot( fi);

                TreeItem child;
                if (i >= 0) {
                    child = getChild( i);
                }
                else {

                    Object value = classMeta.getFields()[fi].getValue( object);
                    child = ValueWrapperFactory.createWrapper(value, this, 0,
                        null, resolveFieldType(fi), classMeta.getFields()[fi].getType());
                }
                sb.append( child);
            }
            else if ( fi == -2)
            {
                sb.append( "#" + getObjectId());
            }
        }

        sb.append( '}');

        return sb.toString();
    }


    /**
     * Null when there are no view settings, object or class metadata; callers then use positions
     * as raw field indexes.
     */
    private int[] getFieldIndexes(boolean copyOnWrite)
    {
        ChangeTracker tracker = context.viewSettings;

        if (tracker != null && object != null && classMeta != null) {

			return tracker.getFieldIndexes( classMeta.getConcreteMeta(),
                copyOnWrite);
        }

        return null;
    }
    /**
     * For example, with the list {-2, 3, 0}, position 1 gives field 3 and position 3 gives -1;
     * with no list, position 1 stays 1.
     */
    private int mapFieldIndex(int index)
    {
        int[] fields = getFieldIndexes( false);

        if (fields != null) {

            if (index < fields.length ) {

                return fields[index];
            }

            return -1; // index out of bounds
        }

        return index;
    }

    /**
     * Searches the field list from its end and returns the child position holding fieldIndex, or
     * -1 when it is not listed or there is no list.
     */
    private int findFieldSlot(int fieldIndex)
    {
        int[] fields = getFieldIndexes( false);
        if (fields == null) {
            return -1;
        }

        int t = fields.length;
        while (t-- > 0) {
            if (fields[t] == fieldIndex) {
                return t;
            }
        }

        return -1;
    }
}
