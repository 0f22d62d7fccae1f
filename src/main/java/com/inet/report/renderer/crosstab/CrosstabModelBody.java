package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTabGridLineFormat;

/**
 * This class represents the body of a cross-tab report and maintains the following
 * elements together:
 * <ul>
 * <li> Arrays containing the columns.
 * <li> The matrix containing the cells of a cross-tab report.
 * </ul>
 */

public class CrosstabModelBody extends AbstractCrosstabModelCellArea {
	/** The cells of the body */
	private CrosstabModelResult[][] matrix;

	/**
	 * Creates a model of the body.
	 * 
	 * The creation contains the following phases:
	 * <ol>
	 * <li> calculate the number of columns and rows </li>
	 * <li> Create the arrays for the columns and the rows </li>
	 * <li> Calculate the properties of every cell </li>
	 * <li> Calculate maximal pre- and postMarginTop, -MarginLeft, -MarginBottom
	 * and -MarginLeft for every position </li>
	 * <li> Calculate the grid </li>
	 * </ol>
	 * 
	 * @param results
	 *            the pattern (only containing objects of the class
	 *            <code>CrosstabModelResult</code>) for the model of the model
	 *            body, needed to calculate the model. Every instance of
	 *            <code>CrosstabModelResult</code> represents a cell in the
	 *            body.
	 * @param cellAreaProperties
	 *            the layout properties of a cross-tab report.
	 * @param model
	 *            the parent cross-tab model.
	 */
	CrosstabModelBody(CrosstabModelResult[][] results, CellAreaProperties cellAreaProperties,
			CrosstabModel model) {
		// A null or empty result array, or a summary count of 0 or less, leaves the body with no
		// columns or rows. getColumnWidths can then return null or an empty array, which
		// initialize() checks for.
		super(cellAreaProperties, model);
		int columnCount = 0;
		int rowCount = 0;
		if (results != null && results.length > 0 && cellAreaProperties.getSummaryCount() > 0) {
			matrix = results;
			// Every summary of a result gets its own grid cell along the summary axis. For example
			// 2x3 results with 2 horizontal summaries give 2 rows and 6 columns.
			columnCount = results[0].length;
			rowCount = results.length;
			if (cellAreaProperties.isSummaryHorizontal()) {
				columnCount *= cellAreaProperties.getSummaryCount();
			} else {
				rowCount *= cellAreaProperties.getSummaryCount();
			}
		}
		if (columnCount <= 0 || rowCount <= 0){
			return;
		}
		createColumns(columnCount);
		createRows(rowCount);
		setCellProperties();
		// Cell properties must be set before the column and row maxima are taken, because the
		// insets depend on the borders chosen per cell.
		setColumnsAndRows();
		
		updateGrid();
		
	}
	
	/** {@inheritDoc} */
	void setCellProperties(){
		int columnCount = getColumnCount();
		int rowCount = getRowCount();
		CellAreaProperties cellAreaProperties = getCellAreaProperties();
		int summaryCount = cellAreaProperties.getSummaryCount();
		if (columnCount == 0 ||
			rowCount == 0 ||
			summaryCount <= 0){
			return;
		}

		
		boolean summaryHorizontal = cellAreaProperties.isSummaryHorizontal();
		for (int i = 0; i < rowCount; i ++){
			for (int j = 0; j < columnCount; j++){
				boolean firstPart = false;
				boolean lastPart = false;
				CrosstabModelResultValue resultValue = null;
				
				if (summaryHorizontal){
					//The summaries are displayed horizontally
				
					//Calculate the index of the column inside the model
					int columnIndex = j / summaryCount;
					//rowIndex == i
					//Calculate the summary displayed in this cell
					int summaryIndex = j % summaryCount;
					resultValue = 
						matrix[i][columnIndex].getResultValues()[summaryIndex];
					
					//Check if it's the first or last summary of a CrosstabModelResult
					if (summaryIndex == 0){
						firstPart = true;
					}
					if (summaryIndex == summaryCount - 1){
						lastPart = true;
					}
				}else{
					//Calculate the index of the row inside the model
					int rowIndex = i / summaryCount;
					//Calculate the summary displayed in this cell
					int summaryIndex = i % summaryCount;
					resultValue = 
						matrix[rowIndex][j].getResultValues()[summaryIndex];
					
					//Check if it's the first or last summary of a CrosstabModelResult
					if (summaryIndex == 0){
						firstPart = true;
					}
					if (summaryIndex == summaryCount - 1){
						lastPart = true;
					}
				}
				// Each value remembers its grid position and area, so later lookups need no
				// search.
				resultValue.setCellArea(this);
				resultValue.setColumn(j);
				resultValue.setRow(i);				
				setCellProperties(resultValue, j, i, 
						columnCount, rowCount, 
						summaryHorizontal, 
						firstPart, lastPart);
			}
		}
	}
	
