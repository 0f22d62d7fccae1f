package com.inet.report.formula.parser;

import com.inet.report.formula.TextRange;

import java.io.Serializable;

/**
 * A token of the lexer.
 */
public class Token implements Serializable {

    /**
     * offset and length are in characters of source; line and column are kept separately for error
     * reporting.
     */
    private int line, column, length, offset, type;

    private String source, text;

    /**
     * Create a new token
     * 
     * @param type
     *            the token type code
     * @param startPos
     *            the position of the first character of the token in the
     *            formula (starting at 0)
     * @param length
     *            the number of characters the token is using in the formula
     * @param source
     *            with the formula text
     * @param line
     *            the line number the token is located on in the formula
     * @param column
     *            the column number the token is located on in the formula
     */
    public Token( int type, int startPos, int length, String source, int line, int column ) {
        this.line = line;
        this.column = column;
        this.length = length;
        this.offset = startPos;
        this.type = type;
        this.source = source;
    }

    /**
     * Create a new token
     * 
     * @param type
     *            the token type code
     * @param startPos
     *            the position of the first character of the token in the
     *            formula (starting at 0)
     * @param length
     *            the number of characters the token is using in the formula
     * @param source
     *            with the formula text
     * @param line
     *            the line number the token is located on in the formula
     * @param column
     *            the column number the token is located on in the formula
     * @param text
     *            the simple text (not from source)
     */
    public Token( int type, int startPos, int length, String source, int line, int column, String text ) {
        this( type, startPos, length, source, line, column );
        this.text = text;
    }

    /**
     * Get the line number in the formula text for the start of the token
     * 
     * @return the line number in the formula text for the start of the token
     */
    public int getLine() {
        return line;
    }

    /**
     * Get the column number in the formula for the start of the token
     * 
     * @return the column number in the formula for the start of the token
     */
    public int getColumn() {
        return column;
    }

    /**
     * Get the number of characters used by the token in the formula
     * 
     * @return the number of characters used by the token in the formula
     */
    public int getLength() {
        return length;
    }

    /**
     * Get the zero-based position of the first character of the token in the
     * formula
     * 
     * @return the zero-based position of the first character of the token in
     *         the formula
     */
    public int getOffset() {
        return offset;
    }

    /**
     * Get the type code of the token
     * 
     * @return the type code of the token
     */
    public int getType() {
        return type;
    }

    /**
     * Get the token text as in the formula
     * 
     * @return the token text as in the formula
     */
    public String getText() {
        // A text given at construction takes priority over the slice of source, so a token can
        // carry text that is not in the formula.
        if( text != null ) {
            return text;
        }
        // A negative length, as an end token may have, returns "EOF"; a range past the end of
        // source returns an empty string instead of throwing.
        if( source.length() >= offset + length ) {
            if( length >= 0 ) {
                return source.substring( offset, offset + length );
            }
            return "EOF";
        }
        return "";
    }

    /**
     * Get the text range used by this token in the formula text.
     * 
     * @return the text range used by this token in the formula text.
     */
    public TextRange toRange() {
        return new TextRange( line, column, length, offset );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "Token " + type + "@" + line + ":" + column + "='" + getText() + "'";
    }

}
