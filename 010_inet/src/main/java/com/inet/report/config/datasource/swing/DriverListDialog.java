/*
 * Shows a modal, read-only table of driver classes found by DriverFinder and turns the user's pick
 * into a new DataSourceConfiguration. The table is filled once while the GUI is built, and again
 * behind a progress dialog when the search button is pressed. Each row passes through the model's
 * addRow, which drops repeated class names and keeps rows ordered by display name. Choosing a row
 * by OK or double click disposes the dialog and opens either the stylesheet-based configuration
 * editor or the generic data source dialog. Its result is stored in configuration, which
 * showDriverDialog returns once the modal dialog has closed.
 */
package com.inet.report.config.datasource.swing;

import com.inet.lib.swing.JSortedTable;
import com.inet.lib.swing.LaF;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DriverFinder;
import com.inet.report.config.datasource.widget.DriverStyleSheet;
import com.inet.report.config.datasource.widget.DriverStyleSheetFactory;
import com.inet.report.util.ClassFinder;

import java.awt.Container;
import java.awt.Dialog;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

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
 * Dialog that displays a table of all available driver classes.
 */
public class DriverListDialog extends JDialog implements ActionListener
{
    private DialogUtils messages = DialogUtils.getInstance( Locale.getDefault() );

    /**
     * The driver table model.
     */
    private DefaultTableModel driverModel = new DefaultTableModel( 0, 4 )
    {

        /**
         * Add the row alphabetically to the table model.
         */
        @Override
        public void addRow( Object[] row )
        {
            // Column 0 holds the display name and column 1 the class name; a row whose name equals
            // its class name has no separate display name, so it is checked for duplicates and
            // given a shorter name below.
            String name = row[0].toString();
            String className = row[1].toString();
            boolean nameDiffers = !name.equals( className );
            int rowCount = getRowCount();
            if( !nameDiffers )
            {
                // Only rows without their own display name are deduplicated, by class name; rows
                // with a distinct name are always added, even if their class is already listed.
                for( int i = 0; i < rowCount; i++ )
                {
                    if( className.equals( getValueAt( i, 1 ).toString() ) )
                    {
                        return;
                    }
                }
                // The display name becomes the part after the last dot, so a.b.SomeDriver shows as
                // SomeDriver; a name without a dot is kept as it is.
                if( name.indexOf( '.' ) != -1 )
                {
                    name = name.substring( name.lastIndexOf( '.' ) + 1, name.length() );
                }
                row[0] = name;
            }
            // Insertion sort by display name, ignoring case: the row goes before the first
            // existing row that sorts after it. With rows Alpha and Zeta, a new row Driver lands
            // at index 1; a name equal to an existing one goes after it, and a name sorting after
            // every row is appended.
            for( int i = 0; i < rowCount; i++ )
            {
                if( getValueAt( i, 0 ).toString().compareToIgnoreCase( name ) > 0 )
                {
                    super.insertRow( i, row );
                    return;
                }
            }
            super.addRow( row );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isCellEditable( int row, int column )
        {
            // Every cell is read-only; the table only serves to pick a row.
            return false;
        }
    };

    /**
     * Holds the result of the configuration dialog opened by selectDriver; it stays null when the
     * user cancels or closes the list without choosing.
     */
    private DataSourceConfiguration configuration;

    /**
     * Class names collected by the driver finder.
     */
    private HashMap classNameMap = new HashMap();

    private JTable table = new JSortedTable( driverModel );

    private JScrollPane scrollPane;

    private JButton okButton = new JButton( messages.getMsg( "ok" ) );

    private JButton cancelButton = new JButton( messages.getMsg( "cancel" ) );

    private JButton helpButton = new JButton( messages.getMsg( "help" ) );

    private JButton searchButton = new JButton( messages.getMsg( "dl.searchInClasspath" ) );

    /** the user preference scope we are called with. */
    private int preferenceScope;

    /**
     * Both constructors make the dialog modal, so setVisible(true) blocks the caller until the
     * dialog is disposed.
     */
    public DriverListDialog( Frame parent, int preferenceScope )
    {
        super( parent, true );
        init( preferenceScope );
    }

    public DriverListDialog( Dialog parent, int preferenceScope )
    {
        super( parent, true );
        init( preferenceScope );
    }

    private void init( int preferenceScope )
    {
        this.preferenceScope = preferenceScope;
        setName( "dldialog" );
        setupGUI();
    }

    /**
     * Load all drivers and display them in the driver table.
     */
    void loadDrivers()
    {
        // The class finder runs first, behind a modal progress dialog, before the table is cleared
        // and rebuilt; the owner must be a Frame or Dialog because ProgressDialog casts it to one
        // of them.
        ProgressDialog.showProgress( (Window)getParent(), ClassFinder.getClassFinderForDriverAndDatabaseClasses() );
        // The table and the map are emptied first, so a repeated search replaces earlier results
        // instead of adding to them.
        classNameMap.clear();
        driverModel.setRowCount( 0 );
        List drivers = new ArrayList();
        // This local map shadows the field; DriverFinder fills it, and its entries are copied into
        // the field after all rows are added.
        HashMap classNameMap = new HashMap();

        DriverFinder.getInstance( Locale.getDefault() ).loadAllDrivers( drivers, classNameMap );
        Iterator it = drivers.iterator();
        while( it.hasNext() )
        {
            driverModel.addRow( (Object[])it.next() );
        }
        this.classNameMap.putAll( classNameMap );
    }

    /**
     * Create the dialog's GUI.
     */
    private void setupGUI()
    {
        ActionListener al = new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent ae )
            {
                Object src = ae.getSource();
                if( src == okButton )
                {
                    ok();
                }
                else if( src == cancelButton )
                {
                    dispose();
                }
                else if( src == helpButton )
                {
                    HelpDialog.showTopic( DriverListDialog.this, "DriverList" );
                }
                else if( src == searchButton )
                {
                    classNameMap.clear();
                    loadDrivers();
                }
            }
        };
        cancelButton.addActionListener( al );
        helpButton.addActionListener( al );
        okButton.addActionListener( al );
        searchButton.addActionListener( al );

