package com.inet.report.renderer.rtf;

import com.inet.report.BaseUtils;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.rtf.crosstab.CTCellList;
import com.inet.report.renderer.rtf.crosstab.CTMasterCell;
import com.inet.report.renderer.rtf.crosstab.CTRow;
import com.inet.report.util.MemoryStream;

import java.awt.Insets;

/**
 * Handles all the Stuff about cross tabs in document renderer
 */

public class RTFCTWriter {

	final static byte[] CT_LIN = BaseUtils.getBytes("\\lin");

	final static byte[] CT_RIN = BaseUtils.getBytes("\\rin");

	private final static byte[] CT_INTABLE = BaseUtils.getBytes("\\intbl");

	final static byte[] CT_CELL = BaseUtils.getBytes("\\cell");

	private final static int CELL_GAP = 0;

	private RTFDocumentWriter writer;
	
	private int tableX;
	
	private int tableY;
	
	private int[] rowHeights;
	
	private int[] rightColumnPositions;
	
	private CTCellList connectedCellList;
	
	private MemoryStream rowStream;

	private MemoryStream cellDefStream = new MemoryStream();

	private MemoryStream cellStream = new MemoryStream();

	private int rowIndex;

	private CTRow ctRow;
	
	
	RTFCTWriter(int tableX, int tableY, int[] columnWidths, int[] rowHeights, RTFDocumentWriter writer, boolean createRowStream) {
		this.writer = writer;
		this.tableX = tableX;
		this.tableY = tableY;
		this.rowHeights = rowHeights;
		// Right edges are cumulative column widths, so widths {100, 200, 50} give {100, 300, 350};
		// a span's right edge is the entry of its last column.
		this.rightColumnPositions = new int[columnWidths.length];

		int right = 0;
		for (int i=0; i<columnWidths.length; i++) {
			right += columnWidths[i];
			this.rightColumnPositions[i] = right;
		}

		// Without a row stream the crosstab's rows have nowhere to go, so writeStartRow,
		// writeEndRow and endTable only work when this flag was set.
		if (createRowStream) {
			this.rowStream = new MemoryStream();
			this.rowStream.write('{');
			this.ctRow = new CTRow(rowStream);
		}

		// Cells spanning several rows are queued here so their continuation cells can be written
		// in the rows below.
		this.connectedCellList = new CTCellList(writer, this);
	}
	
	
	void endTable() {
		// The closing brace pairs with the one written in the constructor; the whole crosstab is
		// handed to the document writer as a single group.
		if (this.rowStream != null) {
			this.rowStream.write('}');
			writer.addObject(0, this.rowStream);
		}

		// Resetting the row index and clearing queued spanning cells lets the next table start at
		// row 0 without stale continuation cells.
		this.rowIndex = 0;
		this.rowStream = null;
        this.connectedCellList.clear();
	}
	
	public void writeStartRow() {
		// rowIndex must be a valid index into rowHeights, so no more rows may be started than
		// there are heights.
		this.ctRow.start(this.rowIndex, this.tableX, this.tableY, CELL_GAP, this.rowHeights[this.rowIndex]);
	}

	public void writeStartFPRow(){
		this.ctRow.startFreePos( this.rowIndex, this.tableX, CELL_GAP, this.rowHeights[this.rowIndex] );
	}

	/**
     * Writes end of row definition
     *
     */
	public void writeEndRow() {

		// first write "drop down" cells
		this.connectedCellList.writeConnectedCellsUntil(this.rowIndex + 1, 0);

		// Cell definitions must precede cell contents inside the row, so the definition stream is
		// copied before the content stream.
		this.cellDefStream.writeTo(rowStream);
		this.cellStream.writeTo(rowStream);
		this.ctRow.closeRowDescription();

		// Both buffers are reused for the next row and must be emptied after being copied.
		this.cellDefStream.reset();
		this.cellStream.reset();
		this.rowIndex++;
	}
	
