/*
 * Lists the JDBC drivers reported by DriverInfoProvider in a sortable, single-selection table, so
 * the user can choose the driver for a new configuration whose name is already fixed. buildLayout
 * rebuilds the whole panel. createDriverModel collects the drivers, drops some duplicate entries
 * and keeps the rows ordered by driver name while adding them, and the button row listens to the
 * table selection. OK creates a configuration from the name and the selected driver class and
 * opens it in the module's editor. Cancel returns to the tab view, and a classpath search rebuilds
 * the list once its progress dialog closes.
 */
package com.inet.remote.gui.modules.datasource;

import com.inet.remote.gui.echo2.ProgressDialog;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DriverInfoProvider;
import com.inet.report.config.datasource.widget.DataSourceWidget;
import com.inet.report.config.datasource.widget.DataSourceWidgetRegistry;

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
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.app.list.ListSelectionModel;
import nextapp.echo2.app.table.DefaultTableModel;
import nextapp.echo2.app.table.TableColumnModel;

public class DriverListPanel extends ContentPane {

  private SortableTable table;

  /**
   * Filled from the class map that collectDrivers returns on each build; entries are only added.
   */
  private Map<String, String> driverClassNames = new HashMap<String, String>();

  private DriverButtonRow buttonRow;

  private final MessageBundle messages;

  /**
   * Scope and name that the configuration created by OK receives.
   */
  private int scope;

  private Grid layoutGrid;

  private final String name;

  private final DataSourceWidgetRegistry widgetFactory;

  private final DataSourceModule parentModule;


  public DriverListPanel( DataSourceModule parentModule, MessageBundle messages, int scope, String name,
                          DataSourceWidgetRegistry widgetFactory ) {
    this.parentModule = parentModule;
    this.messages = messages;
    this.scope = scope;
    this.name = name;
    this.widgetFactory = widgetFactory;
    buildLayout();
  }

  protected void buildLayout() {
    // Clearing first lets the method run again after a driver search without stacking a second
    // table and button row.
    removeAll();

    DefaultSortableTableModel tableModel = createDriverModel();

    table = new SortableTable( tableModel );
    table.setStyleName( "configmanager.scopetable" );
    table.setDefaultRenderer( new DefaultTableCellRendererEx() );
    ListSelectionModel selModel = table.getSelectionModel();
    selModel.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
    buttonRow = new DriverButtonRow( parentModule, table, messages );
    // The button row is the selection listener and enables OK only while a row is selected.
    selModel.addChangeListener( buttonRow );

    // column widths
    TableColumnModel columnModel = table.getColumnModel();
    // Driver, class and company columns get 30 percent each and the version column 10 percent,
    // together 100 percent.
    columnModel.getColumn( 0 ).setWidth( new Extent( 30, Extent.PERCENT ) );
    columnModel.getColumn( 1 ).setWidth( new Extent( 30, Extent.PERCENT ) );
    columnModel.getColumn( 2 ).setWidth( new Extent( 30, Extent.PERCENT ) );
    columnModel.getColumn( 3 ).setWidth( new Extent( 10, Extent.PERCENT ) );

    layoutGrid = new Grid( 1 );
    layoutGrid.setWidth( new Extent( 100, Extent.PERCENT ) );
    // Row 0, which holds the table, gets a height of 80 pixels.
    layoutGrid.setRowHeight( 0, new Extent( 80 ) );
    layoutGrid.setInsets( new Insets( 5 ) );
    GridLayoutData left = new GridLayoutData();
    left.setAlignment( Alignment.ALIGN_TOP );
    table.setLayoutData( left );
    GridLayoutData right = new GridLayoutData();
    right.setAlignment( Alignment.ALIGN_RIGHT );
    buttonRow.setLayoutData( right );

    table.addActionListener( new ActionListener() {
      @Override
      public void actionPerformed( ActionEvent evt ) {
      }
    } );
    layoutGrid.add( table );

    layoutGrid.add( buttonRow );

    add( layoutGrid );

  }

