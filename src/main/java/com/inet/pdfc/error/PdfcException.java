package com.inet.pdfc.error;

import com.inet.annotations.PublicApi;
import com.inet.error.BaseException;
import com.inet.error.ErrorCode;
import com.inet.error.HasErrorCode;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A PDF-Compare specific exception, which is triggered due to recurring errors
 *
 */
@PublicApi
public class PdfcException extends BaseException {

    /**
     * Creates a new instance of <code>PdfcException</code> without a detail message.
     *
     * @param errorCode the error code
     * @param parameters information to specify the exception e.g. filename
     */
    protected PdfcException(@Nonnull ErrorCode errorCode, @Nullable Object... parameters) {
        super(errorCode, null, parameters);
    }

    /**
     * Creates a new instance of <code>PdfcException</code> with a detail message.
     *
     * @param errorCode the error code
     * @param cause the cause of the Exception
     * @param parameters information to specify the exception e.g. filename
     */
    protected PdfcException(@Nonnull ErrorCode errorCode, @Nullable Throwable cause, @Nullable Object... parameters) {
        super(errorCode, cause, parameters);
    }

    /**
     * Creates a new instance of <code>PdfcException</code> with a cause and the general error code.
     *
     * @param cause the cause of the Exception
     */
    protected PdfcException(@Nullable Throwable cause) {
        // The argument order differs from the other constructors: cause first, then the code.
        super(cause, PdfcErrorCode.generalError);
    }

    /**
     * Creates a new instance of <code>PdfcException</code> with a detail message.
     *
     * @param errorCode the error code
     * @param parameters information to specify the exception e.g. filename
     * @return a new instane of PdfcException
     */
    public static PdfcException create(@Nonnull ErrorCode errorCode, @Nullable Object... parameters) {
        return new PdfcException(errorCode, parameters);
    }

    /**
     * Creates a new instance of <code>PdfcException</code> with a detail message.
     *
     * @param errorCode the error code
     * @param cause the cause of the Exception
     * @param parameters information to specify the exception e.g. filename
     * @return a new instane of PdfcException
     */
    public static PdfcException create(@Nonnull ErrorCode errorCode, @Nullable Throwable cause, @Nullable Object... parameters) {
        // An existing PdfcException is returned as is, dropping the given code and parameters.
        if (cause instanceof PdfcException) {
            return (PdfcException)cause;
        }
        // Another exception with its own code is wrapped under generalError, and the given code
        // and parameters are ignored.
        if (cause instanceof HasErrorCode) {
            return new PdfcException(cause);
        }
        return new PdfcException(errorCode, cause, parameters);
    }

    /**
     * Creates a new instance of <code>PdfcException</code> with a cause and the general error code.
     *
     * @param cause the cause of the Exception
     * @return a new instane of PdfcException
     */
    public static PdfcException create(@Nullable Throwable cause) {
        // Returns the same instance rather than wrapping a PdfcException again.
        if (cause instanceof PdfcException) {
            return (PdfcException)cause;
        }
        return new PdfcException(cause);
    }
}
