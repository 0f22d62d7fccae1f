package com.inet.pdfc.generator.comparator;

import com.inet.annotations.InternalApi;
import com.inet.cache.PersistenceKey;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.ImageElement;
import com.inet.pdfc.util.ElementSorter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.annotation.Nonnull;

/**
 * Superclass to optimize a diff result for DrawableElements. It provides optimization for the output of the
 * ShortestPathDP classes.<br>
 * The optimized output contains segments which contain equal, inserted, deleted and replaced elements. If elements need
 * to be compared, method {@link #getCompareList1()} and {@link #getCompareList2()} should be overwritten to return the
 * lists with DrawableElements.
 */
@InternalApi
public abstract class DrawableElementDiffOptimizer
{
  /**
   * A {@link IElementComparator} instance with a line size tolerance of 0, used for the strict comparison in
   * {@link #isEqualStrict(DrawableElement, DrawableElement)}.
   */
  private static final IElementComparator defaultComparator;

  /**
   * The comparator is built once per class load with a zero line size tolerance. createComparator
   * caches per session, so the session instance is reset right after, keeping this profile out of
   * later lookups on the same thread.
   */
  static
  {
    DefaultProfile profile = new DefaultProfile();
    profile.putValue( PDFCProperty.TOLERANCE_LINE_SIZE, "0" );
    defaultComparator = ElementComparatorFactory.createComparator( profile );
    // Without this reset the next createComparator call on this thread would return this
    // zero-tolerance comparator instead of one built from the caller's profile.
    ElementComparatorFactory.resetSessionInstance();
  }

  /**
   * Retrieve list1 of elements that should be compared.
   *
   * @return the list of elements
   */
  protected abstract @Nonnull List<DrawableElement> getCompareList1();

  /**
   * Retrieve list2 of elements that should be compared.
   *
   * @return the list of elements
   */
  protected abstract @Nonnull List<DrawableElement> getCompareList2();

  /**
   * A comparator instance for comparing elements from {@link #getCompareList1()} with {@link #getCompareList2()}. It
   * may handle special cases which are not handled otherwise.
   *
   * @return the element comparator
   */
  protected abstract @Nonnull IElementComparator getPairComparator();

  /**
   * Remove neighboring runs of the same operation and combine them into one.
   *
   * @param result the diffs
   */
  public void reduceResult( LinkedList<ElementDiffRun> result )
  {
    // Separate trackers for insert and delete let an alternating sequence such as DELETE, INSERT,
    // DELETE, INSERT collapse into one DELETE and one INSERT. Only an EQUAL run ends both.
    ElementDiffRun lastRunInsert = null;
    ElementDiffRun lastRunDelete = null;
    ElementDiffRun lastRunEqual = null;
    ListIterator<ElementDiffRun> it = result.listIterator();
    while( it.hasNext() )
    {
      ElementDiffRun diff = it.next();
      switch( diff.operation )
      {
        case EQUAL:
          // An equal run ends any pending insert or delete, so changes on either side of it are
          // never merged across it.
          lastRunInsert = lastRunDelete = null;
          if( lastRunEqual == null )
          {
            lastRunEqual = diff;
          }
          else
          {
            // Merging keeps the total length: EQUAL 2 followed by EQUAL 3 becomes a single EQUAL
            // 5.
            lastRunEqual.diffLength += diff.diffLength;
            it.remove();
          }
          break;
        case DELETE:
          if( lastRunDelete == null )
          {
            lastRunDelete = diff;
          }
          else
          {
            lastRunDelete.diffLength += diff.diffLength;
            it.remove();
          }
          // Insert and delete runs do not reset each other, only the equal tracker.
          lastRunEqual = null;
          break;
        case INSERT:
          if( lastRunInsert == null )
          {
            lastRunInsert = diff;
          }
          else
          {
            lastRunInsert.diffLength += diff.diffLength;
            it.remove();
          }
          lastRunEqual = null;
          break;
        default:
      }
    }
  }

