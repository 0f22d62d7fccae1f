package com.inet.report.config.datasource.swing;

import com.inet.lib.swing.LaF;
import com.inet.report.BaseUtils;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.widget.DriverWidget;
import com.inet.report.config.datasource.widget.WidgetRegistry;
import com.inet.report.config.gui.swing.ConfigurationTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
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
import java.util.Properties;
import java.util.Random;
import java.util.Set;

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
 * A dialog to configure a Database Connection.
 */
public class ConnectionDialog extends JDialog {

    private JTextField configNameField = new JTextField();
    private JTextField driverClassNameField = new JTextField();
    private JTextField databaseClassNameField = new JTextField();
    private JTextField driverLibraryField = new JTextField();
    private JTextField urlField = new JTextField();
    private JTextField userField = new JTextField();
    private JPasswordField passwordField = new JPasswordField();
    private JCheckBox savePasswordCheckBox = new JCheckBox();
    private JTextField catalogField = new JTextField();
    private PropertiesTableModel propertiesModel = new PropertiesTableModel();
    private PropertiesTable propertiesTable = new PropertiesTable( propertiesModel );
    private KeyboardFocusManager focusManager;

    private JButton okButton = new JButton( Resources.getString( "ok" ) );
    private JButton cancelButton = new JButton( Resources.getString( "cancel" ) );
    private JButton helpButton = new JButton( Resources.getString( "help" ) );
    private JButton checkConnectionButton = new JButton( Resources.getString( "dsc.checkConnection" ) );
    private JButton browseButton = new JButton( "..." );

    /**
     * The datasource configuration to edit
     */
    private DataSourceConfiguration configuration;

    /**
     * The temporary datasource configuration if a connection is to be tested.
     */
    private DataSourceConfiguration tempConfiguration;

    /**
     * True indicates that a valid configuration has been entered.
     */
    private boolean confirmed = false;

    private LocalBehaviour localBehaviour;

    /**
     * The type of configuration edited by this dialog.
     */
    private int configType;

    /**
     * Maps a driver class name to a URL prefix. It is used only when the URL is empty, both when
     * the fields are filled and when they are applied. Unknown drivers get an empty string.
     */
    private static Properties driverUrlPrefixes = new Properties();

    static {
        driverUrlPrefixes.put( "com.inet.tds.TdsDriver", "jdbc:inetdae7:" );
        driverUrlPrefixes.put( "com.inet.ora.OraDriver", "jdbc:inetora:" );
        driverUrlPrefixes.put( "com.inet.syb.SybDriver", "jdbc:inetsyb:" );
        driverUrlPrefixes.put( "com.inet.drda.DRDADriver", "jdbc:inetdb2:" );
        driverUrlPrefixes.put( "com.sunopsis.jdbc.driver.xml.SnpsXmlDriver", "jdbc:snps:xml" );
        driverUrlPrefixes.put( "sun.jdbc.odbc.JdbcOdbcDriver", "jdbc:odbc:" );
        driverUrlPrefixes.put( "oracle.jdbc.driver.OracleDriver", "jdbc:oracle:thin:@" );
        driverUrlPrefixes.put( "com.inet.csv.CsvDriver", "jdbc:csv:" );

        driverUrlPrefixes.put( "com.merant.datadirect.jdbc.informix.InformixDriver", "jdbc:informix-sqli:" );
        driverUrlPrefixes.put( "com.informix.jdbc.IfxDriver", "jdbc:informix-sqli:" );
        driverUrlPrefixes.put( "org.postgresql.Driver", "jdbc:postgresql:" );
        driverUrlPrefixes.put( "com.ibm.db2.jcc.DB2Driver", "db2j:net:" );

        driverUrlPrefixes.put( "com.microsoft.jdbc.sqlserver.SQLServerDriver", "jdbc:microsoft:sqlserver:" );
    }