    /**
     * Writes cell definition into cel definition stream (appended to row description) and text for this cell into the corresponding
     * cell stream (also appended to row description).
     * 
     * @param leftColumnIndex cell column index where cell begins
     * @param topRowIndex cell row index where cell begins
     * @param colSpan number if columns spanned by cell
     * @param rowSpan number if rows spanned by cell
     * @param ca cell adornment
     * @param pad cell padding or <code>null</code> if cell has no padding (= no text)
     * @param alignment text alignment (for now:  0: vertical top; 1: vertical center, 2: vertical bottom, 3: vertical stretch)
     * @param marginLeft text left margin
     */
	public void writeCell(int leftColumnIndex, int topRowIndex, int colSpan, int rowSpan, CellAdornment ca, Insets pad, int alignment, int marginLeft) {

		// Continuation cells of row-spanning cells that lie to the left of this cell in this row
		// are written first, keeping RTF cells in column order.
		this.connectedCellList.writeConnectedCellsUntil(topRowIndex, leftColumnIndex);

		// leftColumnIndex + colSpan must not exceed the column count, or this index is out of
		// range.
		int right = this.rightColumnPositions[leftColumnIndex + colSpan - 1];
		// Only a cell ending at the last column is narrowed by its right border width, keeping
		// that border inside the table's right edge.
		if (leftColumnIndex + colSpan == this.rightColumnPositions.length) {
			if (ca.getRightStyle() != 0) {
				right -= ca.getRightLineWidth();
			}
		}
		CTMasterCell cell = new CTMasterCell(topRowIndex, leftColumnIndex, colSpan, rowSpan, right + tableX, ca, false);

		// Only cells spanning more than one row need continuation cells in later rows.
		if (rowSpan > 1) {
			this.connectedCellList.appendConnectedCells(cell);
		}

		int cellVertAlignment = alignment;

		cell.writeCellDefinition(this.cellDefStream, this.writer, cellVertAlignment);

		this.cellStream.write(RTFUtils.SLPARD);
		this.cellStream.write(CT_INTABLE);

		int marginLeft2 = 0;
		int marginRight = 0;
		// A null pad means no text, so both margins stay 0.
		if (pad != null) {
			marginLeft2 = pad.left;
			marginRight = pad.right;
		}
		// Integer.MIN_VALUE is not positive, so no line spacing is written for crosstab cells.
		writeTextElement(this.cellStream, ca, marginLeft2, marginRight, Integer.MIN_VALUE);
	}

    /**
     * This function write a RTF element to the given MemoryStream. It uses the <code>cell adornment</code> for the background color.
     * 
     * @param memoryStream
     *            MemoryStream where the result RTF is stored
     * @param ca
     *            <code>CellAdornment</code> of the RTF element
     * @param marginLeft
     *            left margin of this element
     * @param marginRight
     *            right margin of this element
     * @param lineHeight
     *            line spacing of this element. If this value is lower or equal 0, the line spacing is not written.
     */
    private void writeTextElement(MemoryStream memoryStream, CellAdornment ca, int marginLeft, int marginRight, int lineHeight) {
        // Zero or negative heights skip the spacing control word entirely.
        if (lineHeight > 0)
        {
            memoryStream.write(RTFText.LINE_SPACE);
            memoryStream.writeIntAsString(lineHeight);
        }
        memoryStream.write(CT_LIN);
        memoryStream.writeIntAsString(marginLeft);
        memoryStream.write(CT_RIN);
        memoryStream.writeIntAsString(marginRight);

        int bgColor = RTFColor.getRGBColor(ca.getBackColor());

        // A fully transparent background maps to COLOR_NOT_DEFINED and writes no cell shading.
        if (bgColor != RTFColor.COLOR_NOT_DEFINED) {
            memoryStream.write(RTFColor.CBPAT);
            memoryStream.writeIntAsString(this.writer.getColorHandler().getColorID(bgColor));
        }
    }

	/**
     * Writes an empty CT cell
     *
	 * @param cellStream stream with cell description
	 */
	public static void writeEmptyCell(MemoryStream cellStream) {
		cellStream.write(RTFUtils.SLPARD);
		cellStream.write(CT_INTABLE);
		cellStream.write(CT_CELL);
	}

	/**
     * Gets cell definition stream
     *
	 * @return cell definition stream
	 */
	public MemoryStream getCellDefinitionStream() {
		return this.cellDefStream;
	}

