/*
 * Describes a nullable string member type for the serializer. Values are written as UTF-16 when
 * the inherited typeId is 9 and as UTF-8 otherwise, and are read, skipped and visited through the
 * DataBuffer string routines. It also offers member completions, including comparison operators
 * and "+".
 */
package com.fenvedex;

import java.util.List;

public final class ArrayMeta extends ClassMetaBase {

    public ArrayMeta(ClassInfoRegistry classInfoRegistry, int fieldCount) {
        super(classInfoRegistry, "java.lang.String", fieldCount);
    }

    public int getTypeCode()    {
        return 10;
    }

    public boolean isNullable()    {
        return true;
    }

    public void writeValue(Object obj, ObjectState state, WriteBuffer writeBuffer) {
        // typeId 9 selects UTF-16 output. Every other value writes UTF-8.
        if (typeId == 9) {
            writeBuffer.writeUtf16((String) obj);
        } else {
            writeBuffer.writeUtf8((String) obj);
        }
    }

    public Object readValue(ObjectState state, DataBuffer buffer, PersistenceContext guard, FetchGroup fetchGroup, int options) {
        return buffer.readString();
    }

    /**
     * Moves past a stored string without building it, unlike readValue and visitContent.
     */
    public void readFrom(DataBuffer buffer)   {
        buffer.skipString();
    }

    public void visitContent(DataBuffer buffer, FieldVisitor visitor) {
        visitor.visitString(buffer.readString());
    }

    public void addMemberCompletions(String prefix, List list, String scope) {
        super.addMemberCompletions(prefix, list, scope);
        // A non-null prefix returns after the inherited completions, so the comparison operators
        // and "+" are added only when prefix is null.
        if (prefix != null) return;
        addComparisonOps(list, scope);
        list.add(new MemberDescriptor("+", true));
    }
}
