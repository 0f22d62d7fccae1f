package com.inet.report;

/**
 * class for crosstab cell in layout-structure, representing a link to another
 * cell (used by spanned cells)
 */
public class CrossTabLinkElement extends CellBase {

    private static final long serialVersionUID = 9209642710229128041L;

	/**
	 * target cell
	 */
	CellBase						target;

	/**
	 * create link element
	 * @param crossTab crosstab which cell belongs to
	 */
	CrossTabLinkElement(ExportRenderer crossTab) {
		super(CT_LINK, crossTab);
	}

	@Override
	CellBase resolveTarget() {
		return target;
	}

	@Override
	CellBase getLinkTarget() {
		return target;
	}

	/**
	 * size of link always 0
	 * @return 0
	 */
	@Override
	int getBaseWidth() {
		// A link has no content size of its own, so it adds nothing to row or column sizes.
		return 0;
	}

	/**
	 * size of link always 0
	 * @return 0
	 */
	@Override
	int getBaseHeight() {
		return 0;
	}

	/**
	 * get width of cell. If the link lies in the column of its target but in
	 * another row, the content width of the target is returned, otherwise the
	 * link's own content width
	 * 
	 * @return width
	 */
	@Override
	public int getWidth() {
		CellBase target = resolveTarget();
		// The condition reduces to: same column as the target but another row, i.e. a slot below
		// the origin of a vertical span.
		if (target.row != row && (target.row == row || target.column == column)) {
			return target.getBaseWidth();
		} else {
			return getBaseWidth();
		}
	}

	/**
	 * get height of cell. If the link lies in the row of its target but in
	 * another column, the content height of the target is returned, otherwise
	 * the link's own content height
	 * 
	 * @return height
	 */
	@Override
	public int getHeight() {
		CellBase target = resolveTarget();
		// The condition reduces to: same row as the target but another column. target must be set
		// before this runs.
		if (target.column != column && (target.row == row || target.column == column)) {
			return target.getBaseHeight();
		} else {
			return getBaseHeight();
		}
	}	
}