	/**
	 * Calculates and sets the all four borders of a cell (<code>resultValue</code>) 
	 * together with the margins.
	 * 
	 * Every element looks like this (l means left, t means top, r means 
	 * right, b means bottom):
	 * <pre><code>
	 * t     t     t
	 * +-----+-----+-----+
	 * | tlc | tc  | trc |
	 * l-----t-----r-----+
	 * l                 r 
	 * | lc  |     c     |
	 * +-----+-----+-----+
	 * l-----b-----r-----+
	 * | blc | bc  | brc | 
	 * +-----+-----+-----+
	 * b     b     b
	 * </code></pre>
	 * 
	 * @param resultValue the result value to set the border.
	 * @param column the column of the CrossTabResultValue.
	 * @param row the row of the column of the CrossTabResultValue.
	 * @param columnCount the count of columns of the complete body.
	 * @param rowCount the count of rows of the complete body.
	 * @param summaryHorizontal true, if summaries are put horizontally, false
	 * otherwise.
	 * @param firstPart note <code>firstPart</code> is true, if the cell to set
	 * is an <code>CrosstabModelResultValue</code> for any summary of a result,
	 * if adjacently two results are displayed they will be displayed next to
	 * or over each other depending on the parameter <code>summaryHorizontal</code>, so the
	 * first part is the left or top side of a cell. If any cell with a value
	 * is displayed but only one summary or it is the last result this
	 * parameter is true, too. In all other cases this parameter is false.
	 * @param lastPart the last part is the opposite side of the first part.
	 * 
	 * <p>
	 * Note: summary index and row/column index:
	 * </p>
	 * <p>
     * If summaries are displayed horizontally:
     * The index of the parent element is <code>j / summaryCount</code>
     * the summary is inside this cell if <code>j % summaryCount</code>
     * returns zero or <code>j % summaryCount</code> returns summaryCount - 1
     * </p>
     * <p>
     * If summaries are displayed vertically:
     * The index of the parent element is <code>i / summaryCount</code>
	 * the summary is inside this cell if <code>i % summaryCount</code>
	 * returns zero or <code>i % summaryCount</code> returns summaryCount - 1
     * </p>
	 */
	private void setCellProperties(CrosstabModelResultValue resultValue,
			int column, int row, int columnCount, int rowCount, 
			boolean summaryHorizontal, 
			boolean firstPart, boolean lastPart){
		//Set all four borders and margins of its elements

		//Initialize the boolean values
		boolean topPart = false;
		boolean leftPart = false;
		boolean bottomPart = false;
		boolean rightPart = false;

		//Check it is a top, left, bottom or right part of a element
		if (row == 0){
			topPart = true;
		}
		if (column == 0){
			leftPart = true;
		}
		if (row == rowCount - 1){
			bottomPart = true;
		}
		if (column == columnCount - 1){
			rightPart = true;
		}
		CellAreaProperties cellAreaProperties = getCellAreaProperties();
		CrossTabGridLineFormat topBorder = cellAreaProperties.getInnerHorizontalLine();
		CrossTabGridLineFormat leftBorder = cellAreaProperties.getInnerVerticalLine();
		CrossTabGridLineFormat bottomBorder = cellAreaProperties.getInnerHorizontalLine();
		CrossTabGridLineFormat rightBorder = cellAreaProperties.getInnerVerticalLine();
		// A result shown in a single cell gets inner lines inside the body and the outer border on
		// each side that touches the body edge.
		if (firstPart && lastPart){
			//It is a only single result of a CrosstabModelResult, set all borders and margins
			if (topPart){
				topBorder = cellAreaProperties.getTopBorder();
			}
			if (leftPart){
				leftBorder = cellAreaProperties.getLeftBorder();
			}
			if (bottomPart){
				bottomBorder = cellAreaProperties.getBottomBorder();
			}
			if (rightPart){
				rightBorder = cellAreaProperties.getRightBorder();
			}
		}else{
			// Between the summaries of one result the inner border is removed (null) and the
			// margin on that side is turned off, so the summaries look like one cell. Only the
			// outer sides keep lines.
			if (summaryHorizontal){
				//The summaries are displayed horizontally
				if (firstPart){
					resultValue.setRightMargin(false);
					rightBorder = null;
					if (topPart){
						topBorder = cellAreaProperties.getTopBorder();
					}
					if (leftPart){
						leftBorder = cellAreaProperties.getLeftBorder();
					}
					if (bottomPart){
						bottomBorder = cellAreaProperties.getBottomBorder();
					}
				}else if (lastPart){
					resultValue.setLeftMargin(false);
					leftBorder = null;
					if (topPart){
						topBorder = cellAreaProperties.getTopBorder();
					}
					if (bottomPart){
						bottomBorder = cellAreaProperties.getBottomBorder();
					}
					if (rightPart){
						rightBorder = cellAreaProperties.getRightBorder();
					}
				}else{
					resultValue.setLeftMargin(false);
					resultValue.setRightMargin(false);
					leftBorder = null;
					rightBorder = null;
					if (topPart){
						topBorder = cellAreaProperties.getTopBorder();
					}
					if (bottomPart){
						bottomBorder = cellAreaProperties.getBottomBorder();
					}
				}
			}else{
				//The summaries are displayed vertically
				if (firstPart){
					resultValue.setBottomMargin(false);
					bottomBorder = null;
					if (topPart){
						topBorder = cellAreaProperties.getTopBorder();
					}
					if (leftPart){
						leftBorder = cellAreaProperties.getLeftBorder();
					}
					if (rightPart){
						rightBorder = cellAreaProperties.getRightBorder();
					}
				}else if (lastPart){
					resultValue.setTopMargin(false);
					topBorder = null;
					if (leftPart){
						leftBorder = cellAreaProperties.getLeftBorder();
					}
					if (bottomPart){
						bottomBorder = cellAreaProperties.getBottomBorder();
					}
					if (rightPart){
						rightBorder = cellAreaProperties.getRightBorder();
					}
				}else{
					resultValue.setTopMargin(false);
					resultValue.setBottomMargin(false);
					topBorder = null;
					bottomBorder = null;
					if (leftPart){
						leftBorder = cellAreaProperties.getLeftBorder();
					}
					if (rightPart){
						rightBorder = cellAreaProperties.getRightBorder();
					}
				}
			}
		}
		resultValue.setLeftBorder(leftBorder);
		resultValue.setRightBorder(rightBorder);
		resultValue.setTopBorder(topBorder);
		resultValue.setBottomBorder(bottomBorder);	
	}

