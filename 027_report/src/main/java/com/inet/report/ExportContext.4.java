package com.inet.report;

import com.inet.report.list.IntRowList;
import com.inet.report.list.ObjectList;
import com.inet.report.pool.FontPool;
import com.inet.report.util.ExportBuffer;
import com.inet.report.util.FontNames;
import java.awt.FontMetrics;
import java.util.Hashtable;

final class ExportContext extends DocumentContext {
    private boolean limitFirstColumn = true;

    private ObjectList crossTables;
    private IntRowList rowBuffer = new IntRowList();
    private SortedIntList columnPositions = new SortedIntList();
    private int[] columnIndexMap;
    IntRowList rowList;
    private int cellLeft;
	SortedIntList cellStyles;
	int[] colWidths;
    private int leftOffset;
    private int baseY;
    int baseOffset = 0;
    
    private int defaultBackground = -1;

    int subreportIndex = -1;

    int currentIndex = -1;

    private Hashtable elementPositions;
    private Hashtable colorTable;
    Hashtable elementCache;
    
    private boolean dirty4;
    
    int columnGap;
    int colOffset;
    int blockCol;
    int crossTabIndex2;

    private static int idCounter;
    private transient boolean firstPass;
    int curRow;
    int curCol;
    int columnOffset2;

    /**
     * Reused for the border of every element.
     */
    private BorderAdornment borderAdornment;

    BGCell firstBackground;
    BGCell sectionBackground;
    private int baseOffset2;

    final class BGCell extends ExportContext.ElementCell
    {

        /**
         * Constructs a new BGCell.
         * @param ba the cell attributes, may be null
         */
        BGCell( CellAttribute ba, int i,int left, int top, int right, int bottom)
        {
            super( ba,i, left, top, right, bottom, 2);
        }

		BGCell(CellAttribute ba, int i, int left, int top, SectionRow topRow, SectionRow bottomRow) {
			super(ba, i, left, top, topRow, bottomRow, 2);
		}
    }

    /**
     * The static accessors return the value just stored; addFlags ORs bits into the existing
     * flags.
     */
    final static class SectionRow
    {
        private int top;

        private int bottom;

        private int flags;

        SectionRow(int row)
        {
            this.top = row;
        }

		static int getTop(SectionRow r) {
			return r.top;
		}

		static int setTop(SectionRow r, int value) {
			return r.top =value;
		}

		static int getFlags(SectionRow r) {
			return r.flags;
		}

		static int setBottom(SectionRow r, int bottom2) {
			return r.bottom = bottom2;
		}

		static int getBottom(SectionRow r) {
			return r.bottom;
		}

		static int addFlags(SectionRow r, int flags2) {
			return r.flags |= flags2;
		}

		static int setFlags(SectionRow r, int flags2) {
			return r.flags = flags2;
		}
    }
    
    static final class RendererXlsSavePoint extends ReportContext.RendererSavePoint
    {
    	int dataMark = 0;
    }
	
