package com.inet.pdfc.filter.multicolumn;

import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.util.LocationUtils;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Container for a range in a column.
 */
public class ColumnRange {
    /**
     * Left or top border.
     */
    private double start;

    /**
     * Right or bottom border.
     */
    private double end;

    /**
     * Last right or bottom border position.
     */
    private double edge;

    /**
     * Highest Elements in this range.
     */
    private double maxHeight = 0.0;

    /**
     * Sum of all text element heights in this range.
     */
    private double heightSum = 0.0;

    /**
     * Number of text elements in this range.
     */
    private int textCount = 0;

    /**
     * Assigned elements.
     */
    private List<DrawableElement> elements = new ArrayList<>();

    /**
     * <code>true</code> when auto sized (default); <code>false</code> when the range was started at a
     * separator position.
     */
    private boolean autoSized = true;

    /**
     * Create a new range.
     *
     * @param element element defining the range
     * @param vertical true if this one should be build for the vertical columns. false for the horizontal
     *            orientation
     */
    private ColumnRange(DrawableElement element, boolean vertical) {
        Rectangle2D bounds = element.getBounds();
        double height = getElementHeight(element);
        double labelWorkaround = computeExtent(element, vertical, height);
        setStart(computeStart(bounds, vertical, labelWorkaround));
        setEnd(computeEnd(bounds, vertical, labelWorkaround));
        // The edge keeps the unpadded element border, while start and end carry the padding;
        // separator and size checks use the edge.
        edge = vertical ? LocationUtils.getMaxY(bounds) : LocationUtils.getMaxX(bounds);
        if (vertical) {
            // Vertical borders are rounded outward to whole units so ranges never shrink below the
            // element.
            setStart(Math.floor(getStart()));
            setEnd(Math.ceil(getEnd()));
            height = Math.ceil(height); // no fractions here
        }
        addElement(element, height);
    }

    protected double computeExtent(DrawableElement element, boolean vertical, double height) {
        // Vertically the extent is based on the element height; horizontally it is the larger of
        // the word space width and a quarter of the height.
        double labelWorkaround = vertical ? height : Math.max(getSpaceWidth(element), height / 4);
        if (vertical && element.getType() == ElementType.TextWord) {
            WordElement text = (WordElement)element;
            // The font size is scaled by 10 for the metrics lookup and the descent divided by 20,
            // so half the scaled descent is added.
            double space = text.getStyle().getFont().getMetrics((int)Math.ceil(text.getStyle().getFontSize() * 10)).getDescent() / 20.0;
            labelWorkaround += space;
        }
        // Only 74 percent of the computed extent is used as padding, e.g. height 10 gives 7.4
        // vertically.
        return labelWorkaround * 0.74;
    }

    /**
     * Mark whether this range was derived automatically (true) or started at a separator position (false).
     *
     * @param autoSized true for normal automatic detection ranges
     */
    public void setAutoSized(boolean autoSized) {
        this.autoSized = autoSized;
    }

    /**
     * @return <code>true</code> when the range was derived automatically from element spacing (default);
     *         <code>false</code> when it was started explicitly at a separator position.
     */
    public boolean isAutoSized() {
        return autoSized;
    }

    /**
     * Create a new range.
     *
     * @param start left or top start position
     * @param end right of bottom end position
     * @param height height of the element
     * @param element element defining the range
     */
    private ColumnRange(double start, double end, double height, DrawableElement element) {
        setStart(start);
        setEnd(end);
        edge = end;
        addElement(element, height);
    }

