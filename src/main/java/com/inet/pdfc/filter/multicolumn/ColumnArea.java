package com.inet.pdfc.filter.multicolumn;

import com.inet.pdfc.model.DrawableElement;

import java.util.ArrayList;
import java.util.List;

/**
 * A stripe of a page that holds elements: a column (a range of x positions) or a band (a range of y positions).
 * The areas of a page are found by {@link ColumnRange#buildRanges(List, boolean, MultiColumnFilter.Cut[])}.
 */
public class ColumnArea {

    private final ColumnRange range;

    private final boolean spanning;

    /**
     * Creates an area of a range.
     *
     * @param range the range with the elements of the area
     * @param spanning whether the content of the area reaches across a cut
     */
    private ColumnArea(ColumnRange range, boolean spanning) {
        this.range = range;
        this.spanning = spanning;
    }

    /**
     * Splits the elements into areas at the gaps between them and at the cuts.
     *
     * @param elements the elements, the list is not changed
     * @param swapXY true to split into bands along the y axis, false to split into columns along the x axis
     * @param cuts the cuts sorted by their position: y positions for bands, x positions for columns
     * @return the areas from left to right or top to bottom
     */
    public static List<ColumnArea> split(List<DrawableElement> elements, boolean swapXY, MultiColumnFilter.Cut[] cuts) {
        List<ColumnArea> areas = new ArrayList<>();
        // buildRanges sorts the list it gets, the caller keeps its order
        for (ColumnRange range : ColumnRange.buildRanges(new ArrayList<>(elements), swapXY, cuts)) {
            boolean spanning = false;
            for (MultiColumnFilter.Cut cut : cuts) {
                if (cut.getPosition() > range.getStart() && cut.getPosition() < range.getEnd()) {
                    spanning = true;
                    break;
                }
            }
            areas.add(new ColumnArea(range, spanning));
        }
        return areas;
    }

    /**
     * @return the left or top border
     */
    public double getStart() {
        return range.getStart();
    }

    /**
     * @return the right or bottom border
     */
    public double getEnd() {
        return range.getEnd();
    }

    /**
     * @return the elements of this area
     */
    public List<DrawableElement> getElements() {
        return range.getElements();
    }

    /**
     * @return the average height of the text lines in this area
     */
    public double getLineHeight() {
        return range.getAverageHeight();
    }

    /**
     * @return the height of the highest text line in this area
     */
    public double getMaxLineHeight() {
        return range.getMaxHeight();
    }

    /**
     * Whether the content of this area reaches across a cut, for example a heading above both columns of a divided
     * page. Such an area is no column of its own and is merged with its neighbours first.
     *
     * @return true if a cut lies inside the area
     */
    public boolean isSpanning() {
        return spanning;
    }
}
