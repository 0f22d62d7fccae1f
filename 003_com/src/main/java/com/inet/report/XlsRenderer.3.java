package com.inet.report;

import com.inet.lib.list.IntArrayList;
import com.inet.lib.list.IntList;
import com.inet.lib.list.ObjectList;
import com.inet.lib.list.StringList;
import com.inet.report.renderer.BorderUtil;
import com.inet.report.renderer.ScalingAttributes;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Renders a report as an XLS document.
 */
class XlsRenderer extends ExportRenderer {

	/** position arrays, one per crosstab */
	private IntArrayList rowIndexes;

	/** index of the current row in the sheet */
	private int currentRowIndex = -1;

	private int currentBlock;

	private int crossTabIndex;

	/** Buffer of text parts for the shared string table */
	private StringList cellTexts2;

	/** Buffer of font indexes of the text parts */
	private IntList cellFonts;

	private XlsWriter styleTable;

	private int defaultLineStyle = -1;

	private int minCol = -1;

	private int innerLineStyle = -1;

	/**
	 * These are static but not final, so assigning to one changes the mapping for every renderer.
	 */
	private static int LINE_STYLE_SOLID = 1, LINE_STYLE_MEDIUM = 2, LINE_STYLE_DASHED = 3, LINE_STYLE_DASHED_MEDIUM =
			4, LINE_STYLE_THICK = 5, LINE_STYLE_DOUBLE = 6, LINE_STYLE_DOTTED = 7,
			LINE_STYLE_DASHED_THICK = 8;

	private ObjectList crossTabs;

	private int crossTabColumn = -1;

	private int crossTabRow = -1;

	private int crossTabStyle;

	/**
	 * Offset added to every row position of a crosstab.
	 */
	private int currentRowOffset;

	static class RowNode {

		private RowNode parent;

		private RowNode next;

		private int y, index, depth, ye, yo;

		RowNode( int y ) {
			this.y = y;
		}

		RowNode( int y, RowNode parent ) {
			this( y );
			this.parent = parent;
		}

		RowNode getParent() {
			return parent;
		}

		/** appends the node at the end of the chain */
		void append( RowNode n ) {
			// Appends recursively, so time and stack depth grow with the chain length.
			if( next == null )
				next = n;
			else
				next.append( n );
		}
	}

	/**
	 * A cell without a value that fills its area with a background color.
	 */
	class MergedCell extends ExcelCell {

		MergedCell( CellFormat f, int color, int col, int col2, int top, int bottom ) {
			super( f, color, col, col2, top, bottom, 2, null, false );
		}

		MergedCell( CellFormat f, int color, int col, int col2, RowNode top, RowNode bot, String url, boolean h ) {
			super( f, color, col, col2, top, bot, 2, url, h );
		}
	}

	/**
	 * stores the elements needed for an xf record
	 */
	class CellFormat {
		private int foreColor;

		private int fontMetrics;

		private int lineStyle;

		private int ichFnt;

		private boolean bold;

		CellFormat( int lineStyle, int ichFnt, int foreColor, int fontMetrics ) {
			this.ichFnt = ichFnt;
			this.lineStyle = lineStyle;
			this.foreColor = foreColor;
			this.fontMetrics = fontMetrics;
		}

		CellFormat( AbstractFontElement elem, int valueType, int lineStyle, int format ) {
			ichFnt = TextPropertyUtils.textRotationOf( (TextProperties)elem );
			this.lineStyle = lineStyle;
			foreColor = getFontIndex( elem );
			// Type 11 values need no value xf; other types require an AbstractValueElement.
			if( valueType == 11 ) {
				fontMetrics = 0;
			} else {
				fontMetrics = getValueXfIndex( (AbstractValueElement)elem, valueType, format );
			}
		}
	}

	static class CellSlot {

		private boolean dirty = false;

		private boolean connected = true;

		private int index = -1;

		private ArrayList<NumericEntry> children;

		private ExcelCell cell;

		/**
		 * Must reset every field to its initial value in the declaration, so a refreshed slot
		 * equals a new one.
		 */
		private void refresh() {
			dirty = false;
			connected = true;
			index = -1;
			cell = null;
			children = null;
		}
	}

	static class SpanState {

		private boolean rowspan2 = false;

		private int itemspan = 1;

		private int ichFnt = -1;

		private int spanCount = 0;

