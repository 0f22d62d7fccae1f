/*
 * Computes column positions for a report by reading it into a horizontal shape layout and then
 * running optional clean-up passes in a fixed order: resizing overlapping shapes, removing small
 * lines, and adding extra lines. Which passes run is decided by the flags of the base layouter and
 * by the cell distribution.
 */
package com.inet.report.renderer.doc.layout.report;

import com.inet.report.BaseUtils;
import com.inet.report.Report;
import com.inet.report.renderer.doc.CellDistribution;
import com.inet.report.renderer.doc.layout.AbstractLayouter;
import com.inet.report.renderer.doc.layout.AddAdditionalLines;
import com.inet.report.renderer.doc.layout.RemoveSmallLines;
import com.inet.report.renderer.doc.layout.ReportLayout;
import com.inet.report.renderer.doc.layout.ResizeOverlapShapes;

import javax.annotation.Nonnull;

public class PreRenderer extends AbstractLayouter {

    /**
     * The maximum horizontal overlap ratio passed to {@link ResizeOverlapShapes}.
     */
    final static double MAX_HORIZONTAL_OVERLAP = 0.2;
    /**
     * Column width passed to AddAdditionalLines.
     */
    final static int DEFAULT_COLUMN_WITH = 1285;

    public PreRenderer( CellDistribution pageDistribution ) {
        super( pageDistribution );
    }

    public int[] layout( @Nonnull Report report ) {
        ReportLayout reportLayout = new ReportShapeReader( report ).readReport();
        if( BaseUtils.isDebug() ) {
            // Debug mode prints the unchanged layout before any pass alters it.
            reportLayout.print( System.out );
        }
        if( isResizeOverlapShapes() ) {
            new ResizeOverlapShapes( reportLayout, MAX_HORIZONTAL_OVERLAP ).run();
        }
        if( isRemoveSmallLines() ) {
            new RemoveSmallLines( reportLayout ).run();
        }
        // Extra lines are only added when the distribution is not singlecell.
        if( isAddAddionalLines() && getCellDistribution() != CellDistribution.singlecell ) {
            new AddAdditionalLines( reportLayout, DEFAULT_COLUMN_WITH ).run();
        }
        return reportLayout.getPositions();
    }
}
