package com.inet.report.renderer.xls;

import com.inet.report.AbstractFontElement;
import com.inet.report.AbstractLineElement;
import com.inet.report.BaseUtils;
import com.inet.report.Box;
import com.inet.report.CellBase;
import com.inet.report.CrossTab;
import com.inet.report.Element;
import com.inet.report.Line;
import com.inet.report.Paragraph;
import com.inet.report.Text;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Row calculator implementation.
 * <ol>
 * <li> Add elements
 * <li> Calc row grid
 * <li> Determine rows for each element
 * </ol>
 */
public class RowLayoutCalculator implements XlsTextLayout {

    /**
     * This is the only mode the code compares against, and any other value changes text and field
     * handling in computeBreakPoints.
     */
    private static final String DEFAULT_CELL_DISTRIBUTION = "staticlayout";

    /**
     * This is the share of a cursor's next height added to its top when deciding whether a lower
     * cursor starts a new row.
     */
    private static final float TOP_THRESHOLD = 0.3f;

    /**
     * This is the share of the previous height used instead when a cursor has no next height.
     */
    private static final float BOTTOM_THRESHOLD = 0.3f;

    /**
     * This is the Y2 value for lines and boxes that reach the section bottom.
     */
    public static final int BOTTOM_OF_SECTION = Integer.MAX_VALUE;

    /**
     * Twips
     */
    final static int ACCURACY_TWIPS = 10;

    /**
     * List of elements, must be positioned in rows.
     */
    private List<Element> elements = new ArrayList<Element>();

    /**
     * The row heights.
     */
    private int[] rowHeights;

    /**
     * The cell distribution mode.
     */
    private final String distribution;

    /**
     * The top threshold.
     */
    private final float topThreshold;

    /**
     * The bottom threshold.
     */
    private final float bottomThreshold;

    /**
     * The comparator for sorting the cursor.
     */
    private PositionComparator positionComparator = new PositionComparator();

    /**
     * Is the height set, already?
     */
    private boolean defaultHeightSet;

    /**
     * The unit height.
     */
    private int rowHeightUnit;

    private List<Element> bottomLines;

    /**
     * These are types 42, 46, 48 and 68, placed by position alone after the grid is built.
     */
    private List<Element> specialElements;

    /**
     * The constructor.
     */
    public RowLayoutCalculator() {
        this(DEFAULT_CELL_DISTRIBUTION, TOP_THRESHOLD, BOTTOM_THRESHOLD);
    }

    /**
     * The constructor
     * 
     * @param topThreshold the delta from the top of the elements, that are at the top of the row, that control the
     *            vertical location of the row.
     * @param bottomThreshold the delta from the bottom of the elements, that are at the bottom of the row, that control
     *            the vertical location of the row
     */
    public RowLayoutCalculator(float topThreshold, float bottomThreshold) {
        this(DEFAULT_CELL_DISTRIBUTION, topThreshold, bottomThreshold);
    }

    /**
     * The constructor.
     * 
     * @param distribution The cell distribution mode
     * @param topThreshold The delta from the top of the elements, that are at the top of the row, that control the
     *            vertical location of the row.
     * @param bottomThreshold the delta from the bottom of the elements, that are at the bottom of the row, that control
     *            the vertical location of the row
     */
    public RowLayoutCalculator(String distribution, float topThreshold, float bottomThreshold) {
        this.distribution = distribution;
        this.topThreshold = topThreshold;
        this.bottomThreshold = bottomThreshold;
    }

