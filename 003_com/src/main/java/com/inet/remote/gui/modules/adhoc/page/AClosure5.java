/*
 * Table model for a single category field, where the chart model, not the table, stores the value.
 * The table always has one row, and every cell shows the chart's current category. Adding a field
 * replaces the category, and removing it clears the category.
 */
package com.inet.remote.gui.modules.adhoc.page;

import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.GroupVO;
import com.inet.adhoc.base.model.VO;

/** Table model which holds just one category field. */
class AClosure5 extends ChartPage.DataTableModel {
    final ChartPage chartPage;

    AClosure5(ChartPage chartPage) {
        // Qualified superclass call: DataTableModel is an inner class of ChartPage, so it needs
        // chartPage as its enclosing instance.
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
        return chartPage.chartVO.getCategory();
    }

    @Override
    public void removeRow(int row) {
        chartPage.chartVO.setCategory(null);
        // Deselects row 0, the only row, so no selection stays on the cleared category.
        chartPage.categoryTable.getSelectionModel().setSelectedIndex(0, false);
        super.removeRow(row);
    }

    @Override
    public void appendRow(VO vo) {
        // Only a FieldVO is accepted. It is wrapped in a new GroupVO before being stored, and any
        // other VO is silently ignored.
        if (vo instanceof FieldVO) {
            GroupVO group = new GroupVO((FieldVO) vo);
            chartPage.chartVO.setCategory(group);
            super.appendRow(vo);
        }
    }

}
