/*
 * Applies the dataset chosen in the page's drop-down to the chart by passing on that item's
 * dataset state.
 */
package com.inet.remote.gui.modules.adhoc.page;

import com.inet.remote.gui.modules.adhoc.components.GenericDropDown;

/**
 * SelectionListener for the dataset dropdown
 */
class DatasetSelectionListener implements GenericDropDown.SelectionListener<ChartPage.DatasetItem> {

    final ChartPage owner;

    DatasetSelectionListener( ChartPage o ) {
        owner = o;
    }

    public void applyDataset( ChartPage.DatasetItem name ) {
        // The dataset state can also be applied directly, without a selection event.
        owner.chart.setDatasetState( name.getDatasetState() );
    }

    @Override
    public void itemSelected( ChartPage.DatasetItem object ) {
        applyDataset( object );
    }

}
