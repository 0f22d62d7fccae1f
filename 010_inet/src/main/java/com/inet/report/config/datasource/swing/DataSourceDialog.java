/*
 * Shows a modal Swing dialog for editing a generic data source configuration: driver and database
 * class, driver library, URL, user, password, catalog and a table of extra properties. showDialog
 * first hands the configuration to StyleSheetDataSourceDialog when a driver style sheet matches
 * it; otherwise it builds this dialog, where fillFields copies the configuration into the widgets
 * and buildLayout arranges them and wires one shared DialogListener. On OK, ok() validates the
 * input, creates the target through DataSourceConfigurationManager and writes the widgets into it
 * via copyFieldsTo and save. The confirmed flag then tells showDialog whether to return that
 * configuration or null. Check Connection writes the same fields into a temporary configuration,
 * validates it and always removes it again; the inner table model keeps a last, non-editable "add
 * new property" row and shows "true"/"false" values as Booleans with a combo box editor.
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
import java.util.Locale;
import java.util.Properties;
import java.util.Random;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

/**
 * Dialog for the configuration of a generic data source.
 */
public class DataSourceDialog extends JDialog
{
    /**
     * Localized message and icon lookup for the default locale; each constructor assigns it first
     * because PropertyTableModel reads it in its own constructor.
     */
    private DialogUtils messages;

    private JTextField configNameField, driverClassField, databaseClassField, driverLibraryField;
    private JTextField urlField, userField, catalogField;
    private JCheckBox savePasswordCheckBox;
    private JPasswordField passwordField;
    /**
     * Holds the extra properties as key/value rows followed by one add-new row; copyFieldsTo reads
     * it back through getProperties.
     */
    private PropertyTableModel propertyModel;
    private PropertyTable propertyTable;
    private JButton okButton, cancelButton, helpButton, checkConnectionButton, browseButton;
    /**
     * The configuration being edited; ok() replaces it with a newly created one under the entered
     * name, and showDialog returns that instance once confirmed.
     */
    private DataSourceConfiguration configuration;
    /**
     * Temporary configuration that exists under configuration type 4 only while a connection check
     * runs; null at all other times.
     */
    private DataSourceConfiguration testConfiguration;
    /**
     * Set to true only in save(), so closing by Cancel, Escape or the window button leaves it
     * false and showDialog returns null.
     */
    private boolean confirmed = false;
    private DialogListener listener;
    /**
     * Passed unchanged to every lookup, create and remove call on DataSourceConfigurationManager
     * and to configuration.save.
     */
    private int configType;
    /**
     * When false, the title gets a read-only suffix and the OK button is disabled.
     */
    private boolean editable;

    /**
     * Maps a driver class name to the URL prefix that fills an empty URL, both when loading the
     * fields and when copying them out.
     */
    private static Properties driverUrlPrefixes;

