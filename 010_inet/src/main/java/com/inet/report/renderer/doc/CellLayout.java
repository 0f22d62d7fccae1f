package com.inet.report.renderer.doc;

/**
 * Stores the used layout of a cell in the rendered report
 */
public enum CellLayout
{
    /** the cell was single placed with absolute positions */
    staticlayout,
    /** the cell was arranged in one line */
    oneline,
    /** the cell was linebreaked with a certain width */
    linebreak,
    /** the cell created multicell lines to bring the cell in shape */
    multicells,
    /** the cell created extra mergecell cells to bring the cell in shape */
    mergecells,
    /** the cell got placed in one line but kept it shape */
    singlecell,
    /** the cell got placed, but no layout was set */
    none;
}
