package com.inet.report.formula.ast;

import com.inet.report.formula.FormulaEnvironment;
import com.inet.report.formula.FormulaException;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;

/**
 * An exception to signal errors while evaluating formulas. The class provides
 * handling for error codes and the position in the failed formula.
 *
 */
public class CodedFormulaException extends FormulaException {

    /**
     * Instances come only from create, so every exception carries a code and position.
     */
    private CodedFormulaException( String message, int errorCode ) {
        super( message, errorCode );
    }

    /**
     * Create a new exception with a code, position and message arguments.
     *
     * @param errorCode the error code to create a formula exception from
     * @param position the position in the formula
     * @param args formatting arguments for the error
     * @return the exception
     */
    public static CodedFormulaException create( ErrorCode errorCode, FormulaEnvironment position, Object... args ) {
        String codeName = errorCode.name();
        int code = errorCode.getErrorCodeNumber();
        String message;
        message = Msg.getMsg( codeName, args );
        CodedFormulaException fe = new CodedFormulaException( message, code );
        fe.setPosition( position );
        return fe;
    }
}
