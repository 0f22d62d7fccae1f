package com.inet.report.layout;

/**
 * A line processor is called with a line of formatted chunks and may change how the line is rendered, e.g. justified.
 * 
 * It can throw LineLayoutPageFullException to notify the client that the page is full.
 */

public abstract class LineProcessor {

    /** Flag for the line processing that further rendering should stop after all processors are done. */
    boolean stopRenderingAfterAllProcessorsAreDone = false;
    
    /**
     * 
     * @param fontChunkInLine A line to check for it's height and width.
     * @return Whether the processor dealt with this line.
     * @throws LineLayoutPageFullException The processor found that there's not enough space left on the page.
     */
    public abstract boolean processLine( LineOfFormattedChunks fontChunkInLine) throws LineLayoutPageFullException;
    
}
