package com.inet.report;

import java.util.List;

/**
 * The CrossTabCell represents a cell of a crosstab. This cell contains between <b>0</b> and <b>n</b> summary fields (FieldElements).
 * 
 */
@Deprecated
public class CrossTabCell extends Element
{
    private final CrossTab crossTab;

    private final CrossTabBodyCell cell;
    
    /**
     * Wraps an existing body cell, passed as "row"; fields and bounds live there, not in this
     * element.
     */
    CrossTabCell(CrossTabBodyCell row, RendererBase pRenderer, Section pSection, CrossTab crossTab ) {
        super(50, pRenderer, pSection);
        this.crossTab = crossTab;
        cell = row;
    }

    CrossTabCell( RendererBase pRenderer, Section pSection, CrossTab crossTab )
    {
        super( 50, pRenderer, pSection );
        this.crossTab = crossTab;
        // This body cell has no row or column and is not part of the cross tab body.
        cell = new CrossTabBodyCell( crossTab, null, null );
    }

    /**
     * Adds a new FieldElement to the cell. The FieldElement will be set to the coordinates given by x and y. In addition the height and width of the
     * FieldElement will be set.
     * 
     * @param pXLeft
     *            Left X position of the FieldElement
     * @param pYUp
     *            Up Y position of the FieldElement
     * @param pWidth
     *            Width of the FieldElement
     * @param pHeight
     *            Height of the FieldElement
     * @param pField
     *            SummaryField of the FieldElement
     * @return added FieldElement
     */
    FieldElement addFieldElement( int pXLeft, int pYUp, int pWidth, int pHeight, SummaryField pField )
    {
        // add() first applies the default size, bold and bounds listener. The given bounds then
        // overwrite the size, and the parent is set to this wrapper.
        FieldElement fe = cell.add( pField);
        fe.x = pXLeft;
        fe.y = pYUp;
        fe.width = pWidth;
        fe.height = pHeight;
        fe.parentElement = this;
        fe.inCrossTable = true;
        return fe;
    }

    /**
     * Returns the number of the FieldElements specified in the cell.
     * 
     * @return the number of FieldElements
     */
    @Deprecated
    public int getFieldElementCount()
    {
        return cell.getFieldElementCount();
    }

    /**
     * Returns the FieldElement specified by the index.
     * 
     * @param pIndex
     * @return FieldElement specified by index
     */
    @Deprecated
    public FieldElement getFieldElement( int pIndex )
    {
        return cell.getFieldElement(pIndex);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.Element#setX(int)
     */
    public void setX( int pX )
    {
        // ignore
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.Element#setY(int)
     */
    public void setY( int pY )
    {
        // ignore
    }

    /**
     * 
     * 
     * @param bounds values in following order: x-Position, y-Position, width, height.
     */
    void setBounds( int... bounds )
    {
        // Same rule as CrossTabBodyCell.setBounds: at least four values in the order x, y, width,
        // height.
        cell.setBounds(bounds);
    }

    /**
     * Returns the left X border of the cell.
     * 
     * @return left X border
     */
    @Deprecated
    public int getX()
    {
        return cell.getX();
    }

    /**
     * Returns the upper Y border of the cell.
     * 
     * @return upper Y border
     */
    @Deprecated
    public int getY()
    {
        return cell.getY();
    }

    /**
     * Returns the width of the cell
     * 
     * @return width of the cell
     */
    @Deprecated
    public int getWidth()
    {
        return cell.getWidth();
    }

    /**
     * Returns the height of the cell
     * 
     * @return height of the cell
     */
    @Deprecated
    public int getHeight()
    {
        return cell.getHeight();
    }

    /**
     * Remove a FieldElement from the cell
     * 
     * @param pIndex
     *            position of the FieldElement which shall be removed
     */
    @Deprecated
    void removeFieldElement( int pIndex )
    {
        cell.remove( pIndex );
    }

    /**
     * Adds an FieldElement to this Cell
     * 
     * @param pElement
     *            The FieldElement which has been deserialized
     */
    @Deprecated
    void addFieldElement( FieldElement pElement )
    {
        cell.add(pElement);
    }

    /**
     * Returns the corresponding row of the cell
     * 
     * @return CrossTabRow
     */
    @Deprecated
    CrossTabRow getRow()
    {
        // Throws ClassCastException if the header's legacy object is not a CrossTabRow.
        return (CrossTabRow) cell.getRow().getOldRowColumn();
    }

    /**
     * Return the corresponding column of the cell
     * 
     * @return CrossTabColumn
     */
    @Deprecated
    CrossTabColumn getCol()
    {
        return (CrossTabColumn) cell.getColumn().getOldRowColumn();
    }

    /**
     * Returns the x-margin of the crosstab defined by the crosstab options.
     * 
     * @return the x-margin of the cell
     */
    int getMarginX()
    {
        return crossTab.getOptions().getCellMarginsX();
    }

    /**
     * Returns the y-margin of the crosstab defined by the crosstab options.
     * 
     * @return the y-margin of the cell
     */
    int getMarginY()
    {
        return crossTab.getOptions().getCellMarginsY();
    }

    /**
     * Sets the x-Margin for the cell
     * 
     * @param pMarginX
     */
    void setMarginX( int pMarginX )
    {
        // Margins for first cell are set in crosstab 
        if( crossTab.getBody().getCell( 0 ).getOldCell() == this )
        {
            // Margins are shared by the whole cross tab. Unless this wrapper is the cached legacy
            // view of the first body cell, the call has no effect.
            crossTab.getOptions().setCellMarginsX( pMarginX );
        }
    }

    /**
     * Sets the y-Margin for the cell
     * 
     * @param pMarginY
     */
    void setMarginY( int pMarginY )
    {
        // Margins for first cell are set in crosstab 
        if( crossTab.getBody().getCell( 0 ).getOldCell() == this )
        {
            crossTab.getOptions().setCellMarginsY( pMarginY );
        }
    }

    /**
     * For saving/loading in the client
     * 
     * @param pType
     * @param pValue
     */
    void readCrossTabCellProps( int pType, String pValue )
    {
        // Codes other than these two are ignored. A non-numeric value throws
        // NumberFormatException.
        switch( pType )
        {
            case 460:
                setMarginX( Integer.parseInt( pValue ) );
                break;
            case 461:
                setMarginY( Integer.parseInt( pValue ) );
                break;
        }
    }

    /**
     * No sub components are returned for this cell.
     * 
     * @see com.inet.report.Element#getSubComponents()
     */
    @Override
    public List<? extends ReportComponent> getSubComponents()
    {
        // Returns null rather than an empty list, so callers must check for null.
        return null;  
    }
}
