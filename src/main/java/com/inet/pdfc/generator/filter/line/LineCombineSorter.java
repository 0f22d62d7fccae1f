package com.inet.pdfc.generator.filter.line;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.generator.filter.SortFilterBase;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.forms.LineShape;
import com.inet.pdfc.generator.model.forms.LineShapeSegmented;
import com.inet.pdfc.generator.model.forms.TwoSidedPaint;
import com.inet.pdfc.generator.postcompare.PaintComparator;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.util.ElementSearch;
import com.inet.pdfc.util.ElementSorter;
import com.inet.pdfc.util.LocationUtils;

import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import javax.annotation.Nonnull;

/**
 * Finds connected lines and create new line objects from them.
 *
 */
@InternalApi
public class LineCombineSorter extends SortFilterBase {

  /**
   * The line orientation supported by the incremental fast lookup.
   */
  private enum Orientation {
    /**
     * A line whose start and end point share the same Y coordinate.
     */
    Horizontal,
    /**
     * A line whose start and end point share the same X coordinate.
     */
    Vertical,
    /**
     * A diagonal or irregular line.
     */
    Other
  }

  /**
   * The result of one merge or normalization pass.
   *
   * @param shapes The updated shapes.
   * @param merged Whether at least one merge operation happened.
   */
  private record MergeResult(@Nonnull List<@Nonnull LineShape> shapes, boolean merged) {

    /**
     * Get the updated shapes.
     *
     * @return The update shapes
     */
    public @Nonnull List<@Nonnull LineShape> getShapes() {
      return shapes;
    }

    /**
     * Get the flag if a merge have been happened.
     *
     * @return <code>true</code> if at least one merge operation happens
     */
    public boolean isMerged() {
      return merged;
    }
  }

  /**
   * Cached line data required for fast merge candidate lookup.
   *
   * @param shape The line shape.
   * @param bounds The normalized line bounds.
   * @param length The line length.
   * @param sequence The insertion order of the line in the index.
   * @param orientation The supported orientation class.
   */
  private record LineEntry(@Nonnull LineShape shape, @Nonnull Rectangle2D bounds, double length, long sequence,
                           @Nonnull Orientation orientation) {

    /**
     * Get the line shape.
     *
     * @return The shape.
     */
    public @Nonnull LineShape getShape2() {
      return shape;
    }

    /**
     * Get the cached line bounds.
     *
     * @return The bounds.
     */
    public @Nonnull Rectangle2D getBounds() {
      return bounds;
    }

    /**
     * Get the cached line length.
     *
     * @return The length.
     */
    public double getLength() {
      return length;
    }

    /**
     * Get the line order.
     *
     * @return The sequence.
     */
    public long getSequence() {
      return sequence;
    }

    /**
     * Get the supported orientation class.
     *
     * @return The orientation.
     */
    public @Nonnull Orientation getOrientation() {
      return orientation;
    }

  }

  private boolean ignoreStyles = false;

  private double toleranceLateral = 0.05d;

  private double toleranceDistance = 0.95d;

  private boolean combineFilledShapes = false;

  private boolean normalizeDirection = false;

  /**
   * New instance
   */
  public LineCombineSorter() {
    super("linecombine ");
  }

  /**
   * Set if styles should me ignored and all lines should merged
   *
   * @param ignoreStyles <code>true</code> ignore line styles
   * @return this
   */
  public LineCombineSorter setIgnoreStyles(boolean ignoreStyles) {
    this.ignoreStyles = ignoreStyles;
    return this;
  }

  /**
   * Normalize line direction so that the lowest coordinate is always start position
   *
   * @param normalizeDirection <code>true</code> normalize the start and end direction
   * @return this
   */
  public LineCombineSorter setNormalizeDirection(boolean normalizeDirection) {
    this.normalizeDirection = normalizeDirection;
    return this;
  }

