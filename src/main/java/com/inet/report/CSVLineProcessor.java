/*
 * Receives laid-out lines for CSV export and hands each text chunk straight to the renderer, in
 * chunk order and without a position. Non-text chunks are dropped, and processLine always reports
 * success.
 */
package com.inet.report;

import com.inet.report.layout.Chunk;
import com.inet.report.layout.LineLayoutPageFullException;
import com.inet.report.layout.LineOfFormattedChunks;
import com.inet.report.layout.TextChunk;

import java.util.ArrayList;

public class CSVLineProcessor extends XYLayoutLineProcessor {

    private static final long serialVersionUID = 1417863845929732802L;

    /**
     * @see com.inet.report.XYLayoutLineProcessor#reset(com.inet.report.Element,
     *      com.inet.report.RendererBase)
     */
    @Override
    void reset( Element element, RendererBase renderer ) {
        // Only the renderer is kept; processLine never uses the element or any coordinates.
        this.renderer = renderer;
    }

    /**
     * @see com.inet.report.layout.LineProcessor#processLine(com.inet.report.layout.LineOfFormattedChunks)
     */
    @Override
    public boolean processLine( LineOfFormattedChunks line )
        throws LineLayoutPageFullException {
        ArrayList chunks = line.getChunks();
        Chunk chunk;
        int counter = 0;
        // The bound is fixed at the starting size, and counter walks the indexes 0 to size-1.
        for (int i = chunks.size(); i > counter; ) {
        	chunk = (Chunk) chunks.get(counter++);
        	if (chunk instanceof TextChunk) {
        		renderer.drawChunk(chunk, -1, -1, 0);
        	}
        }
        return true;
    }

}
