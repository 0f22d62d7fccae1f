package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTabGridLineFormat;

/**
 * Line and size settings for one cross-tab area. The repeat count and orientation say how each
 * source cell array is spread over several grid cells, either side by side or stacked.
 */
public class CrossTabGridConfig
{
	private final int horizontalCount;

	private final int verticalCount;

	private final int repeatCount;

	private final boolean columnOriented;

	private final CrossTabGridLineFormat leftLine;

	private final CrossTabGridLineFormat rightLine;

	private final CrossTabGridLineFormat topLine;

	private final CrossTabGridLineFormat bottomLine;

	private final CrossTabGridLineFormat innerVerticalLine;

	private final CrossTabGridLineFormat innerHorizontalLine;

	private final boolean hasFixedSize;

	private final int fixedWidth;

	private final int fixedHeight;

	private final boolean noLineWidth;

	/**
	 * Instantiates a new cross tab grid config.
	 *
	 * @param horizontalCount
	 *            the horizontal count
	 * @param verticalCount
	 *            the vertical count
	 * @param repeatCount
	 *            the repeat count is > 1 then describes, that each value is
	 *            displayed multiple.
	 * @param columnOriented
	 *            if the value are the same and more than one per row then this
	 *            describes if the value are also displayed one after the other
	 *            or one every other column.
	 * @param leftLine
	 *            the left line
	 * @param rightLine
	 *            the right line
	 * @param topLine
	 *            the top line
	 * @param bottomLine
	 *            the bottom line
	 * @param innerVerticalLine
	 *            the inner vertical line
	 * @param innerHorizontalLine
	 *            the inner horizontal line
	 * @param hasFixedSize
	 *            whether the cells have a fixed size
	 * @param fixedWidth
	 *            the cell min width
	 * @param fixedHeight
	 *            the cell min height
	 * @param opaque
	 *            when opaque the line width are 0
	 */
	public CrossTabGridConfig(int horizontalCount, int verticalCount, int repeatCount, boolean columnOriented, CrossTabGridLineFormat leftLine, CrossTabGridLineFormat rightLine, CrossTabGridLineFormat topLine, CrossTabGridLineFormat bottomLine, CrossTabGridLineFormat innerVerticalLine, CrossTabGridLineFormat innerHorizontalLine, boolean hasFixedSize, int fixedWidth, int fixedHeight, boolean opaque)
	{
		this.horizontalCount = horizontalCount;
		this.verticalCount = verticalCount;
		this.repeatCount = repeatCount;
		this.columnOriented = columnOriented;
		this.leftLine = leftLine;
		this.rightLine = rightLine;
		this.topLine = topLine;
		this.bottomLine = bottomLine;
		this.innerVerticalLine = innerVerticalLine;
		this.innerHorizontalLine = innerHorizontalLine;
		this.hasFixedSize = hasFixedSize;
		this.fixedWidth = fixedWidth;
		this.fixedHeight = fixedHeight;
		// The opaque flag only forces line widths to 0. The line getters still return visible
		// formats.
		this.noLineWidth = opaque;
	}

	/**
	 * Maps a null format, or one with style 0, to null, so callers need only a single null check
	 * to see whether a line is drawn.
	 */
	static CrossTabGridLineFormat visibleFormat(CrossTabGridLineFormat lineFormat)
	{
		if (lineFormat == null || lineFormat.style == 0)
		{
			return null;
		}
		return lineFormat;
	}

	/**
	 * Space a line takes in the layout. It is 0 for invisible lines, and 0 for every line when the
	 * config was built as opaque, even if the line itself is drawn.
	 */
	int getLineWidth(CrossTabGridLineFormat lineFormat)
	{
		if (noLineWidth || lineFormat == null || lineFormat.style == 0)
		{
			return 0;
		}
		return lineFormat.width;
	}

	CrossTabGridLineFormat getLeftLine()
	{
		return visibleFormat(leftLine);
	}

	CrossTabGridLineFormat getRightLine()
	{
		return visibleFormat(rightLine);
	}

	CrossTabGridLineFormat getTopLine()
	{
		return visibleFormat(topLine);
	}

	CrossTabGridLineFormat getBottomLine()
	{
		return visibleFormat(bottomLine);
	}

	int getLeftLineWidth()
	{
		return getLineWidth(leftLine);
	}

	int getRightLineWidth()
	{
		return getLineWidth(rightLine);
	}

	int getTopLineWidth()
	{
		return getLineWidth(topLine);
	}

	int getBottomLineWidth()
	{
		return getLineWidth(bottomLine);
	}

	int getInnerVerticalLineWidth()
	{
		return getLineWidth(innerVerticalLine);
	}

	int getInnerHorizontalLineWidth()
	{
		return getLineWidth(innerHorizontalLine);
	}

	CrossTabGridLineFormat getInnerVerticalLine()
	{
		return visibleFormat(innerVerticalLine);
	}

	CrossTabGridLineFormat getInnerHorizontalLine()
	{
		return visibleFormat(innerHorizontalLine);
	}

	int getFixedWidth()
	{
		return fixedWidth;
	}

	int getFixedHeight()
	{
		return fixedHeight;
	}

	int getRepeatCount()
	{
		return repeatCount;
	}

	boolean isColumnOriented()
	{
		return columnOriented;
	}

	public int getHorizontalCount()
	{
		return horizontalCount;
	}

	public int getVerticalCount()
	{
		return verticalCount;
	}

}
