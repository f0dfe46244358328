/*
 * Builds expression results from one, two or three descriptors, with a condition object for the
 * ternary case.
 */
package com.fenvedex;

public interface ExpressionBuilder {

    Object buildUnary(Descriptor source);

    Object buildBinary(Descriptor destination, Descriptor left, Descriptor right);

    Object buildTernary(Object condition, Descriptor left, Descriptor right, Descriptor result);

}
