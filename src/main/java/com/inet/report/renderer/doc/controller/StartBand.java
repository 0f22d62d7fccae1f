package com.inet.report.renderer.doc.controller;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.CellDistribution;
import com.inet.report.renderer.doc.FixedLayout;
import com.inet.report.renderer.doc.layout.operations.RowLayouter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Starts a new band in a fixed layout
 */
public class StartBand extends FixedLayoutOperation {

    private final int y;

    /**
     * This is the shared operation list. calcHeight scans it starting at this band's own entry.
     */
    private final List<DocumentOperation> operations;

    @Nullable
    private final CellDistribution cellDistribution;

    /**
     * Null until calcHeight runs. draw computes it lazily, and reset clears it to force a new
     * layout.
     */
    private int[] heights;

    /**
     * Creates a new StartBand operation.
     *
     * @param y the y-coordinate of the start position of the band
     * @param operations the document operations
     * @param cellDistribution distribution of cells in the band
     */
    public StartBand( int y, List<DocumentOperation> operations, @Nullable CellDistribution cellDistribution ) {
        this.y = y;
        this.operations = operations;
        this.cellDistribution = cellDistribution;
    }

    @Override
    void draw( FixedLayout layout ) throws ReportException {
        if( heights == null ) {
            calcHeight();
        }
        layout.startBand( y, heights );
    }

    /**
     * @return the start position of the band
     */
    public int getYOffset() {
        return y;
    }

    /**
     * Needs to be called after the band is complete. This will calculate the
     * height that the band needs.
     *
     * @return the height
     */
    public int calcHeight() {
        // Collects from this StartBand through the first EndBand, inclusive. If this band is not
        // in the list, or no EndBand follows it, get throws. Row heights {120, 80} return 200.
        int index = operations.indexOf( this );
        List<DocumentOperation> list = new ArrayList<>();
        DocumentOperation o;
        do {
            o = operations.get( index++ );
            list.add( o );
        } while( !(o instanceof EndBand) );

        heights = new RowLayouter( cellDistribution ).layout( list );

        int h = 0;
        for( int rowHeight : heights ) {
            h += rowHeight;
        }
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "StartBand.calcHeight():" + h );
        }
        return h;
    }

    /**
     * The next draw recomputes the row heights.
     */
    void reset() {
        heights = null;
    }

    @Override
    public String toString() {
        return "StartBand[y:" + y + "-" + (heights != null ? Arrays.toString( heights ) : "[]") + "]";
    }
}
