package com.fenvedex;

/**
 * A fetch-group element of JDO metadata: the names of its fields and of its nested groups.
 */
public final class FetchGroupMetadata extends BaseMetadata {

    private final String[] fieldNames;
    private final String[] subGroupNames;

    FetchGroupMetadata(XmlElement element) {
        name = element.getAttribute("name");
        // The name attribute of each "field" child element.
        fieldNames = element.getChildAttributes("field", "name");
        // Nested groups are kept by name only.
        subGroupNames = element.getChildAttributes("fetch-group", "name");
    }

    public String[] getFieldNames() {
        return fieldNames;
    }

    public String[] getSubGroupNames() {
        return subGroupNames;
    }
}
