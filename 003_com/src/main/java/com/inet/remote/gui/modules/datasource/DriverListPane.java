/*
 * Shows the available drivers in a sortable single-selection table, with buttons to search the
 * classpath, pick a driver or cancel. createDriverModel gathers rows from DriverListBuilder, drops
 * duplicates, shortens plain driver names and keeps rows ordered by name; the classpath search
 * calls it again to rebuild the model. The button row listens to the table's selection to enable
 * OK. OK turns the selected row into a new DataSourceConfiguration and hands it, with any matching
 * DriverStyle, to the navigator.
 */
package com.inet.remote.gui.modules.datasource;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DriverListBuilder;
import com.inet.report.config.datasource.widget.DriverStyle;
import com.inet.report.config.datasource.widget.DriverStyleRegistry;

import echopointng.table.DefaultSortableTableModel;
import echopointng.table.DefaultTableCellRendererEx;
import echopointng.table.SortableTable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.ChangeEvent;
import nextapp.echo2.app.event.ChangeListener;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.app.list.ListSelectionModel;
import nextapp.echo2.app.table.DefaultTableModel;
import nextapp.echo2.app.table.TableColumnModel;

/**
 * The list of available drivers.
 */
public class DriverListPane extends ContentPane {

    private SortableTable driverTable;
    private Map<String, String> driverNames = new HashMap<String, String>();
    private DriverButtonRow buttonRow;
    private final MessageBundle messages;
    private int scope;
    private Grid contentGrid;
    private final String name;
    /**
     * Looks up the DriverStyle for the name in column 0 of the selected row.
     */
    private final DriverStyleRegistry widgetProvider;