  /**
   * Combines the runs into larger chunks.
   *
   * @param result the runs to combine
   * @param limitTextSearchChunkSize if true the segment boundaries are aligned and small equal segments are merged
   *          into their neighbors
   * @return the optimized result
   */
  public @Nonnull LinkedList<ElementDiffSegment> optimizeResult( LinkedList<ElementDiffRun> result,
                                                                 boolean limitTextSearchChunkSize )
  {
    // combine them into larger chunks
    LinkedList<ElementDiffSegment> segmentResult = new LinkedList<ElementDiffSegment>();
    ListIterator<ElementDiffRun> it = result.listIterator();
    ElementDiffSegment currentSegment = null;
    while( it.hasNext() )
    {
      ElementDiffRun run = it.next();
      if( currentSegment == null )
      {
        // The first run opens a segment at offset 0 in both lists. Later offsets come from append.
        currentSegment = new ElementDiffSegment( run, 0, 0 );
      }
      else
      {
        // append returns a new segment when the run cannot join the current one. In that case the
        // current segment is complete.
        ElementDiffSegment newSegment = currentSegment.append( run );
        if( newSegment != null )
        {
          // segment break, add current segment and continue with new segment
          segmentResult.add( currentSegment );
          currentSegment = newSegment;
        }
      }
    }
    // The list is empty only when result has no runs.
    if( currentSegment != null )
    {
      segmentResult.add( currentSegment );
    }

    // Alignment runs before merging because merging decides on equal segments whose borders may
    // have been shifted by the alignment.
    if( limitTextSearchChunkSize )
    {
      // align the borders of insert or delete segments between equal segments
      alignSegmentBoundaries( segmentResult );

      // try to merge small "equal" chunks into the blocks around it
      mergeSmallEqualSegments( segmentResult );
    }

    return segmentResult;
  }

  /**
   * Small equal chunks should be merged into their neighbors when the neighboring segments are not equal:<br>
   * <code>Xddd eee fffY -> equal(eee)</code><br>
   * is modified to:<br>
   * <code>Xddd eee fffY -> modified(eee fff) equal(&lt;empty&gt;)</code><br>
   * <code>Xddd eeeff YY -> modified(eee fff) equal(&lt;empty&gt;)</code><br>
   *
   * @param result the current segments
   */
  private void mergeSmallEqualSegments( LinkedList<ElementDiffSegment> result )
  {
    ListIterator<ElementDiffSegment> it = result.listIterator();
    ElementDiffSegment lastNonEqual = null;
    ElementDiffSegment prevToLastNonEqual = null;
    List<DrawableElement> list1 = getCompareList1();
    List<DrawableElement> list2 = getCompareList2();
    while( it.hasNext() )
    {
      ElementDiffSegment segment = it.next();
      // Only non-equal segments are remembered as neighbours. The two most recent ones give the
      // context for a backward merge.
      if( !segment.isEqual() )
      {
        prevToLastNonEqual = lastNonEqual;
        lastNonEqual = segment;
        continue;
      }

      // A backward merge needs two earlier non-equal segments and a following segment, and is not
      // done after a replace segment.
      if( lastNonEqual != null && prevToLastNonEqual != null && it.hasNext() && !lastNonEqual.isReplace() )
      {
        boolean mergeable = false;
        // Mergeable when the small equal segment repeats the start of the preceding change on the
        // longer side. Example: a change of length1 5 starting at 10 and an equal of length1 2
        // compare list1[10..12) with the equal elements.
        if( lastNonEqual.length1 > segment.length1 )
        {
          // otherwise we would use list2
          mergeable = isEqual( list1.subList( segment.offset1, segment.getEndOffset1() ),
                               list1.subList( lastNonEqual.offset1, lastNonEqual.offset1 + segment.length1 ) );
        }
        else if( lastNonEqual.length2 > segment.length2 )
        {
          mergeable = isEqual( list2.subList( segment.offset2, segment.getEndOffset2() ),
                               list2.subList( lastNonEqual.offset2, lastNonEqual.offset2 + segment.length2 ) );
        }

        if( mergeable && backwardsMerge( it, segment, lastNonEqual, prevToLastNonEqual ) )
        {
          // A null segment records that the equal segment has been absorbed, so it is neither
          // forward merged nor kept as lastNonEqual.
          segment = null;
        }
      }

      // This is the forward case: the equal segment matches the end of the following change.
      if( it.hasNext() && segment != null && lastNonEqual != null )
      {
        // in case of XdddeeeffYY
        ElementDiffSegment next = it.next();
        boolean mergeable = false;
        // Forward merging needs a segment after next for forwardMerge to extend, so the last
        // segment is never used.
        if( !next.isReplace() && it.hasNext() )
        {
          if( next.length1 > segment.length1 )
          {
            // This compares the equal elements with the last segment.length1 elements of next,
            // which are the tail of the change.
            mergeable = isEqual( list1.subList( segment.offset1, segment.getEndOffset1() ),
                                 list1.subList( next.getEndOffset1() - segment.length1, next.getEndOffset1() ) );
          }
          else if( next.length2 > segment.length2 )
          {
            mergeable = isEqual( list2.subList( segment.offset2, segment.getEndOffset2() ),
                                 list2.subList( next.getEndOffset2() - segment.length2, next.getEndOffset2() ) );
          }
        }
        if( mergeable && forwardMerge( it, segment, next ) )
        {
          segment = null;
        }
        else
        {
          // Steps back over next so the outer loop visits it.
          it.previous();
        }
      }

      // The equal segment, or null after a merge, shifts into the neighbour history. This makes a
      // later backward merge require two new non-equal segments.
      prevToLastNonEqual = lastNonEqual;
      lastNonEqual = segment;
    }
  }