	private int layoutElement( int left, int top, int right, int bottom, Element e, boolean sameTop, boolean sameBottom)
    {
		e.evalShadowOffset(this);
        // nothing to draw for an element without width
        if( left == right )
        {
            return 0;
        }
        int lineStyle;
        if ((lineStyle = e.evalLeftLineStyle(this)) == 0)
        	lineStyle = e.evalTopLineStyle(this);
        int fillColor = e.evaluateBackColor( this);
        int color = e.evalForeColor(this);
        // elements without border and background produce no cells
        if( lineStyle == 0 && fillColor == -1 )
        {
            return 0;
        }
        // Both edges are shifted by leftOffset, and for subreports also by baseY.
        top = top + leftOffset;
        bottom = bottom + leftOffset;
		if (subreportId != 0) {
			top += baseY;
			bottom += baseY;
		}
        MPositions m;
        // With stored positions the columns come from them; otherwise from the element's format
        // state.
        if (( m = findPositions(e, true)) != null )
        {
           cellLeft = MPositions.lookup( m, curRow, curCol, columnOffset2);
        }
        else
        {
            cellLeft = ((FormatState)e.transientState ).columnIndex;
        }
        int right2;
        if (m != null ) {
        	MPositions m2;
        	// Without an entry in colorTable the right column is 0.
        	if ((m2 = (MPositions)colorTable.get(e)) == null)
        		right2 =0;
        	else 
        		right2=MPositions.lookup( m2, curRow, curCol, columnOffset2);
        } else
        	right2 = ((FormatState)e.transientState ).lastIndex;
		SectionRow topRow = getOrCreateRow(top, 1);
		SectionRow bottomRow = getOrCreateRow(bottom, 2);
		// A border needs both a line style and a color; the fill only needs a color.
		if( lineStyle != 0 && color != -1 )
		{
		    int spacing = 0;
            BorderAdornment.initWidths(this.borderAdornment, lineStyle, lineStyle, lineStyle, lineStyle, color, false, e.evalShadowOffset(this));
		    addAdornmentLinesEx( this.borderAdornment, cellLeft, right2, topRow, bottomRow, false, sameTop, sameBottom);
		}
        if( fillColor != -1 )
        {
            addCell(new ExportContext.BGCell(null, fillColor, cellLeft, right2, topRow, bottomRow));
        }
        // Returns the shifted bottom, or 0 when nothing was laid out.
        return bottom;
    }
	
    /**
     * Returns the bottom of the picture.
     * 
     * @param picture
     *            not null.
     * @return The new yPosition.
     */
    final int renderPicture( Picture picture)
    {
        // Nothing is drawn; only the bottom edge is reported.
        return picture.yPosition + picture.height;
    }
    
	final int renderChart(Chart chart) {
		return chart.yPosition + chart.height;
	}
	
	/**
	 * Scales a distance to a column width; a negative distance counts as 100.
	 */
	static int countSectionsBelowLevel(int width)
    {
		 if (width < 0 ) {
			 width = 100;
		 } 
        // Adding 52, half of 104, rounds to nearest instead of truncating. Example: 104 gives 256;
        // a negative width counts as 100 and gives 246.
        return (width * 256 + 52) / 104;
    }
	
	private void getSubreportArea() {
		if (this.cellStyles.size()>0) {
			int w = this.cellStyles.get(0) -0; 
			// When the first column would start beyond 200, a boundary at 0 is added with
			// tolerance 0.
			if (this.limitFirstColumn && w > 200) {
				this.cellStyles.addWithTolerance(0, 0);
			}
		}
	}
	
	private void resetCrossTab() {
		int lastIndex = 0;
		for (int i = 0, cell = 0; i < this.cellStyles.size(); i++) {
			// The first position is skipped unless baseOffset is 1; lastIndex is not moved then,
			// so the next width is measured from 0 and colWidths gets one entry fewer.
			if ((i == 0) && (this.baseOffset != 1))
				continue;
			int index = this.cellStyles.get(i);
			colWidths[cell] = countSectionsBelowLevel(index - lastIndex);
			lastIndex = index;
			cell++;
		}	
	}

	/**
	 * Creates an empty save point for this renderer.
	 */
	final ReportContext.RendererSavePoint createSavePoint() {
		return new RendererXlsSavePoint();
	} 

    /**
     * Remembers the current size of the save point store.
     * @param save the save point to fill
     */
    final void saveEngineState(ReportContext.RendererSavePoint save) {
    		RendererXlsSavePoint save2 = (RendererXlsSavePoint)save;
    		// Records how many entries the store held, so a restore can cut it back to that size.
    		save2.dataMark = savePointStore.size();
		
	}

	/**
	 * Truncates the save point store back to the size remembered in the save point.
	 * @param save the save point to restore
	 */
	final void restoreEngineState(ReportContext.RendererSavePoint save) {
    		RendererXlsSavePoint load2 = (RendererXlsSavePoint)save;
    		// A mark beyond the current size means entries after the save point are already gone;
    		// truncating cannot restore them.
    		if (load2.dataMark  > savePointStore.size()) {
    			throw new RuntimeException("restore impossible, data lost");
    		}
    		savePointStore.truncate(load2.dataMark);
    	}
	