  /**
   * Set target distance tolerance in points.
   *
   * @param toleranceDistance The distance tolerance of line end points in points
   * @return this
   */
  public LineCombineSorter setToleranceDistance(double toleranceDistance) {
    this.toleranceDistance = toleranceDistance;
    return this;
  }

  /**
   * Set target lateral tolerance in points. The lateral tolerance defines how mouch two lines with different line width
   * can differ in angle or geometrical distance.
   *
   * @param toleranceLateral The tolerance in points
   * @return this
   */
  public LineCombineSorter setToleranceLateral(double toleranceLateral) {
    this.toleranceLateral = toleranceLateral;
    return this;
  }

  /**
   * Enable the combining of filled shaped with uniform color of fill and stroke paint.
   *
   * @param combine <code>true</code> combine shapes to segmented shape with fill and transparent outher lines
   * @return this
   */
  public LineCombineSorter setCombineFilledShapes(boolean combine) {
    this.combineFilledShapes = combine;
    return this;
  }

  @Override
  public List<@Nonnull DrawableElement> sortOrFilterPage(int pageNr, List<@Nonnull DrawableElement> pageElements,
                                                         boolean first, List<CompareDiffGroup> diffGroups) {
    if (pageElements.size() == 0) {
      return pageElements;
    }

    // collect all line shapes
    List<LineShape> lineShapes = new ArrayList<>(pageElements.size() / 2);
    for (DrawableElement element : pageElements) {
      if (element instanceof LineShape shape) {
        if (hasExtent(shape)) {
          lineShapes.add(shape);
        }
      }
    }

    // Merging needs at least two lines with extent. Zero-length lines are never candidates.
    if (lineShapes.size() < 2) {
      // nothing to join
      return pageElements;
    }

    // analyze the page for the original page boundaries.
    final @Nonnull Rectangle pageSize;
    // The stored page size is used only if this page was already analyzed. Otherwise the bounds of
    // all elements are used, with 1000x1000 as the last fallback when no bounds are available.
    if (getAnalyzedPagesCount(first) > pageNr) {
      // the page size is normally better compared to the analyzed page size
      pageSize = new Rectangle(getPageSize(pageNr, first));
    } else {
      // try to calculate the pageSize
      Rectangle2D pageRect = LocationUtils.getJoinedBounds(pageElements);
      pageSize = pageRect != null ? pageRect.getBounds() : new Rectangle(1000, 1000);
    }

    // The YX order sets the order in which lines enter the index, and therefore their sequence
    // numbers and the merge order.
    Collections.sort(lineShapes, ElementSorter.YX_COMPARATOR);

    @Nonnull MergeResult result = mergeLines(lineShapes, pageSize);
    if (!result.isMerged()) {
      return pageElements;
    }

    // replace the line shapes with the new once.
    List<DrawableElement> result2 = new ArrayList<>(pageElements.size());
    for (DrawableElement element : pageElements) {
      // Every LineShape is dropped here and re-added from the merge result. The input shapes that
      // were merged must not appear twice.
      if (!(element instanceof LineShape)) {
        result2.add(element);
      }
    }

    for (@Nonnull LineShape updatedLine : result.getShapes()) {
      if (updatedLine instanceof LineShapeSegmented updatedLineSegmented) {
        // The line shape is combined from multiple. Split it into single lines again.
        if (ignoreStyles) {
          // All geometric is joined
          // a) check if filled shape have uniform color
          // b) recreate the original line shape
          LineShape lineShapeNew = new LineShape(updatedLineSegmented.getLine(), updatedLineSegmented.getStrokePaint(),
                                                 updatedLineSegmented.getFillPaint(), updatedLineSegmented.getStroke(), pageNr,
                                                 updatedLineSegmented.getSegments().get(0).getSource(), updatedLineSegmented.getElementID());

          // if a filled shape should be combined then check
          if (combineFilledShapes && isUniformFill(lineShapeNew)) {
            continue; // just skip all strokes
          }
          if (normalizeDirection) {
            lineShapeNew.normalizeDirection();
          }
          result2.add(lineShapeNew);
          continue;
        }

        // With styles respected, the merged segments are split back into their original lines, so
        // each stroke keeps its own style.
        final List<LineShape> originalShapes = updatedLineSegmented.toLines();

        if (combineFilledShapes || normalizeDirection) {
          // have segmentation or filled shapes to manage
          for (LineShape originalShape : originalShapes) {
            if (normalizeDirection) {
              originalShape.normalizeDirection();
            }
            // either all stroke are transparent and only the fill paint is used or the line shape is skipped
            if (combineFilledShapes && isUniformFill(originalShape)) {
              continue;
            }
            result2.add(originalShape);
          }

        } else {
          // just add all original shapes to result
          result2.addAll(originalShapes);
        }
        continue;
      }

      // normal line shape, just add to result
      result2.add(updatedLine);
    }

    // sort the result if lines are modified in some way
    Collections.sort(result2, ElementSorter.YX_COMPARATOR);

    return result2;
  }

