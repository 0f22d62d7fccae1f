package com.inet.report.layout;

/**
 * Thrown by the LineProcessor that notifies the break decider that a page break must occur before and including the line.
 * The break decider itself must be able to decide wether the line is added to the next page.
 */

public class LineLayoutPageFullException extends Exception {

    /**
     * The line is transient, so a serialized exception arrives without it and the getter then
     * returns null.
     */
    private static final long serialVersionUID = 653965295914897124L;
    transient private LineOfFormattedChunks lineCausingPageBreak;

    /**
     * Constructor.
     * @param lineCausingPageBreak the line that caused the page break
     */
    public LineLayoutPageFullException(LineOfFormattedChunks lineCausingPageBreak ) {
        // No message is set; the line passed in is the only payload.
        super();
        this.lineCausingPageBreak = lineCausingPageBreak;
    }

    /**
     * Gibt die lineCausingPageBreak zurück.
     * @return Returns the lineCausingPageBreak.
     */
    public LineOfFormattedChunks getLineCausingPageBreak() {
        return lineCausingPageBreak;
    }

}
