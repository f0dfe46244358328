package com.fenvedex;

/**
 * Builds a tree of XmlElement objects from an XML document, using the XmlParser2 scanner.
 */
public final class XmlParser {

    /** Leading and trailing white space of element text is dropped. */
    private final boolean trimText;
    /** Comments are kept as text of the enclosing element. */
    private final boolean keepComments;

    public XmlParser(boolean trimText, boolean keepComments) {
        this.trimText = trimText;
        this.keepComments = keepComments;
    }

    /**
     * Parses the document and returns its root element. Errors are thrown as user exceptions that
     * give the line number.
     */
    public XmlElement parse(String xml) {
        TreeBuilder builder = new TreeBuilder();
        builder.parse(xml);
        // Reached with a null root when the input holds only white space, comments or
        // declarations.
        if (builder.root == null) builder.fail("No root element");
        return builder.root;
    }

    private final class TreeBuilder extends XmlParser2 {

        XmlElement root;
        /**
         * Open elements, innermost last. When full at 16 it doubles to 32, and so on.
         */
        private XmlElement[] stack = new XmlElement[16];
        private int depth;

        protected void onStartElement(String name, int ai, String[] names, String[] values) {
            XmlElement element = new XmlElement(name, ai, names, values, lineNumber);
            if (depth == 0) {
                // A second top-level element is rejected even after the first one has closed.
                if (root != null) fail("More than one root element");
                root = element;
            }
            else
                stack[depth - 1].addChild(element);
            if (depth == stack.length) {
                XmlElement[] grown = new XmlElement[depth * 2];
                System.arraycopy(stack, 0, grown, 0, depth);
                stack = grown;
            }
            stack[depth++] = element;
        }

        protected void onEndElement(String name) {
            // The name must match the innermost open element.
            if (depth == 0 || !stack[depth - 1].getName().equals(name))
                fail("Unexpected end tag: </" + name + ">");
            depth--;
        }

        protected void onText(String text) {
            // Outside the root, text is always trimmed, so white space there is allowed and
            // anything else fails.
            if (trimText || depth == 0) text = text.trim();
            if (text.length() == 0) return;
            if (depth == 0) fail("Text outside of the root element");
            stack[depth - 1].appendText(text);
        }

        protected void onComment(String comment) {
            // Comments outside the root are dropped. Inside, they join the element text with no
            // separator.
            if (keepComments && depth > 0) stack[depth - 1].appendText(comment);
        }

        protected void onEndDocument() {
            if (depth > 0) fail("Unclosed element: <" + stack[depth - 1].getName() + ">");
        }

        protected void fail(String message) {
            super.fail(message);
        }
    }
}