	final boolean isRestorable()
    {
		return false;
    }
	
	public final boolean hasMoreRows() {return false;}

	final void writeCrossTab(TableCellBase[][] cells, ExportBuffer buffer) {
		// Logged only; the table is still written.
		if (getRowCount() == 0) {
			ReportLogger.logError("excel export: No data for crosstable found");
		}
		CrossTab crossTab = (CrossTab) this.crossTables.get(this.crossTabIndex2);
		int[] levels = null;
		if (crossTab.indentRowLabel) {
			levels = new int[crossTab.rows.length];
			int level = 0;
			if (!crossTab.evalSuppressColumnGrandTotals(this)) {
				level++;
				levels[0] = 1;
			} else {
				levels[0] = -1;
			}
			for (int i = 1; i < crossTab.rows.length; i++) {
				if (!crossTab.rows[i].evaluateSuppressGroupLabel(this)) {
					if (level < 3) {
						level++;
					}
					levels[i] = level;
				} else {
					levels[i] = -1;
				}
			}
			// With exactly two levels in use, level 2 is raised to 3, so the deepest indent is
			// always 3 (line 281 caps it there). Example: visible grand total and one group give
			// [1, 2], then [1, 3]. Suppressed rows keep -1.
			if (level == 2) {
				for (int i = 1; i < crossTab.rows.length; i++) {
					if (levels[i] == 2) {
						levels[i] = 3;
					}
				}
			}
		}
		// Without elementPositions null is passed, and exportRows falls back to getColumnWidths.
		exportTable(cells, crossTab.getCell(0).getFieldElementCount(), levels,
				this.elementPositions != null ? (MPositions) this.elementPositions.get(crossTab) : null);
	}

	final boolean isExportable(AbstractValueElement element) {
		return true;
	}

	final boolean isPageOriented() {
		return false;
	}

	final void setDirty() {
		this.dirty4 = true;
	}

	final void finishPage() {}

	/**
	 * Creates a text cell in Courier New that spans as many columns as the text needs.
	 */
	private TextCellRecord createBannerCell() {
		String text = ReportBanner.getText();
		int offset = 0;
		int stringWidth;
		try {
			FontMetrics metrics = FontPool.getFontMetrics(FontPool.getFont(FontNames.resolve("Courier New"), 1, 280));
			stringWidth = metrics.stringWidth(text);
		} catch (Throwable ex) {
			ReportLogger.logError("Excel export: font metrics not defined");
			// Without metrics each character counts as 280, the font size used.
			stringWidth = 280 * text.length();
		}
		int fontIndex = getFontIndex(0, "Courier New", 0, false, 1, 280);
		int columnCount = 1;
		if (this.cellStyles == null) {
			this.cellStyles = new SortedIntList();
		}
		if (this.cellStyles.size() == 0) {
			this.cellStyles.append2(0);
			// Example: text width 1000 spans 2000 / 800 = 2 columns; never fewer than 1.
			columnCount = Math.max(1, 2 * stringWidth / 800);
		} else if (this.cellStyles.size() != 1) {
			int firstFit = 0;
			int secondFit = 0;
			for (int i = 0; i < this.cellStyles.size(); i++) {
				if (firstFit == 0) {
					// Looks for the first position beyond 1.5 times the text width, then the first
					// beyond twice it; the banner spans up to the second.
					if (stringWidth * 3 / 2 < this.cellStyles.get(i)) {
						firstFit = i;
					}
				} else if (stringWidth * 2 < this.cellStyles.get(i)) {
					secondFit = i;
					break;
				}
			}
			if (firstFit == 0) {
				// No position is wide enough, so a boundary at twice the text width is appended
				// and the banner spans every column.
				this.cellStyles.append2(2 * stringWidth);
				columnCount = this.cellStyles.size() - 1;
			} else {
				if (secondFit == 0) {
					secondFit = this.cellStyles.size() - 1;
				}
				columnCount = secondFit;
			}
		} else if (this.cellStyles.get(0) < 2 * stringWidth) {
			this.cellStyles.append2(2 * stringWidth);
			// With a single boundary at 0 the banner keeps one column.
			if (this.cellStyles.get(0) != 0) {
				columnCount = 2;
			}
		}
		int[] format = createCellFormat(0, 0, 11, 1, false, true, true, fontIndex, 0, 0, 16777215, 1, 1, 1, 1, columnCount);
		TextCellRecord cell = new TextCellRecord(-1, 280, format, 11, text);
		cell.firstColumn = 0;
		// lastColumn is inclusive.
		cell.lastColumn = columnCount - 1;
		return cell;
	}

