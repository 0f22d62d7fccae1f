/*
 * Edits one data source configuration in a modal Swing dialog when no driver-specific style sheet
 * matches it. The static execute method hands the work to CustomizedDataSourceDialog if a style
 * sheet is found. Otherwise it builds this dialog, blocks while it is shown, and returns the
 * stored configuration only if a save happened. Each constructor calls init, which copies the
 * configuration into the form (initDialogFields) before building the layout and listeners
 * (initGui). The fixed connection values get their own fields. The other properties fill a
 * two-column table whose last row is a placeholder used to add rows. OK checks the input, removes
 * the stored entry and recreates it from the form. Check connection writes the form to a temporary
 * configuration, validates it and removes it again.
 */
package com.inet.report.config.datasource.swing;

import com.inet.classloader.LoaderUtils;
import com.inet.lib.swing.JSortedTable;
import com.inet.lib.swing.LaF;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.widget.DriverStyleSheet;
import com.inet.report.config.datasource.widget.DriverStyleSheetFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

/**
 * Default edit a database configuration without database specific style sheet.
 *
 */
public class DefaultDataSourceDialog extends JDialog {

    /**
     * Looks up the localized texts for labels, buttons, titles and the info and error messages
     * used throughout the dialog.
     */
    private DialogUtils dialogMsg = DialogUtils.getInstance(Locale.getDefault());
    private JTextField txtConfigurationName = new JTextField();
    private JTextField txtDriverName = new JTextField();
    private JTextField txtDatabaseName = new JTextField();
    private JTextField txtDriverLibrary = new JTextField();
    private JTextField txtUrl = new JTextField();
    private JTextField txtUser = new JTextField();
    private JPasswordField txtPassword = new JPasswordField();
    private JCheckBox chkSavePassword = new JCheckBox();
    private JTextField txtCatalog = new JTextField();
    /**
     * Shared table model: initDialogFields fills it, setConfigurationData reads it back, and the
     * delete action and mouse handler add and remove its rows.
     */
    private PropertiesTableModel tm = new PropertiesTableModel();
    private PropertiesTable tblDriverProperties = new PropertiesTable(tm);
    /**
     * Captured in init and used by the Tab and Shift+Tab actions to move focus out of the
     * properties table.
     */
    private KeyboardFocusManager keyboardFocusManager;
    private JButton btnOk = new JButton(dialogMsg.getMsg("ok"));
    private JButton btnCancel = new JButton(dialogMsg.getMsg("cancel"));
    private JButton btnHelp = new JButton(dialogMsg.getMsg("help"));
    private JButton btnCheckConnection = new JButton(dialogMsg.getMsg("dsc.checkConnection"));
    private JButton btnSearchLibrary = new JButton("...");
    /**
     * Starts as the configuration passed to execute; ok() replaces it with a newly created entry,
     * and execute returns that entry when changed is true.
     */
    private DataSourceConfiguration currentConfiguration;
    /**
     * Non-null only while a connection check is running; createTempConfiguration sets it and
     * removeTempConfiguration clears it.
     */
    private DataSourceConfiguration tempConfiguration;
    /**
     * Set to true only by save(), so cancel, Escape, closing the window or a failed OK all make
     * execute return null.
     */
    private boolean changed = false;
    private LocalBehaviour localBehaviour;
    private int preferenceScope; // the location where the changed datasource configuration should be stored
    /**
     * Controls whether OK is enabled and whether the title gets the read-only suffix; the fields
     * themselves stay editable.
     */
    private boolean isWritable;

    /**
     * Maps a driver class name to the URL prefix that is filled in when the URL field is empty and
     * the driver name is not; unknown drivers fall back to an empty string.
     */
    private static Properties driverUrlMap = new Properties();

    static {
        // map JdbcDriverClasses to Jdbc driver prefixes
        driverUrlMap.put("com.inet.tds.TdsDriver", "jdbc:inetdae7:");
        driverUrlMap.put("com.inet.ora.OraDriver", "jdbc:inetora:");
        driverUrlMap.put("com.inet.syb.SybDriver", "jdbc:inetsyb:");
        driverUrlMap.put("com.inet.drda.DRDADriver", "jdbc:inetdb2:");
        driverUrlMap.put("com.sunopsis.jdbc.driver.xml.SnpsXmlDriver", "jdbc:snps:xml");
        driverUrlMap.put("sun.jdbc.odbc.JdbcOdbcDriver", "jdbc:odbc:");
        driverUrlMap.put("oracle.jdbc.driver.OracleDriver", "jdbc:oracle:thin:@");
        driverUrlMap.put("com.inet.csv.CsvDriver", "jdbc:csv:");
        driverUrlMap.put("com.merant.datadirect.jdbc.informix.InformixDriver", "jdbc:informix-sqli:");
        driverUrlMap.put("com.informix.jdbc.IfxDriver", "jdbc:informix-sqli:");
        driverUrlMap.put("org.postgresql.Driver", "jdbc:postgresql:");
        driverUrlMap.put("com.ibm.db2.jcc.DB2Driver", "db2j:net:");
        driverUrlMap.put("com.microsoft.jdbc.sqlserver.SQLServerDriver", "jdbc:microsoft:sqlserver:");
    }


