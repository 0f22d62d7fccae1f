/*
 * Shows a modal dialog for editing a JDBC data source configuration that no DriverRegistry entry
 * matches; a matched configuration goes to DataSourceConfigDialog instead. The constructor copies
 * the configuration into the Swing fields and a two-column property table, then builds the layout
 * and wires the LocalBehaviour listener. On OK, the field values are copied back into a
 * configuration that is created under the entered name and saved through
 * DataSourceConfigurationManager, and `confirmed` is set so that showDialog returns it. "Check
 * connection" does the same copy into a throwaway configuration saved under scope 4, tests it and
 * removes it again.
 */
package com.inet.report.config.datasource.swing;

import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.widget.DriverInfo;
import com.inet.report.config.datasource.widget.DriverRegistry;
import com.inet.report.config.swing.LaF;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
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
 * Dialog for editing a generic JDBC data source configuration.
 */
public final class DataSourceDialog2 extends JDialog {

    private JTextField configNameField = new JTextField();
    private JTextField driverClassField = new JTextField();
    private JTextField databaseClassField = new JTextField();
    private JTextField driverLibraryField = new JTextField();
    private JTextField urlField = new JTextField();
    private JTextField userField = new JTextField();
    private JPasswordField passwordField = new JPasswordField();
    /**
     * Starts from the configuration's isSavePassword flag; copyToConfiguration writes the ticked
     * state back through setSavePassword.
     */
    private JCheckBox savePasswordBox = new JCheckBox();
    private JTextField catalogField = new JTextField();
    /**
     * Holds every configuration property that has no dedicated field, plus one trailing row that
     * is clicked to add a new property.
     */
    private PropertiesTableModel propertiesModel = new PropertiesTableModel();
    private PropertiesTable propertiesTable = new PropertiesTable( propertiesModel );
    /**
     * Captured once in the constructor; the Tab and Shift+Tab actions on the property table use it
     * to move focus out of the table.
     */
    private KeyboardFocusManager focusManager;

    private JButton okButton = new JButton( UiResources.getString( "ok" ) );
    private JButton cancelButton = new JButton( UiResources.getString( "cancel" ) );
    private JButton helpButton = new JButton( UiResources.getString( "help" ) );
    private JButton checkConnectionButton = new JButton( UiResources.getString( "dsc.checkConnection" ) );
    private JButton browseButton = new JButton( "..." );

    /**
     * The configuration being edited; saveNamedConfiguration replaces it with a freshly created
     * one, and showDialog returns it only when `confirmed` is true.
     */
    private DataSourceConfiguration configuration;
    /**
     * Non-null only while a connection test is running; createTempConfiguration and
     * removeTempConfiguration keep it paired with a configuration stored under scope 4.
     */
    private DataSourceConfiguration tempConfiguration;

    /**
     * Set only by commit, so closing the window, Escape, Cancel or a failed save all leave it
     * false and make showDialog return null.
     */
    private boolean confirmed = false;
    private LocalBehaviour localBehaviour;
    private int scope;

