/*
 * Imports a configuration from a file into a scope, or rereads an existing one, and turns its
 * property keys ending in ".dll" into data source configurations. Each such key lists
 * comma-separated driver names, and every property prefixed with a driver name plus a dot is moved
 * from the configuration into that driver before the configuration is flushed. Unless silent, a
 * modal table then lets the user pick a driver and a scope per entry, and accepting writes one
 * data source per row. The GUI constructor shows a progress dialog while a worker thread runs the
 * import, and the collected containers form a list shared by all these steps.
 */
package com.inet.report.config.gui.swing;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.lib.swing.InetTitleLine;
import com.inet.lib.swing.InetTitlePanel;
import com.inet.lib.swing.JSortedTable;
import com.inet.lib.swing.LaF;
import com.inet.lib.swing.TableSorter;
import com.inet.report.BaseUtils;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.structure.MsgAdmin;
import com.inet.config.ConfigKey;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.prefs.BackingStoreException;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Acts both as its own worker, through run, and as the listener for the dialog buttons and popup
 * menu items, which it tells apart by component name.
 */
public class ConfigurationImportChecker implements Runnable, ActionListener
{

    /**
     * Name under which the configuration is imported and then read back from the manager in the
     * given scope.
     */
    private String newconfname;

    /**
     * Written into the configuration only when it is non-null and non-empty.
     */
    private String newconfdesc;

    /**
     * Source of the import; null makes importConfig skip the stream import and only read the
     * configuration already stored under newconfname.
     */
    private File selectedFile = null;

    /**
     * Owner for the dialogs and message boxes; when it is neither a JFrame nor a JDialog,
     * ownerless dialogs are created. The silent constructor leaves it null.
     */
    private Window parent;

    /**
     * Configuration scope used for the import and the lookup, and handed to the table model.
     */
    private int scope;

    /**
     * Progress dialog shown by initGui and disposed by run once the import ends; it stays null
     * with the silent constructor, so run then disposes nothing.
     */
    private JDialog pgdialog;

    /**
     * Containers found by checkForDLLs; the list grows across calls on the same instance and is
     * the data behind the table model.
     */
    private ArrayList<DLLContainer> dllcontainer = new ArrayList<DLLContainer>();

    /**
     * Configuration manager used for the import, the lookup and for storing the description.
     */
    private ConfigurationManager manager = ConfigurationManager.getInstance();

    private JDialog dialog;

    /**
     * Table model built in showDriverGui; the selection listener, the cell editors and the OK
     * handling all read rows from it.
     */
    private DataSourceImportTableModel dsitm;

    private DriverSettingsPanel settingpanel;

    /**
     * replaceSettingsPanel swaps the view of settingssp and validates centerPanel, so both must
     * exist before it is called.
     */
    private JSplitPane centerPanel;

    private JScrollPane settingssp;

    /**
     * Sorted view over dsitm; a view row can differ from the model row, which DriverComboBoxEditor
     * converts back.
     */
    private JSortedTable table;

    /**
     * Context menu shown by PopupTable; its items route back to actionPerformed by component name.
     */
    private JPopupMenu popup;

    /**
     * Middle part of the message keys: "config" + "import" + ".import.title" gives
     * "configimport.import.title", and the creation mode switches it to "creation".
     */
    private String labelprefix = "import";

    /**
     * When true, checkForDriver still collects and removes driver properties but never opens the
     * driver dialog.
     */
    private boolean silent = false;

    /**
     * Passed to the table model and, when false, switches labelprefix to "creation".
     */
    private boolean isImport = true;

    /**
     * *Constructor
     * 
     * @param parent
     * @param scope
     * @param newconfname
     * @param newconfdesc
     * @param f
     * @param isimport
     */
    public ConfigurationImportChecker( Window parent, int scope, String newconfname, String newconfdesc, File f, boolean isimport )
    {
        this.parent = parent;
        this.scope = scope;
        this.newconfname = newconfname;
        this.newconfdesc = newconfdesc;
        this.selectedFile = f;
        this.isImport = isimport;
        // Besides labelprefix, isImport only reaches the table model; the import steps themselves
        // are the same in both modes.
        if( !this.isImport )
        {
            this.labelprefix = "creation";
        }

        // Because the progress dialog is modal, the constructor returns only after the worker has
        // disposed it, which happens after the import and any driver dialog have finished.
        initGui();
    }

    /**
     * *Constructor
     * 
     * @param silent
     * @param scope
     * @param confimportname
     * @param confimportdesc
     */
    public ConfigurationImportChecker( boolean silent, int scope, String confimportname, String confimportdesc )
    {
        // No GUI is built here; callers start the work with checkConfigurationForDLLs or call
        // checkForDLLs directly, and with silent false the driver dialog still opens without an
        // owner since parent stays null.
        this.silent = silent;
        this.scope = scope;
        this.newconfname = confimportname;
        this.newconfdesc = confimportdesc;
    }

