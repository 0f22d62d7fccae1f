package com.inet.error;

import com.inet.annotations.InternalApi;
import com.inet.lib.util.StringFunctions;

import java.text.MessageFormat;
import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * Base exception that contains a code. The code can pass to the client and can display with a better message.
 */
@InternalApi
public class BaseException
    extends Exception
    implements HasErrorCode
{
    /** The error code. */
    private final int errorCode;

    /**
     * Create a new exception with a code.
     * 
     * @param errorCode The error code
     * @param cause     The real exception
     * @param params    The parameters for the error string
     */
    public BaseException( @Nonnull ErrorCode errorCode, Throwable cause, Object... params )
    {
        // The message is resolved once, at construction, from the thread locale current at that
        // moment.
        super( formatMessage( errorCode, params ), cause );
        // A null code gives the number 0, and formatMessage then falls back to listing the
        // parameters, e.g. "[a, b]".
        this.errorCode = errorCode == null ? 0 : errorCode.getErrorCodeNumber();
    }

    /**
     * Create a new exception with a code.
     * 
     * @param errorCode The error code
     * @param msg       Message if the code is not registered
     * @param cause     The real exception
     * @param params    The parameters for the error string
     */
    public BaseException( int errorCode, String msg, Throwable cause, Object... params )
    {
        // A registered number wins over msg: its resource text is used and msg is ignored.
        super( formatMessageForCode( errorCode, msg, params ), cause );
        this.errorCode = errorCode;
    }

    /**
     * Add a code to a Throwable. If the throwable provides already a code it code is used.
     * <p>
     * The method getMessage() will return the correct message, if the throwable is already coded the original message
     * of the throwable. If the throwable is not coded then a coded message is used.
     * 
     * @param t           The throwable that should contain the code
     * @param defaultCode The code if the throwable do not have a code.
     */
    public BaseException( Throwable t, ErrorCode defaultCode )
    {
        // An already coded throwable keeps both its own message and its own code, so wrapping
        // twice does not replace the first code with defaultCode.
        super( t instanceof HasErrorCode ? t.getMessage()
            : defaultCode.getMsg( StringFunctions.getUserFriendlyErrorMessage( t ) ), t );
        this.errorCode = t instanceof HasErrorCode ? ( (HasErrorCode)t ).getErrorCode()
            : defaultCode.getErrorCodeNumber();
    }

    /**
     * Internal create the message of this exceptions. If the code is not null, it will use the message of the code,
     * otherwise it will list the parameters.
     * 
     * @param code The error code
     * @param os   The parameters that must replace inside the error string
     * @return The Error message
     */
    @Nonnull
    private static String formatMessage( ErrorCode code, Object... os )
    {
        if( code != null )
        {
            return code.getMsg( os );
        }
        // Without a code the message is just the parameter array, e.g. params 1 and "x" give "[1,
        // x]".
        return Arrays.toString( os );
    }

    /**
     * Internal create the message of this exceptions. If the code is registered in a enum, it will use the correct
     * language resource, otherwise it will use the provided message.
     * 
     * @param errorCode The error code
     * @param msg       The error message
     * @param os        The parameters that must replace inside the error string
     * @return The Error message
     */
    @Nonnull
    private static String formatMessageForCode( int errorCode, String msg, Object... os )
    {
        ErrorCode code = ErrorCode.valueOf( errorCode );
        if( code != null )
        {
            return code.getMsg( os );
        }
        try
        {
            // If msg is not a valid MessageFormat pattern, the unformatted msg is returned instead
            // of failing the exception construction.
            msg = MessageFormat.format( msg, os );
        }
        catch( Exception e )
        {
            // no formating
        }
        return msg;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getErrorCode()
    {
        return errorCode;
    }
}