    /**
     * Edits the given configuration. If a matching widget is found, the configuration is edited by a DataSourceConfigDialog.
     * It falls back to edit the general (url-) connection parameter if no widget matches.
     * @param parent The parent component.
     * @param ds The configuration to edit.
     * @param configType The type of the configuration.
     * @return The edited configuration.
     * @see com.inet.report.config.datasource.widget.DriverWidget
     * @see com.inet.report.config.datasource.widget.WidgetRegistry
     */
    public static DataSourceConfiguration editConfiguration( Frame parent, DataSourceConfiguration ds, int configType ) {
        // Drivers that have a registered widget are edited in the widget's dialog, and its result
        // is returned unchanged.
        DriverWidget dw = WidgetRegistry.findWidget( ds );
        if ( dw != null ) {
            return DataSourceConfigDialog.showDialog( parent, ds, configType, dw );
        } else {
            // The dialog is modal, so setVisible blocks until it is disposed. Cancel, Escape and
            // the window close button all dispose it without setting confirmed, so null is
            // returned.
            ConnectionDialog dialog = new ConnectionDialog( parent, ds, configType );
            dialog.setVisible( true );
            if ( dialog.confirmed ) {
                return dialog.configuration;
            }
        }
        return null;
    }

    /**
     * Creates a new dialog to configure the given Configuration to enable it to
     * open a connection to a database.
     * @param configuration The configuration to edit.
     */
    private ConnectionDialog( Frame owner, DataSourceConfiguration configuration, int configType ) {
        // The dialog is modal; editConfiguration relies on setVisible blocking until the dialog is
        // disposed.
        super( owner, true );
        this.configType = configType;
        this.configuration = configuration;
        this.localBehaviour = new LocalBehaviour();
        this.focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();

        // initialize components
        initFields();
        buildLayout();
    }

    private void initFields() {
        configNameField.setDocument( new LimitedDocument( 80 ) );
        configNameField.setText( configuration.getConfigurationName() );

        Object value = configuration.getProperty( "databaseClassName" );
        databaseClassNameField.setText( (String)value );

        value = configuration.getProperty( "driverLibrary" );
        driverLibraryField.setText( (String)value );

        // driver classname text
        String driverClassName = (String)configuration.getProperty( "driverClassName" );
        driverClassNameField.setText( driverClassName );
        // url text
        String url = (String)configuration.getProperty( "url" );
        // Pre-fills the URL only if no URL is stored and a driver is set. For example,
        // "org.postgresql.Driver" with an empty URL shows "jdbc:postgresql:".
        if ( ( url.length() == 0 ) && ( driverClassName.length() > 0 ) ) {
            // and only if no url is set, try to pre-fill the prefix of the database url text
            url = driverUrlPrefixes.getProperty( driverClassName, "" );
        }
        urlField.setText( url );

        value = configuration.getProperty( "user" );
        userField.setText( (String)value );

        value = configuration.getProperty( "password" );
        passwordField.setText( (String)value );

        savePasswordCheckBox.setText( Resources.getString( "savingpassword" ) );
        savePasswordCheckBox.setSelected( configuration.isSavePassword() );

        catalogField.setText( configuration.getCatalog() );

        Properties properties = configuration.getProperties();
        // Take out some values that have a specific text field.
        properties.remove( "databaseClassName" );
        properties.remove( "driverClassName" );
        properties.remove( "driverLibrary" );
        properties.remove( "password" );
        properties.remove( "savePassword" );
        properties.remove( "url" );
        properties.remove( "user" );
        properties.remove( "catalog" );
        // sets the property fields of the source configuration
        propertiesModel.loadProperties( properties );
        // PropertiesTable picks an editor by the class of the cell value. loadProperties turns
        // "true"/"false" into Boolean, so those cells get the combo-box editor.
        propertiesTable.setDefaultEditor( Boolean.class, new BooleanPropertyEditor() );
        propertiesTable.setDefaultRenderer( Object.class, new DataSourceCellRenderer() );
    }

