package com.inet.report.formula;

import com.inet.report.FormulaField;
import com.inet.report.ReportException;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;

/**
 * Exception thrown during execution of the formula evaluator. It can carry the position in the
 * formula and the name of the formula or function where the error occurred.
 *
 * @see ReportException
 */
public class FormulaException extends ReportException {
    /**
     * Fixed serial version, so serialized instances stay compatible while the field layout keeps
     * its meaning.
     */
    private static final long serialVersionUID = -4136839877567763370L;

    /**
     * Values for fmType; any type other than TYPE_FORMULA is reported with the "InFunction"
     * message.
     */
    private static final int TYPE_FORMULA = 0, TYPE_FUNCTION = 1;

    /**
     * Null means no position is known; the getters then return -1 for every coordinate.
     */
    private Position position;
    /**
     * Null until a formula or function name is attached; while null, getMessage and toString fall
     * back to the plain exception text.
     */
    private String fmName;
    private int fmType;

    /**
     * Creates a new FormulaException with an error code and a message.
     *
     * @param message The error message
     * @param errorCode The error code
     */
    protected FormulaException( String message, int errorCode ) {
        // Leaves position and name unset; create() and the setters fill them in afterwards.
        super( message, errorCode );
    }

    /**
     * Constructor for usage outside the formula evaluator. Creates a new FormulaException with
     * an error code, a message and a position.
     *
     * @param message The error message
     * @param errorCode The error code
     * @param position The position
     * @see com.inet.report.formula.FormulaException#FormulaException(String, int)
     */
    public FormulaException( String message, int errorCode, Position position ) {
        super( message, errorCode );
        this.position = position;
    }

    /**
     * Cast a {@link ReportException} to a {@link FormulaException} and add an position.
     *
     * @param e the exception to cast.
     * @param pos The position to set.
     */
    public FormulaException( ReportException e, Position pos ) {
        // Copies only message and error code; the original exception is kept as the cause so its
        // stack trace is not lost.
        super( e.getMessage(), e.getErrorCode() );
        this.setCause( e );
        this.position = pos;
    }

    /**
     * Erstellt eine neue FormulaException. Die Meldung wird über eine Message-Id aus einer
     * ErrorCode-Enumeration bezogen. Gegebenenfalls können zusätzlich Parameter übergeben
     * werden.
     *
     * @param ec ErrorCode
     * @param pos Position, in der die Exception geworfen wurde. Kann null sein. Die
     *            Position kann auch nachträglich über {@link #setPosition(Position)}
     *            gesetzt werden.
     * @param params optionales Parameter-Array für die Message
     * @return neu erstellte FormulaException
     */
    public static FormulaException create( ErrorCode ec, Position pos, Object... params ) {
        // The enum constant name is the message key, so renaming a constant changes which text Msg
        // returns.
        String id = ec.name();
        int errCode = ec.getErrorCodeNumber();
        String message = Msg.getMsg( id, params );
        FormulaException fEx = new FormulaException( message, errCode );
        // Set directly rather than through setPosition, so the resetPosition hook is not called
        // during construction.
        fEx.position = pos;
        return fEx;
    }

    /**
     * Zeile in der Formelfeld-Formel.
     *
     * @return line of position
     */
    public int getRow() {
        // -1 marks "no position"; real lines start at 0.
        if( position != null ) {
            return position.getLine();
        }
        return -1;
    }

    /**
     * Spalte in der Formelfeld-Formel.
     *
     * @return column of position
     */
    public int getColumn() {
        if( position != null ) {
            return position.getColumn();
        }
        return -1;
    }

    /**
     * End-Zeile in der Formelfeld-Formel.
     *
     * @return endLine of position
     */
    public int getEndRow() {
        if( position != null ) {
            return position.getEndLine();
        }
        return -1;
    }

    /**
     * End-Spalte in der Formelfeld-Formel.
     *
     * @return endColumn of position
     */
    public int getEndColumn() {
        if( position != null ) {
            return position.getEndColumn();
        }
        return -1;
    }