		private void refresh() {
			spanCount = 0;
			ichFnt = -1;
			itemspan = 1;
			rowspan2 = false;
		}

		/**
		 * A span counts only when it has both a count and a font.
		 */
		private boolean isActive() {
			return spanCount != 0 && ichFnt != -1;
		}
	}

	static class LayoutBuffer {

		private int flushedRows, spanBase, size;

		private int firstRow;

		private int[] starts;

		private int[] kind;

		private int[] spans;

		private int[] ends;

		private int lastRow;

		private boolean exhausted = false;
		private boolean dirty = false;

		private void init( int size ) {
			// The arrays are only reallocated when too small. Larger arrays are kept and only the
			// first size entries are reset, so size marks the valid range.
			if( starts == null || starts.length < size ) {
				starts = new int[size];
				kind = new int[size];
				spans = new int[size];
				ends = new int[size];
			}
			for( int i = 0; i < size; i++ ) {
				starts[i] = 0;
				kind[i] = -1;
				spans[i] = 0;
				ends[i] = -1;
			}
			this.size = size;
		}
	}

	private static class BandInfo {

		private RowNode line1, line2;

		private int rowCount;

		private Vector<CellInfo> cellInfos;

		private int cellCount;

		private Vector<NumericEntry> cellsInRow;

		BandInfo( RowNode line1, RowNode line2 ) {
			this.line1 = line1;
			this.line2 = line2;
			// cellsInRow is not created here and stays null until it is set.
			cellInfos = new Vector<CellInfo>();
		}
	}

	/**
	 * Sets the borders of a crosstab cell, taken from the cell and its right and lower neighbours, on the style.
	 * @param style style that receives the borders
	 * @param cell actual cell
	 * @param lastCell cell whose right edge gives the right neighbour, or null to use the actual cell
	 * @param cells the layout cells of the crosstab
	 */
	private void emitCell( CellStyle style, CellBase cell, CellBase lastCell, CellBase[][] cells ) {
		// The right border is the left border of the right neighbour. With lastCell it is the
		// neighbour after lastCell's span.
		CellBase tempCell = lastCell == null ? cells[cell.row][cell.column + cell.colSpan]
				: cells[cell.row][lastCell.column + lastCell.colSpan];
		// The bottom border is the top border of the cell directly below.
		CellBase tempCell2 = cells[cell.row + 1][cell.column];
		int leftLineStyle = 0, topLineStyle = 0, rightLineStyle = 0, lineStyleBelow = 0;
		int leftMinHeight = lastCell == null ? getTopWidth( cell ) : getTopWidth( lastCell );
		int topMinHeight = getBottomWidth( cell );
		int rightMinHeight = getTopWidth( tempCell );
		int minHeightBelow = getBottomWidth( tempCell2 );
		if( leftMinHeight != 0 ) {
			leftLineStyle = lastCell == null ? getTopStyle( cell ) : getTopStyle( lastCell );
		}
		if( topMinHeight != 0 ) {
			topLineStyle = getBottomStyle( cell );
		}
		if( rightMinHeight != 0 ) {
			rightLineStyle = getTopStyle( tempCell );
		}
		if( minHeightBelow != 0 ) {
			lineStyleBelow = getBottomStyle( tempCell2 );
		}
		style.setBorders(
				leftMinHeight,
				topMinHeight,
				rightMinHeight,
				minHeightBelow,
				leftMinHeight != 0 ? getTopColor( cell ) : -1,
				topMinHeight != 0 ? getBottomColor( cell ) : -1,
				rightMinHeight != 0 ? getTopColor( tempCell ) : -1,
				minHeightBelow != 0 ? getBottomColor( tempCell2 ) : -1,
				false,
				leftLineStyle,
				topLineStyle,
				rightLineStyle,
				lineStyleBelow );
	}

	/**
	 * Width and style of the lower edge are read from topBorder, and those of the left edge from
	 * leftBorder. A missing border gives width 0, style 0 and color -1.
	 */
	private int getBottomWidth( CellBase cell ) {
		return cell.topBorder == null ? 0 : cell.topBorder.topLineStyle;
	}

	private int getTopWidth( CellBase cell ) {
		return cell.leftBorder == null ? 0 : cell.leftBorder.leftLineStyle;
	}

	private int getBottomColor( CellBase cell ) {
		return cell.topBorder == null ? -1 : cell.topBorder.foreColor;
	}

