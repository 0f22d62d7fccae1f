/*
 * Builds a FormulaException whose message LocalizedMessages looks up by the ErrorCode's name and
 * parameters, carrying that code's number and the given source position.
 */
package com.inet.report.formula;

import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.LocalizedMessages;

public class ErrorFactory extends FormulaException
{

    private static final long serialVersionUID = 5862388714557697770L;

    private ErrorFactory(String message, int errorCode)
    {
        super(message, errorCode);
    }

    /**
     * The constructor is private, so this factory is the only way to obtain an instance.
     */
    public static ErrorFactory create2(ErrorCode errorCode, SourceSpan position, Object... parameter)
    {
        String codename = errorCode.name();
        int errCode = errorCode.getErrorCodeNumber();
        String message = LocalizedMessages.getMsg(codename, parameter);
        ErrorFactory error = new ErrorFactory(message, errCode);
        error.setPosition(position);
        return error;
    }

}