    /**
     * @see com.inet.report.renderer.xls.XlsTextLayout#layout(Element)
     */
    @Override
    public void layout(Element el) {
        if (el == null) {
            return; // skip not definied objects;
        }
        switch (el.getType()) {

        case 37: // line
        case 38: // box
            // Lines and boxes whose Y2 is BOTTOM_OF_SECTION are set aside in bottomLines, so
            // calculate gives them no rows.
            if (((AbstractLineElement) el).getY2() == BOTTOM_OF_SECTION) {
                if (bottomLines == null) {
                    bottomLines = new ArrayList<Element>();
                }
                bottomLines.add(el);
                return;
            }
            break;

        case 42:
        case 46:
        case 48:
        case 68:
            // Special cases wit not default processing, we opt here a specification to the respective preprocessing
            if (specialElements == null) {
                specialElements = new ArrayList<Element>();
            }
            specialElements.add(el);
            return;
        }

        // All other types, crosstabs included, get break points in calculate.
        elements.add(el);
    }

    /**
     * The calculator.
     */
    @Override
    public void calculate() {

        // The list of all row slices.
        List<RowSlice> slices = null;

        // The number of elements.
        int num = elements.size();
        if (num != 0) {
            // The list of row cursors.
            List<RowCursor> cursors = new ArrayList<RowCursor>();
            // slices stays null when there are no grid elements, and special elements are then
            // placed on fallbackRowHeight rows alone.
            slices = new ArrayList<RowSlice>();
            // Initialize current row cursor for each field, i.e. the first
            // field position.
            for (int i = 0; i < num; i++) {
                // computeBreakPoints has to run before setCustomData. For a crosstab it reads the
                // grid and glue pair that layoutRows stored as custom data, and the new
                // ElementGroup then replaces that pair.
                Element el = elements.get(i);
                // The score points.
                int[] positions = computeBreakPoints(el);
                // initialize the row struktureInfo
                el.setCustomData(new ElementGroup());
                // Each field has his line postion-cursor
                cursors.add(new RowCursor(el, positions));
            }
            // The process steps.
            while (processStep(cursors, slices)) {
                // ignore
            }
            // Fills the row heights.
            fillRowHeights(slices);
        }
        // process speciel re-organized Elements
        if (specialElements != null) {
            for (int i = 0; i < specialElements.size(); i++) {
                assignCellData(specialElements.get(i), slices);
            }
        }
    }

    /*
     * @see com.inet.report.renderer.xls.XlsTextLayout#getRowFor(com.inet.report.Element)
     */
    @Override
    public int getRowFor(Element el) {
        // check after a table, or subreport result is calc, and the first row must be returned.
        if (el.getCustomData() != null) {
            // Groups without row slices give their left index, which assignCellData sets to the
            // start row. Other groups give the index of their first slice.
            if (((ElementGroup) el.getCustomData()).getElements() == null
                || ((ElementGroup) el.getCustomData()).getElements().size() == 0) {
                return ((ElementGroup) el.getCustomData()).getLeftIndex();
            } else {
                return ((ElementGroup) el.getCustomData()).getElements().get(0).getIndex();
            }
        } else {
            return -1;
        }
    }

    /**
     * Methode return the number of section rows
     * 
     * @return number of section rows
     */
    public int getRowCount() {
        return rowHeights != null ? rowHeights.length : 0;
    }

    /**
     * Returns the row height for the row specified by the given index.
     * 
     * @param index The row index
     * @return The row height
     */
    @Override
    public int getRowHeight(int index) {

        int num = rowHeights != null ? rowHeights.length : 0;
        // Any index before calculate has produced rows is out of range and throws.
        if (index >= 0 && index < num) {
            return rowHeights[index];
        } else {
            throw new IllegalArgumentException("index must lay between 0 and " + (num - 1));
        }
    }

