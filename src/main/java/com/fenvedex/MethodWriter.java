package com.fenvedex;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A class used to collect all the meta data which refers to exceptions 
 * thrown by a given method.
 */
public final class MethodWriter extends RawRecord
{
    private List indices;

    public MethodWriter(ConstantPool owner)
    {
        super(owner, 0);
        // The offset must come from the pool before initRecord runs.
        offset = owner.addExceptions();
        initRecord();
    }
    
    /**
     * Adds a class to the exception list of this record.
     */
    public void addClass(Descriptor ed)
    {
        if (indices == null)
        {
            // Created on first use; a record with no classes writes a count of zero.
            indices = new ArrayList(4);
        }
        int i = owner.addClass(ed);
        indices.add(new Integer(i));
    }
    
    /**
     * Writes the record to the given stream.
     */
    public void writeTo(DataOutputStream sink) throws IOException
    {
        sink.writeShort(offset); // Records pointer
        int size = (indices != null) ? indices.size() : 0;

        // Length of the data, followed by the count and the index values
        sink.writeInt(2 + 2 * size);
        sink.writeShort(size);

        for (int i = 0; i < size; i++)
            sink.writeShort(((Integer) indices.get(i)).intValue());
    }
}
