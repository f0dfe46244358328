/*
 * Classifies type descriptors and member references for a class-rewriting pass. The constructor
 * seeds typeCache with two identity markers, one for value types such as wrappers, primitives,
 * String and Date, one for collection types. Unless excludeJavaTypes is set, it also registers
 * java.util class names and mutator method names; isRecognizedType later caches classes found in
 * classRepository. buildUnary resolves a class descriptor, buildTernary looks up a field in class
 * metadata, and buildBinary picks, for a method call, null, the string "clone", a MethodEnhancer
 * mode or a StackFrameType rewriter.
 */
package com.fenvedex;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

final class TypeDescriptorFilter implements ExpressionBuilder, RewriteListener, TypeCheck {

    private final String[] wrapperTypeNames = {"Ljava/lang/Boolean;", "Ljava/lang/Byte;",
            "Ljava/lang/Short;", "Ljava/lang/Integer;", "Ljava/lang/Long;",
            "Ljava/lang/Character;", "Ljava/lang/Float;", "Ljava/lang/Double;",
            "Ljava/lang/Number;", "Ljava/lang/String;", "Ljava/util/Locale;",
            "Ljava/math/BigDecimal;", "Ljava/math/BigInteger;",
            "Ljava/util/Date;", "B", "C", "D", "F", "I", "J", "S", "Z"};

    private final String[] collectionTypeNames = {"Ljava/util/ArrayList;", "Ljava/util/LinkedList;",
            "Ljava/util/HashMap;", "Ljava/util/TreeMap;", "Ljava/util/Map;",
            "Ljava/util/HashSet;", "Ljava/util/TreeSet;", "Ljava/util/Set;",
            "Ljava/util/Vector;", "Ljava/util/Hashtable;", "Ljava/util/Collection;",
            "Ljava/util/List;"};

    private final String[] javaUtilClassNames = {"Collection", "List", "Map", "Set",
            "SortedMap", "SortedSet", "AbstractCollection", "AbstractList", "AbstractMap",
            "AbstractSet", "AbstractSequentialList", "Date", "ArrayList", "LinkedList",
            "Vector", "HashMap", "TreeMap", "Hashtable", "Dictionary", "HashSet", "TreeSet",
            "Iterator", "ListIterator", "IdentityHashMap", "LinkedHashSet"};

    private final String[] mutatorMethodNames = {"add", "addAll", "addFirst", "addLast",
            "addElement", "remove", "removeAll", "removeFirst", "removeLast",
            "removeRange", "removeElement", "removeElementAt", "removeAllElements",
            "clear", "pop", "push", "put", "putAll", "set", "setElementAt", "setSize",
            "setTime", "setField", "setYear", "setMonth", "setDate", "setHours",
            "setMinutes", "setSeconds"};

    private final String[] collectionsMethodNames = {"copy", "fill", "reverse", "shuffle",
            "sort", "fill", "swap", "rotate", "replaceAll"};

    private ClassRepository classRepository;
    /**
     * Maps a Descriptor to wrapperMarker or collectionMarker; the markers are compared by
     * identity, so only which one is stored matters.
     */
    private HashMap typeCache = new HashMap(101, 0.5F);
    private final Object wrapperMarker = new Object();
    private final Object collectionMarker = new Object();

    private boolean excludeJavaTypes;
    private HashSet javaUtilNames = new HashSet(101, 0.5F);
    /**
     * Names whose calls are marked dirty in buildBinary; with excludeJavaTypes only
     * collectionsMethodNames is loaded, and the repeated "fill" collapses to one entry.
     */
    private HashSet mutatorNames = new HashSet(101, 0.5F);

    /**
     * One Descriptor reused by isJavaTypeAt; its contents are overwritten on each call.
     */
    private Descriptor scratchName = new Descriptor("");

    public TypeDescriptorFilter(ClassRepository repository, boolean excludeJavaTypes) {
        this.classRepository = repository;
        this.excludeJavaTypes = excludeJavaTypes;

        for (int i = this.wrapperTypeNames.length; i-- > 0;) {
            this.typeCache.put(new Descriptor(this.wrapperTypeNames[i]), this.wrapperMarker);
        }

        for (int i = this.collectionTypeNames.length; i-- > 0;) {
            this.typeCache.put(new Descriptor(this.collectionTypeNames[i]), this.collectionMarker);
        }

        if (!this.excludeJavaTypes) {
            for (int i = this.javaUtilClassNames.length; i-- > 0;) {
                this.javaUtilNames.add(new Descriptor("java/util/" +
                        this.javaUtilClassNames[i]));
            }

            this.addMutatorNames(this.mutatorMethodNames);
        }

        // Registered in both modes, unlike mutatorMethodNames.
        this.addMutatorNames(this.collectionsMethodNames);
    }

    private void addMutatorNames(String names[]) {
        for (int i = names.length; i-- > 0;) {
            this.mutatorNames.add(new Descriptor(names[i]));
        }
    }

    boolean isRecognizedType(Descriptor descriptor) {
        int i = 0;
        // Strips array dimensions, so "[[I" is looked up as "I".
        while (descriptor.charAt(i) == '[') {
            ++i;
        }
        if (i > 0) {
            descriptor = descriptor.substring(i);
        }
        Object info = typeCache.get(descriptor);
        // An uncached descriptor not starting with OBJECT_PREFIX is tried in classRepository, and
        // a hit is cached with collectionMarker so later calls answer from the cache;
        // "Lcom/x/Foo;" is looked up as "com/x/Foo".
        if (info == null && !descriptor.startsWith(OBJECT_PREFIX)) {
            // strips the leading 'L' and the trailing ';'
            Descriptor className = descriptor.substring(1, descriptor.length() - 1);
            if (classRepository.lookup(className, true) != null) {
                typeCache.put(descriptor, collectionMarker);
                return true;
            }
        }
        // Otherwise the answer is whether the cache held an entry.
        return info != null || (i == 0 && info != null);
    }