    /**
     * Calculates the break points for the given element.
     * 
     * @param el The word processor element
     * @return The array of break points
     */
    private int[] computeBreakPoints(Element el) {
        int[] positions = null;
        int offset = 0;
        switch (el.getType()) {
        case 35: // text
            Text txt = (Text) el;
            int num = txt.getParagraphCount();
            // positions[0] is the absolute top, followed by one line height per paragraph.
            positions = new int[num + 1];
            positions[0] = el.getY(); // upper border
            for (int i = 0; i < num; i++) {
                Paragraph p = txt.getParagraph(i);
                int num2 = p.getPartCount();
                for (int j = 0; j < num2; j++) {
                    AbstractFontElement afe = (AbstractFontElement) p.getPart(j);
                    positions[i + 1] = getLineHeight(afe);
                    offset += positions[i + 1];
                    afe.setX(el.getX());
                    afe.setY(el.getY() + offset);
                    // Static layout counts only the first part of each paragraph. Otherwise every
                    // part adds to the offset and the last part's height is kept. Each part is
                    // moved to the element's x and to its y plus the heights up to and including
                    // its own.
                    if (DEFAULT_CELL_DISTRIBUTION.equals(distribution)) {
                        break;
                    }
                }
            }
            break;
        case 36: // field
            // Outside static layout a field gets no break points.
            if (DEFAULT_CELL_DISTRIBUTION.equals(distribution)) {
                positions = new int[2];
                AbstractFontElement afe = (AbstractFontElement) el;
                positions[0] = el.getY(); // upperBorder
                positions[1] = getLineHeight(afe);
            }
            break;
        case 37: // line
            Line line = (Line) el;
            int r = line.getY2() - line.getY();
            // A line rising more than ACCURACY_TWIPS spans rows from its upper end. A near-flat
            // but wide line gets a single position, so it stays in one row, and a short near-flat
            // line gets none.
            if (Math.abs(r) > ACCURACY_TWIPS) {
                positions = new int[2];
                positions[1] = Math.abs(r);
                if (r > 0) {
                    positions[0] = line.getY();
                } else {
                    positions[0] = line.getY2();
                }
            } else {
                // Verhindert, dass die Linie auf mehrere Zeilen aufgeteilt wird,
                // auch, wenn die Position ungnauigkeiten aufweist.
                if (Math.abs(line.getX2() - line.getX()) > ACCURACY_TWIPS) {
                    positions = new int[1];
                    positions[0] = line.getY();
                }
            }
            break;
        case 38: // box
            Box box = (Box) el;
            positions = new int[2];
            positions[0] = box.getY();
            positions[1] = box.getHeight();
            break;
        case 49: // crosstab
            positions = computeCrossTabHeights((CrossTab) el);
            break;
        default:
            break;
        }
        return positions;

    }

    /**
     * Adds fictive row slices and fill up the row height array.
     * 
     * @param slices The row slice list
     */
    private void fillRowHeights(List<RowSlice> slices) {

        if (slices == null) {
            return;
        }
        // Fills gaps between two slices with fictive slices.
        for (int i = slices.size() - 2; i >= 0; i--) {
            RowSlice slice1 = slices.get(i);
            RowSlice slice2 = slices.get(i + 1);
            int height = Math.max(slice1.getHeight(), slice2.getHeight());
            int num = height != 0 ? (slice2.getY() - slice1.getY()) / height - 1 : 0;
            int delta = 0;
            for (int j = 0; j < num; j++) {
                delta += height;
                slices.add(i + j + 1, new RowSlice(slice1.getY() + delta, height));
            }
        }

        RowSlice slice = slices.get(0);
        if (slice != null) {
            int num = 0;
            // Leading rows of rowHeightUnit fill the space from 0 to the first slice, and a unit
            // of -1 or 0 adds none. Example: a first slice at 1000 with a unit of 240 adds rows at
            // 0, 240, 480 and 720.
            if (rowHeightUnit != -1 && rowHeightUnit != 0) {
                num = slice.getY() / rowHeightUnit;
            }
            for (int i = 0; i < num; i++) {
                slices.add(i, new RowSlice(rowHeightUnit * i, rowHeightUnit));
            }
        }

        // n slices give n - 1 heights, each the distance to the next slice, so the last slice
        // closes the grid without a height of its own.
        int len = slices.size();
        int num = len > 0 ? len - 1 : 0;
        rowHeights = new int[num];
        RowSlice slice1 = len > 0 ? slices.get(0) : null;
        for (int i = 0; i < num; i++) {
            RowSlice slice2 = slices.get(i + 1);
            if (slice1 != null) {
                rowHeights[i] = slice2.getY() - slice1.getY();
            }
            slice1 = slice2;
        }
        // add row index
        for (int i = 0; i < len; i++) {
            // Indices are set only after all insertions, so they equal list positions, which is
            // what locateRow returns as row numbers.
            slices.get(i).setIndex(i);
        }
    }