  /**
   * Check if all the shapes fill and stroke paint looks the same, so they looks like a uniform color fill. This is
   * needed to decide if the outer stroke is nessesary or can be removed to combine a complete shapes.
   *
   * @param lineShape checked line shape
   * @return <code>true</code> the stroke looks like as the fill and the stroke should be transparent.
   */
  private boolean isUniformFill(LineShape lineShape) {
    // Any visible stroke means the line cannot be treated as part of a uniform fill.
    if (lineShape.getStroke() != null && lineShape.getStrokePaint() != null) {
      return false; // a visible stroke is available
    }

    Paint fillPaint = lineShape.getFillPaint();
    // Without a fill paint there is nothing that needs to match, so the line counts as uniform.
    if (fillPaint == null) {
      // no shapes needs to be uniform
      return true;
    }

    if (fillPaint instanceof TwoSidedPaint twoFillPaints) {
      // For a two-sided paint, the stroke side and the fill side must compare equal. Any other
      // paint type is not uniform.
      Paint paint4Stroke = twoFillPaints.getPaint(true);
      Paint paint4Fill = twoFillPaints.getPaint(false);
      return PaintComparator.DEFAULT.isEqual(paint4Stroke, paint4Fill);
    }

    return false;
  }

  /**
   * Check if the line has some geometry or if its identical end point.
   *
   * @param shape The line shape
   * @return <code>false</code> the line is very small or an empty point.
   */
  private static boolean hasExtent(LineShape shape) {
    // Exact comparison: only lines whose two end points are identical are excluded.
    return shape.getLine().getX1() != shape.getLine().getX2() || shape.getLine().getY1() != shape.getLine().getY2();
  }