	private int getTopColor( CellBase cell ) {
		return cell.leftBorder == null ? -1 : cell.leftBorder.foreColor;
	}

	private int getBottomStyle( CellBase cell ) {
		return cell.topBorder == null ? 0 : cell.topBorder.minHeight;
	}

	private int getTopStyle( CellBase cell ) {
		return cell.leftBorder == null ? 0 : cell.leftBorder.minHeight;
	}

	/**
	 * Lays out all rows of a crosstab. Rows below the horizontal axis are split into rowMultiplier sheet rows.
	 * @param cells the layout cells of the crosstab
	 * @param rowMultiplier number of sheet rows per data row
	 * @param indents indents of the row labels, by group index
	 * @param contents position table of the crosstab, or null to use the stored positions
	 */
	private void layoutGrid( CellBase[][] cells, int rowMultiplier, int[] indents, IndexTable contents ) {
		// cells has one row and one column more than are laid out; emitCell reads the row below
		// and the column after a cell from them.
		final int totalRows = cells.length - 1;
		final int totalTuples = cells[0].length - 1;
		int y0 = -1;
		int i, j;
		int[] columnPositions = contents != null
				? contents.getColumnPositions( crossTabRow, crossTabColumn, crossTabStyle )
				: getRowSizes( crossTabIndex );
		if( contents == null ) {
			final int currentBlock = getCurrentBlock();
			final int lastColumnEnd = lookupSize( totalTuples - 1, columnPositions );
			// The current block is only ever raised here, to the end of the last column, and never
			// lowered.
			if( lastColumnEnd > currentBlock ) {
				setCurrentBlock( lastColumnEnd );
			}
		}

		final int numOfHorAxisRows = cells[0][0].rowSpan;
		// Axis rows take one sheet row each and data rows take rowMultiplier each. Example: 2 axis
		// rows, 5 rows and multiplier 3 give 2 + 3 * 3 = 11, so lines holds 12 nodes.
		final int maxRow = numOfHorAxisRows + (totalRows - numOfHorAxisRows) * rowMultiplier;

		final int defaultColor;

		// A renderer whose id is not 0 and has no default falls back to minCol, then to
		// innerLineStyle.
		if( defaultLineStyle == -1 && id != 0 ) {
			if( minCol != -1 ) {
				defaultColor = minCol;
			} else {
				defaultColor = innerLineStyle;
			}
		} else {
			defaultColor = defaultLineStyle;
		}

		final int numOfRows = currentRowOffset;

		RowNode[] lines = new RowNode[maxRow + 1];
		for( i = 0; i < numOfHorAxisRows + 1; i++ ) {
			lines[i] = getOrCreateLine( rowPositions[i] + numOfRows, 3 );
		}
		for( i = numOfHorAxisRows; i < totalRows; i++ ) {
			final int n0 = numOfHorAxisRows + (i - numOfHorAxisRows) * rowMultiplier;
			final int myY0 = rowPositions[i] + numOfRows;
			final int ye0 = rowPositions[i + 1] + numOfRows;
			// The last row is stretched by 20 so its lower edge is below the last row position.
			final int ye = i == totalRows - 1 ? ye0 + 20 : ye0;
			// Integer division may leave the last line short of ye. Example: a distance of 100
			// split 3 ways puts lines at +33, +66 and +99.
			final int tweenHeight = (ye - myY0) / rowMultiplier;
			for( j = 1; j <= rowMultiplier; j++ ) {
				lines[n0 + j] = getOrCreateLine( myY0 + tweenHeight * j, 3 );
			}
		}

		for( i = 0; i < totalRows; i++ ) {
			int year0, n0;
			if( i < numOfHorAxisRows ) {
				year0 = 1;
				n0 = i;
			} else {
				year0 = rowMultiplier;
				n0 = numOfHorAxisRows + (i - numOfHorAxisRows) * rowMultiplier;
			}
			layoutRow( i, cells, year0, numOfHorAxisRows, columnPositions, n0, y0, defaultColor, indents, lines );
		}
	}

