/*
 * ElementCluster lazily builds a uniform grid over the combined bounds of the given elements and
 * answers area queries from it. Each public method first calls ensureInitialized, which runs once,
 * since a non-null bounds marks the work as done. That step caches each element's normed bounds in
 * elementBounds, grows bounds to cover everything, and sizes the grid so each cell holds roughly
 * elementsPerNode elements. It then drops every element into each cell its rectangles touch.
 * getElementsInArea gathers candidates from the cells under the request, removes duplicates and
 * keeps only those that really intersect the area.
 */
package com.inet.pdfc.util;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.model.AdditionalBoundsInfo;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.HasAdditionalBounds;
import com.inet.pdfc.model.ShapeElement;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Object that calculates a cluster for a list of elements
 */
@InternalApi
public class ElementCluster {

    /**
     * Target number of elements per grid cell; the element count divided by this gives the number
     * of cells to aim for.
     */
    public static final int DEFAULT_ELEMENTS_PER_NODE = 25;

    private int elementsPerNode = DEFAULT_ELEMENTS_PER_NODE;

    private List<DrawableElement> elements;
    private Rectangle2D           bounds;
    /**
     * Grid indexed as [row y][column x]; it stays null until built and also stays null for an
     * empty element list.
     */
    private GridCell[][]          cells;

    /**
     * Normed bounds per element, filled at build time and extended later by getBounds for elements
     * that were not in the list.
     */
    private Map<DrawableElement, Rectangle2D> elementBounds;
    private boolean                           skipBogusElements;
    private boolean                           includeAdditionalBounds;

    /**
     * @param elements the elements that should be processed
     * @param skipBogusElements true if bogus elements should be removed
     */
    public ElementCluster(List<DrawableElement> elements, boolean skipBogusElements) {
        this(elements, skipBogusElements, false);
    }

    /**
     * @param elements the elements that should be processed
     * @param skipBogusElements true if bogus elements should be removed
     * @param includeAdditionalBounds true if the additional bounds in HasAdditionalBounds should be included
     */
    public ElementCluster(List<DrawableElement> elements, boolean skipBogusElements, boolean includeAdditionalBounds) {
        this.elements = elements;
        this.skipBogusElements = skipBogusElements;
        this.includeAdditionalBounds = includeAdditionalBounds;
    }