	/**
     * Gets cell stream
     *
	 * @return cell stream
	 */
	public MemoryStream getCellContentStream() {
		return this.cellStream;
	}

	/**
     * Gets right column positions
     *
	 * @return array containing with columns' right end positions
	 */
	public int[] getRightColumnPositions() {
		return this.rightColumnPositions;
	}

    /**
     * generates horizontal and vertical grid lines for the corresponding crosstab, i.e. and writes all needed commands to generate them into supplied {@link MemoryStream}.
     * 
     * @param crossTabCells array containing definitions of cells which should be included into the output. May contain <code>null</code> values meaning that cell at that position
     *      won't be generated (masked cells, for example).
     * @param memoryStream stream to receive commands to draw lines
     */ 
	public void generateGridlines(CTMasterCell[][] crossTabCells, MemoryStream memoryStream) {
		// Every later access assumes crossTabCells has rowHeights.length rows and one entry per
		// column; null entries mark cells not to draw.
		if (crossTabCells == null) {
			return;
		}

		int lineStyle = 0;
		int lineWidth = 0;
		int lineColor = RTFColor.COLOR_NOT_DEFINED;
		int ind = 0;

		int runX = 0;	// starting x location of current run
		int runXX = 0;	// ending (right) x location  of current run
		int runY = 0;	// starting y location of current run
		int runYY = 0;	// ending (bottom) x location  of current run

		int rowCount = this.rowHeights.length;
		int colCount = this.rightColumnPositions.length;
		int absRow = 0;
		int absCol = 0;
		int sr = 1;
		int sc = 1;

		int yLoc = 0;
		int xLoc = 0;
		// first write horizontal grid lines
		for (int row = 0; row < this.rowHeights.length; row++) {
			// A row covered by a spanning first-column cell advances yLoc by its own height only,
			// as the loop steps one row at a time.
			if (crossTabCells[row][0] == null) {
				yLoc += this.rowHeights[row];
				continue;
			}
			sr = crossTabCells[row][0].getRowSpan();
			CellAdornment ca = crossTabCells[row][0].getCellAdornment();

			runX = 0;
			runXX = 0;

			absCol = 0;
			// The column step uses the span of the last visible cell; a null entry keeps the
			// previous span.
			for (int col = 0; col < this.rightColumnPositions.length; col += sc) {
				if (crossTabCells[row][col] == null) {
					continue;
				}
				sc = crossTabCells[row][col].getColSpan();
				ca = crossTabCells[row][col].getCellAdornment();

				if (ca == null) {
					continue;
				}

				int gridLineWidthNew = ca.getTopLineWidth();
				int gridLineColorNew = ca.getTopBorderColor();
				int gridLineStyleNew = ca.getTopStyle();

				boolean isFillCell = crossTabCells[row][col].isFillCell();

				// Start a new run
				if (col == 0) {
					lineStyle = gridLineStyleNew;
					lineWidth = gridLineWidthNew;
					lineColor = gridLineColorNew;
				}

				// If a part of current run, then update current run
				if (gridLineStyleNew == lineStyle && 
					gridLineColorNew == lineColor && !isFillCell) {
					// Update end location of current run
					runXX = this.rightColumnPositions[col + sc - 1];

					// Else if type is different, then generate current run...
				} else {
					// Skip x location causes by "filll cell": each first cell after a filled one should start at right border of filled cell as it's positioned above filled cell... 
					if (isFillCell && runXX - runX == 0) {
						runXX = this.rightColumnPositions[col + sc - 1];
						runX =  this.rightColumnPositions[col + sc - 1];
						
					} else {
						absCol = col + sc;
						// A run is drawn only if it has positive length and a visible style,
						// defined color and positive width.
						if (runXX - runX > 0 && lineStyle != 0 && lineColor != RTFColor.COLOR_NOT_DEFINED && lineWidth > 0) {
							// The line is shifted down by half its width so it lies inside the row
							// instead of being centred on the row edge.
							int w = getGridLineWidth("Top", row, col, crossTabCells) / 2;
							RTFShape.drawLineShape(this.tableX + runX,	this.tableY + yLoc + w, runXX - runX, 0, lineStyle, lineWidth, lineColor, this.writer, memoryStream);
						}
	
						lineStyle = gridLineStyleNew;
						lineWidth = gridLineWidthNew;
						lineColor = gridLineColorNew;

						// for first run we must start at very leftern position
						if (col == 0) {
							runX = 0;
							runXX = 0;
							
						} else {

							// for filled cells we take right position of this cell as "drawing end" of previous run
							// (remember that we'll finally skip drawing of filled cell itself)
							if (isFillCell) {
								runX = this.rightColumnPositions[col + sc - 1];;
								runXX = this.rightColumnPositions[col + sc - 1];;
							} else {
								runX = this.rightColumnPositions[col - 1];
								runXX = this.rightColumnPositions[col + sc - 1];
							}
						}
					}
				}
			}

			// The last run in the row is emitted here because the loop only draws a run when a
			// different one starts.
			int w = getGridLineWidth("Top", row, absCol, crossTabCells) / 2;
			RTFShape.drawLineShape(this.tableX + runX, this.tableY + yLoc + w, runXX - runX, 0,
					lineStyle, lineWidth, lineColor, this.writer, memoryStream);
			// yLoc is the top of the next row, so after the loop it equals the table's total
			// height.
			yLoc += this.rowHeights[row];
		}

		// finally draw bottom line of table (as this is not handled by our loop)
		runX = 0;
		runXX = 0;
		absRow = rowCount - 1;
		absCol = 0;
		sc = 1;
		// Bottom borders exist only on the last row, using that row's cells and their bottom
		// attributes.
		for(int col = absCol; col < this.rightColumnPositions.length; col += sc ) {
			if (crossTabCells[rowCount - 1][col] == null) {
				continue;
			}
			sc = crossTabCells[rowCount - 1][col].getColSpan();
			CellAdornment ca = crossTabCells[rowCount - 1][col].getCellAdornment();

			if (ca == null) {
				continue;
			}

			int gridLineWidthNew = ca.getBottomLineWidth();
			int gridLineColorNew = ca.getBottomBorderColor();
			int gridLineStyleNew = ca.getBottomStyle();

			if (col == 0) {
    			lineStyle = gridLineStyleNew;
    			lineWidth = gridLineWidthNew;
    			lineColor = gridLineColorNew;
			}

			// If a part of current run, then update current run
			if (gridLineStyleNew == lineStyle && gridLineColorNew == lineColor) {
				// Update end location of current run
				runXX = this.rightColumnPositions[col + sc - 1];

				// Else if type is different, then generate current run...
			} else {
				if (lineStyle != 0 && lineColor != -1 && lineWidth > 0) {
				
					int w = getGridLineWidth("Bottom", absRow, absCol, crossTabCells) / 2;
					// Bottom lines are shifted up by half their width to stay inside the table.
					RTFShape.drawLineShape(this.tableX + runX,
							this.tableY + yLoc - w,
							runXX - runX, 0,
							lineStyle, lineWidth, lineColor, this.writer,
							memoryStream);
				}

				lineStyle = gridLineStyleNew;
				lineWidth = gridLineWidthNew;
				lineColor = gridLineColorNew;

				// for first run we must start at very leftern position
				if (col == 0) {
					runX = 0;
				} else {
					runX = this.rightColumnPositions[col - 1];
				}
				runXX = this.rightColumnPositions[col + sc - 1];
				absRow = rowCount - 1;
				absCol = col;
			}
		}

		int w = getGridLineWidth("Bottom", absRow, absCol, crossTabCells) / 2;
		RTFShape.drawLineShape(this.tableX + runX,
				this.tableY + yLoc - w,
				runXX - runX, 0,
				lineStyle, lineWidth, lineColor, this.writer,
				memoryStream);

		xLoc = 0;
		int hei = 0;
		CellAdornment ca = null;
		// now the vertical lines
		lineStyle = 0;
		lineWidth = 0;
		lineColor = RTFColor.COLOR_NOT_DEFINED;
		absCol = 0;
		absRow = 0;
		int cumulatedWidth = 0;
		for (int col = 0; col < this.rightColumnPositions.length; col++) {
			if (crossTabCells[0][col] == null) {
				continue;
			}

			if (col > 0) {
				xLoc = this.rightColumnPositions[col - 1];
			}

			sc = crossTabCells[0][col].getColSpan();
			boolean isFillCell = crossTabCells[0][col].isFillCell();
			ca = crossTabCells[0][col].getCellAdornment();
			if (ca == null) {
				continue;
			}
			yLoc = 0;
			hei = 0;
			sr = 1;
			int additionalHeight = 0;
			int additionalY = 0;
			// For column 0 the width is taken from row 1, otherwise from row 0; either way it
			// offsets the line half its width to the right.
			w = getGridLineWidth("Left", col == 0 ? 1:0, col, crossTabCells) / 2;
			for (int row = 0; row < this.rowHeights.length; row += sr) {
				if (crossTabCells[row][col] == null) {
					for (ind = 0; ind < sr; ind++) {
						yLoc += this.rowHeights[row + ind];
					}
					continue;
				}
				sr = crossTabCells[row][col].getRowSpan();
				ca = crossTabCells[row][col].getCellAdornment();
				if (ca == null) {
					continue;
				}

				int gridLineWidthNew = ca.getLeftLineWidth();
				int gridLineColorNew = ca.getLeftBorderColor();
				int gridLineStyleNew = ca.getLeftStyle();

				if (row == 0) {
					lineStyle = gridLineStyleNew;
					lineWidth = gridLineWidthNew;
					lineColor = gridLineColorNew;
				}

				isFillCell = crossTabCells[row][col].isFillCell();
				
				// If a part of current run, then update current run
				if (gridLineStyleNew == lineStyle && gridLineColorNew == lineColor && !isFillCell) {
					// Update end location of current run
					for (ind = 0; ind < sr; ind++) {
						hei += this.rowHeights[row + ind];
					}

					// Else if type is different, then generate current run...
				} else {
					// Height of fill cells is collected so a run that starts after them begins
					// below the fill area.
					if (isFillCell) {
						for (ind = 0; ind < sr; ind++) {
							additionalHeight += this.rowHeights[row + ind];
						}
					}					
					// row > 0 prevents drawing before any run has started in this column.
					if (hei > 0 && row > 0 && lineStyle != 0 && lineColor != -1 && lineWidth > 0) {
						RTFShape.drawLineShape(this.tableX + xLoc + w, this.tableY + yLoc + additionalY,
								cumulatedWidth, hei, lineStyle, lineWidth, lineColor, this.writer, memoryStream);
					}
					lineStyle = gridLineStyleNew;
					lineWidth = gridLineWidthNew;
					lineColor = gridLineColorNew;
					absCol = 0;
					absRow = 0;
					cumulatedWidth = 0;

					additionalY = 0;
					if (row == 0) {
						if (isFillCell) {
							yLoc += additionalHeight;
						} else {
							yLoc += hei;
						}
					} else {
						
						yLoc += hei;
						if (isFillCell) {
							for (ind = 0; ind < sr; ind++) {
								yLoc += this.rowHeights[row + ind];
							}
						}
						// A new run starting below row 0 begins half the top border width lower so
						// it meets the horizontal line instead of overlapping it.
						additionalY = getGridLineWidth("Top", row, col, crossTabCells) / 2;
					}
					
					if (isFillCell) {
						hei = 0;
					} else {
						hei = 0;
						for (ind = 0; ind < sr; ind++) {
							hei += this.rowHeights[row + ind];
						}
						additionalHeight = 0;
					}
				}
			}
			yLoc += additionalY;
			
			// hei - additionalY compensates for the start having been moved down by additionalY.
			if (hei > 0 && lineStyle != 0 && lineColor != -1 && lineWidth > 0) {
				RTFShape.drawLineShape(tableX + xLoc + w, tableY+ yLoc, cumulatedWidth, hei - additionalY, lineStyle, lineWidth, lineColor, writer, memoryStream);
			}
		}

        // right side
		yLoc = 0;
        absRow = rowCount - 1;
        absCol = colCount - 1;
        // The right border sits at the table's right edge, shifted left by half its width.
        xLoc = this.rightColumnPositions[this.rightColumnPositions.length - 1];
        w = getGridLineWidth("Right", absRow, absCol, crossTabCells) / 2;
        cumulatedWidth = 0;
        hei = 0;
        sr = 1;
		// Only the last column's right borders are drawn, merging equal runs down the rows like
		// the left borders.
		for (int row = 0; row < this.rowHeights.length; row += sr) {
			if (crossTabCells[row][this.rightColumnPositions.length - 1] == null) {
				continue;
			}
			
			sr = crossTabCells[row][colCount - 1].getRowSpan();
			ca = crossTabCells[row][colCount - 1].getCellAdornment();
			if (ca == null) {
				continue;
			}
			int gridLineWidthNew = ca.getRightLineWidth();
			int gridLineColorNew = ca.getRightBorderColor();
			int gridLineStyleNew = ca.getRightStyle();

			if (row == 0) {
				lineStyle = gridLineStyleNew;
				lineWidth = gridLineWidthNew;
				lineColor = gridLineColorNew;
			}

			if (gridLineStyleNew == lineStyle && gridLineColorNew == lineColor) {
				for (ind = 0; ind < sr; ind++) {
					hei += this.rowHeights[row + ind];
				}
			} else {
				if (row > 0 && lineStyle != 0 && lineColor != -1 && lineWidth > 0) {
					RTFShape.drawLineShape(this.tableX + xLoc - w, this.tableY + yLoc, cumulatedWidth, hei, lineStyle, lineWidth, lineColor, this.writer, memoryStream);
				}
				lineStyle = gridLineStyleNew;
				lineWidth = gridLineWidthNew;
				lineColor = gridLineColorNew;
				if (row == 0) {
					yLoc = 0;
				} else {
					yLoc += hei;
				}
				// The new run starts with the full height of the span.
				hei = 0;
				for (ind = 0; ind < sr; ind++) {
					hei += this.rowHeights[row + ind];
				}
			}
		}

		RTFShape.drawLineShape(this.tableX + xLoc - w,	this.tableY + yLoc,	cumulatedWidth, hei, lineStyle, lineWidth, lineColor, this.writer, memoryStream);
	}