    /**
     * Shows a modal progress dialog and starts the import in the background.
     */
    private void initGui()
    {
        // The cast depends on the window type because JDialog has separate constructors for frame
        // and dialog owners; any other or null parent falls through to an ownerless dialog below.
        if( this.parent instanceof JFrame )
        {
            this.pgdialog = new JDialog( (JFrame)this.parent );
        }
        if( this.parent instanceof JDialog )
        {
            this.pgdialog = new JDialog( (JDialog)this.parent );
        }

        if( this.pgdialog == null )
        {
            this.pgdialog = new JDialog();
        }

        // Being modal and ignoring the close button, the dialog stays up until run disposes it and
        // blocks input to its owner meanwhile.
        this.pgdialog.setModal( true );
        this.pgdialog.setDefaultCloseOperation( WindowConstants.DO_NOTHING_ON_CLOSE );
        this.pgdialog.setTitle( MsgAdmin.getInstance().getMsg( "config" + this.labelprefix + ".import.title" ) );

        JComponent jc = (JComponent)this.pgdialog.getContentPane();
        jc.setLayout( new BorderLayout() );

        /*
         * create top Banner
         */
        InetTitlePanel toplabel = new InetTitlePanel();
        toplabel.setTitle( MsgAdmin.getInstance().getMsg( "config" + this.labelprefix + ".import.title" ) );
        toplabel.setDescription( MsgAdmin.getInstance().getMsg( "config" + this.labelprefix + ".import.subtitle" ) );
        toplabel.setIcon( ConfigurationImporter.getIcon( "import_32.png" ) );
        jc.add( toplabel, BorderLayout.NORTH );

        /*
         * Hint/Label in the center
         */
        JPanel centerpanel = new JPanel( new BorderLayout() );
        centerpanel.setBorder( new EmptyBorder( 10, 10, 10, 10 ) );

        /*
         * Create a progress bar
         */
        JProgressBar progressBar = new JProgressBar();
        // Indeterminate because the import reports no amount of progress.
        progressBar.setIndeterminate( true );
        centerpanel.add( progressBar, BorderLayout.SOUTH );

        JLabel center = new JLabel( MsgAdmin.getInstance().getMsg( "config" + this.labelprefix
                                                                   + ".import.progressinghint" ) );

        centerpanel.add( center, BorderLayout.CENTER );

        jc.add( centerpanel, BorderLayout.CENTER );

        this.pgdialog.pack();
        this.pgdialog.setLocationRelativeTo( this.parent );

        // The worker starts before setVisible because setVisible blocks for a modal dialog;
        // started afterwards, it would not run until the dialog was closed, and only the worker
        // closes it.
        new Thread( this ).start(); // start job Thread to work on the background
        this.pgdialog.setVisible( true );
    }

    /**
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run()
    {
        try
        {
            // The short pause gives the modal progress dialog time to appear.
            Thread.sleep( 100 );
        }
        catch( InterruptedException e )
        {
            //ignore
        }

        try
        {
            // selectedFile is null after checkConfigurationForDLLs, so this single call serves
            // both the file import and the check of an existing configuration.
            importConfig( this.newconfname, this.newconfdesc, this.selectedFile );
        }
        finally
        {
            // Being in the finally, the dispose is queued even when importConfig ends with an
            // unchecked exception, which would otherwise leave the modal dialog open.
            if( this.pgdialog != null )
            {
                // Queued on the event thread that shows the modal dialog, so it runs after
                // setVisible even when the import ends first.
                SwingUtilities.invokeLater( this.pgdialog::dispose );
            }
        }
    }

    /**
     * Checks the existing configuration for DLL entries in the background.
     */
    public void checkConfigurationForDLLs()
    {
        // Clearing the file makes importConfig skip the stream import and work on the
        // configuration already stored under newconfname.
        this.selectedFile = null;

        // Returns at once; with pgdialog null, run disposes nothing, and any driver dialog is
        // opened from the worker thread.
        new Thread( this ).start(); // start job Thread to work on the background
    }

    /**
     * @param name
     * @param description
     * @param file
     */
    private void importConfig( String name, String description, File file )
    {
        FileInputStream in = null;
        try
        {
            // Without a file the configuration must already exist under name in the scope, since
            // the lookup below works on it directly.
            if( file != null )
            {
                in = new FileInputStream( file );
                this.manager.importFromStream( this.scope, name, in );
                // Closed here on success; the finally closes it again and covers the failure
                // paths.
                in.close();
            }
            // Read back after the import so the description, the DLL check and the flush all work
            // on the stored configuration.
            Configuration newconfig = this.manager.get( this.scope, name );

            // An empty or null description leaves the description the configuration already has
            // untouched.
            if( description != null && !description.equals( "" ) )
            {
                newconfig.setDescription( description );
                this.manager.put( this.scope, name, newconfig );
            }

            // Runs before flush, so the DLL and driver keys removed by the check are already gone
            // when flush is called, and any driver dialog has closed.
            checkForDLLs( newconfig );

            newconfig.flush();
        }
        catch( SecurityException e )
        {
            // Every failure ends in a message box owned by parent; IllegalArgumentException gets
            // its own argument text, while the other three share the import text.
            JOptionPane.showMessageDialog( this.parent,
                                           MsgAdmin.getInstance().getMsg( "filechooser.errorImport.msg" ),
                                           MsgAdmin.getInstance().getMsg( "filechooser.errorImport.title" ),
                                           JOptionPane.ERROR_MESSAGE );
        }
        catch( IOException e )
        {
            JOptionPane.showMessageDialog( this.parent,
                                           MsgAdmin.getInstance().getMsg( "filechooser.errorImport.msg" ),
                                           MsgAdmin.getInstance().getMsg( "filechooser.errorImport.title" ),
                                           JOptionPane.ERROR_MESSAGE );
        }
        catch( IllegalArgumentException e )
        {
            JOptionPane.showMessageDialog( this.parent,
                                           MsgAdmin.getInstance().getMsg( "filechooser.errorArguments.msg" ),
                                           MsgAdmin.getInstance().getMsg( "filechooser.errorArguments.title" ),
                                           JOptionPane.ERROR_MESSAGE );
        }
        catch( BackingStoreException e )
        {
            JOptionPane.showMessageDialog( this.parent,
                                           MsgAdmin.getInstance().getMsg( "filechooser.errorImport.msg" ),
                                           MsgAdmin.getInstance().getMsg( "filechooser.errorImport.title" ),
                                           JOptionPane.ERROR_MESSAGE );
        }
        finally
        {
            // in is null when no file was given or opening it failed, so only an opened stream is
            // closed; a close error is ignored so it does not replace the outcome above.
            if( in != null )
            {
                try
                {
                    in.close();
                }
                catch( IOException e )
                {
                    // ignore
                }
            }

        }
    }

