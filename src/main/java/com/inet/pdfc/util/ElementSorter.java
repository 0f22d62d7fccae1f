package com.inet.pdfc.util;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.model.forms.GeomShape;
import com.inet.pdfc.generator.model.text.TextModuleUtils;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.model.AnnotationElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.ShapeElement;
import com.inet.pdfc.model.TextElement;
import com.inet.pdfc.textselection.TextInfo;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Helper to sort elements in some order by their position.
 */
@InternalApi
public class ElementSorter
{

    /**
     * Order elements by there y position
     */
    public static final Comparator<DrawableElement> Y_COMPARATOR = new Comparator<>()
    {
        @Override
        public int compare( DrawableElement o1, DrawableElement o2 )
        {
            // Rounds each y to 0.01 before comparing: 12.344 and 12.341 both become 1234 and
            // compare equal. The division is integer division by 100L, so the result is the
            // whole-number part, and two values a hundredth apart can still fall on either side of
            // a unit.
            return Double.compare( Math.round( o1.getY() * 100 ) / 100L, Math.round( o2.getY() * 100 ) / 100L );
        }
    };

    /**
     * Order elements by there x position
     */
    public static final Comparator<DrawableElement> X_COMPARATOR = new Comparator<>()
    {
        @Override
        public int compare( DrawableElement o1, DrawableElement o2 )
        {
            // Same rounding as Y_COMPARATOR, applied to x. Math.round(x * 100) / 100L is a long
            // division, so 3.999 becomes 399 / 100 = 3 and 4.0 becomes 4.
            return Double.compare( Math.round( o1.getX() * 100 ) / 100L, Math.round( o2.getX() * 100 ) / 100L );
        }
    };

    /**
     * Do a rasterized ordering for this element set. This ensures that two positions that have a difference
     *        smaller than a pixel if rendered will be ordered equal.
     */
    public static final Comparator<DrawableElement> YX_COMPARATOR_RASTERED = new Comparator<>()
    {
        @Override
        public int compare( DrawableElement o1, DrawableElement o2 )
        {
            if( o1.getPageIndex() != o2.getPageIndex() )
            {
                // Page index is compared first, so elements on an earlier page always sort before
                // any element on a later page, whatever their coordinates.
                return o1.getPageIndex() - o2.getPageIndex();
            }
            // Math.round(v * 1000) / 1000L divides two longs, so the fraction is truncated. 5.4321
            // becomes 5432 / 1000 = 5, so all positions within the same whole unit compare equal
            // on that axis.
            double xPage = Math.round( o1.getX() * 1000 ) / 1000L;
            double yPage = Math.round( o1.getY() * 1000 ) / 1000L;
            double xPage2 = Math.round( o2.getX() * 1000 ) / 1000L;
            double yPage2 = Math.round( o2.getY() * 1000 ) / 1000L;
            if( Double.compare( yPage, yPage2 ) == 0 )
            {
                if( Double.compare( xPage, xPage2 ) == 0 )
                {
                    // compare the element IDs for a stable order
                    String string1 = o1.getElementID().toString();
                    String string2 = o2.getElementID().toString();
                    // When y and x are equal, the element ID decides, so the order does not depend
                    // on the input order.
                    int compareTo = string1.compareTo( string2 );
                    if( compareTo != 0 )
                    {
                        return compareTo;
                    }
                    else
                    {
                        double height1 = o1.getBounds().getHeight();
                        double height2 = o2.getBounds().getHeight();
                        if( height1 == height2 )
                        {
                            // Same ID and position: the wider element comes first, since o2 is
                            // passed first to Double.compare.
                            return Double.compare( o2.getBounds().getWidth(), o1.getBounds().getWidth() );
                        }
                        else
                        {
                            // With different heights, the taller element sorts first.
                            return Double.compare( height2, height1 );
                        }
                    }

                }
                else
                {
                    return Double.compare( xPage, xPage2 );
                }
            }
            else
            {
                return Double.compare( yPage, yPage2 );
            }
        }
    };

    /**
     * Order rough in the lines and more detailed in x-axis.
     */
    public static final Comparator<DrawableElement> YX_COMPARATOR = new Comparator<>()
    {

        @Override
        public int compare( DrawableElement o1, DrawableElement o2 )
        {
            // Exact, unrounded comparison. alignAndSort relies on this after it has moved elements
            // of one line to the same y, so they then order by x alone.
            int compare = Double.compare( o1.getY(), o2.getY() );
            if( compare != 0 )
            {
                return compare;
            }
            else
            {
                int compare2 = Double.compare( o1.getX(), o2.getX() );
                if( compare2 != 0 )
                {
                    return compare2;
                }
                else
                {
                    // compare the element IDs for a stable order
                    String string1 = o1.getElementID().toString();
                    String string2 = o2.getElementID().toString();
                    // The element ID is the last general tie breaker. Equal IDs fall through to
                    // the type specific checks below, and finally to 0.
                    int compareTo = string1.compareTo( string2 );
                    if( compareTo != 0 )
                    {
                        return compareTo;
                    }
                    // Only o1 is type-checked before o2 is cast. Elements with equal position and
                    // equal ID are expected to share a type.
                    if( o1 instanceof ShapeElement )
                    {
                        // shapes at the same position are compared by their paints and segment count
                        Rectangle2D bounds2 = o2.getBounds();
                        Rectangle2D bounds1 = o1.getBounds();
                        ShapeElement shape1 = (ShapeElement)o1;
                        ShapeElement shape2 = (ShapeElement)o2;
                        // Fill paint first, then stroke paint. The first difference decides.
                        int paintOrder = comparePaints( shape1.getFillPaint(), shape2.getFillPaint() );
                        if( paintOrder != 0 )
                        {
                            return paintOrder;
                        }
                        paintOrder = comparePaints( shape1.getStrokePaint(), shape2.getStrokePaint() );
                        if( paintOrder != 0 )
                        {
                            return paintOrder;
                        }
                        // The segment counts are compared only when both bounds are non-null.
                        if( bounds1 != null && bounds2 != null )
                        {
                            // A plain subtraction of sizes. It cannot overflow for realistic list
                            // lengths.
                            int segmentCountOrder = shape1.getShapeSegments().size() - shape2.getShapeSegments().size();
                            if( segmentCountOrder != 0 )
                            {
                                return segmentCountOrder;
                            }
                        }
                    }
                    if( o1 instanceof GeomShape )
                    {
                        GeomShape shape1 = (GeomShape)o1;
                        GeomShape shape2 = (GeomShape)o2;
                        int paintOrder = comparePaints( shape1.getFillPaint(), shape2.getFillPaint() );
                        if( paintOrder != 0 )
                        {
                            return paintOrder;
                        }
                        paintOrder = comparePaints( shape1.getStrokePaint(), shape2.getStrokePaint() );
                        if( paintOrder != 0 )
                        {
                            return paintOrder;
                        }
                    }
                }
            }
            // 0 means the elements are equal for sorting. Collections.sort keeps such elements in
            // their relative input order, because it is a stable sort.
            return 0;
        }
    };

