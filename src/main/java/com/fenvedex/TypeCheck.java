package com.fenvedex;

/**
 * Names that TypeDescriptorFilter tests descriptors and method calls against.
 */
interface TypeCheck {

    /** Class types of java packages, which are never looked up as persistent classes. */
    Descriptor OBJECT_PREFIX = RewriteListener.DESC_PREFIX_JAVA;
    /**
     * Internal names use '/' between packages, and buildUnary tests owners against this prefix
     * with startsWith.
     */
    Descriptor UTIL_PREFIX = RewriteListener.PREFIX_JAVA_UTIL;
    /**
     * The trailing slash keeps a package such as java/language from matching. Subpackages such as
     * java/lang/reflect still match.
     */
    Descriptor LANG_PREFIX = Descriptor.create("java/lang/");

    /** Calls to this method are never rewritten. */
    Descriptor IGNORED_METHOD = RewriteListener.OBJECTDB_JDO_SKIP_SAFE_CALL_NAME;

    /**
     * This is compared with the whole method descriptor of a call named CLONE_NAME, not just its
     * return type.
     */
    Descriptor CLONE_DESCRIPTOR = RewriteListener.DESC_OBJECT_NO_ARGS;

    /** Owners whose iterator() and listIterator() calls are replaced. */
    Descriptor OWNER_PREFIX = RewriteListener.PREFIX_JAVA_UTIL;
    /**
     * buildBinary tests these with endsWith, so they must hold only the return part of a method
     * descriptor.
     */
    Descriptor SUFFIX_A = RewriteListener.DESC_ITERATOR_RETURN;
    Descriptor SUFFIX_B = RewriteListener.DESC_LIST_ITERATOR_RETURN;

    /** Classes whose methods only read the arrays passed to them. */
    Descriptor EXCLUDED_CLASS_A = RewriteListener.JAVA_LANG_STRING;
    Descriptor EXCLUDED_CLASS_B = RewriteListener.JAVA_LANG_CLASS;
}