    /**
     * @param newconfig
     */
    public void checkForDLLs( Configuration newconfig )
    {
        /*
         * check for .dll properties
         */
        Properties importedProps = newconfig.getProperties();

        // Every key ending in ".dll" is a container whose value lists driver names, e.g. "x.dll" =
        // "drvA, drvB" gives one container with drivers drvA and drvB.
        for( Object element : importedProps.keySet() )
        {
            String key = element.toString();
            if( key.endsWith( ".dll" ) )
            {
                // Keys listed in NON_DRIVER_PARAMETERS also end in ".dll" but are neither turned
                // into containers nor removed.
                if ( NON_DRIVER_PARAMETERS.contains( key ) )
                {
                    continue; // not a driver library
                }
                // contains a dll in its config, 
                DLLContainer dllc = new DLLContainer( key );

                // which could have one ore more driver within
                String val = importedProps.get( key ).toString();
                // The pattern consumes the spaces after each comma and trim handles the rest, so "
                // drvA ,drvB" becomes "drvA" and "drvB"; an empty value still yields one driver
                // with an empty name.
                String[] split = val.split( ",\\s*" ); // comma separated
                for( int s = 0; s < split.length; s++ )
                {
                    dllc.registerDriver( new DLLDriver( split[s].trim() ) );
                }

                // Registered before the key is removed, so the container outlives its property.
                registerDllContainer( dllc );

                newconfig.put( key, null ); // remove the dll part
            }
        }

        // checkForDriver, and with it the dialog, only runs when at least one container has been
        // collected, counting containers left from earlier calls on this instance.
        if( this.dllcontainer.size() > 0 )
        {
            checkForDriver( newconfig );
        }
    }

    /**
     * @param newconfig
     */
    private void checkForDriver( Configuration newconfig )
    {

        Properties importedProps = newconfig.getProperties();
        /*
         * validate the drivers
         */
        for( DLLContainer nextDLLContainer : this.dllcontainer )
        {

            // check for a matching exported configuration
            for( DLLDriver dllDriver : nextDLLContainer.getDrivers() )
            {
                String drivername = dllDriver.getName();

                for( Object elem : importedProps.keySet() )
                {
                    String keyName = elem.toString();
                    // The trailing dot keeps drivers with a shared name prefix apart: driver
                    // "drvA" claims "drvA.url" but not "drvAB.url".
                    if( keyName.startsWith( drivername + "." ) )
                    {
                        String value = importedProps.getProperty( keyName );
                        // The full key including the driver prefix is stored, which
                        // createDataSources later matches against the driver name plus a suffix.
                        dllDriver.registerProperty( keyName, value );

                        newconfig.put( keyName, null ); // remove the property, keep the config clean
                    }
                }
            }
        }

        /*
         * show the table of dll/driver
         */
        if( !this.silent )
        {
            // Opens the modal driver dialog on the calling thread; when reached through run, the
            // progress dialog stays open until this dialog is closed.
            showDriverGui();
        }
    }

    /**
     * @param dllc
     */
    private void registerDllContainer( DLLContainer dllc )
    {
        // contains relies on equals, which DLLContainer does not override, so only the very same
        // container object is skipped and two keys always give two entries.
        if( !this.dllcontainer.contains( dllc ) )
        {
            this.dllcontainer.add( dllc );
        }
    }