    /**
     * Maps a driver class name to the URL prefix used when the URL field is empty, both when
     * loading and when saving; for example "org.postgresql.Driver" with an empty URL yields
     * "jdbc:postgresql:", and an unknown driver class yields "".
     */
    private static Properties driverUrlPrefixes;
    static {
        driverUrlPrefixes = new Properties();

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
     * Display this dialog.
     * 
     * @param frame The parent Frame for the dialog
     * @param configuration Preselected configuration that the user can change
     * @param scope the scope of the configuration
     * @return the updated configuration or null if the dialog was canceled
     */
    public static DataSourceConfiguration showDialog( Frame frame, DataSourceConfiguration configuration, int scope ) {
        // use the driver specific dialog if the driver is known
        DriverInfo info;
        // A configuration that the registry recognises is edited in the driver-specific dialog,
        // and its result is returned unchanged.
        if( ( info = DriverRegistry.findDriver( configuration ) ) != null ) {
            return DataSourceConfigDialog.editConfiguration( frame, configuration, scope, info );
        }

        // The dialog is modal, so setVisible blocks until the dialog is disposed by OK, Cancel,
        // Escape or the window close button.
        DataSourceDialog2 dialog = new DataSourceDialog2( frame, configuration, scope );
        dialog.setVisible( true );
        if( dialog.confirmed ) {
            return dialog.configuration;
        } else
            return null;
    }

    private DataSourceDialog2( Frame frame, DataSourceConfiguration configuration, int scope ) {
        // The second argument makes the dialog modal, which is what lets showDialog read the
        // result right after setVisible returns.
        super( frame, true );
        this.scope = scope;
        this.configuration = configuration;
        this.localBehaviour = new LocalBehaviour();
        this.focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();

        // Must run before buildLayout, which sets the enabled state of the check-connection button
        // from the driver class text that populateFields has just filled in.
        populateFields();
        buildLayout();
    }

    private void populateFields() {

        // LimitedDocument caps the name at 80 characters and rejects any inserted text that
        // contains '/'.
        configNameField.setDocument( new LimitedDocument( 80 ) );
        configNameField.setText( configuration.getConfigurationName() );

        //if the configuration has a driver class but no URL
        //then use the known URL prefix of the driver
        databaseClassField.setText( configuration.getProperty( "databaseClassName" ) );
        driverLibraryField.setText( configuration.getProperty( "driverLibrary" ) );
        String driverClass = configuration.getProperty( "driverClassName" );
        driverClassField.setText( driverClass );
        String url = configuration.getProperty( "url" );
        // The known prefix only fills in a URL that is empty while a driver class is set; with the
        // "oracle.jdbc.driver.OracleDriver" class and no URL, the field starts as
        // "jdbc:oracle:thin:@".
        if( url.length() == 0 && driverClass.length() > 0 ) {
            url = driverUrlPrefixes.getProperty( driverClass, "" );
        }
        urlField.setText( url );
        userField.setText( configuration.getProperty( "user" ) );
        passwordField.setText( configuration.getProperty( "password" ) );
        savePasswordBox.setText( UiResources.getString( "savingpassword" ) );
        savePasswordBox.setSelected( configuration.isSavePassword() );
        catalogField.setText( configuration.getCatalog() );

        //install all the properties except the ones on 
        //the following list into the property table.
        Properties props = configuration.getProperties();

        // These keys are shown in dedicated fields, so they are removed to keep them out of the
        // generic property table; copyToConfiguration writes them back from the fields.
        props.remove( "databaseClassName" );
        props.remove( "driverClassName" );
        props.remove( "driverLibrary" );
        props.remove( "password" );
        props.remove( "savePassword" );
        props.remove( "url" );
        props.remove( "user" );
        props.remove( "catalog" );

        // The model sorts the remaining keys, turns "true"/"false" strings into Booleans and
        // appends the add-property row.
        propertiesModel.loadProperties( props );

        //set the custom editor and renderer
        propertiesTable.setDefaultEditor( booleanClass == null ? ( booleanClass = classForName( "java.lang.Boolean" ) )
                : booleanClass, new BooleanPropertyEditor() );
        // booleanClass and objectClass are filled in lazily on first use; together with
        // PropertiesTable.getCellEditor, the Boolean editor registered just above handles cells
        // whose value is a Boolean.
        propertiesTable
                .setDefaultRenderer( objectClass == null ? ( objectClass = classForName( "java.lang.Object" ) )
                        : objectClass, new NoFocusTableCellRenderer() );
    }

    private void buildLayout() {
        Container c = getContentPane();
        c.setLayout( new BorderLayout() );

        setTitle( UiResources.getString( "dds.title" ) );

        JPanel main = new JPanel( new BorderLayout() );
        JLabel lName = new JLabel( UiResources.getString( "dsc.config_name" ) );
        JLabel lDriverName = new JLabel( UiResources.getString( "dsc.driver_name" ) );
        JLabel lDatabaseName = new JLabel( UiResources.getString( "dsc.database_name" ) );
        JLabel lDriverLibrary = new JLabel( UiResources.getString( "dsc.driver_library" ) );
        JLabel lUrl = new JLabel( UiResources.getString( "dsc.url" ) );
        JLabel lUser = new JLabel( UiResources.getString( "user" ) );
        JLabel lPassword = new JLabel( UiResources.getString( "password" ) );
        JLabel lCatalog = new JLabel( UiResources.getString( "catalog" ) );

        JPanel north = LaF.createNorthPanel( UiResources.getString( "dds.subtitle" ), UiResources
                .getString( "dds.description" ), UiResources.getIcon( "defaultDriver.gif" ) );
        main.add( north, BorderLayout.NORTH );

        JPanel fields = new JPanel( new GridBagLayout() );
        // Column 0 holds the labels; the fields span columns 1 and 2 with horizontal weight 1, so
        // they absorb any extra width.
        fields.setPreferredSize( new Dimension( 460, 480 ) );

        Insets left = new Insets( 10, 10, 0, 10 );
        Insets right = new Insets( 10, 0, 0, 10 );

        //row 1, configuration name
        fields.add( lName, new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, left, 0, 0 ) );
        fields.add( configNameField, new GridBagConstraints( 1, 1, 2, 1, 1, 0, GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, right, 0, 0 ) );

        //row 2, driver class name
        fields.add( lDriverName, new GridBagConstraints( 0, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, left, 0, 0 ) );
        fields.add( driverClassField, new GridBagConstraints( 1, 2, 2, 1, 1, 0, GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, right, 0, 0 ) );

        //row 3, database class name
        fields.add( lDatabaseName, new GridBagConstraints( 0, 3, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, left, 0, 0 ) );
        fields.add( databaseClassField, new GridBagConstraints( 1, 3, 2, 1, 1, 0, GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, right, 0, 0 ) );

        //row 4, driver library name
        fields.add( lDriverLibrary, new GridBagConstraints( 0, 4, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, left, 0, 0 ) );
        // Row 4 is the one row where the field takes only column 1, leaving column 2 for the
        // browse button; its right inset is 0 so the button sits directly beside it.
        fields.add( driverLibraryField, new GridBagConstraints( 1, 4, 1, 1, 1, 0, GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 0 ), 0, 0 ) );
        fields.add( browseButton, new GridBagConstraints( 2, 4, 1, 1, 0, 0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, right, 0, 0 ) );

