/*
 * Presents the chart's series as a one-row table whose value column holds the chart's current
 * series. Adding a field makes it the series, wrapped in a group; removing the row clears the
 * series.
 */
package com.inet.remote.gui.modules.adhoc.page;

import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.GroupVO;
import com.inet.adhoc.base.model.VO;

class SeriesTableModel extends ChartPage.FieldTableModel {

    final ChartPage owner;

    SeriesTableModel( ChartPage o ) {
        // o.super() creates the inner FieldTableModel bound to the given page.
        o.super();
        owner = o;
    }

    @Override
    public int getColumnCount() {
        return 5; // 5 columns -> value column is 4
    }

    @Override
    public int getValueColumn() {
        return 4;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    @Override
    public Object getValueAt( int row, int column ) {
        // Every cell returns the same series object, whatever the row and column.
        return owner.chart.getSeries();
    }

    @Override
    public void removeRow( int index ) {
        owner.chart.setSeries( null );
        // The single row is deselected before the base class removes it.
        owner.seriesTable.getSelectionModel().setSelectedIndex( 0, false );
        super.removeRow( index );
    }

    @Override
    public void addRow( VO vo ) {
        // Anything other than a field is ignored and is not added.
        if( vo instanceof FieldVO ) {
            GroupVO ngb = new GroupVO( (FieldVO)vo );
            owner.chart.setSeries( ngb );
            super.addRow( vo );
        }
    }
}
