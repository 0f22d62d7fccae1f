/*
 * Lists database drivers in a sorted, read-only table of four columns (display name, class name,
 * company, version) and passes the chosen row to a configuration dialog, returning whatever that
 * dialog produced. Rows come first from the registered widgets in loadDrivers, then from driver
 * classes in addDriverClasses. The table model sorts each added row, and it drops repeated
 * class-only rows. showDialog blocks on this modal dialog and then reads configuration, which only
 * openEditor sets. Cancel and Escape leave configuration null.
 */
package com.inet.report.config.datasource.swing;

import com.inet.lib.swing.LaF;
import com.inet.report.BaseUtils;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.widget.ConfigEntry;
import com.inet.report.config.datasource.widget.WidgetRegistry;
import com.inet.report.config.datasource.widget.DriverWidget;
import com.inet.report.config.gui.swing.ConfigurationTable;
import com.inet.report.util.DriverClasses;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Driver;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

/**
 * The DriverListDialog presents a list of JDBC-drivers to access databases.
 * It is used to select or edit a special driver.
 */
class DriverListDialog extends JDialog implements ActionListener {

    /**
     * Starts with no rows and four columns. Rows must be added through addRow so that they stay
     * sorted and deduplicated.
     */
    private DefaultTableModel tableModel = new DefaultTableModel( 0, 4 )
    {
        /**
         * @see javax.swing.table.DefaultTableModel#isCellEditable(int, int)
         */
        public boolean isCellEditable( int row, int col )
        {
            // No cell can be edited, so a double click opens the editor instead of starting a cell
            // edit.
            return false;
        }

        /**
         * Stores a new driver by sorting it into the correct position. Also
         * removes duplicate drivers.
         */
        public void addRow( Object[] values )
        {
            String driver = values[0].toString();
            String className = values[1].toString();
            // A row is a class-only row when its name equals its class, as addDriverClasses builds
            // it. Widget rows and the user-defined row, whose class is "", have differing names
            // and skip the duplicate check and the shortening.
            boolean userDriver = !driver.equals( className );
            int rows = getRowCount();
            if( !userDriver )
            {
                // check for duplicate with its class name
                for( int row = 0; row < rows; row++ )
                {
                    // Compares against the class column of every row, so a class that a widget row
                    // already lists is not added again; this depends on loadDrivers running before
                    // addDriverClasses.
                    if( className.equals( getValueAt( row, 1 ).toString() ) )
                    {
                        return; // already in list
                    }
                }
                // strip class prefix for shorter view
                if( driver.indexOf( '.' ) != -1 )
                {
                    // For example "org.example.jdbc.FooDriver" is shown as "FooDriver", while the
                    // class column keeps the full name.
                    driver = driver.substring( driver.lastIndexOf( '.' ) + 1, driver.length() );
                }
                values[0] = driver;
            }
            // Finds the first row whose name sorts after the new one, ignoring case. With rows
            // "Alpha" and "Gamma", adding "beta" gives insertRow 1. An equal name goes after the
            // existing row, and if no row sorts later the row is appended.
            int insertRow = -1;
            for( int row = 0; row < rows; row++ )
            {
                if( getValueAt( row, 0 ).toString().compareToIgnoreCase( driver ) > 0 )
                {
                    insertRow = row;
                    break;
                }
            }
            if( insertRow != -1 )
            {
                super.insertRow( insertRow, values );
            }
            else
            {
                super.addRow( values );
            }
        }
    };

    private DataSourceConfiguration configuration;

    /**
     * Maps each listed display name to its driver class name. It is rebuilt together with the
     * table rows.
     */
    private HashMap driverNames = new HashMap();
    private JTable driverTable = new ConfigurationTable(tableModel);
    private JScrollPane scrollPane;
    private JButton okButton = new JButton( Resources.getMsg( "ok" ) );
    private JButton cancelButton = new JButton( Resources.getMsg( "cancel" ) );
    private JButton helpButton = new JButton( Resources.getMsg( "help" ) );
    private JButton searchButton = new JButton( Resources.getMsg( "dl.searchInClasspath" ) );
    /**
     * Passed unchanged to DataSourceConfigDialog or ConnectionDialog.
     */
    private int mode;

    /**
     * Constructor. Creates a new dialog and loads available drivers.
     *
     * @param parent the dialogs parent (for modal mode and positioning)
     */
    public DriverListDialog( Frame parent, int mode )
    {
        super( parent, true );
        this.mode = mode;

        setName( "dldialog" );
        buildLayout();
    }

    /**
     * Runs the class-path search while showing progress over the parent window, then rebuilds
     * every row from scratch: widget rows, then the driver classes the search found.
     */
    void refresh()
    {
        DialogUtils.runWithProgress( (Window)getParent(), DriverClasses.getSearchTask() );

        driverNames.clear();
        // Emptying the model first makes the duplicate check and the sorting start over instead of
        // mixing with old rows.
        tableModel.setRowCount( 0 );
        loadDrivers();
        addDriverClasses( DriverClasses.getFoundDriverClasses() );
    }