	final int renderCrossTab(CrossTab crossTab, int y) {
		this.crossTabIndex2 = this.crossTables.indexOf(crossTab);
		// Tables not registered in crossTables render nothing and report height 0.
		if (this.crossTabIndex2 == -1) {
			ReportLogger.logWarning("xls export: cross table not found");
			return 0;
		}
		return super.renderCrossTab(crossTab, y);
	}

	/**
	 * The order is fixed: positions need the collected indents, the column pass needs
	 * columnPositions and rowBuffer, and the finishing pass drops both.
	 */
	private void layoutCrossTabColumns() {
		int count;
		if (this.crossTables != null && (count = this.crossTables.size()) != 0) {
			int[] tableIndents = new int[count];
			int[] labelCounts = new int[count];
			int[] labelPositions = new int[count];
			collectCrossTabs(tableIndents, labelCounts, labelPositions);
			buildColumnPositions(tableIndents);
			computeCrossTabColumns(tableIndents, labelCounts, labelPositions);
			finishColumnLayout(tableIndents, labelCounts);
		}
	}

	private void collectCrossTabs(int[] tableIndents, int[] labelCounts, int[] labelPositions) {
		for (int i = 0; i < this.crossTables.size(); i++) {
			CrossTab crossTab = (CrossTab) this.crossTables.get(i);
			if (i == 0) {
				buildGrid(crossTab);
			}
			int[] indents = assignLayoutIndexes(crossTab, addLabels(crossTab));
			int first = 0;
			int count = 0;
			int firstIndex = 0;
			// The largest indent among rows 1 and later wins; row 0 is used only when no later row
			// has a positive indent.
			for (int j = 1; j < indents.length; j++) {
				if (indents[j] == -1)
					continue;
				count++;
				if (indents[j] > first) {
					first = indents[j];
					firstIndex = j;
				}
			}
			if (firstIndex == 0) {
				if (indents[0] != -1) {
					first = indents[0];
				} else {
					ReportLogger.logWarning("excel export: first column position not defined");
				}
			}
			labelCounts[i] = count;
			tableIndents[i] = first;
			labelPositions[i] = firstIndex;
			this.rowBuffer.add(indents);
		}
	}

	private void buildGrid(CrossTab crossTab) {
		// Only the first table sets the grid, and only while columnGap is still -1.
		if (this.columnGap == -1) {
			this.blockCol = crossTab.getCell(0).rowEnd * 2;
			this.columnGap = crossTab.columns[crossTab.columns.length - 1].width;
		}
	}

	private static int fillCells(CrossTab crossTab) {
		int width = (crossTab.columns.length > 0) ? (crossTab.columns[crossTab.columns.length - 1]).width : 800;
		return width;
	}

