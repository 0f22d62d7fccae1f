/*
 * Shows the data source configurations of one scope in a sortable two-column table, beside a
 * ScopeButtonRow that reacts to selection changes. The table wraps a DataSourceTableModel in a
 * DefaultSortableTableModel, so view rows and model rows differ and indices must be converted
 * between them. An action on this pane reloads the data from the configuration manager. Remove,
 * edit and rename requests from the button row are passed on to the DataSourceNavigator host.
 */
package com.inet.remote.gui.modules.datasource;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.report.config.datasource.widget.DriverStyleRegistry;

import echopointng.table.DefaultSortableTableModel;
import echopointng.table.SortableTable;

import java.util.Comparator;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.app.list.ListSelectionModel;
import nextapp.echo2.app.table.TableColumnModel;

/**
 * Table for list of data source for a scope
 *
 */
public class ScopeTablePane extends ContentPane implements ActionListener {

    private MessageBundle messages;

    private SortableTable table;

    private final int scope;

    private ScopeButtonRow buttonRow;

    private final DataSourceNavigator host;
    private final DriverStyleRegistry widgetFactory;

    /**
     * @param host the host of this component
     * @param scope scope
     * @param messages messages
     * @param widgetFactory driver widget registry
     */
    public ScopeTablePane( DataSourceNavigator host, int scope, MessageBundle messages, DriverStyleRegistry widgetFactory ) {
        this.widgetFactory = widgetFactory;
        setStyleName( "tabpane" );

        this.host = host;
        this.scope = scope;
        this.messages = messages;

        DefaultSortableTableModel model = createTableModel();
        table = new SortableTable( model );
        table.setStyleName( "configmanager.scopetable" );
        ListSelectionModel selectionModel = table.getSelectionModel();
        selectionModel.setSelectionMode( 2 );
        // The button row gets the table and the scope and listens to selection changes, so its
        // state follows the current selection.
        buttonRow = new ScopeButtonRow( this, table, scope, messages );
        selectionModel.addChangeListener( buttonRow );

        TableColumnModel tcm = table.getColumnModel();
        // Column 0 holds the name and column 1 the driver, at 30 and 70 percent.
        tcm.getColumn( 0 ).setWidth( new Extent( 30, 2 ) );
        tcm.getColumn( 1 ).setWidth( new Extent( 70, 2 ) );

        Grid grid = new Grid( 2 );
        grid.setWidth( new Extent( 100, 2 ) );
        grid.setColumnWidth( 1, new Extent( 100 ) );
        grid.setInsets( new Insets( 5 ) );
        // One layout data object aligns both the table and the button row to the top of their
        // cells.
        GridLayoutData gld = new GridLayoutData();
        gld.setAlignment( Alignment.ALIGN_TOP );
        table.setLayoutData( gld );
        buttonRow.setLayoutData( gld );
        table.addActionListener( new ActionListener() {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e ) {
            }
        } );
        // Adding the scope keeps render ids distinct per tab; scope 2 gives "scopePane2".
        table.setRenderId( "scopePane" + scope );
        grid.add( table );
        grid.add( buttonRow );

        add( grid );
    }

    /**
     * @return creates the table model
     */
    private DefaultSortableTableModel createTableModel() {
        // The underlying model loads the configurations for this scope when it is built.
        DataSourceTableModel model = new DataSourceTableModel( scope, messages, widgetFactory );
        DefaultSortableTableModel tableModel = new DefaultSortableTableModel( model );
        // The view starts out sorted by the name column.
        tableModel.sortByColumn( 0, 1 );
        // This comparator covers every column, because DataSourceTableModel reports String as the
        // class of both.
        tableModel.setColumnComparator( String.class, new Comparator<String>() {

            @Override
            public int compare( String o1, String o2 ) {
                // Nulls sort before any text, and other values compare case-insensitively, so
                // "alpha" comes before "Beta".
                if( o1 == null && o2 == null ) {
                    return 0;
                }
                if( o1 == null ) {
                    return -1;
                }
                if( o2 == null ) {
                    return 1;
                }
                return o1.toLowerCase().compareTo( o2.toLowerCase() );
            }
        } );
        return tableModel;
    }

    /**
     * Reloads the table data and clears the selection.
     */
    @Override
    public void actionPerformed( ActionEvent e ) {
        // The order matters: refresh replaces the underlying list, the change event updates the
        // view, and setting the current sort directive again re-sorts it over the new rows. The
        // selection is cleared because its indices may now point to other rows.
        DefaultSortableTableModel model = (DefaultSortableTableModel)table.getModel();
        ((DataSourceTableModel)model.getUnderlyingTableModel()).refresh();
        model.fireTableDataChanged();
        model.setSortDirective( model.getCurrentSortColumn(), model.getSortDirective( model.getCurrentSortColumn() ) );
        table.getSelectionModel().clearSelection();
    }

    void removeScope() {
        // Hands this pane's scope to the host.
        host.promptNewName( scope );
    }

    /**
     * Edit a configuration.
     *
     * @param editUID the configuration to edit
     * @param scope scope
     */
    void editScope( String editUID, int scope ) {
        // Forwards the scope argument, not this pane's own scope field.
        host.editConfiguration( editUID, scope );
    }

    void applyScopeName( int oldScope, String name ) {
        host.showList( oldScope, name );
    }

    /**
     * Select a name in the table of this tab
     *
     * @param name name to select
     */
    void selectByName( String name ) {
        // A null name clears the selection instead of searching.
        if( name == null ) {
            table.getSelectionModel().clearSelection();
            return;
        }
        int index = -1;
        @SuppressWarnings("serial")
        DefaultSortableTableModel model = (DefaultSortableTableModel)table.getModel();
        // Searches the unsorted model by the raw configuration name from getValue, so names
        // containing < or > still match.
        for( int i = 0; i < ((DataSourceTableModel)model.getUnderlyingTableModel()).getRowCount(); i++ ) {
            if( name.equals( ((DataSourceTableModel)model.getUnderlyingTableModel()).getValue( 0, i ) ) ) {
                index = i;
                break;
            }
        }
        if( index == -1 ) {
            return;
        }
        // The match is a model row, so it is converted to its sorted view row before selecting; if
        // no row matched, the method returned above and the selection is unchanged.
        table.getSelectionModel().setSelectedIndex( model.toSortedViewRowIndex( index ), true );
    }

    /**
     * @return the scope
     */
    public int getScope() {
        return scope;
    }

    /**
     * @return the selected name or null
     */
    public String getSelectedName() {
        // When several rows are selected, only the lowest selected view index is used.
        int minSelectedIndex = table.getSelectionModel().getMinSelectedIndex();
        if( minSelectedIndex > -1 ) {
            @SuppressWarnings("serial")
            Object obj = ((DefaultSortableTableModel)table.getModel()).getValueAt( 0, minSelectedIndex );
            if( obj != null ) {
                return obj.toString();
            }
        }
        return null;
    }
}
