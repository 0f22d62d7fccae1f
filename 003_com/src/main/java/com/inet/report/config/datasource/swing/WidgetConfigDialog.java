/*
 * Shows a modal Swing dialog that edits a data source configuration based on a widget definition.
 * edit builds the dialog, and buildUi turns each defined property into a labeled editor on the tab
 * for its group, recording the editors in fieldsByGroup. OK runs save, which checks the name and
 * the database class; storeFields then copies the editor values into the configuration,
 * DataSourceConfigurationManager stores it, and saved is set so that edit returns the result. The
 * connection check and the catalog list both write the current editor values into a temporary
 * configuration of type 4, use it, and remove it again. Help is built as an HTML table from the
 * property descriptions and cached on the definition.
 */
package com.inet.report.config.datasource.swing;

import com.inet.lib.list.StringList;
import com.inet.lib.swing.LaF;
import com.inet.report.BaseUtils;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.widget.WidgetDefinition;
import com.inet.report.config.datasource.widget.WidgetProperty;
import com.inet.report.util.UpdateableClassLoader;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Modal editor whose only entry point is the static edit method; it also handles its own button
 * clicks through actionPerformed.
 */
public class WidgetConfigDialog extends JDialog implements ActionListener {

    /**
     * The check button starts enabled only when a driver class name was configured, and edits of
     * the "class" field toggle it later; all four buttons report to actionPerformed.
     */
    private JButton checkConnectionButton, okButton, cancelButton, helpButton;

    /**
     * Configuration type passed unchanged to the DataSourceConfigurationManager calls for the
     * edited configuration, such as the name check and the save.
     */
    private int configType;

    /**
     * Configuration being edited; save replaces it with a newly created one when the name is
     * changed, and edit returns whichever object this holds once saved is true.
     */
    private DataSourceConfiguration configuration;

    private WidgetDefinition definition;

    /**
     * Supplies labels, icons and message boxes for the JVM default locale as it is when the dialog
     * is constructed.
     */
    LocalizedMessages messages = LocalizedMessages.getInstance( Locale.getDefault() );

    /**
     * Maps each group name to a HashMap from property name to its editor component; buildUi fills
     * it, and storeFields, findValue and testConnection read editor values and editor presence
     * back from it.
     */
    private HashMap fieldsByGroup = new HashMap();

    private JTextField configNameField;

    /**
     * Debug texts for openConnection, each followed by the text of the caught exception.
     */
    private static final String NO_CLASS_MSG = "CustomizedDataSourceDialog#getConnection() - Can't find database class: ";

    private static final String NO_CONN_MSG =
        "CustomizedDataSourceDialog#getConnection() - Can't establish the database connection: ";

    private static final String NO_DRIVER_MSG = "CustomizedDataSourceDialog#getConnection() - Can't locate driver: ";

    /**
     * Short-lived configuration holding the current editor values while a connection check or
     * catalog load runs; null when none is stored.
     */
    private DataSourceConfiguration tempConfiguration;

    /**
     * Set only by a completed save; edit reads it after the modal dialog has closed to choose
     * between the configuration and null.
     */
    private boolean saved = false;

    /**
     * Copied from the configuration in initialize and written back unchanged by storeFields, since
     * no editor writes to these three fields.
     */
    private String url;

    private String databaseClassName;

    private String driverClassName;

    /**
     * Used only inside loadCatalogs, where it is closed and reset to null once the catalogs have
     * been read.
     */
    private Connection connection;

    /**
     * Number of characters after which wrapText breaks the tooltip help text.
     */
    private int tooltipWidth = 100;

    /**
     * Both constructors are private and modal, so the dialog opens only through edit, whose
     * setVisible call blocks until the dialog is disposed.
     */
    private WidgetConfigDialog( Frame frame, DataSourceConfiguration configuration, int configType, WidgetDefinition configPropertyGroups )
    {
        super( frame, true );
        this.initialize( configuration, configType, configPropertyGroups );
    }

    private WidgetConfigDialog( Dialog owner, DataSourceConfiguration configuration, int configType, WidgetDefinition configPropertyGroups )
    {
        super( owner, true );
        this.initialize( configuration, configType, configPropertyGroups );
    }

    /**
     * Called by both constructors; the fields are assigned before buildUi because buildUi reads
     * configuration and definition.
     */
    private void initialize( DataSourceConfiguration configuration, int configType, WidgetDefinition configPropertyGroups )
    {
        this.configType = configType;
        this.configuration = configuration;
        this.definition = configPropertyGroups;
        // The URL and class names are captured before any editing, and storeFields copies them
        // into whichever configuration is saved, including one newly created after a rename.
        this.url = this.configuration.getUrl();
        this.databaseClassName = this.configuration.getDatabaseClassname();
        this.driverClassName = this.configuration.getDriverClassname();
        this.buildUi();
    }