	private static int[] assignLayoutIndexes(CrossTab crossTab, int[] colPositions) {
		// With indented labels only two positions are kept, because all visible labels share one
		// width.
		int widthCount = crossTab.indentRowLabel ? 2 : colPositions.length;
		if (widthCount == 0)
			return null;
		int[] widths = new int[widthCount];
		boolean inserted = false;
		int xPos = 0;
		if (crossTab.indentRowLabel) {
			int width = 0;
			for (int i = 0; i < colPositions.length; i++) {
				if ( colPositions[i] != 0) {
					xPos = ((FormatState)crossTab.transientState).count + colPositions[i];
					widths[width++] = xPos;
					if (width == widthCount)
						break;
				}
			}
			// With fewer than two nonzero labels the last slot copies the one before.
			if (width < widthCount)
				widths[widthCount - 1] = widths[widthCount - 2];
			return widths;
		}
		// Positions are running sums from the table's start; rows without a label get -1. Column 0
		// is not part of the sum.
		int first = ((FormatState)crossTab.transientState).count;
		for (int i = 1; i < colPositions.length; i++) {
			if ( colPositions[i] != 0) {
				first += colPositions[i];
				widths[i] = first;
				inserted = true;
			} else {
				widths[i] = -1;
			}
		}
		if ( colPositions[0] != 0) {
			widths[0] = ((FormatState)crossTab.transientState).count + colPositions[0];
		} else if (!inserted) {
			// Without any label, the first column's x position gives column 0.
			if ((crossTab.columns.length > 0) && ( crossTab.columns[0].xPosition > 0)) {
				widths[0] = ((FormatState)crossTab.transientState).count + crossTab.columns[0].xPosition;
			} else {
				ReportLogger.logWarning("Cannot set column 0 : no data available");
			}
		} else {
			widths[0] = -1;
		}
		return widths;
	}

	private int[] addLabels(CrossTab crossTab) {
		int[] localColPos = new int[crossTab.rows.length];
		int maxLabelWidth = 0;
		int levelCount = 0;
		for (int i = 0; i < localColPos.length; i++) {
			CrossTabRow r = crossTab.rows[i];
			if (r.evaluateSuppressGroupLabel(this) || (i == 0 && crossTab.evalSuppressColumnGrandTotals(this))) {
				localColPos[i] = 0;
			} else {
				if (r.fieldElement != null)
					localColPos[i] = this.blockCol + r.fieldElement.width;
				else if ((r.textElement != null) && (r.textElement.width > 0))
					localColPos[i] = this.blockCol + r.textElement.width;
				else {
					ReportLogger.logError("width  of row[" + i + "] not defined " + r.textElement);
					localColPos[i] = 0;
				}
				if (crossTab.indentRowLabel) {
					// An indented label needs its width plus one indent per visible level above
					// it; all visible labels then get the largest. Example: 500 and 400 with
					// indent 100 both give 500.
					int width = localColPos[i] + levelCount * crossTab.indentRowLabelSize;
					if (width > maxLabelWidth)
						maxLabelWidth = width;
					levelCount++;
				}
			}
		}
		if (crossTab.indentRowLabel) {
			for (int i = 0; i < localColPos.length; i++) {
				if (localColPos[i] != 0) { // label
					localColPos[i] = maxLabelWidth;
				}
			}
		}
		return localColPos;
	}

	private void finishColumnLayout(int[] firstRelevantLabel, int[] generalRowCells) {
		for (int row = 0; row < firstRelevantLabel.length; row++) {
			int column;
			if ((column = this.columnPositions.indexOf(firstRelevantLabel[row])) == -1)
				ReportLogger.logWarning("index out of bound in table " + row);
			firstRelevantLabel[row] = column;
		}
		this.columnIndexMap = new int[this.columnPositions.size()];
		int index = -1;
		for (int i = 0; i < this.columnPositions.size(); i++) {
			int pos = this.columnPositions.get(i);
			if ((index = this.cellStyles.indexOf(pos)) == -1)
				ReportLogger.logWarning("index out of bound in table " + i);
			this.columnIndexMap[i] = index;
		}
		this.colOffset = index;
		for (int row = 0; row < this.rowBuffer.size(); row++) {
			int[] buf0 = this.rowBuffer.get(row);
			int cellCount = generalRowCells[row];
			// One slot per label plus the columns from the table's first column on; one more when
			// there are no labels but position 0 is set.
			int labelLength = cellCount + this.columnPositions.size() - firstRelevantLabel[row];
			if (cellCount == 0 && buf0[0] > 0)
				labelLength++;
			int[] buf = new int[labelLength];
			int x = 0;
			buf[x++] = getCrossTabColumn(row);
			for (int i = 1; i < cellCount; i++) {
				int val = buf0[i];
				if (val != -1) {
					int relIndex;
					if ((relIndex = this.cellStyles.indexOf(val)) == -1)
						ReportLogger.logWarning("index of row label " + i + " of table " + row + " = -1");
					// The position is replaced in place by its column index in cellStyles, -1 if
					// not found.
					buf0[i] = relIndex;
					buf[x++] = relIndex;
				}
			}
			for (int i = firstRelevantLabel[row]; i < this.columnPositions.size(); i++)
				buf[x++] = this.columnIndexMap[i];
			for (int j = 0; j < x; j++)
				buf[j] = buf[j] + this.baseOffset;
			this.colOffset += this.baseOffset;
			this.rowList.add(buf);
		}
		// A second layout would need new rowBuffer and columnPositions; collectCrossTabs uses
		// rowBuffer directly.
		this.rowBuffer = null;
		this.columnPositions = null;
	}

