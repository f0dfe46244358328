package com.fenvedex;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.Locale;

/**
 * One callback per stored value kind or structural element, so implementations need no type tests.
 */
public interface FieldVisitor {

    void visitLongRef(long longRef, DataType type);

    void visitLongRange(long longRef, DataType type);

    void visitLongPair(DataType keyType, DataType numberType);

    void visitSlotRange(DataType freeType, DataType slotType);

    void visitMethod(ObjectField object);

    void visitMethodEnd(ObjectField object);

    void visitField(FieldInfo field);

    void visitFieldEnd(FieldInfo field);

    void visitLongKey(long key);

    void visitEnd();

    void visitSlot(DataType slotType);

    void visitSlotEnd(DataType slotType);

    void visitRefSlot(DataType slotType);

    void visitRefSlotEnd(DataType slotType);

    void visitIntCount(int objectType);

    void visitIntIndex(int objectType);

    void visitLabel(DataType deletedLabel);

    void visitLabelEnd(DataType deletedLabel);

    void visitNull();

    void visitThis();

    void visitArray();

    void visitArrayEnd();

    void visitObject();

    void visitObjectEnd();

    void visitBoolean(boolean b);

    void visitByte(byte b);

    void visitInt(int i);

    void visitChar(char c);

    /**
     * Takes an int, not a short.
     */
    void visitShort(int s);

    void visitLong(long l);

    void visitFloat(float v);

    void visitDouble(double v);

    void visitString(String text);

    void visitDate(Date date, DataType dataType);

    void visitLocale(Locale locale);

    void visitBigInteger(BigInteger number);

    void visitBigDecimal(BigDecimal number);

}
