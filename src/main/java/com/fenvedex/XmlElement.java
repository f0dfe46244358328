package com.fenvedex;

import java.util.ArrayList;
import java.util.List;

/**
 * An element of a parsed XML document: its name, attributes, child elements and text.
 */
public final class XmlElement {

    private static final XmlElement[] NO_ELEMENTS = new XmlElement[0];

    private final String name;
    private final String[] attributeNames;
    private final String[] attributeValues;
    /**
     * Children in document order, as added by the parser.
     */
    private final List children = new ArrayList(4);
    /**
     * Null until the first appendText, so getText can return null for an element without text.
     */
    private StringBuffer text;
    private final int lineNumber;

    /**
     * Only the first attributeCount entries are copied, so the caller may reuse its arrays for the
     * next element.
     */
    XmlElement(String name, int attributeCount, String[] names, String[] values, int lineNumber) {
        this.name = name;
        this.attributeNames = new String[attributeCount];
        this.attributeValues = new String[attributeCount];
        System.arraycopy(names, 0, attributeNames, 0, attributeCount);
        System.arraycopy(values, 0, attributeValues, 0, attributeCount);
        this.lineNumber = lineNumber;
    }

    void addChild(XmlElement child) {
        children.add(child);
    }

    void appendText(String s) {
        if (text == null) text = new StringBuffer();
        text.append(s);
    }

    public String getName() {
        return name;
    }

    int getLineNumber() {
        return lineNumber;
    }

    /**
     * Returns the internal array; writes to it change this element.
     */
    String[] getAttributeNames() {
        return attributeNames;
    }

    /**
     * Returns the live list, not a copy.
     */
    List getChildList() {
        return children;
    }

    /**
     * Returns the attribute value, or null if the element has no such attribute.
     */
    public String getAttribute(String attributeName) {
        // With a repeated attribute name, the first one wins.
        for (int i = 0; i < attributeNames.length; i++)
            if (attributeNames[i].equals(attributeName)) return attributeValues[i];
        return null;
    }

    /**
     * Returns the first child element with the given name, or null.
     */
    public XmlElement getChild(String childName) {
        for (int i = 0; i < children.size(); i++) {
            XmlElement child = (XmlElement) children.get(i);
            if (child.name.equals(childName)) return child;
        }
        return null;
    }

    /**
     * Returns the child elements with the given name, in document order.
     */
    public XmlElement[] getChildren(String childName) {
        ArrayList list = new ArrayList();
        for (int i = 0; i < children.size(); i++) {
            XmlElement child = (XmlElement) children.get(i);
            if (child.name.equals(childName)) list.add(child);
        }
        // No match gives the shared empty array, never null.
        return list.isEmpty() ? NO_ELEMENTS : (XmlElement[]) list.toArray(new XmlElement[list.size()]);
    }

    /**
     * Returns the given attribute of each child element with the given name.
     */
    public String[] getChildAttributes(String childName, String attributeName) {
        XmlElement[] elements = getChildren(childName);
        String[] result = new String[elements.length];
        for (int i = 0; i < elements.length; i++)
            result[i] = elements[i].getAttribute(attributeName);
        return result;
    }

    /**
     * Returns the text of the element, or null if it has none.
     */
    public String getText() {
        return text == null ? null : text.toString();
    }
}
