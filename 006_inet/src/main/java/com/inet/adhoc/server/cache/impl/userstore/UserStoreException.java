package com.inet.adhoc.server.cache.impl.userstore;

import com.inet.adhoc.base.i18n.ErrorCodes;

/**
 * Exception if user store has an problem
 */
public class UserStoreException extends Exception {

    /**
     * error if this flag is true, else it is an warning
     */
    private final boolean error;

    /**
     * The code is required: every constructor dereferences it for the message key, so passing null
     * fails with a NullPointerException before the exception is built.
     */
    private final ErrorCodes errorCode;

    /**
     * Kept as passed, without copying; getParams hands out this same array, and it is an empty
     * array when no params are given.
     */
    private final Object[] params;

    /**
     * The constructor for warnings.
     * @param errorCode err code
     * @param error error if this flag is true, else it is an warning
     * @param params params
     */
    public UserStoreException( ErrorCodes errorCode, boolean error, Object... params ) {
        super( errorCode.getI18nKey() );
        this.errorCode = errorCode;
        this.error = error;
        this.params = params;
    }

    /**
     * The constructor for errors.
     * @param errorCode err code
     * @param t the cause
     * @param params params
     */
    public UserStoreException( ErrorCodes errorCode, final Throwable t, Object... params ) {
        super( errorCode.getI18nKey(), t );
        this.errorCode = errorCode;
        this.params = params;
        // Any exception built with a cause always counts as an error; only the other constructor
        // can produce a warning.
        error = true;
    }

    /**
     * @return if this flag is true, this is an error, else it is an warning
     */
    public boolean isError() {
        return error;
    }

    /**
     * @return the error code of this exception
     */
    public ErrorCodes getErrorCode() {
        return errorCode;
    }

    /**
     * @return the parameters for these exceptions
     */
    public Object[] getParams() {
        return params;
    }
}
