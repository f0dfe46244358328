package com.fenvedex;

/**
 * A character encoding offered in the preferences for displaying and editing strings. The first
 * entry stands for no explicit encoding (strings are shown as stored).
 */
public final class EncodingOption {

    public static final EncodingOption[] VALUES = {
        new EncodingOption(null, "Default (no conversion)"),
        new EncodingOption("UTF8", "UTF-8"),
        new EncodingOption("ISO8859_1", "ISO-8859-1 (Latin 1)"),
        new EncodingOption("Cp1252", "Windows-1252"),
        new EncodingOption("UTF-16", "UTF-16"),
    };

    private final String name;
    private final String label;

    private EncodingOption(String name, String label) {
        this.name = name;
        this.label = label;
    }

    public String getName() {
        return name;
    }

    /**
     * The option of the given encoding name; the first (default) one for null or an unknown name.
     */
    public static EncodingOption forName(String name) {
        // The scan starts at 1 because the first entry's name is null, and calling equals on it
        // would throw. A null or unknown name falls through to that first entry.
        for (int i = 1; i < VALUES.length; i++) {
            if (VALUES[i].name.equals(name)) return VALUES[i];
        }
        return VALUES[0];
    }

    public String toString() {
        return label;
    }
}
