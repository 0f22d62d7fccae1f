package com.inet.report.formula.parser;

import com.inet.report.ReportException;
import com.inet.report.formula.FormulaException;
import com.inet.report.i18n.Msg;
import com.inet.report.i18n.ReportErrorCode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *
 * Parser related exception.
 *
 */
public class FormulaParserException extends FormulaException implements Iterable<ReportException> {

    /**
     * When true, the error area collapses to a zero-length marker at the token's start.
     */
    private boolean insertMarker = false;

    /**
     * This keeps the message without the line and column suffix, so re-wrapping with a new token
     * does not append the position twice.
     */
    private String rawMessage;

    private ArrayList<ReportException> innerExceptions;

    private Token token;

    private FormulaParserException( String formula, int ccNumber, Token t, boolean insert ) {

        // Row and column are shown 1-based. For example, a token at row 0, column 4 gives "Line:1
        // Column:5".
        super( formula + ( t != null ? " " + "Line:" + (t.getRow() + 1) + " " + "Column:" + (t.getColumn() + 1) : "" ),
            ccNumber );

        token = t;
        insertMarker = insert;
        rawMessage = formula;
    }

    /**
     *
     * Creates a FormulaParserException based on ReportErrorCode enumeration and provided message parameters.
     *
     * @param ccode  report error code for this exception
     * @param insert replace token with marker if true
     * @param token  at which this exception occurs
     * @param msg    parameters.
     * @return new instance of FormulaParserException
     */
    public static FormulaParserException create( ReportErrorCode ccode, boolean insert, Token token, Object... msg ) {

        String formula = Msg.getMsg( ccode.name(), msg );
        int ccNumber = ccode.getErrorCodeNumber();

        FormulaParserException fpe = new FormulaParserException( formula, ccNumber, token, insert );

        return fpe;
    }

    /**
     * Creates new instance of FormulaParserException based on a given ReportException and Token.
     * @param ex ReportException
     * @param t Token
     * @return new instance of FormulaParserException
     */
    public static FormulaParserException create( ReportException ex, Token t ) {

        // A parser exception that already has a token is returned unchanged. Only a tokenless one
        // is rebuilt with t, keeping the original as its cause.
        if( ex instanceof FormulaParserException ) {
            FormulaParserException fpe = (FormulaParserException)ex;
            if( fpe.getToken() == null ) {
                fpe = new FormulaParserException( fpe.rawMessage, fpe.getErrorCode(), t, fpe.insertMarker );
                fpe.initCause( ex );
            }
            return fpe;
        }

        int ecNumber = ex.getErrorCode();
        if( ecNumber == 0 ) {
            return FormulaParserException.create( ex.getMessage(), false, t, 0 );
        }

        return FormulaParserException.create( ex.getMessage(), false, t, ecNumber );
    }

    /**
     * Creates new instance of FormulaParserException based on a given message and Token.
     * @param formula message to be displayed.
     * @param insert replace token with marker if true
     * @param t Token
     * @param ecNumber error number.
     * @return new instance of FormulaParserException
     */
    public static FormulaParserException create( String formula, boolean insert, Token t, int ecNumber ) {
        String infoString = "";

        if( t != null ) {
            // This suffix shows the 0-based row and column, unlike the 1-based suffix the
            // constructor adds. The final message can therefore contain both forms.
            infoString += " Token:" + t.getText() + " Line:" + t.getRow() + " Col:" + t.getColumn() + " starts at char nr.:" + t.getStartIndex();
            formula += infoString;
        }

        FormulaParserException fpe = new FormulaParserException( formula, ecNumber, t, insert );

        return fpe;
    }

    /**
     * Adds FormulaException to the list of exceptions
     *
     * @param ex exception.
     */
    public void addRecoverableException( ReportException ex ) {

        if( ex != null ) {
            // The list is created lazily on the first non-null add. Null exceptions are ignored.
            if( innerExceptions == null ) {
                innerExceptions = new ArrayList<>();
            }
            innerExceptions.add( ex );
        }
    }

    /**
     * Adds list of FormulaException to the list of exceptions
     *
     * @param exList list of exceptions.
     */
    public void addRecoverableExceptionList( List<ReportException> exList ) {

        // Null or empty lists leave the inner list uncreated.
        if( exList != null && exList.size() > 0 ) {
            if( innerExceptions == null ) {
                innerExceptions = new ArrayList<>();
            }
            innerExceptions.addAll( exList );
        }
    }

    /**
     * Returns count of inner exceptions
     *
     * @return inner nested exception count
     */
    public int countInnerExceptions() {
        if( innerExceptions != null ) {
            return innerExceptions.size();
        }

        return 0;
    }

    /**
     * @return the iterator of the inner exceptions
     */
    @Override
    public Iterator<ReportException> iterator() {
        // This never returns null. With no inner exceptions it returns an empty iterator.
        if( innerExceptions != null ) {
            return innerExceptions.iterator();
        }

        //Returning empty list
        ArrayList<ReportException> emptyList = new ArrayList<ReportException>();
        return emptyList.iterator();
    }

    /**
     * Returns Token at which this exception occurs
     *
     * @return Token
     */
    public Token getToken() {
        return token;
    }

    /**
     * Sets Token for this exception
     *
     * @param token the token at which this exception occurs
     */
    public void setToken( Token token ) {
        this.token = token;
    }

    /**
     * Gets the starting row at which the syntax error occurred.
     *
     * @return the row position, starting at 0.
     * @see #getColumn()
     */
    @Override
    public int getRow() {
        // The token's position takes precedence over the one stored in the superclass.
        return token != null ? token.getPosition().getLine() : super.getRow();
    }

    /**
     * Gets the starting column at which the syntax error occurred.
     *
     * @return the column position, starting at 0.
     * @see #getRow()
     */
    @Override
    public int getColumn() {
        return token != null ? token.getPosition().getColumn() : super.getColumn();
    }

    /**
     * Gets the row <b>at the end</b> of the area that corresponds to this Exception. If a marker is inserted this is
     * the starting row of the {@link Token}.
     *
     * @return the ending row position, starting at 0.
     * @see #getEndColumn()
     */
    @Override
    public int getEndRow() {
        if( token != null ) {
            // With a marker, the end equals the token start and getLength() returns 0, giving a
            // zero-width area.
            return insertMarker ? token.getRow() : token.getPosition().getEndLine();
        }
        return super.getEndRow();
    }

    /**
     * Gets the column <b>at the end</b> of the area that corresponds to this Exception. If a marker is inserted this
     * is the starting column of the {@link Token}.
     *
     * @return the ending column position, starting at 0.
     * @see #getEndRow()
     */
    @Override
    public int getEndColumn() {
        if( token != null ) {
            return insertMarker ? token.getColumn() : token.getPosition().getEndColumn();
        }
        return super.getEndColumn();
    }

    /**
     * Gets the character position at which the syntax error occurred.
     *
     * @return the position, starting at 0.
     * @see #getLength()
     */
    @Override
    public int getStartIndex() {
        return token != null ? token.getStartIndex() : super.getStartIndex();
    }

    /**
     * Returns an advice how long the marked area should be that shows the position at which the syntax error occurred.
     * <p>
     * Consumer can still use his own length to highlight the error are. This is just an advice.
     *
     * @return the length.
     * @see #getColumn()
     */
    @Override
    public int getLength() {
        return token != null ? insertMarker ? 0 : token.getLength() : super.getLength();
    }

    /**
     * Drops the reference to the token.
     */
    @Override
    protected void releaseReferences() {
        // After this the position getters fall back to the superclass values.
        token = null;
    }

}
