/*
 * Declares callbacks for walking a stored or typed value. Leaf values such as primitives, strings,
 * dates, locales and big numbers each get a single call. Methods, fields, slots, reference slots,
 * labels, arrays, objects and types are bracketed by a start call and a matching end call, so an
 * implementation can track nesting with a stack. The interface itself enforces no order.
 */
package com.fenvedex;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.Locale;

public interface FieldVisitor {

    void visitLongRef(long longRef, ClassMetaBase type);

    void visitLongRange(long longRef, ClassMetaBase type);

    void visitLongPair(ClassMetaBase keyType, ClassMetaBase numberType);

    void visitSlotRange(ClassMetaBase freeType, ClassMetaBase slotType);

    void visitMethod(ClassMeta object);

    void visitMethodEnd(ClassMeta object);

    void visitField(FieldInfo field);

    void visitFieldEnd(FieldInfo field);

    void visitLongKey(long key);

    void visitEnd();

    void visitSlot(ClassMetaBase slotType);

    void visitSlotEnd(ClassMetaBase slotType);

    void visitRefSlot(ClassMetaBase slotType);

    void visitRefSlotEnd(ClassMetaBase slotType);

    void visitIntCount(int objectType);

    void visitIntIndex(int objectType);

    void visitLabel(ClassMetaBase deletedLabel);

    void visitLabelEnd(ClassMetaBase deletedLabel);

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
     * Takes an int rather than a short, so implementations receive the value already widened.
     */
    void visitShort(int s);

    void visitLong(long l);

    void visitFloat(float v);

    void visitDouble(double v);

    void visitString(String text);

    void visitDate(Date date, ClassMetaBase dataType);

    void visitLocale(Locale locale);

    void visitBigInteger(BigInteger number);

    void visitBigDecimal(BigDecimal number);

    void beginType(ClassMetaBase type, ClassMetaBase context);

    void endType(ClassMetaBase type, ClassMetaBase context);
}
