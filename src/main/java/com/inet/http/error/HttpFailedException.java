package com.inet.http.error;

import com.inet.annotations.InternalApi;

/**
 * Exception to create a specific HTTP error. The status code is sent to the client.
 *
 */
@InternalApi
public class HttpFailedException extends RuntimeException
{

    /**
     * This status is sent to the client, while the message is meant for the log.
     */
    private final int httpStatusCode;

    /**
     * Creates a new instance of <code>HttpFailedException</code> without a cause.
     *
     * @param httpStatusCode HTTP status code to set in response
     * @param message detailed message for log
     */
    public HttpFailedException( int httpStatusCode, String message )
    {
        // The cause is left null.
        this( httpStatusCode, message, null );
    }

    /**
     * Create an exception with a cause.
     *
     * @param httpStatusCode HTTP status code to set in response
     * @param message detailed message for log
     * @param cause the original error
     */
    public HttpFailedException( int httpStatusCode, String message, Throwable cause )
    {
        super( message, cause );
        this.httpStatusCode = httpStatusCode;
    }

    /**
     * Get the HTTP status code for this exception.
     *
     * @return the httpStatusCode
     */
    public int getHttpStatusCode()
    {
        return httpStatusCode;
    }

}
