package com.inet.report.formula;

import com.inet.report.formula.parser.Token;

import java.io.Serializable;

/**
 * Stores the line and column of a formula element to help a client with errormessages.
 */
public class SourcePosition implements Serializable {

    /**
     * A default empty position.
     */
    public static final SourcePosition EMPTY = new SourcePosition( 0, 0, 0, 0 );

    /**
     * An end value, index or length of -1 means it was never set.
     */
    private int line = 0;

    private int column = 0;

    private int endLine = -1;

    private int endColumn = -1;

    // the garantee that the endIndex - startIndex = length is not given by any means. this is only a convinience
    // accessor
    private int startIndex = -1;

    private int endIndex = -1;

    private int length = -1;

    /**
     * Create a new position on a forumla.
     *
     * @param line
     *            the line number or -1
     * @param column
     *            the column of id
     * @param length
     *            the length of the id
     * @param startIndex
     *            the start index of the token
     */
    public SourcePosition( int line, int column, int length, int startIndex ) {
        // The position lies within one line. Math.abs keeps endColumn to the right of column even
        // for a negative length: column 4 with length -3 gives endColumn 7. endIndex stays -1.
        this.line = line;
        this.endLine = line;
        this.column = column;
        this.endColumn = column + Math.abs( length );
        this.length = length;
        this.startIndex = startIndex;
    }

    /**
     * The position runs from the first character of start to the last character of end. A start
     * index of 10 and an end token at 15 with length 3 give endIndex 18 and length 8.
     */
    public SourcePosition( Token start, Token end ) {
        this.line = start.getRow();
        this.column = start.getColumn();
        this.endLine = end.getRow();
        this.endColumn = end.getColumn() + end.getLength();
        startIndex = start.getStartIndex();
        endIndex = end.getStartIndex() + end.getLength();
        length = endIndex - startIndex;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // given parameters are startig of 0 from parser. human understand stating by 1
        return "(@" + ( line + 1 ) + "," + ( column + 1 ) + ")";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object clone() {
        // Every field the constructor sets is overwritten below, so the copy equals this position.
        SourcePosition clone = new SourcePosition( line, column, endLine, endColumn );
        clone.endLine = endLine;
        clone.endColumn = endColumn;
        clone.setStartIndex( startIndex );
        clone.setEndIndex( endIndex );
        clone.setLength( length );
        return clone;
    }

    /**
     * Gets the line.
     *
     * @return the line
     */
    public int getLine() {
        return line;
    }

    /**
     * Gets the column.
     *
     * @return the column
     */
    public int getColumn() {
        return column;
    }

    /**
     * @return the endLine
     */
    public int getEndLine() {
        return endLine;
    }

    /**
     * @return the endColumn
     */
    public int getEndColumn() {
        return endColumn;
    }

    /**
     * Gets the startIndex.
     *
     * @return the startIndex
     */
    public int getStartIndex() {
        return startIndex;
    }

    /**
     * @param startIndex
     *            the startIndex to set
     */
    public void setStartIndex( int startIndex ) {
        this.startIndex = startIndex;
    }

    /**
     * @param endIndex
     *            the endIndex to set
     */
    public void setEndIndex( int endIndex ) {
        this.endIndex = endIndex;
    }

    /**
     * Gets the length.
     *
     * @return the length
     */
    public int getLength() {
        return length;
    }

    /**
     * @param length
     *            the length to set
     */
    public void setLength( int length ) {
        this.length = length;
    }

}
