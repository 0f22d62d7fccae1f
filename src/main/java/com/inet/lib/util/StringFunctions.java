/*
 * Static string helpers that decode and encode HTML and XML entities, match text against '*'/'?'
 * wildcards, turn throwables and failed web responses into short readable messages, and write
 * numbers as Roman numerals or letters. The only shared state is the entity-name table. It is
 * filled once in the static initializer, and only decodeHTML reads it. The URLConnection overload
 * of getUserFriendlyErrorMessage falls back to the Throwable overload when there is no response
 * body to read, and it uses isEmpty to skip blank JSON fields. The class has a private
 * constructor, so it cannot be instantiated.
 */
package com.inet.lib.util;

import com.inet.lib.json.FastStringReader;
import com.inet.lib.json.Json;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.Charset;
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

    /**
     * The charset UTF-8.
     */
    public static final Charset UTF8 = StandardCharsets.UTF_8;

    /**
     * Maps an entity name to a code point, e.g. "amp" to 38. Names are case-sensitive, so "Auml"
     * and "auml" give different characters. A name missing from the table leaves the entity text
     * unchanged in decodeHTML.
     */
    private static final HashMap<String, Integer> HTML_CHARS = new HashMap<String, Integer>( 0 );

    static {
        HTML_CHARS.put( "quot", Integer.valueOf( 34 ) );
        HTML_CHARS.put( "amp", Integer.valueOf( 38 ) );
        HTML_CHARS.put( "lt", Integer.valueOf( 60 ) );
        HTML_CHARS.put( "gt", Integer.valueOf( 62 ) );
        HTML_CHARS.put( "nbsp", Integer.valueOf( 160 ) );
        HTML_CHARS.put( "iexcl", Integer.valueOf( 161 ) );
        HTML_CHARS.put( "cent", Integer.valueOf( 162 ) );
        HTML_CHARS.put( "pound", Integer.valueOf( 163 ) );
        HTML_CHARS.put( "curren", Integer.valueOf( 164 ) );
        HTML_CHARS.put( "yen", Integer.valueOf( 165 ) );
        HTML_CHARS.put( "brvbar", Integer.valueOf( 166 ) );
        HTML_CHARS.put( "sect", Integer.valueOf( 167 ) );
        HTML_CHARS.put( "uml", Integer.valueOf( 168 ) );
        HTML_CHARS.put( "copy", Integer.valueOf( 169 ) );
        HTML_CHARS.put( "ordf", Integer.valueOf( 170 ) );
        HTML_CHARS.put( "laquo", Integer.valueOf( 171 ) );
        HTML_CHARS.put( "not", Integer.valueOf( 172 ) );
        HTML_CHARS.put( "shy", Integer.valueOf( 173 ) );
        HTML_CHARS.put( "reg", Integer.valueOf( 174 ) );
        HTML_CHARS.put( "macr", Integer.valueOf( 175 ) );
        HTML_CHARS.put( "deg", Integer.valueOf( 176 ) );
        HTML_CHARS.put( "plusmn", Integer.valueOf( 177 ) );
        HTML_CHARS.put( "sup2", Integer.valueOf( 178 ) );
        HTML_CHARS.put( "sup3", Integer.valueOf( 179 ) );
        HTML_CHARS.put( "acute", Integer.valueOf( 180 ) );
        HTML_CHARS.put( "micro", Integer.valueOf( 181 ) );
        HTML_CHARS.put( "para", Integer.valueOf( 182 ) );
        HTML_CHARS.put( "middot", Integer.valueOf( 183 ) );
        HTML_CHARS.put( "cedil", Integer.valueOf( 184 ) );
        HTML_CHARS.put( "sup1", Integer.valueOf( 185 ) );
        HTML_CHARS.put( "ordm", Integer.valueOf( 186 ) );
        HTML_CHARS.put( "raquo", Integer.valueOf( 187 ) );
        HTML_CHARS.put( "frac14", Integer.valueOf( 188 ) );
        HTML_CHARS.put( "frac12", Integer.valueOf( 189 ) );
        HTML_CHARS.put( "frac34", Integer.valueOf( 190 ) );
        HTML_CHARS.put( "iquest", Integer.valueOf( 191 ) );
        HTML_CHARS.put( "Agrave", Integer.valueOf( 192 ) );
        HTML_CHARS.put( "Aacute", Integer.valueOf( 193 ) );
        HTML_CHARS.put( "Acirc", Integer.valueOf( 194 ) );
        HTML_CHARS.put( "Atilde", Integer.valueOf( 195 ) );
        HTML_CHARS.put( "Auml", Integer.valueOf( 196 ) );
        HTML_CHARS.put( "Aring", Integer.valueOf( 197 ) );
        HTML_CHARS.put( "AElig", Integer.valueOf( 198 ) );
        HTML_CHARS.put( "Ccedil", Integer.valueOf( 199 ) );
        HTML_CHARS.put( "Egrave", Integer.valueOf( 200 ) );
        HTML_CHARS.put( "Eacute", Integer.valueOf( 201 ) );
        HTML_CHARS.put( "Ecirc", Integer.valueOf( 202 ) );
        HTML_CHARS.put( "Euml", Integer.valueOf( 203 ) );
        HTML_CHARS.put( "Igrave", Integer.valueOf( 204 ) );
        HTML_CHARS.put( "Iacute", Integer.valueOf( 205 ) );
        HTML_CHARS.put( "Icirc", Integer.valueOf( 206 ) );
        HTML_CHARS.put( "Iuml", Integer.valueOf( 207 ) );
        HTML_CHARS.put( "ETH", Integer.valueOf( 208 ) );
        HTML_CHARS.put( "Ntilde", Integer.valueOf( 209 ) );
        HTML_CHARS.put( "Ograve", Integer.valueOf( 210 ) );
        HTML_CHARS.put( "Oacute", Integer.valueOf( 211 ) );
        HTML_CHARS.put( "Ocirc", Integer.valueOf( 212 ) );
        HTML_CHARS.put( "Otilde", Integer.valueOf( 213 ) );
        HTML_CHARS.put( "Ouml", Integer.valueOf( 214 ) );
        HTML_CHARS.put( "times", Integer.valueOf( 215 ) );
        HTML_CHARS.put( "Oslash", Integer.valueOf( 216 ) );
        HTML_CHARS.put( "Ugrave", Integer.valueOf( 217 ) );
        HTML_CHARS.put( "Uacute", Integer.valueOf( 218 ) );
        HTML_CHARS.put( "Ucirc", Integer.valueOf( 219 ) );
        HTML_CHARS.put( "Uuml", Integer.valueOf( 220 ) );
        HTML_CHARS.put( "Yacute", Integer.valueOf( 221 ) );
        HTML_CHARS.put( "THORN", Integer.valueOf( 222 ) );
        HTML_CHARS.put( "szlig", Integer.valueOf( 223 ) );
        HTML_CHARS.put( "agrave", Integer.valueOf( 224 ) );
        HTML_CHARS.put( "aacute", Integer.valueOf( 225 ) );
        HTML_CHARS.put( "acirc", Integer.valueOf( 226 ) );
        HTML_CHARS.put( "atilde", Integer.valueOf( 227 ) );
        HTML_CHARS.put( "auml", Integer.valueOf( 228 ) );
        HTML_CHARS.put( "aring", Integer.valueOf( 229 ) );
        HTML_CHARS.put( "aelig", Integer.valueOf( 230 ) );
        HTML_CHARS.put( "ccedil", Integer.valueOf( 231 ) );
        HTML_CHARS.put( "egrave", Integer.valueOf( 232 ) );
        HTML_CHARS.put( "eacute", Integer.valueOf( 233 ) );
        HTML_CHARS.put( "ecirc", Integer.valueOf( 234 ) );
        HTML_CHARS.put( "euml", Integer.valueOf( 235 ) );
        HTML_CHARS.put( "igrave", Integer.valueOf( 236 ) );
        HTML_CHARS.put( "iacute", Integer.valueOf( 237 ) );
        HTML_CHARS.put( "icirc", Integer.valueOf( 238 ) );
        HTML_CHARS.put( "iuml", Integer.valueOf( 239 ) );
        HTML_CHARS.put( "eth", Integer.valueOf( 240 ) );
        HTML_CHARS.put( "ntilde", Integer.valueOf( 241 ) );
        HTML_CHARS.put( "ograve", Integer.valueOf( 242 ) );
        HTML_CHARS.put( "oacute", Integer.valueOf( 243 ) );
        HTML_CHARS.put( "ocirc", Integer.valueOf( 244 ) );
        HTML_CHARS.put( "otilde", Integer.valueOf( 245 ) );
        HTML_CHARS.put( "ouml", Integer.valueOf( 246 ) );
        HTML_CHARS.put( "divide", Integer.valueOf( 247 ) );
        HTML_CHARS.put( "oslash", Integer.valueOf( 248 ) );
        HTML_CHARS.put( "ugrave", Integer.valueOf( 249 ) );
        HTML_CHARS.put( "uacute", Integer.valueOf( 250 ) );
        HTML_CHARS.put( "ucirc", Integer.valueOf( 251 ) );
        HTML_CHARS.put( "uuml", Integer.valueOf( 252 ) );
        HTML_CHARS.put( "yacute", Integer.valueOf( 253 ) );
        HTML_CHARS.put( "thorn", Integer.valueOf( 254 ) );
        HTML_CHARS.put( "yuml", Integer.valueOf( 255 ) );
        HTML_CHARS.put( "Alpha", Integer.valueOf( 913 ) );
        HTML_CHARS.put( "alpha", Integer.valueOf( 945 ) );
        HTML_CHARS.put( "Beta", Integer.valueOf( 914 ) );
        HTML_CHARS.put( "beta", Integer.valueOf( 946 ) );
        HTML_CHARS.put( "Gamma", Integer.valueOf( 915 ) );
        HTML_CHARS.put( "gamma", Integer.valueOf( 947 ) );
        HTML_CHARS.put( "Delta", Integer.valueOf( 916 ) );
        HTML_CHARS.put( "delta", Integer.valueOf( 948 ) );
        HTML_CHARS.put( "Epsilon", Integer.valueOf( 917 ) );
        HTML_CHARS.put( "epsilon", Integer.valueOf( 949 ) );
        HTML_CHARS.put( "Zeta", Integer.valueOf( 918 ) );
        HTML_CHARS.put( "zeta", Integer.valueOf( 950 ) );
        HTML_CHARS.put( "Eta", Integer.valueOf( 919 ) );
        HTML_CHARS.put( "eta", Integer.valueOf( 951 ) );
        HTML_CHARS.put( "Theta", Integer.valueOf( 920 ) );
        HTML_CHARS.put( "theta", Integer.valueOf( 952 ) );
        HTML_CHARS.put( "Iota", Integer.valueOf( 921 ) );
        HTML_CHARS.put( "iota", Integer.valueOf( 953 ) );
        HTML_CHARS.put( "Kappa", Integer.valueOf( 922 ) );
        HTML_CHARS.put( "kappa", Integer.valueOf( 954 ) );
        HTML_CHARS.put( "Lambda", Integer.valueOf( 923 ) );
        HTML_CHARS.put( "lambda", Integer.valueOf( 955 ) );
        HTML_CHARS.put( "Mu", Integer.valueOf( 924 ) );
        HTML_CHARS.put( "mu", Integer.valueOf( 956 ) );
        HTML_CHARS.put( "Nu", Integer.valueOf( 925 ) );
        HTML_CHARS.put( "nu", Integer.valueOf( 957 ) );
        HTML_CHARS.put( "Xi", Integer.valueOf( 926 ) );
        HTML_CHARS.put( "xi", Integer.valueOf( 958 ) );
        HTML_CHARS.put( "Omicron", Integer.valueOf( 927 ) );
        HTML_CHARS.put( "omicron", Integer.valueOf( 959 ) );
        HTML_CHARS.put( "Pi", Integer.valueOf( 928 ) );
        HTML_CHARS.put( "pi", Integer.valueOf( 960 ) );
        HTML_CHARS.put( "Rho", Integer.valueOf( 929 ) );
        HTML_CHARS.put( "rho", Integer.valueOf( 961 ) );
        HTML_CHARS.put( "Sigma", Integer.valueOf( 931 ) );
        HTML_CHARS.put( "sigmaf", Integer.valueOf( 962 ) );
        HTML_CHARS.put( "sigma", Integer.valueOf( 963 ) );
        HTML_CHARS.put( "Tau", Integer.valueOf( 932 ) );
        HTML_CHARS.put( "tau", Integer.valueOf( 964 ) );
        HTML_CHARS.put( "Upsilon", Integer.valueOf( 933 ) );
        HTML_CHARS.put( "upsilon", Integer.valueOf( 965 ) );
        HTML_CHARS.put( "Phi", Integer.valueOf( 934 ) );
        HTML_CHARS.put( "phi", Integer.valueOf( 966 ) );
        HTML_CHARS.put( "Chi", Integer.valueOf( 935 ) );
        HTML_CHARS.put( "chi", Integer.valueOf( 967 ) );
        HTML_CHARS.put( "Psi", Integer.valueOf( 936 ) );
        HTML_CHARS.put( "psi", Integer.valueOf( 968 ) );
        HTML_CHARS.put( "Omega", Integer.valueOf( 937 ) );
        HTML_CHARS.put( "omega", Integer.valueOf( 969 ) );
        HTML_CHARS.put( "thetasym", Integer.valueOf( 977 ) );
        HTML_CHARS.put( "upsih", Integer.valueOf( 978 ) );
        HTML_CHARS.put( "piv", Integer.valueOf( 982 ) );
        HTML_CHARS.put( "forall", Integer.valueOf( 8704 ) );
        HTML_CHARS.put( "part", Integer.valueOf( 8706 ) );
        HTML_CHARS.put( "exist", Integer.valueOf( 8707 ) );
        HTML_CHARS.put( "empty", Integer.valueOf( 8709 ) );
        HTML_CHARS.put( "nabla", Integer.valueOf( 8711 ) );
        HTML_CHARS.put( "isin", Integer.valueOf( 8712 ) );
        HTML_CHARS.put( "notin", Integer.valueOf( 8713 ) );
        HTML_CHARS.put( "ni", Integer.valueOf( 8715 ) );
        HTML_CHARS.put( "prod", Integer.valueOf( 8719 ) );
        HTML_CHARS.put( "sum", Integer.valueOf( 8721 ) );
        HTML_CHARS.put( "minus", Integer.valueOf( 8722 ) );
        HTML_CHARS.put( "lowast", Integer.valueOf( 8727 ) );
        HTML_CHARS.put( "radic", Integer.valueOf( 8730 ) );
        HTML_CHARS.put( "prop", Integer.valueOf( 8733 ) );
        HTML_CHARS.put( "infin", Integer.valueOf( 8734 ) );
        HTML_CHARS.put( "ang", Integer.valueOf( 8736 ) );
        HTML_CHARS.put( "and", Integer.valueOf( 8869 ) );
        HTML_CHARS.put( "or", Integer.valueOf( 8870 ) );
        HTML_CHARS.put( "cap", Integer.valueOf( 8745 ) );
        HTML_CHARS.put( "cup", Integer.valueOf( 8746 ) );
        HTML_CHARS.put( "int", Integer.valueOf( 8747 ) );
        HTML_CHARS.put( "there4", Integer.valueOf( 8756 ) );
        HTML_CHARS.put( "sim", Integer.valueOf( 8764 ) );
        HTML_CHARS.put( "cong", Integer.valueOf( 8773 ) );
        HTML_CHARS.put( "asymp", Integer.valueOf( 8776 ) );
        HTML_CHARS.put( "ne", Integer.valueOf( 8800 ) );
        HTML_CHARS.put( "equiv", Integer.valueOf( 8801 ) );
        HTML_CHARS.put( "le", Integer.valueOf( 8804 ) );
        HTML_CHARS.put( "ge", Integer.valueOf( 8805 ) );
        HTML_CHARS.put( "sub", Integer.valueOf( 8834 ) );
        HTML_CHARS.put( "sup", Integer.valueOf( 8835 ) );
        HTML_CHARS.put( "nsub", Integer.valueOf( 8836 ) );
        HTML_CHARS.put( "sube", Integer.valueOf( 8838 ) );
        HTML_CHARS.put( "supe", Integer.valueOf( 8839 ) );
        HTML_CHARS.put( "oplus", Integer.valueOf( 8853 ) );
        HTML_CHARS.put( "otimes", Integer.valueOf( 8855 ) );
        HTML_CHARS.put( "perp", Integer.valueOf( 8869 ) );
        HTML_CHARS.put( "sdot", Integer.valueOf( 8901 ) );
        HTML_CHARS.put( "loz", Integer.valueOf( 9674 ) );
        HTML_CHARS.put( "lceil", Integer.valueOf( 8968 ) );
        HTML_CHARS.put( "rceil", Integer.valueOf( 8969 ) );
        HTML_CHARS.put( "lfloor", Integer.valueOf( 8970 ) );
        HTML_CHARS.put( "rfloor", Integer.valueOf( 8971 ) );
        HTML_CHARS.put( "lang", Integer.valueOf( 9001 ) );
        HTML_CHARS.put( "rang", Integer.valueOf( 9002 ) );
        HTML_CHARS.put( "larr", Integer.valueOf( 8592 ) );
        HTML_CHARS.put( "uarr", Integer.valueOf( 8593 ) );
        HTML_CHARS.put( "rarr", Integer.valueOf( 8594 ) );
        HTML_CHARS.put( "darr", Integer.valueOf( 8595 ) );
        HTML_CHARS.put( "harr", Integer.valueOf( 8596 ) );
        HTML_CHARS.put( "crarr", Integer.valueOf( 8629 ) );
        HTML_CHARS.put( "lArr", Integer.valueOf( 8656 ) );
        HTML_CHARS.put( "uArr", Integer.valueOf( 8657 ) );
        HTML_CHARS.put( "rArr", Integer.valueOf( 8658 ) );
        HTML_CHARS.put( "dArr", Integer.valueOf( 8659 ) );
        HTML_CHARS.put( "hArr", Integer.valueOf( 8660 ) );
        HTML_CHARS.put( "bull", Integer.valueOf( 8226 ) );
        HTML_CHARS.put( "hellip", Integer.valueOf( 8230 ) );
        HTML_CHARS.put( "prime", Integer.valueOf( 8242 ) );
        HTML_CHARS.put( "oline", Integer.valueOf( 8254 ) );
        HTML_CHARS.put( "frasl", Integer.valueOf( 8260 ) );
        HTML_CHARS.put( "weierp", Integer.valueOf( 8472 ) );
        HTML_CHARS.put( "image", Integer.valueOf( 8465 ) );
        HTML_CHARS.put( "real", Integer.valueOf( 8476 ) );
        HTML_CHARS.put( "trade", Integer.valueOf( 8482 ) );
        HTML_CHARS.put( "euro", Integer.valueOf( 8364 ) );
        HTML_CHARS.put( "alefsym", Integer.valueOf( 8501 ) );
        HTML_CHARS.put( "spades", Integer.valueOf( 9824 ) );
        HTML_CHARS.put( "clubs", Integer.valueOf( 9827 ) );
        HTML_CHARS.put( "hearts", Integer.valueOf( 9829 ) );
        HTML_CHARS.put( "diams", Integer.valueOf( 9830 ) );
        HTML_CHARS.put( "ensp", Integer.valueOf( 8194 ) );
        HTML_CHARS.put( "emsp", Integer.valueOf( 8195 ) );
        HTML_CHARS.put( "thinsp", Integer.valueOf( 8201 ) );
        HTML_CHARS.put( "zwnj", Integer.valueOf( 8204 ) );
        HTML_CHARS.put( "zwj", Integer.valueOf( 8205 ) );
        HTML_CHARS.put( "lrm", Integer.valueOf( 8206 ) );
        HTML_CHARS.put( "rlm", Integer.valueOf( 8207 ) );
        HTML_CHARS.put( "ndash", Integer.valueOf( 8211 ) );
        HTML_CHARS.put( "mdash", Integer.valueOf( 8212 ) );
        HTML_CHARS.put( "lsquo", Integer.valueOf( 8216 ) );
        HTML_CHARS.put( "rsquo", Integer.valueOf( 8217 ) );
        HTML_CHARS.put( "sbquo", Integer.valueOf( 8218 ) );
        HTML_CHARS.put( "ldquo", Integer.valueOf( 8220 ) );
        HTML_CHARS.put( "rdquo", Integer.valueOf( 8221 ) );
        HTML_CHARS.put( "bdquo", Integer.valueOf( 8222 ) );
        HTML_CHARS.put( "dagger", Integer.valueOf( 8224 ) );
        HTML_CHARS.put( "Dagger", Integer.valueOf( 8225 ) );
        HTML_CHARS.put( "permil", Integer.valueOf( 8240 ) );
        HTML_CHARS.put( "lsaquo", Integer.valueOf( 8249 ) );
        HTML_CHARS.put( "rsaquo", Integer.valueOf( 8250 ) );
    }

    private StringFunctions() {
        // not instantiable
    }

    /**
     * Test and decode encoded characters in the string like &gt;&lt; These characters can be encoded as nummeric and named
     * values.
     *
     * @param str the string to decode
     * @return the decoded string
     */
    public static String decodeHTML( String str ) {
        // The builder is created only once an entity is found, so a string without any "&...;" is
        // returned as the same instance.
        StringBuilder builder = null;
        // Start of the text that has not yet been copied into builder; it jumps past each entity's
        // ';'.
        int last = 0;
        int length = str.length();
        for (int i = 0; i < length; i++) {
            char ch = str.charAt( i );
            if (ch == '&') {
                // Finds the next ';' at or after the '&'. indexOf gives -1 when there is none, so
                // a lone '&' is skipped here and copied later with the tail.
                int idx = str.indexOf( ';', i );
                if (idx > 0) {
                    if (builder == null) {
                        builder = new StringBuilder();
                    }
                    // Copies the plain text between the previous entity and this '&'.
                    builder.append( str, last, i );
                    last = idx + 1;
                    // Any failure in this block lands in the catch, which keeps the entity text
                    // verbatim. Failures include a digit string that is empty or not a number, and
                    // a name missing from HTML_CHARS, whose null result throws on unboxing. So
                    // "&foo;" and "&#;" stay as they are.
                    try {
                        int intVal;
                        // Numeric forms are "&#65;" decimal and "&#x41;" hexadecimal; only
                        // lowercase x selects hexadecimal.
                        if (str.charAt( i + 1 ) == '#') {
                            if (str.charAt( i + 2 ) != 'x') {
                                intVal = Integer.parseInt( str.substring( i + 2, idx ) );
                            } else {
                                intVal = Integer.parseInt( str.substring( i + 3, idx ), 16 );
                            }
                        } else {
                            intVal = HTML_CHARS.get( str.substring( i + 1, idx ) );
                        }
                        // The parsed value is cast to a single char, so only its low 16 bits are
                        // kept.
                        builder.append( (char)intVal );
                    } catch (Exception ex) {
                        builder.append( str.substring( i, idx + 1 ) );
                    }
                    // Resumes at the ';', and the loop increment moves past it. For "a&lt;b" the
                    // builder holds "a<", last becomes 5, and the tail "b" gives "a<b".
                    i = idx;
                }
            }
        }
        // Appends the text after the last entity. A null builder means nothing was decoded.
        if (builder != null) {
            builder.append( str, last, length );
            return builder.toString();
        }
        return str;
    }

    /**
     * Get a String containing the stack trace data for {@code t}.
     *
     * @param t the Throwable to extract trace info from
     * @return a String containing the stack trace data for {@code t}
     */
    public static final String traceToString(Throwable t) {
        // The trace is printed into memory and turned back into a String. PrintStream and new
        // String both use the platform default charset, so characters come back as written.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        t.printStackTrace(new PrintStream(os));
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
        // The result starts from getMessage(), which may be null. If neither branch below applies,
        // this value is returned unchanged.
        String msg = ex.getMessage();
        // Anything thrown while decorating the message is swallowed, and the message built so far
        // is returned.
        try {
            if( ( ex instanceof RuntimeException || ex instanceof Error ) && (msg == null || msg.length() < 20) ) {
                StackTraceElement[] elements = ex.getStackTrace();
                if( elements.length > 0 ) {
                    // The first frame is the point where the throwable was created.
                    StackTraceElement errorPos = elements[0];
                    if( errorPos != null ) {
                        msg += " - " + errorPos.getClassName() + "." + errorPos.getMethodName() + ":"
                            + errorPos.getLineNumber();
                    }
                }
            }
            // Error is not a RuntimeException, so an Error can get both the position suffix and
            // the name prefix.
            if( !( ex instanceof RuntimeException ) ) {
                String name = ex.getClass().getSimpleName();
                // Splits only where a lowercase letter is followed by an uppercase one.
                // "FileNotFoundException" gives File, Not, Found, Exception, so the message
                // "x.txt" becomes "File Not Found: x.txt". "IOException" has no such boundary,
                // stays whole and becomes the prefix "IOException".
                String[] parts = name.split( "(?<=[a-z])(?=[A-Z])" );
                StringBuilder nameBuffer = new StringBuilder();
                for( String part : parts ) {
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
        // Each char is cast to a byte, which keeps its low 8 bits. 'A' gives 65, 'é' (0xE9) gives
        // -23 as a signed byte, and a char above 0xFF loses its high bits, e.g. 0x0141 gives 0x41.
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
        // Always builds a new string. Unlike encodeHTML, it turns every space into &nbsp;, and it
        // leaves single quotes and newlines as they are. The text must not be null.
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
        // An empty pattern matches nothing, not even empty text. Empty text with "*" is true,
        // because the main loop is skipped and the trailing check accepts the '*'.
        if( pattern.length() == 0 ) {
            return Boolean.FALSE;
        }
        char[] t = text.toCharArray();
        char[] p = pattern.toCharArray();
        // pi and ti are the next unread positions in pattern and text.
        int pi = 0;
        int ti = 0;
        boolean allowEarlyLeave = false; // true after a '*'
        // The label lets the anchored inner loop abandon an attempt and restart the outer loop
        // from a saved position.
        outer: while( p.length > pi && t.length > ti ) {
            char pChar = p[pi++];
            switch( pChar ) {
                case '*':
                    allowEarlyLeave = true;
                    continue;
                // '?' consumes exactly one text character without looking at it.
                case '?':
                    ti++;
                    continue;
            }
            // After a '*', the literal pChar is anchored at its next occurrence in the text, and
            // the rest of the pattern is then tried from there. A later mismatch restarts the
            // search one position past that occurrence.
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
                // The text position just after the anchor. Backtracking resumes the search here,
                // so each retry picks the next occurrence, and the match fails once no occurrence
                // is left.
                int starTi = ti;
                // Matches the pattern that follows the anchor literally, character by character.
                while( p.length > pi && t.length > ti ) {
                    char nChar = p[pi++];
                    // A pattern character equal to the text character is consumed first. So '*' or
                    // '?' only takes its special meaning when the text character differs from it.
                    if( t[ti] == nChar ) {
                        ti++;
                        continue;
                    }
                    switch( nChar ) {
                        case '*':
                            // Another '*' is stepped back so the outer loop rereads it and starts
                            // a new anchored search. The break keeps the progress made so far.
                            pi--;
                            break;
                        case '?':
                            pi--;
                            // For '?', the rest of the pattern, starting at the '?', is tried by
                            // recursion against the rest of the text. Only a success is final. A
                            // failure falls into the default backtrack.
                            Boolean sub = likeCaseSensitive(
                                    text.substring( ti ),
                                    pattern.substring( pi ) );
                            if( sub ) {
                                return Boolean.TRUE;
                            }
                            // fall through to retry from the next text position
                        default:
                            // Backtracks to the anchor character, with allowEarlyLeave still true,
                            // so the outer loop searches for its next occurrence from starTi.
                            pi = starPi;
                            ti = starTi;
                            continue outer;
                    }
                    // Reached only from the '*' case, and it leaves the inner loop.
                    break;
                }
                // all p used and not at end of text
                if( p.length == pi && t.length > ti ) {
                    // Example: text "abab" with pattern "*ab". 'a' is anchored at index 0 and 'b'
                    // matches, but text remains, so pi and ti go back to 1 and 1. 'a' is then
                    // found at index 2, 'b' matches index 3, and both are used up, so the result
                    // is true.
                    pi = starPi;
                    ti = starTi;
                    continue;
                }
                // The anchored stretch has ended, either because the text or pattern ran out or
                // because a '*' was met. Following literals must match in place unless another '*'
                // sets the flag again.
                allowEarlyLeave = false;
            } else {
                if( t[ti] != pChar ) {
                    return Boolean.FALSE;
                }
                ti++;
            }
        }
        // Leftover pattern may hold only '*'. "ab" against "ab**" is true, against "abc" false.
        while( p.length > pi ) {
            if( p[pi++] != '*' ) {
                return Boolean.FALSE;
            }
        }
        // Leftover text is accepted only when the pattern ended in a '*' state. "abc" against "a*"
        // is true, against "ab" false.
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
        // The read failure is kept so that an empty error body can still be reported through it.
        IOException exception;

        // HttpURLConnection.getInputStream throws for error statuses. The server's body is then
        // available from getErrorStream.
        try {
            in = conn.getInputStream();
            exception = null;
        } catch (IOException ex) {
            if (conn instanceof HttpURLConnection) {
                in = ((HttpURLConnection)conn).getErrorStream();
            } else {
                in = null;
            }
            if (in == null) {
                // With no stream at all, the Throwable overload builds the message.
                return getUserFriendlyErrorMessage( ex );
            }
            exception = ex;
        }
        String contentType = conn.getContentType();
        String str;
        // The "\A" delimiter makes the whole stream one token, and an empty stream gives "". The
        // body is always decoded as UTF-8, and try-with-resources closes the scanner together with
        // the stream.
        try (Scanner scanner = new Scanner( in, StandardCharsets.UTF_8.name() )) {
            str = scanner.useDelimiter( "\\A" ).hasNext() ? scanner.next() : "";
        }
        // An empty body after a failure reports the exception. An empty body after success skips
        // all parsing and returns "".
        if (str.length() == 0 && exception != null) {
            return getUserFriendlyErrorMessage( exception );
        }
        if (str.length() > 0 && contentType != null) {
            // The mime type is the part before any ';', e.g. "text/html; charset=UTF-8" gives
            // "text/html". The switch is exact and case-sensitive, and any other type returns the
            // raw body.
            String[] split = contentType.split( ";" );
            String mimeType = split[0].trim();
            switch (mimeType) {
                case "text/html":
                    try {
                        // Collects the visible text of the page, with line breaks at block
                        // boundaries.
                        final StringBuilder buffer = new StringBuilder();

                        // collects the text content of the HTML
                        HTMLEditorKit.ParserCallback callback = new HTMLEditorKit.ParserCallback() {
                            // Set between the start and end of TITLE or STYLE, so their text is
                            // left out.
                            private boolean dontWrite;

                            @Override
                            public void handleStartTag( HTML.Tag t, MutableAttributeSet attrs, int pos ) {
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
                                // The end of these blocks and of table rows always adds a newline.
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
                        // The flag tells the parser to ignore charset declarations in the
                        // document, since the text is already decoded.
                        delegator.parse( new FastStringReader( str ), callback, Boolean.TRUE );
                        // If the parser yields no text, or throws and is caught below, the raw
                        // HTML body is kept.
                        if (buffer.length() > 0) {
                            str = buffer.toString();
                        }
                    } catch (Exception ex) {
                        // do nothing
                    }
                    break;
                case "application/json":
                    // The body is read into a map, and the loop below searches it for a message.
                    Map<String, Object> result = new Json()
                        .fromJson( str, HashMap.class );
                    boolean nested;
                    // Example: {"error":{"message":"Bad token","code":401}}. The first pass takes
                    // "error", which is a map, and descends into it. The second pass takes "Bad
                    // token". The code is then added, giving "Bad token (401)".
                    do {
                        // a nested "error" object is searched again for its message
                        nested = false;
                        // Key order gives priority, and the first key whose string form is not
                        // blank wins.
                        for (String key : new String[] { "error_description", "error", "message" }) {
                            Object val = result.get( key );
                            if (val != null) {
                                String valStr = val.toString();
                                if (!isEmpty( valStr )) {
                                    str = valStr;
                                    // Only a map under "error" is searched again. A map under
                                    // another key is used through its toString.
                                    if (val instanceof Map && "error".equals( key )) {
                                        result = (Map<String, Object>)val;
                                        nested = true;
                                    }
                                    break;
                                }
                            }
                        }
                    } while (nested);
                    // message_detail and code are read from the innermost map reached, not from
                    // the top level.
                    if (result.get( "message_detail" ) != null) {
                        str += ", " + result.get( "message_detail" );
                    }
                    if (result.get( "code" ) != null) {
                        str += " (" + result.get( "code" ) + ")";
                    }
                    break;
            }
        }
        // 247 characters plus "..." keep the result at 250 characters at most.
        if (str.length() > 250) {
            str = str.substring( 0, 247 ) + "...";
        }
        return str;
    }

    /**
     * Get the string to be used as a string in HTML text. Markup characters and quotes are encoded, whitespace is
     * kept as it is.
     *
     * @param text string to convert
     * @return the HTML string that can be embedded into an HTML file
     */
    public static String encodeHTML( @Nullable String text ) {
        // Newlines and spaces stay as they are. Only <, >, & and the double quote are encoded, and
        // the single quote is kept.
        return encodeHTML( text, false );
    }

    /**
     * Get the string to be used as XML text or as an attribute value in single or double quotes: the characters
     * &amp;, &lt;, &gt;, the double and the single quote are replaced by their entities.
     *
     * @param text string to convert, can be null
     * @return the encoded string, null if text is null
     */
    public static String encodeXML( @Nullable String text ) {
        // Null passes through.
        if( text == null ) {
            return null;
        }
        // The builder starts at the input length and grows as entities are added.
        StringBuilder result = new StringBuilder( text.length() );
        for( int i = 0; i < text.length(); i++ ) {
            char ch = text.charAt( i );
            switch( ch ) {
                case '&':
                    result.append( "&amp;" );
                    break;
                case '<':
                    result.append( "&lt;" );
                    break;
                case '>':
                    result.append( "&gt;" );
                    break;
                case '"':
                    result.append( "&quot;" );
                    break;
                case '\'':
                    // The apostrophe is written as a numeric reference.
                    result.append( "&#39;" );
                    break;
                default:
                    result.append( ch );
            }
        }
        return result.toString();
    }

    /**
     * Get the string to be used as a string in HTML text.
     *
     * @param text string to convert
     * @param encodeWhitespaces true, if the second of two spaces has to be replaced by &amp;nbsp; and newlines by &lt;BR&gt;.
     * @return the HTML string that can be embedded into an HTML file
     */
    public static String encodeHTML( @Nullable String text, boolean encodeWhitespaces ) {
        // Null passes through.
        if (text == null) {
            return null;
        }

        int length = text.length();
        StringBuilder result = null; // created only if something must be encoded
        // off is the start of input not yet copied into result.
        int off = 0;
        // ch carries over so that the next iteration sees it as lastChar.
        char ch = 0;
        for (int i = 0; i < length; i++) {
            char lastChar = ch;
            ch = text.charAt( i );
            switch (ch) {
                // A newline is skipped when whitespace is not encoded. Otherwise it falls through
                // into the encoding group and becomes <BR>.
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
                    // Only a space directly after another space is encoded, so "a  b" becomes "a
                    // &nbsp;b".
                    if (!encodeWhitespaces || lastChar != ' ') {
                        //skip spaces
                        continue;
                    }
                    break;
                default:
                    // Ordinary characters are copied later in bulk by the append from off.
                    continue;
            }
            if (result == null) {
                result = new StringBuilder( length );
            }
            // Flushes the plain text before the character being encoded.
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
            // Input with nothing to encode is returned as the same instance.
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
        // trim removes characters up to U+0020, so whitespace-only strings count as empty.
        return str == null || str.trim().isEmpty();
    }

    /**
     * The constants must stay in ascending order of value, because the conversion walks values()
     * from last to first. Their names are the numeral text that gets appended.
     */
    private enum NumSet {

        I( 1 ),
        IV( 4 ),
        V( 5 ),
        IX( 9 ),
        X( 10 ),
        XL( 40 ),
        L( 50 ),
        XC( 90 ),
        C( 100 ),
        CD( 400 ),
        D( 500 ),
        CM( 900 ),
        M( 1000 ),;

        private final int value;

        NumSet( int value ) {
            this.value = value;
        }
    }

    /**
     * @param n the number to convert to roman numbers
     * @return the number as roman numbers string format
     */
    public static String numberToRomanNumerals( long n ) {
        // Zero and negative numbers give "0".
        if (n <= 0) {
            return String.valueOf( 0 );
        }
        StringBuilder result = new StringBuilder();
        NumSet[] NumSets = NumSet.values();
        // Greedy from the largest value. 1994 takes M (994 left), CM (94), XC (4) and IV, giving
        // "MCMXCIV". Values of 4000 and above repeat M, e.g. "MMMM".
        for (int i = NumSets.length - 1; i >= 0; i--) {
            while (n >= NumSets[i].value) {
                // Appending an enum constant appends its name.
                result.append( NumSets[i] );
                n = n - NumSets[i].value;
            }
        }
        return result.toString();
    }

    /**
     * Convert an integer value to an alphabetic notation like <code>1 = a, 27 = aa, 53 = ba, etc.</code>.
     * 
     * @param num the number to convert
     * @return the number as alphabetic notation
     */
    public static String numberToAlphabetic( int num ) {
        // Bijective base 26, with no zero digit. A num of 0 or less gives "".
        StringBuilder result = new StringBuilder();
        while (num > 0) {
            // The decrement makes 'a' digit 0 for this step, so 26 gives "z" and 27 gives "aa".
            num--;
            int remainder = num % 26;
            // Adding 97 maps remainder 0 to 'a' and remainder 25 to 'z'.
            char digit = (char)(remainder + 97);
            // Digits come out least significant first, so each is inserted at the front. For 28,
            // num 27 gives 'b', then num 1 gives 'a', and the result is "ab".
            result.insert( 0, digit );
            num = (num - remainder) / 26;
        }
        return result.toString();
    }
}
