package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.ExtendedPageDrawer;

/**
 * Task creator for the {@link ExtendedPageDrawer}. This methods sets the active area to display the current part.
 */
class ColumnLayoutOp extends StyledLayoutOp
{

    private final int[]  edges;

    private final boolean     vertical;

    /**
     * Creates new instance.
     *
     * @param alignPos the position of the first edge
     * @param gap the distance between two vertical segments
     * @param width the minimum remaining width for an additional segment
     * @param totalWidth the max width of all vertical segments to create
     * @param vertical if the segments are vertical
     */
    ColumnLayoutOp( int alignPos, int gap, int width, int totalWidth, boolean vertical )
    {
        this.vertical = vertical;
        // gap must not be 0. Example: totalWidth 250, gap 100 and width 30 give 2 full columns
        // plus a partial one, as 50 >= 30.
        int count = totalWidth / gap; // number of full widths
        // add a partial column if the remainder is at least the given width
        if( (totalWidth % gap) >= width )
        {
            count++;
        }
        // At least one segment, so at least two edges; the example gives 10, 110, 210, 310 for
        // alignPos 10.
        edges = new int[Math.max( 1, count ) + 1];
        for( int i = 0; i < edges.length; i++ )
        {
            edges[i] = alignPos + i * gap;
        }
    }

    @Override
    void apply( ExtendedPageDrawer pageDrawer ) throws ReportException
    {
        pageDrawer.setClipPolygon( edges, vertical );
    }

    /**
     * Return the first edge for a allowed text position.
     *
     * @return the x (or y if vertical is true) value of the first edge of this area.
     */
    int getOffset()
    {
        return edges[0];
    }

    /**
     * Return the distance between the first two edges.
     *
     * @return the width of one segment
     */
    int getWidth()
    {
        // Always equal to gap, since the edges are evenly spaced.
        return edges[1] - edges[0];
    }

    /**
     * Return the second to last edge.
     *
     * @return the x (or y if vertical is true) value of the second to last edge of this area.
     */
    int getLastEdge()
    {
        // Start of the last segment, 210 in the example.
        return edges[edges.length - 2];
    }
}
