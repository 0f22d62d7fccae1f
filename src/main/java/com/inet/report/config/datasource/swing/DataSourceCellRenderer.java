/*
 * Draws table cells like the default renderer but always passes hasFocus as false, so the focused
 * cell gets no focus border or focus colors.
 */
package com.inet.report.config.datasource.swing;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The renderer used to display data in tables.
 */
public final class DataSourceCellRenderer extends DefaultTableCellRenderer {
	/** @inheritDoc */
	@Override
	public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
			      final boolean hasFocus, final int row, final int column) {
		return super.getTableCellRendererComponent(table, value, isSelected,
				false, row, column);
		
	}
}
