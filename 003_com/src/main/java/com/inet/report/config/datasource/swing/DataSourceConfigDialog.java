package com.inet.report.config.datasource.swing;

import com.inet.lib.swing.JSortedTable;
import com.inet.lib.swing.LaF;
import com.inet.report.BaseUtils;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.widget.DriverStyle;
import com.inet.report.config.datasource.widget.DriverStyleRegistry;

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
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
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
 * A dialog for a whole set of settings used by a data source connection.
 *
 */
public class DataSourceConfigDialog extends JDialog {

    // Localized texts
    private LocalizedMessages messages = LocalizedMessages.getInstance(Locale.getDefault());

    private JTextField configNameField = new JTextField();
    private JTextField driverClassField = new JTextField();
    private JTextField databaseClassField = new JTextField();
    private JTextField driverLibraryField = new JTextField();
    private JTextField urlField = new JTextField();
    private JTextField userField = new JTextField();
    private JPasswordField passwordField = new JPasswordField();
    private JCheckBox savePasswordBox = new JCheckBox();
    private JTextField catalogField = new JTextField();
    private PropertyTableModel propertyModel = new PropertyTableModel();
    private PropertyTable propertyTable = new PropertyTable( propertyModel );

    private KeyboardFocusManager focusManager;

    // Buttons displayed at the bottom of the dialog
    private JButton okButton = new JButton( messages.getMsg( "ok" ) ); // NOI18N
    private JButton cancelButton = new JButton( messages.getMsg( "cancel" ) ); // NOI18N
    private JButton helpButton = new JButton( messages.getMsg( "help" ) ); // NOI18N
    private JButton checkConnectionButton = new JButton( messages.getMsg( "dsc.checkConnection" ) ); // NOI18N
    private JButton browseButton = new JButton( "..." ); // NOI18N

    // the configuration to fill the fields, or new configuration (both not necessary always fulfilled)
    private DataSourceConfiguration configuration;

    // may be needed for the "test connection" button
    private DataSourceConfiguration tempConfiguration;

    // true if this dialog saved a configuration
    private boolean saved = false;

    // event listener object
    private DialogActionHandler actionHandler;

    // type of configuration to set up
    private int configType;

    // a map to find the URL prefix of a driver class
    private static Properties driverUrlPrefixes = new Properties();

    // driver class names and their respective URL prefixes
    static {
        driverUrlPrefixes.put( "com.inet.tds.TdsDriver", "jdbc:inetdae7:" ); // MS SQL Server
        driverUrlPrefixes.put( "com.inet.ora.OraDriver", "jdbc:inetora:" ); // Oracle
        driverUrlPrefixes.put( "com.inet.syb.SybDriver", "jdbc:inetsyb:" ); // Sybase
        driverUrlPrefixes.put( "com.inet.drda.DRDADriver", "jdbc:inetdb2:" ); // IBM DB2
        driverUrlPrefixes.put( "com.sunopsis.jdbc.driver.xml.SnpsXmlDriver", "jdbc:snps:xml" ); // XML
        driverUrlPrefixes.put( "sun.jdbc.odbc.JdbcOdbcDriver", "jdbc:odbc:" ); // Microsoft ODBC
        driverUrlPrefixes.put( "oracle.jdbc.driver.OracleDriver", "jdbc:oracle:thin:@" ); // Oracle

        driverUrlPrefixes.put( "com.inet.csv.CsvDriver", "jdbc:csv:" ); // CSV Driver

        // Informix
        driverUrlPrefixes.put( "com.merant.datadirect.jdbc.informix.InformixDriver", "jdbc:informix-sqli:" );
        driverUrlPrefixes.put( "com.informix.jdbc.IfxDriver", "jdbc:informix-sqli:" );

        driverUrlPrefixes.put( "org.postgresql.Driver", "jdbc:postgresql:" ); // PostgreSQL

        driverUrlPrefixes.put( "com.ibm.db2.jcc.DB2Driver", "db2j:net:" ); // IBM JCC Driver for DB2

        driverUrlPrefixes.put( "com.microsoft.jdbc.sqlserver.SQLServerDriver", "jdbc:microsoft:sqlserver:" );
    }

