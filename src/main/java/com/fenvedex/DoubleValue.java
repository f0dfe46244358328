/*
 * Holds one nullable double for query-expression evaluation and for the stored record format. A
 * separate flag marks null. Arithmetic and unary operations write the result into this field's
 * value from two operands. Persistence uses 8 bytes, with the all-ones bit pattern (-1L) standing
 * for null, and compare reads that same layout back from a buffer.
 */
package com.fenvedex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

final class DoubleValue extends Field2
{
   private double value;
   private boolean nullFlag;

   public DoubleValue() {
   }

   public int typeId() {
      return 7;
   }

   /**
    * A non-null argument must be a Number or the cast throws; for example, an Integer 3 is stored
    * as 3.0.
    */
   public void set(Object value) {
      if (value == null) {
         nullFlag = true;
      } else {
         this.value = ((Number)value).doubleValue();
         nullFlag = false;
      }
   }

   public Object get() {
      return nullFlag ? null : new Double(value);
   }

   public boolean isNull() {
      return nullFlag;
   }

   /**
    * Narrowing casts truncate toward zero, so 2.9 gives 2 and -2.9 gives -2.
    */
   public int intValue() {
      checkNotNull();
      return (int)value;
   }

   public long longValue() {
      checkNotNull();
      return (long)value;
   }

   public float floatValue() {
      checkNotNull();
      return (float)value;
   }

   public double doubleValue() {
      checkNotNull();
      return value;
   }

   //
   //------------------------  Expression Operations  ----------------------------
   //

   //
   // Binary arithmetic operations
   //

   public void applyArithmetic(int op, Field2 left, Field2 right) {
      // Operation codes: 15 is add, 16 subtract, 12 multiply, 13 divide and 14 remainder; other
      // codes raise an internal exception.
      double leftValue = left.doubleValue();
      double rightValue = right.doubleValue();
      switch (op) {
         case 15:
            value = leftValue + rightValue;
            break;
         case 16:
            value = leftValue - rightValue;
            break;
         case 12:
            value = leftValue * rightValue;
            break;
         case 13:
            // Floating division does not throw on zero: 1.0/0.0 gives Infinity and 0.0/0.0 gives
            // NaN.
            value = leftValue / rightValue;
            break;
         case 14:
            value = leftValue % rightValue;
            break;
         default:
            throw Logger.newInternalException();
      }
   }

   //
   // Unary arithmetic operations
   //

   public void applyUnary(int op, Field2 operand) {
      switch (op) {
         case 16:
            value = -operand.doubleValue();
            break;
         // Code 15 is unary plus and copies the operand's value.
         case 15:
            value = operand.doubleValue();
            break;
         default:
            throw Logger.newInternalException();
      }
   }

   //
   // Comparison operations
   //

   public boolean evalCompare(int op, Field2 other) {
      // Compares this field's own value with the other operand using codes 6 to 11 (==, !=, <, <=,
      // >, >=); a NaN makes every test false except !=.
      double d1 = value;
      double d2 = other.doubleValue();
      switch (op) {
         case 6:
            return  d1 == d2;
         case 7:
            return  d1 != d2;
         case 8:
            return  d1 < d2;
         case 9:
            return  d1 <= d2;
         case 10:
            return  d1 > d2;
         case 11:
            return  d1 >= d2;
         default:
            throw Logger.newInternalException();
      }
   }

   //
   //-------------------------------  Load and Store  --------------------------
   //


   public void readField(Object o, Field f) throws IllegalAccessException {
      // Primitive double fields are read directly and are never null; wrapper fields go through
      // set, so a null Double sets the null flag.
      if (f.getType().isPrimitive()) {
         value = f.getDouble(o);
         nullFlag = false;
      } else {
         set(f.get(o));
      }
   }


   //
   //---------------------------------  Persistence  ---------------------------
   //


   public void writeTo(DataBuffer db) {
      if (nullFlag) {
         // Null is written as the long -1, which readFrom and compare both test before decoding
         // the bits.
         db.writeLong(-1L);
      } else {
         db.writeDouble(value);
      }
   }

   public void readFrom(DataBuffer db) {
      // Reads the raw 64 bits first so the -1 null marker can be detected before converting them
      // to a double.
      long longBits = db.readLong();
      if (longBits == -1L) {
         nullFlag = true;
      } else {
         value = Double.longBitsToDouble(longBits);
         nullFlag = false;
      }
   }

   /**
    * Matches the eight bytes that writeTo writes for both null and non-null values.
    */
   public int getSize() {
      return 8;
   }

   /**
    * Orders nulls first. Both null gives 0, a stored null against a non-null value gives 1, and a
    * null value against stored data gives -1. For example, value 2.0 against stored 5.0 gives -1.
    */
   public int compare(DataBuffer db) {
      long longBits = db.readLong();
      if (longBits == -1L) {
         return nullFlag ? 0 : 1;
      }
      double d = Double.longBitsToDouble(longBits);
      if (nullFlag || value < d) {
         return -1;
      } else if (value == d) {
         return 0;
      } else {
         return 1;
      }
   }


   //
   //------------------------------  Stored Expressions  --------------------------
   //


   public void writeDelta(Field2 current, DataBuffer db) {
      // Writes the current operand's value in full, with no null marker.
      db.writeDouble(current.doubleValue());
   }


   //
   //------------------------------  Stored Expressions  --------------------------
   //


   public void readValue(DataBuffer db) {
      // Reads a plain double with no null marker and so always clears the null flag.
      value = db.readDouble();
      nullFlag = false;
   }


   //
   //-------------------------------  Object Copies  -------------------------------
   //


   public Class getType() {
      // Returns the primitive double class, which is why the array copies below expect a double[].
      return Double.TYPE;
   }

   public void storeInArray(Object array, int index) {
      ((double[])array)[index] = value;
   }

   public void loadFromArray(Object array, int index) {
      value = ((double[])array)[index];
   }

   public void writeStream(DataOutputStream os) throws IOException {
      os.writeDouble(value);
   }

   public void readStream(DataInputStream is) throws IOException {
      value = is.readDouble();
   }

   protected int compareValue(Field2 other) {
      // The other field must also be a DoubleValue or the cast throws.
      double otherValue = ((DoubleValue)other).value;
      if (this.value < otherValue) {
         return -1;
      } else if (this.value > otherValue) {
         return 1;
      } else {
         return 0;
      }
   }
}
