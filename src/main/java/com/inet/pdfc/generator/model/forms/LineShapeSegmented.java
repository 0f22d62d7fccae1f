package com.inet.pdfc.generator.model.forms;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.pdfc.generator.postcompare.PaintComparator;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ShapeElement;

import java.awt.BasicStroke;
import java.awt.Paint;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A lineShape which has sub segments. Each segment has its own properties.
 */
@JsonData
@InternalApi
public class LineShapeSegmented extends LineShape {

    /**
     * Pieces of a line shorter than this are dropped when the line is split into separate lines.
     */
    private static final double MIN_LINE_SIZE = 0.02;

    /**
     * Offsets on the line that are closer than this size are treated as the same point.
     */
    public static final double MIN_SEGMENT_SIZE = 0.5;

    /**
     * If the widths of two lines differ by less than the given tolerance, we consider them the same line for segment merging purposes
     */
    public static final double TOLERANCE_LATERAL = 0.5;

    /**
     * Kept sorted by start offset. The first segment always starts at 0, and each segment runs up
     * to the start of the next one or to the line end.
     */
    @Nonnull
    private List<@Nonnull Segment> segments = new ArrayList<>();

    /**
     * @see LineShape
     */
    public LineShapeSegmented( Line2D line, Paint lineColor, Paint boxColor, BasicStroke stroke, int pageNr, @Nonnull ShapeElement source, @Nonnull ElementID elementID ) {
        super( line, lineColor, boxColor, stroke, pageNr, source, elementID );

        // The line's own properties form the first segment, covering the whole line.
        segments.add( new Segment( this, 0, true ) );
    }

    /**
     * @param segmentOffset A offset from lineStart
     * @return The point on the line where the offset lies.
     */
    private Point2D getPoint( double segmentOffset ) {
        double lineLength = getLineLength();
        Line2D line = getLine();
        // Moves along the line direction by segmentOffset units. For a line from (0,0) to (10,0),
        // offset 4 gives (4,0). A zero-length line divides by zero.
        double x = line.getX1() + ( line.getX2() - line.getX1() ) / lineLength * segmentOffset;
        double y = line.getY1() + ( line.getY2() - line.getY1() ) / lineLength * segmentOffset;
        return new Point2D.Double( x, y );
    }

    /**
     * Updates the original line so that the point at segmentOffset is within bounds.
     *
     * @param segmentOffset offset relative to line start
     */
    private void extendLine( double segmentOffset ) {
        double lineSize = getLineLength();
        if( segmentOffset >= 0 && segmentOffset <= lineSize ) {
            return;
        }
        Line2D line = getLine();
        // Same projection as getPoint, so a negative offset lands before P1 and a larger offset
        // lands past P2.
        double x = line.getX1() + ( line.getX2() - line.getX1() ) / lineSize * segmentOffset;
        double y = line.getY1() + ( line.getY2() - line.getY1() ) / lineSize * segmentOffset;
        Line2D newLine;
        // Only the endpoint on the overflowing side moves, so the direction and the other end stay
        // fixed.
        if( segmentOffset < 0 ) {
            newLine = new Line2D.Double( x, y, line.getX2(), line.getY2() );
        } else {
            newLine = new Line2D.Double( line.getX1(), line.getY1(), x, y );
        }
        setLine( newLine );
    }

    /**
     * Empty on purpose, because this class changes its own line through extendLine when segments
     * reach past its ends.
     */
    @Override
    protected void checkOriginalLineModification( Line2D line ) {
    }

    /**
     * Adds the given line to this line. The paint properties of the input line will be added to the segments the line is associated with.
     *
     * @param line that will be added to this line
     */
    public void add( LineShape line ) {
        if( line instanceof LineShapeSegmented ) {
            // A segmented input is broken into its single lines first, so each piece keeps its own
            // paint when merged.
            List<LineShape> linesToAdd = ( (LineShapeSegmented)line ).toLines();
            for( LineShape subLine : linesToAdd ) {
                addLineToSegments( subLine );
            }
            optimizeSegments();
        } else {
            addLineToSegments( line );
            optimizeSegments();
        }
    }