        cancelButton.setName( "inet.lib.cancel" );
        helpButton.setName( "inet.lib.help" );
        okButton.setName( "inet.lib.ok" );
        searchButton.setName( "dldialog.search" );

        // The initial fill repeats the steps of loadDrivers without the progress dialog and
        // without clearing rows, since the model is still empty while the GUI is built.
        classNameMap.clear();
        List drivers = new ArrayList();
        HashMap classNameMap = new HashMap();
        DriverFinder.getInstance( Locale.getDefault() ).loadAllDrivers( drivers, classNameMap );
        Iterator it = drivers.iterator();
        while( it.hasNext() )
        {
            driverModel.addRow( (Object[])it.next() );
        }
        this.classNameMap.putAll( classNameMap );

        scrollPane = new JScrollPane( table );
        table.setDefaultRenderer( Object.class, new DriverCellRenderer() );
        table.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseClicked( MouseEvent me )
            {
                // A left double click acts like the OK button on the row just selected; single
                // clicks only change the selection.
                if( me.getButton() == MouseEvent.BUTTON1 && me.getClickCount() > 1 )
                {
                    ok();
                }
            }
        } );
        table.setName( "dldialog.table" );
        table.setShowVerticalLines( false );
        table.setShowHorizontalLines( false );
        ((JTable)table).setIntercellSpacing( new Dimension( 0, 0 ) );
        table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        ((JTable)table).setPreferredScrollableViewportSize( new Dimension( 400, 260 ) );

        // Header texts are set for the four columns the model was created with: driver name, class
        // name, company and version.
        driverModel.setColumnIdentifiers( new Object[] {messages.getMsg( "driver" ),
                messages.getMsg( "dl.className" ), messages.getMsg( "dl.driverCompany" ),
                messages.getMsg( "dl.driverVersion" ) } );

        TableColumnModel tcm = ((JTable)table).getColumnModel();

        tcm.getColumn( 0 ).setPreferredWidth( 150 );
        tcm.getColumn( 1 ).setPreferredWidth( 130 );
        tcm.getColumn( 2 ).setPreferredWidth( 130 );
        tcm.getColumn( 3 ).setPreferredWidth( 50 );

        setTitle( messages.getMsg( "dl.title" ) );

        Container contentPane = getContentPane();
        contentPane.setLayout( new GridBagLayout() );
        JComponent comp = LaF.createNorthPanel( messages.getMsg( "dl.subtitle" ), messages.getMsg( "dl.description" ),
                                                messages.getIcon( "defaultDriver.png" ) );
        // Rows of the grid: the header at row 0 and the buttons at row 2 have weighty 0, so the
        // table at row 1, with both weights 1, takes all extra space when the dialog is resized.
        contentPane.add( comp, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.NORTH,
                                                       GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        scrollPane.getViewport().setBackground( table.getBackground() );
        scrollPane.setMinimumSize( new Dimension( 300, 200 ) );

        contentPane.add( scrollPane, new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER,
                                                             GridBagConstraints.BOTH, new Insets( 10, 10, 10, 10 ), 0,
                                                             0 ) );

        JPanel buttonPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );
        buttonPanel.setBorder( LaF.getBorder( 1 ) );
        buttonPanel.add( searchButton );
        buttonPanel.add( okButton );
        buttonPanel.add( cancelButton );
        buttonPanel.add( helpButton );
        contentPane.add( buttonPanel, new GridBagConstraints( 0, 2, 1, 1, 1, 0, GridBagConstraints.NORTH,
                                                              GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ),
                                                              0, 0 ) );
        // Escape anywhere in the focused dialog sends the action command escape to this dialog's
        // actionPerformed.
        buttonPanel.registerKeyboardAction( this, "escape", KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ),
                                            JComponent.WHEN_IN_FOCUSED_WINDOW );
        LaF.center( this );
    }

    /**
     * Display the dialog to the user and return the configuration the user created using the dialog, or null if none
     * was created.
     */
    static DataSourceConfiguration showDriverDialog( Window parent, int userPrefScope )
    {
        DriverListDialog dlg;
        // The owner must be a Dialog or a Frame; any other Window type fails the cast.
        if( parent instanceof Dialog )
        {
            dlg = new DriverListDialog( (Dialog)parent, userPrefScope );
        }
        else
        {
            dlg = new DriverListDialog( (Frame)parent, userPrefScope );
        }
        // Because the dialog is modal, this call returns only after it has been disposed; ok runs
        // selectDriver, including its nested editor, inside the same event, so configuration
        // already holds that result when read.
        dlg.setVisible( true );
        return dlg.configuration;
    }

    void ok()
    {
        // With no row selected, OK does nothing and the dialog stays open.
        if( table.getSelectedRow() != -1 )
        {
            // Column 1 gives the full class name, which selectDriver uses when no stylesheet
            // matches.
            String name = driverModel.getValueAt( table.getSelectedRow(), 1 ).toString();
            selectDriver( name );
        }
    }

    void selectDriver( String name )
    {
        // The list dialog is closed before the configuration editor opens; the table's selection
        // is still read afterwards to get the display name.
        dispose();

        String driverName = driverModel.getValueAt( table.getSelectedRow(), 0 ).toString();

        // The stylesheet is looked up by the display name from column 0; when one exists, the new
        // configuration takes its driver class and default values from it rather than from the
        // table row.
        DriverStyleSheet dss = DriverStyleSheetFactory.getInstance( Locale.getDefault() ).getDriverStylesheet( driverName );
        if( dss != null )
        {
            DataSourceConfiguration pref = new DataSourceConfiguration( "", dss.getDriverClassName() );
            pref.putStylesheetDefaultValues( dss );
            configuration = DataSourceConfigDialog.edit( getOwner(), pref, preferenceScope, dss, true );
        }
        else
        {
            // Without a stylesheet, the class name from the table becomes the driver of an
            // otherwise empty configuration, edited in the generic data source dialog.
            DataSourceConfiguration pref = new DataSourceConfiguration( "", name );
            configuration = DataSourceDialog.showDialog( this.getOwner(), pref, preferenceScope, true );
        }
    }

    /**
     * Reacts on ESC - button and closes the dialog.
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        // Only the escape command registered in setupGUI is handled; doClick runs the same
        // listener as a real click, which disposes the dialog.
        if( e.getActionCommand().equals( "escape" ) )
        {
            cancelButton.doClick();
        }

    }

}