	private enum BorderProps { Default, Left, Right, Top, Bottom }
	
	
	/** 
	 * resolve correct grid line width
	 * @param directive border side: "Top", "Bottom", "Left" or "Right"
	 * @param row row index of the cell
	 * @param col column index of the cell
	 * @param ctCells cross tab cells
	 * @return line width of the given border side, or 0 if there is no visible border
	 */
	static int getGridLineWidth(String directive, int row, int col, CTMasterCell[][] ctCells) {
		// Out-of-range indices, null arrays, null cells or missing adornments all yield 0, so
		// callers may pass any position.
		if (ctCells == null || ctCells.length-1 < row || ctCells[0].length-1 < col || ctCells[row][col] == null) {
			return 0;
		}

		CellAdornment ca = ctCells[row][col].getCellAdornment();
		if (ca == null) {
			return 0;
		}

		BorderProps direction = BorderProps.Default;
		// An unknown side name falls back to Default and so returns 0.
		try {
			direction = BorderProps.valueOf(directive);
		} catch (IllegalArgumentException e1) {
		}

		switch (direction) {
		case Top:
			// A side counts as visible only with a positive style and a defined color; otherwise
			// its width is ignored.
			if (ca.getTopStyle() > 0 && ca.getTopBorderColor() != -1) {
				return ca.getTopLineWidth();
			}
			break;

		case Bottom:
			if (ca.getBottomStyle() > 0 && ca.getBottomBorderColor() != -1) {
				return ca.getBottomLineWidth();
			}
			break;

		case Left:
			if (ca.getLeftStyle() > 0 && ca.getLeftBorderColor() != -1) {
				return ca.getLeftLineWidth();
			}
			break;

		case Right:
			if (ca.getRightStyle() > 0 && ca.getRightBorderColor() != -1) {
				return ca.getRightLineWidth();
			}
			break;

		default:
			break;
		}
		return 0;
	}

}
