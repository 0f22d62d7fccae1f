// Stand-in for the WebDAV server library milton 1.x (com.bradmcevoy.http), which no served artifact holds
// (io.milton 2.x has other packages and another API). It carries only the members the repository code uses.
package com.bradmcevoy.http;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * A resource whose content a GET returns.
 */
public interface GetableResource extends Resource {

    /**
     * Writes the content.
     * @param out the stream to write to
     * @param range the requested byte range, or null for all
     * @param params the request parameters
     * @param contentType the content type chosen for the answer
     * @throws IOException if writing fails
     */
    void sendContent( OutputStream out, Range range, Map<String, String> params, String contentType ) throws IOException;

    /**
     * @param auth the authorization of the request
     * @return how many seconds a client may cache the content, or null for no caching
     */
    Long getMaxAgeSeconds( Auth auth );

    /**
     * @param accepts the Accept header of the request
     * @return the content type of the answer
     */
    String getContentType( String accepts );

    /**
     * @return the length of the content, or null if unknown
     */
    Long getContentLength();
}
