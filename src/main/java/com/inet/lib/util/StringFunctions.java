package com.inet.lib.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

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

}
