package com.inet.pdfc.filter.baselinetable.tatr;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.filter.line.LineCombineSorter;
import com.inet.pdfc.generator.model.forms.LineShape;
import com.inet.pdfc.generator.model.text.TextStyle;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.util.ElementSearch;
import com.inet.pdfc.util.ElementSorter;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfc.util.RattleSort;
import com.inet.pdfc.util.Sample;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

@InternalApi
public class TablePropertiesDetector {

  public static final int COLUMN_MIN_WIDTH = 30;

  public static final double WORD_SPACE_RATIO = 1.5d;
  public static final double CONTENT_TO_ROWS_RATIO = 0.2d;

  private double wordSpaceRatio;
  private double contentToRowsRatio;

  public TablePropertiesDetector() {
    this(WORD_SPACE_RATIO, CONTENT_TO_ROWS_RATIO);
  }

  /**
   * @param wordSpaceRatio fraction of the space to add spaces between words.
   * @param contentToRowsRatio the minimum ratio of content to column to assume a row.
   */
  public TablePropertiesDetector(double wordSpaceRatio, double contentToRowsRatio) {
    this.wordSpaceRatio = wordSpaceRatio;
    this.contentToRowsRatio = contentToRowsRatio;
  }

  /**
   * Detect the rows and columns of the given area.
   * This is a very simple table detection that only extracts the rows and columns from the given elements.
   * The returned boundaries are usually between the detected columns and rows.
   * Adjacent elements are detected by some simple rules if various elements are in the same line.
   *
   * @param tableArea the area of the table
   * @param contentSearch the elements
   * @return the detected table layout with the column and row borders
   */
  @Nonnull
  public TableLayout detectRowsAndColumns(@Nonnull Rectangle2D tableArea, @Nonnull ElementSearch<DrawableElement> contentSearch) {
    @Nonnull List<DrawableElement> allElements = contentSearch.getElementsInAreaAsList(tableArea, true);
    Rectangle2D contentArea = LocationUtils.getJoinedBounds(allElements);
    // When the elements have bounds, the table area shrinks to their joined bounds, so all later
    // borders are relative to the content rather than the requested area.
    if (contentArea != null) {
      tableArea = contentArea;
    }
    TableLayout table = new TableLayout(tableArea);

    // The column borders must be set before the loop, because getColumnCount and getColumnArea
    // read them.
    table.columnBounds = this.detectColumnBoundaries(allElements, tableArea).stream().mapToDouble(Double::doubleValue).toArray();
    List<List<DrawableElement>> columns = new ArrayList<>();
    for (int col = 0; col < table.getColumnCount(); col++) {
      Rectangle2D columnArea = table.getColumnArea(col);
      @Nonnull List<DrawableElement> colElements = contentSearch.getElementsInAreaAsList(columnArea, false);

      for (DrawableElement elem : colElements) {
        Rectangle2D normedE = LocationUtils.getNormedBounds(elem);
        if (elem.getType() != ElementType.TextWord || LocationUtils.contains(columnArea, normedE)) {
          continue;
        }

        double spaceWidth = ((WordElement)elem).getStyle().getWsWidthScaled();
        double elemWidth = normedE.getWidth();
        // normedE is reused to hold the part of the word inside the column; elemWidth keeps the
        // width from before the cut.
        Rectangle2D.intersect(columnArea, normedE, normedE);

        // A word that overflows its column by more than one word space makes the layout invalid.
        // This applies when the inner part is the larger one, or the word sticks out past the
        // outer edge of the first or last column. Example: a word 60 wide with 40 inside and a
        // space width of 4 overflows by 20, and 20 < 40.
        if (elemWidth - normedE.getWidth() > spaceWidth &&
            (
                //this means the element is in two columns
                (elemWidth - normedE.getWidth()) < normedE.getWidth() ||
                //if the column is left/right of the main area, it is a result that is outside of the area and so only that column is cut
                (col == 0 && elem.getX() < columnArea.getX()) ||
                (col == table.getColumnCount() - 1 && elem.getBounds().getMaxX() > columnArea.getMaxX())
            )
        ) {
          table.valid = false;
          table.invalidReason = elem.getLabel() + " leaves col ";
          // Only the first offending word is recorded; the column's elements are still added
          // below.
          break;
        }
      }

      columns.add(colElements);
    }

    List<Double> detectedRows = new ArrayList<>();
    double minRowHeight = Double.MAX_VALUE;
    //first we detect the rows by using the text because we expect that a row has some elements in all columns.
    //some rows may be a little bit higher without text so we detect those later again by extracting the lines and drawings
    int rowCount = 0;
    for (List<DrawableElement> colElements : columns) {
      double lastY = -1;
      int rows = 0;
      // This sorts the list taken from contentSearch in place. The row pass needs each column's
      // words in Y order so the Y differences are positive.
      Collections.sort(colElements, ElementSorter.Y_COMPARATOR);
      for (DrawableElement elem : colElements) {
        if (elem.getType() != ElementType.TextWord) {
          continue;
        }
        minRowHeight = Math.min(minRowHeight, Math.abs(elem.getBounds().getHeight()));

        if (lastY < 0) {
          lastY = elem.getY();
          continue;
        }

        double height = elem.getY() - lastY;
        // A Y step larger than the word's own height counts as a new row. Words on the same line,
        // or wrapped lines of the same height, do not count.
        if (height > Math.abs(elem.getBounds().getHeight())) {
          //local row
          detectedRows.add(height);
          rows++;
        }

        lastY = elem.getY();
      }

      // The row count is the largest count found in any single column, not a sum over the columns.
      rowCount = Math.max(rowCount, rows);
    }
    table.rowCount = rowCount;

    // With no step between words there is no row height to work from, so the table is returned as
    // invalid with its single row.
    if (detectedRows.size() <= 0) {
      //no row content
      table.valid = (false);
      return table;
    }

    // Row heights with 1.0 px difference are treated as the same size
    RattleSort<Double> rattleSort = new RattleSort<>(elem -> elem);
    // Heights are grouped with a tolerance of 1.0. For example, 12.0, 12.4 and 12.9 form one
    // sample.
    List<Sample<Double>> samples = rattleSort.sort(detectedRows, 1.0d);
    // The samples are ordered by occurrence count first, and by value descending when counts tie.
    samples.sort(new Comparator() {
      public int compareSamples(Sample<Double> o1, Sample<Double> o2) {
        int res = Integer.compare(o2.getCount(), o1.getCount());
        if (res != 0) {
          return res;
        }
        // tuples are now the same size of detected elements
        return Double.compare(o2.doubleValue(), o1.doubleValue());
      }

      @Override
      public int compare(Object o1, Object o2) {
        return compareSamples((Sample<Double>)o1, (Sample<Double>)o2);
      }
    });

    //now we search the minimum line height for valid row detection. 
    //We search the max values of all items as the ones with the lowest values maybe from rows with some partial text lines.
    double maxRowHeight;
    // With several samples, the smallest of their maxima becomes the threshold. With one sample,
    // the threshold sits just below its minimum, so every step of that size splits a row.
    if (samples.size() > 1) {
      double[] collectedSamples = samples.stream().mapToDouble(Sample::getMax).toArray();
      Arrays.sort(collectedSamples);
      maxRowHeight = collectedSamples[0];
    } else {
      maxRowHeight = samples.get(0).getMin() - 0.1d;
    }

    //search for fully ruled rows in the area
    List<Double> ruledRows = new ArrayList<>();
    // The top and bottom of the table area are always row borders, so rowBounds has at least two
    // entries.
    ruledRows.add(tableArea.getMinY());

    //collect fitting lines
    LineCombineSorter lineCombineSorter = new LineCombineSorter();
    lineCombineSorter.setIgnoreStyles(true);
    lineCombineSorter.setCombineFilledShapes(true);
    // Direction normalisation is switched off here, unlike in the vertical line pass.
    lineCombineSorter.setNormalizeDirection(false);

    List<DrawableElement> lines = lineCombineSorter.sortOrFilterPage(0, allElements.stream().filter(t -> t.getType() == ElementType.LineHorizontal).collect(Collectors.toCollection(ArrayList::new)), false, null);
    allElements.stream().filter(t -> t.getType() == ElementType.TextWord).forEach(elem -> lines.add(elem));

    Collections.sort(lines, ElementSorter.YX_COMPARATOR);
    double lastLine = -1.0d;
    for (DrawableElement elem : lines) {
      if (elem.getType() == ElementType.LineHorizontal) {
        LineShape lineShape = (LineShape)elem;

        // Only horizontal lines whose ends lie within 1.5 of both table edges count as row rules.
        if (Math.abs(lineShape.getBounds().getMinX() - tableArea.getMinX()) < 1.5d &&
            Math.abs(lineShape.getBounds().getMaxX() - tableArea.getMaxX()) < 1.5d) {
          ruledRows.add(lineShape.getY());
          // A ruling line restarts the text gap tracking, so no extra border is put between this
          // rule and the next word.
          lastLine = -1.0d;
        }
      }
      if (elem.getType() != ElementType.TextWord) {
        continue;
      }

      if (lastLine < 0) {
        lastLine = elem.getY();
        continue;
      }

      double height = elem.getY() - lastLine;
      //a gap larger than the row height starts a new row in the middle of the gap
      if (height > maxRowHeight) {
        // The border is placed halfway between the previous word's Y and the top of the current
        // word.
        ruledRows.add(lastLine + (LocationUtils.getMinY(elem.getBounds()) - lastLine) / 2);
      }

      lastLine = elem.getY();
    }

    ruledRows.add(tableArea.getMaxY());

    // This result is not used; the next line repeats the grouping.
    rattleSort.sort(ruledRows, minRowHeight / 3.0d).stream().map((sample) -> sample.doubleValue()).collect(Collectors.toList());

    // Borders closer than a third of the smallest word height are merged into one.
    table.rowBounds = rattleSort.sort(ruledRows, minRowHeight / 3.0d).stream().mapToDouble((sample) -> sample.doubleValue()).toArray();
    return table;
  }