    /**
     * For each widget whose driver can be instantiated, a row with its version is added. Otherwise
     * the widget's first non-empty databaseClassName property is loaded, and it is listed with an
     * empty version only if it extends com.inet.report.Database. Widgets with no such property, or
     * with a class that cannot be found, get no row and no driverNames entry. A class that loads
     * but is not a Database gets no row, yet it still reaches driverNames below.
     */
    private void loadDrivers()
    {
        DriverWidget[] drivers = WidgetRegistry.getWidgets();

        for( int i = 0; i < drivers.length; i++ )
        {
            DriverWidget widget = drivers[i];
            final String driverClass = widget.getDriverClassName();
            String companyName = widget.getCompany();
            Driver driver = DataSourceConfiguration.getDriverObject( driverClass );
            if( driver == null )
            {
                // check if the widget's database class is a Database
                try
                {
                    // Read the database class name from the widgets properties.
                    String databaseClassName = null;
                    for( int j = 0; j < widget.getPropertyCount(); j++ )
                    {
                        ConfigEntry entry = widget.getProperty( j );
                        if( entry.getName().equals( "databaseClassName" ) )
                        {
                            if( entry.getValue().length() != 0 ) {
                                databaseClassName = entry.getValue();
                                break;
                            }
                        }
                    }

                    if( databaseClassName == null )
                    {
                        // no database defined
                        continue;
                    }

                    // Try to build the database class from className
                    Class dbcl = BaseUtils.loadClass( databaseClassName );

                    if( BaseUtils.loadClass( "com.inet.report.Database" ).isAssignableFrom(dbcl) )
                    {
                        tableModel.addRow( new Object[]{ widget.getName(), databaseClassName, companyName,
                                                         formatVersion( driver ) } );
                    }
                }
                catch( ClassNotFoundException cnfe )
                {
                    // the driver is simply not found
                    continue;
                }
            }
            else {
                // Ignore the MS Access widget on non-windows machines.
                if( System.getProperty( "os.name" ).toLowerCase().indexOf( "windows" ) == -1 &&
                    "File MS Access (*.mdb)".equals( widget.getName() ) )
                {
                    continue;
                }

                tableModel.addRow( new Object[]{ widget.getName(), driverClass, companyName,
                                                 formatVersion( driver ) } );
            }

            driverNames.put( widget.getName(), widget.getDriverClassName() );
        }
        // The user-defined entry has an empty class column. If no widget is registered under its
        // display text, openEditor opens ConnectionDialog with an empty class name.
        tableModel.addRow( new Object[]{ Resources.getMsg( "dl.userDefinedDriver" ), "", "", "" } );
    }

    private static String formatVersion( Driver driver )
    {
        // A driver with major version 4 and minor version 2 gives "4.2". The database-class rows
        // pass null and get "".
        return driver == null ? "" : driver.getMajorVersion() + "." + driver.getMinorVersion();
    }