	/**
	 * Lays out the cells of one crosstab row.
	 * @param rowMultiplier 1 for the rows of the horizontal axis, else the number of sheet rows per data row
	 */
	private void layoutRow( int i, CellBase[][] cells, int rowMultiplier, int numOfHorAxisRows, int[] columnPositions, int n0,
			int ramyY0, int defaultColor, int[] indents, RowNode[] lines ) {
		final int totalTuple = cells[0].length - 1;
		final int height = lines[n0 + 1].y - lines[n0].y;
		final int spanRow = spanOffset( i, numOfHorAxisRows, rowMultiplier );
		int topLineStyle, backColor;

		CellStyle style = new CellStyle();
		CellStyle style2 = rowMultiplier != 1 ? new CellStyle( style ) : null;

		for( int j = 0; j < totalTuple; j++ ) {
			CellBase cell = cells[i][j];
			// Cells with a link target produce no output.
			if( cell.getLinkTarget() != null ) {
				continue;
			}

			emitCell(
					style,
					cell,
					null,
					cells );
			final int myX0 = lookupSize( cell.column, columnPositions );
			final int myX1 = lookupSize( cell.column + cell.colSpan, columnPositions );

			// Number of columns spanned minus one; callers add it back. Example: positions 3 and 5
			// give width 1, and the cell ends at 3 + 1 + 1 = 5.
			int width = myX1 - myX0 - 1;
			if( width < 0 ) {
				BaseUtils.error(
						" xls export col count<0 r,c=(" + i + ',' + j + ")  col count=" + width );
				width = 0;
			}

			// Data rows are multiplied; cases 202 and 204 reset this to cell.rowSpan on axis rows.
			int rowspan1 = cell.rowSpan * rowMultiplier;

			int backColor2 = BorderUtil.getBackColor( cell );
			backColor = backColor2 != -1 ? backColor2 : defaultColor;
			switch( cell.type ) {

				case 201: {
					topLineStyle = 0;
					FieldElement[] fields = ( (CrossTabLeftCell)cell ).leftFields;
					int yE = lines[n0].y;

					for( int k = 0; k < fields.length; k++ ) {
						// The suppressed field is replaced by null in the cell's own array, which
						// makes addValueCell emit an empty cell.
						if( fields[k].evaluateSuppress( this ) ) {
							fields[k] = null;
						}
						final int colorAtIndex = backColor;
						final int rowspan = 1;
						final int colspan = 0;
						final CellStyle s2;
						final boolean firstRow = k == 0;
						final boolean lastRow = k == fields.length - 1;
						// The stacked fields share one border: only the first keeps the top border
						// and only the last keeps the bottom border.
						if( style2 != null ) {
							style.copyTo( style2 );
							if( k != 0 ) {
								style2.topBorder = 0;
							}
							if( k != fields.length - 1 ) {
								style2.bottomBorder = 0;
							}
							s2 = style2;
						} else {
							s2 = style;
						}
						addValueCell(
								myX0,
								width,
								colspan,
								rowspan,
								fields[k],
								colorAtIndex,
								s2,
								firstRow,
								lastRow,
								yE,
								height,
								topLineStyle,
								lines[n0 + k],
								lines[n0 + k + 1] );
						// Field k spans lines n0 + k to n0 + k + 1, so lines must reach n0 +
						// fields.length.
						yE += height;
					}
					break;
				}
				case 202: {
					Text text = ( (PromptCell)cell ).text;
					boolean firstRow2 = true;

					int rowspan2;
					if( i < numOfHorAxisRows ) {
						rowspan1 = cell.rowSpan;
						rowspan2 = cell.rowSpan;
						// The last axis row and every data cell after the first column are added
						// with the flag false; addTextCell stores it as the bold flag.
						firstRow2 = i == numOfHorAxisRows - 1 ? false : true;
					} else {
						rowspan2 = rowMultiplier;
						firstRow2 = j == 0 ? true : false;
					}

					if( text.evaluateSuppress( this ) ) {
						text = null;
					}
					addTextCell( myX0, width, rowspan1, text, backColor, style, lines[n0].y, height, firstRow2, lines[n0],
							lines[n0 + rowspan2] );
					break;
				}

				case 203: {
					boolean hasContent = false;
					int rowspan2 = cell.rowSpan;
					int yE = lines[n0].y;

					Element[] elems = ( (CrossTab)crossTabs.elementAt( crossTabIndex ) ).getDescriptionSection()
							.getElements();
					for( int k = 0; k < elems.length; k++ ) {
						Element elem = elems[k];
						if( FormulaEvaluator.evaluateBoolean( elem.getSuppressFormula(), elem.isSuppress(), elem.field ) ) {
							continue;
						}
						switch( elem.type ) {
							case 35: {
								addTextCell( myX0, width, rowspan1, (Text)elem, backColor, style, yE, height, true,
										lines[n0], lines[n0 + rowspan2] );
								hasContent = true;
								break;
							}

							case 36: {
								FieldElement fe = (FieldElement)elem;
								yE = lines[n0].y;
								addValueCell( myX0, width, 0, rowspan1, fe, backColor, style, true, rowspan1 == 1,
										yE, height, 0, lines[n0], lines[n0 + rowspan1] );
								hasContent = true;
								break;
							}

							case 38: {
								// A box only sets the color of the elements after it and of the
								// fallback border cell, so element order matters.
								int color = BorderUtil.getBackColor( (Box)elem );
								if( color != -1 ) {
									backColor = color;
								}
								break;
							}

							default:
								break;
						}
					}

					// Without any visible text or field the cell is still filled and bordered.
					if( !hasContent ) {
						addBorderCell( myX0, width, spanRow, cell.rowSpan, backColor, style, yE, height, lines[n0], lines[n0
								+ rowspan2] );
					}
					break;
				}

				case 204: {
					CrossTabPromptCell cell2 = (CrossTabPromptCell)cell;
					FieldElement field;
					field = cell2.field2;
					int extraSpace = 0;
					final int colspan = 0;
					// Only the first column is indented, by the indent of the cell's group.
					if( crossTab.indentRowLabel && cell2.column == 0 ) {
						extraSpace = indents[cell2.getGroupIndex()];
					}
					if( i < numOfHorAxisRows ) {
						rowspan1 = cell.rowSpan;
					}
					final boolean firstRow = true;
					final boolean lastRow = rowspan1 == 1;
					final CellStyle s2 = style;
					if( field.evaluateSuppress( this ) ) {
						field = null;
					}
					addValueCell( myX0, width, colspan, rowspan1, field, backColor, s2, firstRow, lastRow,
							lines[n0].y, height, extraSpace, lines[n0], lines[n0 + rowspan1] );
					break;
				}

				// Type 206 adds no cell.
				case 206:
					break;

				default:
					BaseUtils.error( "Unknown type of CrossTabLayoutElement " + cell.type );
					break;
			}
		}
	}