  /**
   * Detect if the given words are adjacent words of the same cell. The gap between the words is compared with the
   * larger word space of both words.
   *
   * @param wElement1 the left word element
   * @param wElement2 the right word element
   * @return true if the gap between the words is smaller than the scaled word space
   */
  private boolean areAdjacentWords(@Nonnull WordElement wElement1, @Nonnull WordElement wElement2) {
    // Words are only adjacent when their Y values are exactly equal; words on different baselines
    // always start a new cell.
    if (wElement1.getY() != wElement2.getY()) {
      return false;
    }

    double wordSpace = 0;
    TextStyle style1 = wElement1.getStyle();
    wordSpace = style1.getWsWidthScaled();
    if (!Double.isNaN(style1.getActualSpaceWidth())) {
      // The measured space width is scaled by the same factor as getWsWidthScaled against
      // getWsWidth. It only raises the word space, never lowers it.
      wordSpace = Math.max(wordSpace, style1.getActualSpaceWidth() * style1.getWsWidthScaled() / style1.getWsWidth());
    }

    TextStyle style2 = wElement2.getStyle();
    //use the larger word space of both words, e.g. text written with a larger font
    wordSpace = Math.max(wordSpace, style2.getWsWidthScaled());
    if (!Double.isNaN(style2.getActualSpaceWidth())) {
      wordSpace = Math.max(wordSpace, style2.getActualSpaceWidth() * style2.getWsWidthScaled() / style2.getWsWidth());
    }
    // The gap may be negative for overlapping words, and those always count as adjacent.
    return wElement2.getX() - wElement1.getBounds().getMaxX() < wordSpace * wordSpaceRatio;
  }

