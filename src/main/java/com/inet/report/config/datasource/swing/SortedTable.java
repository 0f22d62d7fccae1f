package com.inet.report.config.datasource.swing;

import com.inet.lib.swing.TableSorter;
import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * This Table sort the shown rows by one or more columns. The sorting can be
 * influenced by the header.
 */
public class SortedTable extends JTable {

    private TableModel model;
    private TableSorter sortModel;

    /**
     * {@link SortedTable} contructor.
     */
    public SortedTable() {
        this.setModel(this.model);
    }

    /**
     * {@link SortedTable} contructor.
     * @param model
     */
    public SortedTable(TableModel model) {
        this.setModel(model);
    }

    /**
     * The given model is always wrapped in the one TableSorter, which is reused on later calls and
     * then handed to JTable as its actual model.
     */
    @Override
    public void setModel(TableModel model) {
        this.model = model;
        if (sortModel == null) {
            sortModel = new TableSorter();
        }
        sortModel.setTableModel(model);
        super.setModel(sortModel);
        // The header is attached after super.setModel so the sorter gets the header JTable uses
        // for this model.
        sortModel.setTableHeader(this.getTableHeader());
    }

    /**
     * Get the sorted model
     * @return the sorting model
     */
    public final TableSorter getSortModel() {
        return sortModel;
    }

    /**
     * Callers receive model rows, not view rows, so they can index the unsorted model directly.
     */
    @Override
    public int getSelectedRow() {
        return toModelRow(super.getSelectedRow());
    }

    @Override
    public int[] getSelectedRows() {
        int[] rows = super.getSelectedRows();
        for (int i = 0; i < rows.length; i++) {
            rows[i] = toModelRow(rows[i]);
        }
        return rows;
    }

    /**
     * Arguments are model rows and are converted to view rows; only index0 is used, so the
     * selection covers a single row.
     */
    @Override
    public void addRowSelectionInterval(int index0, int index1) {
        super.addRowSelectionInterval(toViewRow(index0), toViewRow(index0));
    }

    @Override
    public void setRowSelectionInterval(int index0, int index1) {
        super.setRowSelectionInterval(toViewRow(index0), toViewRow(index0));
    }

    /**
     * To swap the real model and the view model.
     * @param viewRow
     * @return the real model row
     */
    public final int toModelRow(int viewRow) {
        // Negative values such as -1 for no selection pass through unchanged instead of reaching
        // the sorter.
        if (viewRow < 0) {
            return viewRow;
        }
        return sortModel.modelIndex(viewRow);
    }

    /**
     * To swap the real model and the view model.
     * @param modelRow
     * @return the view row
     */
    public final int toViewRow(int modelRow) {
        if (modelRow < 0) {
            return modelRow;
        }
        return sortModel.viewIndex(modelRow);
    }
}
