package com.inet.report;

import com.inet.report.list.IntList;
import com.inet.report.list.ObjectList;
import java.awt.Rectangle;

final class ExportContext extends DocumentContext {

	int columnGap;
	private static int cellSequence;
	ObjectList borderStyles;
	ObjectList rowList2 = null;
	IntList pendingTexts;
	IntList parentRenderer;
	SortedIntList cellStyles;
	boolean groupEnabled;
	ObjectList cellCache;
	ObjectList cellList3;

	private int borderTopColor;
	private int borderBottomColor;
	private int borderLeftColor;
	private int borderRightColor;
	private LayoutCell[][] cells2;
	private LayoutGrid[][] horizontalGrids;
	private LayoutGrid[][] verticalGrids;
	private BorderAdornment borderAdornment;
	int headerHeight;
	int footerHeight;

	/**
	 * Kind 1 cell whose value, text and format are written as content in buildBorderRows.
	 */
	final class VCell extends ElementCell {
		Object value;
		int contentType;
		int format;
		String text;
		int alignment;
		boolean wrapText;

		VCell(
			CellAttribute cellAttribute, Object value, int contentType, int format, int row1, int row2, int col1,
			int col2, int flags, String span, int span2, boolean wrapText ) {
			super(cellAttribute, row1, row2, col1, col2, flags, 1);
			this.value = value;
			this.contentType = contentType;
			this.format = format;
			this.text = span;
			this.alignment = span2;
			this.wrapText = wrapText;
		}

		VCell(
			CellAttribute cellAttribute, Object value, int contentType, int format, int row1, int row2, int col1,
			SectionRow section1, SectionRow section2, String span, int span2 ) {
			super(cellAttribute, row1, row2, col1, section1, section2, 1);
			this.value = value;
			this.contentType = contentType;
			this.format = format;
			this.text = span;
			this.alignment = span2;
		}
	}

	/**
	 * Kind 3 cell; assignCellGrids skips these.
	 */
	final class LineCell extends ElementCell {
		private int lineWidth;
		private boolean visible;

		LineCell( int row, int flags, int col1, int col2, SectionRow section1, SectionRow section2 ) {
			super(null, row, col1, col2, section1, section2, 3);
			this.visible = true;
			this.lineWidth = flags;
		}

		static boolean setVisible( LineCell lineCell, boolean visible ) {
			return lineCell.visible = visible;
		}

		static boolean isVisible( LineCell lineCell ) {
			return lineCell.visible;
		}

		static int getLineWidth( LineCell lineCell ) {
			return lineCell.lineWidth;
		}
	}

	/**
	 * Places each conflicting non-line cell on the part of the grid it can fill as one rectangle.
	 * Line cells (kind 3) are not placed here.
	 */
	private void assignCellGrids() {
		for ( int i = 0; i < cellList3.size(); ++i ) {
			ElementCell elementCell;
			if ( ElementCell.getKind( elementCell = (ElementCell)cellList3.get( i ) ) == 3 ) {
				continue;
			}
			// Only kind 2 cells are stopped by vertical grid lines; null makes computeSpanArea
			// ignore them.
			LayoutGrid[][] array = ( ElementCell.getKind( elementCell ) == 2 ) ? verticalGrids : null;
			LayoutGrid[][] array2 = horizontalGrids;
			if ( !ElementCell.checkConflict( elementCell, cells2, array, array2 ) ) {
				continue;
			}
			// Placement relies on the grid start having been set to the element's start
			// beforehand.
			if ( ElementCell.getGridRowStart( elementCell ) != elementCell.rowStart
				|| ElementCell.getGridColStart( elementCell ) != elementCell.colStart ) {
				throw new RuntimeException( "values are not initialised" );
			}
			final int toLocalY = toLocalY( elementCell.colStart );
			// If the element no longer owns its top-left slot, it moves to the largest clear
			// rectangle found elsewhere. When none is found it stays released and gets no slot.
			if ( elementCell != LayoutCell.getElement( this.cells2[elementCell.rowStart][toLocalY] ) ) {
				int n = 0;
				final Rectangle spanRect = findSpanRect( elementCell, array, array2 );
				ElementCell.releaseCell( elementCell );
				if ( spanRect == null ) {
					continue;
				}
				ElementCell.occupyRegion( elementCell, spanRect.x, spanRect.x + spanRect.width, spanRect.y,
					spanRect.y + spanRect.height );
			}
			else {
				int n2 = toLocalY( elementCell.colEnd );
				computeSpanArea( elementCell, elementCell.rowStart, toLocalY, elementCell.rowEnd - 1, n2 - 1, array,
					array2 );
				ElementCell.releaseCell( elementCell );
				// headerHeight and footerHeight were just set by computeSpanArea, so this call
				// must stay directly after it.
				ElementCell.occupyRegion( elementCell, toLocalY, toLocalY + this.headerHeight, elementCell.rowStart,
					elementCell.rowStart + this.footerHeight );
			}
		}
	}