  /**
   * Detect the boundaries (borders) between the columns in the given element list.
   * The list should contains all elements of the given area.
   *
   * @param elements the elements within the table area
   * @param tableArea the area of the table
   * @return a list with the column borders Rectangle2D.getMinX(). This list has min two elements and is sorted from small to large.
   */
  @Nonnull
  private List<@Nonnull Double> detectColumnBoundaries(@Nonnull List<@Nonnull DrawableElement> elements, @Nonnull Rectangle2D tableArea) {
    WordElement wElementBefore = null;
    Rectangle2D lastBounds = null;
    int lines = 0;

    List<EdgeMarker> edgeList = new ArrayList<>();
    double minColumnWidth = COLUMN_MIN_WIDTH;

    for (DrawableElement e : elements) {
      if (e.getType() == ElementType.TextWord) {
        WordElement wElement = (WordElement)e;
        // The minimum column width is 30, or the smallest text height if that is smaller.
        minColumnWidth = Math.min(minColumnWidth, wElement.getStyle().getTextHeight());

        if (wElementBefore == null) {
          wElementBefore = wElement;
          lastBounds = LocationUtils.getNormedBounds(wElement);
          continue;
        }

        // The count relies on the words arriving in reading order; each change of Y counts one
        // more line.
        if (wElementBefore.getY() != wElement.getY()) {
          lines++;
        }
        //now check if the words should be in the same cell
        if (!areAdjacentWords(wElementBefore, wElement) && lastBounds != null) {
          //create new marker and set new start
          edgeList.add(new EdgeMarker(lastBounds.getMinX(), true));
          // Each group of adjacent words adds a START and an END marker at its outer X edges.
          edgeList.add(new EdgeMarker(lastBounds.getMaxX(), false));
          //new column start
          lastBounds = LocationUtils.getNormedBounds(wElement);
        } else {
          lastBounds = LocationUtils.union(LocationUtils.getNormedBounds(wElement), lastBounds);
        }
        wElementBefore = wElement;
        continue;
      }

      if (e.getType() == ElementType.LineHorizontal) {
        // Horizontal lines with a stroke that are not underlines add edges like a cell does.
        if (e.getStrokePaint() != null && !((LineShape)e).isUnderline()) {
          //stroked horizontal lines that are not underlines mark the start and end of a cell
          Rectangle2D normedBounds = e.getBounds();
          //lines that span most of the table width are ignored
          if (normedBounds.getWidth() / tableArea.getWidth() < 0.8d) {
            edgeList.add(new EdgeMarker(normedBounds.getMinX(), true));
            edgeList.add(new EdgeMarker(normedBounds.getMaxX(), false));
          }
        }
      }
    }

    //add full vertical lines
    List<DrawableElement> verticalLines = elements.stream().filter(t -> t.getType() == ElementType.LineVertical).collect(Collectors.toCollection(ArrayList::new));
    if (!verticalLines.isEmpty()) {
      LineCombineSorter combine = new LineCombineSorter();
      combine.setIgnoreStyles(true);
      combine.setCombineFilledShapes(true);
      verticalLines = combine.sortOrFilterPage(0, verticalLines, true, null);
      // Only combined vertical lines inside the area and taller than 66% of it add a marker,
      // flagged fromLine.
      verticalLines.stream().filter(t -> LocationUtils.contains(tableArea, t.getBounds()) &&
          t.getBounds().getHeight() / tableArea.getHeight() > 0.66d).forEach(lShape -> {
            EdgeMarker m = new EdgeMarker(lShape.getX(), true);
            m.fromLine = true;
            edgeList.add(m);
          });
    }

    // Without any word there are no text edges, and the table keeps a single column.
    if (lastBounds != null) {
      edgeList.add(new EdgeMarker(lastBounds.getMinX(), true));
      edgeList.add(new EdgeMarker(lastBounds.getMaxX(), false));
    } else {
      //no markers
      return new ArrayList<>(List.of(tableArea.getMinX(), tableArea.getMaxX()));
    }

    // markers with a distance of up to 0.75 are grouped together
    RattleSort<EdgeMarker> rattleSort = new RattleSort<>(elem -> elem.getPosition());
    List<Sample<EdgeMarker>> samples = rattleSort.sort(edgeList, 0.75d);

    int lastCount = 0;
    // max is the span count that still counts as "few". For example, 20 lines × 0.2 = 4.
    int max = (int)(lines * contentToRowsRatio);

    Segment segment = null;
    List<Segment> segments = new ArrayList<>();
    double lastPos = tableArea.getMinX();

    //this is a special case; this value will be put into the next segment
    double specialCenter = 0.0d;
    //if we have a special column, we need to add this from the beginning
    int specialCount = 0;
    for (Sample<EdgeMarker> s : samples) {
      // A new segment starts unless the running span count is unchanged or stays above max on both
      // sides.
      if (segment == null ||
          !(segment.spanCount == lastCount || //column continues
          //column with content continues
          (segment.spanCount > max && lastCount > max))) {
        segment = new Segment(lastPos, s.doubleValue(), lastCount);
        segments.add(segment);
      } else {
        //update segment
        segment.maxEdge = s.doubleValue();
        segment.spanCount = Math.max(segment.spanCount, lastCount);
      }

      // The count saved at the previous vertical line is restored here and its X becomes this
      // segment's center.
      if (specialCount != 0) {
        segment.centerOverride = specialCenter;
        lastCount = specialCount;
        specialCount = 0;
      }

      //count the starting and ending edges that do not come from lines
      long start = s.getOccurrences().stream().filter(m -> m.start && !m.fromLine).count();
      long end = s.getOccurrences().stream().filter(m -> !m.start && !m.fromLine).count();

      //detect if there is a full vertical line at this position
      boolean specialCase = s.getOccurrences().stream().filter(m -> m.fromLine).findAny().isPresent();
      // curCount is the number of open spans after the ENDs at this position and before the
      // STARTs.
      int curCount = (int)(lastCount - end);
      // Where spans close and reopen at the same X, a narrow gap segment is split off so a border
      // can fall there.
      if (curCount <= max && //count of separated columns is low
          end + curCount > max && //before there are columns with content
          start + curCount > max &&//it is really a three column case

          !specialCase) {
        segment.maxEdge = s.doubleValue();

        segment = new Segment(s.doubleValue(), s.doubleValue(), curCount);
        segments.add(segment);

        //add new
        segment = new Segment(s.doubleValue(), s.doubleValue(), (int)(curCount + start));
        segments.add(segment);
      }
      lastCount = (int)(curCount + start);

      //we have a special case
      if (specialCase) {
        //reset last count and write the count to the next segment
        specialCount = lastCount;
        specialCenter = s.doubleValue();
        //we use the special count for anything filled until here; no extra columns are needed
        lastCount = 0;
      }

      lastPos = s.doubleValue();
    }
    // A final segment closes the list at the right table edge.
    segments.add(new Segment(lastPos, tableArea.getMaxX(), lastCount));

    //now find the centers
    List<Double> columnBounds = new ArrayList<>();
    columnBounds.add(tableArea.getMinX());
    // The first and last segments are never centers; they only act as neighbours.
    for (int i = 1; i < segments.size() - 1; i++) {
      //decide to skip the column or add the center depending on the segments
      Segment left = segments.get(i - 1);
      Segment current = segments.get(i);
      Segment right = segments.get(i + 1);

      //a segment becomes a column border if its span count is small enough
      //and both neighbors have the same or a higher span count
      if (current.spanCount <= max && left.spanCount >= current.spanCount && right.spanCount >= current.spanCount) {
        if (!columnBounds.isEmpty()) {
          //if last center is nearer the current center, ignore current
          Double last = columnBounds.get(columnBounds.size() - 1);
          // A center closer than minColumnWidth to the previous border is skipped.
          if (current.getCenter() - last < minColumnWidth) {
            //ignore current, take previous
            continue;
          }
        }
        columnBounds.add(current.getCenter());
      }
    }

    //check missing last column content
    if (columnBounds.get(columnBounds.size() - 1) < tableArea.getMaxX() - 1.5) {
      columnBounds.add(tableArea.getMaxX());
    }

    return columnBounds;
  }