        //row 5, the url
        fields.add( lUrl, new GridBagConstraints( 0, 5, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                left, 0, 0 ) );
        fields.add( urlField, new GridBagConstraints( 1, 5, 2, 1, 1, 0, GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, right, 0, 0 ) );

        //row 6
        fields.add( lUser, new GridBagConstraints( 0, 6, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                left, 0, 0 ) );
        fields.add( userField, new GridBagConstraints( 1, 6, 2, 1, 1, 0, GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, right, 0, 0 ) );

        //row 7
        fields.add( lPassword, new GridBagConstraints( 0, 7, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, left, 0, 0 ) );
        fields.add( passwordField, new GridBagConstraints( 1, 7, 2, 1, 1, 0, GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, right, 0, 0 ) );

        //row 8
        fields.add( savePasswordBox, new GridBagConstraints( 1, 8, 2, 1, 1, 0, GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, right, 0, 0 ) );

        //row 9
        fields.add( lCatalog, new GridBagConstraints( 0, 9, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, left, 0, 0 ) );
        fields.add( catalogField, new GridBagConstraints( 1, 9, 2, 1, 1, 0, GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, right, 0, 0 ) );

        //row 10, the properties table
        JScrollPane scrollPane = new JScrollPane( propertiesTable );
        // Gives the empty area below the last table row the same background as the rows.
        scrollPane.getViewport().setBackground( propertiesTable.getBackground() );
        // The table spans all three columns and is the only cell with vertical weight 1, so it
        // takes all the extra height of the 460x480 panel.
        fields.add( scrollPane, new GridBagConstraints( 0, 10, 3, 1, 1, 1, GridBagConstraints.EAST,
                GridBagConstraints.BOTH, new Insets( 10, 10, 0, 10 ), 0, 0 ) );

        main.add( fields, BorderLayout.CENTER );

        JPanel buttons = new JPanel();
        buttons.setLayout( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );
        buttons.setBorder( LaF.getBorder( 0 ) );

        buttons.add( checkConnectionButton );
        buttons.add( okButton );
        buttons.add( cancelButton );
        buttons.add( helpButton );

