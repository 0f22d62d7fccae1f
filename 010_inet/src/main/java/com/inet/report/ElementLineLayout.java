package com.inet.report;

import java.util.ArrayList;

/**
 * Line processor that only passes the text chunks of a line to the renderer.
 */
public class ElementLineLayout extends TextLineLayout {

    /**
     * {@inheritDoc}
     */
    @Override
    void init( Element e, ReportContext r )
    {
        // Only the renderer is needed, because processLine here ignores positions, rotation and
        // spacing.
        renderer = r;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean processLine( com.inet.report.layout.LayoutBlock cMutablePofObj ) throws com.inet.report.layout.LayoutException
    {
        ArrayList chunks = cMutablePofObj.getChunks();
        int num = chunks.size();
        int i = 0;
        while( num > i ) {
            com.inet.report.layout.LayoutElement chunk = (com.inet.report.layout.LayoutElement)chunks.get( i++ );
            if( chunk instanceof com.inet.report.layout.TextChunk ) {
                // the position and the alignment are not used here
                renderer.render( chunk, -1, -1, 0 );
            }
            // all other chunks are ignored
        }
        return true;
    }
}
