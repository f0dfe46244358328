/*
 * Evaluates a method call inside a query condition. init first initialises every child. It then
 * finds the method by reflection from the static types of child 0 and the argument children, and
 * takes the method's return type as this node's type. Last, it caches the children's result fields
 * through onChildChanged. On each evaluation, isSatisfiable evaluates all children and reads the
 * target and arguments from those cached fields. It then invokes the method and stores the
 * returned value in this node's result. insertChild does not refresh the cached fields;
 * onChildChanged does.
 */
package com.fenvedex;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * A method call: child 0 is the object the method is called on, the other children are the
 * arguments. The method is found by reflection on the static type of child 0, by name and the
 * static types of the arguments, and called on each evaluation; a call on null gives false.
 */
public class FieldReferenceCopy extends Condition {

    private ArrayList children = new ArrayList();
    private transient Method method;
    private Field2 target;
    private Field2[] arguments;

    public FieldReferenceCopy(String name, int location) {
        super(26, name, location);
    }

    public void init(Context context) {
        super.init(context);
        for (int i = 0; i < children.size(); i++) {
            getChild(i).init(context);
        }

        ClassMetaBase owner = getChild(0).getType();
        Class cls = (owner == null) ? null : owner.getJavaClass();
        if (cls == null) {
            // A child 0 without a known Java class cannot be the target of a call.
            reportError("Method '" + name + "' cannot be called here");
        }
        // There is one slot per argument child. A null slot marks an argument without a class,
        // such as the null literal, which accepts matches to any non-primitive parameter.
        Class[] types = new Class[children.size() - 1];
        for (int i = 0; i < types.length; i++) {
            ClassMetaBase t = getChild(i + 1).getType();
            types[i] = (t == null) ? null : t.getJavaClass();
        }
        method = findMethod(cls, name, types);
        if (method == null) {
            Context.throwUnresolvedError(location, getPathPrefix(),
                    "'" + name + "' is not a method of class '" + cls.getName() + "'", name, owner);
        }
        // Needed because findMethod can return a non-public declared method.
        method.setAccessible(true);
        setTypeByName(method.getReturnType().getName());
        // A call is evaluated for each object; no index applies to it.
        setErrorStatus();
        onChildChanged();
    }

    /**
     * Scans the declared methods of the class and then of each superclass, non-public ones
     * included. It then scans the public methods, which also cover interface methods. The first
     * method with a matching name and acceptable parameters wins; overloads are not ranked.
     */
    private static Method findMethod(Class cls, String name, Class[] types) {
        for (Class c = cls; c != null; c = c.getSuperclass()) {
            Method[] methods = c.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals(name) && accepts(methods[i].getParameterTypes(), types)) {
                    return methods[i];
                }
            }
        }
        // interface types and their super interfaces
        Method[] methods = cls.getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && accepts(methods[i].getParameterTypes(), types)) {
                return methods[i];
            }
        }
        return null;
    }

    /** Whether arguments of the static types (null: the null literal) can be passed to the parameters. */
    private static boolean accepts(Class[] params, Class[] types) {
        if (params.length != types.length) {
            return false;
        }
        for (int i = 0; i < params.length; i++) {
            // Both sides are wrapped, so primitives are compared as their box classes. An int
            // argument wraps to Integer and fits an Integer, int or Number parameter. A long
            // parameter wraps to Long, which cannot take an Integer, so int-to-long widening is
            // not matched.
            if (types[i] == null ? params[i].isPrimitive()
                    : !MethodType.methodType(params[i]).wrap().returnType().isAssignableFrom(
                            MethodType.methodType(types[i]).wrap().returnType())) {
                return false;
            }
        }
        return true;
    }

    public void onChildChanged() {
        // These cached fields are the ones isSatisfiable reads on each evaluation.
        target = getChild(0).result;
        arguments = new Field2[children.size() - 1];
        for (int i = 0; i < arguments.length; i++) {
            arguments[i] = getChild(i + 1).result;
        }
    }

    public int getChildCount() {
        return children.size();
    }

    public Condition getChild(int index) {
        return (Condition) children.get(index);
    }

    public void insertChild(int index, Condition node) {
        // An index inside the list replaces that child; any other index appends, so new children
        // are added in order.
        if (index < children.size()) {
            children.set(index, node);
        } else {
            children.add(node);
        }
    }

    public boolean isSatisfiable() {
        // Evaluating each child first puts its current value into its result field. One
        // unsatisfiable child makes the call false without invoking the method.
        for (int i = 0; i < children.size(); i++) {
            if (!getChild(i).isSatisfiable()) {
                return false;
            }
        }
        Object object = target.get();
        // A null target makes the condition false instead of throwing.
        if (object == null) {
            return false;
        }
        Object[] values = new Object[arguments.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = arguments[i].get();
        }
        try {
            result.set(method.invoke(object, values));
        } catch (IllegalAccessException e) {
            throw Logger.newInternalException();
        } catch (InvocationTargetException e) {
            // A runtime exception thrown by the method passes through unchanged; a checked one
            // becomes an internal exception.
            Throwable cause = e.getTargetException();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw Logger.newInternalException();
        }
        return true;
    }
}