  /**
   * Container for the columns and the rows
   */
  public static class TableLayout {

    private int rowCount;
    @Nonnull
    private double[] rowBounds;
    @Nonnull
    private double[] columnBounds;
    private boolean valid;
    private String invalidReason = "";

    public TableLayout(@Nonnull Rectangle2D tableArea) {
      // start with a single row and a single column covering the whole area
      rowBounds = new double[]{tableArea.getMinY(), tableArea.getMaxY()};
      columnBounds = new double[]{tableArea.getMinX(), tableArea.getMaxX()};
    }

    /**
     * Get the number of rows.
     *
     * @return the number of rows
     */
    public int getRowCount() {
      return rowCount;
    }

    /**
     * Get the number of columns.
     *
     * @return the number of column
     */
    public int getColumnCount() {
      return columnBounds.length - 1;
    }

    /**
     * Get the column bounds.
     *
     * @return the column bounds
     */
    @Nonnull
    public double[] getColumnBounds() {
      return columnBounds;
    }

    /**
     * Get the row bounds.
     *
     * @return the row bounds
     */
    @Nonnull
    public double[] getRowBounds() {
      return rowBounds;
    }

    /**
     * Get the area of the column.
     * @param column the column index
     * @return the area of the column.
     */
    public Rectangle2D getColumnArea(int column) {
      // A column area always spans from the first to the last row bound.
      return new Rectangle2D.Double(columnBounds[column], rowBounds[0], columnBounds[column + 1] - columnBounds[column], rowBounds[rowBounds.length - 1] - rowBounds[0]);
    }
  }

