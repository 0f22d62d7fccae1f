package com.inet.report.renderer.base;

import com.inet.report.AbstractLineElement;
import com.inet.report.formula.VariablePair;

import java.io.Serializable;

/**
 * A snapshot of the rendering state.
 */
public class RenderMark implements Serializable {

    /**
     * true if the mark must no longer be used
     */
    public boolean dirty;

    /**
     * the number of the pages generated in the final document
     */
    public int pageCount;

    /**
     * the group number
     */
    public int groupNo;

    /**
     * the number of written detail sections
     */
    public int detailsWritten;

    /**
     * the current group number
     */
    public int currentGroupNumber;

    /**
     * the last group number
     */
    public int lastGroupNo;

    public int lastPageNo;
    /**
     * The lines of text already printed in the previous page
     */
    public AbstractLineElement[] lineElements = new AbstractLineElement[20];

    /**
     * The start positions of the lines
     */
    public int[] lineStarts = new int[20];
    /**
     * The end positions of the lines
     */
    public int[] lineEnds = new int[20];

    public int elementCount;

    public boolean pageFinished;

    public boolean headerPrinted;
    public boolean footerPrinted;

    public int lineIndex;

    /**
     * Final, so the same VariablePair instance stays with this mark for its whole life.
     */
    public final VariablePair formulaState = new VariablePair();

    /**
     * Lists only the group counters, for example "...RenderMark[groupNo=2 detailsWritten=5
     * currentGroupNumber=3]".
     */
    public String paramString() {
        StringBuffer buf = new StringBuffer();
        buf.append( getClass().getName() );
        buf.append( '[' );
        buf.append( "groupNo=" ).append( groupNo );
        buf.append( " detailsWritten=" ).append( detailsWritten );
        buf.append( " currentGroupNumber=" ).append( currentGroupNumber );
        buf.append( ']' );
        return buf.toString();
    }
}