    /**
     * Constructor.
     *
     * @param   owner
     *                       dialog must have an owner frame.
     * @param   configuration
     *                       the configuration to edit
     *
     * @param   configType1
     *                       some number, not checked
     */
    private DataSourceConfigDialog( Frame owner, DataSourceConfiguration configuration, int configType1 ) {
        super( owner, true );
        init( configuration, configType1 );
    }

    /**
     * Constructor.
     *
     * @param   owner         dialog must have an owner dialog.
     * @param   configuration the configuration to edit
     * @param   configType1    configuration (target) type
     */
    private DataSourceConfigDialog( Dialog owner, DataSourceConfiguration configuration, int configType1 ) {
        super( owner, true );
        init( configuration, configType1 );
    }

    /**
     * Finalize constructor data.
     *
     * @param   configuration  the data source configuration
     * @param   configType1     specific type identifier
     */
    private void init( DataSourceConfiguration configuration, int configType1 ) {
        this.configType = configType1;

        this.configuration = configuration;

        actionHandler = new DialogActionHandler();
        focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();

        fillFields();
        buildLayout();
    }

    /**
     * If the current driver is supported by a Widget in {@link DriverStyleRegistry}, then this driver-Widget is used
     * for configuring the datasource. If no driver is found then the default configuration is used.
     *
     * @param   owner
     *                       the owner window of the dialog, a dialog or a frame
     * @param   configuration
     *                       database configuration, used as base for filling the dialog fields
     * @param   configType
     *                       configuration (target) type
     * @return the changed configuration. If the user canceled, then null is returned.
     */
    public static DataSourceConfiguration showDialog( Window owner, DataSourceConfiguration configuration, int configType ) {
        DriverStyle driverStyle = DriverStyleRegistry.getInstance( Locale.getDefault() )
                .findBestDriver( configuration );
        // When a driver widget matches the configuration, the widget dialog is used instead and
        // this dialog is never built.
        if( driverStyle != null ) {
            if( owner instanceof Dialog ) {
                return WidgetConfigDialog.showDialog( (Dialog)owner, configuration, configType, driverStyle );
            }
            // Any owner that is not a Dialog is cast to Frame, so another Window type throws
            // ClassCastException here.
            return WidgetConfigDialog.showDialog( (Frame)owner, configuration, configType, driverStyle );
        }

        DataSourceConfigDialog configDialog;
        if( owner instanceof Dialog ) {
            configDialog = new DataSourceConfigDialog( (Dialog)owner, configuration, configType );
        } else {
            configDialog = new DataSourceConfigDialog( (Frame)owner, configuration, configType );
        }
        configDialog.pack();
        configDialog.validate();

        // The dialog is modal, so this call blocks until it is disposed; saved is read afterwards.
        configDialog.setVisible( true );

        // Cancel, Escape and closing the window leave saved false, so null is returned.
        if( configDialog.saved ) {
            return configDialog.configuration;
        }
        return null;
    }

    private void fillFields() {
        // The document is set before the text so the name is cut to the 80-character limit of a
        // configuration name.
        configNameField.setDocument( new LengthLimitedDocument( 80 ) ); // max length of a datasource configuration name
        configNameField.setText( configuration.getConfigurationName() );

        databaseClassField.setText( configuration.getProperty( "databaseClassName" ) );
        driverLibraryField.setText( configuration.getProperty( "driverLibrary" ) );

        String driverClassName = configuration.getProperty( "driverClassName" );
        driverClassField.setText( driverClassName );

        String url = configuration.getProperty( "url" );
        // An empty URL is prefilled with the known prefix for the driver class, or stays empty if
        // the driver is not in the map.
        if( url.length() == 0 && driverClassName.length() > 0 ) {
            String prefix = driverUrlPrefixes.getProperty( driverClassName, "" );
            url = prefix;
        }
        urlField.setText( url );

        userField.setText( configuration.getProperty( "user" ) );
        passwordField.setText( configuration.getProperty( "password" ) );
        savePasswordBox.setText( messages.getMsg( "savingpassword" ) );
        savePasswordBox.setSelected( configuration.isSavePassword() );
        catalogField.setText( configuration.getCatalog() );

        // These keys have their own fields above, so they are removed before the table is filled
        // to keep each value in one place; copyFieldsTo sets them back from the fields.
        Properties props = configuration.getProperties();
        props.remove( "databaseClassName" );
        props.remove( "driverClassName" );
        props.remove( "driverLibrary" );
        props.remove( "password" );
        props.remove( "savePassword" );
        props.remove( "url" );
        props.remove( "user" );
        props.remove( "catalog" );
        propertyModel.setProperties( props );
        propertyTable.setDefaultEditor( Boolean.class, new BooleanCellEditor() );
        propertyTable.setDefaultRenderer( Object.class, new ValueCellRenderer() );
    }

