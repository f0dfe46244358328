package com.fenvedex;

/**
 * The metadata of one field (or property) from a JDO XML descriptor.
 */
public final class FieldMetadata extends BaseMetadata {

    private static Logger LOG = Logger.getLogger("metadata.field");

    private String persistenceModifier;
    private String indexed;
    private String nullValue;
    private String mappedBy;
    private String column;
    private Boolean embedded;
    private Boolean defaultFetchGroup;
    private Boolean allowsNull;

    FieldMetadata(XmlElement element) {
        name = element.getAttribute("name");
        // The level check avoids building the message when tracing is off.
        if (LOG.getLevel() <= 2) LOG.logTrace("+FieldMetadata(\"" + name + "\")");
        persistenceModifier = element.getAttribute("persistence-modifier");
        indexed = element.getAttribute("indexed");
        nullValue = element.getAttribute("null-value");
        mappedBy = element.getAttribute("mapped-by");
        column = element.getAttribute("column");
        embedded = toBoolean(element.getAttribute("embedded"));
        defaultFetchGroup = toBoolean(element.getAttribute("default-fetch-group"));
        XmlElement columnElement = element.getChild("column");
        if (columnElement != null) {
            // A column attribute on the field wins over the nested element's name. allows-null is
            // read only from the nested element.
            if (column == null) column = columnElement.getAttribute("name");
            allowsNull = toBoolean(columnElement.getAttribute("allows-null"));
        }
        if (LOG.getLevel() <= 1) LOG.logDebug("^FieldMetadata: " + toString());
    }

    private static Boolean toBoolean(String value) {
        // Any value other than "true" in any case, such as "yes", gives FALSE. An absent attribute
        // gives null, so callers can tell "unset" from "false".
        return value == null ? null : Boolean.valueOf("true".equalsIgnoreCase(value));
    }

    /**
     * The persistence-modifier attribute: "persistent", "transactional", "none" or null.
     */
    public String getPersistenceModifier() {
        return persistenceModifier;
    }

    /**
     * The embedded attribute, or null when not given: whether the value is stored as part of the
     * owner (wrapped) rather than as a separate object.
     */
    public Boolean getWrapper() {
        return embedded;
    }

    public boolean isIndexed() {
        // "unique" also counts as indexed. Any other value, such as "false", gives false.
        return "true".equalsIgnoreCase(indexed) || isUniqueIndexed();
    }

    public boolean isUniqueIndexed() {
        return "unique".equalsIgnoreCase(indexed);
    }

    /**
     * The indexed attribute, or null when not given.
     */
    public Boolean getIndexed() {
        // indexed="unique" gives TRUE and indexed="false" gives FALSE.
        return indexed == null ? null : Boolean.valueOf(isIndexed());
    }

    /**
     * True when the column does not allow null (allows-null="false"), null when not given.
     */
    public Boolean getNullable() {
        // This is inverted: allows-null="true" gives FALSE.
        return allowsNull == null ? null : Boolean.valueOf(!allowsNull.booleanValue());
    }

    /**
     * A field outside the default fetch group is loaded lazily; null when not given.
     */
    public Boolean getLazy() {
        // This is inverted: default-fetch-group="true" gives FALSE.
        return defaultFetchGroup == null ? null : Boolean.valueOf(!defaultFetchGroup.booleanValue());
    }

    public String getMappedName() {
        return mappedBy;
    }

    public String getColumnName() {
        return column;
    }

    /**
     * The null-value attribute: "none", "exception" or "default".
     */
    public String getMode() {
        return nullValue;
    }
}
