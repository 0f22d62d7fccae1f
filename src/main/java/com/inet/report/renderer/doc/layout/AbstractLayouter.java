package com.inet.report.renderer.doc.layout;

import com.inet.report.renderer.doc.CellDistribution;

/**
 * Holds the grid-building options for layouters; all three cleanup passes are enabled by default.
 */
public abstract class AbstractLayouter {

    private CellDistribution cellDistribution;
    private boolean removeSmallLines = true;
    private boolean addAddionalLines = true;
    private boolean resizeOverlapShapes = true;

    /**
     * @param cellDistribution the cell distribution, static layout if null
     */
    public AbstractLayouter( CellDistribution cellDistribution ) {
        super();
        // A null distribution falls back to staticlayout, so the getter never returns null after
        // construction.
        if ( cellDistribution == null ) {
            cellDistribution = CellDistribution.staticlayout;
        }
        this.cellDistribution = cellDistribution;
    }

    /**
     * @return the removeSmallLines
     */
    public boolean isRemoveSmallLines() {
        return removeSmallLines;
    }

    /**
     * @param removeSmallLines the removeSmallLines to set
     */
    public void setRemoveSmallLines( boolean removeSmallLines ) {
        this.removeSmallLines = removeSmallLines;
    }

    /**
     * @return the addAddionalLines
     */
    public boolean isAddAddionalLines() {
        return addAddionalLines;
    }

    /**
     * @param addAddionalLines the addAddionalLines to set
     */
    public void setAddAddionalLines( boolean addAddionalLines ) {
        this.addAddionalLines = addAddionalLines;
    }

    /**
     * @return the cellDistribution
     */
    public CellDistribution getCellDistribution() {
        return cellDistribution;
    }

    /**
     * @param cellDistribution the cellDistribution to set
     */
    public void setCellDistribution( CellDistribution cellDistribution ) {
        this.cellDistribution = cellDistribution;
    }

    /**
     * @return the resizeOverlapShapes
     */
    public boolean isResizeOverlapShapes() {
        return resizeOverlapShapes;
    }

    /**
     * @param resizeOverlapShapes the resizeOverlapShapes to set
     */
    public void setResizeOverlapShapes( boolean resizeOverlapShapes ) {
        this.resizeOverlapShapes = resizeOverlapShapes;
    }

}
