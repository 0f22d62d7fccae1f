/*
 * Builds the body model of a cross tab from a grid of cell arrays. It derives a one-by-one grid
 * config from the settings. A fixed minimum cell size is used only when borders are shown, and
 * line formats are used only when the grid is shown. CrossTabBodyModel then does the whole layout
 * in its constructor.
 */
package com.inet.report.renderer.crosstab;

import com.inet.report.BaseUtils;
import com.inet.report.CrossTabGridLineFormat;

class CrossTabBodyFactory
{

	static CrossTabBodyModel createBody(CrossTabCellArray[][] bodyData, int repeatCount, CrossTabOptions2 settings, CrossTabModel crossTabModel, boolean noLinesSet)
	{
		boolean hasFixedSize = false;
		int width = 0;
		int height = 0;
		if (settings.isShowBorders())
		{
			hasFixedSize = true;
			width = settings.getMinColumnWidth();
			height = settings.getMinRowHeight();
		}
		CrossTabGridLineFormat leftLine = null;
		CrossTabGridLineFormat rightLine = null;
		CrossTabGridLineFormat topLine = null;
		CrossTabGridLineFormat bottomLine = null;
		CrossTabGridLineFormat innerVerticalLine = null;
		CrossTabGridLineFormat innerHorizontalLine = null;
		if (settings.isShowGrid())
		{
			// Formats are picked by fixed position from the settings array. With the grid hidden,
			// all six stay null, so the config reports no visible lines and zero line widths.
			CrossTabGridLineFormat[] lineFormat = settings.getGridLines();
			leftLine = lineFormat[5];
			rightLine = lineFormat[15];
			topLine = lineFormat[9];
			bottomLine = lineFormat[14];
			innerVerticalLine = lineFormat[12];
			innerHorizontalLine = lineFormat[13];
		}
		// The two leading 1s are the horizontal and vertical counts. isSummaryHorizontal becomes
		// the column-oriented flag, which decides whether repeated values spread across columns or
		// rows.
		CrossTabGridConfig gridConfig = new CrossTabGridConfig(1, 1, repeatCount, settings.isSummaryHorizontal(), leftLine, rightLine, topLine, bottomLine, innerVerticalLine, innerHorizontalLine, hasFixedSize, width, height, noLinesSet);
		CrossTabBodyModel bodyModel = new CrossTabBodyModel(bodyData, gridConfig, crossTabModel);
		if (BaseUtils.isDebug())
		{
			bodyModel.print("Body", BaseUtils.getLogStream());
		}
		return bodyModel;
	}

}
