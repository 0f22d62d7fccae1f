package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.renderer.od.OdHelper;

import java.io.PrintStream;

/**
 * This represents the model of the description section of a cross-tab report
 * and its size properties.
 */

public class CrosstabModelDescriptionSection extends AbstractCrosstabModelCellArea{
	/** The cell of the description section */
    private CrosstabModelDescriptionSectionCell descriptionCell;

    /**
     * Creates and initializes this class
     * @param descriptionElement the description section of the report
     * @param cellAreaProperties the layout properties of this cell area
     * @param model the parent cross-tab model
     */
    public CrosstabModelDescriptionSection( CrossTabDescriptionSection descriptionElement,
    										CellAreaProperties cellAreaProperties,
    										CrosstabModel model) {
    	super(cellAreaProperties, model);
    	//...and calculate its size
        descriptionCell = new CrosstabModelDescriptionSectionCell( descriptionElement );
        descriptionCell.setCellArea(this);
        
		// Colour mixing happens here, before calcColors clears the adornment background colour, so
		// the description cell still gets the original colour mixed in.
		boolean isMixBackgroundColor = isMixBackgroundColor();
		int backColor = getBackgroundColor();
		
		if (isMixBackgroundColor) {
			int color = OdHelper.getOpaqueColor(backColor, descriptionCell.getBackColor());
			descriptionCell.setBackColor(color);
		}

        //The description is a single cell
        createColumns(1);
        // The width is set only after createColumns(1), because setWidth writes into index 0 of
        // the column array.
        setWidth(descriptionCell.getWidth());
        createRows(1);
        setHeight(descriptionCell.getHeight());
        
        
    }

    /** {@inheritDoc} */
    void setCellProperties() {
    	//All required properties were set in the constructor
    }
    
    /** {@inheritDoc} */
    void setColumnsAndRows() {
    	//All required properties were set in the constructor
    }

    /**
     * Prints the information for this class on the given <code>PrintStream</code>
     * for debug purposes only.
     * 
     * @param out the <code>PrintStream</code> for the output.
     */
    void print( PrintStream out ) {
        out.println( "CrosstabModelDescriptionSection" ); //$NON-NLS-1$
        out.println( "\twidth: " + getWidth() ); //$NON-NLS-1$
        out.println( "\theight: " + getHeight() ); //$NON-NLS-1$
    }

    /**
     * Sets the width of the description field.
     * 
     * @param width the new width.
     */
    void setWidth( int width ) {
    	//Set the properties of the one-cell array
    	setMaxElementWidth(width, 0);
        // The maximum and the column array are both updated, so later grid updates keep this width
        // instead of recomputing it.
        getColumnWidths()[0] = width;
    }

    /**
     * Sets the height of the description field.
     * 
     * @param height the new height.
     */
    void setHeight( int height ) {
    	//Set the properties of the one-row array
        setMaxElementHeight(height, 0);
        getRowHeights()[0] = height;
    }
    
    /** {@inheritDoc} */
    CrosstabModelDescriptionSectionCell getCellByIndex(int column, int row) {
    	// Only the position (0, 0) holds a cell; any other index returns null.
    	if (column == 0 && row == 0){
    		return descriptionCell;
    	}
    	return null;
    }

    /** {@inheritDoc} */
    AbstractCrosstabModelCell getCellContainsIndex(int column, int row) {
    	// This always returns null, so code that looks up the containing cell never finds the
    	// description cell.
    	return null;
    }

    /** {@inheritDoc} */    
    AbstractCrosstabModelCell getLeftCuttedCellByIndex(int column, int row) {
    	return null;
    }

    /** {@inheritDoc} */
    AbstractCrosstabModelCell getTopCuttedCellByIndex(int column, int row) {
    	return null;
    }
}
