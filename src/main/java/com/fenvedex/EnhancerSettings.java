package com.fenvedex;

/**
 * Options of the enhancer, read once from system properties.
 */
final class EnhancerSettings {

    /**
     * No warnings about fields that cannot be managed.
     */
    static boolean quiet = Boolean.getBoolean("com.fenvedex.ecode.quiet");

    /**
     * Report every non-public field as private.
     */
    static boolean forcePrivateAccess = Boolean.getBoolean("com.fenvedex.ecode.forcePrivateAccess");
}