    /**
     * This is called by {@link #add(LineShape)}.
     */
    private void addLineToSegments( LineShape subLine ) {
        double lineSize = getLineLength();
        // Offsets are measured from this line's P1, so the subline is assumed to lie on this line.
        double segmentStart = getDistanceToP1( subLine.getX1(), subLine.getY1() );
        double segmentEnd = getDistanceToP1( subLine.getX2(), subLine.getY2() );

        boolean sameDirection = true;
        // Offsets are put in ascending order. sameDirection records the swap so two-sided fills
        // can be mirrored.
        if( segmentStart > segmentEnd ) {
            double temp = segmentStart;
            segmentStart = segmentEnd;
            segmentEnd = temp;
            sameDirection = false;
        }

        int startIndex = 0;
        int endIndex = segments.size();

        // Stretches this line to the subline's end. A new segment is added at the old end only
        // when the overhang is at least MIN_SEGMENT_SIZE.
        if( segmentEnd > lineSize ) {
            extendLine( segmentEnd );
            if( !isSamepoint( segmentEnd, lineSize ) ) {
                // The subline ends beyond the end of this line
                // So we need to insert a segment when this line ends
                segments.add( new Segment( subLine, lineSize, sameDirection ) );
            }
        }

        // When the subline starts before P1, the origin moves. All existing starts shift by
        // -segmentStart, so an offset of -3 moves a start at 5 to 8.
        if( segmentStart < 0 ) {
            if( isSamepoint( segmentStart, 0 ) ) {
                extendLine( segmentStart );
            } else {
                // The subline starts before the start of this line
                // So we need to insert a segment when this line started
                for( Segment segment : segments ) {
                    segment.start -= segmentStart;
                }
                segments.add( 0, new Segment( subLine, 0, sameDirection ) );
                extendLine( segmentStart );

                // The prepended segment already has the subline's properties, so it is kept out of
                // the combine range.
                startIndex++;
                endIndex++;
            }
            // Turns the local values into the new coordinate frame, where the subline starts at 0.
            lineSize -= segmentStart;
            segmentEnd -= segmentStart;
            segmentStart = 0;
        }

        // A start within 0.01 of 0 is treated as the line start, and the range begins at segment
        // 0.
        if( segmentStart > 0.01 ) {
            // The subline starts somewhere on the line
            for( int i = 0; i < segments.size(); i++ ) {
                Segment segment = segments.get( i );
                if( isSamepoint( segment.start, segmentStart ) ) {
                    // The start of the new segment is roughy equal with the start of an existing segment.
                    // Now we need to check which element is on top, to establish the segment properties.
                    if( subLine.getElementID().compareTo( segment.elementId ) >= 0 && i > 0 ) {
                        segment.start = segmentStart;
                    }
                    startIndex = i;
                    break;
                } else if( segment.start > segmentStart ) {
                    // This segment is behind the segmentStart, meaning the segmentStart is somewhere in the previous segment
                    // So we need to duplicate the previous segment and place it at segmentStart.
                    startIndex = i;
                    endIndex++;
                    // When i is 0, this would read index -1. That is not reached, because segment
                    // 0 starts at 0 and segmentStart is above 0.01.
                    segments.add( i, new Segment( segments.get( i - 1 ), segmentStart ) );
                    break;
                } else if( i == segments.size() - 1 ) {
                    // This is the end of the list
                    startIndex = i + 1;
                    endIndex++;
                    segments.add( new Segment( segment, segmentStart ) );
                    break;
                }
                // The segment is before the segmentStart
                // Search the next one
            }
        }

        // The end is only split when it falls more than 0.01 before the line end.
        if( segmentEnd < lineSize && lineSize - segmentEnd > 0.01 ) {
            for( int i = segments.size() - 1; i >= 0; i-- ) {
                Segment segment = segments.get( i );
                if( isSamepoint( segment.start, segmentEnd ) ) {
                    if( i > 0 && subLine.getElementID().compareTo( segment.elementId ) >= 0 ) {
                        segment.start = segmentEnd;
                    }
                    endIndex = i;
                    break;
                } else if( segment.start < segmentEnd ) {
                    // This segment is before segmentEnd
                    endIndex = i + 1;
                    // Splits the segment that holds segmentEnd. The new copy after the split keeps
                    // the old properties and lies outside the range.
                    segments.add( i + 1, new Segment( segment, segmentEnd ) );
                    break;
                }
                // The segment lies back there
            }
        }

        // Only segments within [segmentStart, segmentEnd) take on the subline's properties.
        for( int i = startIndex; i < endIndex; i++ ) {
            Segment segment = segments.get( i );
            segment.combineProperties( subLine, sameDirection, false );
        }
    }

