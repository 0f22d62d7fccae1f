package com.inet.report.renderer.doc.layout;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills large gaps between neighbouring grid positions with evenly spaced extra positions.
 */
public class AddAdditionalLines {

    private final ReportLayout reportLayout;
    private final int defaultLineDistance;

    /**
     * @param reportLayout the layout to add lines to
     * @param defaultLineDistance the default line distance
     */
    public AddAdditionalLines( final ReportLayout reportLayout, final int defaultLineDistance ) {
        this.reportLayout = reportLayout;
        this.defaultLineDistance = defaultLineDistance;

    }

    public void run() {
        ShapePosition pre = this.reportLayout.getFirstShapePosition();
        // With no positions, pre is null and getNextShapePosition returns null, so the loop does
        // not run.
        ShapePosition cur = this.reportLayout.getNextShapePosition( pre );
        while ( cur != null ) {
            int[] newPostions = getAdditionalLinePositions( pre.getPosition(), cur.getPosition(), this.defaultLineDistance );
            if ( newPostions != null ) {
                for ( int i = 0; i < newPostions.length; i++ ) {
                    // New positions fall strictly between pre and cur, so iteration continues from
                    // cur and never revisits them.
                    this.reportLayout.addShapePosition( newPostions[i] );
                }
            }

            pre = cur;
            cur = this.reportLayout.getNextShapePosition( pre );
        }

    }

    /**
     * calculate missing lines.
     * @param minPosition minimum position
     * @param maxPosition maximum position
     * @param defaultLineDistantce the default line distance
     * @return array of positions between the min and max position
     */
    static int[] getAdditionalLinePositions( final int minPosition, final int maxPosition, final int defaultLineDistantce ) {
        // check if line distance is to big
        int lineCount = ( maxPosition - minPosition ) / defaultLineDistantce;
        if ( lineCount <= 1 ) {
            return null;
        }
        // calculate real line distance, there are lineCount - 1 even distributed lines
        int lineDistance = defaultLineDistantce + ( ( maxPosition - minPosition ) - lineCount * defaultLineDistantce ) / lineCount;
        // create positions for additional lines
        int linePos = minPosition;
        List<Integer> positions = new ArrayList<>( lineCount - 1 );
        for ( int i = 0; i < lineCount - 1; i++ ) {
            linePos += lineDistance;
            positions.add( linePos );
        }
        return ReportLayoutHelper.toIntArray( positions );

    }

}
