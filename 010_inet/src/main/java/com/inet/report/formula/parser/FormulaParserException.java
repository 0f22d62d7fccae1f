package com.inet.report.formula.parser;

import com.inet.report.ReportException;
import com.inet.report.formula.FormulaException;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * Exception for the Parser to store additional informations.
 * 
 */
public class FormulaParserException extends FormulaException implements Iterable<ReportException>
{
    /**
     * Created lazily, so it stays null until the first recoverable exception is added.
     */
    private ArrayList<ReportException> recoverableExceptions;

    /**
     * The raw message without the position suffix. It is kept so that a copy with a new token does
     * not append a second position.
     */
    private String message;

    /**
     * Private constructor using a message, an error code and a token.
     */
    private FormulaParserException( String message, int errorCode, Token token, boolean insertMarker )
    {
        // Row and column are shown 1-based here, while Token stores them 0-based. For example, row
        // 0 and column 4 are shown as "Line:1 Column:5".
        super( message + ( token != null ? " Line:" + ( token.getRow() + 1 ) + " Column:" + ( token.getColumn() + 1 ) : "" ), errorCode );
        this.token = token;
        this.insertMarker = insertMarker;
        this.message = message;
    }

    /**
     * Creates a new exception for a list of messageParameters.
     * 
     * @param errorCode the error code for the error.
     * @param insertMarker if the error token should use as marker.
     * @param token the affected token.
     * @param msgParameter the parameters used in the error message.
     * @return the new exception.
     */
    public static FormulaParserException create( ErrorCode errorCode, boolean insertMarker, Token token, Object... msgParameter )
    {
        String msg = Msg.getMsg( errorCode.name(), msgParameter );
        int errId = errorCode.getErrorCodeNumber();
        return new FormulaParserException( msg, errId, token, insertMarker );
    }

    /**
     * Creates a new exception for a list of messageParameters.
     * 
     * @param parent the original report exception to wrap, if it is a FormulaParserException and its token is null then the new exception is only a copy with the
     *            given token.
     * @param errorToken the affected token to set on the created exception.
     * @return the new exception.
     */
    public static FormulaParserException create( ReportException parent, Token errorToken )
    {
        if( parent instanceof FormulaParserException )
        {
            FormulaParserException fe = (FormulaParserException)parent;
            // Only a parser exception without a token gets a copy carrying errorToken. One that
            // already has a token is returned unchanged, and errorToken is ignored.
            if( fe.getToken() == null )
            {
                FormulaParserException fe2 = new FormulaParserException( fe.message, fe.getErrorCode(), errorToken, fe.insertMarker );
                // Chaining keeps the original stack and user message reachable through the cause.
                fe2.initCause( parent ); // usermessage and stack
                parent = fe2;
            }
            return (FormulaParserException)parent;
        }
        // Both branches pass the same value, since 0 is forwarded as-is.
        if( parent.getErrorCode() == 0 ) // use default error code
        {
            return FormulaParserException.create( parent.getMessage(), false, errorToken, 0 );
        }
        return FormulaParserException.create( parent.getMessage(), false, errorToken, parent.getErrorCode() );
    }

    /**
     * Creates a new exception by message, position and errorcode.
     * 
     * @param msg the message.
     * @param insertMarker true to mark only the start position of the token, false to mark the whole token.
     * @param token the position.
     * @param errorCode the errorcode for the report server.
     * @return the new exception.
     */
    public static FormulaParserException create( String msg, boolean insertMarker, Token token, int errorCode )
    {
        if( token != null )
        {
            // Unlike the constructor, this suffix uses the raw 0-based row and column, and the
            // constructor then adds its own 1-based suffix.
            msg += " Token:" + token.getContent() + " Line:" + token.getRow() + " Col:" + token.getColumn() + " starts at char nr.:" + token.getIndex();
        }
        return new FormulaParserException( msg, errorCode, token, insertMarker );
    }

    /**
     * Adds an exception from which the parser could recover.
     * 
     * @param copy the exception, null is ignored
     */
    public void addRecoverableException( ReportException copy )
    {
        if( copy != null )
        {
            if( recoverableExceptions == null )
            {
                recoverableExceptions = new ArrayList<ReportException>();
            }
            recoverableExceptions.add( copy );
        }
    }

    /**
     * Adds a list of exceptions from which the parser could recover.
     * 
     * @param fpe2 the exceptions, null or an empty list is ignored
     */
    public void addRecoverableExceptionList( List<ReportException> fpe2 )
    {
        if( fpe2 != null && fpe2.size() > 0 )
        {
            if( recoverableExceptions == null )
            {
                recoverableExceptions = new ArrayList<ReportException>();
            }
            recoverableExceptions.addAll( fpe2 );
        }
    }

    public int countInnerExceptions()
    {
        return recoverableExceptions != null ? recoverableExceptions.size() : 0;
    }

    @Override
    public Iterator<ReportException> iterator()
    {
        // A fresh empty iterator keeps for-each loops working when nothing was recorded.
        return recoverableExceptions != null ? recoverableExceptions.iterator() : new ArrayList<ReportException>().iterator();
    }

    /**
     * Position of the token of the exception.
     */
    private Token token;

    /**
     * true to insert the marker.
     */
    private boolean insertMarker = false;

    /**
     * Returns the token that marks the position of the exception.
     */
    public Token getToken()
    {
        return token;
    }

    /**
     * Sets the token that marks the position of the exception.
     */
    public void setToken( Token token )
    {
        this.token = token;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRow()
    {
        return token != null ? token.getPosition().getLine() : super.getRow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getColumn()
    {
        return token != null ? token.getPosition().getColumn() : super.getColumn();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getEndRow()
    {
        if( token != null )
        {
            // With a marker, the end equals the start row and column, and getLength is 0, so only
            // an insertion point is marked.
            if( insertMarker )
            {
                return token.getRow();
            }
            return token.getPosition().getEndLine();
        }
        return super.getEndRow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getEndColumn()
    {
        if( token != null )
        {
            if( insertMarker )
            {
                return token.getColumn();
            }
            return token.getPosition().getEndColumn();
        }
        return super.getEndColumn();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getStartIndex()
    {
        return token != null ? token.getIndex() : super.getStartIndex();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLength()
    {
        if( token != null )
        {
            if( insertMarker )
            {
                return 0;
            }
            return token.getLength();
        }
        return super.getLength();
    }

    /**
     * Clears the token.
     */
    @Override
    protected void clearToken()
    {
        token = null;
    }
}
