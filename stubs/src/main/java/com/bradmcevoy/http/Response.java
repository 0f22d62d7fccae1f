// Stand-in for the WebDAV server library milton 1.x (com.bradmcevoy.http), which no served artifact holds
// (io.milton 2.x has other packages and another API). It carries only the members the repository code uses.
package com.bradmcevoy.http;

import java.io.OutputStream;

/**
 * An HTTP response as the WebDAV handlers write it.
 */
public interface Response {

    /** The status codes the handlers answer with. */
    enum Status {
        SC_OK( 200 ), SC_CREATED( 201 ), SC_NO_CONTENT( 204 ), SC_PARTIAL_CONTENT( 206 ), SC_MULTI_STATUS( 207 ),
        SC_MOVED_TEMPORARILY( 302 ), SC_BAD_REQUEST( 400 ), SC_UNAUTHORIZED( 401 ), SC_FORBIDDEN( 403 ), SC_NOT_FOUND( 404 ),
        SC_METHOD_NOT_ALLOWED( 405 ), SC_CONFLICT( 409 ), SC_PRECONDITION_FAILED( 412 ), SC_LOCKED( 423 ),
        SC_INTERNAL_SERVER_ERROR( 500 ), SC_NOT_IMPLEMENTED( 501 );

        /** the numeric code */
        public final int code;

        Status( int code ) {
            this.code = code;
        }
    }

    /**
     * @param status the status
     */
    void setStatus( Status status );

    /**
     * @param name the header name
     * @param value the value
     */
    void setHeader( String name, String value );

    /**
     * @return the stream for the body
     */
    OutputStream getOutputStream();
}