    /**
     * Shows the dialog for choosing the drivers and scopes of the data sources to create.
     */
    private void showDriverGui()
    {
        // Owner is chosen the same way as for the progress dialog.
        if( this.parent instanceof JFrame )
        {
            this.dialog = new JDialog( (JFrame)this.parent );
        }
        if( this.parent instanceof JDialog )
        {
            this.dialog = new JDialog( (JDialog)this.parent );
        }

        if( this.dialog == null )
        {
            this.dialog = new JDialog();
        }

        // Modal, so setVisible at the end blocks the calling thread until the dialog is closed or
        // disposed by the button handlers.
        this.dialog.setModal( true );
        this.dialog.setTitle( MsgAdmin.getInstance().getMsg( "config" + this.labelprefix + ".datasources.title" ) );

        JComponent jc = (JComponent)this.dialog.getContentPane();
        jc.setLayout( new BorderLayout() );

        /*
         * create top Banner
         */
        InetTitlePanel toplabel = new InetTitlePanel();
        toplabel.setTitle( MsgAdmin.getInstance().getMsg( "config" + this.labelprefix + ".datasources.title" ) );
        toplabel.setDescription( MsgAdmin.getInstance()
                .getMsg( "config" + this.labelprefix + ".datasources.subtitle" ) );
        toplabel.setIcon( ConfigurationImporter.getIcon( "import1_32.png" ) );
        jc.add( toplabel, BorderLayout.NORTH );

        /*
         * add a panel for the buttons (Ok and Cancel)
         */

        JPanel buttonPanel = new JPanel();
        buttonPanel.setBorder( LaF.getBorder( 1 ) );
        buttonPanel.setLayout( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );
        JButton ok = new JButton( MsgAdmin.getInstance().getMsg( "accept" ) );
        // Button and menu item names are the keys actionPerformed dispatches on, so they must stay
        // in step with it.
        ok.setName( "ok" );
        ok.addActionListener( this );
        buttonPanel.add( ok );
        JButton cancel = new JButton( MsgAdmin.getInstance().getMsg( "cancel" ) );
        cancel.setName( "cancel" );
        cancel.addActionListener( this );
        buttonPanel.add( cancel );
        jc.add( buttonPanel, BorderLayout.SOUTH );

        /*
         * table in the upper part
         */
        this.dsitm = initTableModel();
        // PopupTable shows the popup menu built below on a popup trigger.
        this.table = new PopupTable( this.dsitm );
        this.dsitm.setTable( this.table );

        this.table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        // Single selection matches the settings panel, which shows the driver of exactly one row.
        this.table.getSelectionModel().addListSelectionListener( new SelectionListener( this.table ) );
        this.table.setColumnSelectionAllowed( false );

        ((TableSorter)this.table.getModel()).setSortingStatus( 0, 1 );

        this.popup = new JPopupMenu();

        // The popup labels always use the configimport message keys, unlike the dialog texts,
        // which follow labelprefix.
        JMenu driverpop = new JMenu( MsgAdmin.getInstance().getMsg( "configimport.datasources.driver" ) );

        JMenuItem deselect = new JMenuItem( MsgAdmin.getInstance()
                .getMsg( "configimport.datasources.deselectAllDrivers" ) );
        deselect.setName( "deselect" );
        deselect.addActionListener( this );
        driverpop.add( deselect );
        JMenuItem firstonly = new JMenuItem( MsgAdmin.getInstance()
                .getMsg( "configimport.datasources.selectFirstDrivers" ) );
        firstonly.setName( "selectfirst" );
        firstonly.addActionListener( this );
        driverpop.add( firstonly );
        JMenuItem loadableonly = new JMenuItem( MsgAdmin.getInstance()
                .getMsg( "configimport.datasources.selectLoadableDrivers" ) );
        loadableonly.setName( "selectloadable" );
        loadableonly.addActionListener( this );
        driverpop.add( loadableonly );

        this.popup.add( driverpop );

        JMenu scopepop = new JMenu( MsgAdmin.getInstance().getMsg( "configimport.datasources.scope" ) );

        // The same writable scopes fill both the scope column's combo box and the popup's scope
        // menu, so both offer the same choices.
        DefaultComboBoxModel scopemodel = new DefaultComboBoxModel();

        JComboBox scopebox = new JComboBox( scopemodel );
        // Scope 1 is offered only when the data source manager reports it writable; scope 2 below
        // follows the same rule.
        if( DataSourceConfigurationManager.isWriteable( 1 ) )
        {
            scopemodel.addElement( new ScopeEntry( MsgAdmin.getInstance().getMsg( "config_select.system" ),
                                                   1 ) );
            JMenuItem systemscope = new JMenuItem( MsgAdmin.getInstance().getMsg( "config_select.system" ) );
            systemscope.setName( "scope_system" );
            systemscope.addActionListener( this );
            scopepop.add( systemscope );
        }

        if( DataSourceConfigurationManager.isWriteable( 2 ) )
        {
            // The user entry shows the user.name system property in parentheses after its label.
            scopemodel.addElement( new ScopeEntry( MsgAdmin.getInstance().getMsg( "config_select.user" ) + " ("
                                                       + System.getProperty( "user.name" ) + ")",
                                                   2 ) );
            JMenuItem userscope = new JMenuItem( MsgAdmin.getInstance().getMsg( "config_select.user" ) + " ("
                    + System.getProperty( "user.name" ) + ")" );

            userscope.setName( "scope_user" );
            userscope.addActionListener( this );
            scopepop.add( userscope );
        }

        this.popup.add( scopepop );

        // Identifiers are set so ComboBoxRenderer can tell the scope column, index 2, from the
        // driver column, index 1.
        TableColumn stc = this.table.getColumnModel().getColumn( 2 );
        stc.setIdentifier( "scope" );

        // ScopeComboBoxEditor copies the entries when constructed, so scopebox must be filled
        // before this line.
        stc.setCellEditor( new ScopeComboBoxEditor( scopebox ) );
        stc.setCellRenderer( new ComboBoxRenderer() );

        TableColumn dtc = this.table.getColumnModel().getColumn( 1 );
        dtc.setIdentifier( "driver" );

        // The driver editor builds its choices per row when editing starts.
        dtc.setCellEditor( new DriverComboBoxEditor() );
        dtc.setCellRenderer( new ComboBoxRenderer() );

        /*
         * put JSortedTable into a JScrollPane
         */
        JScrollPane sp = new JScrollPane( this.table );
        sp.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_ALWAYS );
        sp.setPreferredSize( new Dimension( 200, 400 ) );
        sp.setMinimumSize( new Dimension( 200, 300 ) );

        /*
         * add both to a JSplitPane and in the center panel
         */
        this.centerPanel = new JSplitPane( JSplitPane.VERTICAL_SPLIT );
        this.centerPanel.add( sp );
        this.centerPanel.setOneTouchExpandable( true );
        this.centerPanel.setBorder( new EmptyBorder( 10, 10, 10, 10 ) );

        this.settingssp = new JScrollPane();
        this.settingssp.setPreferredSize( new Dimension( 200, 140 ) );

        // Starts with the hint panel; this must follow the creation of centerPanel and settingssp,
        // both of which replaceSettingsPanel uses.
        replaceSettingsPanel( null );

        this.centerPanel.add( this.settingssp );

        jc.add( this.centerPanel, BorderLayout.CENTER );

