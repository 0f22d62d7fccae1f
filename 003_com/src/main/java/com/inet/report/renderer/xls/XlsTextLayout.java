package com.inet.report.renderer.xls;

import com.inet.report.CellBase;
import com.inet.report.Element;

/**
 * A helper interface to make calculations of the correct rows for an element with the given layout mode.
 * 
 */
public interface XlsTextLayout {

    /**
     * -1 marks a row or column index that has not been found yet, as in ElementGroup's unset
     * bounds.
     */
    public static final int INDEX_NOT_DEFINED = -1;

    /**
     * Text mode single line. All elements with
     * lineBreak = false
     */
    public static final String TEXT_MODE_ONE_LINE = "oneline";

    /**
     * Text mode single cell.
     */
    public static final String TEXT_MODE_SINGLE = "singlecell";

    /**
     * Text mode wrap. All elements with
     * lineBreak = true
     */
    public static final String TEXT_MODE_WRAP = "linebreak";

    /**
     * Text mode layout of Reportengine
     */
    public static final String TEXT_MODE_STATIC_LAYOUT = "staticlayout";

    /**
     * Element should try to merge adjacent cells.
     */
    public static final String TEXT_MODE_MERGE_CELLS = "mergecells";

    /**
     * Element should use a single cell per line. Element should not try to merge adjacent cells.
     */
    public static final String TEXT_MODE_MULTIPLE_CELLS = "multicells";

    /**
     * Layout the given element for the row matrix. Store and return the rows used by the element.
     * 
     * @param element The element to calculate the connected rows.
     * @param matrix The array of row bands with their column elements
     * @param indexes The fetched indexes of the row array
     */
    public void layoutRows( Element element, CellBase[][] matrix, int[] indexes );

    /**
     * Lays out the given element
     */
    public void layout( Element document );

    /**
     * Calculates the layout of all elements
     */
    public void calculate();

    /**
     * Returns the row (index) for given element.
     * 
     * @param element The element to search
     * @return The found rowindex
     */
    public int getRowFor( Element element );

    /**
     * Returns the count of rows.
     * 
     * @return The rowcount found for this layout
     */
    public int getRowCount();

    /**
     * Returns the height (in pixel) of the given row.
     * 
     * @param index The row index to return the height
     * @return The calculated height of the row
     */
    public int getRowHeight( int index );

}
