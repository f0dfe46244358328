/*
 * The constructor parses the DTD text once into four maps keyed by element name, and validate then
 * walks an element tree depth-first against them. The content model is reduced to the set of child
 * names it mentions, so neither the order and count of children nor text content is checked.
 * Validation stops at the first violation, which fail throws as a user exception naming the
 * element's line.
 */
package com.fenvedex;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Checks a parsed XML document against the element and attribute declarations of a DTD: every
 * element must be declared, its children must be named in its content model, its attributes must
 * be declared, with a listed value where the DTD enumerates them, and its #REQUIRED attributes
 * present.
 */
final class DtdValidator {

    /** Element name to the set of allowed child names, or null for ANY. */
    private final HashMap children = new HashMap();
    /** Element name to the set of declared attribute names. */
    private final HashMap attributes = new HashMap();
    /** Element name to the set of required attribute names. */
    private final HashMap required = new HashMap();
    /** "element/attribute" to the set of values of an enumerated attribute. */
    private final HashMap values = new HashMap();

    DtdValidator(String dtd) {
        // Comments are removed first so that a declaration inside a comment is not read; (?s) lets
        // a comment span lines.
        dtd = dtd.replaceAll("(?s)<!--.*?-->", " ");
        for (int pos = 0; (pos = dtd.indexOf("<!", pos)) >= 0;) {
            int end = dtd.indexOf('>', pos);
            if (end < 0) break;
            // A declaration runs from after "<!" to the next '>'. Only ELEMENT and ATTLIST are
            // kept; others, such as ENTITY, are skipped.
            String decl = dtd.substring(pos + 2, end);
            pos = end + 1;
            if (decl.startsWith("ELEMENT")) readElement(decl.substring(7).trim());
            else if (decl.startsWith("ATTLIST")) readAttributes(decl.substring(7).trim());
        }
    }

    private void readElement(String decl) {
        int space = firstSpace(decl);
        String name = decl.substring(0, space);
        String model = decl.substring(space).trim();
        // ANY is stored as a null set, which validate treats as allowing any child, while
        // containsKey still counts the element as declared.
        if (model.equals("ANY")) {
            children.put(name, null);
            return;
        }
        HashSet names = new HashSet();
        // Splitting on the model's punctuation leaves only names, e.g. "(title, para*)" gives
        // {title, para}. EMPTY gives an empty set, so no child is allowed.
        StringTokenizer st = new StringTokenizer(model, " \t\r\n()|,?*+");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (!token.equals("EMPTY") && !token.equals("#PCDATA")) names.add(token);
        }
        children.put(name, names);
    }

    private void readAttributes(String decl) {
        int space = firstSpace(decl);
        String element = decl.substring(0, space);
        HashSet declared = set(attributes, element);
        HashSet needed = set(required, element);
        // Tokens: name, type (a word or an enumeration in parentheses), default.
        StringTokenizer st = new StringTokenizer(decl.substring(space), " \t\r\n", true);
        String[] parts = new String[3];
        int part = 0;
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.trim().length() == 0) continue;
            if (token.startsWith("(")) {
                while (!token.endsWith(")") && st.hasMoreTokens()) token += st.nextToken();
            }
            else if (token.startsWith("\"") || token.startsWith("'")) {
                String quote = token.substring(0, 1);
                while ((token.length() < 2 || !token.endsWith(quote)) && st.hasMoreTokens()) token += st.nextToken();
            }
            // With #FIXED the keyword is dropped and the value after it takes the default slot, so
            // each attribute still yields three parts and is never recorded as required.
            if (part == 2 && token.equals("#FIXED")) continue;
            parts[part++] = token;
            if (part == 3) {
                declared.add(parts[0]);
                if (parts[2].equals("#REQUIRED")) needed.add(parts[0]);
                if (parts[1].startsWith("("))
                    values.put(element + '/' + parts[0], new HashSet(Arrays.asList(parts[1].substring(1, parts[1].length() - 1).trim().split("\\s*\\|\\s*"))));
                part = 0;
            }
        }
    }

    /**
     * Creates and stores an empty set on first use, so several ATTLISTs for one element add to the
     * same set.
     */
    private static HashSet set(HashMap map, String key) {
        HashSet set = (HashSet) map.get(key);
        if (set == null) map.put(key, set = new HashSet());
        return set;
    }

    private static int firstSpace(String s) {
        for (int i = 0; i < s.length(); i++)
            if (Character.isWhitespace(s.charAt(i))) return i;
        return s.length();
    }

    void validate(XmlElement element) {
        String name = element.getName();
        if (!children.containsKey(name)) fail(element, "Undeclared element <" + name + ">");
        HashSet declared = (HashSet) attributes.get(name);
        String[] names = element.getAttributeNames();
        for (int i = 0; i < names.length; i++) {
            // An element with no ATTLIST has no declared set, so any attribute on it fails.
            if (declared == null || !declared.contains(names[i]))
                fail(element, "Undeclared attribute '" + names[i] + "' in <" + name + ">");
            HashSet allowedValues = (HashSet) values.get(name + '/' + names[i]);
            if (allowedValues != null && !allowedValues.contains(element.getAttribute(names[i])))
                fail(element, "Bad value '" + element.getAttribute(names[i]) + "' of attribute '" + names[i] + "' in <" + name + ">");
        }
        HashSet needed = (HashSet) required.get(name);
        if (needed != null)
            for (java.util.Iterator it = needed.iterator(); it.hasNext();) {
                String attribute = (String) it.next();
                if (element.getAttribute(attribute) == null)
                    fail(element, "Missing attribute '" + attribute + "' in <" + name + ">");
            }
        HashSet allowed = (HashSet) children.get(name);
        List list = element.getChildList();
        for (int i = 0; i < list.size(); i++) {
            XmlElement child = (XmlElement) list.get(i);
            // A child is checked against its parent's set before its own subtree is validated.
            if (allowed != null && !allowed.contains(child.getName()))
                fail(child, "Element <" + child.getName() + "> is not allowed in <" + name + ">");
            validate(child);
        }
    }

    private static void fail(XmlElement element, String message) {
        throw Logger.newUserException(message + " (line " + element.getLineNumber() + ")");
    }
}
