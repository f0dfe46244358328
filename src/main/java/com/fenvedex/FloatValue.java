/*
 * Holds one float value with a null flag, so a missing Float can be told apart from 0. Values come
 * in through set, record fields, arrays, buffers and streams, and go out through get, the numeric
 * accessors, writeTo and storeInArray. Arithmetic and comparison read the other operand through
 * its floatValue. In buffers a null is stored as the int -1 and a value as its float bits, which
 * readFrom and compare decode.
 */
package com.fenvedex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

// Field2 for simple float fields
final class FloatValue extends Field2 {
   
   protected float value;
   
   /**
    * When true, get returns null and the stored value is not meaningful.
    */
   private boolean nullFlag;
   
   public FloatValue() {
   }
   
   public int typeId() {
      return 6;
   }
   
   /**
    * Accepts any Number and narrows it with floatValue, so a Double of 1e40 becomes infinity; null
    * only raises the flag.
    */
   public void set(Object obj) {
      if (obj == null) {
         nullFlag = true;
      } else {
         value = ((Number)obj).floatValue();
         nullFlag = false;
      }
   }

   public Object get() {
      if (nullFlag) {
         return null;
      } else {
         return new Float(value);
      }
   }
   
   public boolean isNull() {
      return nullFlag;
   }
   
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
      return value;
   }  
   
   public double doubleValue() {
      checkNotNull();
      return value;
   }  

   /**
    * Operation codes are 12 multiply, 13 divide, 14 remainder, 15 add and 16 subtract. Float
    * division by zero yields infinity or NaN rather than throwing.
    */
   public void applyArithmetic(int operation, Field2 left, Field2 right) {
      float leftValue = left.floatValue();
      float rightValue = right.floatValue();
      switch (operation) {
         case 12:
            value = leftValue * rightValue;
            break;
         case 13:
            value = leftValue / rightValue;
            break;
         case 14:
            value = leftValue % rightValue;
            break;
         case 15:
            value = leftValue + rightValue;
            break;
         case 16:
            value = leftValue - rightValue;
            break;
         default:
            throw Logger.newInternalException();
      }
   }

   /**
    * Code 16 negates and 15 copies the operand; any other code raises an internal exception.
    */
   public void applyUnary(int operation, Field2 param) {
      switch (operation) {
         case 16:
            value = -param.floatValue();
            break;
         case 15:
            value = param.floatValue();
            break;
         default:
            throw Logger.newInternalException();
      }
   }

   /**
    * This value is the left side; codes 6 through 11 mean ==, !=, <, <=, > and >=. Any comparison
    * involving NaN is false except !=.
    */
   public boolean evalCompare(int operation, Field2 right) {
      float leftValue = value;
      float rightValue = right.floatValue();
      switch (operation) {
         case 6:
            return (leftValue == rightValue);
         case 7:
            return (leftValue != rightValue);
         case 8:
            return (leftValue < rightValue);
         case 9:
            return (leftValue <= rightValue);
         case 10:
            return (leftValue > rightValue);
         case 11:
            return (leftValue >= rightValue);
         default:
            throw Logger.newInternalException();
      }
   }
   
   /**
    * Primitive float fields are read without boxing; a Float field goes through set so that a null
    * is kept as null.
    */
   public void readField(Object record, Field field) throws IllegalAccessException {
      if (field.getType().isPrimitive()) {
         value = field.getFloat(record);
         nullFlag = false;
      } else {
         set(field.get(record));
      }
   }

   public void readFrom(DataBuffer buffer) {
      int v = buffer.readInt();
      // The int -1 is the null marker that writeTo emits.
      if (v == -1) {
         nullFlag = true;
      } else {
         value = Float.intBitsToFloat(v);
         nullFlag = false;
      }
   }
   
   public void writeTo(DataBuffer buffer) {
      if (nullFlag) {
         buffer.writeInt(-1);
      } else {
         buffer.writeFloat(value);
      }
   }
   
   public int getSize() {
      return 4;
   }
   
   /**
    * Compares against a stored value without building a Field2. Against a stored null, a null here
    * gives 0 and a value gives +1; a null here is less than any stored value. For value 2.0 and
    * stored 3.0 the result is -1.
    */
   public int compare(DataBuffer buffer) {
      int intValue = buffer.readInt();
      if (intValue == -1) {
         return nullFlag ? 0 : +1;
      } else {
         float size = Float.intBitsToFloat(intValue);
         if (nullFlag || value < size) {
            // NULL is always "less than" a regular value
            return -1;
         } else if (value == size) {
            return 0;
         } else {
            return 1;
         }
      }
   }

   public void writeDelta(Field2 value, DataBuffer buffer) {
      // Writes the given field's value, not this one's.
      buffer.writeFloat(value.floatValue());
   }

   public void readValue(DataBuffer buffer) {
      value = buffer.readFloat();
      nullFlag = false;
   }

   public Class getType() {
      return Float.TYPE;
   }

   public void storeInArray(Object target, int index) {
      ((float[])target)[index] = value;
   }

   public void loadFromArray(Object source, int index) {
      value = ((float[])source)[index];
   }

   //
   // Used for ordering.
   //
   protected int compareValue(Field2 other) {
      // NaN on either side compares as equal, since both < and > are false.
      float f1 = value;
      float f2 = ((FloatValue)other).value;
      if (f1 < f2) {
         return -1;
      } else if (f1 > f2) {
         return +1;
      } else {
         return 0;
      }
   }

   public void writeStream(DataOutputStream ch) throws IOException {
      ch.writeFloat(value);
   }

   public void readStream(DataInputStream ch) throws IOException {
      value = ch.readFloat();
   }

}
