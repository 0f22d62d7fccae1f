package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTabDescriptionSection;

/**
 * Cell wrapping the description section. Both spans start at 1 and are widened by CrossTabModel to
 * cover the axis headers.
 */
public class CrossTabDescriptionCell extends CrossTabCell
{

	private final CrossTabDescriptionSection section;

	/** Number of rows, which the description section is spanning */
	private int rowSpan;

	/** Number of columns, which the description section is spanning */
	private int columnSpan;

	/**
	 * @param descriptionSection
	 *            the description section
	 */
	public CrossTabDescriptionCell(CrossTabDescriptionSection descriptionSection)
	{
		rowSpan = 1;
		columnSpan = 1;
		section = descriptionSection;
	}

	/**
	 * @return The width of the description section plus the width of the left
	 *         line
	 */
	int getWidth()
	{
		// Only the left line is added. For example, a section width of 100 with a 2-wide left line
		// gives 102.
		return getLeftLineWidth() + section.getWidth();
	}

	/**
	 * @return The height of the description section plus the height of the
	 *         top line
	 */
	int getHeight()
	{
		// Only the top line is added. For example, a section height of 40 with a 1-wide top line
		// gives 41.
		return getTopLineWidth() + section.getHeight();
	}

	/**
	 * Returns the description section
	 * 
	 * @return the description section
	 */
	public CrossTabDescriptionSection getDescriptionSection()
	{
		return section;
	}

	/**
	 * Returns the number of rows, which this description section is spanning.
	 * 
	 * @return number of rows
	 */
	public int getRowSpan()
	{
		return rowSpan;
	}

	/**
	 * Sets the number of rows, which this description section is spanning.
	 * 
	 * @param rowSpan
	 *            number of rows
	 */
	void setRowSpan(int rowSpan)
	{
		this.rowSpan = rowSpan;
	}

	/**
	 * Returns the number of columns, which this description section is
	 * spanning.
	 * 
	 * @return number of columns
	 */
	public int getColumnSpan()
	{
		return columnSpan;
	}

	/**
	 * Sets the number of columns, which this description section is spanning.
	 * 
	 * @param columnSpan
	 *            number of columns
	 */
	void setColumnSpan(int columnSpan)
	{
		this.columnSpan = columnSpan;
	}
}
