package com.fenvedex;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * The BigNumberHandler class handles serialization of java.math.BigInteger
 * (integerCode = 16) and java.math.BigDecimal (integerCode = 17) types.
 */
public final class BigNumberHandler extends ClassMetaBase {

  public BigNumberHandler(ClassInfoRegistry registry, String name, int integerCode) {
    super(registry, name, integerCode);
  }

  public int getTypeCode() {
    // Code 16 (BigInteger) maps to 8, and any other code maps to 9.
    return (typeId == 16) ? 8 : 9;
  }

  /**
   * Writes the value to the data buffer.
   */
  public void writeValue(Object obj, ObjectState objectState, WriteBuffer buffer) {
    if (typeId == 16) {
      // Write bytes representation of the BigInteger
      BigInteger bi = (BigInteger) obj;
      // BigInteger is stored as its two's-complement bytes. BigDecimal is stored as unscaled bytes
      // plus a packed scale, so 12.34 becomes 1234 with scale 2.
      buffer.writeBytes(bi.toByteArray());
    }

    else {
      // Write bytes representation of the BigInteger and its scale
      BigDecimal bd = (BigDecimal) obj;
      buffer.writeBytes(bd.unscaledValue().toByteArray());
      buffer.writePackedInt(bd.scale());
    }
  }

  /**
   * Reads an object from a data buffer.
   */
  public Object readValue(ObjectState objectState, DataBuffer buffer, PersistenceContext guard, FetchGroup defaultFetchGroup, int code) {
    // Read byte array
    BigInteger bi = new BigInteger(buffer.readBytes());

    // The read order must match writeValue: bytes first, then the scale for BigDecimal.
    if (typeId == 16)
      return bi;
    else {
      int scale = buffer.readPackedInt();
      return new BigDecimal(bi, scale);
    }
  }

  public void readFrom(DataBuffer buffer) {
    // Skip byte array
    buffer.skipBytes();

    // This skips exactly what writeValue wrote. The scale exists only for code 17.
    if (typeId == 17)
      buffer.skipPackedInt();
  }

  public void visitContent(DataBuffer buffer, FieldVisitor fieldVisitor) {
    // Read byte array
    BigInteger bi = new BigInteger(buffer.readBytes());

    if (typeId == 16)
      fieldVisitor.visitBigInteger(bi);
    else {
      int scale = buffer.readPackedInt();
      fieldVisitor.visitBigDecimal(new BigDecimal(bi, scale));
    }
  }

  /**
   * Uses "0" for a null value before instantiating.
   */
  public Object instantiate(String wrapped) {
    // A null string is instantiated as zero.
    if (wrapped == null) wrapped = "0";
    return super.instantiate(wrapped);
  }

}
