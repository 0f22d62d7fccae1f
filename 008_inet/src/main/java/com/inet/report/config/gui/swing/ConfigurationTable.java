package com.inet.report.config.gui.swing;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * Table which wraps its model in a sorted table model.
 */
public class ConfigurationTable extends JTable {

    private TableModel model;

    private SortedTableModel sortModel;

    /**
     * Create a table without a model
     */
    public ConfigurationTable()
    {
        // model is still null here, so the sort model starts with a null source.
        this.setModel( this.model );
    }

    /**
     * Create a table for the given model
     * 
     * @param dm the source model
     */
    public ConfigurationTable( TableModel dm )
    {
        this.setModel( dm );
    }

    /**
     * {@inheritDoc}
     */
    public void setModel( TableModel dataModel )
    {
        this.model = dataModel;
        // The sort model is created once and reused, so later setModel calls only swap its source.
        if( this.sortModel == null )
        {
            this.sortModel = new SortedTableModel();
        }
        this.sortModel.setSourceModel( dataModel );
        // JTable's constructor calls setModel before the header exists, so the header is passed
        // again on each call.
        super.setModel( sortModel );
        this.sortModel.setHeader( getTableHeader() );
    }

    /**
     * Returns the sorted model used by this table
     * 
     * @return the sort model
     */
    public SortedTableModel getSortModel()
    {
        return this.sortModel;
    }

    /**
     * {@inheritDoc}
     */
    public int getSelectedRow()
    {
        // Selection is reported in source-model rows, not view rows.
        return toModelRow( super.getSelectedRow() );
    }

    /**
     * {@inheritDoc}
     */
    public int[] getSelectedRows()
    {
        int[] rows = super.getSelectedRows();

        for( int ii = 0; ii < rows.length; ii++ )
        {
            rows[ii] = toModelRow( rows[ii] );
        }

        return rows;
    }

    /**
     * {@inheritDoc}
     */
    public void addRowSelectionInterval( int start, int end )
    {
        // Only start is converted and used; end is ignored, so a single row is selected.
        super.addRowSelectionInterval( toViewRow( start ), toViewRow( start ) );
    }

    /**
     * {@inheritDoc}
     */
    public void setRowSelectionInterval( int start, int end )
    {
        // Same as above: only the start row is selected, after mapping it to its view position.
        super.setRowSelectionInterval( toViewRow( start ), toViewRow( start ) );
    }

    /**
     * Converts a view row to a model row; negative values are returned unchanged
     * 
     * @param row the view row
     * @return the model row
     */
    public int toModelRow( int row )
    {
        // Negative rows such as -1 for "no selection" are passed through without mapping.
        if( row < 0 )
        {
            return row;
        }

        return this.sortModel.toModelRow( row );
    }

    /**
     * Converts a model row to a view row; negative values are returned unchanged
     * 
     * @param row the model row
     * @return the view row
     */
    public int toViewRow( int row )
    {
        if( row < 0 )
        {
            return row;
        }

        return this.sortModel.toViewRow( row );
    }

}
