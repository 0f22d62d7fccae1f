package com.inet.report.formula;

import com.inet.report.FormulaField;
import com.inet.report.ReportException;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.LocalizedMessages;

/**
 * This is a Formula exception. It is typically thrown by the compiler.
 * <p>
 * The FormulaException (compile and runtime) can carry position information. The Exception provides Information,
 * where the offending part of the formula is located.
 */
public class FormulaException extends ReportException {

    private static final long serialVersionUID = -4136839877567763370L;

    /**
     * Selects the "InFormula" message key. It is the default, since causeType starts at 0.
     */
    private static final int  TYPE_FORMULA     = 0;

    /**
     * Selects the "InFunction" message key.
     */
    private static final int  TYPE_FUNCTION    = 1;

    private int               causeType;

    private String            formulaName;

    private SourceSpan        location         = null;

    /**
     * Creates a new FormulaException with the given message.
     * 
     * @param msg the message of the exception.
     * @param errCode The error code of the exception.
     */
    FormulaException( String msg, int errCode ) {
        super( msg, errCode );
    }

    /**
     * Creates a new FormulaException with the given message.
     * 
     * @param msg the message of the exception.
     * @param errCode Error code of the formula.
     * @param location The location of the error.
     */
    FormulaException( String msg, int errCode, SourceSpan location ) {
        super( msg, errCode );
        this.location = location;
    }

    /**
     * Wraps another exception: copies its message and error code and keeps it as the cause.
     */
    FormulaException( ReportException ce, SourceSpan location ) {
        super( ce.getMessage(), ce.getErrorCode() );
        setCause( ce );
        this.location = location;
    }

    /**
     * The message key is the ErrorCode's name, and args fill its placeholders.
     */
    public static FormulaException create( ErrorCode type, SourceSpan span, Object... args ) {
        String key = type.name();
        int errCode = type.getErrorCodeNumber();
        String msg = LocalizedMessages.getMsg( key, args );
        FormulaException fe = new FormulaException( msg, errCode );
        fe.location = span;
        return fe;
    }

    /**
     * {@inheritDoc}
     */
    public int getRow() {
        // All position getters return -1 when no location is known.
        if( location != null ) {
            return location.getLine();
        } else {
            return -1;
        }
    }

    /**
     * {@inheritDoc}
     */
    public int getColumn() {
        if( location != null ) {
            return location.getColumn();
        } else {
            return -1;
        }
    }

    /**
     * {@inheritDoc}
     */
    public int getEndRow() {
        if( location != null ) {
            return location.getEndLine();
        } else {
            return -1;
        }
    }

    /**
     * {@inheritDoc}
     */
    public int getEndColumn() {
        if( location != null ) {
            return location.getEndColumn();
        } else {
            return -1;
        }
    }

    /**
     * {@inheritDoc}
     */
    public int getStartIndex() {
        if( location != null ) {
            return location.getStartIndex();
        } else {
            return -1;
        }
    }

    /**
     * {@inheritDoc}
     */
    public int getLength() {
        if( location != null ) {
            return location.getLength();
        } else {
            return -1;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMessage() {
        // With a formula name set, the base message is wrapped together with that name. Without
        // one, it is returned unchanged.
        if( formulaName != null ) {
            return LocalizedMessages.getMsg( (causeType == TYPE_FORMULA ? "InFormula" : "InFunction"), super.getMessage(),
                    formulaName ); //$NON-NLS-N$
        } else {
            return super.getMessage();
        }
    }

    /**
     * Set the field where the exception was caused. Does nothing if the context is <code>null</code>.
     * 
     * @param context The evaluation context that offer the field where the exception was caused.
     */
    public void setFormulaField( EvalContext context ) {
        if( context != null ) {
            setFormulaField( context.getFormulaField() );
        }
    }

    /**
     * Set the field where the exception was caused. Does nothing if the field is <code>null</code> or does not have
     * a name.
     * 
     * @param sqlField The field where the exception was caused.
     */
    public void setFormulaField( IFormulaData sqlField ) {
        // Nameless fields are ignored. A FormulaField counts as a formula and any other
        // IFormulaData as a function. Unlike setFormulaName, this overwrites an earlier name.
        if( sqlField != null && sqlField.getName() != null ) {
            formulaName = sqlField.getName();
            causeType = ((sqlField instanceof FormulaField) ? TYPE_FORMULA : TYPE_FUNCTION);
        }
    }

    /**
     * Stores the name of a formula as the cause for a FormulaException, if no name was set before.
     * 
     * @param name The formula's name that caused the exception.
     */
    public void setFormulaName( String name ) {
        // The first name stays. Later calls do not replace it.
        if( formulaName == null ) {
            formulaName = name;
        }
    }

    /**
     * Update the position of this exception. All formula positions will then be outdated.
     * 
     * @param position the new position
     */
    public void setPosition( SourceSpan position ) {
        // clearPosition runs first so subclasses drop their own position data. Otherwise that data
        // could still override the new location in the getters.
        clearPosition();
        this.location = position;
    }

    /**
     * remove all informations about the position
     */
    protected void clearPosition() {
        // nothing;
    }

    /**
     * Returns the string representation of this exception. Name of the field/function is added to the message if
     * present.
     */
    public String toString() {
        if( formulaName != null ) {
            return LocalizedMessages
                    .getMsg( (causeType == TYPE_FORMULA ? "InFormula" : "InFunction"), super.toString(), formulaName ); //$NON-NLS-N$
        } else {
            return super.toString();
        }
    }

    /**
     * Get the name of the formula which was active, when this formula exception was thrown.
     * 
     * @return <code>null</code> if the exception wasn't thrown in the context of a formula.
     */
    public String getCausingFormulaName() {
        return formulaName;
    }
}