    /**
     * This method tries to consolidate or shrink segments to avoid tons of segments per file.
     */
    private void optimizeSegments() {
        Segment lastSegment = null;
        Iterator<Segment> it = segments.iterator();
        while( it.hasNext() ) {
            Segment segment = it.next();
            // Each segment is compared with the last segment that was kept, not the removed one,
            // so a run of similar segments collapses into its first segment.
            if( lastSegment != null && lastSegment.canMerge( segment, TOLERANCE_LATERAL ) ) {
                it.remove();
            } else {
                lastSegment = segment;
            }
        }
    }

    @Override
    public String getReadableForm() {
        return super.getReadableForm() + " SEG";
    }

    private boolean isSamepoint( double current, double segmentStart ) {
        // Offsets count as the same point when they differ by less than MIN_SEGMENT_SIZE. With
        // 0.5, 3.2 and 3.6 are the same point.
        if( Math.abs( segmentStart - current ) < MIN_SEGMENT_SIZE ) {
            return true;
        }

        return false;
    }

    /**
     * @return A list of segments for this line.
     */
    public @Nonnull List<@Nonnull Segment> getSegments() {
        // This is the live list, not a copy.
        return segments;
    }

    /**
     * Segments this line into separate lines with each line containing one segment.
     *
     * @return A list of single separate lines, each containing one segment.
     */
    public @Nonnull List<@Nonnull LineShape> toLines() {
        boolean optimizeSegments = false;
        for( Segment segment : segments ) {
            // For stroked segments, a two-sided fill with equal sides is dropped before splitting.
            // Segments are merged again only when something changed.
            if( segment.stroke != null && segment.strokePaint != null ) {
                if( segment.fillPaint instanceof TwoSidedPaint ) {
                    TwoSidedPaint paint = (TwoSidedPaint)segment.fillPaint;
                    if( PaintComparator.DEFAULT.isEqual( paint.getPaint( true ), paint.getPaint( false ) ) ) {
                        segment.fillPaint = null;
                        optimizeSegments = true;
                    }
                }
            }
        }
        if( optimizeSegments ) {
            optimizeSegments();
        }

        List<LineShape> elements = new ArrayList<>( segments.size() );
        
        // To make every line have unique elementIds, we need to keep track of children of a single source.
        Map<ElementID,ElementID> elementIds = new HashMap<>();

        for( int i = 0; i < segments.size(); i++ ) {
            Segment segment = segments.get( i );

            // The first and last pieces use the exact line endpoints, so no rounding creeps in at
            // the ends.
            Point2D segP1 = i > 0 ? getPoint( segment.start ) : getLine().getP1();
            Point2D segP2 = i < segments.size() - 1 ? getPoint( segments.get( i + 1 ).start ) : getLine().getP2();
            if( segP1.distance( segP2 ) < MIN_LINE_SIZE ) {
                // Ignore very small lines.
                continue;
            }

            Line2D.Double line = new Line2D.Double( segP1, segP2 );
            ElementID source = segment.elementId;
            // Each further piece from the same source takes a descendant of the previous one, so
            // all element IDs stay unique.
            ElementID ancestor = elementIds.get( source );
            ElementID childID;
            if( ancestor == null ) {
                childID = source.getDescendant();
            } else {
                childID = ancestor.getDescendant();
            }
            elementIds.put( source, childID );

            Paint linePaint = segment.fillPaint;
            elements.add( new LineShape( line, segment.strokePaint, linePaint, segment.stroke, getPageIndex(), segment.source, childID ) );
        }
        return elements;
    }

    /**
     * This class bundles the properties of this line that are active for a defined sub segment range.
     */
    @InternalApi
    public static class Segment {
        private Paint strokePaint;
        private Paint fillPaint;

        /**
         * The stroke to draw the line.
         */
        private BasicStroke stroke;

        /**
         * The element ID of the line at the starting offset for the associated segment.
         */
        @Nonnull
        private ElementID elementId;

        /**
         * Start offset of this segment on the line.
         */
        private double start;

        /**
         * Source this line was created with.
         */
        @Nonnull
        private ShapeElement source;

        /**
         * Creates a new segment.
         *
         * @param start Offset for the segment.
         * @param sameDirection If true, this segment was created with a line that had the same direction as the original line. Mainly important for two-sided fills
         */
        public Segment( LineShape copy, double start, boolean sameDirection ) {
            // A subline that runs opposite to this line has its two-sided fill swapped, so left
            // and right stay relative to this line.
            this( copy.getStrokePaint(), ( !sameDirection && copy.getFillPaint() instanceof TwoSidedPaint ) ? ( (TwoSidedPaint)copy.getFillPaint() ).copyInverse() : copy.getFillPaint(), copy.getStroke(), copy.getSource(), copy.getElementID(), start );
        }