    /**
     * Makes sure the cluster is calculated
     */
    private void ensureInitialized() {
        // The grid is built once from the list held at construction; later changes to that list
        // are not picked up.
        if (bounds != null) {
            return;
        }

        // For an empty list, bounds become an empty rectangle and elementBounds an empty map, but
        // cells stay null. Callers must check cells before using them.
        if (elements.size() == 0) {
            bounds = new Rectangle2D.Double();
            elementBounds = new HashMap<>();
            return;
        }

        // Collectors.toMap throws IllegalStateException if two elements are equal, so the list
        // must not hold duplicates.
        elementBounds = elements.stream().collect(Collectors.toMap(Function.identity(), LocationUtils::getNormedBounds));

        bounds = elementBounds.get(elements.get(0)).getBounds2D();

        elements.forEach(e -> {
            // union writes into its third argument, so bounds grows in place to the union of all
            // element bounds.
            Rectangle2D.union(elementBounds.get(e), bounds, bounds);
        });

        // Widening the extent by the additional rectangles keeps their start indices in addToCells
        // inside the grid.
        if (includeAdditionalBounds) {
            for (DrawableElement e : elements) {
                if (e instanceof HasAdditionalBounds && ((HasAdditionalBounds)e).hasAdditionalBounds()) {
                    ((HasAdditionalBounds)e).getAdditionalBounds().forEach(a -> {
                        Rectangle2D.union(a.getBounds(), bounds, bounds);
                    });
                }
            }

        }

        // A zero width or height gives no usable aspect ratio, so the else branch uses one cell
        // instead.
        if (bounds.getHeight() != 0 && bounds.getWidth() != 0) {
            final double ratio = bounds.getHeight() / bounds.getWidth();

            // Example: 120 elements with 25 per node give ceil(4.8) = 5 cells.
            int cellCount = (int)Math.ceil((double)elements.size() / elementsPerNode);

            // Continuing the example, a 600 x 300 extent has ratio 0.5, so xCount = ceil(sqrt(10))
            // = 4 and yCount = ceil(3.16 * 0.5) = 2: eight cells of 150 x 150, close to square.
            int xCount = (int)Math.ceil(Math.sqrt((double)cellCount / ratio));
            int yCount = (int)Math.ceil(Math.sqrt((double)cellCount / ratio) * ratio);

            final double cellWidth = bounds.getWidth() / xCount;
            final double cellHeight = bounds.getHeight() / yCount;

            final double baseX = bounds.getX();
            final double baseY = bounds.getY();

            // Rows are created first, so every access reads cells[y][x].
            cells = new GridCell[yCount][];

            for (int y = 0; y < yCount; y++) {
                cells[y] = new GridCell[xCount];
                for (int x = 0; x < xCount; x++) {
                    Rectangle2D.Double cellBounds = new Rectangle2D.Double(baseX + cellWidth * x, baseY + cellHeight * y, cellWidth, cellHeight);
                    cells[y][x] = new GridCell(cellBounds);
                }
            }

            for (DrawableElement e : elements) {

                // Skipped elements still count toward bounds and elementBounds, but as they never
                // reach a cell, queries cannot return them.
                if (skipBogusElements && isBogusElement(e)) {
                    continue;
                }

                // An element is added to every cell its rectangle touches, so one element can sit
                // in many cells.
                addToCells(xCount, yCount, cellWidth, cellHeight, baseX, baseY, e, elementBounds.get(e));

                if (includeAdditionalBounds && e instanceof HasAdditionalBounds && ((HasAdditionalBounds)e).hasAdditionalBounds()) {
                    for (AdditionalBoundsInfo a : ((HasAdditionalBounds)e).getAdditionalBounds()) {
                        addToCells(xCount, yCount, cellWidth, cellHeight, baseX, baseY, e, a.getBounds());
                    }
                }

            }
        } else {
            // A flat extent gives a single empty-sized cell, and GridCell.add accepts shapes into
            // it without the outline test because its bounds are empty.
            cells = new GridCell[1][];
            cells[0] = new GridCell[1];
            cells[0][0] = new GridCell(bounds);

            for (DrawableElement e : elements) {

                if (skipBogusElements && isBogusElement(e)) {
                    continue;
                }

                cells[0][0].add(e);
            }
        }

    }

