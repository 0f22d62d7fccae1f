package com.inet.report.formula;

import com.inet.report.formula.parser.Token;

import java.io.Serializable;

/**
 * Simple class to represent a portion of script text.
 */
public class TextRange implements Serializable {

    private int startLine = 0;

    private int startColumn = 0;

    private int endLine = -1;

    private int endColumn = -1;

    private int startOffset = -1;

    private int endOffset = -1;

    private int length = -1;

    /**
     * Constructs a single line segment.
     * @param singleLine The line which contains this whole segment.
     * @param startColumn the column at which the segment starts.
     * @param endColumn the length of the segment.
     * @param startOffset the offset refered to formula.
     */
    public TextRange( int singleLine, int startColumn, int endColumn, int startOffset ) {
        startLine = singleLine;
        endLine = singleLine;
        this.startColumn = startColumn;
        // The third argument is a length, not an end column. The end column is start plus its
        // absolute value, while length keeps the sign, e.g. (3, 5, -4, 0) gives endColumn 9 and
        // length -4.
        this.endColumn = startColumn + Math.abs( endColumn );
        this.length = endColumn;
        this.startOffset = startOffset;
    }

    /**
     * Constructs a segment out of two tokens.
     * @param startToken the first token on which this segment starts.
     * @param endToken the last token on which this segment ends.
     */
    public TextRange( Token startToken, Token endToken ) {
        startLine = startToken.getLine();
        startColumn = startToken.getColumn();
        endLine = endToken.getLine();
        // The end column and end offset point just past the last token, so length is the offset
        // span including that token.
        endColumn = endToken.getColumn() + endToken.getLength();
        startOffset = startToken.getOffset();
        endOffset = endToken.getOffset() + endToken.getLength();
        length = endOffset - startOffset;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "(@" + startLine + "," + startColumn + ")";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object clone() {
        // The constructor reads its third and fourth arguments as a length and an offset, so each
        // field it sets wrongly is overwritten by the setters below.
        TextRange result = new TextRange( startLine, startColumn, endLine, endColumn );
        result.endLine = endLine;
        result.endColumn = endColumn;
        result.setStartOffset( startOffset );
        result.setEndOffset( endOffset );
        result.setLength( length );
        return result;
    }

    /**
     * Returns the line that this segment starts on.
     * @return Returns the startLine.
     */
    int getStartLine() {
        return startLine;
    }

    /**
     * Returns the column that this segment starts on.
     * @return Returns the startColumn.
     */
    public int getStartColumn() {
        return startColumn;
    }

    /**
     * Returns the line that this segment ends on.
     * @return Returns the endLine.
     */
    public int getEndLine() {
        return endLine;
    }

    /**
     * Returns the column that this segment ends on.
     * @return Returns the endColumn.
     */
    public int getEndColumn() {
        return endColumn;
    }

    /**
     * Returns the offset from which the segment starts.
     * @return Returns the startOffset.
     */
    public int getStartOffset() {
        return startOffset;
    }

    /**
     * Sets the offset from which the segment starts.
     * @param startOffset The startOffset to set.
     */
    public void setStartOffset( int startOffset ) {
        this.startOffset = startOffset;
    }

    /**
     * Sets the offset from which the segment ends. 
     * @param endOffset The endOffset to set.
     */
    public void setEndOffset( int endOffset ) {
        this.endOffset = endOffset;
    }

    /**
     * Returns the length of the segment in the evaluated formula.
     * @return the length.
     */
    public int getLength() {
        return length;
    }

    /**
     * Sets the length of the segment in the evaluated formula.
     * @param length The length to set.
     */
    public void setLength( int length ) {
        this.length = length;
    }

}