  //class holds the point and some information over the object
  static class EdgeMarker implements Comparable {

    private double position;
    boolean start = false;
    boolean fromLine = false;

    public EdgeMarker(double position, boolean start) {
      this.position = position;
      this.start = start;
    }

    /**
     * At equal positions END markers sort before START markers.
     */
    public int compareEdge(@Nonnull EdgeMarker o) {
      int res = Double.compare(position, o.position);
      if (res != 0) {
        return res;
      }
      return Boolean.compare(start, o.start);
    }

    @Override
    @Nonnull
    public String toString() {
      return position + " " + (start ? "START" : "END");
    }

    public double getPosition() {
      return position;
    }

    @Override
    public int compareTo(@Nonnull Object o) {
      return compareEdge((EdgeMarker)o);
    }
  }

  //segment between columns to detect the real cell borders
  static class Segment {

    private double minEdge;
    private double maxEdge;
    private double centerOverride = Double.NaN;
    int spanCount;

    public Segment(double minEdge, double maxEdge, int spanCount) {
      this.minEdge = minEdge;
      this.maxEdge = maxEdge;
      this.spanCount = spanCount;
    }

    @Nonnull
    public Double getCenter() {
      // A vertical line's X replaces the computed midpoint when set.
      return Double.isNaN(centerOverride) ? ((maxEdge + minEdge) / 2.0d) : centerOverride;
    }
  }
}