    /**
     * Returns the row indices for the given element.
     * 
     * @param el The word processor element
     * @return The array of row indices
     */
    private int[] getRowIndices(Element el) {
        List<RowSlice> elList = ((ElementGroup) el.getCustomData()).getElements();
        int[] indices = new int[elList.size()];
        for (int i = 0; i < indices.length; i++) {
            RowSlice slice = elList.get(i);
            indices[i] = slice.getIndex();
        }
        return indices;
    }

    /**
     * Calculates minimal row height.
     * 
     * @param el The word processor element
     * @return row height
     */
    private int getLineHeight(AbstractFontElement el) {
        String sampleText = "M"; //$NON-NLS-1$
        String fontName = el.getFontName();
        int fontSize = el.getFontSize();
        int fontStyle = el.getFontStyle();
        FontRenderContext frc = new FontRenderContext(null, false, false);
        // Example: a line metrics height of 13.8 points gives 276 twips, with the fraction
        // truncated.
        Font font = new Font(fontName, fontStyle, fontSize);
        // height in points * 20 -> twips
        return (int) (font.getLineMetrics(sampleText, frc).getHeight() * 20);
    }

    /**
     * The position comparator.
     */
    class PositionComparator implements Comparator<RowCursor> {

        /**
         * Compares the y coordinates.
         * 
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        @Override
        public int compare(RowCursor c1, RowCursor c2) {
            // Equal tops compare as 0, and Collections.sort is stable, so such cursors keep their
            // element order.
            if (c1.getTop() < c2.getTop()) {
                return -1;
            } else if (c1.getTop() > c2.getTop()) {
                return 1;
            }
            return 0;
        }

    }

    /**
     * Finds the next break index.
     * 
     * @param cursors The sorted list of active cursors
     * @return the index up to which the cursors belong to the next row, or -1 if no cursor has further items
     */
    private int findBreakIndex(List<RowCursor> cursors) {

        // The count.
        int count = 0;

        int prevHeight = 0;
        // The minimum y value
        int min = -1;
        for (int i = 0; i < cursors.size(); i++) {
            RowCursor cursor = cursors.get(i);
            if (cursor.hasMore()) {
                count++;
                int y = cursor.getTop();
                prevHeight = cursor.getNextHeight();
                int tmp = y;
                if (prevHeight != -1) {
                    tmp += (int) (topThreshold * prevHeight);
                } else {
                    int prevHeight2 = cursor.getPreviousHeight();
                    if (prevHeight2 != -1) {
                        tmp += (int) (bottomThreshold * prevHeight2);
                    }
                }
                // Cursors arrive sorted by top. min holds the smallest top plus threshold share
                // seen so far. The first cursor whose top exceeds min starts the next row, so
                // cursors [0, i) form this row. Example: with 0.3 and a first cursor at 1000 with
                // next height 240, min is 1072; a cursor at 1050 joins the row and one at 1100
                // breaks it.
                if (y > min) {
                    if (min != -1) {
                        // Set default height if desired.
                        if (!defaultHeightSet) {
                            // The unit is taken only once per instance, from the last cursor
                            // inspected on the first call. It later sizes the leading rows in
                            // fillRowHeights, and it is -1 if that cursor has no next height.
                            defaultHeightSet = true;
                            rowHeightUnit = prevHeight;
                        }
                        return i;
                    } else {
                        min = tmp;
                    }
                } else if (tmp < min) {
                    min = tmp;
                }
            }
        }
        if (count > 0) {
            if (!defaultHeightSet) {
                defaultHeightSet = true;
                rowHeightUnit = prevHeight;
            }
            return cursors.size();
        } else {
            return -1;
        }
    }