    private void buildLayout()
    {
        // One listener serves all four buttons and tells them apart by the event source.
        ActionListener buttonListener = new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                Object source = e.getSource();
                if( source == okButton )
                {
                    editSelected();
                }
                else if( source == cancelButton )
                {
                    dispose();
                }
                else if( source == helpButton )
                {
                    HelpLinks.showHelp( DriverListDialog.this, "DriverList" );
                }
                else if( source == searchButton )
                {
                    driverNames.clear();
                    // Unlike the startup fill, which uses DriverClasses.getDriverClasses(),
                    // refresh runs the search task first and then adds getFoundDriverClasses().
                    refresh();
                }
            }
        };

        // Set listeners and accessibility names
        cancelButton.addActionListener( buttonListener );
        helpButton.addActionListener( buttonListener );
        okButton.addActionListener( buttonListener );
        searchButton.addActionListener( buttonListener );
        cancelButton.setName( "inet.lib.cancel" );
        helpButton.setName( "inet.lib.help" );
        okButton.setName( "inet.lib.ok" );
        searchButton.setName( "dldialog.search" );

        // The rows are filled before the column names are set. Setting the identifiers keeps the
        // existing rows.
        driverNames.clear();
        loadDrivers();
        addDriverClasses( DriverClasses.getDriverClasses() );

        this.scrollPane = new JScrollPane( this.driverTable );
        this.driverTable.setDefaultRenderer( Object.class, new DataSourceCellRenderer() );
        this.driverTable.addMouseListener( new MouseAdapter() {
            /**
             * @see java.awt.event.MouseAdapter#mouseClicked
             */
            public void mouseClicked( MouseEvent e ) {
                // Only left-button clicks with a click count above one open the editor.
                if( e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() > 1 )
                {
                    editSelected();
                }
            }
        } );
        this.driverTable.setName( "dldialog.table" );

        this.driverTable.setShowVerticalLines( false );
        this.driverTable.setShowHorizontalLines( false );
        this.driverTable.setIntercellSpacing( new Dimension( 0, 0 ) );
        this.driverTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        this.driverTable.setPreferredScrollableViewportSize( new Dimension( 400, 260 ) );

        // Setting the identifiers fires a structure change on the table, so the column widths
        // below are applied only after it.
        this.tableModel.setColumnIdentifiers( new Object[]{ Resources.getMsg( "driver" ),
                                                            Resources.getMsg( "dl.className" ),
                                                            Resources.getMsg( "dl.driverCompany" ),
                                                            Resources.getMsg( "dl.driverVersion" ) } );
        TableColumnModel tcm = this.driverTable.getColumnModel();
        tcm.getColumn( 0 ).setPreferredWidth( 150 );
        tcm.getColumn( 1 ).setPreferredWidth( 130 );
        tcm.getColumn( 2 ).setPreferredWidth( 130 );
        tcm.getColumn( 3 ).setPreferredWidth( 50 );

        setTitle( Resources.getMsg( "dl.title" ) );
        Container contentPane = getContentPane();
        contentPane.setLayout( new GridBagLayout() );
        contentPane.add( LaF.createNorthPanel( Resources.getMsg( "dl.subtitle" ),
                                               Resources.getMsg( "dl.description" ),
                                               Resources.getIcon( "defaultDriver.png" ) ),
                         new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH,
                                                 GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0,
                                                 0 ) );
        // Gives the empty viewport area below the last row the table's background color.
        this.scrollPane.getViewport().setBackground(this.driverTable.getBackground());
        this.scrollPane.setMinimumSize( new Dimension( 300, 200 ) );
        contentPane.add( this.scrollPane,
                         new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                                                 GridBagConstraints.BOTH, new Insets( 10, 10, 10, 10 ), 0,
                                                 0 ) );
        JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );
        buttons.setBorder( LaF.getBorder( 1 ) );
        buttons.add( this.searchButton );
        buttons.add( this.okButton );
        buttons.add( this.cancelButton );
        buttons.add( this.helpButton );
        contentPane.add( buttons, new GridBagConstraints( 0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH,
                                                          GridBagConstraints.HORIZONTAL,
                                                          new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        // Escape anywhere in the window reaches this dialog's actionPerformed with the command
        // "escape".
        buttons.registerKeyboardAction( this, "escape", KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ),
                                        JComponent.WHEN_IN_FOCUSED_WINDOW );
        LaF.center( this );
    }

    /**
     * This method iterates over a list of dynamically loaded driver classes. It
     * tries to create an instance and inserts it to the driver table when
     * successful.
     *
     * @param classes an array of driver classes to be handled
     */
    private void addDriverClasses( Class[] classes )
    {
        // Classes for which no Driver object can be created are skipped. The others use the full
        // class name as both name and class, so addRow deduplicates and shortens them.
        for( int i = 0; i < classes.length; i++ )
        {
            Driver driver = DataSourceConfiguration.getDriverObject( classes[i] );
            if( driver != null )
            {
                String driverClass = driver.getClass().getName();
                tableModel.addRow( new Object[] { driverClass, driverClass, "", formatVersion(driver) } );
                driverNames.put( driverClass, driverClass );
            }
        }
    }

    /**
     * Opens a new dialog and returns the configuration selected.
     *
     * @param parent the parent frame of the dialog (to center the dialog and
     *            for modality).
     */
    static DataSourceConfiguration showDialog( Frame parent, int mode )
    {
        DriverListDialog dialog = new DriverListDialog( parent, mode );
        dialog.setVisible( true );
        return dialog.configuration;
    }

    /**
     * Opens a dialog to modify the currently selected driver
     */
    void editSelected()
    {
        // Does nothing when no row is selected.
        if( this.driverTable.getSelectedRow() != -1 )
        {
            openEditor( this.tableModel.getValueAt( this.driverTable.getSelectedRow(), 1 ).toString() );
        }
    }

    /**
     * Opens a dialog to modify a specific driver
     */
    void openEditor(String className)
    {
        // Closes this dialog before the editor opens. DriverListDialog.showDialog cannot return
        // until this handler finishes, so configuration is already assigned when it is read.
        dispose();
        // The widget is looked up by the displayed name in column 0. For class-only rows this is
        // the shortened name.
        DriverWidget selectedWidget = WidgetRegistry.getWidget( this.tableModel.getValueAt( this.driverTable.getSelectedRow(),
                                                                                    0 ).toString() );

        if( selectedWidget != null )
        {
            // The new configuration has an empty name and the widget's driver class, filled with
            // the widget's stylesheet defaults.
            DataSourceConfiguration config = new DataSourceConfiguration( "", selectedWidget.getDriverClassName() );
            config.putStylesheetDefaultValues( selectedWidget );
            this.configuration = DataSourceConfigDialog.showDialog( (Frame)getOwner(), config, mode,
                                                                    selectedWidget );
        }
        else
        {
            // With no matching widget, the generic connection dialog is opened for the class name
            // taken from column 1.
            DataSourceConfiguration config = new DataSourceConfiguration( "", className );
            this.configuration = ConnectionDialog.showDialog( (Frame)getOwner(), config, mode );
        }
    }

    public void actionPerformed( ActionEvent e )
    {
        // Only the Escape command is handled. It clicks Cancel, which disposes the dialog and
        // leaves configuration null.
        if( e.getActionCommand().equals( "escape" ) )
        {
            cancelButton.doClick();
        }
    }
}