    /**
     * Filled once at class load; lookups pass "" as the default, so a driver class missing from
     * this table leaves the URL empty.
     */
    static
    {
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
     *
     * @param parent Frame
     * @param ds DataSourceConfiguration
     * @param configType int
     * @param editable boolean
     */
    private DataSourceDialog( Frame parent, DataSourceConfiguration ds, int configType, boolean editable )
    {
        // The second argument makes the dialog modal, so setVisible in showDialog blocks until the
        // dialog is disposed.
        super( parent, true );
        this.messages = DialogUtils.getInstance( Locale.getDefault() );
        // The widgets are created before initialize because fillFields and buildLayout fill and
        // place these same instances.
        configNameField = new JTextField();
        driverClassField = new JTextField();
        databaseClassField = new JTextField();
        driverLibraryField = new JTextField();
        urlField = new JTextField();
        userField = new JTextField();
        passwordField = new JPasswordField();
        savePasswordCheckBox = new JCheckBox();
        catalogField = new JTextField();
        // The model's constructor reads messages, which is why messages is assigned above before
        // this line.
        propertyModel = new PropertyTableModel();
        propertyTable = new PropertyTable( propertyModel );
        okButton = new JButton( messages.getMsg( "ok" ) );
        cancelButton = new JButton( messages.getMsg( "cancel" ) );
        helpButton = new JButton( messages.getMsg( "help" ) );
        checkConnectionButton = new JButton( messages.getMsg( "dsc.checkConnection" ) );
        browseButton = new JButton( "..." );
        initialize( ds, configType, editable );
    }

    /**
     *
     * @param parent Dialog
     * @param ds DataSourceConfiguration
     * @param configType int
     * @param editable boolean
     */
    private DataSourceDialog( Dialog parent, DataSourceConfiguration ds, int configType, boolean editable )
    {
        // Same steps as the Frame constructor; JDialog takes either a Frame or a Dialog owner, and
        // showDialog picks the matching constructor.
        super( parent, true );
        this.messages = DialogUtils.getInstance( Locale.getDefault() );
        configNameField = new JTextField();
        driverClassField = new JTextField();
        databaseClassField = new JTextField();
        driverLibraryField = new JTextField();
        urlField = new JTextField();
        userField = new JTextField();
        passwordField = new JPasswordField();
        savePasswordCheckBox = new JCheckBox();
        catalogField = new JTextField();
        propertyModel = new PropertyTableModel();
        propertyTable = new PropertyTable( propertyModel );
        okButton = new JButton( messages.getMsg( "ok" ) );
        cancelButton = new JButton( messages.getMsg( "cancel" ) );
        helpButton = new JButton( messages.getMsg( "help" ) );
        checkConnectionButton = new JButton( messages.getMsg( "dsc.checkConnection" ) );
        browseButton = new JButton( "..." );
        initialize( ds, configType, editable );
    }

    /**
     *
     * @param ds DataSourceConfiguration
     * @param configType int
     * @param editable boolean
     */
    private void initialize( DataSourceConfiguration ds, int configType, boolean editable )
    {
        this.configType = configType;
        configuration = ds;
        this.editable = editable;
        // The listener and the focus manager must exist before buildLayout, which registers the
        // listener and uses the focus manager in the Tab actions.
        listener = new DialogListener();
        focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        // fillFields runs before buildLayout so the initial update of the driver document listener
        // sees the loaded driver and database class texts.
        fillFields();
        buildLayout();
    }

    /**
     *
     * @param parent Window
     * @param source DataSourceConfiguration
     * @param configType int
     * @param editable boolean
     * @return DataSourceConfiguration
     */
    public static DataSourceConfiguration showDialog( Window parent, DataSourceConfiguration source, int configType,
                                                      boolean editable )
    {
        // When a style sheet matches the configuration, the specialized dialog handles it
        // completely and this class is never instantiated.
        DriverStyleSheet driverStylesheet = DriverStyleSheetFactory.getInstance( Locale.getDefault() )
                .getDriverStylesheetByDataSourceConfiguration( source );
        if( driverStylesheet != null ) {
            return StyleSheetDataSourceDialog.showDialog( parent, source, configType,
                                                          driverStylesheet, editable );
        }
        DataSourceDialog dialog;
        // Any parent that is not a Dialog goes to the Frame constructor through a cast.
        if( parent instanceof Dialog ) {
            dialog = new DataSourceDialog( (Dialog)parent, source, configType, editable );
        } else {
            dialog = new DataSourceDialog( (Frame)parent, source, configType, editable );
        }
        // pack sizes the dialog from its preferred sizes; because the dialog is modal, setVisible
        // returns only after dispose, so the confirmed check below sees the final state.
        dialog.pack();
        dialog.validate();
        dialog.setVisible( true );

        // confirmed is set only by a successful save(), in which case configuration is the
        // instance ok() created and saved.
        if( dialog.confirmed ) {
            return dialog.configuration;
        } else {
            return null;
        }
    }

    private KeyboardFocusManager focusManager; // for handling TAB inside the property table

    /**
     * Fills all widgets on the dialog with the initial data from
     * the configuration.
     */
    private void fillFields()
    {
        // The document is replaced before setText so the loaded name is also held to the
        // 80-character limit.
        configNameField.setDocument( new LengthLimitedDocument( 80 ) );
        configNameField.setText( configuration.getConfigurationName() );
        databaseClassField.setText( configuration.getProperty( "databaseClassName" ) );
        driverLibraryField.setText( configuration.getProperty( "driverLibrary" ) );
        String driverClassString = configuration.getProperty( "driverClassName" );
        driverClassField.setText( driverClassString );
        String urlString = configuration.getProperty( "url" );
        // URL fallback: a stored URL of "" with driver "com.inet.ora.OraDriver" shows
        // "jdbc:inetora:"; with an empty driver class the URL stays empty.
        if( urlString.length() == 0 && driverClassString.length() > 0 ) {
            urlString = driverUrlPrefixes.getProperty( driverClassString, "" );
        }
        urlField.setText( urlString );
        userField.setText( configuration.getProperty( "user" ) );
        passwordField.setText( configuration.getProperty( "password" ) );
        savePasswordCheckBox.setText( messages.getMsg( "savingpassword" ) );
        savePasswordCheckBox.setSelected( configuration.isSavePassword() );
        catalogField.setText( configuration.getCatalog() );
        // Keys that have their own fields above are removed so they do not show up again as rows
        // of the property table.
        Properties properties = configuration.getProperties();
        properties.remove( "databaseClassName" );
        properties.remove( "driverClassName" );
        properties.remove( "driverLibrary" );
        properties.remove( "password" );
        properties.remove( "savePassword" );
        properties.remove( "url" );
        properties.remove( "user" );
        properties.remove( "catalog" );
        propertyModel.setProperties( properties );
        // set editor and renderer
        propertyTable.setDefaultEditor( Boolean.class, new BooleanCellEditor() );
        propertyTable.setDefaultRenderer( Object.class, new DriverCellRenderer() );
    }

    /**
     * Creates all the necessary subcomponents of the dialog
     */
    private void buildLayout()
    {
        Container contentPane = getContentPane();
        contentPane.setLayout( new BorderLayout() );

        // Set title of dialog
        String title = messages.getMsg( "dds.title" );
        // A read-only dialog shows the localized read-only marker in parentheses after the title.
        if( !editable ) {
            title += " (" + messages.getMsg( "readonly" ) + ")";
        }
        setTitle( title );

        // Top outer panel
        JPanel wrapPanel = new JPanel( new BorderLayout() );

        // Labels
        JLabel configLabel = new JLabel( messages.getMsg( "dsc.config_name" ) );
        JLabel driverLabel = new JLabel( messages.getMsg( "dsc.driver_name" ) );
        JLabel databaseLabel = new JLabel( messages.getMsg( "dsc.database_name" ) );
        JLabel driverLibrary = new JLabel( messages.getMsg( "dsc.driver_library" ) );
        JLabel urlLabel = new JLabel( messages.getMsg( "dsc.url" ) );
        JLabel userLabel = new JLabel( messages.getMsg( "user" ) );
        JLabel passwordLabel = new JLabel( messages.getMsg( "password" ) );
        JLabel catalogLabel = new JLabel( messages.getMsg( "catalog" ) );

        // North panel
        wrapPanel.add( LaF.createNorthPanel( messages.getMsg( "dds.subtitle" ), messages.getMsg( "dds.description" ),
                                             messages.getIcon( "defaultDriver.png" ) ), BorderLayout.NORTH );

        // Center panel
        JPanel inputPanel = new JPanel( new GridBagLayout() );
        // Fixed preferred size of the center panel, which pack uses to size the dialog.
        inputPanel.setPreferredSize( new Dimension( 460, 480 ) );

        // Labels get a left and right gap of 10; fields have no left gap so they sit right after
        // the label column.
        Insets labelInsets = new Insets( 10, 10, 0, 10 );
        Insets insets = new Insets( 10, 0, 0, 10 );
        // Rows 1 to 9 share one pattern: label in column 0 that never stretches, field spanning
        // columns 1 and 2 with weightx 1 so it takes all spare width.
        inputPanel.add( configLabel, new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                             GridBagConstraints.NONE, labelInsets, 0, 0 ) );
        inputPanel.add( configNameField, new GridBagConstraints( 1, 1, 2, 1, 1.0, 0.0, GridBagConstraints.EAST,
                                                                 GridBagConstraints.HORIZONTAL, insets, 0, 0 ) );

        inputPanel.add( driverLabel, new GridBagConstraints( 0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                             GridBagConstraints.NONE, labelInsets, 0, 0 ) );
        inputPanel.add( driverClassField, new GridBagConstraints( 1, 2, 2, 1, 1.0, 0.0, GridBagConstraints.EAST,
                                                                  GridBagConstraints.HORIZONTAL, insets, 0, 0 ) );

        inputPanel.add( databaseLabel, new GridBagConstraints( 0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                               GridBagConstraints.NONE, labelInsets, 0, 0 ) );
        inputPanel.add( databaseClassField, new GridBagConstraints( 1, 3, 2, 1, 1.0, 0.0, GridBagConstraints.EAST,
                                                                    GridBagConstraints.HORIZONTAL, insets, 0, 0 ) );

        inputPanel.add( driverLibrary, new GridBagConstraints( 0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                               GridBagConstraints.NONE, labelInsets, 0, 0 ) );
        // The driver library field takes only column 1 and has no right inset, so the browse
        // button in column 2 sits directly beside it.
        inputPanel.add( driverLibraryField, new GridBagConstraints( 1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
                                                                    GridBagConstraints.HORIZONTAL,
                                                                    new Insets( 10, 0, 0, 0 ), 0, 0 ) );
        inputPanel.add( browseButton, new GridBagConstraints( 2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                                                              GridBagConstraints.NONE, insets, 0, 0 ) );

        inputPanel.add( urlLabel, new GridBagConstraints( 0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                          GridBagConstraints.NONE, labelInsets, 0, 0 ) );
        inputPanel.add( urlField, new GridBagConstraints( 1, 5, 2, 1, 1.0, 0.0, GridBagConstraints.EAST,
                                                          GridBagConstraints.HORIZONTAL, insets, 0, 0 ) );

        inputPanel.add( userLabel, new GridBagConstraints( 0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                           GridBagConstraints.NONE, labelInsets, 0, 0 ) );
        inputPanel.add( userField, new GridBagConstraints( 1, 6, 2, 1, 1.0, 0.0, GridBagConstraints.EAST,
                                                           GridBagConstraints.HORIZONTAL, insets, 0, 0 ) );

        inputPanel.add( passwordLabel, new GridBagConstraints( 0, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                               GridBagConstraints.NONE, labelInsets, 0, 0 ) );
        inputPanel.add( passwordField, new GridBagConstraints( 1, 7, 2, 1, 1.0, 0.0, GridBagConstraints.EAST,
                                                               GridBagConstraints.HORIZONTAL, insets, 0, 0 ) );

        // The checkbox has no label of its own and sits in the field columns directly below the
        // password.
        inputPanel.add( savePasswordCheckBox, new GridBagConstraints( 1, 8, 2, 1, 1.0, 0.0, GridBagConstraints.EAST,
                                                                      GridBagConstraints.HORIZONTAL, insets, 0, 0 ) );

        inputPanel.add( catalogLabel, new GridBagConstraints( 0, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                              GridBagConstraints.NONE, labelInsets, 0, 0 ) );
        inputPanel.add( catalogField, new GridBagConstraints( 1, 9, 2, 1, 1.0, 0.0, GridBagConstraints.EAST,
                                                              GridBagConstraints.HORIZONTAL, insets, 0, 0 ) );

        JScrollPane propertyTableScroller = new JScrollPane( propertyTable );
        // The viewport background matches the table so the area below the last row looks like part
        // of the table.
        propertyTableScroller.getViewport().setBackground( propertyTable.getBackground() );
        // The property table spans all three columns and is the only cell with weighty 1.0, so it
        // takes all extra height when the dialog grows.
        inputPanel.add( propertyTableScroller, new GridBagConstraints( 0, 10, 3, 1, 1.0, 1.0, GridBagConstraints.EAST,
                                                                       GridBagConstraints.BOTH, new Insets( 10, 10, 0,
                                                                                                            10 ), 0, 0 ) );

        wrapPanel.add( inputPanel, BorderLayout.CENTER );

        // South panel
        JPanel southPanel = new JPanel();
        southPanel.setLayout( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );
        southPanel.setBorder( LaF.getBorder( 1 ) );
        southPanel.add( checkConnectionButton );
        checkConnectionButton.setName( "btnCheckConnection" );
        southPanel.add( okButton );
        okButton.setName( "inet.lib.ok" );
        southPanel.add( cancelButton );
        cancelButton.setName( "inet.lib.cancel" );
        southPanel.add( helpButton );
        wrapPanel.add( southPanel, BorderLayout.SOUTH );

        contentPane.add( wrapPanel, BorderLayout.CENTER );

        // listeners
        okButton.addActionListener( listener );
        cancelButton.addActionListener( listener );
        helpButton.addActionListener( listener );
        browseButton.addActionListener( listener );
        checkConnectionButton.addActionListener( listener );
        propertyTable.addMouseListener( listener );

        // define focus traversal inside table
        InputMap tableInputMap = propertyTable.getInputMap( JTable.WHEN_FOCUSED );
        tableInputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_TAB, 0 ), "tab" );
        propertyTable.getActionMap().put( "tab", new AbstractAction()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                focusManager.focusNextComponent( propertyTable );
            }
        } );
        tableInputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_TAB, InputEvent.SHIFT_MASK ), "tab_shift" );
        propertyTable.getActionMap().put( "tab_shift", new AbstractAction()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                focusManager.focusPreviousComponent( propertyTable );
            }
        } );
        tableInputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0 ), "del" );
        propertyTable.getActionMap().put( "del", new AbstractAction()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                // Delete with no selected row does nothing.
                if( propertyTable.getSelectedRowCount() == 0 ) {
                    return;
                }
                int[] rows = propertyTable.getSelectedRows();
                int rowCount = propertyTable.getRowCount();
                // make list of protected properties
                ArrayList<String> list = new ArrayList<>();
                for( Object element : configuration.getProperties().keySet() ) {
                    list.add( element.toString() );
                }
                String[] driverSpecific = configuration.getDriverSpecificProperties();
                for( String element : driverSpecific ) {
                    list.remove( element );
                }

                // Rows are removed from the last selected to the first so each removal only shifts
                // rows already handled; for selected rows 2 and 5, row 5 goes first and row 2
                // still names the same entry.
                for( int i = rows.length - 1; i >= 0; i-- ) {
                    // Index rowCount - 1 is the add-new row, so it is skipped and always stays at
                    // the end.
                    if( rows[i] < rowCount - 1 ) {
                        if( !list.contains( propertyModel.getValueAt( rows[i], 0 ).toString() ) )
                            // do not delete protected properties
                        {
                            // getSelectedRows of the sorted table already returns model rows, so
                            // the protection check and removeRow use the same row.
                            propertyModel.removeRow( rows[i] );
                        }
                    }
                }
            }
        } );
        // Escape anywhere inside the dialog disposes it without saving, so confirmed stays false
        // and showDialog returns null.
        wrapPanel.getInputMap( JPanel.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ),
                                                                                "escape" );
        wrapPanel.getActionMap().put( "escape", new AbstractAction()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                dispose();
            }
        } );
        // Keeps the Check Connection button enabled only while a driver class or a database class
        // has been entered.
        DocumentListener doc = new DocumentListener()
        {
            @Override
            public void changedUpdate( DocumentEvent e ) {updateCheckConnectionButton();}

            @Override
            public void insertUpdate( DocumentEvent e ) {updateCheckConnectionButton();}

            @Override
            public void removeUpdate( DocumentEvent e ) {updateCheckConnectionButton();}

            private void updateCheckConnectionButton()
            {
                // if both driver and database fields are empty, disable the
                // Check Connection button
                boolean anyDriver = driverClassField.getText().trim().length() > 0
                                    || databaseClassField.getText().trim().length() > 0;
                checkConnectionButton.setEnabled( anyDriver );
            }
        };
        driverClassField.getDocument().addDocumentListener( doc );
        databaseClassField.getDocument().addDocumentListener( doc );
        // One call with a null event sets the initial button state from the loaded texts; the
        // handler never reads its event argument.
        doc.changedUpdate( null );

        // With OK as default button, Enter triggers OK, but only while OK is enabled, that is, in
        // an editable dialog.
        okButton.setEnabled( editable );
        getRootPane().setDefaultButton( okButton );
        // Closing through the window frame disposes the dialog, which ends the modal wait in
        // showDialog like Cancel.
        setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );

        LaF.center( this );

    }

    /**
     * Try to confirm the selected dialog settings for a datasource configuration.
     */
    private void ok()
    {
        try {
            String configName = configNameField.getText();
            // Only an empty name is rejected; the dialog stays open so the user can enter one.
            if( configName.length() == 0 ) {
                messages.showInfo( this, "dsc.enterConfigName" );
                return;
            }
            String databaseClassString = databaseClassField.getText();
            // A database class, when given, must be loadable and assignable to
            // com.inet.report.database.DataFactory; if the class cannot be found, this check is
            // left out and saving continues.
            if( databaseClassString != null && databaseClassString.trim().length() > 0 ) {
                try {
                    Class<?> databaseClass = LoaderUtils.classForName( databaseClassString, this );
                    Class<?> dataFactoryClass = LoaderUtils.classForName( "com.inet.report.database.DataFactory", this );
                    if( !dataFactoryClass.isAssignableFrom( databaseClass ) ) {
                        messages.showInfo( this, "dsc.classIsNoDatabase" );
                        return;
                    }
                } catch( ClassNotFoundException e ) {
                }
            }
            // An existing configuration is recognized by its non-empty name.
            if( configuration != null && configuration.getConfigurationName().length() != 0 ) {
                // The name clash check only applies when the name changed; keeping the same name
                // goes straight to remove and recreate.
                if( !configuration.getConfigurationName().equals( configName )
                    && DataSourceConfigurationManager.exists( configName, configType ) ) {
                    messages.showInfo( this, "dsc.configNameAlreadyExists" );
                    configNameField.requestFocus();
                    return;
                }
                // Remove the configuration and recreate it to allow
                // for a name change
                DataSourceConfigurationManager.removeDatasourceConfiguration( configuration.getConfigurationName(),
                                                                              configType );
                configuration = DataSourceConfigurationManager.createDataSourceConfiguration( configName, configType );
                save();
            } else if( DataSourceConfigurationManager.exists( configName, configType ) ) {
                messages.showInfo( this, "dsc.configNameAlreadyExists" );
                configNameField.requestFocus();
                return;
            } else // new configuration
            {
                configuration = DataSourceConfigurationManager.createDataSourceConfiguration( configName, configType );
                save();
            }
            // Reached only after a save; every message above returns early and leaves the dialog
            // open for correction.
            dispose();
        } catch( Throwable t ) {
            // Any error while loading classes, creating or saving is shown, and the dialog stays
            // open.
            messages.showError( this, t );
        }
    }

    /**
     * Creates the configuration that is used to test the connection.
     *
     * @return DataSourceConfiguration the test DataSourceConfiguration
     */
    private DataSourceConfiguration createTestConfiguration()
    {
        // An earlier test configuration is removed first so at most one exists at a time.
        if( testConfiguration != null ) {
            removeTestConfiguration();
        }
        // The name joins the current time and a random int in hex, e.g. time 4096 and random 26
        // give "1000" + "1a" = "10001a"; a negative random value gives eight hex digits. Type 4
        // must match removeTestConfiguration.
        testConfiguration = DataSourceConfigurationManager.createDataSourceConfiguration( Long.toHexString( System.currentTimeMillis() )
                        + Integer.toHexString( new Random().nextInt() ), 4 );
        copyFieldsTo( testConfiguration );
        testConfiguration.save( 4 );
        return testConfiguration;
    }

    /**
     * Removes the current test DataSourceConfiguration
     */
    private void removeTestConfiguration()
    {
        // Clearing the field afterwards lets checkConnection's finally block skip a second
        // removal.
        DataSourceConfigurationManager.removeDatasourceConfiguration( testConfiguration.getConfigurationName(),
                                                                      4 );
        testConfiguration = null;
    }

    /**
     * Copies all the PropertyFields to a DataSourceConfiguration
     *
     * @param ds The DataSourceConfiguration to write the PropertyFields to
     */
    private void copyFieldsTo( DataSourceConfiguration ds )
    {
        // Used for both the real save and the connection test, so both see exactly the values
        // shown in the widgets.
        ds.setDatabaseClassname( databaseClassField.getText() );
        String driverClassString = driverClassField.getText();
        ds.setDriverClassname( driverClassString );
        ds.setDriverLibrary( driverLibraryField.getText() );
        String urlString = urlField.getText();
        // Same URL fallback as in fillFields: driver "org.postgresql.Driver" with an empty URL
        // stores "jdbc:postgresql:".
        if( urlString.length() == 0 && driverClassString.length() > 0 ) {
            urlString = driverUrlPrefixes.getProperty( driverClassString, "" );
        }
        ds.setUrl( urlString );
        ds.setUser( userField.getText() );
        // JPasswordField returns a char array, which is turned into a String for the
        // configuration.
        ds.setPassword( new String( passwordField.getPassword() ) );
        ds.setSavePassword( savePasswordCheckBox.isSelected() );
        ds.setCatalog( catalogField.getText() );
        // Table properties are added last; the model's getProperties leaves out the add-new row
        // and turns Booleans back into "true"/"false".
        ds.addProperties( propertyModel.getProperties() );
    }

    /**
     * Saves the current configuration.
     */
    private void save()
    {
        // confirmed is set only after save returns; if save throws, ok() shows the error and the
        // dialog still counts as unconfirmed.
        copyFieldsTo( configuration );
        configuration.save( configType );
        confirmed = true;
    }

    /**
     * Checks the connection with the current configuration settings
     * and shows the appropriate message dialog.
     */
    private void checkConnection()
    {
        // The test uses the current widget values, including edits not yet saved.
        testConfiguration = createTestConfiguration();
        try {

            String password = testConfiguration.getPassword();

            // The password is asked for only when none was typed, saving it is not ticked and the
            // configuration reports that it needs one.
            if( ( password == null || password.equals( "" ) ) && !testConfiguration.isSavePassword()
                && testConfiguration.isNeedPassword() ) {
                // A null result ends the check without validating.
                String pw = PasswordDialog.execute( this, configuration.getConfigurationName() );
                if( pw == null ) {
                    // Removing here also nulls the field, so the finally block below does not
                    // remove it again.
                    removeTestConfiguration();
                    return;
                }
                testConfiguration.setPassword( pw );
            }

            // A failed validation throws and is shown by the catch block; the success message
            // appears only when validate returns normally.
            testConfiguration.validate();

            String msg = messages.getMsg( "dsc.connectionValid" );
            messages.showInfo( this, msg );
        } catch( Throwable e ) {
            messages.showError( this, e );
        } finally {
            // The temporary configuration is removed after success and after any error.
            if( testConfiguration != null ) {
                removeTestConfiguration();
            }
        }
    }

    /**
     * Stops cell editing on propertyTable.
     */
    private void stopCellEditing()
    {
        // Commits a value still in a cell editor into the model, so ok() and checkConnection()
        // read what the user typed last.
        if( propertyTable.isEditing() ) {
            TableCellEditor editor = propertyTable.getCellEditor();
            if( editor != null ) {
                editor.stopCellEditing();
            }
        }
    }

    // Inner classes
    class PropertyTable extends JSortedTable
    {
        /**
         * Sorted table over the property model; its view rows may differ from model rows.
         */
        PropertyTable( PropertyTableModel tableModel )
        {
            super( tableModel );
        }

        /**
         * Returns the default editor for the class of the value in the given cell.
         *
         * @param row an <code>int</code> specifying the row to edit
         * @param column an <code>int</code> specifying the column to edit
         * @return the default editor for the class of the cell value
         * @see TableCellEditor
         */
        @Override
        public TableCellEditor getCellEditor( int row, int column )
        {
            // The editor is chosen by the runtime class of the cell value rather than by column,
            // so Boolean cells get the BooleanCellEditor set in fillFields and string cells the
            // default editor for their class.
            Object value = getValueAt( row, column );
            return super.getDefaultEditor( value.getClass() );
        }
    }

    class PropertyTableModel extends DefaultTableModel
    {
        /**
         * Text of the last row; getProperties recognizes that row by identity with this exact
         * String instance.
         */
        private final String addNewPropertyLabel;

        PropertyTableModel()
        {
            this.addNewPropertyLabel = messages.getMsg( "dsc.addNewProperty" );
        }

        /**
         * Finds the key, shifts every earlier entry one place right and writes the key at index 0;
         * an absent key leaves the array unchanged.
         */
        private void moveToFront( Object[] keysArray, String string )
        {
            for( int i = 0; i < keysArray.length; i++ ) {
                if( string.equals( keysArray[i].toString() ) ) {
                    for( int j = i; j > 0; j-- ) {
                        keysArray[j] = keysArray[j - 1];
                    }
                    keysArray[0] = string;
                    return;
                }
            }
        }

        void setProperties( Properties properties )
        {
            // Rebuilds the model from scratch: all rows cleared, two columns, one row per key,
            // then the add-new row.
            super.setRowCount( 0 );
            super.setColumnCount( 2 );
            Object[] keysArray = properties.keySet().toArray();
            Arrays.sort( keysArray );
            // Modify order of the driver specific properties
            moveToFront( keysArray, "schema" );
            moveToFront( keysArray, "database" );
            moveToFront( keysArray, "catalog" );
            moveToFront( keysArray, "service" );
            moveToFront( keysArray, "host" );
            for( int i = 0; i < keysArray.length; i++ ) {
                Object o = properties.get( keysArray[i] );
                // Only the exact strings "true" and "false" become Booleans, so only they get the
                // combo editor; "TRUE" stays a string.
                if( o.equals( "true" ) ) {
                    o = Boolean.TRUE;
                } else if( o.equals( "false" ) ) {
                    o = Boolean.FALSE;
                }
                super.addRow( new Object[] {keysArray[i], o} );
            }
            // The add-new row has an empty value and always comes last.
            super.addRow( new Object[] {addNewPropertyLabel, ""} );
            fireTableDataChanged();
        }

        Properties getProperties()
        {
            Properties propertyMap = new Properties();
            // Reverses setProperties: each row becomes one entry of the result.
            for( int i = 0; i < getRowCount(); i++ ) {
                Object key = getValueAt( i, 0 );
                Object value = getValueAt( i, 1 );
                // Booleans set by the combo editor are stored back as "true" and "false".
                if( value.equals( Boolean.TRUE ) ) {
                    value = "true";
                } else if( value.equals( Boolean.FALSE ) ) {
                    value = "false";
                }
                // The reference comparison matches only the label instance placed by
                // setProperties, which is how the add-new row is left out.
                if( key != addNewPropertyLabel ) {
                    propertyMap.put( key, value );
                }
            }
            return propertyMap;
        }

        /**
         * Returns the name of the column at <code>columnIndex</code>. This is used to initialize the table's
         * column header name. Note: this name does not need to be unique; two columns in a table can have the same
         * name.
         *
         * @param column the index of the column
         * @return the name of the column
         */
        @Override
        public String getColumnName( int column )
        {
            // Columns 0 and 1 are the localized name and value headers; any other index returns
            // null.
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
         * Returns false if <code>row</code> is the last row.
         *
         * @param row the row whose value is to be looked up
         * @param column the column whose value is to be looked up
         * @return true if the cell is editable
         */
        @Override
        public boolean isCellEditable( int row, int column )
        {
            // The add-new row stays read-only so its label is never replaced and getProperties can
            // still recognize it.
            if( row == getRowCount() - 1 ) {
                return false;
            }
            return super.isCellEditable( row, column );
        }

        /**
         * Sets the object value for the cell at <code>column</code> and <code>row</code>.
         * <code>aValue</code> is the new value.
         *
         * @param aValue the new value; this can be null
         * @param row the row whose value is to be changed
         * @param column the column whose value is to be changed
         */
        @Override
        public void setValueAt( Object aValue, int row, int column )
        {
            // Only the key column is checked: the new key is compared with every other row, and a
            // match shows a message and throws, so super.setValueAt is never reached. With rows
            // host and port, renaming port to "host" is rejected.
            if( column == 0 ) {
                for( int i = 0; i < getRowCount(); i++ ) {
                    if( i != row ) {
                        if( aValue.equals( getValueAt( i, 0 ) ) ) { // duplicate found
                            String msg = messages.getMsg( "emi.duplproperty", String.valueOf( aValue ) );
                            messages.showInfo( DataSourceDialog.this, msg );
                            throw new IllegalArgumentException( msg );
                        }
                    }
                }
            }
            super.setValueAt( aValue, row, column );
        }
    }

    /**
     * Inner class to handle an dialog event.
     */
    private class DialogListener extends MouseAdapter implements ActionListener
    {
        @Override
        public void actionPerformed( ActionEvent ev )
        {
            // The action is chosen by identity of the event source.
            Object component = ev.getSource();
            if( component == okButton ) {
                // Pending cell edits are committed before the fields are validated and saved.
                stopCellEditing();
                ok();
            } else if( component == cancelButton ) {
                dispose();
            } else if( component == helpButton ) {
                HelpDialog.showTopic( DataSourceDialog.this, "DefaultDataSource" );
            } else if( component == checkConnectionButton ) {
                stopCellEditing();
                checkConnection();
            } else if( component == browseButton ) {
                // Lets the user pick one file for the driver library field.
                JFileChooser chooser = new JFileChooser();
                FileFilter filter = new FileFilter()
                {
                    /**
                     * Whether the given file is accepted.
                     *
                     * @param f The file potentially accepted.
                     * @return true, if the file is accepted.
                     * @see javax.swing.filechooser.FileFilter#accept(java.io.File)
                     */
                    @Override
                    public boolean accept( File f )
                    {
                        // Directories are accepted so the user can navigate into them.
                        if( f.isDirectory() ) {
                            return true;
                        }
                        String extension;
                        String name = f.getName();
                        // The extension after the last dot is compared in lower case: "Driver.JAR"
                        // and "lib.tar.zip" are accepted, a name without a dot is not.
                        int index = name.lastIndexOf( '.' );
                        if( index != -1 ) {
                            extension = name.substring( index + 1 ).toLowerCase();
                            return "jar".equals( extension ) || "zip".equals( extension );
                        }
                        return false;
                    }

                    /**
                     * The description of this filter.
                     *
                     * @see javax.swing.filechooser.FileFilter#getDescription()
                     */
                    @Override
                    public String getDescription()
                    {
                        return messages.getMsg( "dsc.jar_zip" );
                    }
                };
                chooser.setFileFilter( filter );
                chooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
                chooser.setMultiSelectionEnabled( false );
                int result = chooser.showOpenDialog( DataSourceDialog.this );
                if( JFileChooser.APPROVE_OPTION == result ) {
                    // The absolute path replaces the field text; cancelling the chooser leaves the
                    // field unchanged.
                    driverLibraryField.setText( chooser.getSelectedFile().getAbsolutePath() );
                }

            }
        }

        /**
         * Invoked when the mouse button has been clicked (pressed and released) on a component.
         *
         * @param ev the <code>MouseEvent</code> object
         */
        @Override
        public void mouseClicked( MouseEvent ev )
        {
            // Only a left double-click acts; single clicks keep the table's normal behavior.
            if( ev.getButton() == MouseEvent.BUTTON1 && ev.getClickCount() > 1 ) {
                int row = propertyTable.rowAtPoint( ev.getPoint() );
                // The table is sorted, so the clicked view row is converted to a model row before
                // comparing with the last model row.
                int modelRow = propertyTable.getModelRow( row );
                int lastRow = propertyModel.getRowCount() - 1;
                if( modelRow == lastRow ) // user has double-clicked the add-new-property row
                {
                    String newPropertyName = '<' + messages.getMsg( "property_name" ) + '>';
                    // Inserting at lastRow pushes the add-new row one place down and puts the new
                    // row where it was.
                    propertyModel.insertRow( lastRow, new Object[] {newPropertyName, ""} );
                    propertyTable.setRowSelectionInterval( lastRow, lastRow );
                    // Editing starts in the key column at the view position of the new model row.
                    propertyTable.editCellAt( propertyTable.getViewRow( lastRow ), 0 );
                    Component editor = propertyTable.getEditorComponent();
                    editor.requestFocus();
                    // The placeholder text is selected so the first keystroke replaces it.
                    if( editor instanceof JTextField ) {
                        ( (JTextField)editor ).setSelectionStart( 0 );
                        ( (JTextField)editor ).setSelectionEnd( newPropertyName.length() );
                    }
                }
            }
        }
    }

    /**
     * A combo box cell editor for boolean values.
     */
    private static class BooleanCellEditor extends DefaultCellEditor
    {
        /**
         * Static lookup for the default locale, separate from the dialog's own instance, so the
         * static labels below can be built at class load.
         */
        private static DialogUtils messages = DialogUtils.getInstance( Locale.getDefault() );
        /**
         * The localized labels are the combo box's only two items.
         */
        private static final String TRUE = messages.getMsg( "valueTrue" );
        private static final String FALSE = messages.getMsg( "valueFalse" );

        public BooleanCellEditor()
        {
            // The combo overrides setSelectedItem so a Boolean cell value selects the matching
            // label when editing starts.
            super( new JComboBox<Object>( new Object[] {TRUE, FALSE} )
            {
                /**
                 * Selects the localized true or false item for a Boolean value, otherwise the given object.
                 *
                 * @param anObject the <code>Object</code> to set as the selected object in the combo box
                 */
                @Override
                public void setSelectedItem( Object anObject )
                {
                    if( anObject instanceof Boolean ) {
                        if( (Boolean)anObject ) {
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
         * Returns the value contained in the editor.
         *
         * @return Always a Boolean instance.
         */
        @Override
        public Object getCellEditorValue()
        {
            // Any selection other than the true label yields Boolean.FALSE, so the model always
            // receives a Boolean back.
            if( super.getCellEditorValue().equals( TRUE ) ) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        }
    }
}
