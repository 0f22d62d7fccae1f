/*
 * Builds the one-cell description model with a grid config that has no line formats and no fixed
 * size, so all its line widths are 0. In debug mode the model is printed to the log stream.
 */
package com.inet.report.renderer.crosstab;

import com.inet.report.BaseUtils;
import com.inet.report.CrossTabDescriptionSection;

class CrossTabDescriptionFactory
{

	static CrossTabDescriptionModel createDescriptionModel(CrossTabDescriptionSection descriptionSection, int repeatCount, CrossTabOptions2 settings, CrossTabModel crossTabModel, boolean noLinesSet)
	{
		CrossTabGridConfig gridConfig = new CrossTabGridConfig(1, 1, repeatCount, settings.isSummaryHorizontal(), null, null, null, null, null, null, false, 0, 0, noLinesSet);
		CrossTabDescriptionModel descriptionModel = new CrossTabDescriptionModel(descriptionSection, gridConfig, crossTabModel);
		if (BaseUtils.isDebug())
		{
			descriptionModel.print(BaseUtils.getLogStream());
		}
		return descriptionModel;
	}
}
