/*
 * Parses an XML string in a single pass, one character at a time, with a state machine kept in
 * local variables, and reports what it finds through overridable callbacks. Text and attribute
 * values are gathered in one shared buffer and entities are decoded as they appear; the buffered
 * text is handed to onText when a '<' follows it. The attributes of each start tag build up in
 * parallel name and value arrays that are handed to onStartElement with their count. lineNumber
 * and columnNumber are updated for each character, so callbacks and fail can report where parsing
 * is.
 */
package com.fenvedex;

/**
 * This is an event-driven SAX-like XML parser. It parses a given XML document and invokes
 * a few callback methods during its scanning. Those methods, if implemented by extenders,
 * provide the logic involved in handling the XML document. The most important callback
 * methods are the <code>onStartElement</code> and <code>onEndElement</code> methods,
 * which implement the start tag and the close tag handling of the XML document elements.
 */
public abstract class XmlParser2 {

    private static final int STATE_TEXT             =  1;
    private static final int STATE_TEXT_ENTITY      =  2;
    private static final int STATE_TAG_START        =  3;
    private static final int STATE_TAG_NAME         =  4;
    private static final int STATE_BETWEEN_ATTRS    =  5;
    private static final int STATE_EMPTY_TAG_END    =  6;
    private static final int STATE_END_TAG          =  7;
    private static final int STATE_CDATA            =  8;
    private static final int STATE_DECLARATION      =  9; // processing instruction
    private static final int STATE_COMMENT          = 10;
    private static final int STATE_ATTR_NAME        = 11;
    private static final int STATE_AFTER_ATTR_NAME  = 12;
    private static final int STATE_BEFORE_ATTR_VALUE= 13;
    private static final int STATE_ATTR_VALUE       = 14;
    private static final int STATE_ATTR_VALUE_ENTITY= 15;

