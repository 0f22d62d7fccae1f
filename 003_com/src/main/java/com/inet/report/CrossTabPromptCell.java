package com.inet.report;

/**
 * class for crosstab cell containing prompt para field
 */
public class CrossTabPromptCell extends CellBase {

    private static final long serialVersionUID = -2914514377865827607L;

	/**
	 * field to print as prompt paramater
	 */

	FieldElement			field2;
    private int groupIndex2;

	/**
	 * left padding for prompt paramater
	 */
	int						extraLeftOffset		= 0;

	/**
	 * fixed (max) width for checkboxes,...
	 */
	int						fixedWidth;

	/**
	 * constant for row create element
	 */
	static final int			CR_ROW				= 1;

	/**
	 * constant for column create element
	 */
	static final int			CR_COL				= 2;

	/**
	 * internal: row or column create
	 */
	int						direction;

	/**
	 * create crosstab prompt cell element
	 * @param crossTab crosstab which cell belongs to
	 */
	CrossTabPromptCell(ExportRenderer crossTab) {
		super(CT_FIELD, crossTab);
	}

	/**
	 * create base cell
	 *
	 * @param f  value field of prompt element
	 * @param width      width of cell
	 * @param height     height of cell
	 * @param colIdx     column index
	 * @param rowIdx     row index
	 * @param rowSpan    rows spanned by cell
	 * @param colSpan    columns spanned by cell
	 */
	final void init(FieldElement f, int width, int height, int colIdx, int rowIdx, int rowSpan, int colSpan) {
		// The cell puts itself at its origin slot, and linkSpanCells fills only the other covered
		// slots. column, rowSpan and colSpan must be set before linkSpanCells, which reads them.
		CellBase[][] grid =crossTab.grid;
		this.row = rowIdx;
		grid[rowIdx][this.column = colIdx] = this;
		this.field2 = f;
		this.width = width;
		this.height = height;
		this.colSpan = colSpan;
		this.rowSpan = rowSpan;
		linkSpanCells(this);
	}

	/**
	 * print element to report as 'normal' element, i.e. on top of crosstab layout box
	 * @return field
	 */
	FieldElement toFieldElement() {
	    // This changes and returns field2 itself, not a copy, so every call overwrites the same
	    // field's position and size.
	    FieldElement f = field2;
	    f.y = y + crossTab.crossTab.getInsetY()+ getTopBorderWidth() + getTopOffset();
		f.x = x + crossTab.crossTab.getInsetX()+ getLeftBorderWidth() + extraLeftOffset+ getLeftOffset();
		// Direction 2 is CR_COL. Column-created cells always take the computed width, even when
		// fixed prompt widths are on.
		if (crossTab.crossTab.useFixedPromptWidth && direction!=2) {
			f.width = fixedWidth;
		} else {
			// Insets and borders are subtracted for both sides. Example: getWidth 100 with left
			// border 1, inset 2 and no offsets gives 100 - 4 - 2 = 94.
			f.width = getWidth() - 2 * crossTab.crossTab.getInsetX()- 2 * getLeftBorderWidth() - getLeftOffset() - getRightOffset();
		}
		f.height = getHeight() - 2 * crossTab.crossTab.getInsetY()- 2 * getTopBorderWidth() - getTopOffset() - getBottomOffset();
		return f;
	}

    /** 
     * store parameter's group index if assigned to a group
     * @param groupIndex2 value to store
     */
    void setGroupIndex( int groupIndex2 ) {
        this.groupIndex2= groupIndex2; 
    }

    /** 
     * get parameter's GroupIndex
     * @return index value
     */
    int getGroupIndex() { 
        return groupIndex2; 
    }

    
	/**
	 * offsets are ignored when cell margins are shown
	 * @return 0 if cell margins are shown, else the offset of the field
	 */
    @Override
	public int getTopOffset() {
		// While cell margins are hidden, field2 must already be set through init before these
		// offset getters run.
		if (crossTab.crossTab.getShowCellMargins()) {
			return 0;
		} else {
			return field2.getTopOffset();
		}
	}

	/**
	 * offsets are ignored when cell margins are shown
	 * @return 0 if cell margins are shown, else the offset of the field
	 */
    @Override
	public int getBottomOffset() {
		if (crossTab.crossTab.getShowCellMargins()) {
			return 0;
		} else {
			return field2.getBottomOffset();
		}
	}

	/**
	 * offsets are ignored when cell margins are shown
	 * @return 0 if cell margins are shown, else the offset of the field
	 */
    @Override
	public int getLeftOffset() {
		if (crossTab.crossTab.getShowCellMargins()) {
			return 0;
		} else {
			return field2.getLeftOffset();
		}
	}

	/**
	 * offsets are ignored when cell margins are shown
	 * @return 0 if cell margins are shown, else the offset of the field
	 */
    @Override
	public int getRightOffset() {
		if (crossTab.crossTab.getShowCellMargins()) {
			return 0;
		} else {
			return field2.getRightOffset();
		}
	}
}
