/*
 * Table model whose column count and headers come from its own list of column names, while rows
 * stay in the inherited DefaultTableModel storage; every column except the last is editable.
 */
package com.inet.setup.panels.util;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

public class TableModel extends DefaultTableModel {
	
	/**
	 * Column headers; getColumnCount and getColumnName read this list, so its size decides how
	 * many columns a table shows.
	 */
	private Vector<String> columns = new Vector<String>();

	public TableModel() {
		super();
	}

	public Vector<String> getColumns() {
		return columns;
	}

	public void setColumns(Vector<String> columns) {
		this.columns = columns;
	}
	
	public int getColumnCount() {
		return columns.size();
	}
	
	public int getRowCount() {
		return super.getRowCount();
	}
	
	public String getColumnName(int columnIndex) {
		return columns.get(columnIndex).toString();
	}
	
	
	/**
	 * With columns a, b, c only index 2 is read-only.
	 */
	public boolean isCellEditable(int row, int column) {
		if(column == (this.getColumnCount() - 1)) {
			return false;
		} else {
			return true;
		}
	}
	
	public Object getValueAt(int row, int column) {
		return super.getValueAt(row, column);
	}
	
	public Vector<Vector<String>> getDataVector() {
		return super.getDataVector();
	}
		

}