    /**
     * Parses the given XML document.
     */
    public final void parse(String xml) {
        // The parser starts in text, so leading characters before the first tag are buffered as
        // text.
        int state = STATE_TEXT;
        int level = 0;
        // The quote that opened the current attribute value; only the same character closes it.
        char quot = '"';
        // Start offsets into xml for the tag, attribute, CDATA, entity and comment being read;
        // names and content are cut out with substring once their end is seen.
        int tagStart = -1;
        int attrStart = -1;
        int cdataStart = -1;
        int entStart = -1;
        int commentStart = -1;
        String tagName = null;
        String attrName = null;

        // Shared by text content and attribute values; it is cleared after each is delivered.
        StringBuffer text = new StringBuffer();
        // Reused for every start tag: only the first ai entries belong to the current element, and
        // later slots may still hold values from an earlier tag.
        String[] names = new String[8];
        String[] values = new String[8];
        int ai = 0;
        // Set after a carriage return, so a line feed right after it is dropped and CRLF counts as
        // one line.
        boolean skipLF = false;

        onStartDocument();
        int len = xml.length();
        for (int i = 0; i < len; i++) {
            char c = xml.charAt(i);
            if (c == '\n') {
                if (skipLF) {
                    skipLF = false;
                    continue;
                }
                lineNumber++;
                columnNumber = 0;
            }
            else {
                if (skipLF) {
                    skipLF = false;
                }
                else if (c == '\r') {
                    lineNumber++;
                    columnNumber = 0;
                    // A lone carriage return is treated as a line feed, so the text holds '\n'
                    // either way.
                    c = '\n';
                    skipLF = true;
                }
                else {
                    columnNumber++;
                }
            }

            switch (state) {
            case STATE_TEXT:
                // Text, tag or entity:
                if (c == '<') {
                    // Text is only delivered when a '<' follows it, and an empty buffer is not
                    // reported.
                    if (text.length() > 0) {
                        onText(text.toString());
                        text.setLength(0);
                    }
                    tagName = null;
                    state = STATE_TAG_START;
                }
                else if (c == '&') {
                    // The entity name starts after the '&' and is cut out when ';' arrives.
                    entStart = i + 1;
                    state = STATE_TEXT_ENTITY;
                }
                else {
                    text.append(c);
                }
                break;

            case STATE_TEXT_ENTITY:
            case STATE_ATTR_VALUE_ENTITY:
                // Within text (or attribute) but just after an ampersand (&):
                if (c == ';') {
                    // Translate the entity name into a character and append:
                    String etn = xml.substring(entStart, i);
                    if (etn.equals("lt")) {
                        text.append('<');
                    }
                    else if (etn.equals("gt")) {
                        text.append('>');
                    }
                    else if (etn.equals("amp")) {
                        text.append('&');
                    }
                    else if (etn.equals("quot")) {
                        text.append('"');
                    }
                    else if (etn.equals("apos")) {
                        text.append('\'');
                    }
                    else if (etn.startsWith("#x")) {
                        text.append((char)Integer.parseInt(etn.substring(2), 16));
                    }
                    else if (etn.startsWith("#")) {
                        text.append((char)Integer.parseInt(etn.substring(1)));
                    }
                    else {
                        // Any other name is rejected, for example "&nbsp;".
                        fail("Unknown entity: &" + etn + ";");
                    }
                    // Returns to the state that met the '&', so an entity in an attribute stays
                    // part of that value.
                    state = (state == STATE_TEXT_ENTITY) ? STATE_TEXT : STATE_ATTR_VALUE;
                }
                break;

            case STATE_TAG_START:
                // Just after a less-than sign inside the text (<):
                if (c == '/') {
                    tagStart = i + 1;
                    state = STATE_END_TAG;
                }
                else if (c == '?') {
                    // Everything up to the next '>' is skipped.
                    state = STATE_DECLARATION;
                }
                else if (c == '>') {
                    fail("Empty tag");
                }
                else {
                    // Resets the attribute count for the new start tag.
                    ai = 0;
                    tagStart = i;
                    state = STATE_TAG_NAME;
                }
                break;

            case STATE_TAG_NAME:
                // Part of the element tag, between <tag-name and the attributes list.
                // Once done with the tag-name end, state changes:
                if (c == '>') {
                    tagName = xml.substring(tagStart, i);
                    onStartElement(tagName, ai, names, values);
                    level++;
                    state = STATE_TEXT;
                }
                else if (c == '/') {
                    if (tagName == null) {
                        tagName = xml.substring(tagStart, i);
                    }
                    state = STATE_EMPTY_TAG_END;
                }
                else if (c == '-' && xml.regionMatches(tagStart, "!-", 0, 2)) {
                    state = STATE_COMMENT;
                    commentStart = tagStart;
                }
                else if (c == '[' && i == tagStart + 7 && xml.regionMatches(tagStart, "![CDATA", 0, 7)) {
                    cdataStart = i + 1;
                    state = STATE_CDATA;
                }
                else if (c == 'E' && xml.regionMatches(tagStart, "!DOCTYP", 0, 7)) {
                    state = STATE_DECLARATION;
                }
                else if (Character.isWhitespace(c)) {
                    // A tag name ends at the first whitespace, and attributes may follow.
                    tagName = xml.substring(tagStart, i);
                    state = STATE_BETWEEN_ATTRS;
                }
                break;

            case STATE_BETWEEN_ATTRS:
                // Within a tag (after the name and before >), between attributes:
                if (c == '>') {
                    onStartElement(tagName, ai, names, values);
                    level++;
                    state = STATE_TEXT;
                }
                else if (c == '/') {
                    // A slash after attributes makes an empty-element tag, as in <a x="1"/>.
                    state = STATE_EMPTY_TAG_END;
                }
                else if (!Character.isWhitespace(c)) {
                    attrStart = i;
                    state = STATE_ATTR_NAME;
                }
                break;

            case STATE_EMPTY_TAG_END:
                // Just after a slash inside a tag (/) at the end of an empty tag:
                if (c != '>') {
                    fail("Unclosed tag");
                }
                // An empty element is reported as a start and an end at once, and level is not
                // changed.
                onStartElement(tagName, ai, names, values);
                onEndElement(tagName);
                state = STATE_TEXT;
                break;

            case STATE_END_TAG:
                // End of closed tag (</tag>):
                if (c == '>') {
                    // The end tag name is everything between "</" and '>'.
                    tagName = xml.substring(tagStart, i);
                    onEndElement(tagName);
                    level--;
                    state = STATE_TEXT;
                }
                break;

            case STATE_CDATA:
                // CDATA within the text (<![CDATA[...]]>):
                if (c == '>' && xml.regionMatches(i - 2, "]]", 0, 2)) {
                    onText(xml.substring(cdataStart, i - 2));
                    state = STATE_TEXT;
                }
                break;

            case STATE_DECLARATION:
                // XML declaration (<? ...) or Document Type Declaration (<!DOCTYPE ...)
                if (c == '>') {
                    state = STATE_TEXT;
                }
                break;

            case STATE_COMMENT:
                // Within a comment section between <!-- and -->
                if (c == '>' && xml.regionMatches(i - 2, "--", 0, 2)) {
                    // The text taken runs from the '!' up to the last '-'.
                    String comment = xml.substring(commentStart, i);
                    onComment(comment);
                    state = STATE_TEXT;
                }
                break;

            case STATE_ATTR_NAME:
                // Within an attribute name inside a tag:
                if (c == '=') {
                    // The name ends at '=' or at whitespace; with whitespace the '=' has to follow
                    // next.
                    attrName = xml.substring(attrStart, i);
                    state = STATE_BEFORE_ATTR_VALUE;
                }
                else if (Character.isWhitespace(c)) {
                    attrName = xml.substring(attrStart, i);
                    state = STATE_AFTER_ATTR_NAME;
                }
                break;

            case STATE_AFTER_ATTR_NAME:
                // Between an attribute name and '=':
                if (c == '=') {
                    state = STATE_BEFORE_ATTR_VALUE;
                }
                else if (!Character.isWhitespace(c)) {
                    // Any non-space character before '=' means the attribute has no value.
                    fail("Missing attribute's equals sign");
                }
                break;

            case STATE_BEFORE_ATTR_VALUE:
                // Between '=' and an attribute's value (inside a tag):
                if (c == '"' || c == '\'') {
                    // Single or double quotes are accepted, so "it's" can sit inside double
                    // quotes.
                    quot = c;
                    state = STATE_ATTR_VALUE;
                }
                else if (!Character.isWhitespace(c)) {
                    fail("Missing attribute's opening quotation mark");
                }
                break;

            case STATE_ATTR_VALUE:
                // Inside an attribute's quoted value:
                if (c == quot) {
                    // Both arrays grow together so that names and values keep the same index.
                    if (ai >= names.length) {
                        names = ArrayUtil.growStrings(names);
                        values = ArrayUtil.growStrings(values);
                    }
                    names[ai] = attrName;
                    values[ai] = text.toString();
                    // The buffer is cleared so it can collect the next value or the text after the
                    // tag.
                    text.setLength(0);
                    ai++;
                    state = STATE_BETWEEN_ATTRS;
                }
                else if (c == '\r' || c == '\n' || c == '\t') {
                    // Step the line counter back before reporting the error:
                    lineNumber--;
                    fail("Missing attribute's closing quotation mark");
                }
                else if (c == '&') {
                    // Entities inside a value are decoded into the same buffer as the value's
                    // other characters.
                    entStart = i + 1;
                    state = STATE_ATTR_VALUE_ENTITY;
                }
                else {
                    text.append(c);
                }
            }
        }
        // Reached once every character has been read.
        onEndDocument();
    }

    ///////////////////////////////////////////////////////////////////////////
    //      Parsing Callbacks Methods            ///////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    protected void onStartDocument() { }
    protected void onEndDocument() { }
    /**
     * ai is the number of valid entries in names and values.
     */
    protected void onStartElement(String name, int ai, String[] names, String[] values) { }
    protected void onEndElement(String name) { }
    protected void onText(String text) { }
    protected void onComment(String commant) { }

    /**
     * Throws a user exception with the given message and the current line number.
     */
    protected void fail(String message) {
        // Reports lineNumber, which after a line break already refers to the new line.
        throw Logger.newUserException(message + " (line " + lineNumber + ")");
    }

    ///////////////////////////////////////////////////////////////////////////
    //      Instance Fields                      ///////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    int lineNumber = 1;
    /**
     * Counts characters since the last line break; the break itself resets it to 0.
     */
    int columnNumber = 0;
}