	/**
	 * Adds a cell for a value element, or an empty cell if the element is null.
	 * @param alignOverride alignment used instead of the element's own if not 0
	 */
	private void addValueCell( int col, int colSpan, int offset, int rowSpan1, AbstractValueElement item, int defaultColor, CellStyle style,
			boolean overlap, boolean rowSpanBool, int top, int height, int alignOverride, RowNode line, RowNode line2 ) {

		int ichFnt = 0;
		int fontIndex = 0;
		int fontMetrics = 0, valueType = 21;
		int halign = 0;
		int flags = 0;
		Object value = null;
		int backColor;

		int backColor2;
		if( item != null ) {
			ichFnt = TextPropertyUtils.textRotationOf( (TextProperties)item );

			backColor2 = BorderUtil.getBackColor( item );
			backColor = backColor2 == -1 ? defaultColor : backColor2;

			fontIndex = getFontIndex( item );

			try {
				Object field = getDataCursor().getValue( false, item.field );
				String elemDefinedFormat = item.getManualFormatFormula();
				value = FormulaEvaluator.evaluateObjectStrict( elemDefinedFormat, field, item.field );
			} catch( ReportException e ) {
				BaseUtils.printStackTrace( e );
				getEngine().setErrorMsg( e.getMessage() + "" );
				value = null;
			}
			// Without an evaluated value the field must be a PromptField; its stored value is
			// used.
			if( value == null ) {
				value = ( (PromptField)item.field ).value;
			}
			if( value != null ) {
				valueType = getValueType( item.field, value );
				switch( valueType ) {
					case 6:
						// The count of thousands groups is passed as the format to the xf lookup.
						if( usesThousandsSeparator( item ) ) {
							flags = countThousandGroups( (Number)value );
						}
						fontMetrics = getValueXfIndex( item, valueType, flags );
						break;

					case 9:
					case 10:
					case 15:
						fontMetrics = getValueXfIndex( item, valueType, flags );
						break;

					// Blank or whitespace-only strings get the same type as a missing value.
					case 11:
						if( value instanceof String ) {
							if( ( (String)value ).trim().length() == 0 ) {
								valueType = 21;
							}
						}
						break;

					default:
						break;
				}
			}

			halign = alignOverride != 0 ? alignOverride : ScalingAttributes.getHorizontalAlignment( item );
			// numbers without an alignment are right aligned
			if( halign == 0 && value instanceof Number ) {
				halign = 3;
			}

		} else {
			backColor = defaultColor;
		}

		// The four-int constructor takes alignment, rotation, font index and xf index, in that
		// order.
		CellFormat f = new CellFormat( halign, ichFnt, fontIndex, fontMetrics );
		f.bold = false;

		int supplement = 2;
		int maxRow = -1;
		String url = "";
		if( item != null ) {
			url = item.evaluateHyperlinkUrl( this );
		}
		boolean linkEnabled = true;
		// The end column is exclusive, col + colSpan + 1.
		NumericEntry cell = new NumericEntry(
				f,
				value,
				valueType,
				maxRow,
				backColor,
				col,
				col + colSpan + 1,
				line,
				line2,
				url,
				linkEnabled );
		cell.wrapped = true;

		addCell( cell, supplement );
		addBorders( style, col, col + colSpan + 1, cell.topLine, cell.bottomLine, true );
	}

