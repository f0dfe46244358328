/*
 * Turns the text of one query clause into tokens, scanned one at a time as the parser asks for
 * them. setInput must run first: it sets the text, the section named in errors, the cursor and the
 * lookahead. nextToken, accept, acceptToken and acceptAny share a one-token lookahead in peeked,
 * so a token read for a peek is handed out by the next call without being scanned again. scan
 * skips spaces and picks a scanner from the first character, and each scanner moves position past
 * what it read. Bad input raises QueryParsingException with the offset where the token starts.
 */
package com.fenvedex;

import com.fenvedex.jdo.QueryParsingException;

/**
 * Splits the text of one query clause into tokens for QueryParser and Context. Each token is a
 * NamedValue: type is the token code, length its offset in the text, name its text and value the
 * value of a literal.
 * <p>
 * Codes: 1 "||", 2 "&&", 4 "|", 5 "&", 6 "==", 7 "!=", 8 "&lt;", 9 "&lt;=", 10 "&gt;", 11 "&gt;=",
 * 12 "*", 13 "/", 14 "%", 15 "+", 16 "-", 17 "!", 18 "~", 19 "(", 20 ")", 21 "[", 22 "]", 23 ",",
 * 24 ".", 25 ";", 26 identifier, 27 literal, 28 a parenthesized name such as "(a.b)", which is a
 * cast or a single-name argument.
 */
public final class TokenStream implements Combinable
{
    private String text;
    private String section;
    private int position;
    /**
     * The token already scanned but not yet consumed; null means the next request scans new text.
     */
    private NamedValue peeked;

    public void setInput(String text, String section)
    {
        this.text = text;
        this.section = section;
        this.position = 0;
        // Clearing the lookahead keeps a token scanned from the previous text from being returned
        // first.
        this.peeked = null;
    }

    /**
     * Returns the next token, or null at the end of the text. With consume false the token stays
     * for the next call.
     */
    public NamedValue nextToken(boolean consume)
    {
        NamedValue token = peeked;
        if (token == null)
            token = peeked = scan();
        if (consume)
            peeked = null;
        return token;
    }

    /**
     * Consumes and returns the next token when it has the given type; otherwise returns null.
     */
    public NamedValue accept(int type)
    {
        NamedValue token = nextToken(false);
        // A token that does not match stays in peeked, so the caller can try another type on the
        // same token.
        if (token == null || token.type != type)
            return null;
        peeked = null;
        return token;
    }

    public NamedValue acceptToken(int type)
    {
        return accept(type);
    }

    /**
     * Consumes the next token only if its type is one of types; with an empty array nothing is
     * ever consumed.
     */
    public NamedValue acceptAny(int[] types)
    {
        NamedValue token = nextToken(false);
        if (token == null)
            return null;
        for (int i = 0; i < types.length; i++)
            if (token.type == types[i])
            {
                peeked = null;
                return token;
            }
        return null;
    }

