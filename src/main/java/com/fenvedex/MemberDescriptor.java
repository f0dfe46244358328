/*
 * Describes one entry in a completion list for a text field: a field, a method, a literal word, or
 * a plain or highlighted named value. Each entry has a kind, which sets its colour and a lettered
 * badge icon, and a type label and suffix shown beside its name. completeAtCaret() puts the
 * entry's text into the field. Literals are added at the caret, and other kinds replace the
 * identifier characters just before the caret.
 */
package com.fenvedex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.Icon;
import javax.swing.JTextField;

public final class MemberDescriptor implements Comparable {

    /**
     * The kind decides the colour, the badge icon and how completeAtCaret() inserts the text;
     * KIND_NONE uses the white and empty-icon defaults.
     */
    private static final int KIND_NONE = 0;
    private static final int KIND_FIELD = 1;
    private static final int KIND_METHOD = 2;
    private static final int KIND_LITERAL = 3;
    private static final int KIND_PLAIN = 4;
    private static final int KIND_HIGHLIGHT = 5;

    private static final Color FIELD_COLOR = new Color(0, 0, 255);
    private static final Color METHOD_COLOR = new Color(255, 0, 0);
    private static final Color LITERAL_COLOR = new Color(0, 127, 0);
    private static final Color PLAIN_COLOR = Color.magenta;
    /**
     * Plain and highlighted entries share one colour, so their badges differ only by letter.
     */
    private static final Color HIGHLIGHT_COLOR = Color.magenta;

    private static final IconBadge FIELD_ICON = new IconBadge('F', FIELD_COLOR);
    private static final IconBadge METHOD_ICON = new IconBadge('M', METHOD_COLOR);
    private static final IconBadge LITERAL_ICON = new IconBadge('O', LITERAL_COLOR);
    private static final IconBadge PLAIN_ICON = new IconBadge('P', PLAIN_COLOR);
    private static final IconBadge HIGHLIGHT_ICON = new IconBadge('V', HIGHLIGHT_COLOR);

    private int kind;
    /**
     * Padded with a space on each side by every constructor that sets a type; a literal has a
     * single space.
     */
    private String typeLabel;
    private String name;
    /**
     * Read only for literals: it decides whether the inserted word gets spaces around it.
     */
    private boolean spaced;
    private String suffix;
    /**
     * The text that is inserted into the field; for methods it may differ from name.
     */
    private String displayText;

    /**
     * Every string is empty and never null, so equals() and compareTo() can run on an empty entry.
     */
    public MemberDescriptor() {
        kind = KIND_NONE;
        suffix = "";
        typeLabel = "";
        name = "";
        displayText = "";
    }

    public MemberDescriptor(FieldInfo fd) {
        kind = KIND_FIELD;
        // The field's type descriptor is turned into a class name by FieldInfo before it is
        // padded.
        typeLabel = ' '+ FieldInfo.descriptorToClassName(fd.getType()) + ' ';
        name = fd.getName();
        displayText = name;
        suffix = "";
    }

    public MemberDescriptor(Field field) {
        kind = KIND_FIELD;
        typeLabel = ' '+ FieldInfo.descriptorToClassName(field.getType().getName()) + ' ';
        name = field.getName();
        displayText = name;
        suffix = "";
    }

    public MemberDescriptor(Method method) {
        kind = KIND_METHOD;
        name = method.getName();
        Class[] params = method.getParameterTypes();
        typeLabel = " " + FieldInfo.descriptorToClassName(method.getReturnType().getName()) + " ";
        // Builds the parameter list shown as the suffix, with type names separated by commas and
        // no spaces.
        StringBuffer buf = new StringBuffer();
        buf.append("(");
        for(int i=0; i < params.length; i++){
            if (i >  0) buf.append(",");
            buf.append(FieldInfo.descriptorToClassName(params[i].getName()));
        }
        buf.append(")");
        suffix = buf.toString();
        // A method that takes arguments is inserted as "name(" so the user types the arguments;
        // one without arguments is inserted as "name()".
        displayText = method.getName() + (params.length == 0 ? "()" : "(");
    }

    /**
     * The boolean is not read; this constructor always describes the int length member of an
     * array.
     */
    public MemberDescriptor(boolean arrayLength) {
        kind = KIND_FIELD;
        typeLabel = " int ";
        name = "length";
        displayText = "length";
        suffix = "";
    }

    public MemberDescriptor(String text, boolean spaced) {
        kind = KIND_LITERAL;
        suffix = " ";
        typeLabel = " ";
        this.name = text;
        this.displayText = text;
        this.spaced = spaced;
    }