    /**
     * Layout code.
     */
    private void buildLayout() {
        // Get the content pane
        Container contentPane = getContentPane();
        contentPane.setLayout( new BorderLayout() );

        setTitle( messages.getMsg( "dds.title" ) );

        JPanel mainPanel = new JPanel( new BorderLayout() );
        JLabel configNameLabel = new JLabel( messages.getMsg( "dsc.config_name" ) );
        JLabel driverClassLabel = new JLabel( messages.getMsg( "dsc.driver_name" ) );
        JLabel databaseLabel = new JLabel( messages.getMsg( "dsc.database_name" ) );
        JLabel driverLibLabel = new JLabel( messages.getMsg( "dsc.driver_library" ) );
        JLabel urlLabel = new JLabel( messages.getMsg( "dsc.url" ) );
        JLabel userLabel = new JLabel( messages.getMsg( "user" ) );
        JLabel passwordLabel = new JLabel( messages.getMsg( "password" ) );
        JLabel catalogLabel = new JLabel( messages.getMsg( "catalog" ) );
        mainPanel.add( LaF.createNorthPanel( messages.getMsg( "dds.subtitle" ), messages.getMsg( "dds.description" ),
                messages.getIcon( "defaultDriver.png" ) ), BorderLayout.NORTH );

        JPanel centerPanel = new JPanel( new GridBagLayout() );
        centerPanel.setPreferredSize( new Dimension( 460, 480 ) );
        // insets for the left label panel and the fill panel
        Insets insL = new Insets( 10, 10, 0, 10 );
        Insets insF = new Insets( 10, 0, 0, 10 );

        // Configuration Name
        centerPanel.add( configNameLabel, new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, insL, 0, 0 ) );
        centerPanel.add( configNameField, new GridBagConstraints( 1, 1, 2, 1, 1.0, 0,
                GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, insF, 0, 0 ) );
        // Driver Name
        centerPanel.add( driverClassLabel, new GridBagConstraints( 0, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, insL, 0, 0 ) );
        centerPanel.add( driverClassField, new GridBagConstraints( 1, 2, 2, 1, 1.0, 0,
                GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, insF, 0, 0 ) );

        // Database Name
        centerPanel.add( databaseLabel, new GridBagConstraints( 0, 3, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, insL, 0, 0 ) );
        centerPanel.add( databaseClassField, new GridBagConstraints( 1, 3, 2, 1, 1.0, 0,
                GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, insF, 0, 0 ) );

