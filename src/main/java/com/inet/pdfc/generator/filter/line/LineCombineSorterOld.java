/*
 * Merges horizontal and vertical line elements on a page that are pieces of the same line, or that
 * repeat it, into single lines. The rest of the page passes through unchanged. The page list is
 * sorted in place and then walked once. Each line is compared with the earlier lines of its own
 * orientation, which are kept in a sorted stream. A line contained in another is absorbed into it.
 * Overlapping or adjoining lines are replaced by one new line covering both. Absorbed slots are
 * set to null in the caller's list and dropped when the result is built.
 */
package com.inet.pdfc.generator.filter.line;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.filter.SorterUtils;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.forms.LineShape;
import com.inet.pdfc.generator.postcompare.PaintComparator;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.util.ElementSorter;

import java.awt.BasicStroke;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Optimize multiple lines that are stretches of the same line.<br>
 * Bounds can be merged if their distance is at most the tolerance distance or 0.1 * line length, whichever is smaller.
 * The distance is calculated to the current length of the line as it was already merged with a line before.<br>
 */
@InternalApi
public class LineCombineSorterOld extends LineCombineSorter
{

  /**
   * Outcome of comparing an earlier stream line (the first) with the line being visited (the
   * second); the page loop acts on each value.
   */
  private enum MergeDecision
  {

    /**
     * Both lines are kept unchanged.
     */
    none,
    /** the bounds of the first element fall into the bounds of the second element */
    voidFirst,
    /** the bounds of the second element fall into the bounds of the first element */
    voidSecond,
    /** the elements can be merged using extended bounds */
    merge
  }

  /**
   * Orders stream entries by their wrapped elements with the plain YX comparator, while the page
   * itself is sorted with the rastered one; searchInsertIndex and insertSorted both rely on this
   * order.
   */
  private static final Comparator<IndexedElement> elementComparator = (e1, e2) -> ElementSorter.YX_COMPARATOR.compare(e1.element,
                                                                                                                      e2.element);

  /**
   * When true, paint and stroke comparisons are skipped, and lines whose cross-axis bounds differ
   * beyond toleranceLateral still count as aligned if those bounds overlap.
   */
  private boolean ignoreStyles = false;

  /**
   * Used for cross-axis bound differences, stroke width differences, the length ratio, the
   * endpoint tolerance factor and, doubled, the cross-axis search raster.
   */
  private double toleranceLateral = 0.05;

  /**
   * Largest gap along the line axis that still allows a merge, further capped at 0.1 of the longer
   * line; also the along-axis search raster.
   */
  private double toleranceDistance = 0.95;