	/**
	 * Rebuilds rowList2 so each grid row holds a chain of ExcelCells linked through nextCell in
	 * ascending rowIndex. A cell is made for each element start and for each empty slot that
	 * carries a border. Rows left without cells are dropped at the end.
	 */
	private void buildBorderRows() {
		if ( this.rowList2 == null ) {
			this.rowList2 = new ObjectList();
		}
		else {
			this.rowList2.clear();
		}
		for ( int i = this.borderLeftColor; i < this.borderRightColor; ++i ) {
			this.rowList2.add( null );
		}
		for ( int j = this.borderLeftColor; j < this.borderRightColor; ++j ) {
			final boolean b = j >= this.borderRightColor - 1;
			int row = 0;
			int col = 0;
			// These are the start and end positions of row j. The last entry uses its start as its
			// end, and rows beyond pendingTexts get 0 for both.
			if ( j < this.pendingTexts.size() ) {
				row = this.pendingTexts.get( j );
				if ( j < this.pendingTexts.size() - 1 ) {
					col = this.pendingTexts.get( j + 1 );
				}
				else {
					col = row;
				}
			}
			for ( int k = this.borderTopColor; k < this.borderBottomColor; ++k ) {
				final boolean b2 = k >= this.borderBottomColor - 1;
				final int toLocalY = toLocalY( k );
				final LayoutCell layoutCell = this.cells2[j][toLocalY];
				final LayoutGrid layoutGrid = this.verticalGrids[j][toLocalY];
				final LayoutGrid layoutGrid2 = this.horizontalGrids[j][toLocalY];
				ExcelCell excelCell;
				if ( layoutCell != null && LayoutCell.getElement( layoutCell ) != null
					&& LayoutCell.isVisible( layoutCell ) ) {
					// A spanning element is written once, at its first grid column; its other
					// columns are covered by its key array.
					if ( k != ElementCell.getGridColStart( LayoutCell.getElement( layoutCell ) ) ) {
						continue;
					}
					// On the element's first row, collect the top line from row j and the bottom
					// line from row j+n3 for each spanned column. They are then cleared so
					// neighbouring empty slots do not emit them again.
					if ( j == ElementCell.getGridRowStart( LayoutCell.getElement( layoutCell ) ) ) {
						final int n2 = ElementCell.getGridColEnd( LayoutCell.getElement( layoutCell ) )
							- ElementCell.getGridColStart( LayoutCell.getElement( layoutCell ) );
						final int n3 = ElementCell.getGridRowEnd( LayoutCell.getElement( layoutCell ) )
							- ElementCell.getGridRowStart( LayoutCell.getElement( layoutCell ) );
						ElementCell.setBorders( LayoutCell.getElement( layoutCell ), new BorderAdornmentArray() );
						BorderAdornmentArray.resetArrays( ElementCell.getBorders( LayoutCell.getElement( layoutCell ) ),
							n2 );
						BorderAdornmentArray.setVertical( ElementCell.getBorders( LayoutCell.getElement( layoutCell ) ),
							true );
						for ( int l = 0; l < n2; ++l ) {
							BorderAdornmentArray
								.getWidths( ElementCell.getBorders( LayoutCell.getElement( layoutCell ) ) )[l] = getBgSpan(
									j, toLocalY + l );
							BorderAdornmentArray
								.getIndexes( ElementCell.getBorders( LayoutCell.getElement( layoutCell ) ) )[l] = getBgIndex(
									j, toLocalY + l );
							clearBgGrid( j, toLocalY + l );
							BorderAdornmentArray
								.getSpans( ElementCell.getBorders( LayoutCell.getElement( layoutCell ) ) )[l] = getBgSpan(
									j + n3, toLocalY + l );
							BorderAdornmentArray
								.getLastIndexes( ElementCell.getBorders( LayoutCell.getElement( layoutCell ) ) )[l] = getBgIndex(
									j + n3, toLocalY + l );
							clearBgGrid( j + n3, toLocalY + l );
							BorderAdornmentArray.setCount( ElementCell.getBorders( LayoutCell.getElement( layoutCell ) ),
								n2 );
						}
					}
					else {
						if ( layoutCell == null || LayoutCell.getElement( layoutCell ) == null
							|| ElementCell.getBorders( LayoutCell.getElement( layoutCell ) ) == null ) {
							ReportLogger.logError( "cell value null" );
						}
						BorderAdornmentArray.setVertical( ElementCell.getBorders( LayoutCell.getElement( layoutCell ) ),
							false );
					}
					if ( j == ElementCell.getGridRowEnd( LayoutCell.getElement( layoutCell ) ) - 1 ) {
						BorderAdornmentArray
							.setHorizontal( ElementCell.getBorders( LayoutCell.getElement( layoutCell ) ), true );
					}
					else {
						BorderAdornmentArray
							.setHorizontal( ElementCell.getBorders( LayoutCell.getElement( layoutCell ) ), false );
					}
					// The left edge is at the first column and the right edge one past the last
					// spanned column; both are cleared for the same reason.
					BorderAdornmentArray.setFirstIndex( ElementCell.getBorders( LayoutCell.getElement( layoutCell ) ),
						getBorderSpan( j, toLocalY ) );
					BorderAdornmentArray.setLastIndex( ElementCell.getBorders( LayoutCell.getElement( layoutCell ) ),
						getBorderIndex( j, toLocalY ) );
					clearBorderGrid( j, toLocalY );
					BorderAdornmentArray.setFirstCount( ElementCell.getBorders( LayoutCell.getElement( layoutCell ) ),
						getBorderSpan( j,
							toLocalY + BorderAdornmentArray
								.getCount( ElementCell.getBorders( LayoutCell.getElement( layoutCell ) ) ) ) );
					BorderAdornmentArray.setLastCount( ElementCell.getBorders( LayoutCell.getElement( layoutCell ) ),
						getBorderIndex( j,
							toLocalY + BorderAdornmentArray
								.getCount( ElementCell.getBorders( LayoutCell.getElement( layoutCell ) ) ) ) );
					clearBorderGrid( j,
						toLocalY + BorderAdornmentArray
							.getCount( ElementCell.getBorders( LayoutCell.getElement( layoutCell ) ) ) );
					final int[] arrayKeys = attributeKeys(
						ElementCell.getBorders( LayoutCell.getElement( layoutCell ) ),
						ElementCell.getAttribute( LayoutCell.getElement( layoutCell ) ), LayoutCell.getGridIndex( layoutCell ) );
					// Unmerged slots are written as a blank type 21 cell and hidden. Kinds other
					// than 1 and 2 produce no cell.
					switch ( LayoutCell.isMerged( layoutCell ) ? ElementCell.getKind( LayoutCell.getElement( layoutCell ) ) : 2 ) {
						case 1: {
							final VCell vCell;
							final int contentType = ( vCell = (VCell)LayoutCell.getElement( layoutCell ) ).contentType;
							excelCell = new ExcelCell( row, col, arrayKeys, contentType, vCell.value, vCell.text,
								vCell.alignment, vCell.wrapText );
							excelCell.styleIndex = vCell.format;
							break;
						}
						case 2: {
							excelCell = new ExcelCell( row, col, arrayKeys, 21, null, null, 0, false );
							break;
						}
						default: {
							continue;
						}
					}
					if ( LayoutCell.getElement( layoutCell ) != null ) {
						excelCell.locked = LayoutCell.getElement( layoutCell ).merged;
					}
					excelCell.rowIndex = k;
					// This is the last position in the key array.
					excelCell.borderStyle = BorderAdornmentArray
						.getCount( ElementCell.getBorders( LayoutCell.getElement( layoutCell ) ) ) - 1;
					if ( LayoutCell.isMerged( layoutCell ) ) {
						// A single-row element gives 0 here; the clamp keeps the value from going
						// negative.
						excelCell.lastRow = ElementCell.getGridRowEnd( LayoutCell.getElement( layoutCell ) )
							- ElementCell.getGridRowStart( LayoutCell.getElement( layoutCell ) ) - 1;
						if ( excelCell.lastRow < 0 ) {
							excelCell.lastRow = 0;
						}
					}
					else {
						excelCell.visible = false;
					}
				}
				else {
					// An empty slot emits a cell only if it has a grid index or an unflagged,
					// nonzero, indexed line on an edge. On the last row the line below also
					// counts; otherwise, on the last column, the line to the right counts.
					final boolean b3 = layoutGrid != null && !LayoutGrid.isFlag( layoutGrid )
						&& LayoutGrid.getSpan( layoutGrid ) != 0 && LayoutGrid.getIndex( layoutGrid ) != -1;
					final boolean b4 = layoutGrid2 != null && !LayoutGrid.isFlag( layoutGrid2 )
						&& LayoutGrid.getSpan( layoutGrid2 ) != 0 && LayoutGrid.getIndex( layoutGrid2 ) != -1;
					boolean b5 = false;
					if ( b ) {
						final LayoutGrid layoutGrid3;
						b5 = ( ( layoutGrid3 = this.horizontalGrids[j + 1][toLocalY] ) != null
							&& LayoutGrid.getSpan( layoutGrid3 ) != 0
							&& LayoutGrid.getIndex( layoutGrid3 ) != -1 );
					}
					else if ( b2 ) {
						final LayoutGrid layoutGrid3;
						b5 = ( ( layoutGrid3 = this.verticalGrids[j][toLocalY + 1] ) != null
							&& LayoutGrid.getSpan( layoutGrid3 ) != 0
							&& LayoutGrid.getIndex( layoutGrid3 ) != -1 );
					}
					int index = ( layoutCell != null ) ? LayoutCell.getGridIndex( layoutCell ) : -1;
					if ( index == -1 && !b3 && !b4 && !b5 ) {
						continue;
					}
					BorderAdornment.initAll( this.borderAdornment, getBorderSpan( j, toLocalY ),
						getBgSpan( j, toLocalY ), getBorderSpan( j, toLocalY + 1 ), getBgSpan( j + 1, toLocalY ),
						getBorderIndex( j, toLocalY ), getBgIndex( j, toLocalY ), getBorderIndex( j, toLocalY + 1 ),
						getBgIndex( j + 1, toLocalY ), true, getBorderCount( j, toLocalY ), getBgCount( j, toLocalY ),
						getBorderCount( j, toLocalY + 1 ), getBgCount( j + 1, toLocalY ) );
					final int borderStyleKey = borderStyleKey( this.borderAdornment, index );
					( excelCell = new ExcelCell( borderStyleKey ) ).rowIndex = k;
					excelCell.row = row;
					excelCell.column = col;
					// Flag the four edges so the neighbouring slot does not emit the same line
					// again.
					markGridsDirty( j, toLocalY );
				}
				if ( this.groupEnabled ) {
					excelCell.setDecimals( getRowCount() );
				}
				// each row holds a chain of cells linked through nextCell
				ExcelCell excelCell2;
				if ( ( excelCell2 = (ExcelCell)this.rowList2.get( j ) ) == null ) {
					this.rowList2.set( excelCell, j );
				}
				else {
					ExcelCell excelCell3 = null;
					boolean locked = excelCell2.locked;
					// rowIndex equals k, which only grows within this loop, so the new cell ends
					// up after the current tail.
					while ( excelCell2 != null ) {
						if ( excelCell.rowIndex < excelCell2.rowIndex ) {
							if ( excelCell3 == null ) {
								this.rowList2.set( excelCell, j );
								if ( locked ) {
									excelCell.locked = true;
								}
							}
							else {
								excelCell3.nextCell = excelCell;
								if ( excelCell.locked ) {
									excelCell3.locked = true;
								}
							}
							excelCell.nextCell = excelCell2;
						}
						excelCell3 = excelCell2;
						excelCell2 = excelCell2.nextCell;
					}
					if ( excelCell2 == null ) {
						excelCell3.nextCell = excelCell;
					}
				}
			}
		}
		// Removing from the back keeps the remaining indexes valid during the loop; afterwards,
		// list positions no longer match grid rows.
		for ( int n4 = this.rowList2.size() - 1; n4 >= 0; --n4 ) {
			if ( this.rowList2.get( n4 ) == null ) {
				this.rowList2.remove( n4 );
			}
		}
	}