        // Driver library
        centerPanel.add( driverLibLabel, new GridBagConstraints( 0, 4, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, insL, 0, 0 ) );
        // This field spans one column and has no right inset so the browse button fits next to it
        // in the third column.
        centerPanel.add( driverLibraryField, new GridBagConstraints( 1, 4, 1, 1, 1.0, 0,
                GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 0 ), 0, 0 ) );
        centerPanel.add( browseButton, new GridBagConstraints( 2, 4, 1, 1, 0, 0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, insF, 0, 0 ) );

        // Url
        centerPanel.add( urlLabel, new GridBagConstraints( 0, 5, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, insL, 0, 0 ) );
        centerPanel.add( urlField, new GridBagConstraints( 1, 5, 2, 1, 1.0, 0,
                GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, insF, 0, 0 ) );

        // User
        centerPanel.add( userLabel, new GridBagConstraints( 0, 6, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, insL, 0, 0 ) );
        centerPanel.add( userField, new GridBagConstraints( 1, 6, 2, 1, 1.0, 0,
                GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, insF, 0, 0 ) );

        // Password
        centerPanel.add( passwordLabel, new GridBagConstraints( 0, 7, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, insL, 0, 0 ) );
        centerPanel.add( passwordField, new GridBagConstraints( 1, 7, 2, 1, 1.0, 0,
                GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, insF, 0, 0 ) );

        // Save Password
        centerPanel.add( savePasswordBox, new GridBagConstraints( 1, 8, 2, 1, 1.0, 0,
                GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, insF, 0, 0 ) );

        // Catalog
        centerPanel.add( catalogLabel, new GridBagConstraints( 0, 9, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, insL, 0, 0 ) );
        centerPanel.add( catalogField, new GridBagConstraints( 1, 9, 2, 1, 1.0, 0,
                GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, insF, 0, 0 ) );

        // Now add the PropertiesTable to the center panel
        JScrollPane propertiesScrollPane = new JScrollPane( propertyTable );
        propertiesScrollPane.getViewport().setBackground( propertyTable.getBackground() );

        // Properties
        centerPanel.add( propertiesScrollPane, new GridBagConstraints( 0, 10, 3, 1, 1.0, 1.0, GridBagConstraints.EAST,
                GridBagConstraints.BOTH, new Insets( 10, 10, 0, 10 ), 0, 0 ) );

        mainPanel.add( centerPanel, BorderLayout.CENTER );

        // Add the Check Connection, OK, Cancel and Help buttons.
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );
        buttonPanel.setBorder( LaF.getBorder( 1 ) );
        buttonPanel.add( checkConnectionButton );
        buttonPanel.add( okButton );
        buttonPanel.add( cancelButton );
        buttonPanel.add( helpButton );
        mainPanel.add( buttonPanel, BorderLayout.SOUTH );

        contentPane.add( mainPanel, BorderLayout.CENTER );

        // Add Listeners to the buttons
        okButton.addActionListener( actionHandler );
        cancelButton.addActionListener( actionHandler );
        helpButton.addActionListener( actionHandler );
        browseButton.addActionListener( actionHandler );
        checkConnectionButton.addActionListener( actionHandler );
        propertyTable.addMouseListener( actionHandler );

        // Tab and Shift+Tab are remapped so they move focus out of the table instead of between
        // its cells.
        InputMap im = propertyTable.getInputMap( JComponent.WHEN_FOCUSED );
        im.put( KeyStroke.getKeyStroke( KeyEvent.VK_TAB, 0 ), "tab" ); // NOI18N
        propertyTable.getActionMap().put( "tab", new AbstractAction() { // NOI18N
            public void actionPerformed( ActionEvent evt ) {
                focusManager.focusNextComponent( propertyTable );
            }
        } );

        im.put( KeyStroke.getKeyStroke( KeyEvent.VK_TAB, KeyEvent.SHIFT_MASK ), "tab_shift" ); // NOI18N
        propertyTable.getActionMap().put( "tab_shift", new AbstractAction() { // NOI18N
            public void actionPerformed( ActionEvent evt ) {
                focusManager.focusPreviousComponent( propertyTable );
            }
        } );
        im.put( KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0 ), "del" ); // NOI18N
        propertyTable.getActionMap().put( "del", new AbstractAction() { // NOI18N
                    private static final long serialVersionUID = 1L;

                    public void actionPerformed( ActionEvent evt ) {
                        if( propertyTable.getSelectedRowCount() == 0 ) {
                            return;
                        }
                        int[] rows = propertyTable.getSelectedRows();
                        // Die letzte Zeile ist "Neue Property hinzufügen",
                        // diese darf nicht geloescht werden
                        int count = propertyTable.getRowCount();
                        // Eigene Properties duerfen nicht geloescht werden
                        List<String> keys = new ArrayList<String>();
                        // The keys collected here are the configuration's own properties minus its
                        // driver-specific ones; rows whose name is in this list are kept, so only
                        // driver-specific or newly added properties can be deleted with the Delete
                        // key.
                        for( Object key : configuration.getProperties().keySet() ) {
                            keys.add( key.toString() );
                        }
                        String[] driverSpecific = configuration.getDriverSpecificProperties();
                        for( String prop : driverSpecific ) {
                            keys.remove( prop );
                        }
                        for( int i = rows.length - 1; i >= 0; i-- ) {
                            // The last view row is the "add new property" row and is never
                            // removed; rows are walked from the end so that removing one does not
                            // shift the indices of the selected rows still to be handled.
                            if( rows[i] < count - 1 ) {
                                if( !keys.contains( propertyModel.getValueAt( rows[i], 0 )
                                        .toString() ) ) {
                                    // getSelectedRows of the sorted table already returns model
                                    // rows, so the lookup above and removeRow use the same row.
                                    propertyModel.removeRow( rows[i] );
                                }
                            }
                        }
                    }
                } );

        mainPanel.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ),
                "escape" ); //$NON-NLS-1$
        mainPanel.getActionMap().put( "escape", new AbstractAction() { //$NON-NLS-1$

            public void actionPerformed( ActionEvent e ) {
                dispose();
            }
        } );

        // decide whether there is a driver
        checkConnectionButton.setEnabled( driverClassField.getText().trim().length() > 0 );
        driverClassField.getDocument().addDocumentListener( new DocumentListener() {
            public void changedUpdate( DocumentEvent e ) {
                updateConnectionButton();
            }

            public void insertUpdate( DocumentEvent e ) {
                updateConnectionButton();
            }

            public void removeUpdate( DocumentEvent e ) {
                updateConnectionButton();
            }

            private void updateConnectionButton() {
                checkConnectionButton.setEnabled( driverClassField.getText().trim().length() > 0 );
            }
        } );

        // Enter triggers OK anywhere in the dialog.
        getRootPane().setDefaultButton( okButton );
        setDefaultCloseOperation( DISPOSE_ON_CLOSE );
        LaF.center( this );
    }

    /**
     * Handles the 'OK' button: validates the input and saves the configuration.
     */
    private void ok() {
        try {
            String newName = configNameField.getText();
            if( newName.length() == 0 ) {
                messages.showMessage( this, "dsc.enterConfigName" );
                return;
            }

            String databaseClass = databaseClassField.getText();
            if( databaseClass != null && databaseClass.trim().length() > 0 ) {
                // A class that cannot be loaded is accepted as it is; only a class that loads and
                // is not a com.inet.report.Database is rejected.
                try {
                    Class<?> driverClass = BaseUtils.classForName( databaseClass );
                    Class<?> databaseInterface = BaseUtils.classForName( "com.inet.report.Database" );
                    if( !databaseInterface.isAssignableFrom( driverClass ) ) {
                        messages.showMessage( this, "dsc.classIsNoDatabase" );
                        return;
                    }
                } catch( ClassNotFoundException ignore ) {
                    // ignored
                }

            }

            // a new configuration
            if( configuration == null || configuration.getConfigurationName().length() == 0 ) {
                if( DataSourceConfigurationManager.exists( newName, configType ) ) {
                    messages.showMessage( this, "dsc.configNameAlreadyExists" );
                    configNameField.requestFocus();
                    return;
                }
                configuration = DataSourceConfigurationManager.createDataSourceConfiguration( newName, configType );
                save();
            } else { // edit configuration
                // Check for duplicate config names
                // if the name changed and a config already uses that name
                if( !configuration.getConfigurationName().equals( newName )
                        && DataSourceConfigurationManager.exists( newName, configType ) ) {
                    messages.showMessage( this, "dsc.configNameAlreadyExists" );
                    configNameField.requestFocus();
                    return;
                }

                // remove and create new config
                DataSourceConfigurationManager.removeDatasourceConfiguration( configuration.getConfigurationName(),
                        configType );
                configuration = DataSourceConfigurationManager.createDataSourceConfiguration( newName, configType );
                save();
            }
            dispose();
        } catch( Throwable t ) {
            // catches exceptions and errors
            messages.showError( this, t );
        }
    }

    /**
     * Database temp configuration.
     *
     * @return  the generated configuration
     */
    private DataSourceConfiguration createTempConfiguration() {
        // Any earlier temporary configuration is removed first, so at most one exists at a time.
        if( tempConfiguration != null ) {
            removeTempConfiguration();
        }
        // Time in hex plus a random int in hex gives a name that is unlikely to clash with an
        // existing configuration, e.g. "18f3a2b4c10" followed by "7ffe12ab".
        String name = Long.toHexString( System.currentTimeMillis() ) + Integer.toHexString( new Random().nextInt() );
        tempConfiguration = DataSourceConfigurationManager.createDataSourceConfiguration( name, 4 );

        this.copyFieldsTo( tempConfiguration );

        // The temporary configuration is saved before the test because validation works on a
        // stored configuration; checkConnection always removes it again afterwards.
        DataSourceConfigurationManager.saveDataSourceConfiguration( tempConfiguration, 4 );
        return tempConfiguration;
    }

    /**
     * Removes the temporary configuration.
     */
    private void removeTempConfiguration() {
        // Remove temp configuration.
        DataSourceConfigurationManager.removeDatasourceConfiguration( tempConfiguration.getConfigurationName(), 4 );
        tempConfiguration = null;
    }

    /**
     * Transfers some field data to the config.
     *
     * @param   config
     *                    some field data to the config
     */
    private void copyFieldsTo( DataSourceConfiguration config ) {
        config.setDatabaseClassname( databaseClassField.getText() );
        String driverClass = driverClassField.getText();
        config.setDriverClassname( driverClass );
        config.setDriverLibrary( driverLibraryField.getText() );
        String url = urlField.getText();
        // Same prefill as in fillFields, so a saved or tested configuration gets the driver's URL
        // prefix when the URL field was left empty.
        if( url.length() == 0 && driverClass.length() > 0 ) {
            String prefix = driverUrlPrefixes.getProperty( driverClass, "" );
            url = prefix;
        }

        config.setUrl( url );
        config.setUser( userField.getText() );
        config.setPassword( new String( passwordField.getPassword() ) );
        config.setSavePassword( savePasswordBox.isSelected() );
        config.setCatalog( catalogField.getText() );

        Properties props = propertyModel.getProperties();
        config.addProperties( props );
    }

    /**
     * Save method.
     */
    private void save() {
        copyFieldsTo( configuration );
        DataSourceConfigurationManager.saveDataSourceConfiguration( configuration, configType );
        saved = true;
    }

    /**
     * Set up the given connection and display a message box to tell if it was implemented successfully.
     */
    private void checkConnection() {
        tempConfiguration = createTempConfiguration();
        try {

            // check whether a password is available
            String passwd = tempConfiguration.getPassword();
            // The password dialog is shown only when no password is set, it is not stored and the
            // driver needs one; cancelling it ends the check without a connection attempt.
            if( ( passwd == null || passwd.equals( "" ) )
                    && !tempConfiguration.isSavePassword() && tempConfiguration.isNeedPassword() ) {
                String s = PasswordDialog.execute( this, configuration.getConfigurationName() );
                if( s == null ) {
                    removeTempConfiguration();
                    return;
                }
                tempConfiguration.setPassword( s );
            }

            tempConfiguration.validate();
            String msg = messages.getMsg( "dsc.connectionValid" ); // NOI18N
            messages.showMessage( this, msg );

        } catch( Throwable et ) {
            // catches exceptions and errors
            messages.showError( this, et );
        } finally {
            // Runs on success, failure and error alike, so the temporary configuration never
            // outlives one check; after the cancel path it is already null and skipped.
            if( tempConfiguration != null ) {
                removeTempConfiguration();
            }
        }
    }

    /**
     * Stops the table editing mode.
     */
    private void stopTableEditing() {
        if( propertyTable.isEditing() ) {
            TableCellEditor editor = propertyTable.getCellEditor();
            if( editor != null ) {
                editor.stopCellEditing();
            }
        }
    }

    /**
     * Selects the CellEditor depending on the type of the value.
     */
    class PropertyTable extends JSortedTable {

        /**
         * Constructor.
         *
         * @param   model  TableModel
         */
        PropertyTable( PropertyTableModel model ) {
            super( model );
        }

        /**
         * Selects the CellEditor depending on the type of value.
         *
         * @param   row    The number of the line
         * @param   column The column of the cell
         * @return  The CellEditor
         */
        @Override
        public TableCellEditor getCellEditor( int row, int column ) {
            // The editor is chosen by the runtime class of the cell value, so Boolean cells get
            // the combo box editor registered in fillFields and all others fall back to the editor
            // for their class; a null cell value would throw here.
            return super.getDefaultEditor( getValueAt( row, column ).getClass() );
        }
    }

    /**
     * TableModel
     */
    class PropertyTableModel extends DefaultTableModel {

        /**
         * Label of the last row, used to add a new property.
         */
        private final String addPropertyLabel = messages.getMsg( "dsc.addNewProperty" );

        /**
         * Switches the given property to the top position in the array.
         *
         * @param   in
         *                The array to manipulate
         * @param   key
         *                The key
         */
        private void moveToFront( Object[] in, String key ) {
            for( int i = 0; i < in.length; i++ ) {
                if( key.equals( in[i].toString() ) ) {
                    // Shifts the entries before the match one place to the right, keeping their
                    // relative order, then puts the key at the front; the array length is
                    // unchanged.
                    for( int x = i; x > 0; x-- ) {
                        in[x] = in[x - 1];
                    }
                    in[0] = key;
                    return;
                }
            }
        }

        /**
         * Fills the model with the given properties.
         */
        void setProperties( Properties props ) {
            super.setRowCount( 0 );
            super.setColumnCount( 2 );

            // Sort the properties according to their name
            Object[] keyCollection = props.keySet().toArray();
            // Arrays.sort needs mutually comparable keys; the keys here come from Properties and
            // are compared as strings.
            Arrays.sort( keyCollection );
            // Each call moves its key to index 0, so the last call wins: the final order is host,
            // service, catalog, database, schema, then the remaining keys alphabetically. Keys
            // that are absent are skipped.
            moveToFront( keyCollection, "schema" );
            moveToFront( keyCollection, "database" );
            moveToFront( keyCollection, "catalog" );
            moveToFront( keyCollection, "service" );
            moveToFront( keyCollection, "host" ); // first position in the view

            for( int i = 0; i < keyCollection.length; i++ ) {
                Object value = props.get( keyCollection[i] );
                // "true" and "false" strings become Boolean objects so these cells show the combo
                // box editor; getProperties turns them back into strings.
                if( value.equals( "true" ) ) {
                    value = Boolean.TRUE;
                } else if( value.equals( "false" ) ) {
                    value = Boolean.FALSE;
                }
                super.addRow( new Object[] { keyCollection[i], value } );
            }

            // Add an extra row for creating a new property
            super.addRow( new Object[] { addPropertyLabel, "" } );
            this.fireTableDataChanged();
        }

        /**
         * Returns the properties of the table.
         *
         * @return  the properties
         */
        Properties getProperties() {
            Properties props = new Properties();
            for( int i = 0; i < getRowCount(); i++ ) {
                Object name = getValueAt( i, 0 );
                Object value = getValueAt( i, 1 );

                // Reverse of the conversion in setProperties, so the properties written back hold
                // only the strings "true" and "false" for boolean cells.
                if( value.equals( Boolean.TRUE ) ) {
                    value = "true";
                } else if( value.equals( Boolean.FALSE ) ) {
                    value = "false";
                }

                // The last row in the table is only for creating a new property and not included in the props
                if( name != addPropertyLabel ) {
                    props.put( name, value );
                }
            }
            return props;
        }

        /**
         * Randbeschriftung.
         *
         * @param   column
         *                    der Index der Spalte
         * @return  der name.
         */
        @Override
        public String getColumnName( int column ) {
            switch( column ) {
                case 0:
                    return messages.getMsg( "property_name" );
                case 1:
                    return messages.getMsg( "property_value" );
                default:
                    return null;
            }
        }

        /**
         * Whether a cell in the PropertyTable is editable or not.
         *
         * @param   row    The number of the line
         * @param   column The column of the cell (not checked, can be anything)
         * @return  True if editable
         */
        @Override
        public boolean isCellEditable( int row, int column ) {
            // The trailing "add new property" row is read-only, so it can only be used through a
            // double click.
            if( row == getRowCount() - 1 ) {
                return false; // last line is reserved for generation new properties
            }
            return super.isCellEditable( row, column );
        }

        /**
         * Change a cell, warns on duplicate names.
         *
         * @param   nValue
                        new value
         * @param   row
                        table row
         * @param   column
                        table column
         */
        @Override
        public void setValueAt( Object nValue, int row, int column ) {
            if( column == 0 ) { // Property-Name must not be twice here
                for( int r = 0; r < getRowCount(); r++ ) {
                    // A name that already exists in another row is rejected with a message and an
                    // exception, so the model never holds two rows with the same property name;
                    // the exception makes the editor keep the old value.
                    if( r != row && nValue.equals( getValueAt( r, 0 ) ) ) {
                        String msg = messages.formatMsg( "emi.duplproperty", String.valueOf( nValue ) );
                        messages.showMessage( DataSourceConfigDialog.this, msg );
                        throw new IllegalArgumentException( msg );
                    }
                }
            }
            super.setValueAt( nValue, row, column );
        }
    }

    /**
     * Handles action and mouse events.
     */
    private class DialogActionHandler extends MouseAdapter implements ActionListener {

        /**
         * Handles action events.
         *
         * @param   e
         *                  the action event
         */
        public void actionPerformed( ActionEvent e ) {
            Object src = e.getSource();
            if( src == okButton ) {
                // A cell still being edited is committed first, so its value is part of the saved
                // or tested properties.
                stopTableEditing();
                ok();
            } else if( src == cancelButton ) {
                dispose();
            } else if( src == helpButton ) {
                HelpLauncher.showHelp( DataSourceConfigDialog.this, "DefaultDataSource" );
            } else if( src == checkConnectionButton ) {
                // check if it is possible to establish the database connection
                // immediately after the button click. The datasource has not
                // been saved at this point yet.
                stopTableEditing();
                checkConnection();
            } else if( src == browseButton ) {
                JFileChooser fc = new JFileChooser();
                fc.setFileFilter( new FileFilter() { // only allow directories and jar and zip archives for selection
                            @Override
                            public boolean accept( File file ) {
                                if( file.isDirectory() ) {
                                    return true;
                                }
                                String name = file.getName();
                                int pos = name.lastIndexOf( '.' );
                                if( pos != -1 ) {
                                    // The extension test ignores case, so "Driver.JAR" is
                                    // accepted.
                                    String ext = name.substring( pos + 1 ).toLowerCase();
                                    if( "jar".equals( ext ) || "zip".equals( ext ) ) {
                                        return true;
                                    }
                                }
                                return false;
                            }

                            @Override
                            public String getDescription() {
                                return messages.getMsg( "dsc.jar_zip" ); // NOI18N
                            }
                        } );
                // Directories pass the filter only so the user can navigate; just one jar or zip
                // file can be chosen.
                fc.setFileSelectionMode( JFileChooser.FILES_ONLY );
                fc.setMultiSelectionEnabled( false );
                int result = fc.showOpenDialog( DataSourceConfigDialog.this );
                if( JFileChooser.APPROVE_OPTION == result ) {
                    driverLibraryField.setText( fc.getSelectedFile().getAbsolutePath() );
                }
            }
        }

        /**
         * Handles mouse events.
         *
         * @param   e
         *                  the mouse event
         */
        @Override
        public void mouseClicked( MouseEvent e ) {
            if( e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() > 1 ) {
                int row = propertyTable.rowAtPoint( e.getPoint() );
                // The clicked view row is converted to a model row because the sorted table may
                // order rows differently from the model; a click below the last row gives -1 from
                // rowAtPoint.
                row = propertyTable.getModelRow( row );
                int maxRow = propertyModel.getRowCount() - 1;
                // Only a double click on the trailing "add new property" row inserts a new row,
                // directly above it, so that row always stays last.
                if( row == maxRow ) {
                    String propertyName = '<' + messages.getMsg( "property_name" ) + '>'; // new property name
                    propertyModel.insertRow( maxRow, new Object[] { propertyName, "" } );
                    propertyTable.setRowSelectionInterval( maxRow, maxRow );
                    propertyTable.editCellAt( propertyTable.getViewRow( maxRow ), 0 );
                    Component c = propertyTable.getEditorComponent();
                    c.requestFocus();
                    // The placeholder name is preselected so typing replaces it at once.
                    if( c instanceof JTextField ) {
                        ( (JTextField)c ).setSelectionStart( 0 );
                        ( (JTextField)c ).setSelectionEnd( propertyName.length() );
                    }
                }
            }
        }

    }

    /**
     * Private class for the cell A boolean value in the table is shown as a text representation (True or False) A
     * combo box is available to select the boolean value during the editing of the cell.
     */
    private static class BooleanCellEditor extends DefaultCellEditor {
        private static LocalizedMessages messages = LocalizedMessages.getInstance( Locale.getDefault() );
        private static final String TRUE = messages.getMsg( "valueTrue" );
        private static final String FALSE = messages.getMsg( "valueFalse" );

        public BooleanCellEditor() {
            // The combo box shows localized texts; a Boolean handed in by the table is mapped to
            // the matching text.
            super( new JComboBox( new Object[] { TRUE, FALSE } ) {
                // maps a Boolean value to its text representation
                @Override
                public void setSelectedItem( Object anObject ) {
                    if( anObject instanceof Boolean ) {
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

        @Override
        public Object getCellEditorValue() {
            // Any selection other than the TRUE text is returned as Boolean.FALSE.
            if( super.getCellEditorValue().equals( TRUE ) ) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
    }
}
