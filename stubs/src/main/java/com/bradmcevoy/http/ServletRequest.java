// Stand-in for the WebDAV server library milton 1.x (com.bradmcevoy.http), which no served artifact holds
// (io.milton 2.x has other packages and another API). It carries only the members the repository code uses.
package com.bradmcevoy.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

/**
 * A {@link Request} over a servlet request.
 */
public class ServletRequest implements Request {

    private final HttpServletRequest request;

    /**
     * @param request the servlet request
     */
    public ServletRequest( HttpServletRequest request ) {
        this.request = request;
    }

    @Override
    public Method getMethod() {
        return Method.valueOf( request.getMethod() );
    }

    @Override
    public String getAbsolutePath() {
        String uri = request.getRequestURI();
        try {
            return new URI( uri ).getPath();
        } catch( URISyntaxException e ) {
            return uri;
        }
    }

    @Override
    public String getAbsoluteUrl() {
        return request.getRequestURL().toString();
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new LinkedHashMap<>();
        for( Enumeration<String> names = request.getHeaderNames(); names != null && names.hasMoreElements(); ) {
            String name = names.nextElement();
            headers.put( name, request.getHeader( name ) );
        }
        return headers;
    }

    @Override
    public String getRequestHeader( String name ) {
        return request.getHeader( name );
    }

    @Override
    public String getDestinationHeader() {
        return request.getHeader( "Destination" );
    }

    @Override
    public String getAcceptEncodingHeader() {
        return request.getHeader( "Accept-Encoding" );
    }

    @Override
    public String getHostHeader() {
        return request.getHeader( "Host" );
    }

    /**
     * Reads the Basic credentials of the Authorization header.
     * @return the user with the password as tag, or null without Basic credentials
     */
    @Override
    public Auth getAuthorization() {
        String header = request.getHeader( "Authorization" );
        // Only the Basic scheme is read here, so a Digest or other Authorization header gives
        // null, unlike milton, which also parses Digest credentials; decoded credentials without a
        // colon give the whole text as user and a null password.
        if( header == null || !header.regionMatches( true, 0, "Basic ", 0, 6 ) ) {
            return null;
        }
        String decoded = new String( Base64.getDecoder().decode( header.substring( 6 ).trim() ), StandardCharsets.UTF_8 );
        int colon = decoded.indexOf( ':' );
        return colon < 0 ? new Auth( decoded, null ) : new Auth( decoded.substring( 0, colon ), decoded.substring( colon + 1 ) );
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new LinkedHashMap<>();
        for( Map.Entry<String, String[]> entry : request.getParameterMap().entrySet() ) {
            String[] values = entry.getValue();
            params.put( entry.getKey(), values == null || values.length == 0 ? null : values[0] );
        }
        return params;
    }

    /**
     * The file parts of a multipart/form-data body; none if the request is not multipart or the container does not
     * split it.
     */
    @Override
    public Map<String, FileItem> getFiles() {
        String contentType = request.getContentType();
        if( contentType == null || !contentType.toLowerCase().startsWith( "multipart/form-data" ) ) {
            return Collections.emptyMap();
        }
        Map<String, FileItem> files = new LinkedHashMap<>();
        try {
            for( Part part : request.getParts() ) {
                if( part.getSubmittedFileName() != null ) {
                    files.put( part.getName(), new FileItem() {
                        @Override
                        public String getContentType() {
                            return part.getContentType();
                        }

                        @Override
                        public String getFieldName() {
                            return part.getName();
                        }

                        @Override
                        public InputStream getInputStream() {
                            try {
                                return part.getInputStream();
                            } catch( IOException e ) {
                                throw new IllegalStateException( e );
                            }
                        }

                        @Override
                        public String getName() {
                            return part.getSubmittedFileName();
                        }

                        @Override
                        public long getSize() {
                            return part.getSize();
                        }
                    } );
                }
            }
        } catch( IOException | ServletException | IllegalStateException e ) {
            return Collections.emptyMap();
        }
        return files;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return request.getInputStream();
    }
}
