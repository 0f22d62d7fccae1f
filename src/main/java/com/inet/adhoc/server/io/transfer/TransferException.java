/*
 * Checked exception that carries a user locale and an error code; getMessage looks the text up
 * through Msg in that locale on every call instead of storing it at construction.
 */
package com.inet.adhoc.server.io.transfer;

import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.i18n.Msg;

import java.util.Locale;

public class TransferException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Kept in its own field and returned by the overridden getCause, because no constructor passes
     * it to the superclass.
     */
    private final Throwable cause;

    private final Locale locale;

    private final ErrorCodes errorCode;

    public TransferException( Locale locale, ErrorCodes errorCode ) {
        this.locale = locale;
        this.errorCode = errorCode;
        cause = null;
    }

    public TransferException( Throwable cause, Locale locale, ErrorCodes errorCode ) {
        this.cause = cause;

        this.locale = locale;
        this.errorCode = errorCode;
    }

    public TransferException( Throwable cause, Locale locale, ErrorCodes errorCode, Object... msgArgs ) {
        this.cause = cause;

        this.locale = locale;
        this.errorCode = errorCode;
    }

    @Override
    public String getMessage() {
        return Msg.getMsg( locale, errorCode.getI18nKey() );
    }

    @Override
    public Throwable getCause() {
        return cause;
    }

    public ErrorCodes getErrorCode() {
        return errorCode;
    }
}