	/** {@inheritDoc} */
	void setColumnsAndRows(){
		int columnCount = getColumnCount();
		int rowCount = getRowCount();
		int summaryCount = getCellAreaProperties().getSummaryCount();
		if (columnCount == 0 ||
			rowCount == 0 ||
			summaryCount <= 0){
			return;
		}
		
		//Get the columnWidth and rowHeight
		for (int i = 0; i < rowCount; i++){
			for (int j = 0; j < columnCount; j++){
				// The body cells are always CrosstabModelResultValue instances, so this cast holds
				// for every index inside the grid.
				CrosstabModelResultValue cell = (CrosstabModelResultValue) getCellByIndex(j, i);
				setMaxTopElementInset(cell, i);
				setMaxLeftElementInset(cell, j);
				setMaxBottomElementInset(cell, i);
				setMaxRightElementInset(cell, j);
				setMaxElementWidth(cell, j);
				setMaxElementHeight(cell, i);
			}
		}
	}
	
	/**
	 * Returns the row heights in the given interval.
	 *
	 * @param startIndex the start row index.
	 * @param endIndex the end row index.
	 * 
	 * @return the row heights in the given interval.
	 */
	int[] getRowHeightsByIndex(int startIndex, int endIndex){
		int[] rowHeights = getRowHeights();
		if (rowHeights == null){
			return null;
		}
		CellAreaProperties cellAreaProperties = getCellAreaProperties();
		int topBorderSize = cellAreaProperties.getTopBorderSize();
		int bottomBorderSize = cellAreaProperties.getBottomBorderSize();
		// The outer border sizes are passed separately from the inner line size, so the first and
		// last entries can account for the outer border rather than an inner line.
		return CrosstabModelHelper.getArrayByIndex(rowHeights, startIndex, endIndex, 
				topBorderSize, cellAreaProperties.getInnerHorizontalLineSize(), bottomBorderSize);
	}

