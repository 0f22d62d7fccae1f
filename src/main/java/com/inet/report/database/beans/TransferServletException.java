package com.inet.report.database.beans;

import com.inet.annotations.PublicApi;

import java.io.Serializable;

/**
 * If the servlet throws an exception this is wrapped with TransferServletException that can be serialized. It is then
 * de-serialized and thrown it on the client side.
 *
 */
@PublicApi
public class TransferServletException extends Exception implements Serializable
{
    /**
     * Creates a TransferServletException exception with a message text.
     *
     * @param message The exception's message text
     */
    public TransferServletException( String message )
    {
        super( message );
    }

    /**
     * Creates a TransferServletException exception with a message text and the cause of the exception.
     *
     * @param message The exception's message text
     * @param cause The cause of the exception
     */
    public TransferServletException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