    /**
     * Finds the minimal height, if the default cell distribution mode is set.
     * 
     * @param cursors The list of cursor objects
     * @param length Only the first {@code length} items are taken into account
     * @return minimal height
     */
    private int findMinDefault(List<RowCursor> cursors, int length) {
        // Finds minimal default height.
        int dflt = -1;
        for (int i = 0; i < length; i++) {
            RowCursor cursor = cursors.get(i);
            if (cursor.hasMore()) {
                int height = cursor.getNextHeight();
                // A cursor without a next height falls back to its previous one. Once a zero has
                // been taken, later cursors are compared by their previous height, and -1 means no
                // height was found.
                if (height == -1 || dflt == 0) {
                    height = cursor.getPreviousHeight();
                }
                if (height != -1 && (dflt == -1 || height < dflt)) {
                    dflt = height;
                }
            }
        }
        return dflt;
    }

    /**
     * Ermittelt den BasisWert.
     * 
     * @param cursors die Liste von Linie
     * @param index Index Wert fuer Ermittelung der in Frage kommende Eintr?ge
     * @param changeModel <code>true</code> for the smallest bottom value, <code>false</code> for the largest
     * @return Basis Wert
     * @throws IllegalStateException if no cursor has further items
     */
    private int findBaseline(List<RowCursor> cursors, int index, boolean changeModel) {
        // Sets the base position
        int baseIndex = -1;
        int lastLineBaseIndex = -1;
        // Calculates minimal y position.
        for (int i = 0; i < index; i++) {
            RowCursor cursor = cursors.get(i);
            if (cursor.hasMore()) {
                if (!cursor.isFirst() && (lastLineBaseIndex < cursor.getBottom())) {
                    lastLineBaseIndex = cursor.getBottom();
                }

                if (baseIndex == -1) {
                    baseIndex = cursor.getBottom();
                } else {
                    if (changeModel) {
                        if (baseIndex > cursor.getBottom()) {
                            baseIndex = cursor.getBottom();
                        }
                    } else {
                        if (baseIndex < cursor.getBottom()) {
                            baseIndex = cursor.getBottom();
                        }
                    }
                }
            }
        }
        // This throws when none of the first index cursors has items left.
        if (baseIndex == -1) {
            throw new IllegalStateException("invalid base position");
        }
        // The baseline never lies above the largest bottom of a cursor past its first item.
        // Example: first-item bottoms 1240 and 1300 plus a continuing bottom of 1280 give 1280
        // rather than 1240.
        if (baseIndex < lastLineBaseIndex) {
            // correction if an element at the first line may to long for an normal line length
            baseIndex = lastLineBaseIndex;
        }
        return baseIndex;
    }

    /**
     * Setzt die Conter von Linie zum N?chsten Eintrag und setzt den Versatzt (Offset) auf die Basis Linie
     * 
     * @param cursors die Liste von Linie
     * @param changCurserIndex Index ab bis zu dem jeden Linie erh?ht wird
     * @param lineOfset ermittelte BasisWert
     */
    private void applyOffset(List<RowCursor> cursors, int changCurserIndex, int lineOfset) {
        for (int i = 0; i < changCurserIndex; i++) {
            RowCursor cursor = cursors.get(i);
            if (cursor.hasMore()) {
                // Cursors that still have items after advancing get this row's baseline as their
                // offset.
                cursor.next();
                if (cursor.hasMore()) {
                    cursor.setOffset(lineOfset);
                }
            }
        }
    }

