package com.inet.report.util;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import com.inet.shared.servlet.ProxyHttpServletRequest;

/**
 * Helpers for values that come from or go to a server request: URL escapes and HTML output.
 */
public class ServerUtils {

    private ServerUtils() {
    }

    /**
     * Create the absolute URL for a redirect to a page of this server. Only pages of this server are allowed, so
     * that a request parameter can not redirect the client to another site.
     *
     * @param request the current request
     * @param page an absolute URL of this server or a path on this server that starts with a slash
     * @return the absolute URL
     * @throws IllegalArgumentException if the page is not on this server
     */
    public static String createRedirectURL( HttpServletRequest request, String page ) {
        if( page.indexOf( '\r' ) >= 0 || page.indexOf( '\n' ) >= 0 ) {
            throw new IllegalArgumentException( "Invalid redirect: " + page );
        }
        String server = ProxyHttpServletRequest.getHttpServerPort( request ).toString();
        if( page.startsWith( "/" ) && !page.startsWith( "//" ) && !page.startsWith( "/\\" ) ) {
            return server + page;
        }
        try {
            URI target = new URI( page );
            URI own = new URI( server );
            if( target.getRawUserInfo() == null && target.getHost() != null && target.getHost().equalsIgnoreCase( own.getHost() )
                && ( "http".equalsIgnoreCase( target.getScheme() ) || "https".equalsIgnoreCase( target.getScheme() ) ) ) {
                return page;
            }
        } catch( URISyntaxException e ) {
            // handled below
        }
        throw new IllegalArgumentException( "Invalid redirect: " + page );
    }

    /**
     * Decodes the URL escapes ("%xx") of a request parameter key or value, or of the path of a URL. A '+' is kept,
     * because a path may hold it. The escaped bytes are read in the given charset; bytes that are not valid in
     * UTF-8 are read as ISO-8859-1, so a value escaped in a single byte charset is not lost.
     *
     * @param value the value to decode, can be null
     * @param charset the charset of the escaped bytes, null for UTF-8
     * @param encodeIfSame if the value holds no escape it was already decoded by the servlet container; with true
     *            such a value is read again as UTF-8 if its characters are the bytes of a UTF-8 text
     * @return the decoded value, null if value is null
     */
    public static String decode( String value, String charset, boolean encodeIfSame ) {
        if( value == null ) {
            return null;
        }
        if( value.indexOf( '%' ) < 0 ) {
            return encodeIfSame ? fixUtf8( value ) : value;
        }
        Charset cs = charset == null || charset.isEmpty() ? StandardCharsets.UTF_8 : Charset.forName( charset );
        ByteArrayOutputStream bytes = new ByteArrayOutputStream( value.length() );
        StringBuilder result = new StringBuilder( value.length() );
        int length = value.length();
        for( int i = 0; i < length; i++ ) {
            char c = value.charAt( i );
            int hi;
            int lo;
            if( c == '%' && i + 2 < length && (hi = Character.digit( value.charAt( i + 1 ), 16 )) >= 0
                && (lo = Character.digit( value.charAt( i + 2 ), 16 )) >= 0 ) {
                bytes.write( (hi << 4) | lo );
                i += 2;
            } else {
                // an invalid escape and all other characters are kept as they are
                flush( bytes, cs, result );
                result.append( c );
            }
        }
        flush( bytes, cs, result );
        return result.toString();
    }

    /**
     * Appends the collected escaped bytes as text and clears them.
     */
    private static void flush( ByteArrayOutputStream bytes, Charset cs, StringBuilder result ) {
        if( bytes.size() == 0 ) {
            return;
        }
        byte[] data = bytes.toByteArray();
        bytes.reset();
        String text = strictDecode( data, cs );
        if( text == null ) {
            text = new String( data, StandardCharsets.ISO_8859_1 );
        }
        result.append( text );
    }

    /**
     * Reads the characters of a value as bytes and decodes them as UTF-8. The value is returned unchanged if it
     * holds a character above 255, if it is plain ASCII or if the bytes are no valid UTF-8.
     */
    private static String fixUtf8( String value ) {
        byte[] data = new byte[value.length()];
        boolean ascii = true;
        for( int i = 0; i < data.length; i++ ) {
            char c = value.charAt( i );
            if( c > 255 ) {
                return value;
            }
            if( c > 127 ) {
                ascii = false;
            }
            data[i] = (byte)c;
        }
        if( ascii ) {
            return value;
        }
        String text = strictDecode( data, StandardCharsets.UTF_8 );
        return text == null ? value : text;
    }

    /**
     * Decodes bytes with the charset.
     *
     * @return the text or null if the bytes are not valid in the charset
     */
    private static String strictDecode( byte[] data, Charset cs ) {
        try {
            return cs.newDecoder().onMalformedInput( CodingErrorAction.REPORT ).onUnmappableCharacter( CodingErrorAction.REPORT )
                     .decode( ByteBuffer.wrap( data ) ).toString();
        } catch( CharacterCodingException e ) {
            return null;
        }
    }

    /**
     * Encodes a text for HTML and XML output: markup characters, quotes and line breaks become character references.
     *
     * @param text the text, can be null
     * @return the encoded text, null if text is null
     */
    public static String encodeHTML( String text ) {
        return HtmlEscaper.escapeHtml( text );
    }
}