    private static int comparePaints( Paint p1, Paint p2 )
    {
        // Exactly one paint is null. The null paint sorts first.
        if( p1 == null != (p2 == null) )
        {
            return p1 == null ? -1 : 1;
        }
        // Reached with both paints null, which then count as equal.
        if( p1 == null || p2 == null )
        {
            return 0;
        }
        if( p1.getClass() != p2.getClass() )
        {
            // Different paint classes are ordered by the difference of their class hash codes.
            // This gives a fixed order within one JVM run, but the int subtraction can overflow
            // and flip the sign.
            return p1.getClass().hashCode() - p2.getClass().hashCode();
        }
        if( p1 instanceof Color )
        {
            // Colors are compared by their packed ARGB int.
            return Integer.compare( ((Color)p1).getRGB(), ((Color)p2).getRGB() );
        }
        // Paints of the same non-Color class are treated as equal.
        return 0;
    }

    /**
     * Special comparator for pdf models like "Top - to bottom, left - to - right".
     */
    public final static Comparator<DrawableElement> YX_COMPARATOR_PAGED = new Comparator<>()
    {
        @Override
        public int compare( DrawableElement o1, DrawableElement o2 )
        {
            if( o1.getPageIndex() != o2.getPageIndex() )
            {
                // Page index is compared first. Within one page, YX_COMPARATOR decides.
                return o1.getPageIndex() - o2.getPageIndex();
            }
            else
            {
                return YX_COMPARATOR.compare( o1, o2 );
            }
        }
    };

    /**
     * Sort a list of elements in "Top - to bottom, left - to - right", by using the element tolerance.
     *
     * @param <T> type of the element.
     * @param elements element list.
     * @param toleranceRatio tolerance ratio below which neighbouring lines are merged
     * @param textOnly true if only text elements are aligned
     */
    public static <T extends DrawableElement> void alignAndSort( List<T> elements, double toleranceRatio, boolean textOnly )
    {
        // Calls the full overload with ignoreRotation false and restoreCoordinates false.
        alignAndSort( elements, toleranceRatio, textOnly, false );
    }

    /**
     * Sort a list of elements in "Top - to bottom, left - to - right", by using the element tolerance.
     *
     * @param <T> type of the element.
     * @param elements element list.
     * @param toleranceRatio tolerance ratio below which neighbouring lines are merged
     * @param textOnly true if only text elements are aligned
     * @param ignoreRotation true if rotated text is handled like unrotated text
     */
    public static <T extends DrawableElement> void alignAndSort( List<T> elements, double toleranceRatio, boolean textOnly, boolean ignoreRotation )
    {
        // Calls the full overload with restoreCoordinates false, so the aligned y positions stay
        // on the elements.
        alignAndSort( elements, toleranceRatio, textOnly, ignoreRotation, false );
    }

    /**
     * Sort a list of elements in "Top - to bottom, left - to - right", by using the element tolerance. If the sorting
     * fails and the system property "checkcomparator" is set to "true" then the rule violations of the comparator are
     * logged and the {@link IllegalArgumentException} is thrown again.
     *
     * @param <T> type of the element.
     * @param elements element list.
     * @param toleranceRatio tolerance ratio below which neighbouring lines are merged
     * @param textOnly true if only text elements are aligned
     * @param ignoreRotation true if rotated text is handled like unrotated text
     * @param restoreCoordinates true if the coordinates should be restored to the original values.
     */
    public static <T extends DrawableElement> void alignAndSort( List<T> elements, double toleranceRatio, boolean textOnly,
                                                                 boolean ignoreRotation, boolean restoreCoordinates )
    {
        // With null, empty or single-element lists the method does nothing: there is nothing to
        // order, and no coordinates change.
        if( elements != null && elements.size() > 1 )
        {
            List<SavedPosition> savedPosition = null;
            if( restoreCoordinates )
            {
                // Snapshots only y, because the alignment below only ever calls setY. x is never
                // modified here.
                savedPosition = new ArrayList<>( elements.size() );
                for( DrawableElement element : elements )
                {
                    savedPosition.add( new SavedPosition( element ) );
                }
            }
            // First sort completely by y from top to bottom and x left to right
            Collections.sort( elements, YX_COMPARATOR_PAGED );
            // now group the elements into lines of the same y position, merge lines that are close and align the
            // elements so that the final sort can set the correct order.

            List<TextLine> textLines = new ArrayList<>();
            TextLine current = null;
            // The first element always starts a new line, because no real y equals negative
            // infinity.
            double lastY = Double.NEGATIVE_INFINITY;
            for( int i = 0; i < elements.size(); i++ )
            {
                DrawableElement element = elements.get( i );
                if( textOnly )
                {
                    // In text-only mode, non-text elements get no TextLine. Only the final sort
                    // places them.
                    if( element.getType() != ElementType.TextWord && element.getType() != ElementType.Text
                        && element.getType() != ElementType.TextInfo )
                    {
                        continue;
                    }
                    else if( !ignoreRotation && Math.abs( element.getRotation() ) > 0.01 )
                    {
                        continue;
                    }
                }
                if( current == null )
                {
                    current = new TextLine( element, toleranceRatio, ignoreRotation );
                    lastY = element.getY();
                }
                else
                {
                    // An exact y match is required to stay in the same raw line. Close values are
                    // handled later by the ratio-based merging.
                    if( element.getY() == lastY )
                    {
                        current.addElement( element );
                    }
                    else
                    {
                        TextLine next = new TextLine( element, toleranceRatio, ignoreRotation );
                        lastY = element.getY();
                        // setNextLine also recomputes the ratio of current, so each line's ratio
                        // always refers to its current successor.
                        current.setNextLine( next );
                        next.setPreviousLine( current );
                        textLines.add( current );
                        current = next;
                    }
                }
            }
            if( current != null )
            {
                textLines.add( current );

                // TextLine.compareTo orders by ratio, then y, then first element ID. So first() is
                // always the pair of neighbouring lines closest relative to their element size.
                SortedSet<TextLine> set = new TreeSet<>();
                set.addAll( textLines );
                TextLine lessRatio = set.first();
                // The last line keeps ratio Integer.MAX_VALUE, and every merge removes a line. So
                // the loop ends once all remaining ratios reach the tolerance, or only one line is
                // left.
                while( lessRatio.getRatio() < toleranceRatio )
                {
                    if( lessRatio.previousLine != null )
                    {
                        // The previous line is removed before anything is changed, because its
                        // ratio, and so its position in the TreeSet, may change. A TreeSet can
                        // only find an entry whose sort key is unchanged.
                        set.remove( lessRatio.previousLine );
                    }
                    TextLine nextLine = lessRatio.getNextLine();
                    // lessRatio has to leave the set before mergeWith changes its ratio and y.
                    // Otherwise the remove would fail to find it.
                    set.remove( lessRatio );
                    set.remove( nextLine );
                    // merge lines
                    mergeLines( lessRatio, nextLine );
                    // add the merged line
                    set.add( lessRatio );
                    if( lessRatio.previousLine != null )
                    {
                        // the ratio of the previous line may have changed, add it again
                        set.add( lessRatio.previousLine );
                    }
                    lessRatio = set.first();
                }
                textLines.clear();
                // collect the remaining lines from the first one on
                while( lessRatio.previousLine != null )
                {
                    lessRatio = lessRatio.previousLine;
                }
                while( lessRatio != null )
                {
                    textLines.add( lessRatio );
                    lessRatio = lessRatio.nextLine;
                }
                // sort the lines by their y position
                Collections.sort( textLines, LINE_COMPARATOR );
                // merge all lines that are connected to a subscript/superscript line. Another even lower line might be
                // affected by this and will also be aligned.

                for( int i = 0; i < textLines.size(); i++ )
                {
                    TextLine current1 = textLines.get( i );
                    // The last line has no lower neighbour to try.
                    if( (i + 1) >= textLines.size() )
                    {
                        break;
                    }
                    TextLine lower = textLines.get( i + 1 );
                    if( !current1.tryMergeScript( lower ) )
                    {
                        // TODO what if we have
                        // line 0
                        // super
                        // but line 1 is also script
                        int k = (i + 1);
                        while( lower != null )
                        {
                            // Stops at the first lower line whose top, y minus its maxElementSize,
                            // does not reach above this line's y. Lines further down in the
                            // y-sorted list lie lower still.
                            if( lower.y - lower.maxElementSize >= current1.y )
                            {
                                break;
                            }
                            if( current1 != lower )
                            {
                                if( current1.canMerge( lower, true ) )
                                {
                                    // mergeAt removes the two lines and reinserts the merged one
                                    // by y, so the list indices shift.
                                    int mergeID = mergeAt( i, k, textLines );
                                    // The merged line moved away from index i, so index i now holds a
                                    // different line. i-- makes the loop handle index i again.
                                    if( mergeID != i )
                                    {
                                        // line has been moved at front, then the sort must be different
                                        // repeat for the same line
                                        i--;
                                        break;
                                    }
                                    else
                                    {
                                        // The merged line stayed at index i. Removing line k
                                        // shifted the later lines down by one, so k is moved back
                                        // to match.
                                        k--;
                                    }
                                }
                            }
                            k++;
                            if( k >= textLines.size() )
                            {
                                break;
                            }
                            lower = textLines.get( k );
                        }
                    }
                    else
                    {
                        // element belongs to the upper superscript line
                        mergeAt( i, (i + 1), textLines );
                    }
                }
                // all the elements are now in order and we can start with the alignment/ this includes at least for
                // non text elements a change of x and y position which should not affect the order they have.
                TextLine line = textLines.get( 0 );
                while( line != null )
                {
                    line.alignElements( textOnly );
                    line = line.getNextLine();
                }
            }
            try
            {
                // Final exact sort, using the y values set by alignElements. With
                // restoreCoordinates set, this order is kept even after y is restored afterwards.
                Collections.sort( elements, YX_COMPARATOR );
            }
            catch( IllegalArgumentException ex )
            {
                // Collections.sort throws IllegalArgumentException when it detects a comparator
                // that breaks its contract. The list may then be left only partly sorted, and the
                // error is logged and swallowed.
                PDFCCore.LOGGER_COMPARE.error( "Element sorting failed most likely because of the tolerance in X/Y space." );
                PDFCCore.LOGGER_COMPARE.debug( ex );
                // Only with the system property checkcomparator set to "true" is the error
                // rethrown. The O(n³) rule check runs first, so this is meant for small inputs.
                if( "true".equals( System.getProperty( "checkcomparator" ) ) )
                {
                    logRuleViolations( elements );
                    throw ex;
                }
            }
            if( savedPosition != null )
            {
                // The saved y values are restored after sorting, so the caller gets the new order
                // with the original coordinates.
                savedPosition.forEach( SavedPosition::reset );
            }
        }
    }

