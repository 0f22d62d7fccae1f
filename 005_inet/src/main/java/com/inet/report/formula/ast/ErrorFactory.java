package com.inet.report.formula.ast;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourceLocation;
import com.inet.report.i18n.Msg;
import com.inet.report.i18n.ReportErrorCode;

/**
 * Factory to create {@link FormulaException} that sets a source position.
 */
public class ErrorFactory extends FormulaException
{

    private ErrorFactory( String message, int errorCode )
    {
        // The constructor is private; instances come only from createFormulaError().
        super( message, errorCode );
    }

    /**
     * Create a new {@link FormulaException} that has a position already set.
     *
     * @param code
     *            the error code
     * @param location
     *            the source location of the error
     * @param args
     *            optional error message arguments (prompt names, function names...)
     * @return a {@link FormulaException}, never null
     */
    public static ErrorFactory createFormulaError( ReportErrorCode code, SourceLocation location, Object... args )
    {
        int errorNumber = code.getErrorCodeNumber();
        // The enum constant name is the message resource key; the message arguments are formatted
        // into it.
        String msgResource = code.name();

        String errMsg = Msg.getMsg( msgResource, args );

        ErrorFactory error = new ErrorFactory( errMsg, errorNumber );
        // The position is set before returning, so callers receive an error that already points at
        // the source.
        error.setPosition( location );
        return error;
    }

}
