/*
 * Checked exception holding a locale, an ErrorCodes value and an optional cause. Its message is
 * looked up again on each getMessage call from the error code's i18n key in the stored locale.
 */
package com.inet.adhoc.server.io.transfer;

import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.i18n.Msg;

import java.util.Locale;

public class TransferException extends Exception {


    /**
     * Kept in a separate field and returned by the overridden getCause; none of the constructors
     * pass it to Exception's constructor.
     */
    final private Throwable cause;

    final private Locale locale;

    final private ErrorCodes errorCode;

    public TransferException(Locale locale, ErrorCodes errorCode) {
		this.locale = locale;
		this.errorCode = errorCode;
		cause = null;
    }

	public TransferException( Throwable e, Locale locale, ErrorCodes errorCode ) {
		cause = e;
        this.locale = locale;
		this.errorCode = errorCode;
	}


    public TransferException(Throwable e, Locale locale, ErrorCodes errorCode, Object... args) {
		cause = e;
		this.locale = locale;
		this.errorCode = errorCode;
	}

    /**
     * Exception's own message is never set by these constructors, so this lookup is the only
     * message text.
     */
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
