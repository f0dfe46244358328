/*
 * Identifies a field by its declaring class name and field name. Those two values alone drive
 * equals and hashCode, while the type only affects ordering. compareTo(Object) orders by name
 * alone, and compareTo(FieldKey, boolean) can rank by type category first. toString returns
 * "Class.name" once cacheFullName has run, and the bare name otherwise.
 */
package com.fenvedex;

import java.io.Serializable;

public final class FieldKey implements Serializable, Comparable {

    /**
     * Transient, so after deserialization it is null and toString falls back to the name until
     * cacheFullName runs again.
     */
    private transient String fullName;

    private String name;

    private String type;

    private String className;

    FieldKey(FieldInfo info) {
        name = info.getName();
        type = info.getType();
        className = info.getClassMetadata().getClassName();
    }

    /**
     * Uses the one string as class, type and name alike.
     */
    FieldKey(String name) {
        this.className = name;
        type = name;
        this.name = name;
    }

    public void cacheFullName() {
        if (fullName == null) {
            StringBuffer b = new StringBuffer();
            b.append(className).append('.').append(name);
            fullName = b.toString();
        }
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getClassName() {
        return className;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof FieldKey)) {
            return false;
        }
        FieldKey fd = (FieldKey)obj;
        return fd.name.equals(name) && fd.className.equals(className);
    }

    public int hashCode() {
        return 31 * name.hashCode() + className.hashCode();
    }

    /**
     * Ignores the class, so keys from different classes with the same name compare as 0.
     */
    public int compareTo(Object object) {
        FieldKey fd = (FieldKey)object;
        return this.name.compareTo(fd.name);
    }

    public int compareTo(FieldKey fd, boolean byType) {
        int code = 0;
        if (byType) {
            code = getTypeRank() - fd.getTypeRank();
        }
        if (code == 0) {
            code = this.name.compareTo(fd.name);
        }
        return code;
    }

    /**
     * Ranks: "<id>" 0; types for which TypeUtil.forName returns non-zero 1; java.util.Date and
     * java.lang types other than Object 2; java.lang.Object and anything unmatched 3; other
     * java.util types 4; array descriptors starting with '[' 5. Comparing java.util.List with
     * java.lang.String by type gives 4 - 2 = 2, so String sorts first.
     */
    private int getTypeRank() {
        if ("<id>".equals(type)) {
            return 0;
        }
        if (TypeUtil.forName(type, false) != 0) {
            return 1;
        }
        if (type.startsWith("java.lang.")) {
            if (type.equals("java.lang.Object")) {
                return 3;
            } else {
                return 2;
            }
        }
        if (type.startsWith("java.util.")) {
            if (type.equals("java.util.Date")) {
                return 2;
            } else {
                return 4;
            }
        }
        if (type.charAt(0) == '[') {
            return 5;
        }
        return 3;
    }

    public String toString() {
        return (fullName == null) ? getName() : fullName;
    }
}