    public MemberDescriptor(String type, String name, boolean pkField) {
        // A primary-key field gets the highlight kind and its own badge letter; any other field is
        // plain.
        this.kind = pkField ? KIND_HIGHLIGHT : KIND_PLAIN;
        this.typeLabel = " " + type + " ";
        this.suffix = " ";
        this.name = name;
        displayText = name;
    }

    /**
     * Rebuilds only the text left of the caret and then puts the caret right after the inserted
     * text, so the text to its right stays as it was.
     */
    public void completeAtCaret(JTextField field) {
        String text = field.getText();
        int caret = field.getCaretPosition();
        String left = text.substring(0, caret);
        String right = text.substring(caret);
        String newLeft = buildCompletion(left);
        field.setText(newLeft + right);
        field.setCaretPosition(newLeft.length());
    }

    private String buildCompletion(String left) {
        if (kind == KIND_LITERAL) {
            if (!spaced) {
                return left + displayText;
            } else {
                // Makes sure there is exactly one space before a spaced literal and adds one after
                // it; for example, with "&&" the text "x" becomes "x && ", and "x " becomes "x &&
                // ".
                return left.endsWith(" ") ? left + displayText + " " : left + " " + displayText + " ";
            }
        } else {
            int pos = left.length();
            // Walks back over identifier characters; pos stops on the first character that does
            // not belong to the identifier.
            while (--pos >= 0 && Character.isJavaIdentifierPart(left.charAt(pos))) {
            }
            // Example: left "obj.na" stops at the dot and becomes "obj." plus the display text. If
            // the whole left side is identifier characters, all of it is replaced.
            return pos < 0 ? displayText : left.substring(0, pos + 1) + displayText;
        }
    }

    public String getTypeLabel() {
        return typeLabel;
    }

    public String getName() {
        return name;
    }

    public Color getColor() {
        switch (kind) {
            default:
                return Color.white;
            case KIND_FIELD:
                return FIELD_COLOR;
            case KIND_METHOD:
                return METHOD_COLOR;
            case KIND_LITERAL:
                return LITERAL_COLOR;
            case KIND_PLAIN:
                return PLAIN_COLOR;
            case KIND_HIGHLIGHT:
                return HIGHLIGHT_COLOR;
        }
    }

    public Icon getIcon() {
        switch (kind) {
            default:
                return Util.getEmptyIcon();
            case KIND_FIELD:
                return FIELD_ICON;
            case KIND_METHOD:
                return METHOD_ICON;
            case KIND_LITERAL:
                return LITERAL_ICON;
            case KIND_PLAIN:
                return PLAIN_ICON;
            case KIND_HIGHLIGHT:
                return HIGHLIGHT_ICON;
        }
    }

    public boolean isLiteral() {
        return kind == KIND_LITERAL;
    }

    public String getSuffix() {
        return suffix;
    }

    /**
     * The kind is not compared, so two entries of different kinds are equal when their name, type
     * label and suffix all match.
     */
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        MemberDescriptor desc = (MemberDescriptor) other;
        return name.equals(desc.getName()) && typeLabel.equals(desc.getTypeLabel()) && suffix.equals(desc.getSuffix());
    }

    /**
     * Orders by name only, so the list can sort entries alphabetically.
     */
    public int compareTo(Object other) {
        if (name == null) {
            return -1;
        }
        MemberDescriptor desc = (MemberDescriptor) other;
        return name.compareTo(desc.getName());
    }

    /**
     * A 16x16 icon: a square filled with the kind's colour, inset 2 pixels, with the kind's letter
     * drawn in white in its centre.
     */
    private final static class IconBadge implements Icon {

        private static Font ICON_FONT = new Font("Dialog", Font.PLAIN, 10);

        private char letter;
        private Color color;

        IconBadge(char letter, Color color) {
            this.letter = letter;
            this.color = color;
        }

        public void paintIcon(Component component, Graphics graphics, int i, int i1) {
            graphics.setColor(color);
            // Fills a 12x12 square from (2,2), leaving a 2-pixel margin on every side.
            graphics.fillRect(2, 2, getIconWidth() - 4, getIconHeight() - 4 );
            Font f = graphics.getFont();
            graphics.setFont(ICON_FONT);
            FontMetrics metrics = graphics.getFontMetrics(ICON_FONT);
            int charWidth = metrics.charWidth(letter);
            int x = (getIconWidth() - charWidth)/2;
            // The text baseline is (16+16)/2-4 = 12 pixels down, and x centres the letter by its
            // measured width.
            int y = (getIconHeight()+getIconHeight())/2 - 4;
            graphics.setColor(Color.white);
            graphics.drawString(String.valueOf(letter), x, y);
            // Puts back the caller's font so painting this icon does not change later text.
            graphics.setFont(f);
        }

        public int getIconWidth() {
            return 16;
        }

        public int getIconHeight() {
            return 16;
        }
    }
}