        /*
         * show dialog
         */
        this.dialog.pack();
        this.dialog.setLocationRelativeTo( this.parent );
        // Blocks until the dialog goes away; if OK was confirmed, createDataSources has run by
        // then.
        this.dialog.setVisible( true );
    }

    /**
     * @param selectedDriver
     */
    private void replaceSettingsPanel( DLLDriver selectedDriver )
    {
        // A fresh panel replaces the old one on each selection change; null yields the hint text
        // instead of properties.
        this.settingpanel = new DriverSettingsPanel( selectedDriver );
        this.settingssp.setViewportView( this.settingpanel );
        // Validating lays out the new viewport content at once.
        this.centerPanel.validate();
    }

    /**
     * @param e
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        // Sources are told apart by type and then by the names given in showDriverGui.
        if( e.getSource() instanceof JButton )
        {
            JButton src = (JButton)e.getSource();

            if( src.getName().equals( "cancel" ) )
            {
                // Cancel creates no data sources, but the DLL and driver keys removed by the check
                // stay removed and are flushed afterwards.
                this.dialog.dispose();
            }

            if( src.getName().equals( "ok" ) )
            {
                // Existing data sources are found before anything is created, so one question
                // covers them all.
                String[] dupDS = getDuplicateDataSources();
                boolean create = true;

                if( dupDS.length > 0 )
                {
                    int overwrite = JOptionPane.NO_OPTION;
                    /*
                     * Show question to overwrite name
                     */
                    StringBuffer msg = new StringBuffer( "<html>" );

                    msg.append( MsgAdmin.getInstance().getMsg( "configimport.datasources.dsExists.msg" ) );

                    msg.append( "<br><br>" );

                    for( String elem : dupDS )
                    {
                        msg.append( elem );
                        msg.append( "<br>" );
                    }

                    overwrite = JOptionPane.showConfirmDialog( this.dialog,
                                                               msg,
                                                               MsgAdmin.getInstance().getMsg( "configimport.datasources.dsExists.title" ),
                                                               JOptionPane.YES_NO_OPTION );

                    // Only YES proceeds; NO or closing the box keeps the dialog open for further
                    // changes.
                    if( overwrite != JOptionPane.YES_OPTION )
                    {
                        create = false;
                    }
                }

                if( create )
                {
                    // The dialog is disposed first; createDataSources reads dsitm, which still
                    // holds the chosen values.
                    this.dialog.dispose();
                    createDataSources();
                }
            }

        }

        if( e.getSource() instanceof JMenuItem )
        {
            JMenuItem src = (JMenuItem)e.getSource();

            // The mode numbers 0, 1 and 2 correspond to the deselect, select-first and
            // select-loadable items.
            if( src.getName().equals( "deselect" ) )
            {
                this.dsitm.selectDrivers( 0 );
            }

            if( src.getName().equals( "selectfirst" ) )
            {
                this.dsitm.selectDrivers( 1 );
            }

            if( src.getName().equals( "selectloadable" ) )
            {
                this.dsitm.selectDrivers( 2 );
            }

            // selectScopes takes the same numbers the ScopeEntry values use: 1 for the system item
            // and 2 for the user item.
            if( src.getName().equals( "scope_system" ) )
            {
                this.dsitm.selectScopes( 1 );
            }

            if( src.getName().equals( "scope_user" ) )
            {
                this.dsitm.selectScopes( 2 );
            }

            if( src.getName().equals( "scope_temp" ) )
            {
                this.dsitm.selectScopes( 4 );
            }

        }
    }

    /**
     * @return the names of the selected data sources which already exist in their scope
     */
    private String[] getDuplicateDataSources()
    {
        ArrayList<String> allDupDS = new ArrayList<String>();

        // Walks the model rows, not the sorted view, so the result follows model order.
        for( int row = 0; row < this.dsitm.getRowCount(); row++ )
        {
            /*
             * iterator over all rows and columns
             */
            String conname = null;
            String dllcon = null;
            Integer scope = null;

            // Column 0 holds the data source name, 1 the chosen driver text and 2 the scope as an
            // Integer; further columns are ignored.
            for( int col = 0; col < this.dsitm.getColumnCount(); col++ )
            {
                Object val = this.dsitm.getValueAt( row, col );
                switch( col )
                {
                    case 0:
                        conname = val.toString();
                        break;
                    case 1:
                        dllcon = val.toString();
                        break;
                    case 2:
                        scope = (Integer)val;
                        break;
                    default:
                        break;
                }
            }

            // Rows missing any of the three values are skipped.
            if( conname != null && dllcon != null && scope != null )
            {
                /*
                 * validate the contents
                 */
                if( dllcon.equals( MsgAdmin.getInstance()
                        .getMsg( "config" + this.labelprefix + ".datasources.doNotImport" ) ) )
                {
                    /*
                     * don't create anything
                     */
                }
                else
                /*
                 * check for already existing datasources
                 */
                {
                    // A row counts as a duplicate only when a driver is chosen and a data source
                    // of that name already exists in the row's own scope; other scopes are not
                    // checked.
                    DataSourceConfiguration dsconfExists = DataSourceConfigurationManager.getDataSourceConfiguration( conname,
                                                                                                                      scope.intValue() );

                    if( dsconfExists != null )
                    {
                        allDupDS.add( conname );
                    }
                }

            }
        }

        return allDupDS.toArray( new String[allDupDS.size()] );
    }

    /**
     * @return the newly created table model
     */
    public DataSourceImportTableModel initTableModel()
    {
        // Assigns dsitm as a side effect, so a caller gets the same model the dialog reads; it is
        // built from the containers collected so far and the import scope.
        return (this.dsitm = new DataSourceImportTableModel( this.scope, this.dllcontainer, this.isImport ));
    }

    /**
     * Creates the data sources selected in the table.
     */
    public void createDataSources()
    {
        /*
         * create selected Datasources
         */
        for( int row = 0; row < this.dsitm.getRowCount(); row++ )
        {
            /*
             * iterator over all rows and columns
             */
            String conname = null;
            DLLContainer dllcon = null;
            String drivername = null;
            DLLDriver driver = null;
            Integer scope = null;

            // Unlike the duplicate check, the name and driver columns also fetch the row's
            // container and its selected DLLDriver object.
            for( int col = 0; col < this.dsitm.getColumnCount(); col++ )
            {
                Object val = this.dsitm.getValueAt( row, col );
                switch( col )
                {
                    case 0:
                        conname = val.toString();
                        dllcon = this.dsitm.getDLLContainerAt( row );
                        break;
                    case 1:
                        drivername = val.toString();
                        driver = this.dsitm.getSelectedDriver( row );
                        break;
                    case 2:
                        scope = (Integer)val;
                        break;
                    default:
                        break;
                }

            }

            // A row is created only when all five values are present.
            if( conname != null && dllcon != null && drivername != null && driver != null && scope != null )
            {
                /*
                 * validate the contents
                 */
                if( drivername.equals( MsgAdmin.getInstance()
                        .getMsg( "config" + this.labelprefix + ".datasources.doNotImport" ) ) )
                {
                    /*
                     * don't create anything
                     */
                }
                else
                /*
                 * create datasource
                 */
                {
                    // An existing data source of the same name in the target scope is removed
                    // first, so createDataSourceConfiguration can create it anew.
                    DataSourceConfiguration dsconfExists = DataSourceConfigurationManager.getDataSourceConfiguration( conname,
                                                                                                                      scope.intValue() );

                    if( dsconfExists != null )
                    {
                        /*
                         * remove it
                         */
                        DataSourceConfigurationManager.removeDatasourceConfiguration( conname, scope.intValue() );
                    }

                    DataSourceConfiguration dsconf = DataSourceConfigurationManager.createDataSourceConfiguration( conname,
                                                                                                                   scope.intValue() );

                    /*
                     * copy properties from the selected driver configuration
                     */
                    HashMap<String, String> driverprops = driver.getProps();
                    // Keys are full property names, e.g. for driver drvA the key "drvA.url"
                    // becomes the data source property "url"; keys with any unlisted suffix are
                    // dropped.
                    Set<String> keys = driverprops.keySet();
                    for( String key : keys )
                    {
                        String val = driverprops.get( key );

                        if( key.equals( drivername + "." + "driver" ) )
                        {
                            dsconf.addProperty( "driverClassName", val );
                        }
                        else if( key.equals( drivername + "." + "driverLibrary" ) )
                        {
                            dsconf.addProperty( "driverLibrary", val );
                        }
                        else if( key.equals( drivername + "." + "url" ) )
                        {
                            dsconf.addProperty( "url", val );
                        }
                        else if( key.equals( drivername + "." + "class" ) )
                        {
                            // The value "com.inet.report.DatabaseOdbc" is not copied, so such data
                            // sources get no databaseClassName property.
                            if( !val.trim().equals( "com.inet.report.DatabaseOdbc" ) )
                            {
                                dsconf.addProperty( "databaseClassName", val );
                            }
                        }
                        else if( key.equals( drivername + "." + "alias" ) )
                        {
                            dsconf.addProperty( "aliasToken", val );
                        }
                        else if( key.equals( drivername + "." + "supportsSQL92syntax" ) )
                        {
                            dsconf.addProperty( "supportsSQL92", val );
                        }
                        else if( key.equals( drivername + "." + "supportsParenthesiseInJoin" ) )
                        {
                            // Several suffixes are renamed on the way, e.g.
                            // supportsParenthesiseInJoin becomes supportsParenthesesForJoin and
                            // quoteLowerCase becomes quotesLowerCase.
                            dsconf.addProperty( "supportsParenthesesForJoin", val );
                        }
                        else if( key.equals( drivername + "." + "supportsWhere" ) )
                        {
                            dsconf.addProperty( "supportsWhere", val );
                        }
                        else if( key.equals( drivername + "." + "supportsOrderBy" ) )
                        {
                            dsconf.addProperty( "supportsOrderBy", val );
                        }
                        else if( key.equals( drivername + "." + "quoteLowerCase" ) )
                        {
                            dsconf.addProperty( "quotesLowerCase", val );
                        }
                        else if( key.equals( drivername + "." + "identifierQuoteString" ) )
                        {
                            dsconf.addProperty( "identifierQuoteString", val );
                        }
                        else if( key.equals( drivername + "." + "escapeEverything" ) )
                        {
                            dsconf.addProperty( "escapeEverything", val );
                        }
                        else if( key.equals( drivername + "." + "user" ) )
                        {
                            dsconf.addProperty( "user", val );
                        }
                        else if( key.equals( drivername + "." + "password" ) )
                        {
                            dsconf.addProperty( "password", val );
                        }
                        else if( key.equals( drivername + "." + "properties" ) )
                        {
                            // the properties are separated by '&'
                            val = val.replaceAll( "&", "\n" );

                            // Once each & has become a line break, Properties.load reads the pairs
                            // as separate entries: "a=1&b=2" gives a=1 and b=2.
                            ByteArrayInputStream bin = new ByteArrayInputStream( val.getBytes() );
                            Properties p = new Properties();
                            try
                            {
                                p.load( bin );
                            }
                            catch( IOException e1 )
                            {
                                // A load failure is only logged; the data source is still saved
                                // with whatever was read.
                                BaseUtils.printStackTrace( e1 );
                            }

                            dsconf.addProperties( p );
                        }
                    }
                    // Saved row by row in each row's scope, so rows handled before an exception
                    // stay saved.
                    DataSourceConfigurationManager.saveDataSourceConfiguration( dsconf, scope.intValue() );
                }
            }
        }
    }

    /**
     * Container for a DLL entry and the drivers listed in it
     */
    public static class DLLContainer
    {
        /**
         * The .dll key this container came from; toString returns it.
         */
        private String name;

        /**
         * Drivers in the order they appear in the key's value; getDrivers hands out this list
         * itself, so callers see later registrations.
         */
        private ArrayList<DLLDriver> drivers = new ArrayList<DLLDriver>();

        /**
         * *Constructor
         * 
         * @param name
         */
        public DLLContainer( String name )
        {
            this.name = name;
        }

        /**
         * @param d
         */
        public void registerDriver( DLLDriver d )
        {
            this.drivers.add( d );
        }

        /**
         * @return the drivers
         */
        public ArrayList<DLLDriver> getDrivers()
        {
            return this.drivers;
        }

        /**
         * @return the name
         */
        @Override
        public String toString()
        {
            return this.name;
        }
    }

    /**
     * Container for a single driver and its properties
     */
    public static class DLLDriver
    {
        private String name;

        /**
         * Full property keys such as "drvA.url" mapped to their values; HashMap keeps no insertion
         * order.
         */
        private HashMap<String, String> props = new HashMap<String, String>();

        /**
         * *Constructor
         * 
         * @param name
         */
        public DLLDriver( String name )
        {
            this.name = name;
        }

        /**
         * @return the name
         */
        public String getName()
        {
            return this.name;
        }

        /**
         * @param key
         * @param value
         */
        public void registerProperty( String key, String value )
        {
            this.props.put( key, value );
        }

        /**
         * @return the properties
         */
        public HashMap<String, String> getProps()
        {
            return this.props;
        }

        /**
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString()
        {
            return this.name;
        }

        /**
         * @param subpropkey
         * @return the value or null
         */
        public String getProperty( String subpropkey )
        {
            // Returns null for absent keys; the key must include the driver prefix, since that is
            // how registerProperty stores it.
            if( !this.props.containsKey( subpropkey ) )
            {
                return null;
            }

            return this.props.get( subpropkey );
        }

    }

    /**
     * Shows the properties of the driver in the selected row
     */
    public class SelectionListener implements ListSelectionListener
    {

        private JTable table;

        /**
         * *Constructor
         * 
         * @param table2
         */
        SelectionListener( JTable table2 )
        {
            this.table = table2;
        }

        /**
         * @param e
         * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
         */
        @Override
        public void valueChanged( ListSelectionEvent e )
        {
            //Ignore extra messages.
            if( e.getValueIsAdjusting() )
            {
                return;
            }

            // The selected row is passed unchanged to the table model's getSelectedDriver; -1,
            // meaning no selection, shows the hint panel instead.
            int selectRow = this.table.getSelectedRow();
            if( selectRow >= 0 )
            {
                DLLDriver selectedDriver = ConfigurationImportChecker.this.dsitm.getSelectedDriver( selectRow );
                replaceSettingsPanel( selectedDriver );
            }
            else
            {
                replaceSettingsPanel( null );
            }
        }
    }

    /**
     * GUI for the properties of a driver
     */
    private static class DriverSettingsPanel extends JPanel
    {

        private static final long serialVersionUID = 1L;

        /**
         * @param selectedDriver
         */
        public DriverSettingsPanel( DLLDriver selectedDriver )
        {
            // Two-column grid with property names in column 0 and values in column 1, filled
            // top-down with counter as the row index.
            super( new GridBagLayout() );

            setBorder( new EmptyBorder( 10, 10, 10, 10 ) );

            int counter = 0;

            HashMap<String, String> props = null;

            if( selectedDriver != null )
            {

                InetTitleLine titleline = new InetTitleLine( selectedDriver.getName() );

                // The title spans both columns in row 0 and moves all property rows one down.
                GridBagConstraints gbc = new GridBagConstraints( 0, counter, 2, 1, 1, 0, GridBagConstraints.NORTHWEST,
                                                                 GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ),
                                                                 0, 0 );
                add( titleline, gbc );
                counter++;
            }

            if( selectedDriver == null )
            {
                // Without a driver there is no title, so the hint takes row 0, placed in column 1.
                JLabel hint = new JLabel( MsgAdmin.getInstance()
                        .getMsg( "configimport.datasources.selectDriverForProperties" ) );
                hint.setEnabled( false );
                GridBagConstraints gbc = new GridBagConstraints();
                gbc.gridx = 1;
                gbc.gridy = counter;
                gbc.weightx = 1;
                gbc.anchor = GridBagConstraints.NORTHWEST;
                gbc.fill = GridBagConstraints.HORIZONTAL;

                add( hint, gbc );
                counter++;

            }
            else
            {
                props = selectedDriver.getProps();
                Set<String> allkeys = props.keySet();

                // One row per property, in HashMap iteration order rather than the order the
                // properties were registered.
                for( String key : allkeys )
                {
                    JLabel subname = new JLabel( key + ":" );
                    // Names get no horizontal weight and values get weight 1, so extra width goes
                    // to the values.
                    GridBagConstraints gbc = new GridBagConstraints( 0, counter, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                                                                     GridBagConstraints.HORIZONTAL,
                                                                     new Insets( 10, 0, 0, 10 ), 0, 0 );
                    add( subname, gbc );
                    JLabel subvalue = new JLabel( props.get( key ) );
                    GridBagConstraints gbc1 = new GridBagConstraints( 1, counter, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
                                                                      GridBagConstraints.HORIZONTAL,
                                                                      new Insets( 10, 0, 0, 0 ), 0, 0 );
                    add( subvalue, gbc1 );
                    counter++;
                }
            }

            JPanel bottom = new JPanel();
            // The empty filler takes all vertical weight in the last row, keeping the rows above
            // packed at the top.
            GridBagConstraints gbc = new GridBagConstraints( 1, counter, 1, 1, 1.0d, 1.0d, GridBagConstraints.NORTHWEST,
                                                             GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ),
                                                             0, 0 );
            add( bottom, gbc );
        }
    }

    /**
     * Adds a popup menu to the table
     */
    private class PopupTable extends JSortedTable
    {

        private static final long serialVersionUID = 1L;

        /**
         * @param tm
         */
        public PopupTable( TableModel tm )
        {
            super( tm );
        }

        /**
         * @param event
         * @see javax.swing.JTable#processMouseEvent(java.awt.event.MouseEvent)
         */
        @Override
        protected void processMouseEvent( MouseEvent event )
        {
            // Popup triggers are not passed on, so they show the menu without the table's own
            // mouse handling, e.g. without changing the selection.
            if( event.isPopupTrigger() )
            {
                // The menu opens at the mouse position within the component that received the
                // event.
                ConfigurationImportChecker.this.popup.show( (JComponent)event.getSource(),
                                                            event.getX(),
                                                            event.getY() );
            }
            else
            {
                super.processMouseEvent( event );
            }
        }
    }

    /**
     * Cell editor for choosing the driver of a data source
     */
    private class DriverComboBoxEditor extends AbstractCellEditor implements TableCellEditor, ItemListener
    {

        private static final long serialVersionUID = 1L;

        private JComboBox cmb;

        public DriverComboBoxEditor()
        {
            /*
             * do nothing
             */
        }

        /**
         * @param table
         * @param value
         * @param isSelected
         * @param row
         * @param column
         * @return the combo box
         * @see javax.swing.table.TableCellEditor#getTableCellEditorComponent(javax.swing.JTable,
         *      java.lang.Object, boolean, int, int)
         */
        @Override
        public Component getTableCellEditorComponent( JTable table, Object value, boolean isSelected, int row,
                                                      int column )
        {
            // A new combo box is built for each edit, since each row has its own driver list.
            this.cmb = new JComboBox();
            this.cmb.addItemListener( this );
            // The table is sorted, get the modelIndex
            int modelIndex = ((TableSorter)table.getModel()).modelIndex( row );

            ArrayList<DLLDriver> dataSourceDrivers = ConfigurationImportChecker.this.dsitm.getDLLContainerAt( modelIndex )
                    .getDrivers();

            // The do-not-import text is always the first choice; createDataSources and the
            // duplicate check skip rows showing it.
            this.cmb.addItem( MsgAdmin.getInstance()
                    .getMsg( "config" + ConfigurationImportChecker.this.labelprefix
                             + ".datasources.doNotImport" ) );
            for( int i = 0; i < dataSourceDrivers.size(); i++ )
            {
                this.cmb.addItem( dataSourceDrivers.get( i ).toString() );
            }
            // Selects the current cell text, which matches an item when it is one of this row's
            // driver names or the do-not-import text.
            this.cmb.setSelectedItem( value );
            if( isSelected )
            {
                this.cmb.setForeground( table.getSelectionForeground() );
                this.cmb.setBackground( table.getSelectionBackground() );
            }
            else
            {
                this.cmb.setForeground( table.getForeground() );
                this.cmb.setBackground( table.getBackground() );
            }

            return this.cmb;
        }

        /**
         * @return the selected item
         * @see javax.swing.CellEditor#getCellEditorValue()
         */
        @Override
        public Object getCellEditorValue()
        {
            return this.cmb.getSelectedItem();
        }

        /**
         * @param event
         * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
         */
        @Override
        public void itemStateChanged( ItemEvent event )
        {
            // Any selection change ends editing at once, so the new driver is committed without
            // leaving the cell.
            fireEditingStopped();
        }
    }

    /**
     * Renderer for the JComboBox cells
     */
    private static class ComboBoxRenderer extends JComboBox implements TableCellRenderer
    {
        private static final long serialVersionUID = 1L;

        public ComboBoxRenderer()
        {
            setUI( new BasicComboBoxUI() );
            setOpaque( false ); // must be transparent, otherwise the colorization of the cell
            // will not be displayed
        }

        /**
         * @param table
         * @param value
         * @param isSelected
         * @param hasFocus
         * @param row
         * @param column
         * @return this renderer
         * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable,
         *      java.lang.Object, boolean, boolean, int, int)
         */
        @Override
        public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected,
                                                        boolean hasFocus, int row, int column )
        {
            if( isSelected )
            {
                setBackground( table.getSelectionBackground() );
                setForeground( table.getSelectionForeground() );
            }
            else
            {
                setBackground( table.getBackground() );
                setForeground( table.getForeground() );
            }

            // One renderer instance serves all cells, so its items are cleared and refilled with
            // just the current value on every call.
            removeAllItems();

            Object identifier = table.getColumnModel().getColumn( column ).getIdentifier();

            if( identifier.equals( "scope" ) )
            {
                // Scope cells hold Integer numbers, shown through the name ScopeEntry gives for
                // that number.
                addItem( ScopeEntry.getNameForNumber( (Integer)value ) );
            }

            if( identifier.equals( "driver" ) )
            {
                // Driver cells show the text of their value directly.
                addItem( value.toString() );
            }

            return this;
        }

    }

    /**
     * Cell editor for a JComboBox with the scopes contained in the JTable
     */
    private static class ScopeComboBoxEditor extends AbstractCellEditor implements TableCellEditor, ItemListener
    {

        private static final long serialVersionUID = 1L;

        private JComboBox cmb;

        private ScopeEntry[] entries;

        /**
         * @param confentries
         */
        public ScopeComboBoxEditor( JComboBox confentries )
        {
            // The entries are copied once, so scopes added to the source combo box later do not
            // appear in this editor.
            this.entries = new ScopeEntry[confentries.getItemCount()];
            for( int i = 0; i < confentries.getItemCount(); i++ )
            {
                this.entries[i] = (ScopeEntry)confentries.getItemAt( i );
            }
        }

        /**
         * @param table
         * @param value
         * @param isSelected
         * @param row
         * @param column
         * @return the combo box
         * @see javax.swing.table.TableCellEditor#getTableCellEditorComponent(javax.swing.JTable,
         *      java.lang.Object, boolean, int, int)
         */
        @Override
        public Component getTableCellEditorComponent( JTable table, Object value, boolean isSelected, int row,
                                                      int column )
        {
            this.cmb = new JComboBox( this.entries );
            this.cmb.addItemListener( this );
            // The cell's Integer is turned into the matching entry so the box opens on the current
            // scope.
            this.cmb.setSelectedItem( ScopeEntry.getScopeEntryForNumber( (Integer)value ) );
            return this.cmb;
        }

        /**
         * @return the selected item
         * @see javax.swing.CellEditor#getCellEditorValue()
         */
        @Override
        public Object getCellEditorValue()
        {
            // Returns the ScopeEntry object itself, not the scope number that the cells hold.
            return this.cmb.getSelectedItem();
        }

        /**
         * @param event
         * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
         */
        @Override
        public void itemStateChanged( ItemEvent event )
        {
            // As with the driver editor, any selection change commits the chosen scope at once.
            fireEditingStopped();
        }
    }

    /**
     * Keys ending with ".dll" which are not driver libraries.
     */
    private static final List<String> NON_DRIVER_PARAMETERS = new ArrayList<>();
    /**
     * Filled once when the class is initialized, before any instance can call checkForDLLs.
     */
    static
    {
        NON_DRIVER_PARAMETERS.add( ConfigKey.ALLOW_PARAM_DLL.getKey() );
    }
}