  /**
   * Merge line shapes which have a connection end point.
   *
   * @param lineShapes original line shapes sorted by YX coordinate
   * @param pageRect the page size as Rectangle
   * @return the current line shapes and whether at least one merge happened.
   */
  private @Nonnull MergeResult mergeLines(List<@Nonnull LineShape> lineShapes, @Nonnull Rectangle2D pageRect) {
    if (lineShapes.size() == 0) {
      return new MergeResult(List.of(), false);
    }

    LineIndex index = new LineIndex(pageRect);

    boolean printError2ndInsert = true;
    boolean merged = false;
    for (@Nonnull LineShape lineShape : lineShapes) {
      final LineEntry currentEntry = index.entryFor(lineShape);
      final List<LineEntry> neighborhood = index.neighborsOf(currentEntry);

      LineShapeSegmented mergedShape = null;

      for (LineEntry candidateEntry : neighborhood) {
        // as both orientations share the same entries its needed to filter the wrong combination
        LineShape candidateShape = candidateEntry.getShape2();
        // Search hits from the element search and the axis bins can mix orientations. A horizontal
        // and a vertical line only meet at a corner and must never be merged, so such pairs are
        // skipped before the more costly canMerge test.
        if (isOrthogonalPair(lineShape, candidateShape)
          || !candidateShape.canMerge(lineShape, mergeTolerance(lineShape, candidateShape), toleranceDistance)) {
          continue;
        }
        boolean mergedIsSegmented = candidateShape instanceof LineShapeSegmented;

        // The candidate must leave the index before the merged shape is registered. Otherwise both
        // the part and the combined shape would be reported by toShapes() and could be merged
        // again.
        boolean removed = index.remove3(candidateEntry);
        if (!removed) {
          // A failed removal means the index and the candidate lookup disagree. The merge still
          // goes ahead, and the message is logged only once per page so the debug log is not
          // flooded.
          if (printError2ndInsert && PDFCCore.LOGGER_CORE.isDebug()) {
            PDFCCore.LOGGER_CORE.debug("Inconsistent line merge. Line candidate '" + candidateShape + "' is missing in search scope.");
          }
          printError2ndInsert = false; // print the error only once
        }

        merged = true;

        if (mergedShape == null) {
          // The longer line, or a parallel one, becomes the base of the segmented shape. This
          // keeps its geometry as the reference for later merges. A candidate that is already
          // segmented is reused instead of being wrapped again.
          boolean appendFirst = candidateEntry.getLength() >= currentEntry.getLength() || candidateShape.isParallel(lineShape);
          if (appendFirst) {
            // convert the shape to segmented if the segmented needs to be the first element
            final LineShapeSegmented segmentedShape = mergedIsSegmented ? (LineShapeSegmented) candidateShape : candidateShape.toSegmented();
            segmentedShape.add(lineShape);
            mergedShape = segmentedShape;
          } else {
            // The current line is shorter and not parallel, so it becomes the base. The candidate
            // is added as a plain segment.
            mergedShape = lineShape.toSegmented();
            // merge the candidate shape NOT as segmented line shape
            mergedShape.add(candidateShape);
          }
          continue;
        }

        // From the second hit onward, the shape built so far absorbs the candidate if it is at
        // least as long or parallel to it.
        boolean appendLast = (mergedShape.getLineLength() >= candidateShape.getLineLength()) || mergedShape.isParallel(candidateShape);
        if (appendLast) {
          mergedShape.add(candidateShape);
        } else {
          // argument is the lower segmented line and the other are single lines
          final LineShapeSegmented segmentedShape = mergedIsSegmented ? (LineShapeSegmented) candidateShape : candidateShape.toSegmented();
          segmentedShape.add(mergedShape);
          mergedShape = segmentedShape;
        }
      }

      // The merged shape is registered with a new, higher sequence number, so it sorts after all
      // lines already in the index. The current line itself was never registered, so it does not
      // need to be removed.
      if (mergedShape != null) {
        // register the merged shape instead of the single line
        index.add(mergedShape);
      } else {
        index.add(lineShape);
      }
    }

    return new MergeResult(index.toShapes(), merged);
  }

  /**
   * Check if the pair is the orthogonal pair of vertical and horizontal lines.
   *
   * @param lineShape The first shape
   * @param candidateShape The second shape
   * @return <code>true</code> if one is horizontal and the other is vertical
   */
  private static boolean isOrthogonalPair(@Nonnull LineShape lineShape,
                                          @Nonnull LineShape candidateShape) {
    return lineShape.getType() == ElementType.LineHorizontal
      && candidateShape.getType() == ElementType.LineVertical
      || lineShape.getType() == ElementType.LineVertical
      && candidateShape.getType() == ElementType.LineHorizontal;
  }