    /**
     * Returns the sorted list of active cursors.
     * 
     * @param cursors The full list
     * @return The sorted list of active cursors
     */
    private List<RowCursor> sortedActiveItems(List<RowCursor> cursors) {
        List<RowCursor> sortedCursors = new ArrayList<RowCursor>();
        for (int i = 0; i < cursors.size(); i++) {
            RowCursor item = cursors.get(i);
            if (item.hasMore()) {
                sortedCursors.add(item);
            }
        }
        Collections.sort(sortedCursors, positionComparator);
        return sortedCursors;
    }

    /**
     * Adds a row slice to the list of slices.
     * 
     * @param y The y coordinate
     * @param height The row height
     * @param cursors The list of cursors
     * @param length The length over which the row slice is taken
     * @param slices The contains all row slices
     */
    private void addRowBoundary(int y, int height, List<RowCursor> cursors, int length, List<RowSlice> slices) {
        // The new slice.
        RowSlice slice = new RowSlice(y, height);
        // Add the slice
        slices.add(slice);
        for (int i = 0; i < length; i++) {
            // initialize the row structureInfo
            ElementGroup rowInfo = ((ElementGroup) cursors.get(i).getElement().getCustomData());
            // add the Member of this ElementGroup
            rowInfo.addElement(slice);
        }
    }

    /**
     * Processes a single translation step.
     * 
     * @param cursors The row cursor list
     * @param slices The row slice list
     * @return if the translation was successful
     */
    private boolean processStep(List<RowCursor> cursors, List<RowSlice> slices) {
        // The sorted list of cursors that have further items.
        List<RowCursor> sortedCursors = sortedActiveItems(cursors);
        // Get the break index
        int index = findBreakIndex(sortedCursors);
        // -1 means every cursor is exhausted, which ends the loop in calculate. The height,
        // baseline and slice are read before applyOffset advances the cursors, so applyOffset must
        // stay last.
        if (index == -1) {
            return false;
        }
        // The default height.
        int dflt = findMinDefault(sortedCursors, index);
        // Finds the base line (minimal y offset).
        int baseLine = findBaseline(sortedCursors, index, true);
        // Adds a row slice to the slice list.
        addRowBoundary(baseLine, dflt, sortedCursors, index, slices);
        // Applies the offset.
        applyOffset(sortedCursors, index, baseLine);
        return true;
    }

    /**
     * Assigns row data to the cell structur element.
     * 
     * @param element The report element.
     * @param slices The row slice list
     */
    private void assignCellData(Element element, List<RowSlice> slices) {
        int[] startInfo = locateRow(element.getY(), slices);
        // The end is measured from startInfo[0], which is the first slice's y when the element
        // starts above it.
        int[] endInfo = locateRow(startInfo[0] + element.getHeight(), slices);

        // initialize the row struktureInfo
        if (element.getCustomData() == null) {
            // Existing custom data is kept. The start row and offset go to the left and right
            // index, and the end row and offset go to the top and bottom index.
            ElementGroup rowInfo = new ElementGroup();
            rowInfo.setLeftIndex(startInfo[1]);
            rowInfo.setRightIndex(startInfo[2]);
            rowInfo.setTopIndex(endInfo[1]);
            rowInfo.setBottomIndex(endInfo[2]);
            element.setCustomData(rowInfo);
        }
    }

    /**
     * This is the height in twips of fictive rows past the last slice, and it must be positive or
     * locateRow throws.
     */
    private int fallbackRowHeight = 255;

