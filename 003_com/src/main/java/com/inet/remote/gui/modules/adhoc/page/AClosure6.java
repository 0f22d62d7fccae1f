/*
 * Table model for a single series field, where the chart model, not the table, stores the value.
 * The table always reports one row, and each cell returns the chart's series whatever row or
 * column is asked for. Adding a field replaces the series, and removing it clears the series.
 */
package com.inet.remote.gui.modules.adhoc.page;

import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.GroupVO;
import com.inet.adhoc.base.model.VO;

/** Table model which holds just one series field. */
class AClosure6 extends ChartPage.DataTableModel {
    final ChartPage chartPage;

    AClosure6(ChartPage chartPage) {
        // Qualified superclass call: the inner DataTableModel needs chartPage as its enclosing
        // instance.
        chartPage.super();
        this.chartPage = chartPage;
    }

    @Override
    public int getColumnCount() {
        return 5;
    }

    @Override
    public int getRemoveColumn() {
        return 4;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    @Override
    public Object getValueAt(int row, int column) {
        return chartPage.chartVO.getSeries();
    }

    @Override
    public void removeRow(int row) {
        chartPage.chartVO.setSeries(null);
        // Deselects the sole row after the series is cleared.
        chartPage.seriesTable.getSelectionModel().setSelectedIndex(0, false);
        super.removeRow(row);
    }

    @Override
    public void appendRow(VO vo) {
        // Only a FieldVO becomes the series, wrapped as a new GroupVO; other VOs change nothing.
        if (vo instanceof FieldVO) {
            GroupVO group = new GroupVO((FieldVO) vo);
            chartPage.chartVO.setSeries(group);
            super.appendRow(vo);
        }
    }
}
