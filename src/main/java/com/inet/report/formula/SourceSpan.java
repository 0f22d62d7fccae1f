package com.inet.report.formula;

import com.inet.report.formula.parser.ParserToken;

import java.io.Serializable;

/**
 * A SourceSpan represent the location within the source, both start and end as well as the index/length.
 */
public class SourceSpan implements Serializable {

    private int line = 0;

    private int column = 0;

    private int endLine = -1;

    private int endColumn = -1;

    private int startIndex = -1;

    private int endIndex = -1;

    private int length = -1;

    /**
     * @param line line number
     * @param column column number
     * @param length the length; same as end - start
     * @param startIndex the start index
     */
    public SourceSpan( int line, int column, int length, int startIndex ) {
        this.line = line;
        this.endLine = line;
        this.column = column;
        // The end column is the start column plus the absolute length, so a negative length still
        // gives an end to the right of the start.
        this.endColumn = column + Math.abs( length );
        this.length = length;
        this.startIndex = startIndex;
    }

    /**
     * @param startToken the starting token.
     * @param endToken the ending token.
     */
    public SourceSpan( ParserToken startToken, ParserToken endToken ) {
        this.line = startToken.getRow();
        this.column = startToken.getColumn();
        this.endLine = endToken.getRow();
        // End column and end index point one past the last character of the end token, e.g. index
        // 10 and length 3 give 13.
        this.endColumn = endToken.getColumn() + endToken.getLength();
        this.startIndex = startToken.getIndex();
        this.endIndex = endToken.getIndex() + endToken.getLength();
        // Length spans from the start token's first character to the end token's last; with start
        // index 4 and end index 13 it is 9.
        this.length = this.endIndex - this.startIndex;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Only the start position is printed, e.g. "(@3,7)".
        return "(@" + line + "," + column + ")";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object clone() {
        // The four-int constructor reads its arguments as line, column, length and start index, so
        // endLine and endColumn arrive there in those roles; the three setters then overwrite the
        // index and length fields, and the end fields are copied last.
        SourceSpan clone = new SourceSpan( line, column, endLine, endColumn );
        clone.setStartIndex( startIndex );
        clone.setEndIndex( endIndex );
        clone.setLength( length );
        clone.endLine = endLine;
        clone.endColumn = endColumn;
        return clone;
    }

    /**
     * @return Returns the line.
     */
    int getLine() {
        return this.line;
    }

    /**
     * @return Returns the column.
     */
    public int getColumn() {
        return this.column;
    }

    /**
     * @return Returns the endLine.
     */
    public int getEndLine() {
        return this.endLine;
    }

    /**
     * @return Returns the endColumn.
     */
    public int getEndColumn() {
        return this.endColumn;
    }

    /**
     * @return Returns the startIndex.
     */
    public int getStartIndex() {
        return startIndex;
    }

    /**
     * @param startIndex The startIndex to set.
     */
    public void setStartIndex( int startIndex ) {
        this.startIndex = startIndex;
    }

    /**
     * @return Returns the endIndex.
     */
    public int getEndIndex() {
        return endIndex;
    }

    /**
     * @param endIndex The endIndex to set.
     */
    public void setEndIndex( int endIndex ) {
        this.endIndex = endIndex;
    }

    /**
     * @return Returns the length.
     */
    public int getLength() {
        return length;
    }

    /**
     * @param length The length to set.
     */
    public void setLength( int length ) {
        this.length = length;
    }
}