    /**
     * Merges line index into line target, removes both, and puts the merged line back at its y
     * position. Returns the new index of the merged line.
     */
    private static int mergeAt( int target, int index, List<TextLine> textLines )
    {
        TextLine upper = textLines.get( target );
        TextLine t1 = textLines.get( index );
        mergeLines( upper, t1 );
        // The higher index has to be removed first, or the second removal would take the wrong
        // element. This assumes index > target, which both callers keep.
        textLines.remove( index );
        textLines.remove( target );
        // The list is sorted by y before every call, so a binary search gives the insertion point.
        // A hit means a line already has exactly this y.
        int newPos = Collections.binarySearch( textLines, upper, LINE_COMPARATOR );
        if( newPos >= 0 )
        {
            // A line with the same y absorbs the merged line. The merged line is not put back into
            // the list, and newPos points to the absorbing line.
            mergeLines( textLines.get( newPos ), upper );
        }
        else
        {
            // Turns binarySearch's (-(insertion point) - 1) back into the insertion point. For
            // example, -3 becomes 2.
            newPos = -newPos - 1;
            textLines.add( newPos, upper );
        }
        if( newPos > 0 )
        {
            upper.previousLine = textLines.get( newPos - 1 );
        }
        if( (newPos + 1) < textLines.size() )
        {
            upper.nextLine = textLines.get( newPos + 1 );
        }
        return newPos;
    }

    /**
     * Keeps one element and its y from before alignment, so that reset() can undo the setY calls.
     */
    private static class SavedPosition
    {

        private DrawableElement         e;

        private double y;

        /**
         * @param element the element to store the original y position.
         */
        public SavedPosition( DrawableElement element )
        {
            this.e = element;
            this.y = element.getY();
        }

        /**
         * Reset the element that we store y position to the saved one.
         */
        public void reset()
        {
            e.setY( y );
        }

    }

    /**
     * mergeWith already updates the ratio of upper. This call also updates the previous line,
     * whose distance to upper changed.
     */
    private static void mergeLines( TextLine upper, TextLine lower )
    {
        upper.mergeWith( lower );
        updateLineRatio( upper );
    }

    private static void updateLineRatio( TextLine toMerge )
    {
        if( toMerge.previousLine != null )
        {
            // the merged line may have moved, so the ratio of the previous line is updated if both have text
            if( toMerge.hasText && toMerge.previousLine.hasText )
            {
                // Text-free neighbours keep their old ratio.
                toMerge.previousLine.updateRatio();
            }
        }
    }

