package com.inet.error;

import com.inet.annotations.InternalApi;
import com.inet.lib.util.StringFunctions;

import javax.annotation.Nonnull;

/**
 * Helper class to wrap a checked exception to a error code runtime exception. The current exception will have a user
 * visible message.
 */
@InternalApi
public class WrappedRuntimeException extends RuntimeException implements HasErrorCode
{

    /** The error ode */
    private int errorCode;

    /**
     * Wrap the given exception with an error code to a RuntimeException with a user friendly message.
     * 
     * @param <T> the exception type
     * @param cause the real cause
     */
    public <T extends Throwable & HasErrorCode> WrappedRuntimeException( @Nonnull T cause )
    {
        // The cause already carries a code, so its number is copied unchanged and only the message
        // is made user friendly.
        super( StringFunctions.getUserFriendlyErrorMessage( cause ), cause );
        this.errorCode = cause.getErrorCode();
    }

    /**
     * Add a code to a Runtime exception. If the throwable provides already a code it code is used.
     * <p>
     * The method getMessage() will return the correct message, if the throwable is already coded the original message
     * of the throwable. If the throwable is not coded then a coded message is used.
     * 
     * @param t The throwable that should contain the code
     * @param defaultCode The code if the throwable do not have a code.
     */
    public WrappedRuntimeException( Throwable t, ErrorCode defaultCode )
    {
        // For uncoded throwables the friendly message becomes the parameter of defaultCode's text.
        super( t instanceof HasErrorCode ? t.getMessage()
            : defaultCode.getMsg( StringFunctions.getUserFriendlyErrorMessage( t ) ), t );
        // An existing code on t takes precedence over defaultCode.
        this.errorCode = t instanceof HasErrorCode ? ( (HasErrorCode)t ).getErrorCode()
            : defaultCode.getErrorCodeNumber();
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