    /**
     * Determines for the given y coordinate the index of the corresponding row. If the row is a fictive one, the
     * size of the fictive row part is returned. The fictive row size is the y coordinate minus the y
     * position of the fictive row.
     * 
     * @param top The y coordinate
     * @param slices The list of all row slices
     * @return the y coordinate, the row index and the offset within the row
     */
    private int[] locateRow(int top, List<RowSlice> slices) {
        // The result holds the y used, the row index and the offset of top within that row.
        int[] result = new int[3];
        result[0] = top;
        boolean found = false;
        int i = 0;
        int lastTop = 0;

        if (slices != null) {
            for (; i < slices.size(); i++) {
                RowSlice slice = slices.get(i);
                int y = slice.getY();
                // The row is the last slice starting at or above top. A top above the first slice
                // snaps to that slice with row 0 and offset 0.
                if (top < y) {
                    found = true;
                    if (i == 0) {
                        result[0] = y;
                        result[1] = 0;
                        result[2] = 0;
                    } else {
                        result[1] = i - 1;
                        result[2] = top - lastTop;
                    }
                    break;
                }
                lastTop = y;
            }
        }
        // add new fictive row
        if (!found) {
            // Here top lies at or below the last slice, or there are no slices, so rows of
            // fallbackRowHeight are stacked after the last slice. Example: a last slice at 2000
            // with index 5 and a top of 2600 give row 7 with offset 90.
            if (!found && i != 0) {
                i--;
            }
            // add fictive row
            if (fallbackRowHeight <= 0) {
                throw new IllegalStateException("defalt row height notdefrined");
            }
            int newTop = lastTop + fallbackRowHeight;
            while (top >= newTop) {
                i++;
                lastTop = newTop;
                newTop += fallbackRowHeight;
            }
            result[1] = i;
            result[2] = top - lastTop;
        }
        return result;
    }

    /**
     * Special treatment of CrossTabs. Stores the cell grid and the row positions as custom data of the element and
     * adds the element to the layout.
     * 
     * @param el the CrossTab element
     * @param grid the cell grid
     * @param glue the row positions
     */
    public void layoutRows(Element el, CellBase[][] grid, int[] glue) {
        // calculate reads this pair back for the crosstab's break points, so a crosstab must come
        // through here rather than through layout alone.
        el.setCustomData(new Object[] { grid, glue });
        layout(el);
    }

    /**
     * heights[0] is glue[0] itself, because prev starts at 0. Header rows take glue differences.
     * Each later grid row is split evenly into valueRowCount lines, and the division remainder is
     * dropped. Example: glue {100, 400, 900, 1300} with headerRow 1, valueRowCount 2 and last 3
     * gives {100, 300, 250, 250, 200, 200}. This expects the custom data set by layoutRows and at
     * least one field in cell 0.
     */
    private int[] computeCrossTabHeights(CrossTab crossTab) {
        Object[] customData = (Object[]) crossTab.getCustomData();
        CellBase[][] grid = (CellBase[][]) customData[0];
        int[] glue = (int[]) customData[1];

        int last = grid.length - 1;
        int headerRow = grid[0][0].getRowSpan();
        int valueRowCount = crossTab.getCell(0).getFieldElementCount();
        int[] heights = new int[headerRow + (last - headerRow) * valueRowCount + 1];

        int prev = 0;
        int index = 0;
        for (int tableIndex = 0; tableIndex < headerRow + 1; tableIndex++) {
            heights[tableIndex] = glue[tableIndex] - prev;
            prev = glue[tableIndex];
            index++;
        }
        for (int vRow = index; vRow <= last; vRow++) {
            int delta = (glue[vRow] - prev) / valueRowCount;
            for (int i = 0; i < valueRowCount; i++) {
                heights[index++] = delta;
            }
            prev = glue[vRow];
        }
        return heights;
    }

    public void logRowIndices() {
        for (Element el : elements) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("Element: " + el.getX() + "," + el.getY());
            }
            // This needs calculate to have run, since the custom data is read as an ElementGroup.
            // Indices are computed even when debug output is off.
            int[] indices = getRowIndices(el);
            for (int i = 0; i < indices.length; i++) {
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug("index[" + i + "]= " + indices[i]);
                }
            }
        }
    }

    private int currentRow = 0;

    /**
     * Setter for currentRow.
     *
     * @param currentRow the currentRow to set
     */
    public void setCurrentRow(int currentRow) {
        this.currentRow = currentRow;
    }

    /**
     * Getter for currentRow.
     *
     * @return the currentRow
     */
    public int getCurrentRow() {
        return currentRow;
    }

}
