package com.inet.report.formula.parser;

import com.inet.report.ReportException;
import com.inet.report.formula.FormulaException;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Exception class for errors in formulas.
 *
 */
public class FormulaParserException extends FormulaException implements Iterable<ReportException>
{

    /** use serialVersionUID for interoperability */
    private static final long serialVersionUID = 152643268470758050L;

    /**
     * creates the exception object from an error code
     *
     * @param leadToErrorToken  the token that produces the error or null if unknown
     * @param msgKey the message key
     * @param params the params for the message
     * @return the created exception
     */
    public static FormulaParserException create( ErrorCode msgKey, boolean insertMarker, Token leadToErrorToken, Object... params ) {
        // The message key is the enum constant's name, and params fill in the message text.
        String str = Msg.getMsg( msgKey.name(), params );
        int errorCode = msgKey.getErrorCodeNumber();

        // Row and column are 0-based on the token, so 1 is added for display; for example row 0,
        // column 4 reads "Line:1 Column:5".
        if( leadToErrorToken != null ) {
            str += " Line:" + (leadToErrorToken.getRow() + 1) + " Column:" + (leadToErrorToken.getRowCol() + 1);
        }
        return new FormulaParserException( str, errorCode, leadToErrorToken, insertMarker );
    }

    /**
     * wrap the old exception into a new FormulaException
     *
     * @param ex the excdeption to wrap
     * @param leadToErrorToken the leadToError token
     * @return the new exception
     */
    public static FormulaParserException create( ReportException ex, Token leadToErrorToken ) {
        // An existing parser exception is reused, not wrapped; its position is only filled in when
        // it has no token yet, so the first known position is kept.
        if(ex instanceof FormulaParserException){
            FormulaParserException formulaParserExcpt = (FormulaParserException)ex;
            if(formulaParserExcpt.getToken()==null){
                // This assumes leadToErrorToken is not null when the wrapped exception has no
                // token, otherwise it throws a NullPointerException.
                formulaParserExcpt.msg += " Line:" + (leadToErrorToken.getRow() + 1) + " Column:" + (leadToErrorToken.getRowCol() + 1);
                formulaParserExcpt.setToken( leadToErrorToken );
            }
            return (FormulaParserException)ex;
        } else if(ex.getErrorCode()==0) {
            return create( ex.getMessage(), false, leadToErrorToken, 0 );
        }
        return create( ex.getMessage(), false, leadToErrorToken, ex.getErrorCode() );
    }

    /**
     * wrap the old exception into a new FormulaException
     *
     * @param msg the message
     * @param leadToErrorToken the leadToError token
     * @param errorCode the error code
     * @return the new exception
     */
    public static FormulaParserException create( String msg, boolean insertMarker, Token leadToErrorToken, int errorCode ) {
        // Unlike the ErrorCode overload, this text shows 0-based row and column and also the token
        // content and its character index.
        if( leadToErrorToken != null ) {
            msg += " Token:"+leadToErrorToken.getContent()+" Line:" + leadToErrorToken.getRow() + " Col:" + leadToErrorToken.getRowCol()+
                    " starts at char nr.:"+leadToErrorToken.getIndex();
        }
        return new FormulaParserException( msg, errorCode, leadToErrorToken, insertMarker );
    }

    /**
     * token that cause the error
     */
    private Token token;
    /**
     * When true, the error is shown as a zero-length insertion point at the token's start instead
     * of marking the whole token.
     */
    private boolean insertMarker = false;

    /**
     * constructor.
     *
     * @param s message
     */
    private FormulaParserException( String s, int errorCode, Token token, boolean inserMarker ) {
        super( s, errorCode );
        this.token = token;
        this.insertMarker = inserMarker;
    }

    /**
     * inner exception list
     */
    private ArrayList<ReportException> exceptionList;

    /**
     * add [another inner] exception to this exception
     *
     * @param ex the exception to add
     */
    public void appendException( ReportException ex ) {
        if( ex != null ) {
            // The list is created lazily; iterator and countInnerExceptions treat null as empty.
            if( exceptionList == null ) {
                exceptionList = new ArrayList<ReportException>();
            }
            exceptionList.add( ex );
        }
    }

    /**
     * add a list of inner exceptions to this exception
     *
     * @param exList the list of exceptions to add
     */
    public void appendExceptionList( List<ReportException> exList ) {
        // Null and empty lists are ignored, so no list is allocated for them.
        if( exList != null && exList.size() > 0 ) {
            if( exceptionList == null ) {
                exceptionList = new ArrayList<ReportException>();
            }
            exceptionList.addAll( exList );
        }
    }

    /**
     * @return counts the included or inner exceptions
     */
    public int countInnerExceptions() {
        if (exceptionList != null) {
            return exceptionList.size();
        }
        return 0;
    }

    /**
     * iterator for inner exceptions
     */
    @Override
    public Iterator<ReportException> iterator() {
        if (exceptionList != null) {
            return exceptionList.iterator();
        } else {
            // A fresh empty iterator is returned so callers never have to check for null.
            return new ArrayList<ReportException>().iterator();
        }
    }

    /**
     * Get the incorrect formula token string.
     *
     * @return the incorrect formula token string.
     */
    public Token getToken() {
        return token;
    }

    public void setToken( Token token ) {
        this.token = token;
    }

    @Override
    public int getRow() {
        if( token != null ) {
            return token.getPosition().getLine();
        }
        return super.getRow();
    }

    @Override
    public int getColumn() {
        if( token != null ) {
            return token.getPosition().getColumn();
        }
        return super.getColumn();
    }

    @Override
    public int getEndRow() {
        if( token != null ) {
            // An insertion marker ends where it starts, at the token's row and column, so it spans
            // no text.
            if( insertMarker )
                return token.getRow();
            return token.getPosition().getEndLine();
        }
        return super.getEndRow();
    }

    @Override
    public int getEndColumn() {
        if( token != null ) {
            if( insertMarker )
                return token.getRowCol();
            return token.getPosition().getEndColumn();
        }
        return super.getEndColumn();
    }

    @Override
    public int getStartIndex() {
        if( token != null ) {
            return token.getIndex();
        }
        return super.getStartIndex();
    }

    @Override
    public int getLength() {
        if( token != null ) {
            // An insertion marker covers no characters.
            if( insertMarker )
                return 0;
            return token.getLength();
        }
        return super.getLength();
    }

    @Override
    protected void resetPosition() {
        // Once the token is cleared, every position getter falls back to the superclass values.
        token = null;
    }
}
