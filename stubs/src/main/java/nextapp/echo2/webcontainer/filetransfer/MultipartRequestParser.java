// Stand-in for the multipart request handling of the Echo2 FileTransfer library
// (nextapp.echo2.webcontainer.filetransfer), which no served artifact offers. It lets the Echo2
// servlet take the form posts of the UploadSelectPeer stand-in.
package nextapp.echo2.webcontainer.filetransfer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import nextapp.echo2.webrender.WebRenderServlet;

/**
 * Reads the files of a multipart/form-data request and puts them as a list of {@link FilePart} in
 * the request attribute {@link #ATTRIBUTE_FILES}.
 */
public class MultipartRequestParser implements WebRenderServlet.MultipartRequestWrapper {

    /** Request attribute with the list of the sent files. */
    public static final String ATTRIBUTE_FILES = "nextapp.echo2.webcontainer.filetransfer.files";

    /**
     * A sent file.
     */
    public static class FilePart {

        final String fileName;

        final String contentType;

        final byte[] data;

        FilePart( String fileName, String contentType, byte[] data ) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpServletRequest getWrappedRequest( HttpServletRequest request ) throws IOException {
        String contentType = request.getContentType();
        int b = contentType.indexOf( "boundary=" );
        List<FilePart> files = new ArrayList<>();
        if( b >= 0 ) {
            String boundary = contentType.substring( b + 9 ).replace( "\"", "" );
            int semi = boundary.indexOf( ';' );
            if( semi >= 0 ) {
                boundary = boundary.substring( 0, semi );
            }
            parse( readAll( request.getInputStream() ), ("\r\n--" + boundary.trim()).getBytes( StandardCharsets.ISO_8859_1 ), files );
        }
        HttpServletRequestWrapper wrapper = new HttpServletRequestWrapper( request );
        wrapper.setAttribute( ATTRIBUTE_FILES, files );
        return wrapper;
    }

    /**
     * Splits the body at the boundaries and keeps each part that has a file name.
     * @param body the request body
     * @param delimiter CRLF, "--" and the boundary
     * @param files receives the files
     */
    private static void parse( byte[] body, byte[] delimiter, List<FilePart> files ) {
        // the first boundary has no CRLF before it
        int pos = indexOf( body, delimiter, 2, 0 );
        while( pos != -1 ) {
            int start = pos + delimiter.length;
            if( start + 1 < body.length && body[start] == '-' && body[start + 1] == '-' ) {
                return; // closing boundary
            }
            int headerEnd = indexOf( body, "\r\n\r\n".getBytes( StandardCharsets.ISO_8859_1 ), 0, start );
            if( headerEnd < 0 ) {
                return;
            }
            int next = indexOf( body, delimiter, 0, headerEnd + 4 );
            int end = next < 0 ? body.length : next;
            String headers = new String( body, start, headerEnd - start, StandardCharsets.UTF_8 );
            String fileName = headerValue( headers, "filename=\"" );
            if( fileName != null ) {
                String type = null;
                for( String line : headers.split( "\r\n" ) ) {
                    if( line.toLowerCase().startsWith( "content-type:" ) ) {
                        type = line.substring( 13 ).trim();
                    }
                }
                byte[] data = new byte[end - headerEnd - 4];
                System.arraycopy( body, headerEnd + 4, data, 0, data.length );
                // some browsers send the full path of the file
                fileName = fileName.substring( Math.max( fileName.lastIndexOf( '/' ), fileName.lastIndexOf( '\\' ) ) + 1 );
                files.add( new FilePart( fileName, type, data ) );
            }
            pos = next;
        }
    }

    /**
     * @param headers the headers of a part
     * @param key the start of the quoted value
     * @return the value or null
     */
    private static String headerValue( String headers, String key ) {
        int i = headers.indexOf( key );
        if( i < 0 ) {
            return null;
        }
        int end = headers.indexOf( '"', i + key.length() );
        return end < 0 ? null : headers.substring( i + key.length(), end );
    }

    /**
     * @param data the data to search
     * @param pattern the bytes to find
     * @param skip the number of leading bytes of the pattern that may be missing at the start of the data
     * @param from the position to start at
     * @return the position of the pattern (as if it were complete) or -1
     */
    private static int indexOf( byte[] data, byte[] pattern, int skip, int from ) {
        if( skip > 0 && from == 0 ) {
            // look for the pattern without its leading bytes at the very start
            boolean match = data.length >= pattern.length - skip;
            for( int k = skip; match && k < pattern.length; k++ ) {
                match = data[k - skip] == pattern[k];
            }
            if( match ) {
                return -skip;
            }
        }
        outer: for( int i = from; i <= data.length - pattern.length; i++ ) {
            for( int k = 0; k < pattern.length; k++ ) {
                if( data[i + k] != pattern[k] ) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * @param in the stream
     * @return all bytes of the stream
     * @throws IOException if reading fails
     */
    private static byte[] readAll( InputStream in ) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for( int n; (n = in.read( buffer )) > 0; ) {
            out.write( buffer, 0, n );
        }
        return out.toByteArray();
    }
}