	private void buildColumnPositions(int[] firstPositions) {
		int firstIndex = (this.cellStyles.size() > 0) ? this.cellStyles.get(this.cellStyles.size() - 1) : 0;
		int start = firstPositions[0];
		int end = firstPositions[0];
		for (int i = 1; i < firstPositions.length; i++) {
			if (firstPositions[i] > end) {
				end = firstPositions[i];
			} else if (firstPositions[i] < start) {
				start = firstPositions[i];
			}
		}
		// The rightmost indent becomes a new column only when it lies at least half a gap right of
		// the last known position; otherwise that last position is used.
		if (end >= firstIndex + this.columnGap / 2) {
			firstIndex = end;
			this.cellStyles.append2(firstIndex);
		}
		this.columnPositions = new SortedIntList();
		this.columnPositions.append2(firstIndex);
		// Walks left from firstIndex in steps of columnGap while staying at or right of start,
		// snapping each step onto cellStyles within 160. Example: firstIndex 3000, gap 1000, start
		// 1000 gives 2000 and 1000. Needs columnGap > 0, or pos never decreases.
		for (int pos = firstIndex; start <= pos - this.columnGap; ) {
			pos -= this.columnGap;
			int posx = this.cellStyles.addWithTolerance(pos, 160);
			this.columnPositions.addWithTolerance(posx, 0);
		}
	}

	private void computeCrossTabColumns(int[] tableIndents, int[] labelCounts, int[] labelPositions) {
		for (int row = 0; row < tableIndents.length; row++) {
			int[] buf = this.rowBuffer.get(row);
			int prefPos = tableIndents[row];
			int j = 0;
			int len = this.columnPositions.size();
			for (; j < len; j++) {
				// Takes the first column at or right of the preferred position, warning when it is
				// more than a gap away; with none, the last column.
				if (prefPos <= this.columnPositions.get(j)) {
					if (prefPos > this.columnPositions.get(j) - this.columnGap)
						break;
					ReportLogger.logWarning("xls export : wrong column distance table " + row);
					break;
				}
			}
			if (j == len && len > 0)
				j = len - 1;
			prefPos = this.columnPositions.get(j);
			boolean indentRowLabel = ((CrossTab) this.crossTables.get(row)).indentRowLabel;
			if (indentRowLabel) {
				tableIndents[row] = prefPos;
			} else {
				tableIndents[row] = distributeOffset(buf, prefPos - tableIndents[row], prefPos, labelCounts[row], labelPositions[row]);
				if (labelCounts[row] >= 2) {
					int limit = indentRowLabel ? buf.length : buf.length - 1;
					int toleranceToRight = 160;
					int firstRelevantColumn = -1;
					int leftIndex;
					for (leftIndex = limit; leftIndex >= 0 && ((firstRelevantColumn = buf[leftIndex]) <= 0); leftIndex--);
					int rightIndex = leftIndex - 1;
					final int defaultTolerance = 160;
					for (int i = rightIndex; i > 0; i--) {
						if (buf[i] > 0) {
							// A label within 160 of the rightmost label snaps with a tolerance
							// just below their distance, so it cannot merge into that column.
							// Example: 5000 and 4900 give a tolerance of 98.
							if (!indentRowLabel && firstRelevantColumn - buf[i] <= defaultTolerance) {
								toleranceToRight = firstRelevantColumn - buf[i] - 2;
							}
							buf[i] = this.cellStyles.addWithTolerance(buf[i], toleranceToRight);
							toleranceToRight = 160;
						}
					}
				}
			}
		}
	}