	/**
	 * Adds a cell for a text element, or an empty cell if the text is null.
	 */
	private void addTextCell( int col, int colSpan, int offset, Text prompt, int defaultColor, CellStyle style, int top, int height,
			boolean overlap, RowNode line, RowNode line2 ) {
		// Both buffers are reused from call to call and emptied here, so their content is valid
		// only until the next call.
		if( cellFonts == null ) {
			cellFonts = new IntList();
		} else {
			cellFonts.setSize( 0 );
		}
		if( cellTexts2 == null ) {
			cellTexts2 = new StringList();
		} else {
			cellTexts2.setSize( 0 );
		}

		boolean wrapped = false;
		int valueType = 51;
		int ichFnt = 0;
		int fontIndex = 0;
		int halign = 0;
		int backColor = -1;
		CellFormat f;
		Object value2;

		if( prompt != null ) {
			int backColor2 = BorderUtil.getBackColor( prompt );
			if( backColor2 != -1 ) {
				defaultColor = backColor2;
			}
			ichFnt = prompt.getTextRotation();

			for( int i = 0; i < prompt.paragraphs.length; i++ ) {
				Paragraph par = prompt.paragraphs[i];
				if( par == null || par.parts == null || par.parts.length == 0 ) {
					continue;
				}
				halign = par.horAlign;
				for( int j = 0; j < par.parts.length; j++ ) {
					AbstractFontElement item = par.parts[j];
					if( item == null || item.text == null || item.text.length() == 0 ) {
						continue;
					}
					resetTextBuffer();
					cellTexts2.addElement( item.text );

					fontIndex = getFontIndex( item );
					backColor = BorderUtil.getBackColor( item );
					if( backColor == -1 ) {
						backColor = defaultColor;
					}

					// the font of the first part is not listed
					if( j != 0 || i != 0 ) {
						cellFonts.addElement( fontIndex );
					}
				}
			}

		} else {
			valueType = 21;
			backColor = defaultColor;
		}

		// No list is passed when only the first part has text, because its font is not listed.
		IntList fonts = cellFonts.size() == 0 ? null : cellFonts;
		int maxRow = addSharedString( cellTexts2, fonts, wrapped );
		int valueType2 = 2;
		int textWidth = textWidthCode( cellTexts2 );

		f = new CellFormat( halign, ichFnt, fontIndex, textWidth );
		f.bold = overlap;
		// The cell carries no value object; it keeps the result of addSharedString instead.
		value2 = null;
		String url = "";
		boolean linkEnabled = true;
		if( prompt != null ) {
			url = prompt.evaluateHyperlinkUrl( this );
		}
		NumericEntry cell = new NumericEntry(
				f,
				value2,
				valueType,
				maxRow,
				backColor,
				col,
				col + colSpan + 1,
				line,
				line2,
				url,
				linkEnabled );
		cell.wrapped = true;

		addCell( cell, valueType2 );
		addBorders( style, col, col + colSpan + 1, cell.topLine, cell.bottomLine, true );
	}

