/*
 * Listens for a choice in the dataset selector and copies the chosen item's dataset state into the
 * page's chart model.
 */
package com.inet.remote.gui.modules.adhoc.page;

import com.inet.remote.gui.modules.adhoc.components.FieldSelector;

class AClosure2 implements FieldSelector.SelectionListener<ChartPage.DatasetItem>
{

    final ChartPage chartPage;

    AClosure2(ChartPage chartPage) {
        this.chartPage = chartPage;
    }
    public void selected(ChartPage.DatasetItem item) {
        chartPage.chartVO.setDatasetState(item.getDatasetState());
    }

}
