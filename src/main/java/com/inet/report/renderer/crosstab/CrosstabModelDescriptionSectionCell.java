package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTabDescriptionSection;

/**
 * This class is a cell of the description section of a cross-tab report and
 * contains its size properties.
 */

public class CrosstabModelDescriptionSectionCell extends AbstractCrosstabModelCell {
	/** The real section of the report to print */
    private final CrossTabDescriptionSection section;
    /** The row span of this cell */
	private int rowSpan = 1;
	/** The column span of this cell */
	private int columnSpan = 1;

	/**
	 * Creates a cell for the description section.
	 * 
	 * @param section the real section of the report to print.
	 */
	public CrosstabModelDescriptionSectionCell(CrossTabDescriptionSection section) {
		this.section = section;
	}
	
    /**
     * Gets the width of this cell. The width includes the left border size.
     * @return the width
     */
    int getWidth() {
    	// Only the left border is added. The right border belongs to the neighbouring header cell.
    	return getLeftBorderSize() + section.getWidth();
    }

    /**
     * Gets the height of this cell. The height includes the top border size.
     * @return the height
     */
	int getHeight() {
    	// Only the top border is added, matching the way getWidth counts only the left border.
    	return getTopBorderSize() + section.getHeight();
    }

    /**
     * Gets the real descriptionSection of this cell.
     * @return the descriptionSection
     */
    public CrossTabDescriptionSection getDescriptionSection() {
        return section;
    }

	/**
	 * Gets the row span of this cell.
	 * @return the row span
	 */
	public int getRowSpan() {
		// Spans start at 1 and are set by CrosstabModel.initialize to the header dimensions, never
		// below 1.
		return rowSpan;
	}

	/**
	 * Sets the row span of this cell.
	 * @param spanning the row span
	 */
	void setRowSpan(int spanning) {
		rowSpan = spanning;
	}

	/**
	 * Gets the column span of this cell.
	 * @return the column span
	 */
	public int getColumnSpan() {
		return columnSpan;
	}

	/**
	 * Sets the column span of this cell.
	 * @param spanning the column span
	 */
	void setColumnSpan(int spanning) {
		columnSpan = spanning;
	}
}