	/**
	 * The bottom and right edges of (n, n2) are read at n+1 and n2+1. So the horizontal grids need
	 * one more row, and the vertical grids one more column, than the cell grid.
	 */
	private void markGridsDirty( final int n, final int n2 ) {
		if ( this.horizontalGrids[n][n2] != null ) {
			LayoutGrid.setFlag( this.horizontalGrids[n][n2], true );
		}
		if ( this.horizontalGrids[n + 1][n2] != null ) {
			LayoutGrid.setFlag( this.horizontalGrids[n + 1][n2], true );
		}
		if ( this.verticalGrids[n][n2] != null ) {
			LayoutGrid.setFlag( this.verticalGrids[n][n2], true );
		}
		if ( this.verticalGrids[n][n2 + 1] != null ) {
			LayoutGrid.setFlag( this.verticalGrids[n][n2 + 1], true );
		}
	}

	/**
	 * Tries every slot the element still owns as a top-left anchor and keeps the rectangle with
	 * the largest area; x and width are columns, y and height are rows. Returns null when no
	 * anchor gives a positive area. Ties keep the earlier anchor in column-by-column order.
	 */
	private Rectangle findSpanRect( final ElementCell elementCell, final LayoutGrid[][] array, final LayoutGrid[][] array2 ) {
		Rectangle rectangle = null;
		int n = 0;
		final int toLocalY = toLocalY( elementCell.colStart );
		final int toLocalY2 = toLocalY( elementCell.colEnd );
		for ( int i = toLocalY; i < toLocalY2; ++i ) {
			for ( int j = elementCell.rowStart; j < elementCell.rowEnd; ++j ) {
				if ( elementCell == LayoutCell.getElement( this.cells2[j][i] ) ) {
					int computeSpanArea;
					if ( ( computeSpanArea = computeSpanArea( elementCell, j, i, elementCell.rowEnd - 1, toLocalY2 - 1,
							array, array2 ) ) > n ) {
						if ( rectangle == null ) {
							rectangle = new Rectangle();
						}
						n = computeSpanArea;
						// These are copied right after the call because the next computeSpanArea
						// call resets headerHeight and footerHeight.
						rectangle.x = i;
						rectangle.y = j;
						rectangle.width = this.headerHeight;
						rectangle.height = this.footerHeight;
					}
				}
			}
		}
		return rectangle;
	}

