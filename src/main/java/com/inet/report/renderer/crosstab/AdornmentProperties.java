package com.inet.report.renderer.crosstab;

/**
 * Common adornment properties(for table and crosstab)
 *
 *
 */
public interface AdornmentProperties {

    /**
     * check if the thickness of the border of a row/column is ignored
     *
     * @return true, if the thickness is ignored
     */
    boolean isIgnoreCrosstabGridLineWidth();

    /**
     * True when cell colors are mixed with the crosstab background color.
     */
    boolean isMixBackgroundColor();

    /**
     * Retrieves the thickness of the border of a row/column in pixel.
     *
     * @param physicalSize  in pixel
     * @param beforeEachElement if there is a black box under it
     * @return Thickness of the border of a row/column in pixel
     */
    int getBorderThickness(int physicalSize, boolean beforeEachElement);
}