	/**
	 * Adds an empty cell that only fills its area with the given color, or the default color if it is -1.
	 */
	private void addBorderCell( int column, int colSpan, int offset, int rowSpan1, int color, CellStyle style, int top, int height,
			RowNode topBorder, RowNode bottomBorder ) {
		int cap2 = defaultLineStyle;
		// A cell is added only if the given color or defaultLineStyle is not -1.
		if( color != -1 ) {
			cap2 = color;
		}
		if( cap2 != -1 ) {
			CellFormat format = null;
			MergedCell borderCell = new MergedCell(
					format,
					cap2,
					column,
					column + colSpan + 1,
					topBorder,
					bottomBorder,
					null,
					false );

			borderCell.wrapped = true;
			addCell( borderCell, 2 );
		}
		// Borders are added even when no cell is.
		addBorders( style, column, column + colSpan + 1, topBorder, bottomBorder, true );
	}

	/**
	 * @return the position at index i; past the end of the array one is added per index
	 */
	private int lookupSize( final int i, int[] x10a ) {
		// Beyond the last index the position grows by one per step. Example: for {0, 10, 25}, i =
		// 4 gives 25 + (4 - 2) = 27.
		int ret;
		final int maxRowIdx = x10a.length - 1;
		if( i > maxRowIdx ) {
			ret = x10a[maxRowIdx];
			ret += i - maxRowIdx;
		} else {
			ret = x10a[i];
		}
		return ret;
	}

	/**
	 * @param indexBelow index of the crosstab row, 0 counting
	 * @return index of the first sheet row of the crosstab row; rows from rowOfCrossTabBlock on take rowMultiplier
	 * sheet rows each
	 */
	private int spanOffset( int indexBelow, final int rowOfCrossTabBlock, final int rowMultiplier ) {

		// Example: with rowOfCrossTabBlock = 2 and rowMultiplier = 3, row 1 maps to 1 and row 4
		// maps to 2 + 2 * 3 = 8.
		return indexBelow < rowOfCrossTabBlock ? indexBelow
				: rowOfCrossTabBlock + (indexBelow - rowOfCrossTabBlock) * rowMultiplier;
	}

	/**
	 * determines value type from actual java <code>Object</code> and <code>Field</code>
	 * @param el <code>Field</code> whose value type marks numbers that are no java number
	 */
	private int getValueType( Field el, Object value ) {
		boolean forceText = false;
		int valueType = 11;

		// A field whose valueType is 7 gets type 6 even when the value is not a Number, and
		// addValueCell then casts it to Number for the thousands separator check. Objects of other
		// classes keep type 11.
		if( !(value instanceof Number) && el.valueType != 7 || forceText ) {
			// java.sql.Date and java.sql.Time both extend java.util.Date, so they must be tested
			// first; otherwise both would get type 15.
			if( value instanceof Date ) {
				valueType = 9;
			} else if( value instanceof Time ) {
				valueType = 10;
			} else if( value instanceof java.util.Date ) {
				valueType = 15;
			} else if( value instanceof Boolean ) {
				valueType = 8;
			}
		} else {
			valueType = 6;
		}

		return valueType;
	}

	/**
	 * @return the current row index of the parent renderer, or of this renderer if it has no parent
	 */
	int getPendingIndex() {
		// A child renderer reads and writes the row index and block of its parent, which must be
		// an XlsRenderer.
		return getParentRenderer() != null
				? ( (XlsRenderer)getParentRenderer() ).currentRowIndex
				: currentRowIndex;
	}

	int getCurrentBlock() {
		return getParentRenderer() != null
				? ( (XlsRenderer)getParentRenderer() ).currentBlock
				: currentBlock;
	}

	private void setCurrentBlock( int currentRowOfFirstBlockRow ) {
		if( getParentRenderer() != null ) {
			( (XlsRenderer)getParentRenderer() ).currentBlock = currentRowOfFirstBlockRow;
		} else {
			this.currentBlock = currentRowOfFirstBlockRow;
		}
	}

	private int[] getRowSizes( int nthCrossTab ) {
		int[] ret;

		if( id != 0 ) {
			// Renderers with an id other than 0 read the positions of their parent, which must be
			// an XlsRenderer.
			ret = ( (XlsRenderer)getParentRenderer() ).rowIndexes.elementAt( nthCrossTab );
		} else {
			ret = rowIndexes.elementAt( nthCrossTab );
		}

		return ret;
	}

