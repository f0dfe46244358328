package com.fenvedex;

/**
 * Field2 holder for index results (object id and type id)
 */

public final class IndexResult extends Field2 {

    private long objectId;
    private int typeId;

    /**
     * Holds the encoded bytes of the current value, so writeTo copies them without encoding again.
     */
    private transient DataBuffer buffer = new DataBuffer(16);

    public int typeId() {
        return 15;
    }

    public void set(Object value) {

        if (value == null) {
            // A null value goes to the superclass, leaving the ids and buffer unchanged.
            super.set(value);
        } else {

            // Save object reference data
            ObjectIdentity ref = (ObjectIdentity) value;
            DataBuffer buf = buffer;
            // Rewinds the buffer, so its position equals the encoded length that getSize reports.
            buf.setPosition(0);

            objectId = ref.getObjectId();
            buf.writeCompactLong(objectId);

            typeId = ref.getTypeId();
            buf.writeCompactInt(typeId);
        }
    }

    public Object get() {

        // Convert private index result into a reference to a user object
        return new ObjectElement(objectId, typeId);
    }

    public void writeTo(DataBuffer output) {

        // Copy internal buffer to output buffer
        DataBuffer buf = buffer;
        output.writeBytes(buf.getBuffer(), 0, buf.getPosition());
    }

    public void readFrom(DataBuffer input) {

        // Read and save object reference in the internal buffer
        int pos = input.getPosition();
        objectId = input.readCompactLong();
        typeId = input.readCompactInt();
        DataBuffer buf = buffer;
        buf.setPosition(0);
        // Copies exactly the bytes consumed from input.
        buf.writeBytes(input.getBuffer(), pos, input.getPosition() - pos);
    }

    public void skipValue(DataBuffer input) {

        // Skip the next value
        input.skipPackedShort();
        input.skipPackedShort();
    }

    public int getSize() {
        return buffer.getPosition();
    }

    public int compare(DataBuffer result) {
        long id = result.readCompactLong();
        // Results are ordered by object id alone.
        result.skipPackedShort(); // type id not used in comparisons
        return objectId < id? -1: objectId == id? 0: 1;
    }
}