  /**
   * {@inheritDoc}
   */
  @Override
  public LineCombineSorter setIgnoreStyles( boolean ignoreStyles )
  {
    this.ignoreStyles = ignoreStyles;
    return this;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public LineCombineSorter setToleranceDistance( double toleranceDistance )
  {
    this.toleranceDistance = toleranceDistance;
    return this;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public LineCombineSorter setToleranceLateral( double toleranceLateral )
  {
    this.toleranceLateral = toleranceLateral;
    return this;
  }

  @Override
  public List<DrawableElement> sortOrFilterPage( int pageNr, List<DrawableElement> pageElements, boolean first,
                                                 List<CompareDiffGroup> diffGroups )
  {

    // Sorting in place means the caller's list order changes, and its slots are later overwritten
    // with nulls and merged lines.
    Collections.sort( pageElements, ElementSorter.YX_COMPARATOR_RASTERED );

    List<IndexedElement> horizontal = new ArrayList<>();
    List<IndexedElement> vertical = new ArrayList<>();
    int deleted = 0;

    // element bounds may change if merged into others
    Map<DrawableElement, Rectangle2D> cachedBounds = new HashMap<>();

    elementLoop:
    for( int i = 0; i < pageElements.size(); i++ )
    {
      DrawableElement element = pageElements.get( i );

      if( element.getType() != ElementType.LineHorizontal && element.getType() != ElementType.LineVertical )
      {
        continue;
      }
      Rectangle2D bounds = element.getBounds();
      List<IndexedElement> streams = element.getType() == ElementType.LineHorizontal ? horizontal : vertical;
      // Rasters push the search point past the line's far corner: toleranceDistance along the
      // line, twice the lateral tolerance across it.
      double rasterX = element.getType() == ElementType.LineHorizontal ? toleranceDistance : toleranceLateral * 2;
      double rasterY = element.getType() == ElementType.LineHorizontal ? toleranceLateral * 2 : toleranceDistance;
      int start = 0; // TODO only search what is in range of horizontal tolerance
      // Index of the last stream entry sorting before that point; because start stays 0, every
      // entry up to it is compared.
      int end = searchInsertIndex( bounds.getMaxX() + rasterX, bounds.getMaxY() + rasterY, streams );
      if( start < 0 )
      {
        start = 0;
      }

      // The stream shrinks during the loop, so the bound is re-clamped on each pass; k-- after a
      // removal keeps the next entry at the same index.
      for( int k = start; k <= Math.min( end, streams.size() - 1 ); k++ )
      {
        final IndexedElement osc = streams.get( k );

        MergeDecision effect = compareElements( osc.element, element, cachedBounds );
        switch( effect )
        {
          case voidFirst :
            // this line merged with an previous, other lines can be ignored - this may be false since all the bounds of this line might not be included in the previous one (if can not pass compareBounds())
            // the order of comparison between the two lines is important, but we will always try to merge the later line with an earlier, so this is covered
            mergeLines( (LineShape)element, (LineShape)osc.element );
            cachedBounds.remove( element ); // maybe not the latest bounds
            // The stored index finds osc's page slot without searching.
            pageElements.set( osc.index, null );
            streams.remove( k-- );
            deleted++;
            break;
          case voidSecond :
            // other element is already included, we do not need to compare more elements
            mergeLines( (LineShape)osc.element, (LineShape)element );
            cachedBounds.remove( osc.element ); // maybe not the latest bounds
            pageElements.set( i, null );
            deleted++;
            continue elementLoop;
          case merge :
            // merge elements
            element = createMergedLine( osc.element.getBounds(), element.getBounds(), (LineShape)osc.element );
            bounds = element.getBounds(); // may be larger
            pageElements.set( osc.index, null );

            streams.remove( k-- );
            // The merged line may reach further, so the search end is recomputed over the
            // shortened stream.
            end = searchInsertIndex( bounds.getMaxX() + rasterX, bounds.getMaxY() + rasterY, streams ); // maybe now we need to search more
            deleted++;
            break;
          default :
            break;
        }
      }
      // keep the possibly merged line available for the following elements
      insertSorted( streams, new IndexedElement( element, i ) );

      pageElements.set( i, element );

    }

    // Capacity equals the number of surviving non-null slots.
    List<DrawableElement> filteredElements = new ArrayList<>( pageElements.size() - deleted );
    for( DrawableElement de : pageElements )
    {
      if( de != null )
      {
        filteredElements.add( de );
      }
    }

    return filteredElements;
  }

  /**
   * Pairs a stream line with its slot in the page list, so the slot can be nulled when the line is
   * absorbed later.
   */
  private static class IndexedElement
  {

    private DrawableElement element;

    private int index;

    public IndexedElement( DrawableElement element, int i )
    {
      this.element = element;
      this.index = i;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
      return element.toString();
    }
  }

  /**
   * Binary-searches a dummy element at (x, y) and returns the index of the last entry sorting
   * before it, or the matching index on an exact hit, never below 0.
   */
  private static int searchInsertIndex( double x, double y, List<IndexedElement> sortedStream )
  {
    int pos = Collections.binarySearch( sortedStream,
                                        new IndexedElement( new SorterUtils.DummyDrawabale( x, y ), 0 ), elementComparator );
    if( pos < 0 )
    {
      // A miss returns -(insertion point) - 1, so -(pos + 2) is the insertion point minus one; for
      // example pos = -4 gives insertion point 3 and result 2, and an empty stream gives 0.
      pos = Math.max( 0, -(pos + 2) );
    }
    return pos;
  }

  /**
   * Moves target's cross-axis coordinate to the length-weighted average of both lines and leaves
   * its extent alone; this is enough because callers use it only when source lies within target.
   * Example: a horizontal target at y 10 of width 100 with a source at y 12 of width 50 gives
   * (1000 + 600) / 150 ≈ 10.67.
   */
  private void mergeLines( LineShape target, LineShape source )
  {
    if( target.getType() != source.getType() )
    {
      throw new IllegalArgumentException( "Cannot optimize lines of different types" );
    }

    Rectangle2D targetBounds = target.getBounds();
    Rectangle2D sourceBounds = source.getBounds();

    // lateral position is the average of both lines weighted by their length
    switch( target.getType() )
    {
      case LineHorizontal :
        target.setY( (targetBounds.getY() * targetBounds.getWidth() + sourceBounds.getY() * sourceBounds.getWidth())
                     / (targetBounds.getWidth() + sourceBounds.getWidth()) );
        break;
      case LineVertical :
        target.setX( (targetBounds.getX() * targetBounds.getHeight() + sourceBounds.getX() * sourceBounds.getHeight())
                     / (targetBounds.getHeight() + sourceBounds.getHeight()) );
        break;
      default :
        break;
    }


  }

  /**
   * Builds a line spanning the union of both bounds, placed at the middle of the union's
   * cross-axis range. Example: horizontal bounds x 0..50, y 9.9..10.1 and x 45..100, y 10..10.2
   * give a line from x 0 to 100 at y 10.05.
   */
  private LineShape createMergedLine( Rectangle2D b1, Rectangle2D b2, LineShape example )
  {
    double x1 = Math.min( b1.getMinX(), b2.getMinX() );
    double y1 = Math.min( b1.getMinY(), b2.getMinY() );
    double x2 = Math.max( b1.getMaxX(), b2.getMaxX() );
    double y2 = Math.max( b1.getMaxY(), b2.getMaxY() );

    if( example.getType() == ElementType.LineHorizontal )
    {
      double y = (y1 + y2) / 2;
      return new LineShape( new Line2D.Double( x1, y, x2, y ), example.getSource(), example.getElementID() );
    }
    else
    {
      double x = (x1 + x2) / 2;
      return new LineShape( new Line2D.Double( x, y1, x, y2 ), example.getSource(), example.getElementID() );
    }
  }

  private void insertSorted( List<IndexedElement> stream, IndexedElement element )
  {
    // Lines mostly arrive in sorted order, so a key not below the last entry is simply appended.
    if( stream.size() > 0 && elementComparator.compare( element, stream.get( stream.size() - 1 ) ) >= 0 )
    {
      // faster
      stream.add( element );
      return;
    }
    int pos = Collections.binarySearch( stream, element, elementComparator );
    if( pos < 0 )
    {
      // On a miss the insertion point is taken; on a hit the new entry goes at the found index,
      // ahead of that equal entry.
      pos = -pos - 1;
    }
    // After the fast path this branch is reached only for an empty stream, where the insertion
    // point is 0.
    if( pos >= stream.size() )
    {
      stream.add( element );
    }
    else
    {
      stream.add( pos, element );
    }
  }

  /**
   * Checks type and, unless styles are ignored, fill and stroke paint. It then tries the
   * reversed-segment test and falls back to comparing the cached bounds along and across the line
   * axis.
   */
  private MergeDecision compareElements( DrawableElement currentElement, DrawableElement otherElement,
                                         Map<DrawableElement, Rectangle2D> cachedBounds )
  {
    if( currentElement.getType() != otherElement.getType() )
    {
      return MergeDecision.none;
    }
    if( !ignoreStyles && !PaintComparator.DEFAULT.isEqual( currentElement.getFillPaint(), otherElement.getFillPaint() ) )
    {
      return MergeDecision.none;
    }
    if( !ignoreStyles && !PaintComparator.DEFAULT.isEqual( currentElement.getStrokePaint(), otherElement.getStrokePaint() ) )
    {
      return MergeDecision.none;
    }

    LineShape current = (LineShape)currentElement;
    LineShape other = (LineShape)otherElement;
    // Stroke attributes are compared only when current has a stroke paint and both lines have
    // strokes.
    if( !ignoreStyles && current.getStrokePaint() != null && current.getStroke() != null && other.getStroke() != null )
    {
      BasicStroke stroke = current.getStroke();
      BasicStroke stroke2 = other.getStroke();

      if( Math.abs( stroke.getLineWidth() - stroke2.getLineWidth() ) > toleranceLateral )
      {
        return MergeDecision.none;
      }

      if( stroke.getLineJoin() != stroke2.getLineJoin() )
      {
        return MergeDecision.none;
      }
      if( stroke.getEndCap() != stroke2.getEndCap() )
      {
        return MergeDecision.none;
      }
      if( stroke.getMiterLimit() != stroke2.getMiterLimit() )
      {
        return MergeDecision.none;
      }
      // Dash arrays must be both null or element-wise equal.
      if( stroke.getDashArray() != null )
      {
        if( !Arrays.equals( stroke.getDashArray(), stroke2.getDashArray() ) )
        {
          return MergeDecision.none;
        }
      }
      else if( stroke2.getDashArray() != null )
      {
        return MergeDecision.none;
      }
    }

    // The non-short-circuit & evaluates both sides; the type part is already guaranteed by the
    // first check.
    if( current.getType() == other.getType() & current.getRotation() == other.getRotation() )
    {
      // same type and rotation
      if( current.getStrokePaint() != null || other.getStrokePaint() != null )
        ; // don't merge stroked lines here
      else
      {
        double L0 = current.getLine().getP1().distance( current.getLine().getP2() );
        double L1 = other.getLine().getP1().distance( other.getLine().getP2() );

        // Lengths must agree within the lateral factor; for example 100 and 102 give a ratio of
        // 1.02, under 1.05 with the default.
        if( Math.max( L0, L1 ) / Math.min( L0, L1 ) < 1 + toleranceLateral )
        {
          // The endpoint tolerance scales with the mean length but stays between toleranceLateral
          // and 3; for lengths 100 and 102 at 0.05 it is min(3, 5.05) = 3.
          double m = Math.min( 3, Math.max( (L0 + L1) / 2 * toleranceLateral, toleranceLateral ) );
          // Each start point must meet the other line's end point, so this matches the same
          // segment drawn in the opposite direction.
          if( isWithinTolerance( current.getLine().getP1(), other.getLine().getP2(), m )
              && isWithinTolerance( current.getLine().getP2(), other.getLine().getP1(), m ) )
          {
            // Fill is compared here even when styles are ignored.
            if( PaintComparator.DEFAULT.isEqual( currentElement.getFillPaint(), otherElement.getFillPaint() ) )
            {
              return MergeDecision.merge;
            }
          }
        }
      }
    }
    Rectangle2D bounds0 = getCachedBounds( currentElement, cachedBounds );
    Rectangle2D bounds1 = getCachedBounds( otherElement, cachedBounds );

    return compareBounds( bounds0, bounds1, currentElement.getType() == ElementType.LineHorizontal );
  }

  /**
   * Both axis differences must be strictly below the limit.
   */
  private boolean isWithinTolerance( Point2D p1, Point2D p2, double toleranceLateral )
  {
    return Math.abs( p1.getX() - p2.getX() ) < toleranceLateral && Math.abs( p1.getY() - p2.getY() ) < toleranceLateral;
  }

  /**
   * bounds0 belongs to the earlier stream line and bounds1 to the visited one, which fixes the
   * meaning of voidFirst and voidSecond.
   */
  private MergeDecision compareBounds( Rectangle2D bounds0, Rectangle2D bounds1, boolean isHorizontal )
  {
    double mergeTolerance = this.toleranceDistance;
    final double MAX_MERGE_RELATIVE_DISTANCE = 0.1;

    if( isHorizontal )
    {
      // The larger extent along the axis scales the relative gap limit.
      double distanceLimit = Math.max( bounds0.getWidth(), bounds1.getWidth() );
      if( Math.abs( bounds0.getMinY() - bounds1.getMinY() ) > toleranceLateral
          || Math.abs( bounds0.getMaxY() - bounds1.getMaxY() ) > toleranceLateral )
      {
        if( !ignoreStyles )
        {
          return MergeDecision.none;
        }
        else
        {
          // The cross-axis ranges must still overlap; merely touching ranges, with overlap 0, are
          // accepted.
          if( Math.min( bounds0.getMaxY(), bounds1.getMaxY() ) - Math.max( bounds0.getMinY(), bounds1.getMinY() ) < 0 )
          {
            return MergeDecision.none;
          }
        }
      }

      double lx1 = bounds0.getMinX();
      double lx2 = bounds0.getMaxX();
      double lx1b = bounds1.getMinX();
      double lx2b = bounds1.getMaxX();

      // Identical extents satisfy both tests, and voidSecond wins because it is checked first.
      if( lx1b >= lx1 && lx2b <= lx2 ) // void if included in moving line
      {
        return MergeDecision.voidSecond;
      }
      if( lx1 >= lx1b && lx2 <= lx2b )
      {
        return MergeDecision.voidFirst;
      }

      // Example: default 0.95 with widths 20 and 19.5 gives min(0.95, 2) = 0.95; bounds0 x 0..20
      // and bounds1 starting at 20.5 merge because 20.5 < 20.95, while a start at 21 with its end
      // outside would not.
      mergeTolerance = Math.min( mergeTolerance, MAX_MERGE_RELATIVE_DISTANCE * distanceLimit );
      // Merge if either end of bounds1 falls in [start0 - tolerance, end0 + tolerance).
      if( ((lx1 - mergeTolerance <= lx1b && lx2 + mergeTolerance > lx1b) || (lx1 - mergeTolerance <= lx2b && lx2
                                                                                                            + mergeTolerance > lx2b)) )
      {
        return MergeDecision.merge;
      }
    }
    else
    {
      // Mirrors the horizontal case with the axes swapped.
      double distanceLimit = Math.max( bounds0.getHeight(), bounds1.getHeight() );
      if( Math.abs( bounds0.getMinX() - bounds1.getMinX() ) > toleranceLateral
          || Math.abs( bounds0.getMaxX() - bounds1.getMaxX() ) > toleranceLateral )
      {
        if( !ignoreStyles )
        {
          return MergeDecision.none;
        }
        else
        {
          // allow different line widths when styles are ignored
          if( Math.min( bounds0.getMaxX(), bounds1.getMaxX() ) - Math.max( bounds0.getMinX(), bounds1.getMinX() ) < 0 )
          {
            return MergeDecision.none;
          }
        }
      }

      double ly1 = bounds0.getMinY();
      double ly2 = bounds0.getMaxY();
      double ly1b = bounds1.getMinY();
      double ly2b = bounds1.getMaxY();
      if( ly1b >= ly1 && ly2b <= ly2 ) // void if included in moving line
      {
        return MergeDecision.voidSecond;
      }
      if( ly1 >= ly1b && ly2 <= ly2b )
      {
        return MergeDecision.voidFirst;
      }

      mergeTolerance = Math.min( mergeTolerance, MAX_MERGE_RELATIVE_DISTANCE * distanceLimit );
      if( ((ly1 - mergeTolerance <= ly1b && ly2 + mergeTolerance > ly1b) || (ly1 - mergeTolerance <= ly2b && ly2
                                                                                                            + mergeTolerance > ly2b)) )
      {
        return MergeDecision.merge;
      }
    }

    return MergeDecision.none;
  }

  /**
   * Returns line bounds widened by half the stroke width when the line is stroked with a positive
   * width, and caches them per element; callers must remove an entry once its line moves.
   */
  private static Rectangle2D getCachedBounds( DrawableElement element,
                                              Map<DrawableElement, Rectangle2D> cachedBounds )
  {
    switch( element.getType() )
    {
      case LineHorizontal :
      case LineVertical :
      case Annotation :
        Rectangle2D bounds = cachedBounds.get( element );
        if( bounds != null )
        {
          return bounds;
        }
        // The cast assumes a LineShape; this class passes only horizontal or vertical lines here.
        LineShape line = (LineShape)element;
        bounds = element.getBounds();
        if( line.getStrokePaint() != null && line.getStroke() != null
            && line.getStroke().getLineWidth() > 0 )
        {
          BasicStroke st = line.getStroke();
          boolean vertical = element.getType() == ElementType.LineVertical;
          float w2 = st.getLineWidth() / 2;
          // Only horizontal lines with butt caps skip widening along their axis; vertical lines
          // are always widened on both axes.
          boolean zeroCap = st.getEndCap() == BasicStroke.CAP_BUTT && element.getType() == ElementType.LineHorizontal;

          float rh = vertical ? w2 : zeroCap ? 0 : w2;
          float rv = vertical ? zeroCap ? 0 : w2 : w2;
          // Example: a horizontal line from x 10 to 50 at y 20 with width 2 and butt cap gives x
          // 10..50, y 19..21; a square cap would give x 9..51.
          bounds = new Rectangle2D.Float( (float)bounds.getMinX() - rh, (float)bounds.getMinY() - rv,
                                          (float)bounds.getWidth() + rh * 2, (float)bounds.getHeight() + rv * 2 );
        }
        cachedBounds.put( element, bounds );
        return bounds;
      default :
        return element.getBounds();
    }
  }


}