  /**
   * Shifts the borders of an insert-only or delete-only segment between two equal segments so that the shifted
   * segment covers the smallest vertical span. The shift is only done over elements which are strictly equal.
   *
   * @param result the current segments
   */
  private void alignSegmentBoundaries( LinkedList<ElementDiffSegment> result )
  {
    ListIterator<ElementDiffSegment> it = result.listIterator();
    ElementDiffSegment prev = null;
    ElementDiffSegment current = null;
    ElementDiffSegment next = null;
    List<DrawableElement> list1 = getCompareList1();
    List<DrawableElement> list2 = getCompareList2();
    while( it.hasNext() )
    {
      prev = current;
      current = it.next();
      // Peek at the following segment, then step back so the loop still visits it as current.
      next = it.hasNext() ? it.next() : null;
      if( next != null )
      {
        it.previous();
      }
      // Only an insert-only or delete-only segment enclosed by two equal segments is shifted.
      if( current.isEqual() || prev == null || !prev.isEqual() || next == null || !next.isEqual() )
      {
        continue;
      }

      int count = 0;
      // At least two elements are needed because a span of one element is always 0.
      if( current.length2 == 0 && current.length1 >= 2 )
      {
        // try the smallest span
        double minSpan = measureSegmentSpan( current, true, 0 );
        // move before
        for( int offset = 1; offset <= current.length1 && offset <= prev.length1; offset++ )
        {
          // Shifting left by offset moves element current.offset1-offset out of prev into the
          // segment. That is valid only if it equals the element the segment gives up to next.
          if( !isEqualStrict( list1.get( current.offset1 - offset ), list1.get( next.offset1 - offset ) ) )
          {
            break;
          }
          // The span is measured at the shifted position. Ties keep the earlier shift, so with
          // equal spans the original position is kept.
          double span = measureSegmentSpan( current, true, -offset );
          if( span < minSpan )
          {
            minSpan = span;
            count = -offset;
          }
        }

        // move after
        for( int offset = 0; offset < current.length1 && offset < next.length1; offset++ )
        {
          // Shifting right works only while the leading element of the segment equals the one it
          // takes from next.
          if( !isEqualStrict( list1.get( current.offset1 + offset ), list1.get( next.offset1 + offset ) ) )
          {
            break;
          }
          double span = measureSegmentSpan( current, true, offset );
          if( span < minSpan )
          {
            minSpan = span;
            count = offset;
          }
        }
      }
      else if( current.length1 == 0 && current.length2 >= 2 )
      {
        // the same for list2
        double minSpan = measureSegmentSpan( current, false, 0 );

        // move before
        for( int offset = 1; offset <= current.length2 && offset <= prev.length2; offset++ )
        {
          if( !isEqualStrict( list2.get( current.offset2 - offset ), list2.get( next.offset2 - offset ) ) )
          {
            break;
          }
          double span = measureSegmentSpan( current, false, -offset );
          if( span < minSpan )
          {
            minSpan = span;
            count = -offset;
          }
        }

        // move after
        for( int offset = 0; offset < current.length2 && offset < next.length2; offset++ )
        {
          if( !isEqualStrict( list2.get( current.offset2 + offset ), list2.get( next.offset2 + offset ) ) )
          {
            break;
          }
          double span = measureSegmentSpan( current, false, offset );
          if( span < minSpan )
          {
            minSpan = span;
            count = offset;
          }
        }
      }
      else
      {
        continue;
      }
      // All segments move by the same count on both sides. The side with length 0 in current still
      // has its prev and next borders shifted, keeping the two lists consistent. Example: with
      // count -1, prev loses one element, current starts one earlier and next grows by one.
      if( count != 0 )
      {
        // update
        prev.length1 += count;
        current.offset1 += count;
        next.offset1 += count;
        next.length1 -= count;

        prev.length2 += count;
        current.offset2 += count;
        next.offset2 += count;
        next.length2 -= count;
      }
    }
  }

