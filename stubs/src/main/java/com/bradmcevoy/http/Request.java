// Stand-in for the WebDAV server library milton 1.x (com.bradmcevoy.http), which no served artifact holds
// (io.milton 2.x has other packages and another API). It carries only the members the repository code uses.
package com.bradmcevoy.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * An HTTP request as the WebDAV handlers read it.
 */
public interface Request {

    /** The HTTP and WebDAV methods. */
    enum Method {
        HEAD, PROPFIND, PROPPATCH, MKCOL, COPY, MOVE, LOCK, UNLOCK, DELETE, GET, OPTIONS, POST, PUT
    }

    /**
     * @return the method
     */
    Method getMethod();

    /**
     * @return the path of the request URL, without query
     */
    String getAbsolutePath();

    /**
     * @return the request URL, without query
     */
    String getAbsoluteUrl();

    /**
     * @return the headers by name
     */
    Map<String, String> getHeaders();

    /**
     * @param name the header name
     * @return the value, or null
     */
    String getRequestHeader( String name );

    /**
     * @return the Destination header of COPY and MOVE, or null
     */
    String getDestinationHeader();

    /**
     * @return the Accept-Encoding header, or null
     */
    String getAcceptEncodingHeader();

    /**
     * @return the Host header, or null
     */
    String getHostHeader();

    /**
     * @return the authorization of the request, or null
     */
    Auth getAuthorization();

    /**
     * @return the request parameters
     */
    Map<String, String> getParams();

    /**
     * @return the uploaded files by field name
     */
    Map<String, FileItem> getFiles();

    /**
     * @return the body
     * @throws IOException if it can not be read
     */
    InputStream getInputStream() throws IOException;
}
