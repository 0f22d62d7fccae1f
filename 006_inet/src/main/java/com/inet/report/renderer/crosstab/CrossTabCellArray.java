package com.inet.report.renderer.crosstab;

/**
 * A wrapper for an array of cross tab cells.
 */
public class CrossTabCellArray
{

    private final CrossTabCell2[] cells;

    /**
     * Creates a new light-weight cell array.
     *
     * @param cells
     *            the cells stored in the array
     */
    public CrossTabCellArray( CrossTabCell2[] cells )
    {
        // The array is kept as passed, and getCells hands back that same array, so changes through
        // either reference are shared.
        this.cells = cells;
    }

    /**
     * Returns the wrapped cell array.
     *
     * @return the cells in the array
     */
    public CrossTabCell2[] getCells()
    {
        return cells;
    }
}