	/**
	 * Spreads a large offset over the label columns and shifts the given label column by the remaining offset.
	 * 
	 * @return the new position of the label column
	 */
	private static int distributeOffset(int[] buf, int offset, int prefPos, int counterCount, int labelCellCount) {
		// Only spreads when there is more than one label and the offset exceeds 160 either way.
		// Example: offset 600 over 3 labels moves the positive entries by 200, 400 and 600; the
		// remainder measured from prefPos then goes to the chosen label entry.
		if (counterCount > 1 && Math.abs(offset) > 160) {
			int perColumnOffset = offset / counterCount;
			if (perColumnOffset != 0) {
				int nextFirstIndex = 0;
				int minGap = 0;
				for (int c = 1; c < buf.length; c++) {
					if (buf[c] > 0) {
						nextFirstIndex += perColumnOffset;
						buf[c] = buf[c] + nextFirstIndex;
						minGap = buf[c];
					}
				}
				offset = prefPos - minGap;
			}
		}
		buf[labelCellCount] = buf[labelCellCount] + offset;
		return buf[labelCellCount];
	}

	/**
	 * Initializes the border of a table cell from its own left and top lines, the left line of its right
	 * neighbour and the top line of the cell below.
	 */
	private void initCellBorders(BorderAdornment adornment, TableCellBase cell, TableCellBase lastCell, TableCellBase[][] cells) {
		// With lastCell the right neighbour follows the end of that cell's span. The grid needs a
		// row below and a column right of every cell passed.
		TableCellBase rightCell = lastCell == null ? cells[cell.row][cell.column + cell.columnSpan]
				: cells[cell.row][lastCell.column + lastCell.columnSpan];
		TableCellBase belowCell = cells[cell.row + 1][cell.column];
		int leftIndent = 0;
		int topIndent = 0;
		int rightIndent = 0;
		int bottomIndent = 0;
		int leftStyle = lastCell == null ? getLeftLineStyle(cell) : getLeftLineStyle(lastCell);
		int topStyle = getTopLineStyle(cell);
		int rightStyle = getLeftLineStyle(rightCell);
		int bottomStyle = getTopLineStyle(belowCell);
		if (leftStyle != 0) {
			leftIndent = lastCell == null ? getLeftLineOffset(cell) : getLeftLineOffset(lastCell);
		}
		if (topStyle != 0) {
			topIndent = getTopLineOffset(cell);
		}
		if (rightStyle != 0) {
			rightIndent = getLeftLineOffset(rightCell);
		}
		if (bottomStyle != 0) {
			bottomIndent = getTopLineOffset(belowCell);
		}
		BorderAdornment.initAll(adornment, leftStyle, topStyle, rightStyle, bottomStyle,
				leftStyle != 0 ? getLeftLineColor(cell) : -1, topStyle != 0 ? getTopLineColor(cell) : -1,
				rightStyle != 0 ? getLeftLineColor(rightCell) : -1, bottomStyle != 0 ? getTopLineColor(belowCell) : -1,
				false, leftIndent, topIndent, rightIndent, bottomIndent);
	}

	/**
	 * A missing border means style 0, color -1 and offset 0, read as no line.
	 */
	private static int getTopLineStyle(TableCellBase cell) {
		if (cell.topBorder == null) {
			return 0;
		}
		return cell.topBorder.topLineStyle;
	}