  /**
   * Get the tolerance between tow different line shapes. This tolerance also depends on the line width.
   *
   * @param lineShape The first shape
   * @param candidateShape The second shape
   * @return the tolerance in points
   */
  private double mergeTolerance(LineShape lineShape, LineShape candidateShape) {
    double tolerance = toleranceLateral;
    // A visible stroke widens the lateral tolerance to half its width plus 0.05. For example, a 2
    // pt stroke gives max(0.05, 1.05) = 1.05. Lines that touch visually through their width can
    // then merge.
    if (lineShape.getStroke() != null && lineShape.getStrokePaint() != null) {
      tolerance = Math.max(tolerance, lineShape.getStroke().getLineWidth() / 2f + 0.05d);
    }
    if (candidateShape.getStroke() != null && candidateShape.getStrokePaint() != null) {
      tolerance = Math.max(tolerance, candidateShape.getStroke().getLineWidth() / 2f + 0.05d);
    }
    return tolerance;
  }

  /**
   * Hybrid index for merge candidate lookup. Horizontal and vertical lines are stored in coordinate bins for fast
   * axis-specific range queries. Diagonal and irregular lines use an {@link ElementSearch}.
   */
  private class LineIndex {

    @Nonnull
    private final Rectangle2D bounds;

    @Nonnull
    private final AxisIndex horizontalIndex = new AxisIndex(true);

    @Nonnull
    private final AxisIndex verticalIndex = new AxisIndex(false);

    @Nonnull
    private final Map<@Nonnull LineShape, @Nonnull LineEntry> entriesByShape = new IdentityHashMap<>();

    private ElementSearch<@Nonnull LineShape> search;

    private long nextSequence = 0;

    private LineIndex(@Nonnull Rectangle2D bounds) {
      this.bounds = bounds;
    }

    /**
     * Get a non-registered entry for a line shape.
     *
     * @param lineShape The line shape
     * @return the line entry
     */
    private @Nonnull LineEntry entryFor(@Nonnull LineShape lineShape) {
      // Sequence -1 marks an entry that is used only for lookup and is never stored in the index.
      return createEntry(lineShape, -1);
    }

    /**
     * Register a line with the next sequence number.
     *
     * @param lineShape The line or merged line shape
     */
    private void add(@Nonnull LineShape lineShape) {
      LineEntry entry = createEntry(lineShape, nextSequence++);
      // Identity keys keep two equal but distinct line objects as separate entries.
      entriesByShape.put(lineShape, entry);

      switch (entry.getOrientation()) {
        case Horizontal -> horizontalIndex.add2(entry);
        case Vertical -> verticalIndex.add2(entry);
        case Other -> {
          ElementSearch<@Nonnull LineShape> elementSearch = getSearch();
          elementSearch.add(lineShape);
        }
      }
    }

    /**
     * Remove an entry from the current index.
     *
     * @param entry The entry to remove
     * @return <code>true</code> if the entry has been removed.
     */
    private boolean remove3(@Nonnull LineEntry entry) {
      // The orientation decides which structure holds the entry, so removal has to use the same
      // dispatch as add().
      boolean removed = switch (entry.getOrientation()) {
        case Horizontal -> horizontalIndex.remove2(entry);
        case Vertical -> verticalIndex.remove2(entry);
        case Other -> getSearch().remove(entry.getShape2());
        default -> throw new IllegalStateException("Unsupported line orientation: " + entry.getOrientation());
      };

      // The map entry is kept if the structure did not contain the shape. This keeps the map and
      // the structures consistent with each other.
      if (removed) {
        entriesByShape.remove(entry.getShape2());
      }
      return removed;
    }

