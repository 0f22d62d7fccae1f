package com.inet.report.config.datasource.swing;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderer that never paints a cell as focused.
 */
public final class ValueCellRenderer extends DefaultTableCellRenderer
{

    /**
     * {@inheritDoc}
     */
    @Override
    public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                    int row, int column )
    {
        // Forcing hasFocus to false stops DefaultTableCellRenderer from drawing the focus border
        // and focus colors on the focused cell.
        hasFocus = false; // No focus on the renderer
        return super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
    }

}
