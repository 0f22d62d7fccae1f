package com.inet.report.formula.parser;

import com.inet.report.formula.SourcePosition;

import java.io.Serializable;

/**
 * This class holds information about produced tokens.
 */

public class Token implements Serializable {

    /**
     * Row of this token
     */
    private int row;

    /**
     * Column of this token
     */
    private int column;

    /**
     * Length of this token
     */
    private int length;

    /**
     * Start index of this token
     */
    private int startIndex;

    /**
     * Type of the token
     */
    private int type;

    /**
     * Formula text the token refers to
     */
    private String formulaText;

    /**
     * Optional content string. If set it is returned as the text of the token.
     */
    private String content;

    /**
     * Creates a new Token object
     *
     * @param tag         Type of the Token object to be created
     * @param sIndex      Start index of the token
     * @param eIndex      Length of the token
     * @param formulaText corresponding formula text
     * @param r           Row for this token object
     * @param c           Column for this token object
     */
    public Token(int tag, int sIndex, int eIndex, String formulaText, int r, int c) {
        row = r;
        column = c;
        // The third argument is a length, not an end index.
        length = eIndex;
        startIndex = sIndex;
        type = tag;
        this.formulaText = formulaText;
    }

    /**
     * Creates a new Token object with string content
     *
     * @param tag         Type of the Token object to be created
     * @param sIndex      Start index of the token
     * @param eIndex      Length of the token
     * @param formulaText corresponding formula text
     * @param r           Row for this token object
     * @param c           Column for this token object
     * @param content     String content of the token. If the token has no string content then pass null to content
     */
    public Token(int tag, int sIndex, int eIndex, String formulaText, int r, int c, String content) {

        this(tag, sIndex, eIndex, formulaText, r, c);
        this.content = content;
    }

    /**
     * Gets the row in which the token occurs
     *
     * @return the row index (0=first)
     */
    public int getRow() {
        return row;
    }

    /**
     * Gets the column in which the token occurs
     *
     * @return the column index (0=first)
     */
    public int getColumn() {
        return column;
    }

    /**
     * Gets the length of the token
     *
     * @return length of the token.
     */
    public int getLength() {
        return length;
    }

    /**
     * Gets the start index of the token in the formula.
     *
     * @return the start index of the token in the formula.
     */
    public int getStartIndex() {
        return startIndex;
    }

    /**
     * Gets type ID of this token
     *
     * @return ID for token's type
     */
    public int getType() {
        return type;
    }

    /**
     * Gets the text content of the token. The exact decriptions will be returned.
     *
     * @return string content of the token.
     */
    public String getText() {

        if( content != null ) {
            return content;
        }

        String text = "";
        // A substring is taken only when the range fits the text. Otherwise the result is an empty
        // string, which also avoids an exception.
        if( formulaText.length() >= startIndex + length ) {
            if( length >= 0 ) {
                text = formulaText.substring( startIndex, startIndex + length );
            } else {
                // In case of negative lengths just return some marker instead of throwing exceptions.
                text = "EOF";
            }
        }
        return text;
    }

    public SourcePosition getPosition() {
        // A new SourcePosition is built on every call from the stored fields.
        return new SourcePosition( row, column, length, startIndex );
    }

    @Override
    public String toString() {
        // The format is type@row:column='text'. For example, "Token 301@0:4='abc'".
        return "Token " + type + "@" + row + ":" + column + "=" + "'" + getText() + "'";
    }
}