	/**
	 * Finds the largest rectangle of grid slots owned by elementCell with its top-left at row n,
	 * column n2, bounded by row n3 and column n4, that no valid grid line cuts through. It returns
	 * the area, weighted by pendingTexts row extents and rowPosition column extents. It leaves the
	 * column count in headerHeight and the row count in footerHeight. Both are zeroed first, so
	 * callers must read them before the next call. Requires n3 >= n.
	 */
	private int computeSpanArea(
		final ElementCell elementCell, final int n, final int n2, final int n3, final int n4, final LayoutGrid[][] array,
		final LayoutGrid[][] array2 ) {
		int n5 = 0;
		this.footerHeight = ( this.headerHeight = 0 );
		final int[] array3 = new int[n3 - n + 1];
		for ( int i = n; i <= n3; ++i ) {
			int n6 = n2;
			// Horizontal lines are ignored on the first row and vertical lines in the first
			// column, because those form the rectangle's own outer edge.
			while ( n6 <= n4 && elementCell == LayoutCell.getElement( this.cells2[i][n6] )
					&& ( i == n || array2 == null || array2[i][n6] == null
							|| !LayoutGrid.isValid( array2[i][n6] ) )
					&& ( n6 == n2 || array == null || array[i][n6] == null
							|| !LayoutGrid.isValid( array[i][n6] ) ) ) {
				++n6;
			}
			array3[i - n] = n6 - n2;
		}
		// Clip each row's run to the narrowest run above it so every prefix of rows forms a solid
		// rectangle. For example, runs [3,2,4] become [3,2,2], giving candidates of 3x1, 2x2 and
		// 2x3.
		int n7 = array3[0];
		for ( int j = 1; j <= n3 - n; ++j ) {
			if ( array3[j] > n7 ) {
				array3[j] = n7;
			}
			else {
				n7 = array3[j];
			}
		}
		final int item = this.pendingTexts.get( n );
		final int rowPosition = rowPosition( n2 );
		for ( int k = n; k <= n3; ++k ) {
			// The height of row k reads pendingTexts at k+1, so an entry past the last row must
			// exist; otherwise this throws instead of reading on.
			if ( this.cellCache.size() <= k + 1 ) {
				ReportLogger.logWarning( "invalid size: " + this.cellCache.size() + " <= " + ( k + 1 ) );
				throw new RuntimeException( "invalid size..." );
			}
			final int n8 = this.pendingTexts.get( k + 1 ) - item;
			final int n9;
			final int n10 = ( n9 = rowPosition( n2 + array3[k - n] ) - rowPosition ) * n8;
			// The strict comparison keeps the first, shortest rectangle when areas tie.
			if ( n10 > n5 ) {
				n5 = n10;
				this.headerHeight = array3[k - n];
				this.footerHeight = k + 1 - n;
				// Nested contexts mirror the winning size into the parent context, which is cast
				// to ExportContext.
				if ( this.subreportLevel != 0 ) {
					( (ExportContext)getParentContext() ).headerHeight = this.headerHeight;
					( (ExportContext)getParentContext() ).footerHeight = this.footerHeight;
				}
			}
		}
		return n5;
	}