    private NamedValue scan()
    {
        String s = text;
        int n = s.length();
        // At the end of the text, position still moves past the trailing spaces, so later calls
        // keep returning null.
        int p = skipSpaces(position);
        if (p >= n)
        {
            position = p;
            return null;
        }

        char c = s.charAt(p);
        int start = p;

        if (Character.isJavaIdentifierStart(c))
        {
            while (p < n && Character.isJavaIdentifierPart(s.charAt(p)))
                p++;
            position = p;
            String word = s.substring(start, p);
            // The words true, false and null become literals (27), not identifiers; null and an
            // identifier both carry a null value, so only the type tells them apart.
            if (word.equals("true"))
                return new NamedValue(27, start, word, Boolean.TRUE);
            if (word.equals("false"))
                return new NamedValue(27, start, word, Boolean.FALSE);
            if (word.equals("null"))
                return new NamedValue(27, start, word, null);
            return new NamedValue(26, start, word, null);
        }

        // A dot followed by a digit starts a number, so ".5" is the literal 0.5; any other dot is
        // operator 24.
        if (Character.isDigit(c) || (c == '.' && p + 1 < n && Character.isDigit(s.charAt(p + 1))))
            return scanNumber(start);

        if (c == '"' || c == '\'')
            return scanString(start, c);

        if (c == '(')
        {
            // scanParenthesizedName moves position only when it succeeds, so on null the same '('
            // falls through and becomes operator 19.
            NamedValue name = scanParenthesizedName(start);
            if (name != null)
                return name;
        }

        // operator sets position itself; this assignment counts only when the character is
        // rejected below.
        position = p + 1;
        // At the end of the text d is 0, which matches no second operator character.
        char d = (p + 1 < n) ? s.charAt(p + 1) : 0;
        switch (c)
        {
        case '|':
            return (d == '|') ? operator(1, start, 2) : operator(4, start, 1);
        case '&':
            return (d == '&') ? operator(2, start, 2) : operator(5, start, 1);
        case '=':
            // A lone '=' is not an operator: the break leads to the error below.
            if (d == '=')
                return operator(6, start, 2);
            break;
        case '!':
            return (d == '=') ? operator(7, start, 2) : operator(17, start, 1);
        case '<':
            return (d == '=') ? operator(9, start, 2) : operator(8, start, 1);
        case '>':
            return (d == '=') ? operator(11, start, 2) : operator(10, start, 1);
        case '*':
            return operator(12, start, 1);
        case '/':
            return operator(13, start, 1);
        case '%':
            return operator(14, start, 1);
        case '+':
            return operator(15, start, 1);
        case '-':
            return operator(16, start, 1);
        case '~':
            return operator(18, start, 1);
        case '(':
            return operator(19, start, 1);
        case ')':
            return operator(20, start, 1);
        case '[':
            return operator(21, start, 1);
        case ']':
            return operator(22, start, 1);
        case ',':
            return operator(23, start, 1);
        case '.':
            return operator(24, start, 1);
        case ';':
            return operator(25, start, 1);
        }

        throw new QueryParsingException("Unexpected character '" + c + "'", start, section);

    }

    private NamedValue operator(int type, int start, int length)
    {
        position = start + length;
        return new NamedValue(type, start, text.substring(start, start + length), null);
    }

    private int skipSpaces(int p)
    {
        String s = text;
        int n = s.length();
        while (p < n && Character.isWhitespace(s.charAt(p)))
            p++;
        return p;
    }

    /**
     * "(" name { "." name } ")" as one token, or null when the parenthesis holds anything else.
     */
    private NamedValue scanParenthesizedName(int start)
    {
        String s = text;
        int n = s.length();
        StringBuffer name = new StringBuffer();
        int p = start + 1;
        for (;;)
        {
            p = skipSpaces(p);
            // Each part must begin like a Java name, so "()" or "(1)" returns null and is read as
            // an ordinary parenthesis.
            if (p >= n || !Character.isJavaIdentifierStart(s.charAt(p)))
                return null;
            int begin = p;
            while (p < n && Character.isJavaIdentifierPart(s.charAt(p)))
                p++;
            String word = s.substring(begin, p);
            // "(null)" or "(true)" holds a literal, not a name, so it stays a parenthesized
            // expression.
            if (word.equals("true") || word.equals("false") || word.equals("null"))
                return null;
            // Spaces around names and dots are dropped from the token text: "( a . b )" yields the
            // name "a.b".
            name.append(word);
            p = skipSpaces(p);
            if (p < n && s.charAt(p) == '.')
            {
                name.append('.');
                p++;
                continue;
            }
            if (p < n && s.charAt(p) == ')')
            {
                position = p + 1;
                return new NamedValue(28, start, name.toString(), null);
            }
            // Anything else after a name, as in "(a + b)", means this is not a bare name.
            return null;
        }
    }

