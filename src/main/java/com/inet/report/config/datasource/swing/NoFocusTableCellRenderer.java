package com.inet.report.config.datasource.swing;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The renderer for a JTable without focus.
 */
public final class NoFocusTableCellRenderer extends DefaultTableCellRenderer {
    /**
     * Returns the renderer component, always rendered without focus.
     * 
     * @param table the table the renderer will render
     * @param value the value of the cell
     * @param isSelected true if the cell is in a selected row or column
     * @param hasFocus ignored, the cell is always rendered without focus
     * @param row the row number of the cell
     * @param column the column number of the cell
     * 
     * @return a java.awt.Component representing the renderer.
     * 
     * @see javax.swing.table.DefaultTableCellRenderer#getTableCellRendererComponent
     */
    public final Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column ) {

        // Forcing hasFocus to false suppresses the focused-cell border, while isSelected still
        // controls the selection highlight.
        return super.getTableCellRendererComponent( table, value, isSelected, false, row, column );
    }

}
