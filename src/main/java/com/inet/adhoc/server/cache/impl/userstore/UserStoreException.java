package com.inet.adhoc.server.cache.impl.userstore;

import com.inet.adhoc.base.i18n.ErrorCodes;

/**
 *
 * Exception that is thrown if an error occurs during access to the user store.
 */
public class UserStoreException extends Exception
{
    /**
     * False marks a warning that can happen in normal operation; the constructor that takes a
     * cause always sets true.
     */
    private final boolean error;

    private final ErrorCodes errorCode;

    private final Object[] params;

    /**
     * New storage exception with an error code.
     *
     * @param errorCode the errorCode
     * @param error that this error is an error. False means the error is a warning that can happen on normal operation.
     * @param params the parameters for the error code
     */
    public UserStoreException( ErrorCodes errorCode, boolean error, Object... params )
    {
        // The message is the i18n key, not readable text, so callers format it with getParams().
        super( errorCode.getI18nKey() );
        this.errorCode = errorCode;
        this.error = error;
        this.params = params;
    }

    /**
     * Create an UserStoreException from an exception.
     *
     * @param errorCode the error code
     * @param cause the exception
     * @param params the parameters for the error code
     */
    public UserStoreException( ErrorCodes errorCode, Throwable cause, Object... params )
    {
        super( errorCode.getI18nKey(), cause );
        this.errorCode = errorCode;
        this.params = params;
        // A wrapped cause is always treated as a real error, never as a warning.
        this.error = true;
    }

    /**
     * Check if this error is really an error or only a warning.
     *
     * @return true if this error is an error.
     */
    public boolean isError()
    {
        return error;
    }

    /**
     * Get the errorCode.
     *
     * @return the errorCode
     */
    public ErrorCodes getErrorCode()
    {
        return errorCode;
    }

    /**
     * Get the parameters.
     *
     * @return the parameters
     */
    public Object[] getParams()
    {
        // The array is returned as passed, so it is empty when no parameters were given.
        return params;
    }

}
