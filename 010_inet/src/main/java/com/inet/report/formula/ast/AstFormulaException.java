/*
 * Builds formula exceptions whose text comes from Msg for a given ErrorCode. Each carries that
 * code's number and the source position of the failing node.
 */
package com.inet.report.formula.ast;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;

/**
 * Formula exception for AST nodes with a localized message built from an error code.
 */

public class AstFormulaException extends FormulaException 
{
    private AstFormulaException( String msg, int errorCode ) {
        super(msg, errorCode);
    }
    
    public static AstFormulaException create(ErrorCode code, FormulaPosition position, Object... params)
    {
        String msg = Msg.getMsg(code.name(), params);
        int errorNumber = code.getErrorCodeNumber();
        AstFormulaException ex = new AstFormulaException(msg, errorNumber);
        // The position is set after construction because the private constructor only takes the
        // message and the number.
        ex.setPosition( position );
        return ex;
    }
}
