package com.inet.report.config.datasource.swing;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 *-><i>SwingNotThreadSafe</i> extends the default table render
 * turn of the focus. This looks much better in dialogs
 *
 *
 */
public final class MyDefaultTableCellRenderer extends DefaultTableCellRenderer {

	/**
	 * Overwrites the table cell render but will not display the focus
	 */
	@Override
	public Component getTableCellRendererComponent(final JTable table, final Object value,
			final boolean isSelected, final boolean hasFocus, final int row, final int column) {
		// Passing false instead of hasFocus keeps the renderer from drawing the focus border on
		// the focused cell; selection colouring still follows isSelected.
		final Component c = super.getTableCellRendererComponent(table, value, isSelected, false, row, column);

		return c;
	}


}