    /**
     * Create the dialog.
     *
     * @param owner The owner of the dialog.
     * @param dc DataSourceConfiguration to display
     * @param preferenceScope location where the result should be stored
     * @param isWritable true if the datasource can be edited
     */
    private DefaultDataSourceDialog( Frame owner, DataSourceConfiguration dc, int preferenceScope, boolean isWritable ) {
        // Modal, so the setVisible(true) call in execute blocks until the dialog is disposed.
        super( owner, true );
        init( dc, preferenceScope, isWritable );
    }

    /**
     * Create the dialog.
     *
     * @param owner The owner of the dialog.
     * @param dc DataSourceConfiguration to display
     * @param preferenceScope location where the result should be stored
     * @param isWritable true if the datasource can be edited
     */
    private DefaultDataSourceDialog( Dialog owner, DataSourceConfiguration dc, int preferenceScope, boolean isWritable ) {
        super( owner, true );
        init( dc, preferenceScope, isWritable );
    }

    /**
     * Stores the arguments before the two init calls because initDialogFields reads
     * currentConfiguration and initGui reads isWritable.
     */
    private void init( DataSourceConfiguration dc, int preferenceScope, boolean isWritable ) {
        this.preferenceScope = preferenceScope;
        this.currentConfiguration = dc;
        this.isWritable = isWritable;
        this.localBehaviour = new LocalBehaviour();
        keyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();

        initDialogFields();
        initGui();
    }

    /**
     * Open a dialog to edit the DataSourceConfiguration with the default Report Engine style.<br>
     * The DialogResult is not the given DataSourceConfiguration but a copy.
     *
     * @param parent The parent of the dialog
     * @param dc The DataSourceConfiguration to edit
     * @param preferenceScope the location where the result should be stored
     * @param isWritable true if the datasource can be edited
     * @return the changed DataSourceConfiguration or null
     */
    public static DataSourceConfiguration execute( Window parent, DataSourceConfiguration dc, int preferenceScope,
            boolean isWritable ) {
        // A configuration that has a matching driver style sheet is edited entirely by
        // CustomizedDataSourceDialog, and its result is returned unchanged.
        DriverStyleSheet driverStylesheet = DriverStyleSheetFactory.getInstance( Locale.getDefault() )
                .getDriverStylesheetByDataSourceConfiguration( dc );
        if( driverStylesheet != null ) {
            return CustomizedDataSourceDialog.execute( parent, dc, preferenceScope, driverStylesheet,
                    isWritable );
        }

        DefaultDataSourceDialog dialog;
        // Chooses the constructor by owner type so the modal dialog is attached to its parent
        // window.
        if( parent instanceof Dialog ) {
            dialog = new DefaultDataSourceDialog( (Dialog)parent, dc, preferenceScope, isWritable );
        } else {
            dialog = new DefaultDataSourceDialog( (Frame)parent, dc, preferenceScope, isWritable );
        }
        // pack sizes the window from the preferred sizes, including the fixed size of the data
        // panel, before it is shown.
        dialog.pack();
        dialog.validate();
        dialog.setVisible( true );
        // Reached only after the modal dialog is disposed; the changed flag tells a saved OK apart
        // from any other way of closing.
        if( dialog.changed ) {
            return dialog.currentConfiguration;
        }
        return null;
    }

    private void initDialogFields() {
        // The document is installed before setText so the initial name is inserted into the new
        // document and not into the one it replaces.
        txtConfigurationName.setDocument( new DataSourceNameDocument( 80 ) );
        txtConfigurationName.setText( currentConfiguration.getConfigurationName() );
        txtDatabaseName.setText( currentConfiguration.getProperty( "databaseClassName" ) );
        txtDriverLibrary.setText( currentConfiguration.getProperty( "driverLibrary" ) );
        String driverClassName = currentConfiguration.getProperty( "driverClassName" );
        txtDriverName.setText( driverClassName );
        // Example: a driver class that is a key of driverUrlMap and an empty stored URL give its
        // prefix as the start value; a filled URL is kept as it is.
        String url = currentConfiguration.getProperty( "url" );
        if( url.length() == 0 && driverClassName.length() > 0 ) {
            url = driverUrlMap.getProperty( driverClassName, "" );
        }
        txtUrl.setText( url );
        txtUser.setText( currentConfiguration.getProperty( "user" ) );
        txtPassword.setText( currentConfiguration.getProperty( "password" ) );
        chkSavePassword.setText( dialogMsg.getMsg( "savingpassword" ) );
        chkSavePassword.setSelected( currentConfiguration.isSavePassword() );
        txtCatalog.setText( currentConfiguration.getCatalog() );

        // The keys shown in their own fields are removed here so the table lists only the
        // remaining driver properties.
        Properties prop = currentConfiguration.getProperties();
        prop.remove( "databaseClassName" );
        prop.remove( "driverClassName" );
        prop.remove( "driverLibrary" );
        prop.remove( "password" );
        prop.remove( "savePassword" );
        prop.remove( "url" );
        prop.remove( "user" );
        prop.remove( "catalog" );
        tm.setProperties( prop );
        // PropertiesTable.getCellEditor picks the default editor by the class of the cell value,
        // so this editor serves every cell that holds a Boolean.
        tblDriverProperties.setDefaultEditor( Boolean.class, new BooleanPropertyEditor() );
        tblDriverProperties.setDefaultRenderer( Object.class, new MyDefaultTableCellRenderer() );
    }

