package com.inet.report;

/**
 * Wrapper for the cross tab cell.
 * 
 *  @deprecated use the CrossTab API
 */
@Deprecated
public class CrossTabCell extends Element
{

    private final CrossTab crossTab;

    private final CrossTabBodyCell cell;

    CrossTabCell( CrossTabBodyCell cell, ElementContext section, Section parent, CrossTab ct )
    {
        // The fixed number passed to the element base is the type id of this wrapper; row and
        // column wrappers pass other values.
        super( 50, section, parent );
        crossTab = ct;
        this.cell = cell;
    }

    /**
     * @return Number of field elements in this cell
     * @deprecated use the CrossTab API
     */
    @Deprecated
    public int getFieldElementCount()
    {
        return cell.getFieldElementCount();
    }

    /**
     * @param index of the field element
     * @return FieldElement representing a field on the report
     * @deprecated use the CrossTab API
     */
    @Deprecated
    public FieldElement getFieldElement( int index )
    {
        return cell.getFieldElement( index );
    }

    /**
     * Ignored, the position is taken from the wrapped cell.
     * 
     * @param x - int
     */
    @Override
    public void setX( int x )
    {
        // do nothing
    }

    /**
     * Ignored, the position is taken from the wrapped cell.
     * 
     * @param y - int
     */
    @Override
    public void setY( int y )
    {
        // do nothing
    }

    /**
     * Sets the indexes for this {@link CrossTabCell}
     * 
     * @param indexes the indexes of the cell
     */
    void setIndexes( int... indexes )
    {
        cell.setIndexes( indexes );
    }

    /**
     * Return the x-coordinate of a CrossTabCell in relation to its parent CrossTabObject.
     * 
     * @return the x coordinate of this cell
     * @deprecated use the CrossTab API
     */
    @Override
    @Deprecated
    public int getX()
    {
        return cell.getX();
    }

    /**
     * Return the y-coordinate of a CrossTabCell in relation to its parent CrossTabObject.
     * 
     * @return the y coordinate of this cell
     * @deprecated use the CrossTab API
     */
    @Override
    @Deprecated
    public int getY()
    {
        return cell.getY();
    }

    /**
     * Returns the width of the element cell of the cross tab.
     * 
     * @return the width of this cell
     * @deprecated use the CrossTab API
     */
    @Override
    @Deprecated
    public int getWidth()
    {
        return cell.getWidth();
    }

    /**
     * Returns the height of the cross tab cell.
     * 
     * @return the height of this cell
     * @deprecated use the CrossTab API
     */
    @Override
    @Deprecated
    public int getHeight()
    {
        return cell.getHeight();
    }

    /**
     * Add a FieldElement to the wrapped cell.
     * 
     * @param fe the field element
     */
    @Deprecated
    void addFieldElement( FieldElement fe )
    {
        cell.addFieldElement( fe );
    }

    /**
     * Returns the column of this cell.
     * 
     * @return the column of this cell.
     * @deprecated use the CrossTab API
     */
    @Deprecated
    CrossTabColumn getColumnElement()
    {
        // Fails with ClassCastException if the header element of the cell's column is not a
        // CrossTabColumn.
        return (CrossTabColumn)cell.getColumn().getHeaderElement();
    }

    void applyCellMarginX( int x )
    {
        // Only the cell at index 0 of the body stores margins, and they apply to the whole cross
        // tab through its options; margins set on other cells are dropped.
        CrossTabCell baseCell = crossTab.getBody().getCell( 0 ).getCellElement();
        if( baseCell == this )
        {
            crossTab.getOptions().setCellMarginsX( x );
        }
    }

    void applyCellMarginY( int y )
    {
        CrossTabCell baseCell = crossTab.getBody().getCell( 0 ).getCellElement();
        if( baseCell == this )
        {
            crossTab.getOptions().setCellMarginsY( y );
        }
    }

    /**
     * Applies the cell margin properties (460: x, 461: y).
     * 
     * @param function the property id
     * @param data the property value
     */
    void setCellProperty( int function, String data )
    {
        switch( function )
        {
            case 460:
                // A non-numeric value throws NumberFormatException; other property ids are
                // ignored.
                applyCellMarginX( Integer.parseInt( data ) );
                break;
            case 461:
                applyCellMarginY( Integer.parseInt( data ) );
                break;
        }
    }

}
