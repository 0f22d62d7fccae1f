/*
 * Places the description section in a one-by-one grid. Its single cell gives the only column width
 * (section width plus left line width) and the only row height (section height plus top line
 * width). With an opaque background, the cell's back color is merged with the model's back color
 * through ValueFormatter. CrossTabModel later resizes the model through setWidth and setHeight.
 */
package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.renderer.od.ValueFormatter;

import java.io.PrintStream;

public class CrossTabDescriptionModel extends CrossTabAxisBase
{

	private CrossTabDescriptionCell descriptionCell;

	public CrossTabDescriptionModel(CrossTabDescriptionSection descriptionSection, CrossTabGridConfig gridConfig, CrossTabModel crossTabModel)
	{
		super(gridConfig, crossTabModel);
		descriptionCell = new CrossTabDescriptionCell(descriptionSection);
		descriptionCell.setModel(this);

		boolean opaque = isOpaqueBackground();
		int backColor = getBackColor();

		if (opaque)
		{
			int newColor = ValueFormatter.getOpaqueColor(backColor, descriptionCell.getBackColor());
			descriptionCell.setBackColor(newColor);
		}

		setColumnCount(1);
		setWidth(descriptionCell.getWidth());
		setRowCount(1);
		setHeight(descriptionCell.getHeight());
	}

	void print(PrintStream out)
	{
		out.println("CrosstabModelDescriptionSection");
		out.println("\twidth: " + getWidth());
		out.println("\theight: " + getHeight());
	}

	/**
	 * The value goes to column 0 through the base class and is also written into slot 0 of the
	 * width array. setHeight below does the same for row 0.
	 */
	void setWidth(int newWidth)
	{
		setColumnWidth(newWidth, 0);
		int[] alignments = getColumnWidths();
		alignments[0] = newWidth;
	}

	void setHeight(int newHeight)
	{
		setRowHeight(newHeight, 0);
		int[] alignments = getRowHeights();
		alignments[0] = newHeight;
	}

	/**
	 * @see com.inet.report.renderer.crosstab.CrossTabAxisBase#initCells()
	 */
	@Override
	void initCells()
	{
	}

	/**
	 * @see com.inet.report.renderer.crosstab.CrossTabAxisBase#applyCellFormats()
	 */
	@Override
	void applyCellFormats()
	{

	}

	/**
	 * Only position (0, 0) holds a cell, and any other position yields null. getCellForEdit
	 * returns null even at (0, 0).
	 */
	CrossTabDescriptionCell getDescriptionCell(int c, int r)
	{
		if (c == 0 && r == 0)
		{
			return descriptionCell;
		}
		return null;
	}

	/**
	 * @see com.inet.report.renderer.crosstab.CrossTabAxisBase#getCell(int,
	 *      int)
	 */
	@Override
	CrossTabCell getCell(int column, int row)
	{
		return getDescriptionCell(column, row);
	}

	/**
	 * @see com.inet.report.renderer.crosstab.CrossTabAxisBase#getCellForEdit(int,
	 *      int)
	 */
	@Override
	CrossTabCell getCellForEdit(int column, int row)
	{
		return null;
	}

	@Override
	CrossTabCell getSpanCell(int column, int row)
	{
		return null;
	}

	@Override
	CrossTabCell getEdgeCell(int column, int row)
	{
		return null;
	}

}
