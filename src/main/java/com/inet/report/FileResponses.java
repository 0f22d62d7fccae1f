/*
 * Turns a file name into the full bytes of an HTTP/1.0 response: status line, headers and body. A
 * readable regular file is served only when its name starts with crystalclear/ and its normalized
 * path still begins with a crystalclear element. Any other name yields a 404 page, and a failure
 * while reading yields a 500 page, each naming the file in escaped HTML. Every result, error pages
 * included, is stored under its name, so later calls return the same array.
 */
package com.inet.report;

import com.inet.report.i18n.ErrorCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads and caches a ready-to-send HTTP response for a file,
 * falling back to a 404/500 HTML page if the file cannot be read.
 */
public final class FileResponses {

    /**
     * Weak keys drop an entry once its name string has no other strong reference; the wrapper
     * serializes single get and put calls, but lookup and put are separate, so two threads may
     * load one name and the last put stays.
     */
    private static Map cache = Collections.synchronizedMap( new WeakHashMap() );

    static byte[] loadFile( String name ) throws ReportException {
        // A null name is never stored, so it passes the lookup and throws below.
        byte[] cached = (byte[])cache.get( name );
        if( cached != null ) {
            return cached;
        }
        if( name == null ) {
            throw ReportExceptionFactory.createReportException( ErrorCode.NoRptFile );
        }
        byte[] data;
        File file = new File( name );
        // Path.startsWith with a String compares whole path elements, so crystalclear/a/../b.bin
        // still qualifies while crystalclear/../x, normalized to x, does not.
        if( file.exists() && file.isFile() && file.canRead() && name.startsWith( "crystalclear/" ) && file.toPath().normalize().startsWith( "crystalclear" ) ) {
            try {
                FileInputStream rin = new FileInputStream( file );
                SimpleDateFormat dateFormat = new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH );

                // The length cast to int is both the Content-Length value and the body part of the
                // array.
                int size = (int)file.length();
                String message = "HTTP/1.0 200 OK\r\n" +
                    "Content-Type: application/octet-stream\r\n" +
                    "Accept-Ranges: bytes\r\n" +
                    "Last-Modified: " + dateFormat.format( new Date( file.lastModified() ) ) + "\r\n" +
                    "Content-Length: " + String.valueOf( size ) + "\r\n\r\n";

                // ISO-8859-1 maps each character to one byte, so byte and character lengths agree.
                byte[] messageBytes = message.getBytes( StandardCharsets.ISO_8859_1 );

                data = new byte[messageBytes.length + size];
                System.arraycopy( messageBytes, 0, data, 0, messageBytes.length );

                int pos = messageBytes.length;
                // read may return fewer bytes than asked, so the loop runs until size bytes
                // arrived; an early end raises an IOException that the catch turns into a 500
                // response.
                while( size > 0 ) {
                    int readBytes = rin.read( data, pos, size );
                    if( readBytes == -1 ) {
                        throw new IOException( "Unexpected EOF reached in file:" + name );
                    }
                    pos += readBytes;
                    size -= readBytes;
                }
                rin.close();
            } catch( Throwable t ) {
                BaseUtils.printStackTrace( t );
                data = errorResponse( name );
            }
        } else {
            data = notFoundResponse( name );
        }
        // Not-found and error pages are cached too, so a file added or repaired later still gets
        // the cached page while the entry lives.
        cache.put( name, data );
        return data;
    }

    /**
     * @param name the requested file name
     * @return not found response
     */
    private static byte[] notFoundResponse( String name ) {
        String htmlName = escapeHtml( name );
        String entityBody = "<html><head><title>File not found:" + htmlName + "</title></head>\n<body><h1>404 File not found:" + htmlName
            + "</h1></body></html>";
        byte[] entityBodyBytes = entityBody.getBytes( StandardCharsets.ISO_8859_1 );

        String message = "HTTP/1.0 404 File not found\r\n" +
            "Content-Type: text/html\r\n" +
            "Connection: close\r\n" +
            "Content-Length: " + entityBodyBytes.length + "\r\n\r\n";

        byte[] messageBytes = message.getBytes( StandardCharsets.ISO_8859_1 );

        // Headers come first, ending with the blank line, and the body follows directly.
        byte[] res = new byte[entityBodyBytes.length + messageBytes.length];
        System.arraycopy( messageBytes, 0, res, 0, messageBytes.length );
        System.arraycopy( entityBodyBytes, 0, res, messageBytes.length, entityBodyBytes.length );

        return res;
    }

    /**
     * @param name the requested file name
     * @return internal error response
     */
    private static byte[] errorResponse( String name ) {
        String htmlName = escapeHtml( name );
        String entityBody = "<html><head><title>Internal Error on loading file:" + htmlName + "</title></head>\n<body><h1>500 Internal Error on loading file:"
            + htmlName
            + "</h1></body></html>";
        byte[] entityBodyBytes = entityBody.getBytes( StandardCharsets.ISO_8859_1 );

        String message = "HTTP/1.0 500 Internal Error on loading file\r\n" +
            "Content-Type: text/html\r\n" +
            "Connection: close\r\n" +
            "Content-Length: " + entityBodyBytes.length + "\r\n\r\n";

        byte[] messageBytes = message.getBytes( StandardCharsets.ISO_8859_1 );

        byte[] res = new byte[entityBodyBytes.length + messageBytes.length];
        System.arraycopy( messageBytes, 0, res, 0, messageBytes.length );
        System.arraycopy( entityBodyBytes, 0, res, messageBytes.length, entityBodyBytes.length );

        return res;
    }

    /**
     * @param text plain text
     * @return the text encoded for use in HTML content
     */
    private static String escapeHtml( String text ) {
        // null passes through unchanged.
        if( text == null ) {
            return null;
        }
        StringBuilder sb = new StringBuilder( text.length() );
        // Replaces the five characters special in HTML text and attributes, so a<b&c becomes
        // a&lt;b&amp;c.
        for( int i = 0; i < text.length(); i++ ) {
            char c = text.charAt( i );
            switch( c ) {
                case '&': sb.append( "&amp;" ); break;
                case '<': sb.append( "&lt;" ); break;
                case '>': sb.append( "&gt;" ); break;
                case '"': sb.append( "&quot;" ); break;
                case '\'': sb.append( "&#39;" ); break;
                default: sb.append( c );
            }
        }
        return sb.toString();
    }
}
