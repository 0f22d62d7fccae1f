/*
 * Repeatedly merges adjacent grid positions of a ReportLayout that lie too close together. Each
 * pass collects the positions whose gap to the next one is small relative to shape size, sorts
 * them, and merges the first one the layout accepts. Passes stop when no merge succeeds, or after
 * as many passes as there were positions at the start.
 */
package com.inet.report.renderer.doc.layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RemoveSmallLines {
    private final ReportLayout reportLayout;

    public RemoveSmallLines( final ReportLayout layoutReportLayout ) {
        this.reportLayout = layoutReportLayout;
    }

    public void run() {
        // The count is taken once and caps the number of passes.
        int shapePositionCount = this.reportLayout.getShapePositionsCount();
        for ( int i = 0; i < shapePositionCount; i++ ) {
            if ( !removeSmallestLine() ) {
                break;
            }
        }
    }

    /**
     * @return true if they are some lines less.
     */
    private boolean removeSmallestLine() {
        ShapePosition shapePosition = this.reportLayout.getFirstShapePosition();
        List<ShapePosition> shapePositions = new ArrayList<>();
        while ( shapePosition != null ) {
            if ( this.reportLayout.isDistanceToSizeRatioToSmallWidthNext( shapePosition ) ) {
                shapePositions.add( shapePosition );
            }
            shapePosition = this.reportLayout.getNextShapePosition( shapePosition );
        }
        // Candidates are tried in the natural order of ShapePosition. The first accepted merge
        // ends the pass, because the layout has changed and the candidates must be recomputed.
        Collections.sort( shapePositions );
        for ( ShapePosition position : shapePositions ) {
            if ( this.reportLayout.tryToMergeShapePositionWithNext( position ) ) {
                return true;
            }
        }
        return false;
    }

}