    private NamedValue scanNumber(int start)
    {
        String s = text;
        int n = s.length();
        int p = start;
        boolean real = false;
        // Hex numbers take only hex digits, with no fraction or exponent.
        if (s.startsWith("0x", p) || s.startsWith("0X", p))
        {
            p += 2;
            while (p < n && Character.digit(s.charAt(p), 16) >= 0)
                p++;
        }
        else
        {
            while (p < n && Character.isDigit(s.charAt(p)))
                p++;
            // A dot followed by a name start is a member access, not a fraction: "1.x" scans as 1,
            // ".", "x". A trailing "1." is the real 1.0.
            if (p < n && s.charAt(p) == '.' && !(p + 1 < n && Character.isJavaIdentifierStart(s.charAt(p + 1))))
            {
                real = true;
                p++;
                while (p < n && Character.isDigit(s.charAt(p)))
                    p++;
            }
            // An exponent makes the number real: "2e3" gives the Double 2000.0.
            if (p < n && (s.charAt(p) == 'e' || s.charAt(p) == 'E'))
            {
                real = true;
                p++;
                if (p < n && (s.charAt(p) == '+' || s.charAt(p) == '-'))
                    p++;
                while (p < n && Character.isDigit(s.charAt(p)))
                    p++;
            }
        }
        String digits = s.substring(start, p);
        // The suffix is uppercased, so "l", "f" and "d" work too; 0 at the end of the text matches
        // none.
        char suffix = (p < n) ? Character.toUpperCase(s.charAt(p)) : 0;
        Object value;
        try
        {
            // The L suffix counts only on whole numbers; after a fraction or exponent it is not
            // part of the number.
            if (suffix == 'L' && !real)
            {
                p++;
                value = Long.decode(digits);
            }
            else if (suffix == 'F')
            {
                p++;
                value = Float.valueOf(digits);
            }
            else if (suffix == 'D')
            {
                p++;
                value = Double.valueOf(digits);
            }
            else if (real)
            {
                value = Double.valueOf(digits);
            }
            else
            {
                // Long.decode reads "0x" as hex and a leading 0 as octal, so "010" is 8. A value
                // that fits an int becomes an Integer: 42 gives Integer, 3000000000 gives Long.
                long l = Long.decode(digits).longValue();
                value = (l == (int) l) ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
            }
        }
        catch (NumberFormatException e)
        {
            // Reached for values beyond the long range, such as twenty nines, or for digits that
            // are not octal after a leading 0, such as "08".
            throw new QueryParsingException("Invalid number '" + s.substring(start, p) + "'", start, section);

        }
        // position ends after the suffix, if any, since the branches above moved p past it.
        position = p;
        return new NamedValue(27, start, s.substring(start, p), value);
    }

    /**
     * A quoted literal with Java escapes. One character in single quotes is a Character; anything
     * else is a String.
     */
    private NamedValue scanString(int start, char quote)
    {
        String s = text;
        int n = s.length();
        StringBuffer value = new StringBuffer();
        int p = start + 1;
        for (;;)
        {
            if (p >= n)
            {
                throw new QueryParsingException("Unterminated literal", start, section);

            }
            char c = s.charAt(p++);
            if (c == quote)
                break;
            // A backslash as the last character is kept as itself, and the next pass then reports
            // the literal as unterminated.
            if (c == '\\' && p < n)
            {
                c = s.charAt(p++);
                switch (c)
                {
                case 'n': c = '\n'; break;
                case 't': c = '\t'; break;
                case 'r': c = '\r'; break;
                case 'b': c = '\b'; break;
                case 'f': c = '\f'; break;
                case 'u':
                    if (p + 4 <= n)
                    {
                        c = (char) Integer.parseInt(s.substring(p, p + 4), 16);
                        p += 4;
                    }
                    break;
                // Any other escaped character stands for itself, so \", \' and \\ give a quote or
                // a backslash.
                default:
                    break;
                }
            }
            value.append(c);
        }
        position = p;
        // 'a' gives a Character; "a", 'ab' and '' give Strings.
        Object literal = (quote == '\'' && value.length() == 1)
                ? (Object) Character.valueOf(value.charAt(0)) : (Object) value.toString();
        // The token text keeps the quotes and the escapes as written, while the value holds the
        // decoded characters.
        return new NamedValue(27, start, s.substring(start, p), literal);
    }
}
