package com.inet.http;

import com.inet.annotations.InternalApi;
import com.inet.lib.util.StringFunctions;

/**
 * Exceptions of this class will be shown to the client by creating simple HTML code.
 *
 */
@InternalApi
public class ClientMessageException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * Create an exception that display the message in the client context only. The message will encoded with
     * {@link StringFunctions#encodeHTML(String, boolean)}.
     *
     * @param message
     *            the message
     */
    public ClientMessageException( String message )
    {
        this( message, false );
    }

    /**
     * Create an exception that display the message in the client context only.
     *
     * @param message
     *            the message
     * @param withHTMLTags
     *            true, if the message is a HTML text, false if the message should encoded with
     *            {@link StringFunctions#encodeHTML(String, boolean)}.
     */
    public ClientMessageException( String message, boolean withHTMLTags )
    {
        // Plain messages are HTML encoded here, so the exception message already holds the encoded
        // text rather than the caller's original.
        super( withHTMLTags ? message : StringFunctions.encodeHTML( message, false ) );
    }
}
