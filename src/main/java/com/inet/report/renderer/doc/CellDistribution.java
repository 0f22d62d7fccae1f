package com.inet.report.renderer.doc;

/**
 * The type of the distribution for a cell
 */
public enum CellDistribution
{
    /**
     * The table will be layout as shown in the viewer. The content will not be moved to the right.
     */
    staticlayout,

    /**
     * If an Element does not fit in the current cell, it will displayed on a new line, beneath the previous Element.
     */
    oneline,

    /**
     * If an Element does not fit in the current cell, it will moved to the next cell row and continue printing there.
     */
    linebreak,

    /**
     * Each Element gets it's own cell. The table will grow with the content.
     */
    multicells,

    /**
     * Equal Content will be gruped together. The table will grow, if the Content in a merged cell grow.
     */
    mergecells,

    /**
     * The table will have only one cell per toplevel (outside of an subreport) element.
     */
    singlecell,

    /**
     * The this cell is null.
     */
    none

}