	/**
	 * Past the last cellStyles entry, the position is extrapolated by columnGap per index. For
	 * example, entries [0,100,250] with a gap of 50 give 250+50*2 = 350 at index 4. cellStyles
	 * must not be empty.
	 */
	private int rowPosition( final int n ) {
		int i = n + this.borderTopColor;
		final int n2 = this.cellStyles.size() - 1;
		final int n3 = ( i > n2 ) ? ( this.cellStyles.get( n2 ) + this.columnGap * ( i - n2 ) ) : this.cellStyles.get( i );
		return n3;
	}

	/**
	 * A gridIndex of -1 clears the last packBorderKey argument; the key uses the same offset
	 * indexing as findOrAddStyle.
	 */
	private int borderStyleKey( final BorderAdornment borderAdornment, final int n ) {
		final int packBorderColors = CellFormat.packBorderColors( n, -1, false );
		final boolean b = n != -1;
		final int findOrAddStyle = this.findOrAddStyle( 0, 0, 1, 0, 0, CellFormat.packCellKey(
			BorderAdornment.getTopValue( borderAdornment ), BorderAdornment.getBottomValue( borderAdornment ),
			BorderAdornment.getLeftValue( borderAdornment ), BorderAdornment.getRightValue( borderAdornment ) ),
			CellFormat.packFlags( borderAdornment.topStyle, borderAdornment.bottomStyle, false, false ),
			CellFormat.packBorderKey( borderAdornment.leftStyle, borderAdornment.rightStyle, -1, 0, b ? 1 : 0 ),
			packBorderColors );
		return findOrAddStyle;
	}