  private DefaultSortableTableModel createDriverModel() {
    // Starts as an empty four-column model; every row passes through the overridden addRow.
    DefaultTableModel tableModel = new DefaultTableModel( 4, 0 ) {
      /**
       * Override to filter unwanted jdbc drivers and provide a sorted view
       * 
       * @see nextapp.echo2.app.table.DefaultTableModel#addRow(java.lang.Object[])
       */
      @Override
      public void addRow( Object[] values ) {
        String drivername = values[0].toString();
        String classname = values[1].toString();

        // check if we have a internal driver or classname==drivername
        boolean ignoreClassName = !drivername.equals( classname );

        // check if the classname is already in the driver list
        int rowCount = getRowCount();
        if( !ignoreClassName ) {
          // Echo2's getValueAt takes the column first, so column 1 here is the class name of row
          // i.
          for( int i = 0; i < rowCount; i++ ) {
            String sclass = getValueAt( 1, i ).toString();
            if( classname.equals( sclass ) ) {
              // already in the list so ignore this entry
              return;
            }
          }
          // extract the shortname
          if( drivername.indexOf( '.' ) != -1 ) {
            // Example: "com.example.jdbc.Driver" becomes "Driver", which is then stored back into
            // the row.
            drivername = drivername.substring( drivername.lastIndexOf( '.' ) + 1, drivername.length() );
          }
          values[0] = drivername;
        }
        // check drivername
        for( int i = 0; i < rowCount; i++ ) {
          String sdrivername = getValueAt( 0, i ).toString();
          if( sdrivername.compareToIgnoreCase( drivername ) >= 0 ) {
            super.insertRow( i, values );
            return;
          }
        }
        super.addRow( values );

      }
    };
    List<Object[]> list = new ArrayList<Object[]>();
    HashMap<String, String> classes = new HashMap<String, String>();
    // collectDrivers fills list with one array per driver in column order and classes with a map
    // that is copied into driverClassNames.
    DriverInfoProvider.getInstance( ApplicationInstance.getActive().getLocale() ).collectDrivers( list, classes );
    for( Object[] values: list ) {
      tableModel.addRow( values );
    }
    tableModel.setColumnName( 0, messages.getMsg( "driver" ) );
    tableModel.setColumnName( 1, messages.getMsg( "dl.className" ) );
    tableModel.setColumnName( 2, messages.getMsg( "dl.driverCompany" ) );
    tableModel.setColumnName( 3, messages.getMsg( "dl.driverVersion" ) );
    driverClassNames.putAll( classes );

    DefaultSortableTableModel sortableTableModel = new DefaultSortableTableModel( tableModel );
    // The sortable wrapper starts out sorted by the driver column.
    sortableTableModel.sortByColumn( 0, 1 );
    sortableTableModel.setColumnComparator( String.class, new Comparator<String>() {
      @Override
      public int compare( String o1, String o2 ) {
        // Null strings sort before any other value; other values compare by their lowercase forms,
        // so case is ignored.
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

    return sortableTableModel;
  }


  /**
   * Class for buttons
   */
  class DriverButtonRow extends Row implements ChangeListener {

    private Button okButton;

    private Button searchButton;


    /**
     * Besides its parameters, the row uses the outer panel's scope, name and widgetFactory.
     */
    public DriverButtonRow( final DataSourceModule parentModule, final SortableTable table, final MessageBundle ds ) {

      setCellSpacing( new Extent( 2 ) );

      searchButton = new Button( ds.getMsg( "dl.searchInClasspath" ) );
      searchButton.addActionListener( new ActionListener() {
        @Override
        public void actionPerformed( ActionEvent e ) {
          // Closing the progress dialog rebuilds the whole panel so that drivers found by the
          // search appear in the list.
          new ProgressDialog<>( ds.getMsg( "dl.searchInClasspath" ), new DriverSearchTask( this ), 500, new WindowPaneListener() {
            @Override
            public void windowPaneClosing( WindowPaneEvent ev ) {
              buildLayout();
            }
          } );
        }
      } );

      okButton = new Button( ds.getMsg( "ok" ) );
      okButton.addActionListener( new ActionListener() {
        @Override
        public void actionPerformed( ActionEvent e ) {
          int minSeletednRow = table.getSelectionModel().getMinSelectedIndex();
          if( minSeletednRow >= 0 ) {
            // Both values come from the model of the table at the first selected index; column 0
            // holds the displayed driver name, which may be shortened, and is used to look up the
            // widget.
            String driverHandlerId = (String)table.getModel().getValueAt( 0, minSeletednRow );
            String driverClass = (String)table.getModel().getValueAt( 1, minSeletednRow );
            DataSourceWidget widget = widgetFactory.getWidgetForDriver( driverHandlerId );
            DataSourceConfiguration config = new DataSourceConfiguration( name, driverClass );
            // When no widget matches, the configuration gets no stylesheet defaults, and the
            // editor falls back to the default widget.
            if( widget != null ) {
              config.putStylesheetDefaultValues( widget );
            }
            parentModule.showConfigurationEditor( config, scope, widget );
          }
        }
      } );
      // OK stays disabled until stateChanged sees a selection.
      okButton.setEnabled( false );

      Button cancelButton = new Button( ds.getMsg( "cancel" ) );
      cancelButton.addActionListener( new ActionListener() {
        @Override
        public void actionPerformed( ActionEvent e ) {
          parentModule.showTabs( scope, null );
        }
      } );

      // This spacing replaces the value of 2 set at the start of the constructor.
      setCellSpacing( new Extent( 5 ) );
      GridLayoutData gridLayoutData = new GridLayoutData();

      gridLayoutData.setInsets( new Insets( 5 ) );

      gridLayoutData.setAlignment( Alignment.ALIGN_RIGHT );
      setLayoutData( gridLayoutData );


      add( searchButton );
      add( okButton );
      add( cancelButton );

    }

    @Override
    public void stateChanged( ChangeEvent e ) {
      okButton.setEnabled( !table.getSelectionModel().isSelectionEmpty() );
    }

  }
}