    /**
     * Extend this range to the new element if it is not risky, otherwise create a new range
     *
     * @param element new element
     * @param vertical true if this one should be build for the vertical columns. false for the horizontal
     *            orientation
     * @return null when extended already, otherwise a new range for this element
     */
    public ColumnRange extendOrStartNew(DrawableElement element, boolean vertical) {
        Rectangle2D bounds = element.getBounds();
        double height = getElementHeight(element);
        double labelWorkaround = computeExtent(element, vertical, height);
        double nextStart = computeStart(bounds, vertical, labelWorkaround);
        double nextEnd = computeEnd(bounds, vertical, labelWorkaround);
        if (vertical) {
            nextStart = Math.floor(nextStart);
            nextEnd = Math.ceil(nextEnd);
            height = Math.ceil(height); // no fractions here
        }
        if (vertical) {
            // When no text was added yet, the average falls back to maxHeight, which is then still
            // 0 and makes the ratio infinite or NaN.
            double average = getAverageHeight();
            // A height ratio above 1.75 counts as a different text size, e.g. average 10 and new
            // height 18 gives 1.8 and may split the range.
            if (Math.max(average, height) / Math.min(average, height) > 1.75) {
                // a strongly different text height below the current range starts a new range
                if (nextStart > edge) {
                    return new ColumnRange(nextStart, nextEnd, height, element);
                }
            }
        }
        // Extend when the new span overlaps this one, when this range is inverted (end before
        // start), or when the new start does not lie past the current end.
        if (nextStart <= getEnd() && nextEnd > getStart() || getEnd() - getStart() < 0 || nextStart - getEnd() <= 0) { // overlapping or adjacent -> extend this range
            setStart(Math.min(nextStart, getStart()));
            setEnd(Math.max(getEnd(), nextEnd));
            edge = Math.max(edge, vertical ? LocationUtils.getMaxY(bounds) : LocationUtils.getMaxX(bounds));
            addElement(element, height);
            return null;
        }
        return new ColumnRange(nextStart, nextEnd, height, element);
    }

    private void addElement(DrawableElement element, double height) {
        elements.add(element);
        if (isTextElement(element)) {
            maxHeight = Math.max(maxHeight, height);
            textCount++;
            heightSum += height;
        }
    }

    /**
     * Check if a element is a text element that has a special meaning.
     *
     * @param element check if it is a text element
     * @return true if it is something like text or word
     */
    private boolean isTextElement(DrawableElement element) {
        return element.getType() == ElementType.Text || element.getType() == ElementType.TextWord;
    }

    /**
     * @return average of all text element height
     */
    public double getAverageHeight() {
        if (textCount > 0) {
            return heightSum / textCount;
        }
        return maxHeight;
    }

    /**
     * @param element to check
     * @return width of the space in between the text
     */
    private double getSpaceWidth(DrawableElement element) {
        ElementType type = element.getType();
        if (type == ElementType.TextWord) {
            return ((WordElement)element).getStyle().getWsWidthScaled();
        }
        if (type.isStructuralType()) {
            // The first TextWord child provides the space width; structures without one give 0.
            for (DrawableElement child : ((StructureElement)element).getChildren()) {
                if (child.getType() == ElementType.TextWord) {
                    return ((WordElement)child).getStyle().getWsWidthScaled();
                }
            }
        }
        return 0;
    }

    /**
     * Get the height of element.
     *
     * @param element to check
     * @return its estimated height
     */
    private double getElementHeight(DrawableElement element) {
        if (isTextElement(element)) {
            return Math.abs(element.getBounds().getHeight());
        } else if (element.getType().isStructuralType()) {
            // Structural elements use the average height of their children, recursively, and 0
            // when they have no children.
            return ((StructureElement)element).getChildren().stream().mapToDouble(e -> getElementHeight(e)).average().orElse(0);
        }
        return 0;
    }

    /**
     * @return get assigned elements
     */
    public List<DrawableElement> getElements() {
        return elements;
    }

    /**
     * @return Left or top border.
     */
    public double getStart() {
        return start;
    }

    /**
     * Set the Left or top border.
     *
     * @param start border
     */
    public void setStart(double start) {
        this.start = start;
    }

    /**
     * @return Right or bottom border.
     */
    public double getEnd() {
        return end;
    }

    /**
     * Set the Right or bottom border.
     *
     * @param end border
     */
    public void setEnd(double end) {
        this.end = end;
    }

    /**
     * @return Highest get assigned elements height.
     */
    public double getMaxHeight() {
        return maxHeight;
    }

    /**
     * Calculate the Left or top border based on the given dimensions.
     *
     * @param bounds element
     * @param vertical if true for vertical columns
     * @param extent requested border extension
     * @return new Left or top border
     */
    public static double computeStart(Rectangle2D bounds, boolean vertical, double extent) {
        if (vertical) {
            return LocationUtils.getMinY(bounds);
        }
        // Horizontally the span is padded by 1.5 times the extent on both sides; vertically only
        // the bottom is padded, by extent / 1.5.
        return LocationUtils.getMinX(bounds) - extent * 1.5;
    }