	private static int getLeftLineStyle(TableCellBase cell) {
		if (cell.leftBorder == null) {
			return 0;
		}
		return cell.leftBorder.leftLineStyle;
	}

	private static int getTopLineColor(TableCellBase cell) {
		if (cell.topBorder == null) {
			return -1;
		}
		return cell.topBorder.lineColor;
	}

	private static int getLeftLineColor(TableCellBase cell) {
		if (cell.leftBorder == null) {
			return -1;
		}
		return cell.leftBorder.lineColor;
	}

	private static int getTopLineOffset(TableCellBase cell) {
		if (cell.topBorder == null) {
			return 0;
		}
		return cell.topBorder.lineOffset;
	}

	private static int getLeftLineOffset(TableCellBase cell) {
		if (cell.leftBorder == null) {
			return 0;
		}
		return cell.leftBorder.lineOffset;
	}

	private void exportTable(TableCellBase[][] cellsArray, int repeatRows, int[] firstColumnOffsets, MPositions ex3) {
		exportRows(cellsArray, repeatRows, firstColumnOffsets, ex3);
	}

	private void exportRows(TableCellBase[][] cellsArray , int repeatRows, int[] firstColumnOffsets, MPositions ex3) {
    	    	
		int last = cellsArray.length - 1;
		int labelRow = cellsArray[0].length - 1;

		int[] gridWidth;

		// Stored positions give the widths; otherwise the table's own column widths are used.
		gridWidth = ex3 != null ? MPositions.lookupArray( ex3, curRow, curCol, columnOffset2) : getColumnWidths(crossTabIndex2);

		if ( ex3 != null)
		{
			int offset = 0;
		}
		else
		{
			int maxRight = computeRenderMode();
			int rightGap = getColumnPosition(labelRow-1, gridWidth);
			// When the label row's column position exceeds the limit from computeRenderMode, the
			// layout is rolled back to it.
			if(rightGap > maxRight)
			{
				rollbackTo( rightGap);
			}
		}

		int left = cellsArray[0][0].firstDataRow;
		// Header rows stay single, every later level is repeated. Example: left 1, last 4,
		// repeatRows 2 gives 7, so rows holds 8 entries.
		int count = left+ (last - left) * repeatRows;
		
		int bg;
		// Subreports without their own background take subreportIndex, or else currentIndex.
		if(defaultBackground == -1 && this.subreportId != 0)
		{
			if(subreportIndex != -1)
			{
				bg = subreportIndex;
			}
			else
			{
				bg = currentIndex;
			}
		}
		else
		{
			bg = defaultBackground;
		}
		
    	int baseY = this.baseOffset2;
		final SectionRow[] rows = new SectionRow[count + 1];
		// rows[left] is created here and is also the top of the first repeated level.
		for(int level = 0; level < left+1; level++) {
    		rows[level] = this.getOrCreateRow(this.rowOffsets[level] + baseY, 3);
    	}
		for(int level = left; level < last; level++) {
			final int targetLevel = left + (level-left) * repeatRows;

			int start = this.rowOffsets[level] + baseY;
			int end = this.rowOffsets[level+1] + baseY;
			// The last level is extended by 20.
			if(level == last - 1) {
				end+=20;
			}
			// split each repeated level into rows of equal height
			final int distance = (end - start) / repeatRows;

			for(int i = 1; i <= repeatRows; i++) {
				SectionRow row = getOrCreateRow(start + distance * i, 3);
				rows[targetLevel + i] = row;
			}
    	}

        for(int row = 0; row < last; row++) {
        	int minMultiplier;
        	int targetRow;
        	if (row >= left) {
        		minMultiplier = repeatRows;
        		// Each repeated source row starts repeatRows target rows after the previous one.
        		targetRow= left+ (row - left) * repeatRows;
            } else {
            	minMultiplier = 1;
            	targetRow=row;
            }
        	final int labelWidth = -1;
            
        	layoutCrossTabRow(row, cellsArray, minMultiplier, left, gridWidth, targetRow, labelWidth, bg, firstColumnOffsets, rows);
        }
    }
}