    /**
     * Builds the layout of the dialog and registers the listeners.
     */
    private void initGui() {
        Container container = getContentPane();
        container.setLayout( new BorderLayout() );
        String title = dialogMsg.getMsg( "dds.title" );
        // Read-only configurations get the localized read-only word in parentheses after the
        // title.
        if( !isWritable ) {
            title += " (" + dialogMsg.getMsg( "readonly" ) + ")";
        }
        setTitle( title );
        JPanel pContent = new JPanel( new BorderLayout() );

        JLabel lblConfigurationName = new JLabel( dialogMsg.getMsg( "dsc.config_name" ) );
        JLabel lblDriverName = new JLabel( dialogMsg.getMsg( "dsc.driver_name" ) );
        JLabel lblDatabaseName = new JLabel( dialogMsg.getMsg( "dsc.database_name" ) );
        JLabel lblDriverLibrary = new JLabel( dialogMsg.getMsg( "dsc.driver_library" ) );
        JLabel lblUrl = new JLabel( dialogMsg.getMsg( "dsc.url" ) );
        JLabel lblUser = new JLabel( dialogMsg.getMsg( "user" ) );
        JLabel lblPassword = new JLabel( dialogMsg.getMsg( "password" ) );
        JLabel lblCatalog = new JLabel( dialogMsg.getMsg( "catalog" ) );

        pContent.add(
                LaF.createNorthPanel( dialogMsg.getMsg( "dds.subtitle" ), dialogMsg.getMsg( "dds.description" ),
                        dialogMsg.getIcon( "defaultDriver.png" ) ), BorderLayout.NORTH );

        JPanel pData = new JPanel( new GridBagLayout() );
        // Fixed preferred size of the form; pack in execute uses it to size the whole dialog.
        pData.setPreferredSize( new Dimension( 460, 480 ) );

        // Labels get left and right margins, while fields get no left margin so that they sit next
        // to their labels.
        Insets insLabel = new Insets( 10, 10, 0, 10 );
        Insets insField = new Insets( 10, 0, 0, 10 );
        // Column 0 holds labels and columns 1 to 2 hold fields, rows 1 to 9; only the fields take
        // extra width because of their weightx of 1.0.
        pData.add( lblConfigurationName, new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, insLabel, 0, 0 ) );
        pData.add( txtConfigurationName, new GridBagConstraints( 1, 1, 2, 1, 1.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, insField, 0, 0 ) );

        pData.add( lblDriverName, new GridBagConstraints( 0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, insLabel, 0, 0 ) );
        pData.add( txtDriverName, new GridBagConstraints( 1, 2, 2, 1, 1.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, insField, 0, 0 ) );

        pData.add( lblDatabaseName, new GridBagConstraints( 0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, insLabel, 0, 0 ) );
        pData.add( txtDatabaseName, new GridBagConstraints( 1, 3, 2, 1, 1.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, insField, 0, 0 ) );