    /**
     * Find candidate entries near the given entry. The result is deterministic and ordered by sequence order
     * because merge decisions depend on candidate order.
     *
     * @param entry The line whose neighborhood should be searched
     * @return candidate line entries
     */
    private @Nonnull List<@Nonnull LineEntry> neighborsOf(@Nonnull LineEntry entry) {
      List<LineEntry> result = new ArrayList<>();
      Rectangle2D searchArea = expand(entry.getBounds());

      switch (entry.getShape2().getType()) {
        case LineHorizontal -> {
          // get the horizontal matches with tolerance
          horizontalIndex.collectOverlapping(searchArea, result);
          // get the matches for probably none horizontal elements
          collectSearchHits(entry.getBounds(), result);
        }
        case LineVertical -> {
          // get the vertical matches with tolerance
          verticalIndex.collectOverlapping(searchArea, result);
          // get the matches for probably none vertical elements
          collectSearchHits(entry.getBounds(), result);
        }
        default -> {
          // the line shape is probably diagonal so it's needed to search everything
          collectSearchHits(entry.getBounds(), result);
          horizontalIndex.collectOverlapping(searchArea, result);
          verticalIndex.collectOverlapping(searchArea, result);
        }
      }

      // Candidates come from up to three sources in arbitrary order. Sorting by insertion sequence
      // makes the merge result reproducible, because the first accepted candidate decides which
      // shape becomes the segmented base.
      result.sort(Comparator.comparingLong(LineEntry::getSequence));
      return result;
    }

    /**
     * Return all current shapes in their sequence order.
     *
     * @return ordered current shapes
     */
    private @Nonnull List<@Nonnull LineShape> toShapes() {
      List<LineEntry> sortedEntries = new ArrayList<>(entriesByShape.values());
      sortedEntries.sort(Comparator.comparingLong(LineEntry::getSequence));

      List<LineShape> result = new ArrayList<>(entriesByShape.size());
      for (LineEntry entry : sortedEntries) {
        result.add(entry.getShape2());
      }
      return result;
    }

    private void collectSearchHits(@Nonnull Rectangle2D bounds, @Nonnull List<@Nonnull LineEntry> result) {
      if (search == null) {
        return;
      }
      for (LineShape candidate : search.getElementsInArea(bounds)) {
        // Search hits that have no registered entry are ignored.
        LineEntry entry = entriesByShape.get(candidate);
        if (entry != null) {
          result.add(entry);
        }
      }
    }

    /**
     * Expand bounds with same tolerance concept the {@link ElementSearch} uses.
     *
     * @param bounds The original bounds
     * @return expanded bounds
     */
    private @Nonnull Rectangle2D expand(@Nonnull Rectangle2D bounds) {
      // For example, with a tolerance of 0.95, bounds (10, 20, 100, 0) grow to (9.05, 19.05,
      // 101.9, 1.9). This gives even a perfectly horizontal line a searchable height.
      double toleranz = getSearchTolerance();
      return new Rectangle2D.Double(bounds.getX() - toleranz, bounds.getY() - toleranz,
        bounds.getWidth() + toleranz * 2d, bounds.getHeight() + toleranz * 2d);
    }

    /**
     * Get lazy ElementSearch for diagonal or irregular lines only. Horizontal and vertical lines use coordinate bins.
     *
     * @return ElementSearch for diagonal or irregular lines
     */
    private @Nonnull ElementSearch<@Nonnull LineShape> getSearch() {
      // The element search is created only once the first diagonal line is added. Before that,
      // collectSearchHits finds nothing.
      if (search == null) {
        search = new ElementSearch<>(bounds);
        search.setSearchAreaTolerance(getSearchTolerance());
      }
      return search;
    }

    /**
     * Create a cached entry for a line shape.
     *
     * @param lineShape The line shape
     * @param sequence The line sequence
     * @return the cached line entry
     */
    private @Nonnull LineEntry createEntry(@Nonnull LineShape lineShape, long sequence) {
      Rectangle2D lineBounds = LocationUtils.getNormedBounds(lineShape);
      return new LineEntry(lineShape, lineBounds, lineShape.getLineLength(), sequence, orientationOf(lineShape));
    }

    /**
     * Index for perfect horizontal or vertical lines. For horizontal lines the Y coordinate is the bin key
     * and as a secondary criterion the X coordinate is used.
     */
    private class AxisIndex {

      private final boolean horizontal;