    private void addToCells(int xCount, int yCount, final double cellWidth, final double cellHeight, final double baseX, final double baseY, DrawableElement e, Rectangle2D bounds) {
        // Start indices truncate the offset and end indices round up and are clamped to the grid
        // size. Example: cellWidth 150, baseX 0, element at x 140 with width 20 gives x0 = 0 and
        // x1 = ceil(160 / 150) = 2, so columns 0 and 1.
        int x0 = (int)((bounds.getX() - baseX) / cellWidth);
        int y0 = (int)((bounds.getY() - baseY) / cellHeight);
        int x1 = Math.min((int)Math.ceil((bounds.getX() + bounds.getWidth() - baseX) / cellWidth), xCount);
        int y1 = Math.min((int)Math.ceil((bounds.getY() + bounds.getHeight() - baseY) / cellHeight), yCount);

        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                cells[y][x].add(e);
            }
        }
    }

    /**
     * A shape with both stroke and stroke paint is never bogus. Otherwise a white fill, or a Color
     * fill with alpha below 5, marks it bogus. Text and TextWord elements are bogus when their
     * label is null or blank, and every other type is not.
     */
    private boolean isBogusElement(DrawableElement e) {
        switch (e.getType()) {
            case Shape:
                ShapeElement shapeElement = (ShapeElement)e;
                if (shapeElement.getStroke() != null && shapeElement.getStrokePaint() != null) {
                    return false;
                }

                Paint fillPaint = shapeElement.getFillPaint();

                if (Color.WHITE.equals(fillPaint) || (fillPaint instanceof Color && ((Color)fillPaint).getAlpha() < 5)) {
                    return true;
                }

                return false;

            case Text:
            case TextWord:
                return e.getLabel() == null || e.getLabel().trim().length() == 0;

            default:
                break;
        }
        return false;
    }

    /**
     * Returns the elements in the specified area
     * 
     * @param requestArea the area
     * @param textOnly true if only elements with text should be returned
     * @return the elements
     */
    public List<DrawableElement> getElementsInArea(Rectangle2D requestArea, boolean textOnly) {
        ensureInitialized();

        // An empty element list leaves cells null, so the result is an empty list.
        if (cells == null || cells.length == 0) {
            return new ArrayList<>();
        }

        // Clipping the request to the extent keeps the start indices from going negative.
        Rectangle2D area = requestArea.createIntersection(bounds);

        // Cell size is derived again from the grid dimensions, which matches the division used at
        // build time.
        final double cellWidth = bounds.getWidth() / cells[0].length;
        final double cellHeight = bounds.getHeight() / cells.length;

        final double baseX = bounds.getX();
        final double baseY = bounds.getY();

        int x0 = (int)((area.getX() - baseX) / cellWidth);
        int y0 = (int)((area.getY() - baseY) / cellHeight);
        int x1 = Math.min(cells[0].length, (int)Math.ceil((area.getX() + area.getWidth() - baseX) / cellWidth));
        int y1 = Math.min(cells.length, (int)Math.ceil((area.getY() + area.getHeight() - baseY) / cellHeight));

        // A flat extent uses the single cell, whose zero size gives no usable indices.
        if (bounds.getWidth() == 0 || bounds.getHeight() == 0) {
            x0 = 0;
            y0 = 0;
            x1 = 1;
            y1 = 1;
        }

        // Elements listed in several cells are added only once, and the first-seen order of the
        // walk is kept.
        Set<DrawableElement> set = new LinkedHashSet<>();
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                // The text list is a separate subset, and a null list means the cell got no
                // element of that kind.
                List<DrawableElement> cellList = textOnly ? cells[y][x].textElements : cells[y][x].elements;

                if (cellList != null) {
                    set.addAll(cellList);
                }
            }
        }

        // Cells only give candidates: an element passes if its bounds meet the area and, for
        // shapes, its outline does too. Failing that, it passes if any of its additional
        // rectangles meets the area.
        return set.stream().filter(e -> {
            if (LocationUtils.intersects(elementBounds.get(e), area)) {
                if (e instanceof ShapeElement) {
                    return ((ShapeElement)e).getShape().intersects(area);
                } else {
                    return true;
                }
            } else if (e instanceof HasAdditionalBounds && ((HasAdditionalBounds)e).hasAdditionalBounds()) {
                for (AdditionalBoundsInfo a : ((HasAdditionalBounds)e).getAdditionalBounds()) {
                    if (LocationUtils.intersects(a.getBounds(), area)) {
                        return true;
                    }
                }
                return false;
            } else {
                return false;
            }
        }).collect(Collectors.toList());
    }

    /**
     * @param e the element
     * @return the bounds for the element
     */
    public Rectangle2D getBounds(DrawableElement e) {
        // Elements not indexed at build time get their bounds computed and cached here.
        ensureInitialized();
        Rectangle2D result = elementBounds.get(e);
        if (result == null) {
            result = LocationUtils.getNormedBounds(e);
            elementBounds.put(e, result);
        }
        return result;
    }

    /**
     * One grid rectangle with two lists, each created on the first add that needs it.
     */
    private static class GridCell {
        private Rectangle2D          bounds;
        private List<DrawableElement> textElements;
        private List<DrawableElement> elements;

        public GridCell(Rectangle2D bounds) {
            this.bounds = bounds;
        }

        /**
         * Add the specified element to the cell. The shape is checked first to decide whether the element should be added or not.
         * @param e the element to add
         */
        public void add(DrawableElement e) {
            // A shape goes into a non-empty cell only if its actual outline crosses the cell. Its
            // bounding box alone is not enough.
            if (e instanceof ShapeElement) {
                ShapeElement s = (ShapeElement)e;
                if (bounds.isEmpty() || s.getShape().intersects(bounds)) {
                    if (elements == null) {
                        elements = new ArrayList<>();
                    }
                    elements.add(e);
                }
            } else {
                if (elements == null) {
                    elements = new ArrayList<>();
                }
                elements.add(e);
            }
            // Text, TextWord and TextLine elements also go into textElements. This check does not
            // depend on the shape test above.
            if (e.getType() == ElementType.Text || e.getType() == ElementType.TextWord || e.getType() == ElementType.TextLine) {
                if (textElements == null) {
                    textElements = new ArrayList<>();
                }
                textElements.add(e);
            }
        }
    }
}
