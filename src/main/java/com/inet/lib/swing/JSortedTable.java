/*
 * Wraps any given model in a TableSorter and shows the sorter, so the table displays rows in
 * sorted order while callers work with model row numbers. The selection getters map view rows back
 * to model rows, and the selection setters map model rows to view rows. One sorter is created
 * lazily and kept for later models.
 */
package com.inet.lib.swing;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public class JSortedTable extends JTable {

   private static final long serialVersionUID = 1L;

   private TableModel originalModel;
   private TableSorter sorter;

   public JSortedTable() {
      setModel(originalModel);
   }

   public JSortedTable(TableModel originalModel) {
      setModel(originalModel);
   }

   /**
    * The same sorter is reused on later calls and only its underlying model is swapped; the header
    * is attached after super.setModel so the sorter gets this table's current header.
    */
   public void setModel(TableModel originalModel) {
      this.originalModel = originalModel;

      if (sorter == null) {
         sorter = new TableSorter();
      }
      sorter.setTableModel(originalModel);
      super.setModel(sorter);
      sorter.setTableHeader(getTableHeader());
   }

   public TableModel getOriginalModel() {
      return originalModel;
   }

   public TableSorter getSorter() {
      return sorter;
   }

   public int getSelectedRow() {
      // The result is a model index; -1 for "no selection" passes through getModelRow unchanged.
      return getModelRow(super.getSelectedRow());
   }

   public int[] getSelectedRows() {
      int[] rows = super.getSelectedRows();
      for (int i = 0; i < rows.length; i++) {
         rows[i] = getModelRow(rows[i]);
      }
      return rows;
   }

   public void addRowSelectionInterval(int index0, int index1) {
      // Only the two end rows are mapped, so if sorting scatters a model range, every view row
      // between the two mapped ends is selected.
      super.addRowSelectionInterval(getViewRow(index0), getViewRow(index1));
   }

   public void setRowSelectionInterval(int index0, int index1) {
      super.setRowSelectionInterval(getViewRow(index0), getViewRow(index1));
   }

   public int getModelRow(int viewRow) {
      // Negative values such as -1 are returned as they are, so the sorter is asked only about
      // real rows.
      return viewRow < 0 ? viewRow : sorter.modelIndex(viewRow);
   }

   public int getViewRow(int modelRow) {
      return modelRow < 0 ? modelRow : sorter.viewIndex(modelRow);
   }
}