  /**
   * Compare elements from list1 / list2. Only essential properties are checked. Images are compared by their cache
   * key.
   *
   * @param e1 the first element
   * @param e2 the second element
   * @return true if the elements are equal
   */
  protected boolean isEqualStrict( DrawableElement e1, DrawableElement e2 )
  {
    // The compare hash and the type are quick rejections before the full comparator runs.
    if( e1.getCompareHash() != e2.getCompareHash() )
    {
      return false;
    }
    if( e1.getType() != e2.getType() )
    {
      return false;
    }

    if( e1.getType() == ElementType.Image )
    {
      PersistenceKey imageId1 = ( (ImageElement)e1 ).getCacheKey();
      PersistenceKey imageId2 = ( (ImageElement)e2 ).getCacheKey();
      // An image without a cache key never counts as equal, not even to itself.
      if( imageId1 != null )
      {
        return imageId1.equals( imageId2 );
      }
      return false;
    }

    // The zero-tolerance comparator is used so that boundary shifts only happen across elements
    // that are strictly identical.
    return defaultComparator.isEqual( e1, e2 );
  }

  /**
   * Compares lists of Elements if they are equal.
   *
   * @param list1 the first list
   * @param list2 the second list
   * @return true if they are equal
   */
  protected boolean isEqual( List<DrawableElement> list1, List<DrawableElement> list2 )
  {
    // Lists of different sizes are unequal. Two empty lists are equal.
    if( list1.size() != list2.size() )
    {
      return false;
    }

    IElementComparator comparator = getPairComparator();
    for( int i = 0; i < list1.size(); i++ )
    {
      if( !comparator.isEqual( list1.get( i ), list2.get( i ) ) )
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Measures the span of the elements of the given segment.
   *
   * @param segment the segment
   * @param list1Elements true if the first element list is meant
   * @param offset the optional offset
   * @return the span, large value if not applicable
   */
  private double measureSegmentSpan( ElementDiffSegment segment, boolean list1Elements, int offset )
  {
    List<DrawableElement> listToUse = getCompareList1();
    List<DrawableElement> list2 = getCompareList2();
    DrawableElement e1;
    DrawableElement e2;
    if( list1Elements )
    {
      if( segment.length1 <= 0 )
      {
        // Integer.MAX_VALUE means an empty side is never chosen as the smallest span.
        return Integer.MAX_VALUE;
      }
      e1 = listToUse.get( segment.offset1 + offset );
      e2 = listToUse.get( segment.offset1 + segment.length1 - 1 + offset );
    }
    else
    {
      if( segment.length2 <= 0 )
      {
        return Integer.MAX_VALUE;
      }
      e1 = list2.get( segment.offset2 + offset );
      e2 = list2.get( segment.offset2 + segment.length2 - 1 + offset );
    }
    // This is the vertical distance from the first to the last element after the shift. It can be
    // negative when the order is not top to bottom.
    return e2.getY() - e1.getY();
  }

  /**
   * Merges the small middle segment into the following segment and the segment after the middle segment into the
   * preceding non-equal segment.
   *
   * @param it current iterator
   * @param middle the small segment to merge in the next segment
   * @param last the non-equal segment after the middle segment which is merged into the preceding non-equal segment
   * @return true if merge was possible, otherwise the middle segment is not a small one.
   */
  protected boolean forwardMerge( ListIterator<ElementDiffSegment> it, ElementDiffSegment middle,
                                  ElementDiffSegment last )
  {
    // On entry the iterator stands after last, which was taken by it.next() in the caller. This
    // takes the segment after it and extends it backwards by the equal segment.
    ElementDiffSegment next = it.next();
    next.offset1 -= middle.length1;
    next.length1 += middle.length1;
    next.offset2 -= middle.length2;
    next.length2 += middle.length2;

    // Three steps back land before the equal segment. It is removed, then last is removed, leaving
    // the cursor before the extended segment.
    it.previous();
    it.previous();
    it.previous();
    it.remove();
    it.next();
    it.remove();

    // The grown segment takes over the length of last. Its offset was already moved back by middle
    // only, so it now ends where it ended before.
    next = it.previous();
    next.length1 += last.length1;
    next.length2 += last.length2;
    return true;
  }

  /**
   * Merges the small middle segment into the previous non-equal segment and the last non-equal segment into the
   * following segment.
   *
   * @param it current iterator
   * @param middle the small segment to merge in the previous segment
   * @param last the non-equal segment before the middle segment which is merged into the following segment
   * @param previous the previous segment which is not equal and can get the middle segment as replace segment
   * @return true if merge was possible, otherwise the middle segment is not a small one.
   */
  protected boolean backwardsMerge( ListIterator<ElementDiffSegment> it, ElementDiffSegment middle,
                                    ElementDiffSegment last, ElementDiffSegment previous )
  {
    // The preceding non-equal segment absorbs the equal segment. This works because previous, last
    // and middle are adjacent in list order.
    previous.length1 += middle.length1;
    previous.length2 += middle.length2;
    // Removes middle, which the cursor just returned, and then last.
    it.previous();
    it.remove();
    it.previous();
    it.remove();
    ElementDiffSegment next = it.next();
    next.length1 += last.length1;
    next.length2 += last.length2;

    // The following segment now also starts at the former start of last.
    next.offset1 -= last.length1;
    next.offset2 -= last.length2;

    // The cursor is left before the grown segment so the caller's next() revisits it.
    it.previous();
    return true;
  }

  /**
   * Detects a delete and an insert run of the same length around an equal run whose elements are the same after
   * sorting and whose order was only mixed up by the alignment. In this case the first of the two runs becomes an
   * equal run, the second run is removed and the elements in the compare lists are reordered accordingly.
   *
   * @param result - the diff runs
   */
  public void fixAlignmentMixups( LinkedList<ElementDiffRun> result )
  {
    List<DrawableElement> list1 = getCompareList1();
    List<DrawableElement> list2 = getCompareList2();
    ElementDiffRun prevPrev = null;
    ElementDiffRun prev = null;
    int currentOffset1 = 0;
    int currentOffset2 = 0;
    ListIterator<ElementDiffRun> it = result.listIterator();
    while( it.hasNext() )
    {
      ElementDiffRun current = it.next();
      try
      {
        // The current run must be the third of a change, equal, change pattern.
        if( current.operation == ElementDiffRun.ElementDiffOperation.EQUAL || prevPrev == null || prev == null )
        {
          continue;
        }
        if( prev.operation != ElementDiffRun.ElementDiffOperation.EQUAL
            || prevPrev.operation == ElementDiffRun.ElementDiffOperation.EQUAL
            || current.operation == prevPrev.operation || current.diffLength != prevPrev.diffLength )
        {
          // we are only interested in a delete and an insert of the same length around an equal
          continue;
        }
        boolean deleteToKeepOption = prevPrev.operation == ElementDiffRun.ElementDiffOperation.DELETE;
        // offset1 is the start of the equal run in list1. A preceding delete pushes it past the
        // deleted elements.
        int offset1 = currentOffset1 + ( deleteToKeepOption ? prevPrev.diffLength : 0 );
        if( prev.diffLength > 1 )
        {
          DrawableElement first = list1.get( offset1 );
          DrawableElement last = list1.get( offset1 + prev.diffLength - 1 );
          if( first.getPageIndex() != last.getPageIndex() )
          {
            continue;
          }
          // 100 is in the units of getY. An equal run taller than that is not treated as a mere
          // ordering mixup.
          if( Math.abs( first.getY() - last.getY() ) > 100d )
          {
            // the equal run spans too much vertically
            continue;
          }
        }
        int offset2 = currentOffset2 + ( deleteToKeepOption ? 0 : prevPrev.diffLength );

        int offsetEq1 = offset1 + prev.diffLength;
        int offsetEq2 = offset2 + prev.diffLength;
        // The two change ranges must be all text or all non-text of the same kind. Mixed or empty
        // ranges never match each other.
        ElementKind kind = classifyRange( deleteToKeepOption ? list2 : list1, deleteToKeepOption ? offsetEq2 : offsetEq1,
                                          current.diffLength );
        if( kind == ElementKind.mixed || kind != classifyRange( deleteToKeepOption ? list1 : list2, deleteToKeepOption ? currentOffset1
                                                                                          : currentOffset2,
                                   prevPrev.diffLength ) )
        {
          continue;
        }
        List<DrawableElement> do1 = new ArrayList<DrawableElement>( list1.subList( deleteToKeepOption ? currentOffset1
                                                                                                      : offsetEq1,
                                                                                   ( deleteToKeepOption ? currentOffset1
                                                                                                        : offsetEq1 )
                                                                                       + current.diffLength ) );
        List<DrawableElement> do2 = new ArrayList<DrawableElement>( list2.subList( deleteToKeepOption ? offsetEq2
                                                                                                      : currentOffset2,
                                                                                   ( deleteToKeepOption ? offsetEq2
                                                                                                        : currentOffset2 )
                                                                                       + current.diffLength ) );
        // Sorted copies are compared so that elements differing only in their reading order count
        // as the same.
        ElementSorter.alignAndSort( do1, 0.15d, false );
        ElementSorter.alignAndSort( do2, 0.15d, false );

        if( !isEqual( do1, do2 ) )
        {
          // not the same, different optimization of the same chunk
          continue;
        }

        if( !isMixedUpAlignment( do1, do2, list1.subList( offset1, offset1 + prev.diffLength ),
                                 list2.subList( offset2, offset2 + prev.diffLength ) ) )
        {
          // the alignment is not mixed up
          continue;
        }

        // the first run becomes equal and the current run is removed
        prevPrev.operation = ElementDiffRun.ElementDiffOperation.EQUAL;
        if( deleteToKeepOption )
        {
          // swap the deleted area and the equal area in list1
          List<DrawableElement> temp = new ArrayList<DrawableElement>( list1.subList( currentOffset1,
                                                                                      currentOffset1
                                                                                          + prevPrev.diffLength ) );
          // The equal elements move to the front of list1 and the deleted ones follow them.
          // prev.diffLength equals the distance from offset1 back to currentOffset1, so this is a
          // block swap.
          for( int i = 0; i < prev.diffLength; i++ )
          {
            list1.set( currentOffset1 + i, list1.get( offset1 + i ) );
          }
          for( int i = 0; i < temp.size(); i++ )
          {
            list1.set( currentOffset1 + prev.diffLength + i, temp.get( i ) );
          }
        }
        else
        {
          // swap the inserted area and the equal area in list2
          List<DrawableElement> temp = new ArrayList<DrawableElement>( list2.subList( offset2,
                                                                                      offset2 + prev.diffLength ) );
          // copy backwards because the target range may overlap the source range
          for( int i = current.diffLength - 1; i >= 0; i-- )
          {
            list2.set( currentOffset2 + prev.diffLength + i, list2.get( currentOffset2 + i ) );
          }
          for( int i = 0; i < temp.size(); i++ )
          {
            list2.set( currentOffset2 + i, temp.get( i ) );
          }
        }
        // The second change run is removed. The equal run stays between the two equal runs and is
        // merged later by reduceResult.
        it.remove();
        // the current run was removed, do not keep it as a previous one
        current = null;
      }
      finally
      {
        // Offsets always advance by the run two behind, even on continue. At that point every
        // earlier run is final, and a run can only be changed while it is prevPrev or current.
        if( prevPrev != null )
        {
          // add to offset for next segment
          switch( prevPrev.operation )
          {
            case DELETE:
              currentOffset1 += prevPrev.diffLength;
              break;
            case EQUAL:
              currentOffset1 += prevPrev.diffLength;
              currentOffset2 += prevPrev.diffLength;
              break;
            case INSERT:
              currentOffset2 += prevPrev.diffLength;
              break;
            default:
              break;
          }
        }
        // After a removal current is null, so the next pair of runs to check needs two further
        // runs.
        prevPrev = prev;
        prev = current;
      }
    }
  }

  /**
   * Checks whether the sorted chunks lie on the same horizontal side of the neighboring equal elements in both lists
   * while their vertical distances to them are small and point in opposite directions, which means that only the
   * alignment mixed up their order.
   *
   * @param chunk1 the sorted elements of list one
   * @param chunk2 the sorted elements of list two
   * @param nearChunk1 the equal elements next to chunk1 in list one
   * @param nearChunk2 the equal elements next to chunk2 in list two
   * @return true if the alignment is mixed up
   */
  private boolean isMixedUpAlignment( List<DrawableElement> chunk1, List<DrawableElement> chunk2,
                                      List<DrawableElement> nearChunk1, List<DrawableElement> nearChunk2 )
  {
    DrawableElement first1;
    DrawableElement last1;
    DrawableElement first2;
    DrawableElement last2;
    // The chunk must lie on the same horizontal side of its equal neighbour in both lists.
    // Otherwise the difference is not only in the alignment.
    if( first( chunk1 ).getX() >= last( nearChunk1 ).getX() )
    {
      // the chunk starts right of the end of the equal elements
      if( first( chunk2 ).getX() < last( nearChunk2 ).getX() )
      {
        return false;
      }
      first1 = first( chunk1 );
      last1 = last( nearChunk1 );
      first2 = first( chunk2 );
      last2 = last( nearChunk2 );
    }
    else
    {
      // the chunk starts left of the end of the equal elements
      if( first( chunk2 ).getX() > last( nearChunk2 ).getX() )
      {
        return false;
      }
      first1 = last( chunk1 );
      last1 = first( nearChunk1 );
      first2 = last( chunk2 );
      last2 = first( nearChunk2 );
    }
    double diffx1 = first1.getX() - last1.getX();
    double diffy1 = first1.getY() - last1.getY();
    double diffx2 = first2.getX() - last2.getX();
    double diffy2 = first2.getY() - last2.getY();
    // The tolerance is at least 1. It grows to a quarter of the largest text height, so a height
    // of 12 gives 3.
    double yMargin = 1;
    for( DrawableElement e : nearChunk1 )
    {
      if( e instanceof WordElement )
      {
        // a quarter of the text height
        yMargin = Math.max( yMargin, ( (WordElement)e ).getStyle().getTextHeight() * 0.25d );
      }
    }
    for( DrawableElement e : chunk1 )
    {
      if( e instanceof WordElement )
      {
        // a quarter of the text height
        yMargin = Math.max( yMargin, ( (WordElement)e ).getStyle().getTextHeight() * 0.25d );
      }
    }

    // A zero horizontal difference on either side skips this check.
    if( diffx1 != 0 && diffx2 != 0 && Math.signum( diffx1 ) != Math.signum( diffx2 ) )
    {
      // should be the same, otherwise we are wrong
      return false;
    }

    // Opposite vertical signs mean the chunk is above its neighbour in one list and below it in
    // the other, which is the mixup pattern. Two zeros count as the same sign and are rejected.
    if( Math.signum( diffy1 ) == Math.signum( diffy2 ) )
    {
      // the vertical distances must point in opposite directions
      return false;
    }
    if( Math.abs( diffy1 ) > yMargin || Math.abs( diffy2 ) > yMargin )
    {
      return false;
    }

    // all checks passed, it is the same
    return true;
  }

  /**
   * Get first element of list.
   *
   * @param <S> generic type
   * @param list the list
   * @return the first element
   */
  private static <S> S first( List<S> list )
  {
    // Throws on an empty list. Callers pass only non-empty ranges.
    return list.get( 0 );
  }

  /**
   * Get last element of list.
   *
   * @param <S> generic type
   * @param list the list
   * @return the last element
   */
  private static <S> S last( List<S> list )
  {
    return list.get( list.size() - 1 );
  }

  private enum ElementKind
  {
    text, nonText, mixed;

    private static ElementKind classify( DrawableElement element )
    {
      switch( element.getType() )
      {
        case Text:
        case TextWord:
          return ElementKind.text;
        default:
          return ElementKind.nonText;
      }
    }
  }

  /**
   * Classifies the elements of the given range.
   *
   * @param list the element list
   * @param offset the start of the range
   * @param length the length of the range
   * @return the kind of all elements, mixed if they differ or the range is empty
   */
  private ElementKind classifyRange( List<DrawableElement> list, int offset, int length )
  {
    // An empty range returns mixed, so it never matches even another empty range.
    if( length == 0 )
    {
      return ElementKind.mixed;
    }
    ElementKind lastElementKind = ElementKind.classify( list.get( offset ) );
    if( length == 1 )
    {
      return lastElementKind;
    }

    for( int i = 1; i < length; i++ )
    {
      ElementKind next = ElementKind.classify( list.get( i + offset ) );
      if( next != lastElementKind )
      {
        return ElementKind.mixed;
      }
    }
    return lastElementKind;
  }

}
