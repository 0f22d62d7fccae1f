package com.inet.report.config.gui.widget;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Renderer and editor of a table column that shows a button in each row, e.g. to delete the row. A press of a button
 * is passed to the registered handlers with the row and column of the button.
 */
class TableButton extends AbstractCellEditor implements TableCellRenderer, TableCellEditor {

    /**
     * Receives the presses of the buttons.
     */
    interface TableButtonPressedHandler {
        /**
         * Called when the button of a cell was pressed.
         *
         * @param row the row of the button
         * @param col the column of the button
         */
        void onButtonPress( int row, int col );
    }

    private final List<TableButtonPressedHandler> handlers = new ArrayList<>();

    private final List<JButton> buttons = new ArrayList<>();

    private boolean enabled = true;

    private int editingRow = -1;

    private int editingColumn = -1;

    /**
     * @param handler the handler to add
     */
    void addHandler( TableButtonPressedHandler handler ) {
        handlers.add( handler );
    }

    /**
     * Enables or disables all buttons.
     *
     * @param enabled the new state
     */
    void setEnabled( boolean enabled ) {
        this.enabled = enabled;
        for( JButton button : buttons ) {
            button.setEnabled( enabled );
        }
    }

    /**
     * Removes the button of a row; the buttons of the following rows move up.
     *
     * @param row the removed row
     * @return the button that was shown in the last row, which has no row anymore, or null if there was no button
     */
    JButton removeRow( int row ) {
        if( row < 0 || row >= buttons.size() ) {
            return null;
        }
        stopCellEditing();
        return buttons.remove( buttons.size() - 1 );
    }

    /**
     * Returns the button of a row, created on first use.
     */
    private JButton getButton( final int row ) {
        while( buttons.size() <= row ) {
            JButton button = new JButton();
            java.net.URL url = getClass().getResource( "/com/inet/report/config/icons/delete_16.png" );
            if( url != null ) {
                button.setIcon( new ImageIcon( url ) );
            } else {
                button.setText( "X" );
            }
            button.setFocusable( false );
            button.setEnabled( enabled );
            button.addActionListener( e -> {
                int r = editingRow;
                int c = editingColumn;
                fireEditingStopped();
                if( r >= 0 ) {
                    for( TableButtonPressedHandler handler : new ArrayList<>( handlers ) ) {
                        handler.onButtonPress( r, c );
                    }
                }
            } );
            buttons.add( button );
        }
        return buttons.get( row );
    }

    @Override
    public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column ) {
        return getButton( row );
    }

    @Override
    public Component getTableCellEditorComponent( JTable table, Object value, boolean isSelected, int row, int column ) {
        editingRow = row;
        editingColumn = column;
        return getButton( row );
    }

    @Override
    public Object getCellEditorValue() {
        return null;
    }

    @Override
    public boolean stopCellEditing() {
        editingRow = -1;
        editingColumn = -1;
        return super.stopCellEditing();
    }
}