	/**
	 * A null attribute falls back to zero sizes, zero alignment and font style, and no wrapping.
	 */
	private int[] attributeKeys( final BorderAdornmentArray borderAdornmentArray, final CellAttribute cellAttribute,
			final int n ) {
		return arrayKeys( borderAdornmentArray, ( cellAttribute != null ) ? CellAttribute.getWidth( cellAttribute ) : 0,
			( cellAttribute != null ) ? CellAttribute.getHeight( cellAttribute ) : 0,
			( cellAttribute != null ) ? CellAttribute.getAlignment( cellAttribute ) : 0,
			( cellAttribute != null ) ? CellAttribute.getFontStyle( cellAttribute ) : 0,
			( cellAttribute != null ) ? CellAttribute.isWrapped( cellAttribute ) : false, n );
	}

	/**
	 * Builds one style key per spanned column. Left-edge values go only to the first column and
	 * right-edge values only to the last. Top lines apply only when the array is marked vertical,
	 * and bottom lines only when it is marked horizontal. Missing edges use 0 and -1, and a count
	 * of 0 yields an empty array.
	 */
	private int[] arrayKeys( final BorderAdornmentArray borderAdornmentArray, final int n, final int n2,
			final int n3, final int n4, final boolean b, final int n5 ) {
		final int[] array = new int[BorderAdornmentArray.getCount( borderAdornmentArray )];
		final int packBorderColors = CellFormat.packBorderColors( n5, -1, false );
		final int packTextFormat = CellFormat.packTextFormat( n3, 0, n4, b );
		final int defaultFlags = CellFormat.defaultFlags();
		final boolean b2 = n5 != -1;
		for ( int i = 0; i < BorderAdornmentArray.getCount( borderAdornmentArray ); ++i ) {
			int lastIndex2 = 0;
			int lastIndex = -1;
			int lastCount2 = 0;
			int lastCount = -1;
			int width = 0;
			int index = -1;
			int span = 0;
			int lastIndex3 = -1;
			if ( i == 0 ) {
				lastIndex2 = BorderAdornmentArray.getFirstIndex( borderAdornmentArray );
				lastIndex = BorderAdornmentArray.getLastIndex( borderAdornmentArray );
			}
			if ( i == BorderAdornmentArray.getCount( borderAdornmentArray ) - 1 ) {
				lastCount2 = BorderAdornmentArray.getFirstCount( borderAdornmentArray );
				lastCount = BorderAdornmentArray.getLastCount( borderAdornmentArray );
			}
			if ( BorderAdornmentArray.isVertical( borderAdornmentArray ) ) {
				width = BorderAdornmentArray.getWidths( borderAdornmentArray )[i];
				index = BorderAdornmentArray.getIndexes( borderAdornmentArray )[i];
			}
			if ( BorderAdornmentArray.isHorizontal( borderAdornmentArray ) ) {
				span = BorderAdornmentArray.getSpans( borderAdornmentArray )[i];
				lastIndex3 = BorderAdornmentArray.getLastIndexes( borderAdornmentArray )[i];
			}
			array[i] = this.findOrAddStyle( n, n2, 1, packTextFormat, defaultFlags,
				CellFormat.packCellKey( lastIndex2, lastCount2, width, span ),
				CellFormat.packFlags( lastIndex, lastCount, false, false ),
				CellFormat.packBorderKey( index, lastIndex3, -1, 0, b2 ? 1 : 0 ), packBorderColors );
		}
		return array;
	}

