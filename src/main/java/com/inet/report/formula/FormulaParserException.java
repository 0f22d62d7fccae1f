package com.inet.report.formula;

import com.inet.report.ReportException;
import com.inet.report.formula.parser.ParserToken;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.LocalizedMessages;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This is a formula parser exception. It is typically thrown by the formula parser.
 */
public class FormulaParserException extends FormulaException implements Iterable<ReportException> {

    private static final long            serialVersionUID = 152643268470758050L;

    private ParserToken                  token;

    private ArrayList<ReportException>   innerExceptions;

    /**
     * When true, the error spans no characters: it ends where the token starts and its length is
     * 0.
     */
    private boolean                      endAtToken       = false;

    /**
     * Creates a new FormulaParserException with the given message.
     * 
     * @param msg the message of the exception.
     * @param errCode the error code of the exception.
     */
    private FormulaParserException( String msg, int errCode, ParserToken token, boolean endAtToken ) {
        super( msg, errCode );
        this.token = token;
        this.endAtToken = endAtToken;
    }

    /**
     * Appends a 1-based position. A token at row 0, column 4 gives " Line:1 Column:5".
     */
    public static FormulaParserException create( ErrorCode key, boolean endAtToken, ParserToken token, Object... args ) {
        key.name();
        String msg = LocalizedMessages.getMsg( key.name(), args );
        int errCode = key.getErrorCodeNumber();
        if( token != null ) {
            msg += " Line:" + (token.getRow() + 1) + " Column:" + (token.getColumn() + 1); //$NON-NLS-N$
        }
        return new FormulaParserException( msg, errCode, token, endAtToken );
    }

    /**
     * Create a FormulaParserException by wrapping the given exception. The given parameters are used only when the
     * given exception is not a FormulaParserException. If <b>e</b> is a FormulaParserException without token, the
     * message gets marked with column and row info.
     * 
     * @param e an exception, which should be wrapped as
     * @param token a token, where the exception was thrown.
     */
    public static FormulaParserException create( ReportException e, ParserToken token ) {
        // An existing FormulaParserException is returned as it is. The token is applied only if it
        // had none, and token must be non-null in that case.
        if( e instanceof FormulaParserException ) {
            FormulaParserException pe = (FormulaParserException)e;
            if( pe.getToken() == null ) {
                String msgText = pe.msg;
                pe.msg = msgText + " Line:" + (token.getRow() + 1) + " Column:" + (token.getColumn() + 1); //$NON-NLS-N$
                pe.setToken( token );
            }
            return (FormulaParserException)e;
        } else if( e.getErrorCode() == 0 ) {
            return FormulaParserException.create( e.getMessage(), false, token, 0 );
        } else {
            return FormulaParserException.create( e.getMessage(), false, token, e.getErrorCode() );
        }
    }

    /**
     * This suffix uses the token's raw row and column, plus its text and start index. Token "x" at
     * row 2, column 3, index 10 gives " Token:x Line:2 Col:3 starts at char nr.:10".
     */
    public static FormulaParserException create( String message, boolean endAtToken, ParserToken token, int errCode ) {
        if( token != null ) {
            message += " Token:" + token.getContent() + " Line:" + token.getRow() + " Col:" + token.getColumn() //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    + " starts at char nr.:" + token.getIndex(); //$NON-NLS-N$
        }
        return new FormulaParserException( message, errCode, token, endAtToken );
    }

    /**
     * Append an exception to this exception.
     * 
     * @param e the new exception.
     */
    public void appendException( ReportException e ) {
        // A null exception is ignored. The list is created on first use.
        if( e != null ) {
            if( innerExceptions == null ) {
                innerExceptions = new ArrayList<ReportException>();
            }
            innerExceptions.add( e );
        }
    }

    /**
     * This method specifies a bunch of exception. This can occur, on Syntax exceptions which contain more than one
     * compiler error.
     * 
     * @param exceptions the exception list.
     */
    public void appendExceptionList( List<ReportException> exceptions ) {
        // A null or empty list is ignored.
        if( (exceptions != null) && (exceptions.size() > 0) ) {
            if( innerExceptions == null ) {
                innerExceptions = new ArrayList<ReportException>();
            }
            innerExceptions.addAll( exceptions );
        }
    }

    /**
     * Returns how many exceptions this exception contains
     * 
     * @return the number of exceptions this exception contains.
     */
    public int countInnerExceptions() {
        if( innerExceptions != null ) {
            return innerExceptions.size();
        } else {
            return 0;
        }
    }

    /**
     * Returns an iterator over the exceptions this exception contains
     * 
     * @return the iterator over the contained exceptions
     */
    public Iterator<ReportException> iterator() {
        // Never returns null: yields an empty iterator when nothing was appended.
        if( innerExceptions != null ) {
            return innerExceptions.iterator();
        }
        ArrayList<ReportException> returnValue = new ArrayList<ReportException>();
        return returnValue.iterator();
    }

    /**
     * Gets the parser token, where this exception occurred.
     * 
     * @return the parser token.
     */
    public ParserToken getToken() {
        return token;
    }

    /**
     * Sets the current parser token, used for error reporting
     * 
     * @param token the current parser token
     */
    public void setToken( ParserToken token ) {
        this.token = token;
    }

    /**
     * {@inheritDoc}
     */
    public int getRow() {
        // The token's position takes priority over the location kept by the superclass.
        if( token != null ) {
            return token.getPosition().getLine();
        }
        return super.getRow();
    }

    /**
     * {@inheritDoc}
     */
    public int getColumn() {
        if( token != null ) {
            return token.getPosition().getColumn();
        }
        return super.getColumn();
    }

    /**
     * {@inheritDoc}
     */
    public int getEndRow() {
        if( token != null ) {
            // With endAtToken, the end is the token's start taken from getRow/getColumn. Otherwise
            // it is the end of the token's position.
            if( endAtToken ) {
                return token.getRow();
            } else {
                return token.getPosition().getEndLine();
            }
        }
        return super.getEndRow();
    }

    /**
     * {@inheritDoc}
     */
    public int getEndColumn() {
        if( token != null ) {
            if( endAtToken ) {
                return token.getColumn();
            } else {
                return token.getPosition().getEndColumn();
            }
        }
        return super.getEndColumn();
    }

    /**
     * {@inheritDoc}
     */
    public int getStartIndex() {
        if( token != null ) {
            return token.getIndex();
        }
        return super.getStartIndex();
    }

    /**
     * {@inheritDoc}
     */
    public int getLength() {
        // With endAtToken the length is 0, marking an insertion point at the token.
        if( token != null ) {
            if( endAtToken ) {
                return 0;
            } else {
                return token.getLength();
            }
        }
        return super.getLength();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void resetPosition() {
        // Dropping the token makes the getters fall back to the location set by setPosition.
        token = null;
    }

}
