package com.inet.report.formula.ast;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourcePosition;
import com.inet.report.i18n.Msg;
import com.inet.report.i18n.ReportErrorCode;

/**
 * An {@link ErrorCodeException} extends {@link FormulaException} and uses an {@link ReportErrorCode} to set the error message
 * and the error number
 */
public class ErrorCodeException extends FormulaException {
    
    /**
     * Private, so every instance comes from create and always has a position.
     */
    private ErrorCodeException( String message, int errorcode ) {
        super( message, errorcode );
    }
    
    /**
     * Creates an {@link ErrorCodeException}
     * @param errorCode the {@link ReportErrorCode} for the {@link FormulaException}
     * @param position the {@link SourcePosition} of the exception
     * @param params the parameters of the {@link ReportErrorCode}
     * @return the {@link ErrorCodeException}
     */
    public static ErrorCodeException create( ReportErrorCode errorCode, SourcePosition position, Object... params ) {
        // The enum constant's name is the message key, and params are formatted into that message.
        // The error number comes from the same constant.
        String messageKey = errorCode.name();
        int errorCodeNumber = errorCode.getErrorCodeNumber();
        String msg = Msg.getMsg(messageKey, params);
        ErrorCodeException exc = new ErrorCodeException( msg, errorCodeNumber );
        exc.setPosition( position );
        return exc;
    }

}
