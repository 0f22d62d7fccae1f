package com.inet.report.formula;

import com.inet.report.formula.parser.Token;

import java.io.Serializable;

/**
 * The result of the parsing process, this is just the source code position of
 * the evaluated formula.<br>
 *
 */

public class FormulaPosition implements Serializable {

    /**
     * A single position, for use with internal errors not from the formula.
     */
    public static final FormulaPosition EMPTY = new FormulaPosition( 0, 0, 0, 0 );

    private int                         line         = 0;

    private int                         column       = 0;

    /**
     * A value of -1 in the end and index fields means not set.
     */
    private int                         endLine      = -1;

    private int                         endColumn    = -1;

    private int                         startIndex   = -1;

    private int                         endIndex     = -1;

    private int                         length       = -1;

    /**
     * Create a position for a single section of the formula.
     *
     * @param line the line
     * @param column the column
     * @param length the length of the text
     * @param startIndex the current start position in the character stream
     */
    public FormulaPosition( int line, int column, int length, int startIndex )
    {
        this.line = line;
        this.endLine = line;
        this.column = column;
        // The column span uses the absolute length, so column 4 with length -3 ends at column 7,
        // while length itself keeps its sign. endIndex stays -1 with this constructor.
        this.endColumn = column + Math.abs( length );
        this.length = length;
        this.startIndex = startIndex;
    }

    /**
     * Set a position to a syntax node which matches its token range.
     *
     * @param first the first token of the expression
     * @param last the last token of the expression
     */
    public FormulaPosition( Token first, Token last )
    {
        this.line = first.getRow();
        this.column = first.getRowCol();
        this.endLine = last.getRow();
        this.endColumn = last.getRowCol() + last.getLength();
        this.startIndex = first.getIndex();
        this.endIndex = last.getIndex() + last.getLength();
        // The end values point one past the last token. A first index of 10 and a last index of 20
        // with length 3 give endIndex 23 and length 13.
        this.length = endIndex - startIndex;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // Line and column are stored 0-based and shown 1-based, so line 0, column 4 prints as
        // (@1,5).
        return "(@" + ( line + 1 ) + "," + ( column + 1 ) + ")";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object clone()
    {
        // The constructor arguments only seed line and column. Every other field is overwritten
        // below, so the copy matches this instance field for field.
        FormulaPosition pos = new FormulaPosition( line, column, endLine, endColumn );
        pos.endLine = endLine;
        pos.endColumn = endColumn;
        pos.setStartIndex( startIndex );
        pos.setEndIndex( endIndex );
        pos.setLength( length );
        return pos;
    }

    /**
     * Returns the line.
     *
     * @return Returns the line.
     */
    public int getLine()
    {
        return line;
    }

    /**
     * Returns the column.
     *
     * @return Returns the column.
     */
    public int getColumn()
    {
        return column;
    }

    /**
     * Returns the endLine.
     *
     * @return Returns the endLine.
     */
    public int getEndLine()
    {
        return endLine;
    }

    /**
     * Returns the endColumn.
     *
     * @return Returns the endColumn.
     */
    public int getEndColumn()
    {
        return endColumn;
    }

    /**
     * Get the current start position in the character stream
     *
     * @return The offset in the stream
     */
    public int getStartIndex()
    {
        return startIndex;
    }

    /**
     * Set the index of the current start position in the character stream
     *
     * @param startIndex the index of the current start position
     */
    public void setStartIndex( int startIndex )
    {
        this.startIndex = startIndex;
    }

    /**
     * Set the index of the current end position in the character stream
     *
     * @param endIndex the index of the current end position
     */
    public void setEndIndex( int endIndex )
    {
        this.endIndex = endIndex;
    }

    /**
     * Returns the length.
     *
     * @return the length
     */
    public int getLength()
    {
        return length;
    }

    /**
     * Sets the length.
     *
     * @param length the length
     */
    public void setLength( int length )
    {
        this.length = length;
    }
}
