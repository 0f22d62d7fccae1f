package com.inet.remote.gui.modules.adhoc.components;

import nextapp.echo2.app.Button;
import nextapp.echo2.app.ImageReference;
import nextapp.echo2.app.table.AbstractTableModel;

/**
 * Model with additional remove action behavior.
 */
public class ActionTableModel extends AbstractTableModel {

    /**
     * Return the column index of the remove action.
     * 
     * @return the remove column or -1 if not present.
     * @default -1
     */
    public int getRemoveColumn() {
        return -1;
    }

    /**
     * If the button in the column with the return value given by {@link #getRemoveColumn()} is executed, then this
     * method is executed.
     * 
     * @param row the row of the column with the pressed button.
     */
    public void removeRow( int row ) {
        // The default only notifies listeners; subclasses that hold data must remove the row
        // themselves before calling this.
        fireTableRowsDeleted( row, row );
    }

    @Override
    public int getColumnCount() {
        return 0;
    }

    @Override
    public int getRowCount() {
        return 0;
    }

    @Override
    public Object getValueAt( int column, int row ) {
        return "";
    }

    /**
     * Return the column index of the column with an action for this model.
     * 
     * @return the column index of the action column or -1 if not present.
     * @default -1
     */
    public int getActionColumn() {
        return -1;
    }

    /**
     * Return the image with the rendered Image.
     * 
     * @return the image or null if no action is present.
     */
    public ImageReference getActionIcon() {
        return null;
    }

    /**
     * Return the tooltip of the action icon.
     * 
     * @return the tooltip or null if not set
     */
    public String getActionTooltip() {
        return null;
    }

    /**
     * If the button in the column {@link #getActionColumn()} is executed, then this
     * method is executed. As default is nothing special.
     * 
     * @param row the row of the column with the pressed button.
     */
    public void actionRow( int row ) {
    }

    @Override
    public Class<?> getColumnClass( int columnIndex ) {
        // Remove and action columns report Button.class, so ActionTable's button renderer handles
        // them. All other columns fall to the Object renderer.
        return columnIndex == getRemoveColumn() || columnIndex == getActionColumn() ? Button.class : Object.class;
    }
}