    private void buildLayout() {
        Container cp = getContentPane();
        cp.setLayout( new BorderLayout() );
        setTitle( Resources.getString( "dds.title" ) );

        JPanel panel = new JPanel( new BorderLayout() );
        JLabel configLabel = new JLabel( Resources.getString( "dsc.config_name" ) );
        JLabel driverNameLabel = new JLabel( Resources.getString( "dsc.driver_name" ) );
        JLabel databaseLabel = new JLabel( Resources.getString( "dsc.database_name" ) );
        JLabel driverLibraryLabel = new JLabel( Resources.getString( "dsc.driver_library" ) );
        JLabel urlLabel = new JLabel( Resources.getString( "dsc.url" ) );
        JLabel userLabel = new JLabel( Resources.getString( "user" ) );
        JLabel passwordLabel = new JLabel( Resources.getString( "password" ) );
        JLabel catalogLabel = new JLabel( Resources.getString( "catalog" ) );
        panel.add( LaF.createNorthPanel( Resources.getString( "dds.subtitle" ), Resources.getString( "dds.description" ), Resources
                .getIcon( "defaultDriver.png" ) ), BorderLayout.NORTH );

        JPanel centerPanel = new JPanel( new GridBagLayout() );
        centerPanel.setPreferredSize( new Dimension( 460, 480 ) );
        Insets inset = new Insets( 10, 10, 0, 10 );
        Insets inset2 = new Insets( 10, 0, 0, 10 );
        centerPanel.add( configLabel, new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, 0, inset, 0, 0 ) );
        centerPanel.add( configNameField, new GridBagConstraints( 1, 1, 2, 1, 1, 0, GridBagConstraints.EAST,
            GridBagConstraints.HORIZONTAL, inset2, 0, 0 ) );
        centerPanel.add( driverNameLabel, new GridBagConstraints( 0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, 0, inset, 0, 0 ) );
        centerPanel.add( driverClassNameField, new GridBagConstraints( 1, 2, 2, 1, 1, 0, GridBagConstraints.EAST,
            GridBagConstraints.HORIZONTAL, inset2, 0, 0 ) );
        centerPanel.add( databaseLabel, new GridBagConstraints( 0, 3, 1, 1, 0, 0, GridBagConstraints.WEST, 0, inset, 0, 0 ) );
        centerPanel.add( databaseClassNameField, new GridBagConstraints( 1, 3, 2, 1, 1, 0, GridBagConstraints.EAST,
            GridBagConstraints.HORIZONTAL, inset2, 0, 0 ) );
        centerPanel.add( driverLibraryLabel, new GridBagConstraints( 0, 4, 1, 1, 0, 0, GridBagConstraints.WEST, 0, inset, 0, 0 ) );
        // This field spans only column 1 so that the browse button fits in column 2. Its right
        // inset is 0 because the button's inset supplies the gap.
        centerPanel.add( driverLibraryField, new GridBagConstraints( 1, 4, 1, 1, 1, 0, GridBagConstraints.EAST,
            GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 0 ), 0, 0 ) );
        centerPanel.add( browseButton, new GridBagConstraints( 2, 4, 1, 1, 0, 0, GridBagConstraints.EAST, 0, inset2, 0, 0 ) );
        centerPanel.add( urlLabel, new GridBagConstraints( 0, 5, 1, 1, 0, 0, GridBagConstraints.WEST, 0, inset, 0, 0 ) );
        centerPanel.add( urlField, new GridBagConstraints( 1, 5, 2, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
            inset2, 0, 0 ) );
        centerPanel.add( userLabel, new GridBagConstraints( 0, 6, 1, 1, 0, 0, GridBagConstraints.WEST, 0, inset, 0, 0 ) );
        centerPanel.add( userField, new GridBagConstraints( 1, 6, 2, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
            inset2, 0, 0 ) );
        centerPanel.add( passwordLabel, new GridBagConstraints( 0, 7, 1, 1, 0, 0, GridBagConstraints.WEST, 0, inset, 0, 0 ) );
        centerPanel.add( passwordField, new GridBagConstraints( 1, 7, 2, 1, 1, 0, GridBagConstraints.EAST,
            GridBagConstraints.HORIZONTAL, inset2, 0, 0 ) );
        centerPanel.add( savePasswordCheckBox, new GridBagConstraints( 1, 8, 2, 1, 1, 0, GridBagConstraints.EAST,
            GridBagConstraints.HORIZONTAL, inset2, 0, 0 ) );
        centerPanel.add( catalogLabel, new GridBagConstraints( 0, 9, 1, 1, 0, 0, GridBagConstraints.WEST, 0, inset, 0, 0 ) );
        centerPanel.add( catalogField, new GridBagConstraints( 1, 9, 2, 1, 1, 0, GridBagConstraints.EAST,
            GridBagConstraints.HORIZONTAL, inset2, 0, 0 ) );

        JScrollPane tableScrollPane = new JScrollPane( propertiesTable );
        // Matching the viewport to the table keeps the empty area below the last row the same
        // colour as the table.
        tableScrollPane.getViewport().setBackground( propertiesTable.getBackground() );
        // This is the only component with vertical weight, so the table takes all the extra
        // height.
        centerPanel.add( tableScrollPane, new GridBagConstraints( 0, 10, 3, 1, 1, 1, GridBagConstraints.EAST,
            GridBagConstraints.BOTH, new Insets( 10, 10, 0, 10 ), 0, 0 ) );
        panel.add( centerPanel, BorderLayout.CENTER );

        JPanel southPanel = new JPanel();
        southPanel.setLayout( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );
        southPanel.setBorder( LaF.getBorder( 1 ) );
        southPanel.add( checkConnectionButton );
        southPanel.add( okButton );
        southPanel.add( cancelButton );
        southPanel.add( helpButton );
        panel.add( southPanel, BorderLayout.SOUTH );

        cp.add( panel, BorderLayout.CENTER );

        // add behavior
        okButton.addActionListener( localBehaviour );
        cancelButton.addActionListener( localBehaviour );
        helpButton.addActionListener( localBehaviour );
        browseButton.addActionListener( localBehaviour );
        checkConnectionButton.addActionListener( localBehaviour );
        propertiesTable.addMouseListener( localBehaviour );

        // Tab and shift-tab move the focus out of the table.
        final InputMap inputMap = propertiesTable.getInputMap( JComponent.WHEN_FOCUSED );
        // JTable normally uses Tab to move between cells. This binding moves the focus to the next
        // component instead.
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_TAB, 0 ), "tab" );
        propertiesTable.getActionMap().put( "tab", new AbstractAction() {
            public void actionPerformed( ActionEvent e ) {
                focusManager.focusNextComponent( propertiesTable );
            }
        } );

        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_TAB, InputEvent.SHIFT_MASK ), "tab_shift" );
        propertiesTable.getActionMap().put( "tab_shift", new AbstractAction() {
            public void actionPerformed( ActionEvent e ) {
                focusManager.focusPreviousComponent( propertiesTable );
            }
        } );

        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0 ), "del" );
        propertiesTable.getActionMap().put( "del", new AbstractAction() {
            public void actionPerformed( ActionEvent e ) {
                // Rows can be removed only if their key is a driver-specific property or is not
                // among the configuration's keys. The last row is the "add new property" row and
                // is never removed.
                if ( propertiesTable.getSelectedRowCount() == 0 ) {
                    return;
                }
                int[] selected = propertiesTable.getSelectedRows();
                int rows = propertiesTable.getRowCount();
                ArrayList<String> noSpecificProperties = new ArrayList<String>();
                Set<Object> keys = configuration.getProperties().keySet();
                Iterator<Object> it = keys.iterator();
                while ( it.hasNext() ) {
                    Object key = it.next();
                    noSpecificProperties.add( key.toString() );
                }
                String[] spacificKeys = configuration.getDriverSpecificProperties();
                for ( int i = 0; i < spacificKeys.length; i++ ) {
                    String key = spacificKeys[i];
                    noSpecificProperties.remove( key );
                }
                // iterate backwards so that removing a row does not shift the remaining indices
                for ( int i = selected.length - 1; i >= 0; i-- ) {
                    if ( ( selected[i] < rows - 1 ) ) {
                        String key = propertiesModel.getValueAt( propertiesTable.toModelRow( selected[i] ), 0 ).toString();
                        if ( !noSpecificProperties.contains( key ) ) {
                            propertiesModel.removeRow( selected[i] );
                        }
                    }
                }
            }
        } );

        // escape: close dialog
        panel.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), "escape" );
        panel.getActionMap().put( "escape", new AbstractAction() {
            public void actionPerformed( ActionEvent e ) {
                dispose();
            }
        } );

        // Check Connection is enabled only while the driver class name has non-blank text. The
        // listener below keeps this up to date on every document change.
        checkConnectionButton.setEnabled( driverClassNameField.getText().trim().length() > 0 );
        driverClassNameField.getDocument().addDocumentListener( new DocumentListener() {
            public void changedUpdate( DocumentEvent e ) {
                updateCheckButton();
            }

            public void insertUpdate( DocumentEvent e ) {
                updateCheckButton();
            }

            public void removeUpdate( DocumentEvent e ) {
                updateCheckButton();
            }

            private void updateCheckButton() {
                checkConnectionButton.setEnabled( driverClassNameField.getText().trim().length() > 0 );
            }
        } );

        // Enter triggers OK. Closing the window disposes the dialog without confirming it.
        getRootPane().setDefaultButton( okButton );
        setDefaultCloseOperation( DISPOSE_ON_CLOSE );
        LaF.center( this );
    }

    /**
     * Takes the field information and test it for correct values then it store them in the Configuration.
     */
    private void saveConfiguration() {
        try {
            String value = configNameField.getText();
            // Only an empty name is rejected here; a name made of spaces passes this check.
            if ( value.length() == 0 ) {
                Resources.showInfo( this, "dsc.enterConfigName" );
                return;
            }
            String databaseClassName = databaseClassNameField.getText();
            // If the database class can be loaded, it must be a subclass of
            // com.inet.report.Database. A class that cannot be found is accepted.
            if ( ( databaseClassName != null ) && ( databaseClassName.trim().length() > 0 ) ) {
                try {
                    Class<?> cls = BaseUtils.loadClass( databaseClassName );
                    Class<?> databaseClass = BaseUtils.loadClass( "com.inet.report.Database" );
                    if ( !databaseClass.isAssignableFrom( cls ) ) {
                        Resources.showInfo( this, "dsc.classIsNoDatabase" );
                        return;
                    }
                } catch ( ClassNotFoundException ignore ) {
                    // a class that cannot be loaded here is accepted
                }
            }
            // The configuration name is not set then the new config is created
            if ( ( configuration == null ) || ( configuration.getConfigurationName().length() == 0 ) ) {
                // A new configuration must not reuse the name of an existing one of the same type.
                if ( DataSourceConfigurationManager.exists( value, configType ) ) {
                    Resources.showInfo( this, "dsc.configNameAlreadyExists" );
                    configNameField.requestFocus();
                    return;
                }
                configuration = DataSourceConfigurationManager.createDataSourceConfiguration( value, configType );
                commitConfiguration();
            } else {
                // is the configuration name changed
                if ( !configuration.getConfigurationName().equals( value ) && DataSourceConfigurationManager.exists( value, configType ) ) {
                    Resources.showInfo( this, "dsc.configNameAlreadyExists" );
                    configNameField.requestFocus();
                    return;
                }
                // The stored entry under the old name is removed and a new one is created under
                // the field's name, which handles renames.
                DataSourceConfigurationManager.removeDatasourceConfiguration( configuration.getConfigurationName(), configType );
                configuration = DataSourceConfigurationManager.createDataSourceConfiguration( value, configType );
                commitConfiguration();
            }
        } catch ( Throwable e ) {
            Resources.showError( this, e );
            return;
        }
        dispose();
    }

    /**
     * Puts the current content into a new temporary configuration, saves it and returns it.
     *
     * @return The configuration.
     * @see #removeTempConfiguration()
     */
    private DataSourceConfiguration createTempConfiguration() {
        if ( tempConfiguration != null ) {
            removeTempConfiguration();
        }
        // be sure we get an unique name
        String name = Long.toHexString( System.currentTimeMillis() ) + Integer.toHexString( new Random().nextInt() );
        // Temporary configurations are always created, saved and removed under type 4, regardless
        // of configType.
        tempConfiguration = DataSourceConfigurationManager.createDataSourceConfiguration( name, 4 );
        applyFieldsTo( tempConfiguration );
        // store the temp config under its temporary name
        DataSourceConfigurationManager.saveDataSourceConfiguration( tempConfiguration, 4 );
        return tempConfiguration;
    }

    /**
     * Removes the temporary Configuration from the intern store.
     */
    private void removeTempConfiguration() {
        DataSourceConfigurationManager.removeDatasourceConfiguration( tempConfiguration.getConfigurationName(), 4 );
        tempConfiguration = null;
    }

    /**
     * Takes the field information and sets them in the passed configuration.
     * @param config The configuration to set the fields.
     */
    private void applyFieldsTo( DataSourceConfiguration config ) {
        config.setDatabaseClassname( databaseClassNameField.getText() );
        String driver = driverClassNameField.getText();
        config.setDriverClassname( driver );
        config.setDriverLibrary( driverLibraryField.getText() );
        String url = urlField.getText();
        // This applies the same URL prefix rule as initFields, so an empty URL is saved with the
        // driver's known prefix.
        if ( ( url.length() == 0 ) && ( driver.length() > 0 ) ) {
            url = driverUrlPrefixes.getProperty( driver, "" );
        }
        config.setUrl( url );
        config.setUser( userField.getText() );
        config.setPassword( new String( passwordField.getPassword() ) );
        config.setSavePassword( savePasswordCheckBox.isSelected() );
        config.setCatalog( catalogField.getText() );
        // Table properties are added after the field values.
        config.addProperties( propertiesModel.collectProperties() );
    }

    /**
     * Apply the field change to the configuration and store it.
     */
    private void commitConfiguration() {
        applyFieldsTo( configuration );
        DataSourceConfigurationManager.saveDataSourceConfiguration( configuration, configType );
        // confirmed is set only after the configuration has been saved.
        confirmed = true;
    }

    /**
     * Creates a temporary configuration and tests the connection with it.
     */
    private void testConnection() {
        tempConfiguration = createTempConfiguration();
        try {
            String pw = tempConfiguration.getPassword();
            // The user is asked for a password only if none was entered and "save password" is not
            // selected.
            if ( pw == null || pw.equals( "" ) ) {
                if ( !tempConfiguration.isSavePassword() ) {
                    // ask for password
                    pw = PasswordDialog.execute( Resources.getOwnerFrame( this ), configuration.getConfigurationName() );
                    // Cancelling the password prompt returns null. The temporary configuration is
                    // removed here, and the null check in finally prevents a second removal.
                    if ( pw == null ) {
                        removeTempConfiguration();
                        return;
                    }
                    tempConfiguration.setPassword( pw );
                }
            }

            // test the connection
            String result = tempConfiguration.checkConnection();
            // add message box result
            String msg;
            // checkConnection returns null for a working connection; otherwise its text is
            // appended to the failure message.
            if ( result == null ) {
                msg = Resources.getString( "dsc.connectionValid" );
            } else {
                msg = Resources.getString( "dsc.connectionInvalid" ) + " " + result;
            }
            Resources.showInfo( this, msg );
        } catch ( Throwable ex ) {
            Resources.showError( this, ex );
        } finally {
            if ( tempConfiguration != null ) {
                removeTempConfiguration();
            }
        }

    }

    /**
     * Stop the editing on the properties table if it is active.
     */
    private void stopTableEditing() {
        // This commits a cell that is still being edited, so its value is included by
        // collectProperties before saving or testing.
        if ( propertiesTable.isEditing() ) {
            TableCellEditor cellEditor = propertiesTable.getCellEditor();
            if ( cellEditor != null ) {
                cellEditor.stopCellEditing();
            }
        }
    }

    /**
     * Behavior class for action listener
     */
    private class LocalBehaviour extends MouseAdapter implements ActionListener {

        /**
         * Action listener for Ok, Cancel, Help, Check Connection and Browse button
         */
        public void actionPerformed( ActionEvent e ) {
            Object src = e.getSource();
            if ( src == okButton ) {
                // Editing is stopped before saving so that a value still being typed into the
                // table is included.
                stopTableEditing();
                saveConfiguration();
            } else if ( src == cancelButton ) {
                dispose();
            } else if ( src == helpButton ) {
                HelpLinks.showHelp( ConnectionDialog.this, "DefaultDataSource" );
            } else if ( src == checkConnectionButton ) {
                stopTableEditing();
                testConnection();
            } else if ( src == browseButton ) {
                JFileChooser fi = new JFileChooser();
                fi.setFileFilter( new FileFilter() {
                    @Override
                    public boolean accept( File file ) {
                        // Directories stay visible so the user can navigate. The extension after
                        // the last dot is compared case-insensitively, so "driver.JAR" is
                        // accepted.
                        if ( file.isDirectory() ) {
                            return true;
                        }
                        String name = file.getName();
                        int dot = name.lastIndexOf( '.' );
                        if ( dot != -1 ) {
                            String extension = name.substring( dot + 1 ).toLowerCase();
                            if ( "jar".equals( extension ) || "zip".equals( extension ) ) {
                                return true;
                            }
                        }
                        return false;
                    }

                    @Override
                    public String getDescription() {
                        return Resources.getString( "dsc.jar_zip" );
                    }
                } );
                fi.setFileSelectionMode( JFileChooser.FILES_ONLY );
                fi.setMultiSelectionEnabled( false );
                int result = fi.showOpenDialog( ConnectionDialog.this );
                if ( JFileChooser.APPROVE_OPTION == result ) {
                    driverLibraryField.setText( fi.getSelectedFile().getAbsolutePath() );
                }
            }
        }

        /**
         * Mouse listener for table click
         */
        @Override
        public void mouseClicked( MouseEvent e ) {
            // Only a double click with the left button adds a property.
            if ( e.getButton() != MouseEvent.BUTTON1 || e.getClickCount() <= 1 ) {
                return;
            }
            // insert a new property for editing
            int row = propertiesTable.rowAtPoint( e.getPoint() );
            row = propertiesTable.toModelRow( row );
            int lastRow = propertiesModel.getRowCount() - 1;
            // Only the last row, the "add new property" row, reacts to a double click. The new row
            // is inserted before it, so that row stays last.
            if ( row == lastRow ) {
                String newName = '<' + Resources.getString( "property_name" ) + '>';
                propertiesModel.insertRow( lastRow, new Object[] {newName, ""} );
                propertiesTable.setRowSelectionInterval( lastRow, lastRow );
                propertiesTable.editCellAt( propertiesTable.toViewRow( lastRow ), 0 );
                Component editor = propertiesTable.getEditorComponent();
                editor.requestFocus();
                // Selecting the placeholder text means the first key typed replaces it.
                if ( editor instanceof JTextField ) {
                    ( (JTextField)editor ).setSelectionStart( 0 );
                    ( (JTextField)editor ).setSelectionEnd( newName.length() );
                }
            }
        }

    }

    /**
     * A Table class that uses the cell editor depend on the value class only.
     */
    class PropertiesTable extends ConfigurationTable {

        PropertiesTable( PropertiesTableModel model ) {
            super( model );
        }

        /**
         * Returns the cell editor which is suitable for the given cell.
         */
        @Override
        public TableCellEditor getCellEditor( int row, int column ) {
            // The editor depends only on the value's class. Boolean uses BooleanPropertyEditor; a
            // String falls back through its superclasses to the Object editor.
            final Class<?> cellClass = getValueAt( row, column ).getClass();
            return super.getDefaultEditor( cellClass );
        }

    }

    class PropertiesTableModel extends DefaultTableModel {

        // the last virtual row to add a new property
        final String addNewPropertyLabel = Resources.getString( "dsc.addNewProperty" );

        /*
         * Puts the given key to the first position in the array
         */
        private void moveToFront( final Object[] array, final String key ) {
            // Shifts the elements before the match one place to the right and puts the key at
            // index 0. If the key is absent, the array is unchanged.
            for ( int i = 0; i < array.length; i++ ) {
                if ( key.equals( array[i].toString() ) ) {
                    for ( int j = i; j > 0; j-- ) {
                        array[j] = array[j - 1];
                    }
                    array[0] = key;
                    break;
                }
            }
        }

        /**
         * Fills the table according to the given properties
         */
        void loadProperties( Properties properties ) {
            super.setRowCount( 0 );
            super.setColumnCount( 2 );

            Object[] keys = properties.keySet().toArray();
            // Keys are sorted first. Each moveToFront call pushes earlier ones back, so the final
            // order is host, service, catalog, database, schema, followed by the other keys in
            // sorted order.
            Arrays.sort( keys );
            // top the most common values to the top
            moveToFront( keys, "schema" );
            moveToFront( keys, "database" );
            moveToFront( keys, "catalog" );
            moveToFront( keys, "service" );
            moveToFront( keys, "host" );
            // fill the table
            for ( int i = 0; i < keys.length; i++ ) {
                Object value = properties.get( keys[i] );
                // if it looks like a boolean make a boolean out of it
                if ( value.equals( "true" ) ) {
                    value = Boolean.TRUE;
                } else if ( value.equals( "false" ) ) {
                    value = Boolean.FALSE;
                }
                // add it to a new row
                super.addRow( new Object[] {keys[i], value} );
            }
            // This row must always be last. isCellEditable, the Delete action and mouseClicked all
            // treat the last row as the "add new property" row.
            super.addRow( new Object[] { addNewPropertyLabel, "" } );
            fireTableDataChanged();
        }

        /**
         * Collects the properties of all entries of the table and puts them into a properties object.
         */
        Properties collectProperties() {
            Properties result = new Properties();
            for ( int i = 0; i < getRowCount(); i++ ) {
                Object key = getValueAt( i, 0 );
                Object value = getValueAt( i, 1 );
                // Boolean values in the table are stored as strings in the configuration.
                if ( value.equals( Boolean.TRUE ) ) {
                    value = "true";
                } else if ( value.equals( Boolean.FALSE ) ) {
                    value = "false";
                }
                // This compares references, so only the dummy row's own String instance is
                // skipped. A typed key with the same text is a different instance and is kept.
                if ( key != addNewPropertyLabel ) { // skip the dummy row
                    result.put( key, value );
                }
            }
            return result;
        }

        /**
         * Returns the column name for the given index.
         */
        @Override
        public String getColumnName( int column ) {
            switch ( column ) {
                case 0:
                    return Resources.getString( "property_name" );
                case 1:
                    return Resources.getString( "property_value" );
                default:
                    return null;
            }
        }

        /**
         * Determines if a cell can be edited.
         */
        @Override
        public boolean isCellEditable( int row, int column ) {
            // The last row is the "add new property" row and is never editable.
            if ( row == getRowCount() - 1 ) {
                return false;
            }
            return super.isCellEditable( row, column );
        }

        /**
         * Sets the value, but first checks if the property key does not already exist.
         */
        @Override
        public void setValueAt( Object value, int row, int column ) {

            // check that property names remain unique
            if ( column == 0 ) {
                // A key that already exists in another row is reported and rejected with an
                // exception, so the old value stays.
                for ( int i = 0; i < getRowCount(); i++ ) {
                    if ( i != row && value.equals( getValueAt( i, 0 ) ) ) {
                        String msg = Resources.formatStringArg( "emi.duplproperty", String.valueOf( value ) );
                        Resources.showInfo( ConnectionDialog.this, msg );
                        throw new IllegalArgumentException( msg );
                    }
                }
            }
            // now really change the value
            super.setValueAt( value, row, column );
        }

    }

    /**
     * Cell editor for boolean values, whichs shows the edit values in a combo box instead of a check box.
     */
    private static class BooleanPropertyEditor extends DefaultCellEditor {

        /*
         * This string is used as value for the first entry of the combo box and
         * as value for the combo box or if the combo box is in the 'true'
         * state.
         */
        private static final String trueLabel = Resources.getString( "valueTrue" );

        /*
         * This string is used as value for the second entry of the combo box and
         * as value for the combo box or if the combo box is in the 'false'
         * state.
         */
        private static final String falseLabel = Resources.getString( "valueFalse" );

        /**
         * Creates the cell editor for boolean values.
         */
        public BooleanPropertyEditor() {
            super(
                // the combo box initialized by two entries
                new JComboBox( new Object[] {trueLabel, falseLabel} ) {

                    /**
                     * Sets the value to the combo box.
                     */
                    @Override
                    public void setSelectedItem( Object value ) {
                        // Boolean values are shown with their labels; any other value is passed
                        // through unchanged.
                        if ( value instanceof Boolean ) {
                            if ( (Boolean)value ) {
                                super.setSelectedItem( trueLabel );
                            } else {
                                super.setSelectedItem( falseLabel );
                            }
                        } else {
                            super.setSelectedItem( value );
                        }
                    }
                } );
        }

        /**
         * Returns TRUE if the true label is selected in the combo box, otherwise FALSE.
         */
        @Override
        public Object getCellEditorValue() {
            // Any selection other than the true label, including the false label, is returned as
            // Boolean.FALSE.
            if ( super.getCellEditorValue().equals( trueLabel ) ) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        }

    }

}