        main.add( buttons, BorderLayout.SOUTH );

        c.add( main, BorderLayout.CENTER );

        // One LocalBehaviour instance serves every button and tells them apart by the event
        // source.
        okButton.addActionListener( localBehaviour );
        cancelButton.addActionListener( localBehaviour );
        helpButton.addActionListener( localBehaviour );
        browseButton.addActionListener( localBehaviour );
        checkConnectionButton.addActionListener( localBehaviour );

        // Double-clicks on the add-property row are handled by LocalBehaviour.mouseClicked.
        propertiesTable.addMouseListener( localBehaviour );

        //a custom behaviour to make TAB change the focus instead of the table cell
        InputMap inputMap = this.propertiesTable.getInputMap( JComponent.WHEN_FOCUSED );
        // JTable normally uses Tab to move between cells; binding it to a custom action makes Tab
        // leave the table like in the other fields.
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_TAB, 0 ), "tab" );
        this.propertiesTable.getActionMap().put( "tab", new AbstractAction() {
            public final void actionPerformed( ActionEvent e ) {
                focusManager.focusNextComponent( propertiesTable );
            }
        } );
        // Shift+Tab is bound the same way, moving focus to the previous component.
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_TAB, Event.SHIFT_MASK ), "tab_shift" );
        this.propertiesTable.getActionMap().put( "tab_shift", new AbstractAction() {
            public final void actionPerformed( ActionEvent e ) {
                focusManager.focusPreviousComponent( propertiesTable );
            }
        } );

        //close the dialog with ESC
        KeyStroke escStroke = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
        // Registered on the main panel with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so Escape works
        // whichever child has focus.
        InputMap map = main.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
        map.put( escStroke, "escape" );
        main.getActionMap().put( "escape", new AbstractAction() {
            public final void actionPerformed( ActionEvent e ) {
                // Disposing without commit leaves `confirmed` false, so Escape acts like Cancel.
                dispose();
            }
        } );

        //set the state of the 'check connection' button to the current 
        //content of the driver class field.
        checkConnectionButton.setEnabled( driverClassField.getText().trim().length() > 0 );
        // Every kind of document change recomputes the state, so a driver class made only of
        // spaces keeps the button disabled.
        driverClassField.getDocument().addDocumentListener( new DocumentListener() {
            public final void changedUpdate( DocumentEvent e ) {
                updateCheckButtonState();
            }

            public final void insertUpdate( DocumentEvent e ) {
                updateCheckButtonState();
            }

            public final void removeUpdate( DocumentEvent e ) {
                updateCheckButtonState();
            }

            private void updateCheckButtonState() {
                checkConnectionButton.setEnabled( driverClassField.getText().trim().length() > 0 );
            }
        } );

        // Enter in any field triggers OK.
        getRootPane().setDefaultButton( okButton );

        // Closing the window only disposes it, which is the same as Cancel.
        setDefaultCloseOperation( DISPOSE_ON_CLOSE );
        LaF.center( this );
    }

    /**
     * Saves under the name in the name field, refusing an empty name or one already used in this
     * scope by another configuration; on any refusal or error the dialog stays open.
     */
    private void saveNamedConfiguration() {
        try {
            String name = configNameField.getText();
            if( name.length() == 0 ) {
                UiResources.showInfo( this, "dsc.enterConfigName" );
                return;
            }

            // An empty configuration name marks a configuration that has never been saved, so the
            // entered name must not exist yet in this scope.
            if( configuration == null || configuration.getConfigurationName().length() == 0 ) {
                //this is a new configuration. the user must enter a 
                //unique name for the configuration
                if( DataSourceConfigurationManager.exists( name, scope ) ) {
                    UiResources.showInfo( this, "dsc.configNameAlreadyExists" );
                    configNameField.requestFocus();
                    return;
                } else {
                    //ok, we got a new name for the configuration
                    configuration = DataSourceConfigurationManager.createDataSourceConfiguration( name, scope );
                    commit();
                }
            } else {
                //remove the old config and add it under the new name.
                if( !configuration.getConfigurationName().equals( name )
                        && DataSourceConfigurationManager.exists( name, scope ) ) {
                    UiResources.showInfo( this, "dsc.configNameAlreadyExists" );
                    configNameField.requestFocus();
                    return;
                } else {
                    // When the name is unchanged the exists check is skipped, and the
                    // configuration is removed and recreated under the same name; a rename removes
                    // the old entry before the new one is created.
                    DataSourceConfigurationManager.removeDatasourceConfiguration( configuration
                            .getConfigurationName(), scope );
                    //ok, we got a new name for the configuration
                    configuration = DataSourceConfigurationManager.createDataSourceConfiguration( name, scope );
                    commit();
                }
            }

            // Reached only after commit, so the dialog closes only once the configuration was
            // saved and `confirmed` is true.
            dispose();
        } catch( Throwable t ) {
            // Any failure, including errors, is shown to the user and the dialog stays open for
            // another attempt.
            UiResources.showError( this, t );
        }
    }

    /**
     * Builds a unique throwaway name from the hex current time in milliseconds followed by a hex
     * random int, copies the current field values into that configuration and saves it under scope
     * 4.
     */
    private DataSourceConfiguration createTempConfiguration() {
        // Removes any previous temporary configuration first, so at most one stays stored by this
        // dialog.
        if( tempConfiguration != null ) {
            removeTempConfiguration();
        }
        //the name of the temp config is built from the current time and a random number
        tempConfiguration = DataSourceConfigurationManager.createDataSourceConfiguration( Long.toHexString( System
                .currentTimeMillis() )
                + Integer.toHexString( new Random().nextInt() ), 4 );
        copyToConfiguration( tempConfiguration );
        // Saved before it is returned, since testConnection checks the connection on this stored
        // configuration.
        DataSourceConfigurationManager.saveDataSourceConfiguration( tempConfiguration, 4 );

        return tempConfiguration;
    }

    private void removeTempConfiguration() {
        DataSourceConfigurationManager.removeDatasourceConfiguration( tempConfiguration.getConfigurationName(),
                4 );
        tempConfiguration = null;
    }

    /**
     * Writes every field value and the property table into c; used both for the real save and for
     * the temporary test configuration, so both see identical values.
     */
    private void copyToConfiguration( DataSourceConfiguration c ) {
        c.setDatabaseClassname( databaseClassField.getText() );
        String driverClass = driverClassField.getText();
        c.setDriverClassname( driverClass );
        c.setDriverLibrary( driverLibraryField.getText() );
        String url = urlField.getText();
        // The same empty-URL rule as in populateFields: a URL cleared by the user is replaced by
        // the driver's known prefix when one exists.
        if( url.length() == 0 && driverClass.length() > 0 ) {
            url = driverUrlPrefixes.getProperty( driverClass, "" );
        }
        c.setUrl( url );
        c.setUser( userField.getText() );
        // The password field returns a char array, which is turned into a String for the
        // configuration.
        c.setPassword( new String( passwordField.getPassword() ) );
        c.setSavePassword( savePasswordBox.isSelected() );
        c.setCatalog( catalogField.getText() );
        // toProperties leaves out the add-property row and turns Boolean cells back into
        // "true"/"false" strings.
        c.addProperties( propertiesModel.toProperties() );
    }

    /**
     * Copy the values from the fields to the configuration and save it. Sets the flag confirmed to true.
     */
    private void commit() {
        // configuration must already be the instance created under the entered name;
        // saveNamedConfiguration sets it right before calling this.
        copyToConfiguration( configuration );
        DataSourceConfigurationManager.saveDataSourceConfiguration( configuration, scope );
        confirmed = true;
    }

    /**
     * Tests the connection on a temporary copy so that the edited configuration is never saved
     * just for a test; the finally block removes the copy on every path, including a cancelled
     * password prompt.
     */
    private void testConnection() {
        tempConfiguration = createTempConfiguration();

        try {
            //without a saved password the password must be entered
            String pwd = tempConfiguration.getPassword();
            // Asks for a password only when none is stored and saving the password is off; an
            // entered password is set on the temporary copy alone.
            if( ( pwd == null || pwd.equals( "" ) ) && !tempConfiguration.isSavePassword() ) {
                //query the user for the password
                pwd = PasswordDialog.execute( UiResources.getParentFrame( this ), configuration
                        .getConfigurationName() );
                // A null result means the password dialog was cancelled; the return still runs the
                // finally block, which removes the temporary configuration.
                if( pwd == null ) {
                    //user has canceled
                    return;
                } else {
                    tempConfiguration.setPassword( pwd );
                }

            }

            // A null message means the connection succeeded; any other message is appended to the
            // failure text.
            String message = tempConfiguration.checkConnection();
            String str;
            if( message == null ) {
                str = UiResources.getString( "dsc.connectionValid" );
            } else {
                str = UiResources.getString( "dsc.connectionInvalid" ) + " " + message;
            }
            UiResources.showInfo( this, str );
        } finally {
            if( tempConfiguration != null ) {
                removeTempConfiguration();
            }
        }
    }

    /**
     * Ends an active cell edit so the typed value reaches the model before toProperties reads it;
     * without this the last edit would be lost on OK or on a test.
     */
    private void stopTableCellEditing() {
        if( propertiesTable.isEditing() ) {
            TableCellEditor editor = propertiesTable.getCellEditor();
            if( editor != null ) {
                editor.stopCellEditing();
            }
        }
    }

    //class variables

    static Class classForName( String name ) {
        // Converts the checked ClassNotFoundException into the unchecked NoClassDefFoundError so
        // it can be used inside field initialisers and expressions.
        try {
            return Class.forName( name );
        } catch( ClassNotFoundException e ) {
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }

    /**
     * Lazy caches filled by populateFields on first use and shared by all dialog instances.
     */
    static Class booleanClass;
    static Class objectClass;

    //inner classes

    private final class LocalBehaviour extends MouseAdapter implements ActionListener {
        public final void actionPerformed( ActionEvent e ) {
            Object source = e.getSource();
            if( source == okButton ) {
                // An open cell editor is committed before saving, so that the edit is included.
                stopTableCellEditing();
                saveNamedConfiguration();
            } else if( source == cancelButton ) {
                dispose();
            } else if( source == helpButton ) {
                HelpDialog.showHelp( DataSourceDialog2.this, "DefaultDataSource" );
            } else if( source == checkConnectionButton ) {
                stopTableCellEditing();
                testConnection();
            } else if( source == browseButton ) {
                // Fills the driver library field with the absolute path of one chosen file;
                // cancelling leaves the field unchanged.
                JFileChooser chooser = new JFileChooser();
                chooser.setFileFilter( new FileFilter() {
                    public final boolean accept( File f ) {
                        // Directories are accepted so the user can move through folders;
                        // FILES_ONLY still prevents choosing one.
                        if( f.isDirectory() ) {
                            return true;
                        }
                        String name = f.getName();
                        // The extension check is case-insensitive: "Driver.JAR" gives "jar" and is
                        // accepted, while "driver" has no dot and is rejected.
                        int idx = name.lastIndexOf( '.' );
                        if( idx != -1 ) {
                            String ext = name.substring( idx + 1 ).toLowerCase();
                            if( "jar".equals( ext ) || "zip".equals( ext ) ) {
                                return true;
                            }
                        }
                        return false;
                    }

                    public final String getDescription() {
                        return UiResources.getString( "dsc.jar_zip" );
                    }
                } );
                chooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
                chooser.setMultiSelectionEnabled( false );
                if( JFileChooser.APPROVE_OPTION == chooser.showOpenDialog( DataSourceDialog2.this ) ) {
                    File f = chooser.getSelectedFile();
                    driverLibraryField.setText( f.getAbsolutePath() );
                }
            }
        }

        /**
         * Only a left-button double-click on the trailing add-property row does anything; clicks
         * on other rows are ignored here.
         */
        public final void mouseClicked( MouseEvent e ) {
            if( e.getButton() == MouseEvent.BUTTON1 ) {
                if( e.getClickCount() > 1 ) {
                    //create a new parameter
                    int row = propertiesTable.rowAtPoint( e.getPoint() );
                    // The table sorts its rows, so the clicked view row is mapped to a model row
                    // before it is compared with the model's last index.
                    int modelRow = propertiesTable.toModelRow( row );
                    int last = propertiesModel.getRowCount() - 1;
                    if( modelRow == last ) {
                        //special row was clicked
                        String id = "<" + UiResources.getString( "property_name" ) + ">";
                        // Inserting at index `last` puts the placeholder before the add-property
                        // row, which moves down by one and stays last.
                        propertiesModel.insertRow( last, new Object[] { id, "" } );
                        propertiesTable.setRowSelectionInterval( last, last );
                        // The model index is mapped back to a view row so editing starts on the
                        // new row wherever the sort placed it.
                        propertiesTable.editCellAt( propertiesTable.toViewRow( last ), 0 );
                        Component c = propertiesTable.getEditorComponent();
                        c.requestFocus();
                        // The whole placeholder text is selected so that the first keystroke
                        // replaces it; the length is that of id, for example 7 for "<label>".
                        if( c instanceof JTextField ) {
                            ( (JTextField)c ).setSelectionStart( 0 );
                            ( (JTextField)c ).setSelectionEnd( id.length() );
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks the cell editor from the class of each cell's value, not from the column.
     */
    final class PropertiesTable extends SortedTable {

        PropertiesTable( PropertiesTableModel propertiesModel ) {
            super( propertiesModel );
        }

        public final TableCellEditor getCellEditor( int row, int column ) {
            Object value = getValueAt( row, column );
            // Boolean values get the BooleanPropertyEditor registered in populateFields; other
            // values use the editor JTable finds for their class or a superclass.
            return super.getDefaultEditor( value.getClass() );
        }

    }

    /**
     * Content model for a parameter table. The model maintains a special row which can be clicked to add new parameters.
     */
    final class PropertiesTableModel extends DefaultTableModel {

        /**
         * The same String instance is placed in the last row and used by toProperties to recognise
         * that row by identity.
         */
        final String newRowLabel;

        PropertiesTableModel() {
            super();
            newRowLabel = UiResources.getString( "dsc.addNewProperty" );
        }

        /**
         * Shifts every element before the first match one slot to the right and puts value at
         * index 0; with [a, catalog, host, x] and "host" the result is [host, a, catalog, x]. No
         * match leaves the array unchanged.
         */
        private static void moveToFront( Object[] a, String value ) {
            for( int i = 0; i < a.length; i++ ) {
                // Keys are compared by toString, so only the first matching key is moved.
                if( value.equals( a[i].toString() ) ) {
                    int j = i;
                    while( j > 0 ) {
                        a[j] = a[j - 1];
                        j--;
                    }
                    a[0] = value;
                    break;
                }
            }
        }

        /**
         * Replaces all rows with the given properties in two columns: keys sorted alphabetically,
         * a few well-known keys first, and the add-property row last.
         */
        final void loadProperties( Properties properties ) {

            super.setRowCount( 0 );
            super.setColumnCount( 2 );

            //sort the property names alphabetically
            Object[] a = properties.keySet().toArray();
            // Sorting Object[] uses natural ordering, so each key must be Comparable with the
            // others; Strings are compared case-sensitively.
            Arrays.sort( a );

            //put host, service, catalog, database and schema to the top
            moveToFront( a, "schema" );
            // Each call puts its key in front of the previous ones, so the reverse call order
            // gives the final top order host, service, catalog, database, schema for the keys that
            // are present.
            moveToFront( a, "database" );
            moveToFront( a, "catalog" );
            moveToFront( a, "service" );
            moveToFront( a, "host" );

            //build new properties
            for( int i = 0; i < a.length; i++ ) {
                // Only the exact strings "true" and "false" become Booleans; "TRUE" or "yes" stay
                // strings and use the text editor.
                Object value = properties.get( a[i] );
                //a special hack for boolean values.. boolean values are stored as 
                //Strings in the properties object, so we need to convert them into 
                //Booleans in order to use the boolean editor for them.
                if( value.equals( "true" ) ) {
                    value = Boolean.TRUE;
                } else if( value.equals( "false" ) ) {
                    value = Boolean.FALSE;
                }
                super.addRow( new Object[] { a[i], value } );
            }

            //add a last row that can be clicked to add a new property
            super.addRow( new Object[] { newRowLabel, "" } );

            // Signals a full data change after the rows have been rebuilt.
            fireTableDataChanged();
        }

        /**
         * Convert the parameter table to a properties object. The values are retrieved using getValueAt(). The Boolean values true/false in the table are replaced by strings true/false.
         * 
         * @return The properties object.
         */
        final Properties toProperties() {
            // Walks every model row, turns Boolean.TRUE/FALSE back into "true"/"false", and skips
            // the trailing add-property row.
            Properties properties = new Properties();
            int rows = getRowCount();
            for( int i = 0; i < rows; i++ ) {
                Object name = getValueAt( i, 0 );
                Object value = getValueAt( i, 1 );
                if( value.equals( Boolean.TRUE ) ) {
                    value = "true";
                } else if( value.equals( Boolean.FALSE ) ) {
                    value = "false";
                }
                // An identity comparison with newRowLabel, the String object placed in the last
                // row by loadProperties.
                if( name != newRowLabel ) {
                    properties.put( name, value );
                }
            }
            return properties;
        }

        /**
         * Column headers come from the UI resources; any column besides 0 and 1 has no name.
         */
        public final String getColumnName( int column ) {
            switch( column ) {
                case 0:
                    return UiResources.getString( "property_name" );
                case 1:
                    return UiResources.getString( "property_value" );
                default:
                    return null;
            }
        }

        /**
         * Returns false for the last row (special to place new entry).
         */
        public final boolean isCellEditable( int row, int column ) {
            // The add-property row is never edited in place; a double-click on it inserts a new
            // row instead.
            if( row == getRowCount() - 1 ) {
                return false;
            }
            return super.isCellEditable( row, column );
        }

        public final void setValueAt( Object value, int rowIndex, int columnIndex ) {
            // A new property name equal to the name in any other row is reported to the user and
            // rejected with an IllegalArgumentException before the model changes; values in column
            // 1 are not checked.
            if( columnIndex == 0 ) {
                //first column contains property id, we do not allow to have
                //duplicate entries
                for( int i = 0; i < getRowCount(); i++ ) {
                    if( i != rowIndex ) {
                        // Row rowIndex itself is skipped, so setting a row's name to its current
                        // value is accepted.
                        if( value.equals( getValueAt( i, 0 ) ) ) {
                            //clash
                            String message = UiResources.formatArgument( "emi.duplproperty", String.valueOf( value ) );
                            UiResources.showInfo( DataSourceDialog2.this, message );
                            throw new IllegalArgumentException( message );
                        }
                    }
                }
            }
            super.setValueAt( value, rowIndex, columnIndex );
        }
    }

    /**
     * Edits Boolean cells with a combo box of localized true/false labels and hands a Boolean back
     * to the model.
     */
    private static final class BooleanPropertyEditor extends DefaultCellEditor {

        /**
         * Loaded once per class from UI resources; the combo box contents and getCellEditorValue
         * both compare against these exact strings.
         */
        private static final String trueLabel = UiResources.getString( "valueTrue" );
        private static final String falseLabel = UiResources.getString( "valueFalse" );

        public BooleanPropertyEditor() {
            super( new JComboBox( new Object[] { trueLabel, falseLabel } ) {
                // The model holds Booleans while the combo box lists labels, so a Boolean is
                // mapped to its label before selection; any other object is selected unchanged.
                public final void setSelectedItem( Object anObject ) {
                    if( anObject instanceof Boolean ) {
                        if( ( (Boolean)anObject ).booleanValue() ) {
                            super.setSelectedItem( BooleanPropertyEditor.getTrueLabel() );
                        } else {
                            super.setSelectedItem( BooleanPropertyEditor.getFalseLabel() );
                        }
                    } else {
                        super.setSelectedItem( anObject );
                    }
                }
            } );
        }

        /**
         * Maps the selected label back to a Boolean: only the true label gives Boolean.TRUE,
         * anything else gives Boolean.FALSE, which keeps toProperties writing "true" or "false".
         */
        public final Object getCellEditorValue() {
            if( super.getCellEditorValue().equals( trueLabel ) ) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        }

        static String getTrueLabel() {
            return trueLabel;
        }

        static String getFalseLabel() {
            return falseLabel;
        }
    }
}
