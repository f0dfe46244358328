package com.fenvedex;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Helpers on types and objects of the store.
 */
public final class TypeUtil {

    private TypeUtil() {
    }

    /**
     * A short identity of an object for trace output, such as "MetadataLoader@1b6d3586".
     */
    public static String idOf(Object object) {
        if (object == null) return "null";
        String name = object.getClass().getName();
        // The identity hash is used, so two equal objects still print differently.
        return name.substring(name.lastIndexOf('.') + 1) + '@' + Integer.toHexString(System.identityHashCode(object));
    }

    /**
     * Lists the non-static fields of an object and its superclasses, such as
     * "FieldMetadata{name=id, indexed=true}".
     */
    public static String toString(Object object) {
        StringBuffer sb = new StringBuffer();
        Class c = object.getClass();
        String name = c.getName();
        sb.append(name.substring(name.lastIndexOf('.') + 1)).append('{');
        boolean first = true;
        // The object's own class is listed first, then each superclass in turn.
        for (; c != null && c != Object.class; c = c.getSuperclass()) {
            Field[] fields = c.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                if (Modifier.isStatic(fields[i].getModifiers())) continue;
                try {
                    // This may throw, and so may the get below. The catch then leaves the field
                    // out.
                    fields[i].setAccessible(true);
                    Object value = fields[i].get(object);
                    // Object arrays are wrapped so that their elements print. Primitive arrays
                    // print only as type and hash.
                    if (value instanceof Object[]) value = java.util.Arrays.asList((Object[]) value);
                    sb.append(first ? "" : ", ").append(fields[i].getName()).append('=').append(value);
                    first = false;
                }
                catch (Exception e) {
                    // an inaccessible field is left out
                }
            }
        }
        return sb.append('}').toString();
    }

    /**
     * The value type code of a type name (see TypeCodes.toClassName): the primitive names, and
     * with wrappers also their wrapper classes, String, BigInteger, BigDecimal and Date; 0 for
     * any other name.
     */
    public static int forName(String name, boolean wrappers) {
        for (int code = 1; code <= 12; code++) {
            if (TypeCodes.toClassName(code).equals(name)) {
                // Primitive names, which have no dot, always count. Class names count only with
                // wrappers: forName("java.util.Date", false) gives 0.
                return (name.indexOf('.') < 0 || wrappers) ? code : 0;
            }
        }
        if (wrappers) {
            String[] boxes = {"java.lang.Byte", "java.lang.Character", "java.lang.Short", "java.lang.Integer",
                "java.lang.Long", "java.lang.Float", "java.lang.Double"};
            for (int i = 0; i < boxes.length; i++) {
                // The boxes are in code order, so i + 1 is the code: Integer at index 3 gives 4.
                if (boxes[i].equals(name)) return i + 1;
            }
            // Boolean is handled apart because its code, 12, does not follow the other boxes.
            if ("java.lang.Boolean".equals(name)) return 12;
        }
        return 0;
    }

    /**
     * The zero value of a value type code (see TypeCodes.toClassName); null for other codes.
     */
    public static Object defaultValue(int code) {
        switch (code) {
        case 1: return Byte.valueOf((byte) 0);
        case 2: return Character.valueOf((char) 0);
        case 3: return Short.valueOf((short) 0);
        case 4: return Integer.valueOf(0);
        case 5: return Long.valueOf(0);
        case 6: return Float.valueOf(0);
        case 7: return Double.valueOf(0);
        case 8: return java.math.BigInteger.ZERO;
        case 9: return java.math.BigDecimal.ZERO;
        case 10: return "";
        case 11: return new java.util.Date(0);
        case 12: return Boolean.FALSE;
        default: return null;
        }
    }

    /**
     * The primitive class of a primitive value type code (1 to 7 and 12, see
     * TypeCodes.toClassName); null for other codes.
     */
    public static Class getBuiltinClass(int code) {
        // The array is indexed by code. Nulls at 0 and 8 to 11 mark the non-primitive codes, and
        // code 12 is the last index.
        Class[] classes = {null, byte.class, char.class, short.class, int.class, long.class,
            float.class, double.class, null, null, null, null, boolean.class};
        return (code > 0 && code < classes.length) ? classes[code] : null;
    }

    /**
     * The wrapper class of a primitive value type code, such as java.lang.Integer for 4; the class
     * named by TypeCodes.toClassName for the other codes.
     */
    public static Class typeClass(int code) {
        Class primitive = getBuiltinClass(code);
        if (primitive != null)
            return defaultValue(code).getClass();
        try {
            return Class.forName(TypeCodes.toClassName(code));
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * The stored byte size of a primitive value type code: 1 for byte and boolean, 2 for char and
     * short, 4 for float, 8 for double; 0 for int and long (stored packed, of varying size) and
     * for the other codes.
     */
    public static int getSize(int code) {
        switch (code) {
        case 1: case 12: return 1;
        case 2: case 3: return 2;
        case 6: return 4;
        case 7: return 8;
        default: return 0;
        }
    }

    /**
     * The JVM descriptor character of a primitive value type code, such as 'I' for 4
     */
    public static char getDescriptorChar(int code) {
        // Codes 8 to 11, and any code out of range, use index 0 and give '?'.
        return "?BCSIJFD????Z".charAt(code > 0 && code <= 12 ? code : 0);
    }

    /**
     * The value type code of a type name (see forName, with wrappers); 13 for any other type
     */
    public static int kindOf(String name) {
        int code = forName(name, true);
        // 13 is one past the highest code, 12.
        return (code != 0) ? code : 13;
    }
}