	// returns the position of the matching style, offset by 15
	private int findOrAddStyle(
		final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8,
		final int n9 ) {
		// Equal styles share one entry and the list only grows. On an empty list the first style
		// gets 15, a different one 16, and a repeat of the first gets 15 again.
		for ( int i = 0; i < this.borderStyles.size(); ++i ) {
			CellFormat cellFormat;
			if ( ( cellFormat = (CellFormat)this.borderStyles.get( i ) ).matchesFull( n, n2, n3, n4, n5, n6, n7, n8, n9 ) ) {
				return i + 15;
			}
		}
		final CellFormat cellFormat = new CellFormat( n, n2, n3, n4, n5, n6, n7, n8, n9 );
		this.borderStyles.add( cellFormat );
		return this.borderStyles.size() - 1 + 15;
	}

	private void addAdornmentLines(
		final BorderAdornment borderAdornment, final int n, final int n2, final SectionRow sectionRow,
		final SectionRow sectionRow2, final boolean b ) {
		this.addAdornmentLinesEx( borderAdornment, n, n2, sectionRow, sectionRow2, b, true, true );
	}

	/**
	 * A null adornment adds nothing. When both section rows are the same object, only the right
	 * line can be added. Left and right lines are created hidden, top and bottom lines visible,
	 * and b2 and b3 gate the left and right lines.
	 */
	private void addAdornmentLinesEx(
		final BorderAdornment borderAdornment, final int n, final int n2, final SectionRow sectionRow,
		final SectionRow sectionRow2, final boolean b, final boolean b2, final boolean b3 ) {
		if ( borderAdornment == null ) {
			return;
		}
		final boolean b4;
		if ( ( b4 = ( sectionRow == sectionRow2 ) ) == false ) {
			if ( b2 && BorderAdornment.getLeftValue( borderAdornment ) != 0 ) {
				LineCell lineCell;
				LineCell.setVisible( lineCell = new LineCell( borderAdornment.leftStyle, borderAdornment.getLeft(), n,
					n2, sectionRow, sectionRow ), false );
				lineCell.merged = b;
				this.addCell( lineCell );
			}
			if ( BorderAdornment.getTopValue( borderAdornment ) != 0 ) {
				LineCell lineCell;
				LineCell.setVisible( lineCell = new LineCell( borderAdornment.topStyle, borderAdornment.getTop(), n, n,
					sectionRow, sectionRow2 ), true );
				lineCell.merged = b;
				this.addCell( lineCell );
			}
			if ( BorderAdornment.getBottomValue( borderAdornment ) != 0 ) {
				LineCell lineCell;
				LineCell.setVisible( lineCell = new LineCell( borderAdornment.bottomStyle, borderAdornment.getBottom(),
					n2, n2, sectionRow, sectionRow2 ), true );
				lineCell.merged = b;
				this.addCell( lineCell );
			}
		}
		if ( b3 && BorderAdornment.getRightValue( borderAdornment ) != 0 ) {
			LineCell lineCell;
			LineCell.setVisible( lineCell = new LineCell( borderAdornment.rightStyle, borderAdornment.getRight(), n,
				n2, sectionRow2, sectionRow2 ), false );
			lineCell.merged = b;
			this.addCell( lineCell );
		}
	}

