package com.inet.report.formula.ast;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.Position;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;

/**
 * formula evaluate to null by now.
 *
 */

public class FormulaNullException extends FormulaException
{
    private static final long serialVersionUID = 5862388714557697770L;

    /**
     * Create this exception.
     * 
     * @param msg a detailed error according to the error code.
     * @param errorCode the error code.
     */
    private FormulaNullException( String msg, int errorCode )
    {
        super( msg, errorCode );
    }

    /**
     * Creates a FormulaNullException for the given error Code and position with additional parameters
     * 
     * @param errorCode used by this exception
     * @param position of this exception
     * @param params The parameters send to the resource bundle
     * @return FormulaNullException
     */
    public static FormulaNullException create( ErrorCode errorCode, Position position, Object... params )
    {
        // The enum name selects the message text and the numeric code is stored separately, so
        // both stay tied to the same ErrorCode.
        String id = errorCode.name();
        int number = errorCode.getErrorCodeNumber();
        String msg = Msg.getMsg( id, params );
        FormulaNullException e = new FormulaNullException( msg, number );
        // The position is set after construction because the private constructor accepts only the
        // message and the code.
        e.setPosition( position );
        return e;
    }

}
