/*
 * Implements every FieldVisitor callback as a no-op, so a subclass can override only the events it
 * needs and inherit silent handling for the rest. Nothing is stored, returned or thrown, so an
 * instance can also serve directly as a visitor that discards a whole traversal.
 */
package com.fenvedex;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.Locale;

/**
 * A convenience class which provides an empty implementation for all the <code>FieldVisitor</code> methods.
 */
public class NullVisitor implements FieldVisitor {

    /**
     * Like every method below, this ignores its arguments, null ones included, and returns at
     * once.
     */
    @Override
    public void visitLongRef(long l, ClassMetaBase dataType) {
    }

    @Override
    public void visitLongRange(long l, ClassMetaBase dataType) {
    }

    @Override
    public void visitLongPair(ClassMetaBase keyType, ClassMetaBase numberType) {
    }

    @Override
    public void visitSlotRange(ClassMetaBase freeType, ClassMetaBase slotType) {
    }

    @Override
    public void visitMethod(ClassMeta object) {
    }

    /**
     * Start and end callbacks are separate empty methods, so overriding visitMethod does not force
     * an override of visitMethodEnd; a subclass that tracks nesting has to override both halves
     * itself.
     */
    @Override
    public void visitMethodEnd(ClassMeta object) {
    }

    @Override
    public void visitField(FieldInfo field) {
    }

    @Override
    public void visitFieldEnd(FieldInfo field) {
    }

    @Override
    public void visitLongKey(long l) {
    }

    @Override
    public void visitEnd() {
    }

    @Override
    public void visitSlot(ClassMetaBase dataType) {
    }

    @Override
    public void visitSlotEnd(ClassMetaBase dataType) {
    }

    @Override
    public void visitRefSlot(ClassMetaBase dataType) {
    }

    @Override
    public void visitRefSlotEnd(ClassMetaBase dataType) {
    }

    @Override
    public void visitIntCount(int i) {
    }

    @Override
    public void visitIntIndex(int i) {
    }

    @Override
    public void visitLabel(ClassMetaBase dataType) {
    }

    @Override
    public void visitLabelEnd(ClassMetaBase dataType) {
    }

    /**
     * Value callbacks such as visitNull, visitString and visitBigDecimal receive each value
     * directly and simply drop it.
     */
    @Override
    public void visitNull() {
    }

    @Override
    public void visitThis() {
    }

    @Override
    public void visitArray() {
    }

    @Override
    public void visitArrayEnd() {
    }

    @Override
    public void visitObject() {
    }

    @Override
    public void visitObjectEnd() {
    }

    @Override
    public void visitBoolean(boolean b) {
    }

    @Override
    public void visitByte(byte v) {
    }

    @Override
    public void visitInt(int i) {
    }

    @Override
    public void visitChar(char c) {
    }

    @Override
    public void visitShort(int i) {
    }

    @Override
    public void visitLong(long l) {
    }

    @Override
    public void visitFloat(float v) {
    }

    @Override
    public void visitDouble(double v) {
    }

    @Override
    public void visitString(String s) {
    }

    @Override
    public void visitDate(Date date, ClassMetaBase dataType) {
    }

    @Override
    public void visitLocale(Locale locale) {
    }

    @Override
    public void visitBigInteger(BigInteger bigInteger) {
    }

    @Override
    public void visitBigDecimal(BigDecimal bigDecimal) {
    }

    /**
     * beginType and endType are likewise independent no-ops; both the type and the context
     * argument go unused.
     */
    @Override
    public void beginType(ClassMetaBase type, ClassMetaBase context) {
    }

    @Override
    public void endType(ClassMetaBase type, ClassMetaBase context) {
    }
}