    /**
     * Debug helper that checks YX_COMPARATOR on the given elements against the Comparator
     * contract. Rule 1 is sign symmetry, rule 2 is transitivity, rule 3 is consistency of
     * equality. The pair checks take O(n²) and the triple checks O(n³) comparisons.
     */
    private static <T extends DrawableElement> void logRuleViolations( List<T> elements )
    {
        // rule #1:
        for( int k = 0; k < elements.size(); k++ )
        {
            for( int l = 0; l < elements.size(); l++ )
            {
                DrawableElement element1 = elements.get( k );
                DrawableElement element2 = elements.get( l );
                int elemStep = YX_COMPARATOR.compare( element1, element2 );
                int elemStep2 = YX_COMPARATOR.compare( element2, element1 );
                // This tests exact negation, not only the sign. A pair returning 2 and -1 is also
                // logged, even though it meets the contract.
                if( elemStep != -elemStep2 && PDFCCore.LOGGER_COMPARE.isDebug() )
                {
                    PDFCCore.LOGGER_COMPARE.debug( "Rule#1 failed for " + element1 + " and " + element2 );
                }
            }
        }
        // rule #2:
        for( int k = 0; k < elements.size(); k++ )
        {
            for( int l = 0; l < elements.size(); l++ )
            {
                for( int m = 0; m < elements.size(); m++ )
                {
                    DrawableElement element1 = elements.get( k );
                    DrawableElement element2 = elements.get( l );
                    DrawableElement element3 = elements.get( m );
                    int step1 = (int)Math.signum( YX_COMPARATOR.compare( element1, element2 ) );
                    int step2 = (int)Math.signum( YX_COMPARATOR.compare( element2, element3 ) );
                    int step3 = (int)Math.signum( YX_COMPARATOR.compare( element1, element3 ) );
                    // a > b and b > c must give a > c.
                    if( step1 > 0 && step2 > 0 && step3 <= 0 )
                    {
                        if( PDFCCore.LOGGER_COMPARE.isDebug() )
                        {
                            PDFCCore.LOGGER_COMPARE.debug( "Rule#2 failed for " + element1 + ", " + element2 + " and " + element3 );
                        }
                    }
                }
            }
        }
        // rule #3:
        for( int k = 0; k < elements.size(); k++ )
        {
            for( int l = 0; l < elements.size(); l++ )
            {
                for( int m = 0; m < elements.size(); m++ )
                {
                    DrawableElement element1 = elements.get( k );
                    DrawableElement element2 = elements.get( l );
                    DrawableElement element3 = elements.get( m );
                    int step1 = (int)Math.signum( YX_COMPARATOR.compare( element1, element2 ) );
                    int step2 = (int)Math.signum( YX_COMPARATOR.compare( element2, element3 ) );
                    int step3 = (int)Math.signum( YX_COMPARATOR.compare( element1, element3 ) );
                    // If a equals b, then a and c must compare the same way as b and c.
                    if( step1 == 0 )
                    {
                        if( step2 != step3 )
                        {
                            if( PDFCCore.LOGGER_COMPARE.isDebug() )
                            {
                                PDFCCore.LOGGER_COMPARE.debug( "Rule#3 failed for " + element1 + ", " + element2 + " and " + element3 );
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Class to hold a row of {@link DrawableElement}
     */
    private static class TextLine implements Comparable
    {

        private List<DrawableElement> elements     = new ArrayList<>();

        /**
         * The line's reference y. Merging moves it, and alignElements moves elements onto it.
         */
        private double                y;

        /**
         * The largest element size in the line. It is the scale for ratios and for the script and
         * merge tests.
         */
        private double                maxElementSize;

        private double                totalWidth;

        private TextLine              nextLine;

        private TextLine              previousLine;

        /**
         * ratio to the next line, used for the natural ordering.
         */
        private double                ratio        = Integer.MAX_VALUE;

        /**
         * true once another line has been merged into this line
         */
        private boolean               changed;

        /**
         * if true then this line has some text. It might still be a subscript.
         */
        private boolean               hasText;

        private double                tolerance;

        private boolean               ignoreRotation;

        private double                minY;

        /**
         * Set when this line was found to be a script or underline row. In mergeWith, the y of the
         * non-merged line wins.
         */
        private boolean               merged;

        /**
         * Create a TextLine with the internal tolerance ratio and the first element. The y position is also defined
         * with this element and all other elements needs to have the same y position.
         *
         * @param element start element of this line
         * @param tolerance ratio tolerance the elements need to have for add.
         * @param ignoreRotation true if rotated text is handled like unrotated text
         */
        private TextLine( DrawableElement element, double tolerance, boolean ignoreRotation )
        {
            this.tolerance = tolerance;
            this.ignoreRotation = ignoreRotation;
            elements.add( element );
            hasText = isTextElement( element );
            y = element.getY();
            maxElementSize = getElementSize( element );
            totalWidth = element.getBounds().getWidth();
            // Bounds normed by LocationUtils, kept as the top of the first element only.
            // isSuperscriptRow uses it to test whether the line reaches the next one.
            minY = LocationUtils.getNormedBounds( element ).getMinY();
        }

        /**
         * Helper to set the private field previousLine of TextLine.
         *
         * @param textLine new previousLine to set.
         */
        public void setPreviousLine( TextLine textLine )
        {
            this.previousLine = textLine;
        }

        /**
         * Update private field ratio of TextLine.
         */
        public void updateRatio()
        {
            this.ratio = computeRatio();
        }

        private double getElementSize( DrawableElement element )
        {
            // Size is the vertical extent that decides line membership. Height is used for upright
            // text and width for text turned more than 1 in the unit of getRotation.
            switch( element.getType() )
            {
                case Text:
                {
                    if( element.getLabel().isBlank() )
                    {
                        // Blank text returns 1.0, the value computeRatio treats as having no real
                        // size.
                        return 1.0;
                    }
                    if( ignoreRotation || Math.abs( ((TextElement)element).getRotation() ) <= 1.0 )
                    {
                        return Math.abs( element.getBounds().getHeight() );
                    }
                    else
                    {
                        // for rotated text we use the width.
                        return Math.abs( element.getBounds().getWidth() );
                    }
                }
                case TextWord:
                {
                    if( element.getLabel().isBlank() )
                    {
                        return 1.0;
                    }
                    if( ignoreRotation || Math.abs( ((WordElement)element).getStyle().getRotation() ) <= 1.0 )
                    {
                        return Math.abs( element.getBounds().getHeight() );
                    }
                    else
                    {
                        // for rotated text we use the width.
                        return Math.abs( element.getBounds().getWidth() );
                    }
                }
                case TextInfo:
                {
                    if( ignoreRotation || Math.abs( ((TextInfo)element).getRotation() ) <= 1.0 )
                    {
                        return Math.abs( element.getBounds().getHeight() );
                    }
                    else
                    {
                        // for rotated text we use the width.
                        return Math.abs( element.getBounds().getWidth() );
                    }
                }
                case Line:
                case LineHorizontal:
                case LineVertical:
                case Curve:
                {
                    GeomShape lineElement = (GeomShape)element;
                    if( lineElement.getStroke() != null && lineElement.getStrokePaint() != null )
                    {
                        Rectangle2D bounds = lineElement.getBounds();
                        double hyp2 = Math.sqrt( bounds.getWidth() * bounds.getWidth() + bounds.getHeight() * bounds.getHeight() );
                        // Size grows with the square root of stroke width times diagonal. For
                        // example, width 2 and diagonal 50 give sqrt(2 * 50 / 100) = 1. Thin or
                        // short lines are clamped to at least 1.
                        return Math.max( 1, Math.sqrt( lineElement.getStroke().getLineWidth() * hyp2 / 100 ) );
                    }
                }
                default:
                {
                    // nothing
                }
            }
            if( element.getType().isStructuralType() )
            {
                // A structure element takes the largest size of its children, found recursively.
                // Without children it gets 1.
                List<DrawableElement> children = ((StructureElement)element).getChildren();
                if( children != null && children.size() > 0 )
                {
                    double max = 0;
                    for( DrawableElement child : children )
                    {
                        max = Math.max( max, getElementSize( child ) );
                    }
                    return max;
                }
            }
            return 1;
        }

        /**
         * Returns the ratio between this line and the next line.
         *
         * @return the ratio to the next line
         */
        public double getRatio()
        {
            return ratio;
        }

        /**
         * Add an element to this line. No check is done if the element belongs here. This is done in
         * {@link #alignElements(boolean)} now.
         *
         * @param e element to be added. Not null;
         */
        public void addElement( DrawableElement e )
        {
            // No position check is made here. Only the constructor and alignAndSort decide
            // membership, by exact y.
            hasText |= isTextElement( e );
            maxElementSize = Math.max( maxElementSize, getElementSize( e ) );
            totalWidth += e.getBounds().getWidth();
            elements.add( e );
        }

        /**
         * Getter for private field nextLine of TextLine. readonly
         *
         * @return the nextLine
         */
        public TextLine getNextLine()
        {
            return nextLine;
        }

        /**
         * Set all the elements in this TextLine to the same height. This assumes that the line has no height issues.
         *
         * @param enhanceMerge true if non text elements of a merged line are moved exactly to the line position
         */
        public void alignElements( boolean enhanceMerge )
        {
            // This local hides the field hasText. It is taken from the current elements only.
            boolean hasText = false;
            for( DrawableElement e : elements )
            {
                if( isTextElement( e ) )
                {
                    hasText = true;
                    break;
                }
            }
            if( hasText )
            {
                // Only text elements take part in the left-to-right script detection. Other
                // elements are handled after the loop.
                List<DrawableElement> orderList = elements.stream().filter( ( e ) -> isTextElement( e ) ).collect( Collectors.toCollection( ArrayList::new ) );

                if( orderList.size() == 1 )
                {
                    // A single text element is moved onto the line y. There is no neighbour to
                    // compare it with.
                    moveToY( orderList.get( 0 ), y );
                }
                else
                {
                    // sort the elements in the line so that they are ordered from left to right
                    Collections.sort( orderList, X_COMPARATOR );
                    // classify the elements. If all the elements have the same size then we assume that we have no super
                    // or subscript.
                    // If we have different sizes then we look for sub/super script.
                    Rectangle2D lastPrintet = null;
                    double averageHeight = getAverageHeight();
                    // Elements whose top or bottom differs from the previous element by more than
                    // 15% of the average height are checked as possible scripts. With an average
                    // height of 10 that is 1.5.
                    double sameLineTolerance = 0.15 * averageHeight;
                    boolean isScript = false;
                    double deltaY = Double.NaN;
                    for( int p = 0; p < orderList.size(); p++ )
                    {
                        DrawableElement e = orderList.get( p );
                        if( e.getLabel().isBlank() )
                        {
                            // TODO blank should be removed before this function is called.
                            moveToY( e, y );
                            continue;
                        }
                        Rectangle2D bounds = getNormedTextBounds( e );
                        double space = Double.MAX_VALUE;
                        if( lastPrintet != null )
                        {
                            space = bounds.getX() - lastPrintet.getMaxX();
                        }
                        // The gap to the previous element has to be below maxElementSize and above
                        // minus a quarter of the word space. So only touching or slightly
                        // overlapping neighbours are checked for scripts.
                        double defaultWordSpace = getScaledWordSpace( e );
                        double estimatedWordSpace = -defaultWordSpace / 4;
                        if( space < maxElementSize && space > estimatedWordSpace )
                        {
                            if( isScript || (lastPrintet != null && (Math.abs( lastPrintet.getMinY() - bounds.getMinY() ) > sameLineTolerance
                                                                     || Math.abs( lastPrintet.getMaxY() - bounds.getMaxY() ) > sameLineTolerance)) )
                            {
                                isScript = placeScript( averageHeight, bounds, e );
                                // The second element may show that the first one was the script. A
                                // multi-character first element, or a gap under half the element
                                // size, gets checked again.
                                if( p == 1 )
                                {
                                    // check prev element
                                    DrawableElement prevElement = orderList.get( 0 );
                                    if( (!prevElement.getLabel().isBlank() && prevElement.getLabel().length() > 1) || space < maxElementSize / 2 )
                                    {
                                        // prevElement is longer than 1 and belongs to script text
                                        boolean prevIsScript = placeScript( averageHeight, lastPrintet, prevElement );
                                        if( prevIsScript )
                                        {
                                            // The current element is the normal text, so it goes
                                            // onto the line. The first element keeps its offset
                                            // from the baseline.
                                            deltaY = moveToY( e, y );
                                            shiftBaseline( prevElement, y, deltaY );
                                            continue;
                                        }
                                    }
                                }
                                if( isScript )
                                {
                                    if( lastPrintet != null )
                                    {
                                        // Copies the bounds and extends the last normal element to
                                        // the right end of the script, so a run of scripts is
                                        // measured from the script's end.
                                        lastPrintet = lastPrintet.getBounds2D();
                                        lastPrintet.add( bounds.getMaxX(), lastPrintet.getY() );
                                    }
                                    // A script keeps its offset. With deltaY NaN, meaning no
                                    // normal element was moved yet, it is not moved at all.
                                    shiftBaseline( e, y, deltaY );
                                    continue;
                                }
                            }
                        }
                        isScript = false;
                        lastPrintet = bounds;
                        // Normal text goes onto the line y. Its shift becomes the deltaY that
                        // later scripts are moved by.
                        deltaY = moveToY( e, y );
                    }
                }
            }
            else
            {
                return;
            }
            // Non-text elements are moved only when another line was merged into this one. A line
            // that was never merged keeps their positions.
            if( !changed )
            {
                return;
            }

            for( DrawableElement e : elements )
            {
                if( isTextElement( e ) )
                {
                    continue;
                }
                if( (e.getType() == ElementType.Annotation) && ((AnnotationElement)e).isLinkedToText() )
                {
                    // linked annoation should be where this line is located
                    e.setY( y );
                }
                else if( enhanceMerge )
                {
                    e.setY( y );
                }
                else
                {
                    // move the other elements close to the line position but keep them on their side of it
                    e.setY( y + (e.getY() < y ? -0.05 : 0.05) );
                }
            }
        }

        private Rectangle2D getNormedTextBounds( DrawableElement e )
        {
            Rectangle2D bounds = LocationUtils.getNormedBounds( e );
            if( e instanceof TextElement )
            {
                // shrink the bounds of the text by a third of the outer character widths
                TextElement txt = (TextElement)e;
                // This expects at least one character width, and it throws on an empty width
                // array.
                double[] charWidths = txt.getCharacterWidths();
                double left = charWidths[0] / 3;
                double right = charWidths[charWidths.length - 1] / 3;
                // The x position moves by a third of the last character's width, while the width
                // shrinks by a third of both outer widths.
                bounds = new Rectangle2D.Double( bounds.getX() + right, bounds.getY(), bounds.getWidth() - left - right, bounds.getHeight() );
            }
            return bounds;
        }

        /**
         * Move the {@link DrawableElement} to the given y position. The x position is not modified.
         *
         * @param e element to move. Not null
         * @param targetY y target to moved.
         * @return return the offset the element has moved
         */
        private double moveToY( DrawableElement e, double targetY )
        {
            // Returns the shift made, so callers can move script elements by the same amount.
            double delta = targetY - e.getY();
            e.setY( targetY );
            return delta;
        }

        /**
         * Shift the baseline of elements by a predefined value.
         *
         * @param e element to move. Not null
         * @param targetY y target to moved.
         * @param deltaY offset to baseline
         */
        private void shiftBaseline( DrawableElement e, double targetY, double deltaY )
        {
            // NaN means no normal text has been placed yet in this line, so there is no baseline
            // offset to follow.
            if( Double.isNaN( deltaY ) )
            {
                return;
            }
            if( e instanceof TextElement )
            {
                TextElement te = (TextElement)e;
                te.setBaseline( targetY, deltaY );
            }
            else if( e instanceof WordElement )
            {
                WordElement we = (WordElement)e;
                // A WordElement gets the start point y set directly to targetY. deltaY is used
                // only for the NaN check.
                we.setStartPointX( new Point2D.Double( we.getStartPoint().getX(), targetY ) );
            }
            else
            {
                // fallback
                double targetDeltaY = e.getY();
                e.setY( targetDeltaY + deltaY );
            }
        }

        /**
         * Marks the element as superscript or subscript if its bounds lie outside the line.
         *
         * @param averageHeight the average text height of this line
         * @param bounds the bounds of the element
         * @param e the element to mark
         * @return true if the element was marked as superscript or subscript
         */
        private boolean placeScript( double averageHeight, Rectangle2D bounds, DrawableElement e )
        {
            // Same 15% tolerance as in alignElements, so both tests agree about which elements
            // count as off the line.
            double sameLineTolerance = 0.15 * averageHeight;
            boolean isScript;
            double minY;
            double maxY;
            if( bounds.getHeight() < 0 )
            {
                // bounds with negative flows make working with bounds difficult
                maxY = bounds.getY();
                minY = maxY + bounds.getHeight();
            }
            else
            {
                minY = bounds.getY();
                maxY = minY + bounds.getHeight();
            }
            // This treats y as the baseline of the line, with the text above it at smaller values.
            // Bottom more than 15% of the height above y marks superscript. Top more than 15%
            // below y minus the height marks subscript.
            if( y - maxY > sameLineTolerance )
            {
                applySuperscript( e );
                isScript = true;
            }
            else if( minY - (y - averageHeight) > sameLineTolerance )
            {
                applySubscript( e );
                isScript = true;
            }
            else
            {
                isScript = false;
            }
            return isScript;
        }

        private double getAverageHeight()
        {
            double height = 0;
            int len = 0;
            for( DrawableElement e : elements )
            {
                if( isTextElement( e ) )
                {
                    len += e.getLabel().length();
                    height += Math.abs( e.getBounds().getHeight() ) * e.getLabel().length();
                    continue;
                }
            }
            // Text heights are weighted by label length, so long words count more than single
            // glyphs. With no text characters, len is 0 and the result is NaN or infinite. Callers
            // only use it for lines that have text.
            return height / len;
        }

        private boolean isTextElement( DrawableElement e )
        {
            return e.getType() == ElementType.TextWord || e.getType() == ElementType.Text || e.getType() == ElementType.TextInfo;
        }

        /**
         * Apply superscript to a text element.
         *
         * @param e element
         */
        private void applySuperscript( DrawableElement e )
        {
            if( e instanceof TextElement )
            {
                ((TextElement)e).getStyle().setSuperscript();
            }
            if( e instanceof WordElement )
            {
                ((WordElement)e).getStyle().setSuperscript();
            }
        }

        /**
         * Apply subscript to a text element.
         *
         * @param e element
         */
        private void applySubscript( DrawableElement e )
        {
            if( e instanceof TextElement )
            {
                ((TextElement)e).getStyle().setSubscript();
            }
            if( e instanceof WordElement )
            {
                ((WordElement)e).getStyle().setSubscript();
            }
        }

        /**
         * Merge the elements of the given TextLine into this line, the ratio will also be updated.
         *
         * @param t2Merge the line to merge into this line
         */
        public void mergeWith( TextLine t2Merge )
        {
            if( t2Merge == null )
            {
                return;
            }

            TextLine t1Merge = this;
            // a line marked as merged takes the position of the other line
            if( t1Merge.merged == t2Merge.merged )
            {
                double a = getWeightedLength( elements );
                double b = getWeightedLength( t2Merge.elements );
                // weighted average of both line positions
                t1Merge.y = (t1Merge.y * a + t2Merge.y * b) / (a + b);
            }
            else if( t1Merge.merged )
            {
                t1Merge.y = t2Merge.y;
            }
            t1Merge.elements.addAll( t2Merge.elements );
            // Recomputed from all elements, not added. The result is the same as adding the other
            // line's total.
            totalWidth = elements.stream().mapToDouble( ( e ) -> e.getBounds().getWidth() ).sum();
            hasText |= t2Merge.hasText;
            maxElementSize = Math.max( maxElementSize, t2Merge.maxElementSize );
            // this line replaces the lower line if it was the next line
            if( nextLine == t2Merge )
            {
                nextLine = nextLine.nextLine;
                if( nextLine != null )
                {
                    nextLine.previousLine = this;
                }
            }
            ratio = computeRatio();
            changed = true;
        }

        /**
         * Compute the length of all depending text elements weighted by their height. Other elements count as 1.
         *
         * @param elements the elements to measure
         * @return the weighted length
         */
        private double getWeightedLength( List<DrawableElement> elements )
        {
            double length = 0;

            for( DrawableElement e : elements )
            {
                switch( e.getType() )
                {
                    case Text:
                    {
                        double delta = Math.abs( e.getBounds().getHeight() );
                        length += e.getLabel().length() * delta;
                        break;
                    }
                    case TextWord:
                    {
                        double delta = Math.abs( e.getBounds().getHeight() );
                        length += e.getLabel().length() * delta;
                        break;
                    }
                    default:
                    {
                        // Structure elements count the weighted length of their children. Other
                        // non-text elements count 1.
                        if( e.getType().isStructuralType() && e instanceof StructureElement )
                        {
                            length += getWeightedLength( ((StructureElement)e).getChildren() );
                            break;
                        }
                        length += 1;
                    }
                }
            }
            return length;
        }

        /**
         * Sets the nextLine and compute the new ratio for this line.
         *
         * @param newLine the new nextLine
         * @see #getNextLine()
         */
        private void setNextLine( TextLine newLine )
        {
            this.nextLine = newLine;
            ratio = computeRatio();
        }

        /**
         * Compute the ratio between this line and the next line. The ratio is the y difference of both lines divided
         * by an element size derived from both lines. If the ratio is above the tolerance but the lines can be merged,
         * then zero is returned.
         *
         * @return a double between [0,above 1] the greater the value the less likly they belong in the same row.
         */
        private double computeRatio()
        {
            if( nextLine == null )
            {
                return Integer.MAX_VALUE;
            }
            double a;
            // A size of exactly 1 means no real size, as for blank text or plain shapes. In that
            // case the other line's size is used, at least 0.1.
            if( maxElementSize == 1 )
            {
                a = Math.max( 0.1, nextLine.maxElementSize );
            }
            else if( nextLine.maxElementSize == 1 )
            {
                a = Math.max( 0.1, maxElementSize );
            }
            else if( elements.size() < nextLine.elements.size() )
            {
                a = nextLine.maxElementSize;
            }
            else if( elements.size() > nextLine.elements.size() )
            {
                a = maxElementSize;
            }
            else
            {
                a = (maxElementSize + nextLine.maxElementSize) / 2;
            }
            double deltaY = y - nextLine.y;
            // Gap divided by size. For example, lines 3 apart with size 10 give 0.3, below a
            // tolerance of 0.5, so they merge.
            double ratio = Math.abs( deltaY / a );
            if( ratio > tolerance )
            {
                // A gap above the tolerance still gives 0 when the text of both lines can merge.
                // Such lines are then merged first.
                if( canMerge( nextLine, false ) )
                {
                    return 0;
                }
            }
            return ratio;
        }

        /**
         * Checks if two TextLines have text that can be merged. The text bounds of both lines need to intersect and
         * either all text of one line has the checked style or two text elements of the lines can be joined.
         *
         * @param otherLine the other line
         * @param setResult true if the merge direction is set in {@link #merged},
         * @return true if this line can be merged with the other line.
         */
        public boolean canMerge( TextLine otherLine, boolean setResult )
        {
            if( otherLine != null && hasText && otherLine.hasText )
            {
                Rectangle2D bounds = getTextUnionBounds();
                Rectangle2D bounds2 = otherLine.getTextUnionBounds();
                if( bounds == null || bounds2 == null )
                {
                    return false;
                }
                if( bounds.intersects( bounds2 ) )
                {
                    boolean isUnderline1 = true;
                    boolean isUnderline2 = true;
                    List<ElementSegment> segments = new ArrayList<>();
                    for( DrawableElement e : elements )
                    {
                        if( !isTextElement( e ) )
                        {
                            continue;
                        }
                        // Flag 0x20 is checked on this line and 0x10 on the other. If either line
                        // is flagged on all its text elements, the merge is allowed at once.
                        isUnderline1 = isUnderline1 && ((getFontStyle( e ) & 0x20) > 0);
                        segments.add( new ElementSegment( e, 1 ) );
                    }
                    for( DrawableElement e : otherLine.elements )
                    {
                        if( !isTextElement( e ) )
                        {
                            continue;
                        }
                        isUnderline2 = isUnderline2 && ((getFontStyle( e ) & 0x10) > 0);
                        segments.add( new ElementSegment( e, 2 ) );
                    }
                    if( isUnderline1 || isUnderline2 )
                    {
                        if( setResult )
                        {
                            this.merged = true;
                        }
                        return true;
                    }
                    // Segments are sorted by x, so the inner loop can stop at the first segment
                    // that no longer starts within two word spaces.
                    Collections.sort( segments );
                    // we would like to see if a space between a word in the line is enough to prevent merge
                    for( int p = 0; p < segments.size() - 1; p++ )
                    {
                        ElementSegment e = segments.get( p );
                        // compare p with all others that could be after it. Only after the first negative item
                        // the others will be negative too.

                        for( int l = p + 1; l < segments.size(); l++ )
                        {
                            ElementSegment e2 = segments.get( l );
                            if( !e.isBefore( e2 ) )
                            {
                                // now all the other elements will also be not before e and we can stop here.
                                break;
                            }
                            if( e.canJoin( e2 ) )
                            {
                                if( setResult )
                                {
                                    // text smaller than 85 % of the other text marks its line as merged
                                    if( e.height < e2.height * 0.85 )
                                    {
                                        if( e.source == 1 )
                                        {
                                            this.merged = true;
                                        }
                                        else
                                        {
                                            otherLine.merged = true;
                                        }
                                    }
                                    if( e2.height < e.height * 0.85 )
                                    {
                                        if( e2.source == 1 )
                                        {
                                            this.merged = true;
                                        }
                                        else
                                        {
                                            otherLine.merged = true;
                                        }
                                    }
                                }
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        }

        private int getFontStyle( DrawableElement e )
        {
            switch( e.getType() )
            {
                case Text:
                    return ((TextElement)e).getStyle().getStyle();
                case TextWord:
                    return ((WordElement)e).getStyle().getStyle();
                default:
            }
            return 0;
        }

        /**
         * Compute the union bounds of all {@link ElementType#Text} or {@link ElementType#TextWord} element in this
         * line. If the line have no text then the method will return null;
         *
         * @return bounds of the room or null.
         */
        private Rectangle2D getTextUnionBounds()
        {
            Rectangle2D room = null;
            for( DrawableElement t : elements )
            {
                if( t.getType() == ElementType.Text || t.getType() == ElementType.TextWord )
                {
                    if( room == null )
                    {
                        room = getBounds( t );
                    }
                    else
                    {
                        Rectangle2D.union( room, getBounds( t ), room );
                    }
                }
            }
            return room;
        }

        /**
         * Bounds with negative height are normalised, then widened on both sides by one word
         * space, so neighbouring words intersect.
         */
        private Rectangle2D getBounds( DrawableElement t )
        {
            Rectangle2D bounds1 = t.getBounds();
            // widen the bounds by the word space so that neighbouring elements intersect
            double space = getScaledWordSpace( t );
            if( bounds1.getMaxY() < bounds1.getMinY() )
            {
                bounds1 = new Rectangle2D.Double( bounds1.getMinX() - space, bounds1.getMaxY(), bounds1.getWidth() + 2 * space, bounds1.getMinY() - bounds1.getMaxY() );
            }
            else
            {
                bounds1 = new Rectangle2D.Double( bounds1.getX() - space, bounds1.getY(), bounds1.getWidth() + 2 * space, bounds1.getHeight() );
            }
            return bounds1;
        }

        /**
         * Tests whether superLine is a script row of normalLine, in either vertical order.
         */
        private static boolean isSuperscriptRow( TextLine superLine, TextLine normalLine )
        {
            TextLine upperLine = superLine.y < normalLine.y ? superLine : normalLine;
            // Lines with a ratio over 0.85 are treated as normal lines that may just be
            // misaligned, not as scripts.
            if( upperLine.ratio > 0.85 )
            {
                // line is maybe not aligned correct -> try merge with next line.
                return false;
            }
            // the normal line needs at least as many elements and twice the width
            if( normalLine.elements.size() / superLine.elements.size() < 1 )
            {
                return false;
            }
            // The normal line must be at least twice as wide. For example, 40 against 25 gives 1.6
            // and fails.
            if( normalLine.totalWidth / superLine.totalWidth < 2 )
            {
                return false;
            }
            // A line that has already absorbed another is not taken as a script.
            if( superLine.changed )
            {
                return false;
            }
            if( normalLine.maxElementSize < superLine.maxElementSize )
            {
                return false;
            }
            // This assumes the upper line has a next line.
            if( upperLine.minY + upperLine.maxElementSize < upperLine.nextLine.minY )
            {
                // the upper line must reach down to the next line
                return false;
            }
            if( superLine.hasText )
            {
                boolean hasLineBelow = false;
                double ignoreDis = normalLine.maxElementSize / 3;
                for( DrawableElement txt1 : superLine.elements )
                {
                    boolean notIntersects = false;
                    if( txt1.getType() != ElementType.Text )
                    {
                        continue;
                    }
                    TextElement t1 = (TextElement)txt1;
                    if( t1.getText().trim().length() == 0 )
                    {
                        continue;
                    }
                    Rectangle2D bounds1 = txt1.getBounds();

                    double minX = bounds1.getMinX();
                    double maxX = bounds1.getMaxX();
                    for( DrawableElement txt2 : normalLine.elements )
                    {
                        if( txt2.getType() != ElementType.Text )
                        {
                            continue;
                        }
                        TextElement t2 = (TextElement)txt2;
                        // Only larger text in the normal line, within a third of its element size
                        // horizontally, counts as the text the script belongs to.
                        if( t2.getFontSize() <= t1.getFontSize() )
                        {
                            // only use text with a larger size.
                            continue;
                        }
                        Rectangle2D bounds2 = txt2.getBounds();
                        if( maxX + ignoreDis > bounds2.getMinX() && minX < bounds2.getMaxX() + ignoreDis
                            && t2.getText().trim().length() > 0 )
                        {
                            hasLineBelow = true;
                            notIntersects = true;
                            break;
                        }
                    }
                    // A single script text without such a partner rejects the whole row.
                    if( !notIntersects )
                    {
                        return false;
                    }
                }
                // every non blank text of the script line needs a larger text of the normal line close to it
                return hasLineBelow;
            }
            return false;
        }

        private boolean tryMergeScript( TextLine lowerLine )
        {
            if( lowerLine == null )
            {
                return false;
            }

            // Checks first whether the lower line is the script, then the upper. The script row is
            // marked merged, so its y gives way during mergeWith.
            if( isSuperscriptRow( lowerLine, this ) )
            {
                lowerLine.markMerged();
                return true;
            }
            else if( isSuperscriptRow( this, lowerLine ) )
            {
                markMerged();
                return true;
            }
            return false;
        }

        private void markMerged()
        {
            this.merged = true;
        }

        @Override
        public String toString()
        {
            StringBuilder str = new StringBuilder();
            for( DrawableElement e : elements )
            {
                if( e.getType() == ElementType.Text || e.getType() == ElementType.TextWord )
                {
                    if( str.length() > 0 )
                    {
                        str.append( ' ' );
                    }
                    str.append( e.getType() == ElementType.Text ? ((TextElement)e).getText() : ((WordElement)e).getLabel() );
                }
                else
                {
                    str.append( '[' ).append( e.getType().name() ).append( "] " );
                }
            }
            if( str.length() == 0 )
            {
                str.append( elements.get( 0 ).toString() );
            }
            return "Line @" + new DecimalFormat( "0.##" ).format( y ) + " = " + str.toString() + " (ratio=" + ratio + ")";
        }

        @Override
        public int compareTo( Object o )
        {
            TextLine other = (TextLine)o;
            // The order is ratio, then y, then first element ID. This is the TreeSet order used in
            // alignAndSort. A changed ratio requires removing the line and adding it again.
            int cmp = Double.compare( ratio, other.ratio );
            if( cmp == 0 )
            {
                cmp = Double.compare( y, other.y );
                if( cmp != 0 )
                {
                    return cmp;
                }
                else
                {
                    DrawableElement e = elements.get( 0 );
                    DrawableElement e2 = other.elements.get( 0 );
                    // compare the element IDs for a stable order
                    String string1 = e.getElementID().toString();
                    String string2 = e2.getElementID().toString();
                    return string1.compareTo( string2 );
                }
            }
            return cmp;
        }
    }

    private static final Comparator<TextLine> LINE_COMPARATOR = new Comparator<TextLine>()
    {

        @Override
        public int compare( TextLine o1, TextLine o2 )
        {
            // Pure y order, used for the line list and for binary search in mergeAt. Equal y
            // compares as equal.
            return Double.compare( o1.y, o2.y );
        }
    };

    /**
     * One text element of a line, tagged with source 1 or 2, so canMerge can compare text from two
     * lines.
     */
    private static class ElementSegment implements Comparable
    {

        private DrawableElement element;

        private int             source;

        private double          wordSpace;

        private double x;

        private double maxX;

        private double minY;

        private double maxY;

        private double height;

        /**
         * @param text the text element
         * @param src the line the element comes from, 1 or 2
         */
        public ElementSegment( DrawableElement text, int src )
        {
            this.element = text;
            this.source = src;
            this.wordSpace = getScaledWordSpace( text );
            Rectangle2D bounds = text.getBounds();
            this.height = Math.abs( bounds.getHeight() );
            this.maxX = bounds.getMaxX();
            this.x = text.getX();
            this.minY = LocationUtils.getMinY( bounds );
            this.maxY = LocationUtils.getMaxY( bounds );
        }

        /**
         * Check that this element does not intersect ou the other element. The check only does the y-axis intersection
         * check because we want to check on one line.
         *
         * @param other the other element to compare
         * @return true if a join will be ok. This means without intersection and with a nice space between the
         *         elements.
         */
        public boolean canJoin( ElementSegment other )
        {
            // Only elements from different lines can join.
            if( other.source == source )
            {
                return false;
            }
            Point2D.Double end1 = new Point2D.Double( this.maxX, 0 );
            Point2D.Double start2 = new Point2D.Double( other.x, 0 );
            if( TextModuleUtils.canJoinOnOneWord( Math.min( this.wordSpace, other.wordSpace ), end1, start2 ) )
            {
                // check the intersection of the 2 elements. When they have a minor intersection they might belong in
                // the same line like subscript or superscript.
                boolean overlap = Math.min( this.maxY, other.maxY ) - Math.max( this.minY, other.minY ) < (this.maxY - this.minY) / 2
                                  && Math.min( this.maxY, other.maxY ) - Math.max( this.minY, other.minY ) < (other.maxY - other.minY) / 2;
                return !overlap;
            }
            return false;
        }

        public boolean isBefore( ElementSegment other )
        {
            // the other element starts within two word spaces after the end of this element
            return other.x < maxX + 2 * this.wordSpace;
        }

        public int compareX( ElementSegment other )
        {
            return Double.compare( this.element.getX(), other.element.getX() );
        }

        @Override
        public String toString()
        {
            return element.getLabel() + "#" + source;
        }

        @Override
        public int compareTo( Object o )
        {
            // Natural order is x only, used to sort segments from left to right.
            return compareX( (ElementSegment)o );
        }

    }

    /**
     * Get the scaled space width default value of a {@link DrawableElement}
     *
     * @param t the element to compute the space width.
     * @return the scaled space width, zero when it could not be calculated
     */
    private static double getScaledWordSpace( DrawableElement t )
    {
        double defaultWordSpace = 0;
        if( t.getType() == ElementType.Text )
        {
            defaultWordSpace = ((TextElement)t).getStyle().getWsWidthScaled();
        }
        else if( t.getType() == ElementType.TextWord )
        {
            // The TextWord word space is cut to an int, so values under 1 become 0.
            defaultWordSpace = (int)((WordElement)t).getStyle().getWsWidthScaled();
        }
        return defaultWordSpace;
    }

}
