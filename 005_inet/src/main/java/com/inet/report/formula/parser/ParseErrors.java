package com.inet.report.formula.parser;

import com.inet.report.ReportException;
import com.inet.report.formula.FormulaException;
import com.inet.report.i18n.Msg;
import com.inet.report.i18n.ReportErrorCode;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Exception for parse errors, positioned by the token that caused it.
 */
public class ParseErrors extends FormulaException implements Iterable<ReportException> {

    private boolean ignoreLength = false;

    private ArrayList<ReportException> causes;

    private String text;

    /** The token that thrown the exception */
    private ParseContext2 token;

    /**
     * @param message the exception message
     * @param errorCode error code
     * @param token token
     * @param ignoreLength ignore length
     */
    private ParseErrors( String message, int errorCode, ParseContext2 token, boolean ignoreLength )
    {
        // Token rows and columns are zero-based, so one is added for display: row 0, column 4
        // gives " Line:1 Column:5". The raw message is kept apart in text so the suffix can be
        // rebuilt for another token.
        super( message + ( token != null ? " Line:" + ( token.getRow() + 1 ) + " Column:" + ( token.getColumn() + 1 ) : "" ), errorCode );
        this.token = token;
        this.ignoreLength = ignoreLength;
        text = message;
    }

    /**
     * @param errorCode error code
     * @param ignoreLength ignore length
     * @param token token
     * @param params parameters
     * @return the new error
     */
    public static ParseErrors fromErrorCode( ReportErrorCode errorCode, boolean ignoreLength, ParseContext2 token, Object... params )
    {
        // The message key is the enum constant's name, and params fill its placeholders.
        String message = Msg.getMsg( errorCode.name(), params );
        int errorCodeNumber = errorCode.getErrorCodeNumber();
        return new ParseErrors( message, errorCodeNumber, token, ignoreLength );
    }

    /**
     * wrap a exception into another exception
     *
     * @param e exception
     * @param token token
     * @return new exception
     */
    public static ParseErrors wrap( ReportException e, ParseContext2 token )
    {
        // An error that already carries a token keeps its own position and is returned as is. Only
        // a tokenless one is rebuilt around the given token.
        if( e instanceof ParseErrors )
        {
            ParseErrors pe = (ParseErrors)e;
            if( pe.getToken() == null )
            {
                // This is built from the raw text rather than getMessage(), so the Line/Column
                // suffix is not added twice. The original error is chained as the cause.
                ParseErrors pe2 = new ParseErrors( pe.text, pe.getErrorCode(), token, pe.ignoreLength );
                pe2.initCause( e );
                e = pe2;
            }
            return (ParseErrors)e;
        }
        // Any other ReportException becomes a ParseErrors that keeps its message and error code
        // and gets the token's position.
        if( e.getErrorCode() == 0 )
            return fromMessage( e.getMessage(), false, token, 0 );
        else
            return fromMessage( e.getMessage(), false, token, e.getErrorCode() );
    }

    /**
     * create ParseErrors message
     *
     * @param message exception message
     * @param ignoreLength ignore length
     * @param token token
     * @param errorCode error code
     * @return ParseErrors new exception
     */
    public static ParseErrors fromMessage( String message, boolean ignoreLength, ParseContext2 token, int errorCode )
    {
        // Token text, row, column and start offset are added to the message here as stored, with
        // no adjustment.
        if( token != null )
            message += " Token:" + token.getText() + " Line:" + token.getRow() + " Col:" + token.getColumn() + " starts at char nr.:" + token.getStart();
        return new ParseErrors( message, errorCode, token, ignoreLength );
    }

    @Override
    public Iterator<ReportException> iterator()
    {
        // Returns an empty iterator rather than null when there are no causes, so callers can
        // always loop.
        if( causes != null )
            return causes.iterator();

        return new ArrayList<ReportException>().iterator();
    }

    public ParseContext2 getToken()
    {
        return token;
    }

    @Override
    protected void beforePositionChange()
    {
        // Dropping the token makes the position getters below fall back to the values held by
        // FormulaException.
        token = null;
    }

    @Override
    public int getRow()
    {
        if( token != null )
            return token.toRange().getLine();
        return super.getRow();
    }

    @Override
    public int getColumn()
    {
        if( token != null )
            return token.toRange().getColumn();
        return super.getColumn();
    }

    @Override
    public int getEndRow()
    {
        if( token != null )
            return token.getStart();
        return super.getEndRow();
    }

    @Override
    public int getEndColumn()
    {
        if( token != null )
        {
            // With ignoreLength the error marks a position with no extent instead of the token's
            // length.
            if( ignoreLength )
                return 0;
            return token.getLength();
        }
        return super.getEndColumn();
    }
}