	/**
	 * Returns the column widths in the given interval.
	 *
	 * @param startIndex the start column index.
	 * @param endIndex the end column index.
	 * 
	 * @return the column widths in the given interval.
	 */
	int[] getColumnWidthsByIndex(int startIndex, int endIndex){
		int[] columnWidths = getColumnWidths();
		if (columnWidths == null){
			return null;
		}
		CellAreaProperties cellAreaProperties = getCellAreaProperties();
		int leftBorderSize = cellAreaProperties.getLeftBorderSize();
		int rightBorderSize = cellAreaProperties.getRightBorderSize();
		return CrosstabModelHelper.getArrayByIndex(columnWidths, startIndex, endIndex, 
				leftBorderSize, cellAreaProperties.getInnerVerticalLineSize(), rightBorderSize);
	}

	/** {@inheritDoc} */
	AbstractCrosstabModelCell getCellByIndex(int column, int row) {
		int columnCount = getColumnCount();
		int rowCount = getRowCount();
		// Out-of-range indices return null instead of throwing an exception.
		if (column < 0 ||
			column >= columnCount ||
			row < 0 ||
			row >= rowCount){
			return null;
		}
		CellAreaProperties cellAreaProperties = getCellAreaProperties();
		int summaryCount = cellAreaProperties.getSummaryCount();
		if (cellAreaProperties.isSummaryHorizontal()){
			//The summaries are displayed horizontally
		
			//Calculate the index of the column inside the model
			int columnIndex = column / summaryCount;
			//rowIndex == i
			//Calculate the summary displayed in this cell
			int summaryIndex = column % summaryCount;
			return matrix[row][columnIndex].getResultValues()[summaryIndex];
		}else{
			//Calculate the index of the row inside the model
			int rowIndex = row / summaryCount;
			//Calculate the summary displayed in this cell
			int summaryIndex = row % summaryCount;
			return matrix[rowIndex][column].getResultValues()[summaryIndex];
		}
	}

	/** {@inheritDoc} */
	AbstractCrosstabModelCell getCellContainsIndex(int column, int row) {
		// Body cells never span, so the cell containing an index is the cell at that index.
		return getCellByIndex(column, row);
	}
	
	/**
	 * Returns the matrix of the body.
	 * 
	 * @return the matrix of the body.
	 */
	public CrosstabModelResult[][] getMatrix() {
		return matrix;
	}
	
	/** {@inheritDoc} */
	AbstractCrosstabModelCell getLeftCuttedCellByIndex(int column, int row){
		// Body cells are never cut, so these methods always return null.
		return null;
	}
	
	/** {@inheritDoc} */
	AbstractCrosstabModelCell getTopCuttedCellByIndex(int column, int row){
		return null;
	}
}
