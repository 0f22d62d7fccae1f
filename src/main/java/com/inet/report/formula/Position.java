package com.inet.report.formula;

import com.inet.report.formula.parser.Token;

import java.io.Serializable;

/**
 * Position in formula tree.
 */
public class Position implements Serializable {

    /**
     * Dummy-Position am Anfang der Formel.
     */
    public static final Position DUMMY_POSITION = new Position( 0, 0, 0, 0 );

    /**
     * Lines and columns are 0-based. -1 in the end and index fields means "unknown" until a
     * constructor or setter fills them; endIndex stays -1 for the four-int constructor.
     */
    private int line = 0, column = 0, endLine = -1, endColumn = -1, startIndex = -1, endIndex = -1, length = -1;

    /**
     * Erzeuge neue Position
     * 
     * @param iLine Zeile
     * @param iCol Spalte
     * @param tokenLength the length of the token
     * @param startIndex the start index (global)
     */
    public Position( int iLine, int iCol, int tokenLength, int startIndex ) {
        line = iLine;
        endLine = iLine;
        column = iCol;
        // The end column is always at or after the start even for a negative length, while length
        // keeps its sign: column 3 with length -2 gives end column 5 and length -2.
        endColumn = iCol + Math.abs( tokenLength );
        this.length = tokenLength;
        this.startIndex = startIndex;
    }

    /**
     * Gets the correct position from a start and end token
     * 
     * @param startToken the first token
     * @param endToken the last token
     */
    public Position( Token startToken, Token endToken ) {
        line = startToken.getRow();
        column = startToken.getRowCol();
        endLine = endToken.getRow();
        // The end is just past the last token: a token at column 7 with length 3 gives end column
        // 10.
        endColumn = endToken.getRowCol() + endToken.getLength();
        startIndex = startToken.getIndex();
        endIndex = endToken.getIndex() + endToken.getLength();
        // The span covers both tokens and everything between them, as global character offsets:
        // start 5, end token at 12 with length 4 gives 16 - 5 = 11.
        length = endIndex - startIndex;
    }

    /**
     * Get Position as string
     * 
     * @return as string
     */
    @Override
    public String toString() {
        StringBuilder returnStringBuf = new StringBuilder();
        // Shown 1-based, so line 0, column 0 prints as "(@1,1)".
        returnStringBuf.append( "(@" ).append( line + 1 ).append( "," ).append( column + 1 ).append( ")" );
        return returnStringBuf.toString();
    }

    /**
     * @return clone of Position
     */
    @Override
    public Object clone() {
        // The constructor only seeds the object; every field it derives is overwritten right
        // below, so the copy matches this position field by field.
        Position clone = new Position( this.line, this.column, this.endLine, this.endColumn );
        clone.endLine = this.endLine;
        clone.endColumn = this.endColumn;
        clone.setStartIndex( this.startIndex );
        clone.setEndIndex( this.endIndex );
        clone.setLength( this.length );
        return clone;
    }

    /**
     * Zeile der Position
     * 
     * @return Zeile
     */
    public int getLine() {
        return line;
    }

    /**
     * Spalte der Position
     * 
     * @return Spalte
     */
    public int getColumn() {
        return column;
    }

    /**
     * Get the end line
     * 
     * @return The end line
     */
    public int getEndLine() {
        return endLine;
    }

    /**
     * Get the end column
     * 
     * @return The end column
     */
    public int getEndColumn() {
        return endColumn;
    }

    /**
     * Get the start index (global)
     * 
     * @return index
     */
    public int getStartIndex() {
        return startIndex;
    }

    /**
     * Set the start index (global)
     * 
     * @param startIndex index
     */
    public void setStartIndex( int startIndex ) {
        this.startIndex = startIndex;
    }

    /**
     * Get the end index (global)
     * 
     * @return index
     */
    public int getEndIndex() {
        return endIndex;
    }

    /**
     * Set the end index (global)
     * 
     * @param endIndex index
     */
    public void setEndIndex( int endIndex ) {
        this.endIndex = endIndex;
    }

    /**
     * Get the length of subtree
     * 
     * @return the length
     */
    public int getLength() {
        return length;
    }

    /**
     * Set the length of subtree
     * 
     * @param length the length
     */
    public void setLength( int length ) {
        this.length = length;
    }
}