      @Nonnull
      private final NavigableMap<@Nonnull Double, @Nonnull List<@Nonnull LineEntry>> bins = new TreeMap<>();

      private AxisIndex(boolean horizontal) {
        this.horizontal = horizontal;
      }

      /**
       * Add an entry to its coordinate bin.
       *
       * @param entry The line entry
       */
      private void add2(@Nonnull LineEntry entry) {
        double coordinate = coordinateOf(entry);
        // Only lines with exactly the same coordinate share a bin.
        bins.computeIfAbsent(coordinate, key -> new ArrayList<>()).add(entry);
      }

      /**
       * Remove an entry from its coordinate bin.
       *
       * @param entry The line entry
       * @return <code>true</code> if the entry has been removed
       */
      private boolean remove2(@Nonnull LineEntry entry) {
        Double key = coordinateOf(entry);
        List<LineEntry> candidates = bins.get(key);
        if (candidates != null && candidates.remove(entry)) {
          // Empty bins are removed so that range queries do not walk over them.
          if (candidates.isEmpty()) {
            bins.remove(key);
          }
          return true;
        }
        return false;
      }

      /**
       * Collect entries within tolerance on the coordinate axis and overlapping on the span axis.
       *
       * @param bounds The area around the line whose candidates should be found
       * @param result The list where matching entries are collected
       */
      private void collectOverlapping(@Nonnull Rectangle2D bounds, @Nonnull List<@Nonnull LineEntry> result) {
        double min = horizontal ? bounds.getMinY() : bounds.getMinX();
        double max = horizontal ? bounds.getMaxY() : bounds.getMaxX();
        // Bins are keyed by the exact line coordinate, so the range query over the expanded area
        // also catches lines that are offset by up to the search tolerance. For example, with a
        // tolerance of 0.95, a horizontal line at y=20 scans the bins from 19.05 to 20.95.
        for (List<LineEntry> candidates : bins.subMap(min, true, max, true).values()) {
          for (LineEntry candidate : candidates) {
            // A cheap bounding-box overlap check runs before the exact shape intersection test.
            if (overlaps(candidate, bounds) && candidate.getShape2().getShape().intersects(bounds)) {
              result.add(candidate);
            }
          }
        }
      }

      private double coordinateOf(@Nonnull LineEntry entry) {
        // Normed bounds make the minimum coordinate independent of the line direction.
        return horizontal ? entry.getBounds().getMinY() : entry.getBounds().getMinX();
      }

      private boolean overlaps(@Nonnull LineEntry entry, @Nonnull Rectangle2D bounds) {
        if (horizontal) {
          // The overlap test is strict, but the search area is already expanded, so lines whose
          // end points only touch still overlap.
          return entry.getBounds().getMaxX() > bounds.getMinX() && entry.getBounds().getMinX() < bounds.getMaxX();
        }
        return entry.getBounds().getMaxY() > bounds.getMinY() && entry.getBounds().getMinY() < bounds.getMaxY();
      }
    }
  }
  
  /**
   * Get the orientation of a line shape.
   *
   * @param lineShape The line shape
   * @return the supported orientation
   */
  private static @Nonnull Orientation orientationOf(@Nonnull LineShape lineShape) {
    // The horizontal check comes first. A point would also count as horizontal, but such lines are
    // filtered out earlier by hasExtent.
    if (lineShape.getY1() == lineShape.getY2()) {
      return Orientation.Horizontal;
    }
    if (lineShape.getX1() == lineShape.getX2()) {
      return Orientation.Vertical;
    }
    return Orientation.Other;
  }

  /**
   * Get the search tolerance used by line index lookup of diagonal or irregular lines.
   *
   * @return the search tolerance
   */
  private double getSearchTolerance() {
    // With the defaults, the search tolerance is max(0.95, 0.05) = 0.95.
    return Math.max(toleranceDistance, toleranceLateral);
  }

}