	final class SectionRow {
		private int top;
		private int bottom;
		private int flags;

		SectionRow( int top ) {
			this.bottom = 0;
			this.flags = 0;
			this.top = top;
		}

		static int getTop( final SectionRow sectionRow ) {
			return sectionRow.top;
		}

		static int setTop( final SectionRow sectionRow, int top ) {
			return sectionRow.top = top;
		}

		static int getFlags( final SectionRow sectionRow ) {
			return sectionRow.flags;
		}

		static int setBottom( final SectionRow sectionRow, int bottom ) {
			return sectionRow.bottom = bottom;
		}

		static int getBottom( final SectionRow sectionRow ) {
			return sectionRow.bottom;
		}

		/**
		 * ORs into the existing flags; like the setters here, it returns the stored value.
		 */
		static int addFlags( SectionRow sectionRow, int flags ) {
			return sectionRow.flags |= flags;
		}

		static int setFlags( SectionRow sectionRow, int flags ) {
			return sectionRow.flags = flags;
		}
	}

	final class LayoutCell {
		private ElementCell element;
		private boolean merged = false;
		private boolean visible = true;
		private int gridIndex = -1;

		/**
		 * Restores the same defaults as the field initializers; a gridIndex of -1 means no grid
		 * index.
		 */
		private void reset() {
			this.element = null;
			this.merged = false;
			this.visible = true;
			this.gridIndex = -1;
		}

		static void reset( final LayoutCell layoutCell ) {
			layoutCell.reset();
		}

		static boolean setVisible( LayoutCell layoutCell, boolean visible ) {
			return layoutCell.visible = visible;
		}

		static boolean setMerged( LayoutCell layoutCell, boolean merged ) {
			return layoutCell.merged = merged;
		}

		static ElementCell setElement( final LayoutCell layoutCell, final ElementCell element ) {
			return layoutCell.element = element;
		}

		static int setGridIndex( final LayoutCell layoutCell, final int gridIndex ) {
			return layoutCell.gridIndex = gridIndex;
		}

		static boolean isVisible( final LayoutCell layoutCell ) {
			return layoutCell.visible;
		}

		static int getGridIndex( final LayoutCell layoutCell ) {
			return layoutCell.gridIndex;
		}

		static boolean isMerged( final LayoutCell layoutCell ) {
			return layoutCell.merged;
		}

		static ElementCell getElement( final LayoutCell layoutCell ) {
			return layoutCell.element;
		}
	}
}