    /**
     * @return configuration after editing, or null if it was not saved
     */
    public static DataSourceConfiguration edit( Window owner, DataSourceConfiguration configuration, int configType,
                                                WidgetDefinition configPropertyGroups )
    {
        // A Dialog owner selects the Dialog constructor; any other window is cast to Frame, so the
        // owner must be one of these two kinds.
        WidgetConfigDialog dlg;
        if( owner instanceof Dialog ) {
            dlg = new WidgetConfigDialog( (Dialog)owner, configuration, configType, configPropertyGroups );
        } else {
            dlg = new WidgetConfigDialog( (Frame)owner, configuration, configType, configPropertyGroups );
        }
        // Blocks until OK, Cancel, Escape or the close button disposes the modal dialog.
        dlg.setVisible( true );
        // Cancel, Escape and closing the window leave saved false, so only a successful save
        // returns a configuration.
        if( dlg.saved ) {
            return dlg.configuration;
        }
        return null;
    }

    /**
     * Lays out a header with the definition's name and description, a field for the configuration
     * name, one tab per property group and a button bar, then attaches the listeners and centers
     * the dialog.
     */
    private void buildUi()
    {
        Container cp = this.getContentPane();
        cp.setLayout( new BorderLayout() );
        this.setTitle( definition.getDisplayName() );

        JPanel pnlTemp = new JPanel( new BorderLayout() );
        pnlTemp.add( LaF.createNorthPanel( this.definition.getDisplayName(), definition.getDescription(),
                                           this.messages.getIcon( "defaultDriver.png" ) ), BorderLayout.NORTH );

        JPanel pnlContent = new JPanel( new BorderLayout() );
        pnlContent.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );

