package com.inet.lib.util;

import com.inet.annotations.InternalApi;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/**
 * Functions for URL encoding.
 */
@InternalApi
public class EncodingFunctions {

    /**
     * digits to use to convert bytes to hex strings.
     */
    private static final byte[] HEX_DIGITS = new byte[]{ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    private EncodingFunctions() {

    }

    /**
     * Encodes a string to insert in an URL.
     * @param str The string that must be encoded.
     * @return The encoded string.
     */
    public static String encodeUrlParameter( String str ) {
        // Form encoding: spaces become '+' and non-ASCII characters are percent encoded as UTF-8.
        return URLEncoder.encode( str, StandardCharsets.UTF_8 );
    }

    /**
     * Decodes a string from an URL.
     * @param str The string that must be decoded.
     * @return The decoded string.
     */
    public static String decodeUrlParameter( String str ) {
        // '+' decodes to a space. A malformed escape throws an IllegalArgumentException.
        return URLDecoder.decode( str, StandardCharsets.UTF_8 );
    }

    /**
     * Encodes a file path.
     * Backslashes are replaced with '/' before the path is encoded with {@link #encodeUrlPath(String)}.
     * @param str The string that must be encoded.
     * @return The encoded string.
     */
    public static String encodeFileUrlPath( String str ) {
        return encodeUrlPath( str.replace( '\\', '/' ) );
    }

    /**
     * Encode a path for use in an URI.
     * The last component may contain an protocol (e.g. "mailto:someone@mail.example")
     * @param path the path to encode.
     * @return the encoded path.
     */
    public static String encodeUrlPath( String path ) {
        // Created only when the first character needs escaping, so an unchanged path is returned
        // as the same instance.
        StringBuffer escaped     = null;
        int          start       = 0;
        int          pathLenght  = path.length();
        for( int i = 0; i < pathLenght; i++ ) {
            char c = path.charAt( i );
            // Listed ASCII characters, '%' included, break out to be escaped. Other ASCII such as
            // '/' and ':' is kept, and every char from 0x80 up is escaped.
            switch (c) {
            case ' ':
            case '<':
            case '>':
            case '[':
            case ']':
            case '"':
            case '|':
            case '{':
            case '}':
            case '^':
            case '`':
            case '?':
            case '#':
            case '%':
            case '\\':
            case ',':
            case '\u007F':
                break;
            default:
                if( c < 0x80 ) {
                    continue;
                }
            }            

            if( escaped == null ) {
                escaped = new StringBuffer( pathLenght );
            }
            // Copy the unescaped run since the last escape, then skip past this character.
            escaped.append( path, start, i );
            start = i + 1;
            if( c < 0x80 ) {
                appendEscapedByte( escaped, c );
            } else if( c < 0x800 ) {
                // Two-byte UTF-8, e.g. 'é' (U+00E9) becomes %C3%A9.
                appendEscapedByte( escaped, 0xc0 | ((c >> 6) & 0x1F) );
                appendEscapedByte( escaped, 0x80 | ((c >> 0) & 0x3F) );
            } else if( Character.isHighSurrogate( c ) && ++i < pathLenght ) {
                // A surrogate pair becomes one code point written as four UTF-8 bytes. start also
                // moves past the low surrogate.
                char low = path.charAt( i );
                start++;
                int codePoint = 0x010000 + ((c & 0x003FF) << 10 | (low & 0x003FF));
                appendEscapedByte( escaped, 0xf0 | ((codePoint >> 18) & 0x07) );
                appendEscapedByte( escaped, 0x80 | ((codePoint >> 12) & 0x3F) );
                appendEscapedByte( escaped, 0x80 | ((codePoint >> 6) & 0x3F) );
                appendEscapedByte( escaped, 0x80 | ((codePoint >> 0) & 0x3F) );
            } else {
                // Remaining BMP characters, including a high surrogate at the very end, become
                // three bytes.
                appendEscapedByte( escaped, 0xe0 | ((c >> 12) & 0x0F) );
                appendEscapedByte( escaped, 0x80 | ((c >> 6) & 0x3F) );
                appendEscapedByte( escaped, 0x80 | ((c >> 0) & 0x3F) );
            }
        }

        // Appends the tail after the last escaped character.
        return escaped == null ? path : escaped.append( path, start, pathLenght ).toString();
    }

    /**
     * Encodes a value for a HTTP header. All characters that are not letters, digits or token characters are percent encoded as UTF-8.
     * @param value the value to encode.
     * @return the encoded value.
     */
    @Nonnull
    public static String encodeHttpHeader( @Nonnull String value ) {
        StringBuffer escaped     = null;
        int          start       = 0;
        int          pathLenght  = value.length();
        for( int i = 0; i < pathLenght; i++ ) {
            char c = value.charAt( i );
            // Only ASCII letters and digits are tested, so accented letters are escaped.
            if( (c >= 'A' && c <= 'Z')
                    || (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9')) {
                continue;
            }

            // Token characters are kept. Space, '%' and everything else are escaped as UTF-8.
            switch( c ) {
            case '!':
            case '#':
            case '$':
            case '&':
            case '|':
            case '-':
            case '.':
            case '^':
            case '_':
            case '`':
            case '+':
            case '~':
                continue;
            }

            if( escaped == null ) {
                escaped = new StringBuffer( pathLenght );
            }
            escaped.append( value, start, i );
            start = i + 1;
            if( c < 0x80 ) {
                appendEscapedByte( escaped, c );
            } else if( c < 0x800 ) {
                appendEscapedByte( escaped, 0xc0 | ((c >> 6) & 0x1F) );
                appendEscapedByte( escaped, 0x80 | ((c >> 0) & 0x3F) );
            } else if( Character.isHighSurrogate( c ) && ++i < pathLenght ) {
                char low = value.charAt( i );
                start++;
                int codePoint = 0x010000 + ((c & 0x003FF) << 10 | (low & 0x003FF));
                appendEscapedByte( escaped, 0xf0 | ((codePoint >> 18) & 0x07) );
                appendEscapedByte( escaped, 0x80 | ((codePoint >> 12) & 0x3F) );
                appendEscapedByte( escaped, 0x80 | ((codePoint >> 6) & 0x3F) );
                appendEscapedByte( escaped, 0x80 | ((codePoint >> 0) & 0x3F) );
            } else {
                appendEscapedByte( escaped, 0xe0 | ((c >> 12) & 0x0F) );
                appendEscapedByte( escaped, 0x80 | ((c >> 6) & 0x3F) );
                appendEscapedByte( escaped, 0x80 | ((c >> 0) & 0x3F) );
            }
        }

        return escaped == null ? value : escaped.append( value, start, pathLenght ).toString();

    }
    /**
     * Only the low 8 bits of b are used. The output is '%' plus two uppercase hex digits.
     */
    private static void appendEscapedByte( StringBuffer escaped, int b ) {
        escaped.append( '%' );
        escaped.append( (char)HEX_DIGITS[(b >> 4) & 0x0F] );
        escaped.append( (char)HEX_DIGITS[(b >> 0) & 0x0F] );
    }

    /**
     * Decode an path part of an URI.
     * @param path the path to decode.
     * @return the decoded path.
     * @throws IllegalArgumentException if the path has a scheme that is not a single letter.
     */
    public static String decodeUrlPath( String path ) {
        try {
            // URI parsing decodes percent escapes in the path. A one-letter scheme is taken as a
            // drive letter, so "C:/a%20b" returns "C:/a b".
            URI    uri = new URI( path );
            String scheme = uri.getScheme();
            if( scheme != null ) {
                String decodedPath = uri.getPath();
                // Windows paths partly does not parse correct, but the drive name is returned as scheme.
                if( scheme.length() != 1 || decodedPath == null ) {
                    throw new IllegalArgumentException( path );
                }
                return scheme + ":" + decodedPath;
            }
            return uri.getPath();
        } catch( URISyntaxException ex ) {
            // ignore it and just return the unconverted input
        }
        // Strings that are not valid URIs, such as paths with backslashes, are returned unchanged.
        return path;
    }

    /**
     * Creates a hex string from a byte array val.
     *
     * @param val the byte array
     * @param size the limit of the size to take the value for the byte array in byte
     * @return the hex string
     */
    public static String toHexString( @Nonnull byte[] val, int size ) {
        // The hibyte constructor maps each ASCII digit byte directly to a char.
        return new String( toHexBytes( val, size ), 0 );
    }

    /**
     * Creates the hex digits as bytes from a byte array val.
     *
     * @param val the byte array
     * @param size the limit of the size to take the value for the byte array in byte
     * @return the hex digits
     */
    public static byte[] toHexBytes( @Nonnull byte[] val, int size ) {
        // size must not exceed val.length. Each byte yields two uppercase digits, e.g. {0x1F,
        // (byte)0xFF} gives "1FFF".
        byte[] insert = new byte[2 * size];
        int    pos    = 0;
        for( int i = 0; i < size; i++ ) {
            int nval = val[i];
            insert[pos++] = HEX_DIGITS[(nval >> 4) & 0x0F];
            insert[pos++] = HEX_DIGITS[(nval) & 0x0F];
        }
        return insert;
    }
}