	private int mapLineStyle( int x, int width ) {
		int n = 0;
		int minHeight = LINE_STYLE_SOLID;
		switch( x ) {
			case 0:
				minHeight = n;
				break;
			case 1:
				// Width up to 20 keeps the solid style, 21 to 40 gives medium and above 40 gives
				// thick. Example: style 3 with width 30 gives 4.
				if( width <= 20 ) {
				} else if( width > 40 ) {
					minHeight = LINE_STYLE_THICK;
				} else {
					minHeight = LINE_STYLE_MEDIUM;
				}
				break;
			case 2:
				minHeight = LINE_STYLE_DOUBLE;
				break;
			case 3:
				if( width <= 20 ) {
					minHeight = LINE_STYLE_DASHED;
				} else if( width > 40 ) {
					minHeight = LINE_STYLE_DASHED_THICK;
				} else {
					minHeight = LINE_STYLE_DASHED_MEDIUM;
				}
				break;
			case 4:
				minHeight = LINE_STYLE_DOTTED;
				break;

			default:
				BaseUtils.error( "XLS-Export: unknown line style " + x );
				// Unknown styles are logged and the export stops with an exception.
				throw new RuntimeException( "line  ... style" );
		}
		return minHeight;
	}

	/**
	 * @param palIdx index in the palette
	 * @param complete complete value or just the relative position
	 */
	int getColorIndex( int palIdx, boolean complete ) {
		int ret = styleTable.findPaletteIndex( palIdx, true );

		// An index of 0 is replaced by 64.
		if( ret == 0 ) {
			ret = 64;
		}
		// The complete value is the index shifted left by 7. Example: 10 gives 1280.
		ret = complete ? ret << 7 : ret;
		return ret;
	}

	void applyCellFormat( ReportComponent comp, int currentBlock, boolean done, IndexTable contents, int uniqueId ) {
		IndexTable table = done ? contents.copyTable()
				: componentFormatMap().get( comp ).copyTable();

		if( !done && table == null ) {
			BaseUtils.error( "xls export: not in array: el=" + comp + " el.type=" + comp.type );
		}

		// A crosstab is laid out first, and its positions are then mapped with a block offset of
		// 0.
		if( comp.type == 49 ) {
			layoutCrossTab( (CrossTab)comp, uniqueId, table, currentBlock );
			currentBlock = 0;
		}

		// Every position is mapped through columnWidths with currentBlock added. Example: block 12
		// and index 3 give findOrInsert(15, 160).
		switch( table.depth + table.extraDepth ) {
			case 0:
				if( done ) {
					( (ExportPosition)comp.customData ).setPosition( columnWidths()
							.findOrInsert( currentBlock + table.singleIndex, 160 ) );
				} else {
					( (ExportPosition)comp.customData ).setPendingPosition( columnWidths()
							.findOrInsert( currentBlock + table.singleIndex, 160 ) );
				}
				// A single position is stored on the component only; the table is not kept.
				return;

			case 1:
				if( table.indices.length == 0 ) {
					throw new RuntimeException( "array not defined" );
				}
				for( int i = 0; i < table.indices.length; i++ ) {
					table.indices[i] = columnWidths().findOrInsert( currentBlock + table.indices[i], 160 );
				}
				( (ExportPosition)comp.customData ).setPosition( table.indices[0] );
				break;
			case 2:
				if( table.indexMatrix.length == 0 || table.indexMatrix[0].length == 0 ) {
					throw new RuntimeException( "array not defined" );
				}
				for( int i = 0; i < table.indexMatrix.length; i++ ) {
					for( int j = 0; j < table.indexMatrix[i].length; j++ ) {
						table.indexMatrix[i][j] = columnWidths().findOrInsert( currentBlock + table.indexMatrix[i][j], 160 );
					}
				}
				( (ExportPosition)comp.customData ).setPosition( table.indexMatrix[0][0] );
				break;
			case 3:
				// Three levels set no position on the component.
				for( int i = 0; i < table.indexCube.length; i++ ) {
					for( int j = 0; j < table.indexCube[i].length; j++ ) {
						for( int k = 0; k < table.indexCube[i][j].length; k++ ) {
							table.indexCube[i][j][k] = columnWidths().findOrInsert( currentBlock + table.indexCube[i][j][k], 160 );
						}
					}
				}
				break;

			default:
				throw new RuntimeException( "depth not supported: " + table.depth );
		}
		// Finished tables go to componentFormatMap, pending ones to getComponentFormats.
		if( done ) {
			componentFormatMap().put( comp, table );
		} else {
			getComponentFormats().put( comp, table );
		}
	}
}