        JPanel pnlHead = new JPanel( new BorderLayout() );
        pnlHead.setBorder( BorderFactory.createEmptyBorder( 10, 0, 10, 0 ) );
        JLabel lblConfigName = new JLabel( this.messages.getMsg( "dsc.config_name" ) );
        lblConfigName.setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 10 ) );
        this.configNameField = new JTextField();
        // The name field uses a LengthLimitedDocument created with 80 and is filled with the
        // current configuration name; save compares its trimmed text with that name to detect a
        // rename.
        this.configNameField.setDocument( new LengthLimitedDocument( 80 ) );
        this.configNameField.setText( this.configuration.getConfigurationName() );
        this.configNameField.setName( "dsc.configname" );
        pnlHead.add( lblConfigName, BorderLayout.WEST );
        pnlHead.add( this.configNameField, BorderLayout.CENTER );

        // The property loop below adds the tabs lazily, one per group, at the moment the first
        // property of that group is seen.
        JTabbedPane tabPane = new JTabbedPane();
        tabPane.setPreferredSize( new Dimension( 500, 260 ) );

        pnlContent.add( pnlHead, BorderLayout.NORTH );
        pnlContent.add( tabPane, BorderLayout.CENTER );
        pnlTemp.add( pnlContent, BorderLayout.CENTER );

        // button panel
        JPanel pnlButton = new JPanel();
        pnlButton.setLayout( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );
        pnlButton.setBorder( LaF.getBorder( 1 ) );

        this.checkConnectionButton = new JButton( this.messages.getMsg( "dsc.checkConnection" ) );
        this.okButton = new JButton( this.messages.getMsg( "ok" ) );
        this.cancelButton = new JButton( this.messages.getMsg( "cancel" ) );
        this.helpButton = new JButton( this.messages.getMsg( "help" ) );

        this.checkConnectionButton.setName( "dsc.checkconnection" );
        this.okButton.setName( "inet.lib.ok" );
        this.cancelButton.setName( "inet.lib.cancel" );
        this.helpButton.setName( "inet.lib.help" );

        pnlButton.add( this.checkConnectionButton );
        pnlButton.add( this.okButton );
        pnlButton.add( this.cancelButton );
        pnlButton.add( this.helpButton );
        pnlTemp.add( pnlButton, BorderLayout.SOUTH );

        // === Build Panels
        WidgetProperty prop;
        Component editor;
        String propertyName;
        // Local map from group name to the GridBagLayout panel inside that group's tab; only
        // fieldsByGroup outlives the method.
        HashMap panelsByGroup = new HashMap();
        JPanel panel;
        String groupName;
        JScrollPane scrollPane;
        JLabel label;
        // Row index of the next label and editor in the current group's panel; it is reset when a
        // new group starts and advanced only after an editor was added, so properties without an
        // editor leave no gap.
        int propRow = 0;

        // Properties are processed in definition order, so the tabs appear in the order in which
        // their groups first occur.
        for( int k = 0; k < this.definition.getPropertyCount(); k++ ) {

            prop = definition.getProperty( k );

            groupName = prop.getGroup();

            // handle new panel
            if( groupName != null && !panelsByGroup.containsKey( groupName ) ) {
                // A new group starts its rows at the top of its fresh panel.
                propRow = 0;

                // The group's display name comes from the definition when set, and otherwise from
                // the localized messages keyed by the group name; property labels use the same
                // fallback below.
                String groupDispName = prop.getGroupDisplayName();
                if( groupDispName == null || groupDispName.length() == 0 ) {
                    groupDispName = this.messages.getMsg( groupName );
                }

                // create panel
                panel = new JPanel( new GridBagLayout() );
                // An empty filler panel sits at row getPropertyCount, which no property row
                // reaches because propRow stays below the property count. Its vertical weight of
                // 1.0 takes all spare height, keeping the real rows packed at the top.
                panel.add( new JPanel(), new GridBagConstraints( 0, this.definition.getPropertyCount(), 2, 1, 0.0,
                                                                 1.0, GridBagConstraints.SOUTH,
                                                                 GridBagConstraints.BOTH, new Insets( 5, 10, 5, 0 ),
                                                                 0, 0 ) );
                scrollPane = new JScrollPane( panel );
                scrollPane.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
                // The scroll bar's unit step is set to 5 pixels for long groups.
                scrollPane.getVerticalScrollBar().setUnitIncrement( 5 );

                // The tab title is the group name followed by a line break and a 2pt non-breaking
                // space, which gives each title a tiny second line.
                String titletext = groupDispName + "<br><font style='font-size:2pt'>&nbsp;</font>";

                tabPane.add( this.toHtml( titletext ), scrollPane );

                panelsByGroup.put( groupName, panel );
                // An empty editor map is registered together with the group's panel, so later
                // lookups by group name find both.
                this.fieldsByGroup.put( groupName, new HashMap() );
            }

            propertyName = prop.getName();
            String propDispName = prop.getDisplayName();
            if( propDispName == null || propDispName.length() == 0 ) {
                propDispName = this.messages.getMsg( propertyName );
            }

            // The label is wrapped in html without line breaks, while the tooltip's help text is
            // broken after tooltipWidth characters.
            label = new JLabel( this.toHtml( propDispName ) );
            label.setToolTipText( wrapText( prop.getHelp(), this.tooltipWidth ) );

            // create editor
            editor = this.createEditor( prop, this );

            // createEditor returns null for type 9; such properties get neither a row nor a
            // fieldsByGroup entry, so storeFields does not write them and findValue returns null
            // for them.
            if( editor != null ) {

                // The editor of the "class" property must be a plain JTextField, as createEditor
                // produces for type 1 without value labels and for unlisted types; its text
                // decides whether the check button is enabled.
                if( prop.getName().equals( "class" ) ) {
                    final JTextField nameField = (JTextField)editor;
                    nameField.getDocument().addDocumentListener( new DocumentListener() {

                        public void changedUpdate( DocumentEvent arg0 )
                        {
                            this.updateEnabled();
                        }

                        public void insertUpdate( DocumentEvent arg0 )
                        {
                            this.updateEnabled();
                        }

                        public void removeUpdate( DocumentEvent arg0 )
                        {
                            this.updateEnabled();
                        }

                        /**
                         * Enables the connection check only if a class name is entered.
                         */
                        private void updateEnabled()
                        {
                            // Input made only of whitespace counts as empty and disables the
                            // button.
                            WidgetConfigDialog.this.checkConnectionButton.setEnabled( nameField.getText()
                                                                                          .trim()
                                                                                          .length() > 0 );
                        }
                    } );
                }

                // add field
                ((JPanel)panelsByGroup.get( groupName )).add( label, new GridBagConstraints( 0, propRow, 1, 1, 0.0,
                                                                                             0.0,
                                                                                             GridBagConstraints.NORTHWEST,
                                                                                             GridBagConstraints.HORIZONTAL,
                                                                                             new Insets( 5, 10, 5, 0 ),
                                                                                             0, 0 ) );
                ((JPanel)panelsByGroup.get( groupName )).add( editor, new GridBagConstraints( 1, propRow, 1, 1, 1.0,
                                                                                             0.0,
                                                                                             GridBagConstraints.NORTHWEST,
                                                                                             GridBagConstraints.HORIZONTAL,
                                                                                             new Insets( 5, 10, 5, 10 ),
                                                                                             0, 0 ) );
                ((HashMap)this.fieldsByGroup.get( groupName )).put( propertyName, editor );

                propRow++;
            }
        }

        cp.add( pnlTemp, BorderLayout.CENTER );

        // Listeners are attached only after the whole UI is built; actionPerformed tells the
        // buttons apart by comparing the event source.
        this.okButton.addActionListener( this );
        this.cancelButton.addActionListener( this );
        this.helpButton.addActionListener( this );
        this.checkConnectionButton.addActionListener( this );

        KeyStroke stroke = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
        // Escape is bound on the outer panel for any focused descendant and disposes the dialog
        // without saving, so edit then returns null.
        pnlTemp.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( stroke, "escape" );
        pnlTemp.getActionMap().put( "escape", new AbstractAction() {

            public void actionPerformed( ActionEvent e )
            {
                WidgetConfigDialog.this.dispose();
            }
        } );

        // The initial state follows the stored driver class name, while the document listener
        // above follows the "class" field once the user edits it.
        this.checkConnectionButton.setEnabled( this.driverClassName != null
                                               && this.driverClassName.trim().length() > 0 );

        // Pressing Enter in a text field triggers OK through the default button.
        this.getRootPane().setDefaultButton( this.okButton );
        // Closing the window disposes it just as Cancel does, leaving saved false.
        this.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );

        LaF.center( this );
    }

    /**
     * Wraps text in html tags without breaking lines, so labels and tab titles render the embedded
     * markup.
     */
    private String toHtml( String s )
    {
        return this.wrapText( s, -1 );
    }

    /**
     * Wraps the text into html, breaking lines at spaces after the given width.
     * @param s the text
     * @param width the line width, or -1 for no line breaks
     * @return the html text
     */
    private String wrapText( String s, int width )
    {

        // Example with s = "aaa bbb ccc" (length 11) and width 4: the search starts at index 5 and
        // finds the space at 7, so "aaa bbb" and "<br>" are appended, len drops to 11 - 7 = 4, the
        // first seven characters are deleted and the loop stops; appending the rest " ccc" gives
        // "<html>aaa bbb<br> ccc</html>".
        if( width != -1 ) {
            int len = s.length();
            if( len > width ) {
                StringBuffer buffer = new StringBuffer( s );
                StringBuffer result = new StringBuffer();
                int start = 0;
                // The first break is searched from index width + 1, so the first line holds at
                // least width + 1 characters before the space where it breaks.
                int end = width + 1;

                while( len > width ) {
                    end = buffer.indexOf( " ", end );
                    // If no further space exists, the rest of the text becomes one line.
                    if( end == -1 ) {
                        end = len;
                    }

                    len -= end;

                    result.append( buffer.substring( start, end ) );
                    result.append( "<br>" );

                    // start stays 0 because the emitted part is deleted from the buffer, so the
                    // next line begins at index 0 of what is left; the space that ended a line
                    // stays at the start of the next one.
                    buffer.delete( start, end );
                }

                // len tracks the buffer length, so what remains after the loop is at most width
                // characters long and is appended without a trailing break.
                result.append( buffer );
                s = result.toString();
            }
        }
        return "<html>" + s + "</html>";
    }

    /**
     * The dialog stays open when save rejected the input, so the user can correct the field it
     * pointed to.
     */
    private void confirm()
    {
        this.save();
        if( this.saved ) {
            this.dispose();
        }
    }

    /**
     * Copies the values of all editors into the given configuration.
     * @param dsc the configuration to fill
     */
    private void storeFields( DataSourceConfiguration dsc )
    {
        // These three values come from the configuration read in initialize, not from any editor.
        dsc.setUrl( this.url );
        dsc.setDriverClassname( this.driverClassName );
        dsc.setDatabaseClassname( this.databaseClassName );

        Object editor;

        String propName;

        JPanel languagePanel;

        // Tracks whether a password editor's checkbox was seen; if none was, the save-password
        // flag is cleared at the end.
        boolean passwordSaved = false;

        // HashMap key order is unspecified, so properties are added in no particular order; a
        // property name is written once for each group that holds it.
        Object[] grpNames = this.fieldsByGroup.keySet().toArray();
        for( int pk = 0; pk < grpNames.length; pk++ ) {

            Object[] pNames = ((HashMap)this.fieldsByGroup.get( grpNames[pk] )).keySet().toArray();
            for( int ek = 0; ek < pNames.length; ek++ ) {
                editor = ((HashMap)this.fieldsByGroup.get( grpNames[pk] )).get( pNames[ek] );
                propName = pNames[ek].toString();
                // A JPasswordField is a JTextField too, but the password editor is wrapped in a
                // JPanel, so this branch sees only the plain text fields.
                if( editor instanceof JTextField ) {
                    dsc.addProperty( propName, ((JTextField)editor).getText().trim() );
                } else if( editor instanceof MappedComboBox ) {
                    // MappedComboBox is tested before JComboBox so that its getValue result is
                    // stored rather than the selected item's text.
                    dsc.addProperty( propName, ((MappedComboBox)editor).getValue() );
                } else if( editor instanceof JComboBox ) {
                    // For the type 3 combo this stores the text "true" or "false".
                    dsc.addProperty( propName, ((JComboBox)editor).getSelectedItem().toString().trim() );
                } else if( editor instanceof JPanel ) {
                    // Panel editors are the file-chooser panels and the password panel; each holds
                    // one text field with the value.
                    languagePanel = (JPanel)editor;

                    for( int ec = 0; ec < languagePanel.getComponentCount(); ec++ ) {
                        if( languagePanel.getComponent( ec ) instanceof JTextField ) {
                            // The password panel's JPasswordField matches here as a JTextField;
                            // its text is stored untrimmed, unlike the text of the plain text
                            // fields.
                            dsc.addProperty( propName,
                                             ((JTextField)languagePanel.getComponent( ec )).getText() );
                        }

                        // The save-password checkbox counts only for the property named
                        // "password"; a checkbox in a panel with any other name is ignored.
                        if( languagePanel.getComponent( ec ) instanceof JCheckBox && propName.equals( "password" ) ) {
                            dsc.setSavePassword( ((JCheckBox)languagePanel.getComponent( ec )).isSelected() );
                            passwordSaved = true;
                        }
                    }
                }
            }
        }

        // Without a "password" editor the password is not marked for saving.
        if( !passwordSaved ) {
            dsc.setSavePassword( false );
        }
    }

    /**
     * @param propName the property name
     * @return the current value of the editor for the property, or null if there is none
     */
    private String findValue( String propName )
    {
        // Searches the editors of every group for the name and reads the value the same way
        // storeFields does; the first match ends the search.
        Object editor;
        JPanel languagePanel;

        Object[] grpNames = this.fieldsByGroup.keySet().toArray();
        for( int pk = 0; pk < grpNames.length; pk++ ) {

            Object[] pNames = ((HashMap)this.fieldsByGroup.get( grpNames[pk] )).keySet().toArray();
            for( int ek = 0; ek < pNames.length; ek++ ) {
                editor = ((HashMap)this.fieldsByGroup.get( grpNames[pk] )).get( pNames[ek] );
                // Names that don't match are skipped, and an editor of an unhandled kind lets the
                // search go on through the other groups.
                if( pNames[ek].toString().equals( propName ) ) {
                    if( editor instanceof JTextField ) {
                        return ((JTextField)editor).getText().trim();
                    } else if( editor instanceof MappedComboBox ) {
                        return ((MappedComboBox)editor).getValue();
                    } else if( editor instanceof JComboBox ) {
                        return ((JComboBox)editor).getSelectedItem().toString().trim();
                    } else if( editor instanceof JPanel ) {
                        languagePanel = (JPanel)editor;

                        // Returns the first text field of a panel editor, untrimmed; a panel
                        // without one does not end the search.
                        for( int ec = 0; ec < languagePanel.getComponentCount(); ec++ ) {
                            if( languagePanel.getComponent( ec ) instanceof JTextField ) {
                                return ((JTextField)languagePanel.getComponent( ec )).getText();
                            }
                        }
                    }
                }
            }
        }
        // Reached when no group holds an editor of that name, for example for type 9 properties or
        // names that are not in the definition.
        return null;
    }

    private void save()
    {
        // The name is trimmed, so a name made only of spaces counts as empty and is rejected
        // below.
        String configName = this.configNameField.getText().trim();
        String className;
        Class dbClass;

        // Each failed check shows a message and returns before saved is set, so confirm keeps the
        // dialog open.
        if( configName.length() == 0 ) {
            this.messages.showMessage( this, "dsc.enterConfigName" );
            this.configNameField.requestFocus();
            return;
        }

        // When a databaseClassName editor holds text, that class must extend or implement
        // com.inet.report.Database; a class that cannot be loaded is not rejected, and the save
        // continues.
        className = this.findValue( "databaseClassName" );
        if( className != null && className.trim().length() > 0 ) {
            try {
                dbClass = BaseUtils.classForName( className );
                if( !BaseUtils.classForName( "com.inet.report.Database" ).isAssignableFrom( dbClass ) ) {
                    this.messages.showMessage( this, "dsc.classIsNoDatabase" );
                    return;
                }
            } catch( ClassNotFoundException cnfe ) {
            }
        }

        // A rename replaces the configuration: the new name must be free for this type, the old
        // entry is removed, and an empty configuration is created under the new name before the
        // editor values are written into it.
        if( !configName.equals( this.configuration.getConfigurationName() ) ) {
            // the name was changed: it must not exist yet
            if( DataSourceConfigurationManager.exists( configName, this.configType ) ) {
                this.messages.showMessage( this, "dsc.configNameAlreadyExists" );
                this.configNameField.requestFocus();
                return;
            }
            // replace the old configuration by a new one
            String oldConfig = this.configuration.getConfigurationName();
            // A configuration without a name has no stored entry to remove.
            if( oldConfig != null && oldConfig.length() > 0 ) {
                DataSourceConfigurationManager.removeDatasourceConfiguration( oldConfig, this.configType );
            }

            // From here on this.configuration is the new object, which edit returns; storeFields
            // below fills it with the editor values.
            this.configuration = DataSourceConfigurationManager.createDataSourceConfiguration( configName,
                                                                                               this.configType );
        }

        // When the name is unchanged, the existing object is updated in place and saved again.
        this.storeFields( this.configuration );
        DataSourceConfigurationManager.saveDataSourceConfiguration( this.configuration, this.configType );
        // Set only after the manager call returns, so if that call throws, saved stays false.
        this.saved = true;
    }

    /**
     * Creates and returns an editor component for passed property. The returned
     * component is already filled with values in current configuration.
     *
     * @param prop The property for that a editor component shall be created.
     * @param dlg the dialog used by the handlers of the editor
     * @return a java.awt.Component instance thats a editor component for the
     *         passed property; null if no editor could be created.
     */
    private Component createEditor( WidgetProperty prop, WidgetConfigDialog dlg )
    {

        // Each editor is filled from the current configuration's property of the same name; the
        // kind of editor depends on the numeric property type.
        Component retValue = null;

        String key = prop.getName();
        int type = prop.getType();

        switch( type ) {
            case 1:
                // Type 1 with value labels gets a non-editable MappedComboBox set up with the
                // property's value labels and preset to the stored value; otherwise it gets a free
                // text field.
                if( prop.hasValueLabels() ) {
                    MappedComboBox listComboBox = new MappedComboBox();
                    listComboBox.setValueMap( prop.getValueLabels() );
                    listComboBox.setValue( this.configuration.getProperty( key ) );
                    listComboBox.setEditable( false );
                    retValue = listComboBox;
                } else {
                    retValue = new JTextField( this.configuration.getProperty( key ) );
                }
                break;

            case 3:
                // For type 3, any stored value other than exactly "true", including a missing one,
                // selects "false".
                JComboBox boolCombo = new JComboBox( new Object[] { "true", "false" } );
                if( "true".equals( this.configuration.getProperty( key ) ) ) {
                    boolCombo.setSelectedIndex( 0 );
                } else {
                    boolCombo.setSelectedIndex( 1 );
                }
                retValue = boolCombo;
                break;

            case 4:
            case 5:
            case 8:
                // Types 4, 5 and 8 share a text field plus an open-file button whose
                // DriverChooserHandler receives the text field and the type; the text field takes
                // all extra width, and the button gets none.
                JPanel panel = new JPanel( new GridBagLayout() );
                JTextField driver = new JTextField( this.configuration.getProperty( key ) );
                JButton btn = new JButton( this.messages.getIcon( "openFile.gif" ) );
                btn.setMargin( new Insets( 0, 0, 0, 0 ) );
                btn.addActionListener( new DriverChooserHandler( this, driver, type, dlg ) );
                panel.add( driver, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0,
                                                           GridBagConstraints.CENTER,
                                                           GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ),
                                                           0, 0 ) );
                panel.add( btn, new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0,
                                                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                                        new Insets( 0, 0, 0, 0 ), 0, 0 ) );
                retValue = panel;
                break;

            case 6:
                // Type 6 starts out holding only the stored value and loads its entries when
                // opened.
                MappedComboBox catalogs = new MappedComboBox();
                catalogs.setValue( this.configuration.getProperty( key ) );
                // the catalogs are loaded from the database each time the popup opens
                catalogs.addPopupMenuListener( new PopupMenuListener() {
                    private boolean updating;

                    public void	popupMenuCanceled(PopupMenuEvent e) {}

                    public void	popupMenuWillBecomeInvisible(PopupMenuEvent e) {}

                    public void	popupMenuWillBecomeVisible(PopupMenuEvent e) 
                    {
                        // updating guards against reentry: the setPopupVisible call below runs
                        // while the flag is set, so a nested popupMenuWillBecomeVisible it causes
                        // does not reload again.
                        if (!updating) {
                          JComboBox combo = (JComboBox) e.getSource();
                          Object selectedValue = combo.getSelectedItem();
                          // Each opening of the popup calls loadCatalogs, which opens a database
                          // connection; an empty list is shown when that fails.
                          combo.setModel( new DefaultComboBoxModel( dlg.loadCatalogs().toArray() ) );
                          // A new DefaultComboBoxModel selects its first entry, so the previously
                          // selected item is set again afterwards.
                          combo.setSelectedItem(selectedValue);
                          updating = true;
                          try {
                            // The popup is shown again after the model change; finally resets the
                            // flag even if that call throws.
                            combo.getUI().setPopupVisible( combo, true );
                          } finally {
                            updating = false;
                          }
                        }
                    }
                  } );
                retValue = catalogs;
                break;

            case 7:
                // Type 7 puts a password field and the save-password checkbox in one panel;
                // storeFields and findValue read the field, and storeFields also reads the
                // checkbox.
                JPanel pwdPnl = new JPanel( new BorderLayout() );
                JPasswordField pwdField = new JPasswordField( this.configuration.getProperty( key ) );
                JCheckBox chbSavePwd = new JCheckBox( this.messages.getMsg( "savingpassword" ) );
                chbSavePwd.setSelected( this.configuration.isSavePassword() );
                pwdPnl.add( pwdField, BorderLayout.NORTH );
                pwdPnl.add( chbSavePwd, BorderLayout.SOUTH );
                retValue = pwdPnl;
                break;

            case 9:
                // Type 9 gets no editor, so buildUi skips the property.
                retValue = null;
                break;
            default:
                // Any other type, including 2, gets a plain text field.
                retValue = new JTextField( this.configuration.getProperty( key ) );
                break;
        }

        return retValue;
    }

    /**
     * Creates and stores a temporary configuration with the current values of the editors.
     * @return the temporary configuration
     */
    private DataSourceConfiguration createTempConfiguration()
    {
        // At most one temporary configuration exists, because an older one is removed from the
        // manager before a new one is made.
        if( this.tempConfiguration != null ) {
            this.removeTempConfiguration();
        }

        // The name joins the current time in hex with a random int in hex, so successive temporary
        // configurations are unlikely to share a name; it is stored under type 4 rather than
        // configType.
        this.tempConfiguration = DataSourceConfigurationManager.createDataSourceConfiguration(
                                                                                              Long.toHexString( System.currentTimeMillis() )
                                                                                                      + Integer.toHexString( new Random().nextInt() ),
                                                                                              4 );

        // The temporary configuration is filled from the editors and saved under type 4;
        // removeTempConfiguration deletes it again by that name and type.
        this.storeFields( this.tempConfiguration );
        DataSourceConfigurationManager.saveDataSourceConfiguration( this.tempConfiguration,
                                                                    4 );

        return this.tempConfiguration;
    }

    /**
     * Requires tempConfiguration to be set; it removes the stored entry and clears the field, so a
     * later check does not remove it twice.
     */
    private void removeTempConfiguration()
    {
        DataSourceConfigurationManager.removeDatasourceConfiguration( this.tempConfiguration.getConfigurationName(),
                                                                      4 );
        this.tempConfiguration = null;
    }

    /**
     * Opens the configured connection and shows a message whether the
     * connection is valid.
     */
    private void testConnection()
    {
        // createTempConfiguration already sets the field; this assignment keeps it pointing at the
        // same object.
        this.tempConfiguration = this.createTempConfiguration();
        try {
            String password = this.tempConfiguration.getPassword();
            boolean containsPwd = false;
            // containsPwd becomes true when any group has an editor named "password"; the values
            // of fieldsByGroup are the HashMaps created in buildUi.
            for( Iterator it = this.fieldsByGroup.keySet().iterator(); it.hasNext(); ) {
                Object el = this.fieldsByGroup.get( it.next() );
                if( el instanceof HashMap && ((HashMap)el).containsKey( "password" ) ) {
                    containsPwd = true;
                    break;
                }
            }
            // The user is asked for a password only when none was entered, it is not to be saved,
            // the form has a password editor and the configuration needs one.
            if( (password == null || password.equals( "" ))
                && !this.tempConfiguration.isSavePassword()
                && containsPwd
                && this.tempConfiguration.isNeedPassword() ) {
                // The prompt shows the stored name of the configuration, not the possibly edited
                // text of the name field.
                password = PasswordDialog.execute( this, this.configuration.getConfigurationName() );
                // On cancel the temporary configuration is removed here and the field cleared, so
                // the finally block skips a second removal.
                if( password == null ) {
                    this.removeTempConfiguration();
                    return;
                }
                this.tempConfiguration.setPassword( password );
            }
            // Any Throwable from validate or from the password prompt reaches the catch and is
            // shown as an error dialog instead of the success message.
            this.tempConfiguration.validate();
            String msg = this.messages.getMsg( "dsc.connectionValid" );
            messages.showMessage( this, msg );
        } catch( Throwable e ) {
            messages.showError( this, e );
        } finally {
            // Runs after both success and error, removing the temporary entry unless the cancelled
            // prompt already did.
            if( this.tempConfiguration != null ) {
                this.removeTempConfiguration();
            }
        }
    }

    /**
     * Opens a connection for the given parameters
     *
     * @param dsc the DatasourceConfiguration containing the DBMS specific
     *            settings for the Datasource
     */
    private static Connection openConnection( DataSourceConfiguration dsc )
    {
        // A non-empty driver library is added to the updateable class loader before any class is
        // loaded by name; library must not be null here.
        String library = dsc.getDriverLibrary();
        if( library.length() != 0 ) {
            UpdateableClassLoader ucl = (UpdateableClassLoader)BaseUtils.getUpdateableClassLoader();
            ucl.addUrlOrPath( library );
        }
        String driverclassname = dsc.getDriverClassname();
        Driver driver = null;

        // Without a driver class name only the database class is instantiated, and each failure is
        // logged in debug mode and ends with null.
        if( driverclassname == null || driverclassname.trim().length() == 0 ) {
            String classname = dsc.getDatabaseClassname();
            try {
                BaseUtils.classForName( classname ).newInstance();
            } catch( InstantiationException e ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( NO_CLASS_MSG + e.toString() );
                }
                return null;
            } catch( IllegalAccessException e ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( NO_CLASS_MSG + e.toString() );
                }
                return null;
            } catch( ClassNotFoundException e ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( NO_CLASS_MSG + e.toString() );
                }
                return null;
            }
        } else {
            try {
                // The driver class must implement java.sql.Driver; it is instantiated and
                // registered with DriverManager, and this instance is used for the connect call
                // below.
                driver = (Driver)BaseUtils.classForName( driverclassname ).newInstance();
                DriverManager.registerDriver( driver );
            } catch( SQLException e ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( NO_DRIVER_MSG + e.toString() );
                }
                return null;
            } catch( IllegalAccessException e ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( NO_DRIVER_MSG + e.toString() );
                }
                return null;
            } catch( InstantiationException e ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( NO_DRIVER_MSG + e.toString() );
                }
                return null;
            } catch( ClassNotFoundException e ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( NO_DRIVER_MSG + e.toString() );
                }
                return null;
            }

            Properties props = dsc.getProperties();
            // The URL is adapted while props still holds every property, including the empty ones
            // that are dropped next.
            String url = DataSourceConfiguration.adaptUrl( dsc.getUrl(), props );

            // remove properties with empty values
            String[] keys = props.keySet().toArray( new String[props.size()] );
            // The keys are copied into an array first, so removing entries does not disturb
            // iteration over the key set.
            for( int i = 0; i < keys.length; i++ ) {
                String value = props.getProperty( keys[i] );
                if( value == null || value.length() == 0 ) {
                    props.remove( keys[i] );
                }
            }

            // driver is set whenever this point is reached, because each failure above returned.
            if( driver != null ) {
                try {
                    // Under the JDBC Driver contract, connect returns null when the driver does
                    // not accept the URL, so a null result means that or a failed connection.
                    return driver.connect( url, props );
                } catch( SQLException exc ) {
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( NO_CONN_MSG + exc.toString() );
                    }
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Loads the catalogs from the current datasource using the metadata of the connection.
     *
     * @return a list containing all catalogs or an empty list
     */
    private StringList loadCatalogs()
    {
        // The connection is opened from the temporary configuration built from the current editor
        // values, which finally removes again.
        this.createTempConfiguration();
        StringList catalogs = new StringList();
        try {
            this.connection = WidgetConfigDialog.openConnection( this.tempConfiguration );
            // A null connection gives an empty list.
            if( this.connection != null ) {
                DatabaseMetaData meta = connection.getMetaData();
                ResultSet res = meta.getCatalogs();
                while( res.next() ) {
                    // Column 1 of the getCatalogs result holds the catalog name.
                    catalogs.addElement( res.getString( 1 ) );
                }
                this.connection.close();
                this.connection = null;
            }
        } catch( SQLException e ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( e.getMessage() );
            }
            // On SQLException the catalogs read so far are returned, possibly none.
            return catalogs;
        } finally {
            this.removeTempConfiguration();
        }
        return catalogs;
    }
    
    

    /**
     * builds and returns the help for the current configuration
     * @return the help as html
     */
    private String buildHelpHtml()
    {
        // A non-empty help text on the definition is returned as it is, including html built by an
        // earlier call and stored through setHelp below.
        if( this.definition.getHelp().length() > 0 ) {
            return definition.getHelp();
        }

        StringBuffer buf = new StringBuffer();
        buf.append( "<html>\n" +
                    "  <head>\n" +
                    "    <style type=\"text/css\">\n" +
                    "      <!--\n" +
                    "        body { font-family: Arial, Verdana; }\n" +
                    "      -->\n" +
                    "    </style>\n" +
                    "  </head>\n" +
                    "  <body>\n" +
                    "    <table cellspacing=\"0\" cellpadding=\"4\">\n" );

        String group = null;
        WidgetProperty prop;
        String propLabel;

        // One table row per property, with a group heading row and a column header row inserted
        // whenever the group changes.
        for( int i = 0; i < this.definition.getPropertyCount(); i++ ) {
            prop = this.definition.getProperty( i );
            String key = prop.getName();
            propLabel = prop.getDisplayName();
            if( propLabel == null || propLabel.length() == 0 ) {
                propLabel = this.messages.getMsg( key );
            }

            // The group is compared with != against the previous property's group; a spacer row
            // separates groups but is not placed before the first.
            if( group != prop.getGroup() ) {
                if( group != null ) {
                    buf.append( "      <tr><td colspan=\"2\">&nbsp</td></tr>" );
                }

                group = prop.getGroup();

                String gLabel = prop.getGroupDisplayName();
                if( gLabel == null || gLabel.length() == 0 ) {
                    gLabel = this.messages.getMsg( group );
                }

                buf.append( "      <tr><td colspan=\"2\">" ).append( ("        <h3>" ) ).append(
                                                                                         gLabel ).append( "</h3>\n" ).append(
                                                                                                                             "      </td></tr>" );
                buf.append( "      <tr><td><b>" ).append( this.messages.getMsg( "property_name" ) ).append(
                                                                                                            "</b></td>" ).append(
                                                                                                                                 "        <td><b>" ).append(
                                                                                                                                                       this.messages.getMsg( "property_descr" ) ).append(
                                                                                                                                                                                                         "</b></td>" ).append(
                                                                                                                                                                                                                              "      </tr>" );
            }

            // Labels stay on one line through nobr, while the help column wraps; the help text is
            // inserted into the html as it is.
            buf.append( "      <tr>" ).append( "        <td valign=\"top\"><nobr>" ).append( propLabel ).append(
                                                                                             "</nobr></td>" ).append(
                                                                                                                     "        <td valign=\"top\">" ).append(
                                                                                                                                                           prop.getHelp() ).append(
                                                                                                                                                                                   "</td>" ).append(
                                                                                                                                                                                                    "      </tr>" );
        }

        buf.append( "    </table>" +
                    "  </body>\n" +
                    "</html>\n" );

        // store and return the resulting String
        String help = buf.toString();
        // Storing the result on the definition lets the check at the top return it for the next
        // help request.
        this.definition.setHelp( help );

        return help;

    }

    public void actionPerformed( ActionEvent e )
    {
        // Sources are compared by identity with the four buttons, and any other source is ignored.
        Object src = e.getSource();

        if( src == this.cancelButton ) {
            this.dispose();
        } else if( src == this.okButton ) {
            // Saves, and closes the dialog only if the save succeeded.
            this.confirm();
        } else if( src == this.helpButton ) {
            // The help window is a separate non-modal dialog owned by this one, so both dialogs
            // stay usable while it is open.
            JDialog dlg = new JDialog( this, (this.messages.getMsg( "help" ) + " - " + this.definition.getDisplayName()) );
            dlg.getContentPane().setLayout( new BorderLayout() );

            JScrollPane scrollPane = new JScrollPane();
            JEditorPane pane = new JEditorPane();
            pane.setContentType( "text/html" );
            // The editor pane's font is made bold, while the generated html sets its own font
            // family in a style block.
            pane.setFont( pane.getFont().deriveFont( Font.BOLD ) );
            pane.setText( this.buildHelpHtml() );
            pane.setEditable( false );
            pane.setPreferredSize( new Dimension( 680, 600 ) );
            pane.setMinimumSize( new Dimension( 680, 600 ) );
            // Placing the caret at 0 keeps the view at the start of the text.
            pane.setCaretPosition( 0 );
            scrollPane.setViewportView( pane );

            dlg.getContentPane().add( scrollPane, BorderLayout.CENTER );
            dlg.pack();
            dlg.setVisible( true );
        } else if( src == this.checkConnectionButton ) {
            // Builds a temporary configuration from the editors and reports the result in a
            // message box.
            this.testConnection();
        }

    }

}