    /**
     * @return startIndex of position
     */
    public int getStartIndex() {
        if( position != null ) {
            return position.getStartIndex();
        }
        return -1;
    }

    /**
     * @return length of position
     */
    public int getLength() {
        if( position != null ) {
            return position.getLength();
        }
        return -1;
    }

    /**
     * Erweiterung für bessere Darstellung.
     *
     * @return the message of the exception
     */
    @Override
    public String getMessage() {
        // Only with a known name is the message expanded to say where the error happened;
        // otherwise the text is left unchanged.
        if( fmName != null ) {
            StringBuilder stringToAppend = new StringBuilder();
            // The base toString, not getMessage, is wrapped here; calling this class's getMessage
            // would recurse back into this method.
            stringToAppend.append( Msg.getMsg( ( fmType == TYPE_FORMULA ? "InFormula" : "InFunction" ),
                super.toString(), fmName ) );

            if( position != null ) {
                stringToAppend.append( ", " );
                // Positions are stored 0-based but shown 1-based, so line 0, column 4 is shown as
                // 1, 5.
                stringToAppend.append( Msg.getMsg( "FormulaError.Position", position.getLine() + 1,
                    position.getColumn() + 1 ) );
            }

            return stringToAppend.toString();
        }
        return super.getMessage();
    }

    /**
     * Writes a string representation of the object.
     *
     * @return Complete informations as string
     */
    @Override
    public String toString() {
        // With a name set, the base text comes first and the location sentence follows it.
        if( fmName != null ) {
            StringBuilder returnStringBuf = new StringBuilder( super.toString() );
            returnStringBuf.append( Msg.getMsg( ( fmType == TYPE_FORMULA ? "InFormula" : "InFunction" ),
                super.toString(), fmName ) );
            return returnStringBuf.toString();
        }

        return super.toString();
    }

    /**
     * set the formula currently evaluated.
     *
     * @param evaluator the evaluator
     */
    public void setFormulaField( IFormulaRunner evaluator ) {
        if( evaluator != null ) {
            // A null evaluator is ignored, so callers can pass whatever runner they have without
            // checking it.
            setFormulaField( evaluator.getCurrentFmField() );
        }
    }

    /**
     * sets the formula currently evaluated.
     *
     * @param field the evaluated formula
     */
    public void setFormulaField( IFormulaData field ) {
        // A nameless field is ignored, so an earlier, more useful name is never replaced by null.
        if( field == null || field.getName() == null ) {
            return;
        }
        this.fmName = field.getName();
        // Any IFormulaData that is not a FormulaField is labelled a function.
        this.fmType = field instanceof FormulaField ? TYPE_FORMULA : TYPE_FUNCTION;
    }

    /**
     * Set the name of the current formula field or -function to get an exact description of
     * the location where the error occurred. If the name of a current formula has already
     * been set, its name remains unchanged. Therefore the most specific formula (or
     * function) details are stored.
     *
     * @param name The name of the formula field (without @).
     */
    public void setFormulaName( String name ) {
        // The first name wins: as the exception passes outward through nested calls, the innermost
        // formula name is kept.
        if( this.fmName == null ) {
            this.fmName = name;
        }
    }

    /**
     * Set the position. The position is relative to the formula.
     *
     * @param position the position in the formula.
     */
    public void setPosition( Position position ) {
        // The hook runs first, so a subclass can drop data derived from the old position before
        // the new one is set.
        resetPosition();
        this.position = position;
    }

    /**
     * Get the position. The position is relative to the formula.
     *
     * @return the position
     */
    public Position getPosition() {
        return position;
    }

    /**
     * Hook called before a new position is set. Does nothing by default.
     */
    protected void resetPosition() {
    }

    /**
     * liefert den Namen der Formel, die den Fehler verursacht hat
     *
     * @return the name of the formula that caused the error.
     * @see FormulaException#setFormulaName(String)
     */
    public String getCausingFormulaName() {
        return fmName;
    }
}
