/*
 * Checks how TokenStream splits clause text into tokens, what typed values its literals carry, and
 * what it reports on bad input. scan flattens a whole stream into "type:name" pairs, so one string
 * comparison covers a full token sequence. The accept test drives the stream directly through
 * accept, acceptAny, acceptToken and nextToken. assertError runs scan on bad text and checks each
 * part of the QueryParsingException it expects.
 */
package com.fenvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenvedex.jdo.QueryParsingException;

import javax.jdo.JDOUserException;

import org.junit.Test;

/**
 * The tokens of JDOQL clauses as QueryParser and Context read them, and the lexical errors.
 */
public class TokenStreamTest {

    private static String scan(String text) {
        TokenStream tokens = new TokenStream();
        // "filter" is the section name that errors carry; assertError expects it back from
        // getSection and inside getMessage.
        tokens.setInput(text, "filter");
        StringBuffer out = new StringBuffer();
        NamedValue token;
        // nextToken(true) gives null once the input is used up, which ends the loop.
        while ((token = tokens.nextToken(true)) != null) {
            out.append(token.type).append(':').append(token.name).append(' ');
        }
        // trim drops the space after the last pair, so empty input gives "".
        return out.toString().trim();
    }

    @Test
    public void selectFiltersSplitIntoCallsAndParenthesizedArguments() {
        // equals(param) gives no 19 or 20 tokens: the parentheses around a lone name fold into the
        // single 28 token "param".
        assertEquals("26:getID 19:( 20:) 24:. 26:equals 28:param", scan("getID().equals(param)"));
        assertEquals("26:getLocations 19:( 20:) 24:. 26:size 19:( 20:) 6:== 27:0",
                scan("getLocations( ).size( ) == 0"));
        // a parenthesized dotted name is one token: a cast or a single argument
        assertEquals("28:java.util.Date 26:d 7:!= 27:null", scan("(java.util.Date) d != null"));
    }

    @Test
    public void operatorsGetTheCodesTheParserExpects() {
        assertEquals("1:|| 2:&& 4:| 5:& 6:== 7:!= 8:< 9:<= 10:> 11:>=",
                scan("|| && | & == != < <= > >="));
        assertEquals("12:* 13:/ 14:% 15:+ 16:- 17:! 18:~ 21:[ 22:] 23:, 24:. 25:;",
                scan("* / % + - ! ~ [ ] , . ;"));
        // a parenthesis around anything but a name stays an open parenthesis
        assertEquals("19:( 26:a 6:== 26:b 20:)", scan("(a == b)"));
    }

    @Test
    public void literalsCarryTypedValues() {
        TokenStream tokens = new TokenStream();
        // In the scanned text the escape reads s\"q, which the stream turns into s"q. 3000000000
        // is too big for an int, so it comes back as a Long, and 1e3 comes back as the Double
        // 1000.
        tokens.setInput("12 3000000000 5L 2.5 1e3 7f 'c' 'text' \"s\\\"q\" true null", "filter");
        Object[] expected = { Integer.valueOf(12), Long.valueOf(3000000000L), Long.valueOf(5), Double.valueOf(2.5),
                Double.valueOf(1000), Float.valueOf(7), Character.valueOf('c'), "text", "s\"q", Boolean.TRUE, null };
        for (int i = 0; i < expected.length; i++) {
            NamedValue token = tokens.nextToken(true);
            assertEquals(27, token.type);
            assertEquals(expected[i], token.value);
        }
        // The literal null is a real token with a null value, and only the call after it returns
        // null.
        assertNull(tokens.nextToken(true));
    }

    @Test
    public void acceptTakesOnlyTheAskedTypes() {
        TokenStream tokens = new TokenStream();
        tokens.setInput("a == b", "filter");
        // A failed accept leaves the token in place, so acceptAny still gets "a".
        assertNull(tokens.accept(6));
        assertEquals("a", tokens.acceptAny(new int[] { 27, 26 }).name);
        assertEquals(6, tokens.nextToken(false).type);
        // nextToken(false) on the line above did not consume "==", since acceptToken still finds
        // it here.
        assertEquals("==", tokens.acceptToken(6).name);
        assertEquals(5, tokens.nextToken(true).length);
    }

    @Test
    public void lexicalErrorsAreJdoUserExceptionsWithSectionAndPosition() {
        // Positions are 0-based character offsets: in "title = param" the '=' sits at index 6.
        assertError("title = param", "Unexpected character '='", 6);
        // An unterminated literal is reported at its opening quote, index 8 of "name == \"open".
        assertError("name == \"open", "Unterminated literal", 8);
        assertError("x > 0x", "Invalid number '0x'", 4);
    }

    private static void assertError(String text, String message, int position) {
        try {
            scan(text);
            fail("no error for " + text);
        } catch (QueryParsingException e) {
            // Lexing errors are also JDOUserExceptions, so code that catches JDO user errors
            // catches them too.
            assertTrue(e instanceof JDOUserException);
            assertEquals(message, e.getShortMessage());
            assertEquals(position, e.getPosition());
            assertEquals("filter", e.getSection());
            assertEquals(message + " (filter, position " + position + ")", e.getMessage());
        }
    }
}