        public Segment( Segment copy, double start ) {
            this( copy.strokePaint, copy.fillPaint, copy.stroke, copy.source, copy.elementId, start );
        }

        public Segment( Paint strokePaint, Paint fillPaint, BasicStroke stroke, @Nonnull ShapeElement source, @Nonnull ElementID elementID, double start ) {
            this.strokePaint = strokePaint;
            this.fillPaint = fillPaint;
            this.stroke = stroke;
            this.source = source;
            this.elementId = elementID;
            this.start = start;
        }

        /**
         * Combines the properties of this segment with the given linePaint parameters.
         *
         * @param line that needs to be combined with this.
         * @param sameDirection If true, line has the same direction as this segment. Important for two-sided fills
         * @param allowOptimization If true, a two-sided fill with equal sides is dropped when the segment has a stroke
         */
        public void combineProperties( LineShape line, boolean sameDirection, boolean allowOptimization ) {
            BasicStroke lineStroke = line.getStroke();
            Paint strokePaint = line.getStrokePaint();
            Paint fillPaint = line.getFillPaint();

            // A segment with no stroke takes the line's stroke and identity directly.
            if( this.stroke == null ) {
                this.stroke = lineStroke;
                this.strokePaint = strokePaint;
                source = line.getSource();
                elementId = line.getElementID();
            } else if( lineStroke != null && strokePaint != null && lineStroke.getDashArray() == null ) {
                // New stroke is not null
                // New line stroke is not a dashed line stroke
                // We don't allow to ever overwrite a dashed line with another line.
                // Otherwise we have the problem that visual results in a dashed line ( = overlapping dashed lines ), but the result will be a plain line which is easily notices instead.
                if( line.getElementID().compareTo( elementId ) > 0 || this.stroke.getDashArray() != null ) {
                    // The elementID of the drawn line is "higher" than the current one.
                    // Since a plain stroke does not know about dashed lines, we need to check the old stroke was dashed in the first place.
                    this.stroke = lineStroke;
                    this.strokePaint = strokePaint;
                    source = line.getSource();
                    elementId = line.getElementID();
                }
            }

            boolean fillEquals = fillPaint != null && PaintComparator.DEFAULT.isEqual( fillPaint, this.fillPaint );
            if( !sameDirection && fillEquals && fillPaint instanceof TwoSidedPaint ) {
                // Now we have a case where the current segment contains an inverse two-sided paint and the input fillpaint is a two sided paint.
                // Equals would ignore the mode, since linePaint is static in nature.
                // But for the sake of drawing two sided fills, we need to ensure the object is really equal.
                TwoSidedPaint testPaint = new TwoSidedPaint( ( (TwoSidedPaint)fillPaint ).getPaint( false ), elementId, ( (TwoSidedPaint)fillPaint ).getPaint( true ), elementId );
                fillEquals = PaintComparator.DEFAULT.isEqual( testPaint, this.fillPaint );
            }
            if( fillPaint != null && ( this.fillPaint == null || !fillEquals ) ) {
                if( this.fillPaint == null ) {
                    if( fillPaint instanceof TwoSidedPaint ) {
                        // The inverse of that is set with the inverse mode of this line.
                        Paint sameDirectionPaint = ( (TwoSidedPaint)fillPaint ).getPaint( sameDirection );
                        Paint otherDirectionPaint = ( (TwoSidedPaint)fillPaint ).getPaint( !sameDirection );
                        fillPaint = new TwoSidedPaint( sameDirectionPaint, elementId, otherDirectionPaint, elementId );
                    }
                    this.fillPaint = fillPaint;
                } else {
                    // both are not null and are different
                    if( this.fillPaint instanceof TwoSidedPaint ) {
                        // We assume canMerge() is called and therefore we exclude two-sided strokes in general.
                        TwoSidedPaint clone = ( (TwoSidedPaint)this.fillPaint ).copy();
                        if( fillPaint instanceof TwoSidedPaint ) {
                            // Input has both sides, so combine them side by side.
                            clone.setTwoSided( (TwoSidedPaint)fillPaint, sameDirection );
                        } else if( sameDirection ) {
                            clone.setSameSide( fillPaint, line.getElementID() );
                        } else {
                            clone.setOtherSide( fillPaint, line.getElementID() );
                        }
                        this.fillPaint = clone;
                    } else if( fillPaint instanceof TwoSidedPaint ) {
                        // current has one paint, input has two. A copy of the input gets the current paint, and the copy is used.
                        TwoSidedPaint clone = ( (TwoSidedPaint)fillPaint ).copy();
                        if( sameDirection ) {
                            // The changed clone becomes the segment's fill.
                            clone.setSameSide( this.fillPaint, null );
                        } else {
                            clone.setOtherSide( this.fillPaint, null );
                        }
                        this.fillPaint = clone;
                    } else {
                        // both are one sided.
                        if( sameDirection ) {
                            // Assume our side
                            this.fillPaint = fillPaint;
                        } else {
                            // One-sided fills from opposite directions are combined into a
                            // two-sided paint, with the existing fill on the left.
                            TwoSidedPaint twoSided = new TwoSidedPaint( this.fillPaint, elementId, true );
                            twoSided.setOtherSide( fillPaint, line.getElementID() );
                            this.fillPaint = twoSided;
                        }
                    }
                }
            }

            // Drop a two-sided fill whose sides are equal if the segment has a stroke.
            if( allowOptimization && this.stroke != null && this.strokePaint != null ) {
                if( this.fillPaint instanceof TwoSidedPaint ) {
                    TwoSidedPaint paint = (TwoSidedPaint)this.fillPaint;
                    if( PaintComparator.DEFAULT.isEqual( paint.getPaint( true ), paint.getPaint( false ) ) ) {
                        this.fillPaint = null;
                    }
                }
            }
        }