    boolean isWrapperType(Descriptor descriptor) {
        // Array descriptors never match: nothing is stripped here, and only stripped forms enter
        // the cache.
        return typeCache.get(descriptor) == wrapperMarker;
    }

    /**
     * java.util and java.lang classes are never resolved here. A ClassEnhancer2 of this run is returned only
     * when it is persistence capable; unknown classes fall back to a repository lookup.
     */
    public Object buildUnary(Descriptor descriptor) {
        if (descriptor.startsWith(UTIL_PREFIX) || descriptor.startsWith(LANG_PREFIX)) {
            return null;
        }
        ClassEnhancer2 info = classRepository.findInfo(descriptor);
        if (info == null) {
            return classRepository.lookup(descriptor, false);
        } else {
            if (info.isPersistent()) {
                return info;
            } else {
                return null;
            }
        }
    }

    public Object buildTernary(Object clazz, Descriptor classDescriptor,
                            Descriptor fieldName, Descriptor fieldDescriptor) {
        // Walks the ClassEnhancer2 superclass chain: a persistent field with the name is returned,
        // while a non-persistent one of that name in the same class ends the search with null,
        // hiding any field further up.
        if (clazz instanceof ClassEnhancer2) {
            ClassEnhancer2 info = (ClassEnhancer2) clazz;
            do {
                Iterator it = info.getPersistentFields().iterator();
                while (it.hasNext()) {
                    FieldMetadata2 field = (FieldMetadata2) it.next();
                    if (field.getName().equals(fieldName)) {
                        return field;
                    }
                }

                List fields = info.getNonPersistentFields();
                if (fields != null) {
                    it = fields.iterator();
                    while (it.hasNext()) {
                        FieldMetadata2 field = (FieldMetadata2) it.next();
                        if (field.getName().equals(fieldName)) {
                            return null;
                        }
                    }
                }

                info = info.getSuperClass();
            } while (info != null);
        } else if (clazz instanceof ClassMetadata) {
            // For repository metadata a new FieldMetadata2 is built from the reference itself,
            // without checking that such a field exists.
            return new FieldMetadata2(classDescriptor, fieldName, fieldDescriptor);
        }
        return null;
    }

    /**
     * Returns null for calls that need no rewriting, the marker string "clone" for a clone() call
     * with CLONE_DESCRIPTOR, a MethodEnhancer mode for OWNER_PREFIX owners with the matching suffix, or a
     * StackFrameType of its parameters.
     */
    public Object buildBinary(Descriptor owner, Descriptor name, Descriptor descriptor) {
        if (name.equals(IGNORED_METHOD)) {
            return null;
        }

        // Calls on classes of this run are never rewritten, and this test comes before the clone
        // test.
        if (classRepository.findInfo(owner) != null) {
            return null;
        }

        if (name.equals(CLONE_NAME) && descriptor.equals(CLONE_DESCRIPTOR)) {
            return "clone";
        }

        if (!excludeJavaTypes && owner.startsWith(OWNER_PREFIX)) {
            if (descriptor.endsWith(SUFFIX_A)) {
                return MethodEnhancer.MODE_ONE;
            }
            if (descriptor.endsWith(SUFFIX_B)) {
                // charAt(1) == ')' means the descriptor starts with "()", a method without
                // parameters, which gets MODE_TWO; the others get MODE_THREE.
                return descriptor.charAt(1) == ')' ? MethodEnhancer.MODE_TWO
                        : MethodEnhancer.MODE_THREE;
            }
        }

        // The rewriter learns whether the owner is a registered java.util class; a mutator name
        // marks it dirty, and the owners EXCLUDED_CLASS_A and EXCLUDED_CLASS_B drop it unless the
        // name is a mutator.
        StackFrameType rewriter = StackFrameType.create(this, isJavaUtilName(owner), descriptor);
        if (rewriter != null) {
            if (mutatorNames.contains(name)) {
                rewriter.markDirty();
            } else if (owner.equals(EXCLUDED_CLASS_A) || owner.equals(EXCLUDED_CLASS_B)) {
                rewriter = null;
            }
        }

        return rewriter;
    }

    public boolean isJavaTypeAt(Descriptor descriptor, int position) {
        // position points at a type's first character; an array counts even when excludeJavaTypes
        // is set.
        if (descriptor.charAt(position) == '[') {
            return true;
        }
        if (excludeJavaTypes) {
            return false;
        }

        // Skips the 'L' and takes the name up to ';': in "(Ljava/util/List;)V" at position 1 the
        // name is java/util/List.
        int end = descriptor.indexOf(';', ++position);
        if (end < 0) {
            Logger.newInternalException("Bad class file format.");
        }
        scratchName.set(descriptor.getBuffer(), descriptor.getStart() + position, end - position);
        return isJavaUtilName(scratchName);
    }

    private boolean isJavaUtilName(Descriptor descriptor) {
        // The set is empty when excludeJavaTypes is set, so the answer is then always false.
        return descriptor.startsWith(UTIL_PREFIX) && javaUtilNames.contains(descriptor);
    }
}
