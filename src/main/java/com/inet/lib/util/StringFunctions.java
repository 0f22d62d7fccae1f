package com.inet.lib.util;

import com.inet.lib.json.FastStringReader;
import com.inet.lib.json.Json;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * Utility functions for dealing with Strings.
 */
public class StringFunctions {

    private StringFunctions() {
        // not instantiable
    }

    /**
     * Get a String containing the stack trace data for {@code t}.
     *
     * @param t the Throwable to extract trace info from
     * @return a String containing the stack trace data for {@code t}
     */
    public static final String traceToString(Throwable t) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        t.printStackTrace(new PrintStream(os));
        // The platform default charset is used both for the PrintStream and for decoding.
        return new String(os.toByteArray());
    }

    /**
     * This method tries to create a good error message. For a {@link RuntimeException} or an {@link Error} with a missing or
     * short message this method also adds the program position. For other exceptions the words of the class name, without
     * "Exception" and "Error", are put before the message.
     *
     * @param ex An Exception to convert.
     * @return An ErrorMessage .
     */
    public static final String getUserFriendlyErrorMessage( Throwable ex ) {
        String msg = ex.getMessage();
        // Any failure while building the message leaves msg as it was so far.
        try {
            // Messages shorter than 20 chars get the throwing class, method and line appended.
            if( ( ex instanceof RuntimeException || ex instanceof Error ) && (msg == null || msg.length() < 20) ) {
                StackTraceElement[] elements = ex.getStackTrace();
                if( elements.length > 0 ) {
                    StackTraceElement errorPos = elements[0];
                    if( errorPos != null ) {
                        msg += " - " + errorPos.getClassName() + "." + errorPos.getMethodName() + ":"
                            + errorPos.getLineNumber();
                    }
                }
            }
            // Only runtime exceptions keep the message without the class-name prefix.
            if( !( ex instanceof RuntimeException ) ) {
                String name = ex.getClass().getSimpleName();
                // Split before each upper-case letter that follows a lower-case one. For example,
                // "FileNotFoundException" gives "File Not Found".
                String[] parts = name.split( "(?<=[a-z])(?=[A-Z])" );
                StringBuilder nameBuffer = new StringBuilder();
                for( String part : parts ) {
                    // For example, "OutOfMemoryError" becomes "Out Of Memory".
                    if( !"Exception".equals( part ) && !"Error".equals( part ) ) {
                        nameBuffer.append( part ).append( ' ' );
                    }
                }
                msg = nameBuffer.toString().trim() + ": " + msg;
            }
        } catch( Throwable th ) {
            // ignore
        }
        return msg;
    }

    /**
     * Get an array of low-order bytes representing the characters in a String. All characters in the string must be accessible
     * with only the low order bits.
     *
     * @param s String The string from which to construct an array of bytes.
     * @return byte[] Containing the array of bytes of length s.length() and containing the string's characters in low-order bytes.
     */
    public static byte[] getArrayOfLowOrderBytes( String s ) {
        byte[] buf = new byte[s.length()];
        for( int i = 0; i < s.length(); ++i ) {
            buf[i] = (byte)s.charAt( i );
        }
        return buf;
    }

    /**
     * Encodes the given String into an HTML encoded String. Converts '"' too.
     *
     * @param text String
     * @return String
     */
    public static String getHTMLEncoded( String text ) {
        StringBuffer result = new StringBuffer();

        for( int i = 0; i < text.length(); i++ ) {
            char character = text.charAt( i );

            switch( character ) {
                case '<':
                    result.append( "&lt;" );
                    break;

                case '>':
                    result.append( "&gt;" );
                    break;

                case '"':
                    result.append( "&quot;" );
                    break;

                case '&':
                    result.append( "&amp;" );
                    break;

                // Spaces become &nbsp; so runs of spaces are not collapsed when rendered.
                case ' ':
                    result.append( "&nbsp;" );
                    break;

                default:
                    result.append( character );
            }
        }

        return result.toString();
    }

    /**
     * Do a case sensitive compare of 2 strings using the wildcards '*' and '?'. '*' can match any number of characters and
     * '?' just one char.
     *
     * @param text String The text to match.
     * @param pattern String The pattern to match with.
     * @return Boolean Returning true if the text matches the pattern.
     */
    public static Boolean likeCaseSensitive( String text, String pattern ) {
        // An empty pattern never matches, not even an empty text.
        if( pattern.length() == 0 ) {
            return Boolean.FALSE;
        }
        char[] t = text.toCharArray();
        char[] p = pattern.toCharArray();
        int pi = 0;
        int ti = 0;
        boolean allowEarlyLeave = false; // true after a '*'
        // The loop runs while both pattern and text remain; leftover pattern or text is settled
        // after it.
        outer: while( p.length > pi && t.length > ti ) {
            char pChar = p[pi++];
            switch( pChar ) {
                case '*':
                    allowEarlyLeave = true;
                    continue;
                case '?':
                    ti++;
                    continue;
            }
            if( allowEarlyLeave ) {
                // skip text up to the next occurrence of the pattern char
                while( ti < t.length && t[ti] != pChar ) {
                    ti++;
                }
                if( ti >= t.length ) {
                    return Boolean.FALSE;
                }
                ti++;
                // pi added 1 at begin so -1
                int starPi = pi - 1;
                int starTi = ti;
                while( p.length > pi && t.length > ti ) {
                    char nChar = p[pi++];
                    if( t[ti] == nChar ) {
                        ti++;
                        continue;
                    }
                    switch( nChar ) {
                        case '*':
                            // Step back so the outer loop sees this '*' and starts a new wildcard
                            // run.
                            pi--;
                            break;
                        case '?':
                            pi--;
                            // Try to match the rest from this '?' on; if that fails, fall back to
                            // the next occurrence of the char after the '*'.
                            Boolean sub = likeCaseSensitive(
                                    text.substring( ti ),
                                    pattern.substring( pi ) );
                            if( sub ) {
                                return Boolean.TRUE;
                            }
                            // fall through to retry from the next text position
                        default:
                            // On a mismatch, restore the restart point. allowEarlyLeave is still
                            // true, so the outer loop searches the next occurrence.
                            pi = starPi;
                            ti = starTi;
                            continue outer;
                    }
                    break;
                }
                // all p used and not at end of text
                if( p.length == pi && t.length > ti ) {
                    pi = starPi;
                    ti = starTi;
                    continue;
                }
                allowEarlyLeave = false;
            } else {
                if( t[ti] != pChar ) {
                    return Boolean.FALSE;
                }
                ti++;
            }
        }
        // Any pattern left over must be all '*', which match an empty rest of text.
        while( p.length > pi ) {
            if( p[pi++] != '*' ) {
                return Boolean.FALSE;
            }
        }
        // Leftover text is accepted only while a '*' is still open.
        if( t.length > ti ) {
            if( allowEarlyLeave == false ) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Get a user friendly error message from an response of web requests.
     * <ul>
     * <li>Mime-type application/json: the value of error_description, error or message, followed by message_detail and
     * code</li>
     * <li>Mime-type text/html with content=parse content and return text</li>
     * <li>the result is shortened to 250 characters.</li>
     * </ul>
     * 
     * @param conn connection to read from
     * @return user friendly error message
     */
    @SuppressWarnings("unchecked")
    @Nonnull
    public static final String getUserFriendlyErrorMessage( URLConnection conn ) {
        InputStream in;
        IOException exception;

        // A failing HTTP request throws on getInputStream, but the response body is still readable
        // from the error stream.
        try {
            in = conn.getInputStream();
            exception = null;
        } catch (IOException ex) {
            if (conn instanceof HttpURLConnection) {
                in = ((HttpURLConnection)conn).getErrorStream();
            } else {
                in = null;
            }
            // Without any body the original exception itself describes the failure.
            if (in == null) {
                return getUserFriendlyErrorMessage( ex );
            }
            exception = ex;
        }
        String contentType = conn.getContentType();
        String str;
        try (Scanner scanner = new Scanner( in, StandardCharsets.UTF_8.name() )) {
            // The delimiter "\A" matches only at input start, so next() returns the whole stream
            // as one token; an empty stream yields "".
            str = scanner.useDelimiter( "\\A" ).hasNext() ? scanner.next() : "";
        }
        // An empty error body gives no information, so the thrown exception is reported instead.
        if (str.length() == 0 && exception != null) {
            return getUserFriendlyErrorMessage( exception );
        }
        if (str.length() > 0 && contentType != null) {
            // Parameters such as "; charset=UTF-8" are cut off before matching the mime type.
            String[] split = contentType.split( ";" );
            String mimeType = split[0].trim();
            switch (mimeType) {
                case "text/html":
                    try {
                        final StringBuilder buffer = new StringBuilder();

                        // collects the text content of the HTML
                        HTMLEditorKit.ParserCallback callback = new HTMLEditorKit.ParserCallback() {
                            private boolean dontWrite;

                            @Override
                            public void handleStartTag( HTML.Tag t, MutableAttributeSet attrs, int pos ) {
                                // Title and style text would pollute the message, so text is
                                // suppressed until the matching end tag.
                                if (t == HTML.Tag.TITLE || t == HTML.Tag.STYLE) {
                                    dontWrite = true;
                                } else if (buffer.length() > 0 && buffer.charAt( buffer.length() - 1 ) != '\n') {
                                    if (t == HTML.Tag.P || t == HTML.Tag.DIV || t == HTML.Tag.H1 || t == HTML.Tag.H2
                                        || t == HTML.Tag.H3 || t == HTML.Tag.H4 || t == HTML.Tag.LI || t == HTML.Tag.PRE
                                        || t == HTML.Tag.UL || t == HTML.Tag.BLOCKQUOTE) {
                                        buffer.append( "\n" );
                                    }
                                }
                            }

                            @Override
                            public void handleEndTag( HTML.Tag t, int pos ) {
                                if (t == HTML.Tag.TITLE || t == HTML.Tag.STYLE) {
                                    dontWrite = false;
                                }
                                if (t == HTML.Tag.P || t == HTML.Tag.DIV || t == HTML.Tag.H1 || t == HTML.Tag.H2
                                    || t == HTML.Tag.H3 || t == HTML.Tag.H4 || t == HTML.Tag.LI || t == HTML.Tag.TR) {
                                    buffer.append( '\n' );
                                }
                            }

                            @Override
                            public void handleText( char[] text, int pos ) {
                                if (!dontWrite) {
                                    buffer.append( text );
                                }
                            }
                        };

                        ParserDelegator delegator = new ParserDelegator();
                        // The final true tells the parser to ignore a charset declaration inside
                        // the document, since the body is already decoded.
                        delegator.parse( new FastStringReader( str ), callback, Boolean.TRUE );
                        // If parsing yields no text the raw HTML is kept as the message.
                        if (buffer.length() > 0) {
                            str = buffer.toString();
                        }
                    } catch (Exception ex) {
                        // do nothing
                    }
                    break;
                case "application/json":
                    Map<String, Object> result = new Json()
                        .fromJson( str, HashMap.class );
                    boolean nested;
                    // When "error" is itself an object, the loop descends into it, so
                    // {"error":{"message":"x"}} yields "x" and detail and code are read from the
                    // inner object.
                    do {
                        // a nested "error" object is searched again for its message
                        nested = false;
                        // Keys are tried in this order and the first non-blank value wins.
                        for (String key : new String[] { "error_description", "error", "message" }) {
                            Object val = result.get( key );
                            if (val != null) {
                                String valStr = val.toString();
                                if (!isEmpty( valStr )) {
                                    str = valStr;
                                    if (val instanceof Map && "error".equals( key )) {
                                        result = (Map<String, Object>)val;
                                        nested = true;
                                    }
                                    break;
                                }
                            }
                        }
                    } while (nested);
                    // Detail and code come from the innermost object reached above.
                    if (result.get( "message_detail" ) != null) {
                        str += ", " + result.get( "message_detail" );
                    }
                    if (result.get( "code" ) != null) {
                        str += " (" + result.get( "code" ) + ")";
                    }
                    break;
            }
        }
        // Long results are cut to 250 characters in total: 247 characters plus "...".
        if (str.length() > 250) {
            str = str.substring( 0, 247 ) + "...";
        }
        return str;
    }

    /**
     * Get the string to be used as a string in HTML text.
     *
     * @param text string to convert
     * @param encodeWhitespaces true, if the second of two spaces has to be replaced by &amp;nbsp; and newlines by &lt;BR&gt;.
     * @return the HTML string that can be embedded into an HTML file
     */
    public static String encodeHTML( @Nullable String text, boolean encodeWhitespaces ) {
        if (text == null) {
            return null;
        }

        int length = text.length();
        // The builder is created lazily, so text needing no encoding is returned as the same
        // instance.
        StringBuilder result = null; // created only if something must be encoded
        int off = 0;
        char ch = 0;
        for (int i = 0; i < length; i++) {
            char lastChar = ch;
            ch = text.charAt( i );
            switch (ch) {
                // With whitespace encoding on, a newline falls through to the encoding step below
                // and becomes <BR>.
                case 10:
                    if (!encodeWhitespaces) {
                        //skip \n
                        continue;
                    }
                case '<':
                case '>':
                case '&':
                case '"':
                    break;
                case ' ':
                    // Only the second of two adjacent spaces is encoded, so browsers keep the run
                    // width while line wrapping still works at the first.
                    if (!encodeWhitespaces || lastChar != ' ') {
                        //skip spaces
                        continue;
                    }
                    break;
                default:
                    continue;
            }
            if (result == null) {
                result = new StringBuilder( length );
            }
            // Copies the unchanged run since the last encoded character, then skips the current
            // one.
            result.append( text, off, i );
            off = i + 1;
            switch (ch) {
                case ' ':
                    result.append( "&nbsp;" );
                    // Resetting the previous character after an &nbsp; means three spaces become "
                    // &nbsp; " and not two &nbsp;.
                    ch = 0;
                    break;
                case 10:
                    result.append( "<BR>" );
                    break;
                case '<':
                    result.append( "&lt;" );
                    break;
                case '>':
                    result.append( "&gt;" );
                    break;
                case '&':
                    result.append( "&amp;" );
                    break;
                case '"':
                    result.append( "&quot;" );
                    break;
            }
        }
        if (result == null) {
            return text;
        }
        result.append( text, off, length );
        return result.toString();
    }

    /**
     * Check if this string is {@link String#trim() trimmed} empty.
     * 
     * @param str string to check
     * @return true, if string was null or empty
     */
    public static boolean isEmpty( String str ) {
        return str == null || str.trim().isEmpty();
    }

}