        pData.add( lblDriverLibrary, new GridBagConstraints( 0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, insLabel, 0, 0 ) );
        // In row 4 the library field takes only column 1, with no right inset, so the browse
        // button in column 2 sits directly beside it.
        pData.add( txtDriverLibrary, new GridBagConstraints( 1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 0 ), 0, 0 ) );
        pData.add( btnSearchLibrary, new GridBagConstraints( 2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, insField, 0, 0 ) );

        pData.add( lblUrl, new GridBagConstraints( 0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, insLabel, 0, 0 ) );
        pData.add( txtUrl, new GridBagConstraints( 1, 5, 2, 1, 1.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, insField, 0, 0 ) );

        pData.add( lblUser, new GridBagConstraints( 0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, insLabel, 0, 0 ) );
        pData.add( txtUser, new GridBagConstraints( 1, 6, 2, 1, 1.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, insField, 0, 0 ) );

        pData.add( lblPassword, new GridBagConstraints( 0, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, insLabel, 0, 0 ) );
        pData.add( txtPassword, new GridBagConstraints( 1, 7, 2, 1, 1.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, insField, 0, 0 ) );

        // The save-password checkbox has no label and is aligned under the password field in row
        // 8.
        pData.add( chkSavePassword, new GridBagConstraints( 1, 8, 2, 1, 1.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, insField, 0, 0 ) );

        pData.add( lblCatalog, new GridBagConstraints( 0, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, insLabel, 0, 0 ) );
        pData.add( txtCatalog, new GridBagConstraints( 1, 9, 2, 1, 1.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, insField, 0, 0 ) );

        JScrollPane spDriverProperties = new JScrollPane( tblDriverProperties );
        spDriverProperties.getViewport().setBackground( tblDriverProperties.getBackground() );
        // The properties table spans all three columns and is the only cell with weighty, so it
        // takes all extra height when the dialog is resized.
        pData.add( spDriverProperties, new GridBagConstraints( 0, 10, 3, 1, 1.0, 1.0, GridBagConstraints.EAST,
                GridBagConstraints.BOTH, new Insets( 10, 10, 0, 10 ), 0, 0 ) );

        pContent.add( pData, BorderLayout.CENTER );

        JPanel pButtons = new JPanel(); // southpanel
        pButtons.setLayout( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );
        pButtons.setBorder( LaF.getBorder( 1 ) );
        pButtons.add( btnCheckConnection );
        btnCheckConnection.setName( "btnCheckConnection" );
        pButtons.add( btnOk );
        btnOk.setName( "inet.lib.ok" );
        pButtons.add( btnCancel );
        btnCancel.setName( "inet.lib.cancel" );
        pButtons.add( btnHelp );
        pContent.add( pButtons, BorderLayout.SOUTH );

        container.add( pContent, BorderLayout.CENTER );

        // add listeners
        btnOk.addActionListener( localBehaviour );
        // One LocalBehaviour instance handles every button and tells them apart by event source.
        btnCancel.addActionListener( localBehaviour );
        btnHelp.addActionListener( localBehaviour );
        btnSearchLibrary.addActionListener( localBehaviour );
        btnCheckConnection.addActionListener( localBehaviour );

        // Double-clicking the placeholder row adds a new property row; see
        // LocalBehaviour.mouseClicked.
        tblDriverProperties.addMouseListener( localBehaviour );
        InputMap inputMap = tblDriverProperties.getInputMap( JComponent.WHEN_FOCUSED );
        // Rebinds Tab, which a table would otherwise use to move between cells, so it moves focus
        // to the next component of the dialog.
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_TAB, 0 ), "tab" );
        tblDriverProperties.getActionMap().put( "tab", new AbstractAction() {

            public void actionPerformed( ActionEvent e ) {
                keyboardFocusManager.focusNextComponent( tblDriverProperties );
            }
        } );
        // Shift+Tab moves focus to the previous component in the same way.
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_TAB, InputEvent.SHIFT_MASK ), "tab_shift" );
        tblDriverProperties.getActionMap().put( "tab_shift", new AbstractAction() {

            public void actionPerformed( ActionEvent e ) {
                keyboardFocusManager.focusPreviousComponent( tblDriverProperties );
            }
        } );
        // Delete removes the selected rows, except the last row and rows whose name is in the
        // protected list built below.
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0 ), "del" );
        tblDriverProperties.getActionMap().put( "del", new AbstractAction() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed( ActionEvent e ) {
                if( tblDriverProperties.getSelectedRowCount() == 0 ) {
                    return;  // no row selected
                }
                int[] rows = tblDriverProperties.getSelectedRows();
                int nrOfRowsInTable = tblDriverProperties.getRowCount();
                // Collects every property key of currentConfiguration and then takes out the
                // driver-specific ones; a row whose name is still in the list is not deleted.
                // Example: keys {host, foo} with driver-specific {host} give the list {foo}.
                List<String> lowlovedProperties = new ArrayList<String>();
                for( Iterator<Object> _ite = currentConfiguration.getProperties().keySet().iterator(); _ite.hasNext(); ) {
                    lowlovedProperties.add( _ite.next().toString() );
                }
                String[] tmp = currentConfiguration.getDriverSpecificProperties();
                for( String t : tmp ) {
                    lowlovedProperties.remove( t );
                }
                // Sorting ascending and removing from the highest index down keeps the indices
                // still to be removed valid. Example: for rows {5, 2}, row 5 is removed first, so
                // row 2 still points at the same row.
                Arrays.sort( rows );
                for( int i = rows.length - 1; i >= 0; i-- ) {
                    // A row is removed only if it is not the last row and its name is not in the
                    // list.
                    if( rows[i] < nrOfRowsInTable - 1 && !lowlovedProperties.contains( tm
                            .getValueAt( rows[i], 0 ).toString() ) ) {
                        tm.removeRow( rows[i] );
                    }
                }
            }
        } );
        // Escape anywhere inside the content panel disposes the dialog without saving, so execute
        // returns null.
        pContent.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT )
                .put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), "escape" );
        pContent.getActionMap().put( "escape", new AbstractAction() {

            public void actionPerformed( ActionEvent e ) {
                DefaultDataSourceDialog.this.dispose();
            }
        } );

        // Keeps the check-connection button enabled only while the driver name or the database
        // name field has non-blank text.
        DocumentListener documentListener = new DocumentListener() {

            public void changedUpdate( DocumentEvent e ) {
                checkContent();
            }

            public void insertUpdate( DocumentEvent e ) {
                checkContent();
            }

            public void removeUpdate( DocumentEvent e ) {
                checkContent();
            }

            /**
             * Enable the check connection button only if a driver name or a database name is set
             */
            private void checkContent() {
                boolean enabled = txtDriverName.getText().trim().length() > 0 ||
                        txtDatabaseName.getText().trim().length() > 0;
                btnCheckConnection.setEnabled( enabled );
            }
        };
        txtDriverName.getDocument().addDocumentListener( documentListener );
        txtDatabaseName.getDocument().addDocumentListener( documentListener );
        // Called once with a null event, which checkContent ignores, to set the button state for
        // the loaded values.
        documentListener.changedUpdate( null ); // set the initial state of the button

        // In read-only mode OK is disabled, so save() cannot be reached and execute returns null.
        btnOk.setEnabled( isWritable );

        getRootPane().setDefaultButton( btnOk );

        // Closing the window disposes it like Cancel does, leaving changed false.
        setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
        LaF.center( this );
    }

    /**
     * Runs its checks in order; each failed check shows a message and returns, so the dialog stays
     * open for correction.
     */
    private void ok() {
        try {
            String name = txtConfigurationName.getText();
            if( name.length() == 0 ) {
                dialogMsg.showInfo( this, "dsc.enterConfigName" );
                return;
            }

            // check databaseName is instance of DataFactory
            String databaseName = txtDatabaseName.getText();
            // A non-blank database class must extend DataFactory when it can be loaded; a class
            // that cannot be found is accepted without this check.
            if( ( databaseName != null ) && ( databaseName.trim().length() > 0 ) ) {
                try {
                    Class<?> database = LoaderUtils.classForName( databaseName );
                    Class<?> dataFactory = LoaderUtils.classForName( "com.inet.report.database.DataFactory" );
                    if( !dataFactory.isAssignableFrom( database ) ) {
                        dialogMsg.showInfo( this, "dsc.classIsNoDatabase" );
                        return;
                    }
                } catch( ClassNotFoundException cnfe ) {
                    // class not found, skip the check
                }
            }
            // A configuration without a name is treated as new: the name must not exist yet in
            // preferenceScope.
            if( ( currentConfiguration == null ) || ( currentConfiguration.getConfigurationName().length() == 0 ) ) {
                if( DataSourceConfigurationManager.exists( name, preferenceScope ) ) {
                    dialogMsg.showInfo( this, "dsc.configNameAlreadyExists" );
                    txtConfigurationName.requestFocus();
                    return;
                }
                currentConfiguration = DataSourceConfigurationManager.createDataSourceConfiguration( name, preferenceScope );
                save();
            } else {
                // An existing configuration may keep its own name; only a change to a name that is
                // already taken is rejected.
                if( !currentConfiguration.getConfigurationName().equals( name ) &&
                        DataSourceConfigurationManager.exists( name, preferenceScope ) ) {
                    dialogMsg.showInfo( this, "dsc.configNameAlreadyExists" );
                    txtConfigurationName.requestFocus();
                    return;
                }

                // The old entry is removed and a fresh one is created under the possibly new name,
                // so editing and renaming follow one path. The new entry gets its values only from
                // the form through save().
                DataSourceConfigurationManager.removeDatasourceConfiguration( currentConfiguration
                        .getConfigurationName(), preferenceScope );
                currentConfiguration = DataSourceConfigurationManager.createDataSourceConfiguration( name, preferenceScope );
                save();
            }
            // Disposing ends the modal setVisible call in execute, which then finds changed set to
            // true.
            dispose();
        } catch( Throwable e ) {
            dialogMsg.showError( this, e );
        }
    }

    /**
     * Creates a temporary dsc.
     * 
     * @return the temp dsc for a test connection
     */
    private DataSourceConfiguration createTempConfiguration() {
        // Removes a leftover temporary configuration before a new one is created.
        if( tempConfiguration != null ) { // just in case
            removeTempConfiguration();
        }
        // The name joins the current time in milliseconds and a random int, both in hex, so that
        // two checks are unlikely to create the same name.
        String name = Long.toHexString(System.currentTimeMillis()) + Integer.toHexString( new Random().nextInt() );
        // The temporary entry is created and saved in scope 4 with the current form values, so the
        // check tests what is typed, even if it was never saved.
        tempConfiguration = DataSourceConfigurationManager.createDataSourceConfiguration( name, 4 );
        setConfigurationData( tempConfiguration );
        tempConfiguration.save( 4 );
        return tempConfiguration;
    }

    /**
     * Removes the temporary entry from scope 4 and clears the field, so the finally block in
     * checkConnection skips a second removal.
     */
    private void removeTempConfiguration() {
        DataSourceConfigurationManager.removeDatasourceConfiguration( tempConfiguration.getConfigurationName(),
                4 );
        tempConfiguration = null;
    }

    /**
     * Copies every form value onto the given configuration. Both save() and
     * createTempConfiguration use it, so the stored and the tested data match.
     */
    private void setConfigurationData( DataSourceConfiguration dsc ) {
        dsc.setDatabaseClassname( txtDatabaseName.getText() );
        String driverName = txtDriverName.getText();
        dsc.setDriverClassname( driverName );
        dsc.setDriverLibrary( txtDriverLibrary.getText() );
        String url = txtUrl.getText();
        // Same empty-URL fallback as in initDialogFields, so a URL left empty is stored with the
        // driver's prefix.
        if( url.length() == 0 && driverName.length() > 0 ) {
            url = driverUrlMap.getProperty( driverName, "" );
        }
        dsc.setUrl( url );
        dsc.setUser( txtUser.getText() );
        dsc.setPassword( new String( txtPassword.getPassword() ) );
        dsc.setSavePassword( chkSavePassword.isSelected() );
        dsc.setCatalog( txtCatalog.getText() );
        // The table rows are converted back to strings by getProperties, and the placeholder row
        // is left out.
        dsc.addProperties( tm.getProperties() );
    }

    /**
     * Writes the form into currentConfiguration, stores it in preferenceScope and marks the dialog
     * as changed for execute.
     */
    private void save() {
        setConfigurationData( currentConfiguration );
        currentConfiguration.save( preferenceScope );
        changed = true;
    }

    /**
     * Make a test connection with the given values in the dialog.
     */
    private void checkConnection() {
        tempConfiguration = createTempConfiguration();

        try {
            String password = tempConfiguration.getPassword();
            // Asks for a password only when none was entered, saving is off and the configuration
            // reports that it needs one; the prompt shows the name of the edited configuration.
            if( ( password == null || password.equals( "" ) ) && !tempConfiguration.isSavePassword()
                    && tempConfiguration.isNeedPassword() ) {
                password = PasswordDialog.execute( this, currentConfiguration.getConfigurationName() );
                // On cancel the temporary entry is removed at once; the finally block then sees
                // null and does nothing more.
                if( password == null ) // dialog canceled
                {
                    removeTempConfiguration();
                    return;
                }
                tempConfiguration.setPassword( password );
            }
            // validate signals a failed connection by throwing; the catch shows that error,
            // otherwise the success message is shown.
            tempConfiguration.validate(); // test connection
            String text = dialogMsg.getMsg( "dsc.connectionValid" );
            dialogMsg.showInfo( this, text );
        } catch( Throwable e ) { // inform user about SQLException
            dialogMsg.showError( this, e );
        } finally {
            // Removes the temporary entry after success or failure, so no check leaves it behind
            // in scope 4.
            if( tempConfiguration != null ) {
                removeTempConfiguration();
            }
        }
    }

    /**
     * we have to finish the current edit of a cell, if a button action is fired
     */
    private void stopCurrentCellEditing() {
        // Commits a value still being typed in a cell to the model. The OK and check-connection
        // handlers call this first, because getProperties reads only the model.
        if( tblDriverProperties.isEditing() ) {
            TableCellEditor editor = tblDriverProperties.getCellEditor();
            if( editor != null ) {
                editor.stopCellEditing();
            }
        }
    }


    /**
     * Table for driver properties
     */
    class PropertiesTable extends JSortedTable {

        /**
         * Initialise the table with his model
         *
         * @param model The {@link PropertiesTableModel} of the table
         */
        PropertiesTable( PropertiesTableModel model ) {
            super( model );
        }


        /**
         * Return the editor for the cell value. The editor depends on the type of the value.
         *
         * @see javax.swing.JTable#getCellEditor(int, int)
         */
        @Override
        public TableCellEditor getCellEditor( int rowNo, int colNo ) {
            // Chooses the editor by the value class: a Boolean gets the BooleanPropertyEditor
            // registered in initDialogFields, and other values fall back to the editor for their
            // class or Object.
            Object value = getValueAt( rowNo, colNo );
            return super.getDefaultEditor( value.getClass() );
        }
    }

    /**
     * Model for the property table.
     */
    class PropertiesTableModel extends DefaultTableModel {

        /**
         * Text of the placeholder row; getProperties leaves out the row whose name is this same
         * String instance.
         */
        private final String addNewProperty = dialogMsg.getMsg( "dsc.addNewProperty" );


        /**
         * Moves the first element equal to name to index 0 and shifts the elements before it one
         * place right; if name is absent the array is unchanged. Example: [a, b, host, z] becomes
         * [host, a, b, z].
         */
        private void sortByName( Object[] array, String name ) {
            for( int i = 0; i < array.length; i++ ) {
                if( name.equals( array[i].toString() ) ) {
                    int i2 = i;
                    while( i2 > 0 ) {
                        array[i2] = array[--i2];
                    }
                    array[0] = name;
                    break;
                }
            }
        }


        /**
         * @param prop the properties to show in the table
         */
        void setProperties( Properties prop ) {
            super.setRowCount( 0 );
            super.setColumnCount( 2 );

            // The keys are first sorted alphabetically; each later call moves one key to the
            // front, so the last call wins. With all five present the order is host, service,
            // catalog, database, schema, then the rest alphabetically.
            Object[] driverProperties = prop.keySet().toArray();
            Arrays.sort( driverProperties );
            // move well-known properties to the front
            sortByName( driverProperties, "schema" );
            sortByName( driverProperties, "database" );
            sortByName( driverProperties, "catalog" );
            sortByName( driverProperties, "service" );
            sortByName( driverProperties, "host" );

            for( int i = 0; i < driverProperties.length; i++ ) {
                // The exact strings "true" and "false" become Booleans so that the combo box
                // editor is used; other text, such as "TRUE", stays a String.
                Object value = prop.get( driverProperties[i] );
                if( value.equals( "true" ) ) {
                    value = Boolean.TRUE;
                } else if( value.equals( "false" ) ) {
                    value = Boolean.FALSE;
                }
                super.addRow( new Object[] { driverProperties[i], value } );
            }
            // The placeholder is always appended last with an empty value; isCellEditable and the
            // row-insert code rely on it being the last model row.
            super.addRow( new Object[] { addNewProperty, "" } );
            fireTableDataChanged();
        }


        /**
         * @return A Properties object from the table entries.
         */
        Properties getProperties() {
            // Reverses the conversion of setProperties: Boolean values become "true" or "false"
            // again, and every row except the placeholder is copied.
            Properties props = new Properties();
            for( int i = 0; i < getRowCount(); i++ ) {
                Object propName = getValueAt( i, 0 );
                Object propValue = getValueAt( i, 1 );
                if( propValue.equals( Boolean.TRUE ) ) {
                    propValue = "true";
                } else if( propValue.equals( Boolean.FALSE ) ) {
                    propValue = "false";
                }
                if( propName != addNewProperty ) {
                    props.put( propName, propValue );
                }
            }
            return props;
        }


        /**
         * @see javax.swing.table.DefaultTableModel#getColumnName(int)
         */
        @Override
        public String getColumnName( int c ) {
            // Any index other than the two columns gets no name.
            switch( c ) {
                case 0:
                    return dialogMsg.getMsg( "property_name" );
                case 1:
                    return dialogMsg.getMsg( "property_value" );
                default:
                    return null;
            }
        }

        /**
         * Return true, except the cell contains the text "Add new property".
         *
         * @see javax.swing.table.DefaultTableModel#isCellEditable(int, int)
         */
        @Override
        public boolean isCellEditable( int rowIndex, int columnIndex ) {
            // The last row is the placeholder, so neither its name nor its value can be edited;
            // new rows are added by double-click instead.
            if( rowIndex == getRowCount() - 1 ) {
                return false;
            }
            return super.isCellEditable( rowIndex, columnIndex );
        }

        /**
         * @see javax.swing.table.DefaultTableModel#setValueAt(java.lang.Object, int, int)
         */
        @Override
        public void setValueAt( Object aValue, int row, int column ) {
            // check that the name is not allready used at an other field
            if( column == 0 ) { // property name
                // A name equal to the name of any other row, including the placeholder text, is
                // rejected. The exception skips the store, so the row keeps its old name.
                for( int i = 0; i < getRowCount(); i++ ) {
                    if( i != row ) {
                        Object propName = getValueAt( i, 0 );
                        if( aValue.equals( propName ) ) {
                            String msgstr = dialogMsg.getMsg( "emi.duplproperty", String.valueOf( aValue ) );
                            dialogMsg.showInfo( DefaultDataSourceDialog.this, msgstr );
                            throw new IllegalArgumentException( msgstr ); // stay in edit mode
                        }
                    }
                }
            }
            super.setValueAt( aValue, row, column );
        }
    }

    private class LocalBehaviour extends MouseAdapter implements ActionListener {


        /**
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed( ActionEvent event ) {
            // OK and Check connection first stop cell editing so that a value still in an editor
            // is included.
            Object source = event.getSource();
            if( source == btnOk ) {
                stopCurrentCellEditing();
                ok();
            } else if( source == btnCancel ) {
                DefaultDataSourceDialog.this.dispose();
            } else if( source == btnHelp ) {
                HelpDialog.show( DefaultDataSourceDialog.this, "DefaultDataSource" );
            } else if( source == btnCheckConnection ) {
                stopCurrentCellEditing();
                checkConnection();
            } else if( source == btnSearchLibrary ) {
                // The filter shows directories so the user can browse, plus files whose last
                // extension is jar or zip in any case. Example: Driver.JAR is accepted, a name
                // without a dot is not.
                JFileChooser fc = new JFileChooser();
                fc.setFileFilter( new FileFilter() {

                    @Override
                    public boolean accept( File f ) {
                        if( f.isDirectory() ) {
                            return true;
                        }
                        String name = f.getName();
                        int pos = name.lastIndexOf( '.' );
                        if( pos != -1 ) {
                            name = name.substring( pos + 1 ).toLowerCase();
                            if( "jar".equals( name ) || "zip".equals( name ) ) {
                                return true;
                            }
                        }
                        return false;
                    }


                    @Override
                    public String getDescription() {
                        return dialogMsg.getMsg( "dsc.jar_zip" );
                    }
                } );
                fc.setFileSelectionMode( JFileChooser.FILES_ONLY );
                fc.setMultiSelectionEnabled( false );
                int ret = fc.showOpenDialog( DefaultDataSourceDialog.this );
                // The field is updated only when a file was approved; cancelling leaves the
                // library path unchanged.
                if( JFileChooser.APPROVE_OPTION == ret ) {
                    txtDriverLibrary.setText( fc.getSelectedFile().getAbsolutePath() );
                }
            }
        }


        /**
         * On a double click on the newPropertyRow, add a new row and start editing its name.
         *
         * @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent)
         */
        @Override
        public void mouseClicked( MouseEvent e ) {
            // Reacts only to a double click with the left button; the view row is converted to a
            // model row because the table can be sorted.
            if( e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() > 1 ) {
                int viewTableRow = tblDriverProperties.rowAtPoint( e.getPoint() );
                int tableRow = tblDriverProperties.getModelRow( viewTableRow );
                int lasttablerow = tm.getRowCount() - 1;
                // The new row is inserted before the placeholder, so the placeholder stays last.
                // Editing starts on the view row that shows model row lasttablerow.
                if( tableRow == lasttablerow ) {
                    // Inserts a row with a bracketed name text and an empty value, then opens its
                    // name cell for editing.
                    String propNameText = '<' + dialogMsg.getMsg( "property_name" ) + '>';
                    tm.insertRow( lasttablerow, new Object[] { propNameText, "" } );
                    tblDriverProperties.setRowSelectionInterval( lasttablerow, lasttablerow );
                    tblDriverProperties.editCellAt( tblDriverProperties.getViewRow( lasttablerow ), 0 ); // edit the new row

                    Component editComp = tblDriverProperties.getEditorComponent();
                    // Gives the editor focus and selects the whole name text so that typing
                    // replaces it.
                    editComp.requestFocus();
                    if( editComp instanceof JTextField ) {
                        ( (JTextField)editComp ).setSelectionStart( 0 );
                        ( (JTextField)editComp ).setSelectionEnd( propNameText.length() );
                    }
                }
            }
        }
    }

    /**
     * Editor for properties with boolean as value
     */
    private static class BooleanPropertyEditor extends DefaultCellEditor {

        /**
         * Static, so every editor shares the same localized labels for true and false.
         */
        private static DialogUtils dialogMsg = DialogUtils.getInstance( Locale.getDefault() );
        private static final String TRUE = dialogMsg.getMsg( "valueTrue" );
        private static final String FALSE = dialogMsg.getMsg( "valueFalse" );


        /**
         * Create a new {@link JComboBox} for boolean selection.
         */
        public BooleanPropertyEditor() {
            // The combo box offers only the two labels; the override maps an incoming Boolean cell
            // value to its label so the current value is shown selected, and passes other objects
            // through.
            super( new JComboBox( new Object[] {TRUE, FALSE} ) {

                @Override
                public void setSelectedItem( Object anObject ) {
                    if( ( anObject instanceof Boolean ) ) {
                        if( ( (Boolean)anObject ).booleanValue() ) {
                            super.setSelectedItem( TRUE );
                        } else {
                            super.setSelectedItem( FALSE );
                        }
                    } else {
                        super.setSelectedItem( anObject );
                    }
                }
            } );
        }


        /**
         * Get the selected {@link Boolean} value.
         *
         * @see javax.swing.DefaultCellEditor#getCellEditorValue()
         */
        @Override
        public Object getCellEditorValue() {
            // Maps the chosen label back to a Boolean; any value other than the true label gives
            // Boolean.FALSE.
            Object value = super.getCellEditorValue();
            if( value.equals( TRUE ) ) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
    }

}