        /**
         * Tells if the given segment can be merged into one segment with this segment.
         * A merge can occur if all properties of both segment have roughly the same appearance to denote them as the same segment.
         *
         * @param other segment
         * @param tolerance Lines width that differ only by this tolerance are considered the same
         * @return true if this segment can be merged into this one.
         */
        public boolean canMerge( Segment other, double tolerance ) {
            if( !PaintComparator.DEFAULT.isEqual( fillPaint, other.fillPaint ) ) {
                // The fill paint differs. We never allow to merge segmented lines with different fillings.
                return false;
            }

            if( !PaintComparator.DEFAULT.isEqual( strokePaint, other.strokePaint ) ) {
                // One stroke but not the other
                // or the stroke is different
                return false;
            }
            // This can already fail at the check above, when the comparator treats null against
            // non-null as unequal.
            if( (strokePaint == null) != (other.strokePaint == null) ) {
                return false;
            }

            if( strokePaint == null && other.strokePaint == null ) {
                // Both segments do not have a stroke, so we can merge
                return true;
            }
            if( strokePaint != null ) {
                if( this.stroke != null ) {// We are very sure, if a segment has this.strokePaint, it also has a stroke object.
                    BasicStroke s1 = stroke;
                    BasicStroke s2 = other.stroke;

                    // Stroke widths may differ by up to the tolerance. Join, cap, miter limit and
                    // dash pattern must match exactly.
                    if( Math.abs( s1.getLineWidth() - s2.getLineWidth() ) > tolerance ) {
                        return false;
                    }
                    if( s1.getLineJoin() != s2.getLineJoin() ) {
                        return false;
                    }
                    if( s1.getEndCap() != s2.getEndCap() ) {
                        return false;
                    }
                    if( s1.getMiterLimit() != s2.getMiterLimit() ) {
                        return false;
                    }
                    if( s1.getDashArray() != null ) {
                        if( !Arrays.equals( s1.getDashArray(), s2.getDashArray() ) ) {
                            return false;
                        }
                    } else if( s2.getDashArray() != null ) {
                        return false;
                    }
                } // End check stroke != null
            } // End if stroke exists

            return true;
        }

        /**
         * @return The fill paint that should be used within this segment.
         */
        public Paint getFillPaint() {
            return fillPaint;
        }

        /**
         * @return The stroke that should be used within this segment
         */
        public BasicStroke getStroke() {
            return stroke;
        }

        /**
         * @return The strokePaint that should be used within this segment
         */
        public Paint getStrokePaint() {
            return strokePaint;
        }

        /**
         * @return the source this segment belongs to.
         */
        public @Nonnull ShapeElement getSource() {
            return source;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            String text = "Start: " + start;
            if( strokePaint != null ) {
                text += ", Stroke: " + strokePaint + " / " + stroke;
            }
            if( fillPaint != null ) {
                text += ", Fill: " + fillPaint;
            }
            return text;
        }

    }

}
