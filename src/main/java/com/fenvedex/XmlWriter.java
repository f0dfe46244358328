package com.fenvedex;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Stack;

/**
 * A class for writing well formatted XMLs. Supports nested XML tags
 * with automatic indentation. The XML is directed to a file.
 */
public final class XmlWriter extends PrintWriter {

	private int indent;
	private boolean afterOpenTag;
	private Stack tagStack = new Stack();

	/**
	 * Create a new XML file open for writing.
	 */
	public XmlWriter(String fileName) throws IOException {
		super(new PrintWriter(new BufferedWriter(new FileWriter(fileName))));
	}

	/**
	 * Open a new section by writing new line and adding an open XML tag
	 */
	public void startElement(String name) {
		println();
		// Indent is raised before writing, so each nested tag sits one tab deeper than its parent.
		indent ++;
		writeIndent();
		print('<');
		print(name);
		print('>');
		afterOpenTag = true;
		tagStack.push(name);
	}

	/**
	 * Close a section by writing new line and add a closing XML tag
	 */
	public void endElement(String name) {
		// Right after an open tag the element has no child element, so the close tag stays on the
		// same line, as in <a>text</a>.
		if (!afterOpenTag) { // Not after a single tag
			println();
			writeIndent();
		}
		print("</");
		print(name);
		print('>');
		// Lowered only after the close tag is written, so the close tag lines up with its open
		// tag.
		indent --;
		afterOpenTag = false;
		tagStack.pop();
	}

	/**
	 * Add proper level of indentation (tabs) before a new tag to start a line
	 */
	void writeIndent() {
		for (int i = indent; i-- > 0;)
			print('\t');
	}

	/**
	 * Print a string escaping special characters if necessary
	 */
	public void printEscaped(String s) {
		if (s != null && needsEscape(s))
			s = escapeXml(s);

		print(s);
	}


	// Check if a string might needs escape characters
	private static boolean needsEscape(String value) {
		for (int i = 0, len = value.length(); i < len; i++) {
			char ch = value.charAt(i);
			if (ch == '<' || ch == '>' || ch == '&' || ch > 127) // unicode
				return true;

		}
		return false;
	}

	/*
	 * Escape XML string
	 */
	private static String escapeXml(String text) {
		StringBuffer sb = new StringBuffer();
		int len = (text != null) ? text.length() : 0;
		for (int i = 0; i < len; i++) {
			char ch = text.charAt(i);
			switch (ch) {
				case '<':
					sb.append("&lt;"); continue;
				case '>':
					sb.append("&gt;"); continue;
				case '&':
					sb.append("&amp;"); continue;
			}
			if (ch > 127) { // Replace with character reference
				// For example, 'é' (0xe9) gives "0000e9", whose last four characters make
				// "&#x00e9;".
				int cp = text.codePointAt(i);
				i += Character.charCount(cp) - 1;
				String hex = "0000" + Integer.toHexString(cp);
				sb.append("&#x").append(hex.substring(Math.min(hex.length() - 4, 4))).append(';');
			} else {
				sb.append(ch);
			}
		}
		return sb.toString(); // Return the escaped text
	}
}
