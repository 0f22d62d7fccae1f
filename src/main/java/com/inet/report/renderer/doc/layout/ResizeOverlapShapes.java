package com.inet.report.renderer.doc.layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Resizes overlapping objects so that there are no overlaps. Objects that are contained within other objects also do not
 * overlap.<br>
 */
public class ResizeOverlapShapes {

    private final ReportLayout reportLayout;

    private final double maxOverlap;

    /**
     * @param reportLayout the reportlayout
     * @param maxOverlap the max factor of overlap to do a adjustment of shapes
     */
    public ResizeOverlapShapes(ReportLayout reportLayout, double maxOverlap) {
        super();

        this.reportLayout = reportLayout;
        this.maxOverlap = maxOverlap;
    }

    /**
     * Resizes the overlapping shapes below the root shape.
     */
    public void run() {
        // Without a root there is nothing to resize.
        LayouterShape root = reportLayout.getRootShape();
        if( root != null ) {
            // regular children
            layoutShapes( root.getChildren() );
        }
    }

    void layoutShapes( List<LayouterShape> shapes ) {

        if( shapes == null ) {
            return;
        }

        // Children are resolved before their parent level. Each level then only sees siblings
        // whose inner layout is already final.
        for( LayouterShape shape : shapes ) {
            List<LayouterShape> children = shape.getChildren();
            layoutShapes( children );
        }

        boolean isLayoutFinish = false;
        // Each pass fixes one pair and the list is searched again, because resizing can create or
        // remove other overlaps. This ends once no remaining pair can be resolved by a resize.
        while( !isLayoutFinish ) {
            isLayoutFinish = layoutShape( shapes );
        }
    }

    /**
     * Make a layout step in each all child shapes of a parent. There are only layouted shapes in the array.<br>
     *
     * @param shapes
     *            the shapes which are already layouted (one level)
     * @return true if layout should stop
     */
    boolean layoutShape( List<LayouterShape> shapes ) {
        // Find the most overlapped shapes
        List<OverlapPair> shapetOverlapList = new ArrayList<ResizeOverlapShapes.OverlapPair>();
        // Every unordered pair is checked once. With n shapes that is n*(n-1)/2 checks per pass.
        for( int i = 0, l = shapes.size(); i < l - 1; i++ ) {
            for( int j = i + 1; j < l; j++ ) {
                OverlapPair overlap = findOverlap( shapes.get( i ), shapes.get( j ) );
                if( overlap != null ) {
                    shapetOverlapList.add( overlap );
                }
            }
        }
        if( !shapetOverlapList.isEmpty() ) {
            // Ascending sort, so the smallest overlap factor is handled first.
            Collections.sort( shapetOverlapList );
            for( OverlapPair overlap : shapetOverlapList ) {
                resizeOverlapShapes( overlap.getFirst(), overlap.getSecond() );
                if( findOverlap( overlap.getFirst(), overlap.getSecond() ) == null ) {
                    // repeat
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Find the overlap size of two shapes
     *
     * @param a the one shape
     * @param b the other shape
     * @return a overlap item or null if the shapes are not resizable or it was not a close overlap.
     */
    OverlapPair findOverlap( LayouterShape a, LayouterShape b ) {
        // Only pairs where both shapes must be alone count as overlapping.
        if( !( a.getMustBeAlone() && b.getMustBeAlone() ) ) {
            return null;
        }

        double overlapValue = Math.max( a.getHorizontalOverlapValue( b ), b.getHorizontalOverlapValue( a ) );
        // Zero means no overlap. Anything above maxOverlap counts as an intended overlap and is
        // left alone. Example: with maxOverlap 0.2, a factor of 0.15 is adjusted but 0.5 is not.
        if( overlapValue == 0 || overlapValue > maxOverlap ) {
            return null;
        }
        // If neither shape can move, the pair can never be fixed. Returning it would make the loop
        // repeat forever.
        if( !a.isResizable() && !b.isResizable() ) {
            return null;
        }

        LayouterShape first;
        LayouterShape second;
        // The left shape is placed first so that its x2 and the second shape's x1 are the edges
        // that meet. Equal x1 puts b first.
        if( a.getX1() < b.getX1() ) {
            first = a;
            second = b;
        } else {
            first = b;
            second = a;
        }
        return new OverlapPair( first, second, overlapValue );
    }

    /**
     * Resize both shapes.
     *
     * @param first the first shape.
     * @param second the second shape.
     */
    void resizeOverlapShapes( LayouterShape first, LayouterShape second ) {

        if( first.isResizable() && second.isResizable() ) {
            // create a middle position and resize both shapes to this position
            // this is always correct cause we have getHorizontalOverlapValue() > 0 and the shapes are resizable
            int posDist = second.getX1Position().getMiddleShapePosition( first.getX2Position() );
            ShapePosition position = reportLayout.addShapePosition( posDist );

            ShapePosition oldPosition = first.getX2Position();
            // If a resize is refused, the new middle position is removed again so no empty
            // position is left behind. A moved-away old position is dropped once it becomes empty.
            if( first.resizeShapeHorizontal( oldPosition, position ) ) {
                oldPosition.removeShape( first );
                if( oldPosition.isEmpty() ) {
                    reportLayout.removePosition( oldPosition );
                }

                oldPosition = second.getX1Position();
                if( second.resizeShapeHorizontal( oldPosition, position ) ) {
                    oldPosition.removeShape( second );
                    if( oldPosition.isEmpty() ) {
                        reportLayout.removePosition( oldPosition );
                    }
                } else {
                    reportLayout.removePosition( position );
                }
            } else {
                reportLayout.removePosition( position );
            }

        } else if( first.isResizable() ) {
            ShapePosition pos1 = second.getX1Position();
            ShapePosition oldPosition = first.getX2Position();
            // Only the first shape can change. Its right edge is pulled back to the fixed left
            // edge of the second shape.
            if( first.resizeShapeHorizontal( oldPosition, pos1 ) ) {
                oldPosition.removeShape( first );
                if( oldPosition.isEmpty() ) {
                    reportLayout.removePosition( oldPosition );
                }
            }

        } else if( second.isResizable() ) {
            ShapePosition pos2 = first.getX2Position();
            ShapePosition oldPosition = second.getX1Position();
            // Only the second shape can change. Its left edge is pushed to the fixed right edge of
            // the first shape.
            if( second.resizeShapeHorizontal( oldPosition, pos2 ) ) {
                oldPosition.removeShape( second );
                if( oldPosition.isEmpty() ) {
                    reportLayout.removePosition( oldPosition );
                }
            }
        }
    }

    /**
     * The overlap representation between two shapes.
     */
    private class OverlapPair implements Comparable<OverlapPair> {
        private final LayouterShape first;

        private final LayouterShape second;

        private final double overlap;

        /**
         * @param first the first shape
         * @param second the second shape
         * @param overlap the overlap factor (1=100%)
         */
        public OverlapPair(LayouterShape first, LayouterShape second, double overlap) {
            this.first = first;
            this.second = second;
            this.overlap = overlap;
        }

        @Override
        public int compareTo( OverlapPair o ) {
            double d = overlap;
            double s = o.getOverlap();
            // Orders pairs by overlap factor only. Two different pairs with the same factor
            // compare as 0.
            return d < s ? -1 : ( d == s ? 0 : 1 );
        }

        /**
         * @return the first shape
         */
        public LayouterShape getFirst() {
            return first;
        }

        /**
         * @return the second shape
         */
        public LayouterShape getSecond() {
            return second;
        }

        /**
         * @return the overlap factor between two shapes (1=100%)
         */
        public double getOverlap() {
            return overlap;
        }
    }
}