    /**
     * Calculate the Right or bottom border based on the given dimensions.
     *
     * @param bounds element
     * @param vertical if true for vertical columns
     * @param extent requested border extension
     * @return new Right or bottom border
     */
    public static double computeEnd(Rectangle2D bounds, boolean vertical, double extent) {
        if (vertical) {
            return LocationUtils.getMaxY(bounds) + extent / 1.5;
        }
        return LocationUtils.getMaxX(bounds) + extent * 1.5;
    }

    @Override
    public String toString() {
        return "Range: " + getStart() + " -> " + getEnd();
    }

    /**
     * Build a list of ranges for the given elements.
     *
     * @param elements elements other than parts
     * @param swapXY does the range build on the y axis
     * @param columnSeparators separators to target differently
     * @return the ranges
     */
    public static List<ColumnRange> buildRanges(List<DrawableElement> elements, boolean swapXY, MultiColumnFilter.Cut[] columnSeparators) {
        // Sorting mutates the caller's list and orders by top edge for vertical ranges or by x for
        // horizontal ones; this order is required for the sweep below.
        Collections.sort(elements, (e1, e2) -> {
            if (swapXY) {
                return Double.compare(LocationUtils.getMinY(e1.getBounds()), LocationUtils.getMinY(e2.getBounds()));
            }
            return Double.compare(e1.getX(), e2.getX());
        });

        List<ColumnRange> ranges = new ArrayList<>();
        ColumnRange current = null;
        // Precompute separator positions intersecting the element area once.
        double[] separatorPositions = null;
        // Only separators inside the joined element bounds whose planes intersect that area are
        // kept, each at most once.
        if (!swapXY && columnSeparators != null && columnSeparators.length > 0) {
            List<Double> positions = new ArrayList<>();
            Rectangle2D elementArea = LocationUtils.getJoinedBounds(elements);
            separatorLoop:
            for (MultiColumnFilter.Cut separator : columnSeparators) {
                if (separator.getPosition() < elementArea.getMinX() || separator.getPosition() > elementArea.getMaxX()) {
                    continue;
                }
                for (Rectangle2D plane : separator.getBoundsList()) {
                    if (LocationUtils.intersects(elementArea, plane)) {
                        positions.add(separator.getPosition());
                        continue separatorLoop;
                    }
                }
            }
            // The positions keep the order of columnSeparators, and the index below only moves
            // forward, so they must be ascending for the scan to work.
            separatorPositions = positions.stream().mapToDouble(Double::doubleValue).toArray();
        }
        int nextSepIdx = 0;
        for (DrawableElement e : elements) {
            // Elements that are not detection types are skipped and never added to any range.
            if (!MultiColumnFilter.isDetectionType(e)) {
                continue;
            }
            if (current == null) {
                current = new ColumnRange(e, swapXY);
                ranges.add(current);
            } else {
                if (columnSeparators != null && columnSeparators.length > 0) {
                    Rectangle2D bounds = LocationUtils.getNormedBounds(e);
                    if (swapXY) {
                        double maxY = bounds.getMaxY();
                        // Vertically, a new range starts when a separator lies between the current
                        // edge and the new element's bottom.
                        if (maxY > current.edge) {
                            if (MultiColumnFilter.Cut.separatedBy(current.edge, maxY, columnSeparators)) {
                                current = new ColumnRange(e, swapXY);
                                ranges.add(current);
                                continue;
                            }
                        }
                    } else {
                        double minX = bounds.getMinX();
                        if (minX > current.edge && separatorPositions != null && nextSepIdx < separatorPositions.length) {
                            // Skip separators that the current range has already moved past.
                            while (nextSepIdx < separatorPositions.length && separatorPositions[nextSepIdx] < current.edge) {
                                nextSepIdx++;
                            }
                            // A new range starts when the next separator past the edge lies at or
                            // before the element's left border; it is marked as not auto sized.
                            if (nextSepIdx < separatorPositions.length && separatorPositions[nextSepIdx] <= minX) {
                                current = new ColumnRange(e, swapXY);
                                current.setAutoSized(false); // started at a separator position
                                ranges.add(current);
                                continue;
                            }
                        }
                    }
                }
                // A null return means the element was merged into the current range.
                ColumnRange append = current.extendOrStartNew(e, swapXY);
                if (append != null) {
                    ranges.add(append);
                    current = append;
                }
            }
        }
        // An empty or fully filtered element list yields an empty list.
        return ranges;
    }
}