    /**
     * Create a new list of available drivers.
     * 
     * @param navigator The controller to navigate through the data source stuff.
     * @param messages The localized messages.
     * @param scope The datasource configuration scope.
     * @param name the data source name
     * @param widgetProvider provides the driver styles
     */
    public DriverListPane( final DataSourceNavigator navigator, final MessageBundle messages, final int scope, String name,
            DriverStyleRegistry widgetProvider ) {
        this.messages = messages;
        this.scope = scope;
        this.name = name;
        this.widgetProvider = widgetProvider;
        DefaultSortableTableModel model = createDriverModel();
        driverTable = new SortableTable( model );
        driverTable.setStyleName( "configmanager.scopetable" );
        driverTable.setDefaultRenderer( new DefaultTableCellRendererEx() );
        ListSelectionModel selectionModel = driverTable.getSelectionModel();
        selectionModel.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

        buttonRow = new DriverButtonRow( navigator, driverTable, messages );
        // Selection changes drive the OK button's enabled state through stateChanged.
        selectionModel.addChangeListener( buttonRow );

        TableColumnModel cmodel = driverTable.getColumnModel();
        // Column order follows createDriverModel: name, class name, company, version.
        cmodel.getColumn( 0 ).setWidth( new Extent( 30, Extent.PERCENT ) );
        cmodel.getColumn( 1 ).setWidth( new Extent( 30, Extent.PERCENT ) );
        cmodel.getColumn( 2 ).setWidth( new Extent( 30, Extent.PERCENT ) );
        cmodel.getColumn( 3 ).setWidth( new Extent( 10, Extent.PERCENT ) );

        contentGrid = new Grid( 1 );
        contentGrid.setWidth( new Extent( 100, Extent.PERCENT ) );
        // The first grid row, which holds the table, is 64 + 32 - 16 = 80 pixels high.
        contentGrid.setRowHeight( 0, new Extent( 64 + 32 - 16 ) );
        contentGrid.setInsets( new Insets( 5 ) );

        GridLayoutData layout = new GridLayoutData();
        layout.setAlignment( Alignment.ALIGN_TOP );
        driverTable.setLayoutData( layout );

        GridLayoutData buttonlayout = new GridLayoutData();
        buttonlayout.setAlignment( Alignment.ALIGN_RIGHT );
        buttonRow.setLayoutData( buttonlayout );

        // The table's action listener does nothing; only selection events matter.
        driverTable.addActionListener( new ActionListener() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed( ActionEvent e ) {
                // nothing to do
            }
        } );
        contentGrid.add( driverTable );
        contentGrid.add( buttonRow );
        add( contentGrid );
    }

    final DefaultSortableTableModel createDriverModel() {
        // Four columns and no rows; rows arrive through the overridden addRow below.
        DefaultTableModel tmodel = new DefaultTableModel( 4, 0 ) {
            @Override
            public void addRow( Object[] rows ) {
                // a row whose first and second column differ is a wrapper of the driver in the second column
                String drivername = rows[0].toString();
                String wrapername = rows[1].toString();
                // Rows with equal columns 0 and 1 are plain drivers. Only these are deduplicated
                // and shortened; wrapper rows keep column 0 as given.
                boolean existWrapper = !drivername.equals( wrapername );
                int rowCount = getRowCount();
                if( !existWrapper ) {
                    // skip the driver if it is already listed in the second column
                    for( int i2 = 0; i2 < rowCount; i2++ ) {
                        // getValueAt takes the column first. A plain driver is dropped if any
                        // earlier row already names the same class in column 1.
                        if( wrapername.equals( getValueAt( 1, i2 ).toString() ) ) {
                            return;
                        }
                    }
                    // show the driver without full package name
                    if( drivername.indexOf( '.' ) != -1 ) {
                        // E.g. 'com.example.Driver' becomes 'Driver'; a name without a dot stays
                        // whole.
                        drivername = drivername.substring( drivername.lastIndexOf( '.' ) + 1, drivername.length() );
                    }
                    rows[0] = drivername;
                }

                // Insert alphabetically sorted.
                for( int i = 0; i < rowCount; i++ ) {
                    // Inserts before the first row whose column 0 is equal or greater, ignoring
                    // case, so equal names end up in reverse order of arrival. A name greater than
                    // all rows is appended.
                    if( getValueAt( 0, i ).toString().compareToIgnoreCase( drivername ) >= 0 ) {
                        insertRow( i, rows );
                        return;
                    }
                }
                super.addRow( rows );
            }

        };

        List<Object[]> drivers = new ArrayList<Object[]>();
        Map<String, String> driverMapping = new HashMap<String, String>();
        DriverListBuilder.getInstance( ApplicationInstance.getActive().getLocale() ).collectDrivers( drivers, driverMapping );
        for( Object[] drivereRow : drivers ) {
            // add the row to the driver model.
            tmodel.addRow( drivereRow );
        }

        tmodel.setColumnName( 0, messages.getMsg( "driver" ) );
        tmodel.setColumnName( 1, messages.getMsg( "dl.className" ) );
        tmodel.setColumnName( 2, messages.getMsg( "dl.driverCompany" ) );
        tmodel.setColumnName( 3, messages.getMsg( "dl.driverVersion" ) );

        // driverNames is added to and never cleared, so rebuilding the model keeps older entries.
        driverNames.putAll( driverMapping );
        DefaultSortableTableModel tableHeadModel = new DefaultSortableTableModel( tmodel );
        // set the initially sort column
        tableHeadModel.sortByColumn( 0, 1 );
        // String columns compare case-insensitively, with null before any value; e.g. 'mysql'
        // sorts before 'Oracle'.
        tableHeadModel.setColumnComparator( String.class, new Comparator<String>() {
            public int compare( String o1, String o2 ) {
                if( o1 == null && o2 == null ) {
                    return 0;
                }
                if( o1 == null ) {
                    return -1;
                }
                if( o2 == null ) {
                    return 1;
                }
                o1 = o1.toLowerCase();
                o2 = o2.toLowerCase();
                return o1.compareTo( o2 );
            }
        } );
        return tableHeadModel;
    }

    class DriverButtonRow extends Row implements ChangeListener {

        private Button okButton;
        private Button searchButton;

        public DriverButtonRow( DataSourceNavigator navigator, final SortableTable table, MessageBundle messages ) {
            // The second setCellSpacing below overrides this, so the row ends up with a spacing of
            // 5.
            setCellSpacing( new Extent( 2 ) );

            searchButton = new Button( messages.getMsg( "dl.searchInClasspath" ) );
            try {
                // The SearchClasspathListener constructor declares InterruptedException, which is
                // passed on unchanged through rethrow.
                searchButton.addActionListener( new SearchClasspathListener( this, DriverListPane.this, messages, table ) );
            } catch( InterruptedException e ) {
                throw rethrow( e );
            }
            
            okButton = new Button( messages.getMsg( "ok" ) );
            okButton.addActionListener( new ActionListener() {
                public void actionPerformed( ActionEvent e ) {
                    // With no selection the index is negative and nothing happens.
                    int selectedRow = table.getSelectionModel().getMinSelectedIndex();
                    if( selectedRow >= 0 ) {
                        // Column 0 holds the displayed, possibly shortened driver name and is used
                        // for the style lookup; column 1 becomes the second argument of the new
                        // configuration.
                        String className = (String) table.getModel().getValueAt( 0, selectedRow );
                        String label = (String) table.getModel().getValueAt( 1, selectedRow );
                        DriverStyle style = widgetProvider.getDriverByName( className );
                        DataSourceConfiguration newConfig = new DataSourceConfiguration( name, label );
                        if( style != null ) {
                            // Style defaults are copied in before the configuration is shown;
                            // without a style none are applied.
                            newConfig.putStylesheetDefaultValues( style );
                        }
                        navigator.showConfiguration( newConfig, scope, style );
                    }
                }
            } );
            // Starts disabled because the table starts with no selection.
            okButton.setEnabled( false );

            Button cancelButton = new Button( messages.getMsg( "cancel" ) );
            cancelButton.addActionListener( new ActionListener() {
                public void actionPerformed( ActionEvent e ) {
                    // Returns to the list for the same scope without creating anything.
                    navigator.showList( scope, null );
                }
            } );
            setCellSpacing( new Extent( 5 ) );

            GridLayoutData buttonLayout = new GridLayoutData();
            buttonLayout.setInsets( new Insets( 5 ) );
            buttonLayout.setAlignment( Alignment.ALIGN_RIGHT );
            setLayoutData( buttonLayout );

            add( searchButton );
            add( okButton );
            add( cancelButton );
        }

        public void stateChanged( ChangeEvent e ) {
            // Reads the driverTable field, which is the same table that was passed to this row's
            // constructor.
            okButton.setEnabled( !driverTable.getSelectionModel().isSelectionEmpty() );
        }

        /**
         * Rethrows the given throwable unchanged, also if it is a checked exception.
         */
        @SuppressWarnings( "unchecked" )
        private <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T {
            // The cast to T is erased, so the original throwable leaves unchanged. T is inferred
            // as an unchecked type at the call site, so the compiler asks for no throws clause,
            // and the return type lets callers write throw rethrow(e).
            throw (T)thrown;
        }
    }
}
