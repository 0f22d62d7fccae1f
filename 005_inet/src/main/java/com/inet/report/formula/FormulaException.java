package com.inet.report.formula;

import com.inet.report.FormulaField;
import com.inet.report.ReportException;
import com.inet.report.i18n.MessageBundle;
import com.inet.report.i18n.ReportErrorCode;

/**
 * Special exceptions to denote where something went wrong. This exception will offer an additional information of the
 * line ( {@link #getRow()}) and column ({@link #getColumn()} ).
 */
public class FormulaException extends ReportException {

    private SourceLocation errorPosition;

    private String contextName;

    private int contextKind;

    /**
     * Create a FormulaException with given message. Only use this exception if you needed to modify the columns and row
     * after the constructor is called.
     *
     * @param msg error message
     * @param errorCode defined error code
     */
    protected FormulaException( String msg, int errorCode )
    {
        super( msg, errorCode );
    }

    /**
     * Create a FormulaException for given problem region.
     *
     * @param msg error message
     * @param errorCode defined error code
     * @param errorLocation the location of the error
     */
    public FormulaException( String msg, int errorCode, SourceLocation errorLocation )
    {
        super( msg, errorCode );
        this.errorPosition = errorLocation;
    }

    /**
     * Create a FormulaException for given problem region.
     *
     * @param e the original exception (that exception will be saved as initCause).
     * @param errorLocation the location of the error
     */
    public FormulaException( ReportException e, SourceLocation errorLocation )
    {
        super( e.getMessage(), e.getErrorCode() );
        super.initCause( e );
        this.errorPosition = errorLocation;
    }

    /**
     * API that group the name, id and position creation information together.
     *
     * @param error what is wrong
     * @param errorLocation the region that denote the error - can be null
     * @param parameters these can be used in the exception.
     * @return an exception with the parameters embedded
     * @see ReportErrorCode
     */
    public static FormulaException create( ReportErrorCode error, SourceLocation errorLocation, Object... parameters )
    {
        // The enum constant name is the message key in the bundle.
        String message = error.name();
        int errorId = error.getErrorCodeNumber();

        String msg = MessageBundle.getMsg( message, parameters );
        // The location is set on the field directly, so the protected constructor is used without
        // a position.
        FormulaException t = new FormulaException( msg, errorId );
        t.errorPosition = errorLocation;
        return t;
    }

    /**
     * Return the start row of this exception.
     *
     * @return the row or -1 if it is a global error
     */
    public int getRow()
    {
        // A null position marks a global error, reported as -1 by all four position getters.
        if( errorPosition != null )
            return errorPosition.getRow();
        return -1;
    }

    /**
     * Return the start column of this exception.
     *
     * @return the column or -1 if it is a global error
     */
    public int getColumn()
    {
        if( errorPosition != null )
            return errorPosition.getColumn();
        return -1;
    }

    /**
     * Return the end row of this exception.
     *
     * @return the row or -1 if it is a global error
     */
    public int getEndRow()
    {
        if( errorPosition != null )
            return errorPosition.getEndRow();
        return -1;
    }

    /**
     * Return the end column of this exception.
     *
     * @return the column or -1 if it is a global error
     */
    public int getEndColumn()
    {
        if( errorPosition != null )
            return errorPosition.getEndColumn();
        return -1;
    }

    /**
     * Set the position of the error.
     *
     * @param location the location or null if no position can be defined.
     */
    public void setPosition( SourceLocation location )
    {
        // The hook runs before the old position is replaced, so subclasses can still read it.
        beforePositionChange();
        this.errorPosition = location;
    }

    /**
     * Callback for classes extending this class.
     */
    protected void beforePositionChange()
    {
        // do nothing by default
    }

    @Override
    public String getMessage()
    {
        // Without a context name the base message is returned unchanged.
        if( contextName != null )
        {
            StringBuilder sb = new StringBuilder();
            sb.append( MessageBundle.getMsg( ( contextKind == 0 ) ? "InFormula" : "InFunction", super.getMessage(), contextName ) );
            if( errorPosition != null )
            {
                sb.append( ", " );
                // Stored positions are 0-based; the message shows them 1-based, so row 0, column 4
                // reads as 1 and 5.
                sb.append( MessageBundle.getMsg( "FormulaError.Position", errorPosition.getRow() + 1, errorPosition.getColumn() + 1 ) );
            }
            return sb.toString();
        }
        return super.getMessage();
    }

    /**
     * Store the context of the exception.
     *
     * @param obj the context
     */
    public void setContextFrom( NamedFormula obj )
    {
        // A formula without a name leaves any earlier context untouched.
        if( obj != null && obj.getName() != null )
        {
            contextName = obj.getName();
            // Kind 0 selects the "InFormula" message, any other named formula the "InFunction"
            // message.
            contextKind = ( obj instanceof FormulaField ) ? 0 : 1;
        }
    }

    /**
     * Store the context name as a fallback.
     *
     * @param name the context
     */
    public void setContextNameIfAbsent( String name )
    {
        // An already stored context, for example from setContextFrom, is never overwritten.
        if( contextName == null )
            contextName = name;
    }

    /**
     * @return the contextName
     */
    public String getContextName()
    {
        return contextName;
    }
}
