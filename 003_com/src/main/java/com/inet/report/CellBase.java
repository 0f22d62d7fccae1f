package com.inet.report;

/**
 * Common base class for crosstab cells and cell related elements like borders
 * 
 */
public abstract class CellBase extends Element implements Cloneable {

	/**
	 * type of cell element
	 */
	static final int		CT_CELL				= 201;

	/**
	 * type of text element
	 */
	static final int		CT_TEXT				= 202;

	/**
	 * type of background element
	 */
	static final int		CT_BACKGROUND		= 203;

	/**
	 * type of field element
	 */
	static final int		CT_FIELD			= 204;

	/**
	 * type of linked fields element
	 */
	static final int		CT_LINK				= 205;

	/**
	 * type of border element
	 */
	static final int		CT_BORDER			= 206;

	/**
	 * renderer of the crosstab which cell belongs to
	 */
	ExportRenderer				crossTab;

	/**
	 * reserved content in blocks for this element (i.e. text rows)
	 */
	int						reservedX;

	/**
	 * reserved content in blocks for this element (i.e. text rows)
	 */
	int						reservedY;

	/**
	 * internal: index to reserved content in rendered report
	 */
	int						reservedIndex;

	/**
	 * column of cell
	 */
	int						column;

	/**
	 * row of cell
	 */
	int						row;

	/**
	 * left border element
	 */
	Line					leftBorder;

	/**
	 * top border element
	 */
	Line					topBorder;

	/**
	 * rows spanned by cell
	 */
	int						rowSpan				= 1;

	/**
	 * columns spanned by cell
	 */
	int						colSpan				= 1;

	/**
	 * return type as name
	 * 
	 * @return type as name
	 */
	@Override
	public String getTypeAsString() {
		// The CT_ constants map to fixed labels; any other type falls back to the label of
		// Element.
		String name;
		switch (type) {
		case CT_BACKGROUND:
			name = "crosstab layout back";
			break;
		case CT_FIELD:
			name = "crosstab layout fld.";
			break;
		case CT_TEXT:
			name = "crosstab layout text";
			break;

		case CT_BORDER:
			name = "crosstab layout bdr.";
			break;

		case CT_LINK:
			name = "crosstab layout link";
			break;

		case CT_CELL:
			name = "crosstab layout cell";
			break;

		default:
			return super.getTypeAsString();
		}
		return name;
	}

	/**
	 * constructor, only type is set
	 * 
	 * @param type
	 *            type of cell
	 * @param crossTab
	 *            crosstab which cell belongs to
	 */
	CellBase( int type, ExportRenderer crossTab) {
		super(type, crossTab);
		this.crossTab = crossTab;
	}

	/**
	 * tries to create link element
	 * 
	 * @param cell
	 *            element to link for
	 */
	void linkSpanCells( CellBase cell) {
		// Spans of 1x1 need no links. For a span, every covered grid slot except the top-left
		// origin gets a link to cell; e.g. origin row 3, column 5 with rowSpan 2 and colSpan 2
		// fills (3,6), (4,5) and (4,6).
		if (colSpan > 1 || rowSpan > 1) {
			for (int c = 0; c < colSpan; c++) {
				for (int r = 0; r < rowSpan; r++) {
					if (c != 0 || r != 0) {
						/*
						 * no starting point for linking, must be spanned
						 * target
						 */
						CrossTabLinkElement e = new CrossTabLinkElement( crossTab);
						e.row = row + r;
						e.column = column + c;
						e.target = cell;
						// The grid is indexed [row][column]. row + rowSpan and column + colSpan
						// must stay within its bounds, and any entry already in a covered slot is
						// replaced.
						crossTab.grid[row + r][column + c] = e;
					}
				}
			}
		}
	}

	/**
	 * resolve link target to instance of CellBase
	 * 
	 * @return link target
	 */
	CellBase resolveTarget() {
		// A plain cell is its own target; CrossTabLinkElement returns the spanned cell instead.
		return this;
	}

	/**
	 * get link target. Base class has no link target
	 * 
	 * @return link target, null is no link
	 */
	CellBase getLinkTarget() {
		return null;
	}

	@Override
	protected Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	/**
	 * get content-size of cell
	 * 
	 * @return content-size of cell
	 */
	int getBaseWidth() {
		return width;
	}

	/**
	 * get content-height of cell
	 * 
	 * @return content-height of cell
	 */
	int getBaseHeight() {
		return height;
	}

	/**
	 * get width of left border of cell
	 * 
	 * @return border-width
	 */
	int getLeftBorderWidth() {
		// A missing border adds no width.
		return leftBorder != null ? leftBorder.getLineWidth() : 0;
	}

	/**
	 * get width of top border of cell
	 * 
	 * @return border-width
	 */
	int getTopBorderWidth() {
		return topBorder != null ? topBorder.getLineWidth() : 0;
	}

	/**
	 * get width of cell including its left border
	 * 
	 * @return width
	 */
	@Override
	public int getWidth() {
		// Only the left border is added; a cell holds no right border of its own.
		return width + getLeftBorderWidth();
	}

	/**
	 * get height of cell including its top border
	 * 
	 * @return height
	 */
	@Override
	public int getHeight() {
		// Only the top border is added, matching getWidth, which adds only the left border.
		return height + getTopBorderWidth();
	}

	@Override
	public int getTopOffset() {
		return 0;
	}

	@Override
	public int getBottomOffset() {
		return 0;
	}

	/**
	 * get left-offset of cell, always 0
	 * 
	 * @return offset
	 */
	@Override
	public int getLeftOffset() {
		return 0;
	}

	/**
	 * get right-offset of cell, always 0
	 * 
	 * @return offset
	 */
	@Override
	public int getRightOffset() {
		return 0;
	}

    /**
     * get a String that displays and identifies this object's information
     * 
     * @return String with object info
     */ 
	@Override
    public String paramString() {
		return (suppressed ? "SUPPPRESSED " : "") + "CrossTabLayoutElement r/c:[" + row + "/" + column + "] " + getTypeAsString()
                + " " + " @" + "(" + x + "," + y + ")" + ":" + width + 'x' + height + 
                " rowspan:" + rowSpan+" "+
                " colspan:" + colSpan;
    }

	public int getRowSpan() {
		return rowSpan;
	}
	
}
