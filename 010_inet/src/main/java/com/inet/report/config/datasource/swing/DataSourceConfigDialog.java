/*
 * Shows a modal Swing dialog that edits one data source configuration through a form built from a
 * driver stylesheet's properties. The static edit method builds the dialog and blocks while it is
 * visible. It returns the stored configuration only if OK led to a successful save. buildUi makes
 * one tab per property group and records each editor in groupFields by group and property name.
 * applyTo, getPropertyValue and testConnection later read values back out of that map by checking
 * each editor's component type. Connection checks and catalog lookups use a short-lived copy saved
 * under storage scope 4 and removed afterwards, so only save writes the edited configuration.
 */
package com.inet.report.config.datasource.swing;

import com.inet.classloader.LoaderUtils;
import com.inet.classloader.UpdateableClassLoader;
import com.inet.lib.list.StringList;
import com.inet.lib.swing.LaF;
import com.inet.report.BaseUtils;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.widget.DriverProperty;
import com.inet.report.config.datasource.widget.DriverStyleSheet;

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
import java.io.File;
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
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.filechooser.FileFilter;

/**
 * This special dialog edits all properties of a DataSourceConfiguration (either userdefined or from
 * a DriverStyleSheet or the combination of both).
 */
public class DataSourceConfigDialog extends JDialog implements ActionListener {

    /**
     * Set to true only at the end of a successful save; edit reads it after the modal dialog
     * closes to choose between returning the configuration and returning null.
     */
    private boolean saved = false;

    /**
     * Localized messages, icons and info or error popups, resolved for the default locale when the
     * dialog is created.
     */
    private DialogUtils messages = DialogUtils.getInstance(Locale.getDefault());

    private JButton okButton = new JButton(messages.getMsg("ok"));

    private JButton cancelButton = new JButton(messages.getMsg("cancel"));

    private JButton helpButton = new JButton(messages.getMsg("help"));

    private JButton checkButton = new JButton(messages.getMsg("dsc.checkConnection"));

    private JTextField nameField;

    /**
     * Character count after which property help tooltips are broken into lines by wrapHtml.
     */
    private int wrapWidth = 100;

    /** maps group names to maps. This maps store field names from driver stylesheet to UI form
     * elements */
    private HashMap groupFields = new HashMap();

    /**
     * Scope passed to DataSourceConfigurationManager when the real configuration is checked for
     * name clashes, removed, created and saved; test copies use scope 4 instead.
     */
    private int storageScope;

    private DriverStyleSheet driverSheet;

    /**
     * Holds the readOnly argument exactly as passed; when false the title gets the read-only
     * suffix and the OK button is disabled.
     */
    private boolean editable;

    /**
     * The temporary copy used for connection checks and catalog loading; it is non-null only
     * between createTestConfiguration and removeTestConfiguration.
     */
    private DataSourceConfiguration testConfiguration;

    /**
     * The configuration being edited; save replaces it with a newly created object when the name
     * is changed, and edit returns whichever object is held after saving.
     */
    private DataSourceConfiguration configuration;

    /**
     * Copied from the configuration when the dialog starts; the form has no editors for them, so
     * applyTo writes these starting values back to each target unchanged.
     */
    private String url, databaseClassName, driverClassName;

    /**
     * Set while loadCatalogs reads catalog names, and reset to null after the connection is
     * closed.
     */
    private Connection connection;

    /**
     * Creates a dialog for editing a datasource configuration.
     *
     * @param dialogParent
     *            the dialog's parent frame.
     * @param config
     *            The configuration which shall be editable by the dialog.
     * @param storageScope
     *            the storage scope for this configuration.
     * @param driverSheet
     *            the driver style sheet if there is one.
     * @param readOnly
     *            whether the configuration may be edited; false shows its contents in a readonly form.
     */
    private DataSourceConfigDialog(Frame dialogParent, DataSourceConfiguration config, int storageScope,
            DriverStyleSheet driverSheet, boolean readOnly) {
        // Modal, so setVisible in edit does not return until the dialog is disposed.
        super(dialogParent, true);
        // Runs after the superclass is built, because buildUi needs the configuration and
        // stylesheet already stored.
        initialize(config, storageScope, driverSheet, readOnly);
    }

    /**
     * Creates a dialog for editing a datasource configuration.
     *
     * @param dialogParent
     *            the dialog's parent dialog.
     * @param config
     *            The configuration which shall be editable by the dialog.
     * @param storageScope
     *            the storage scope for this configuration.
     * @param driverSheet
     *            the driver style sheet if there is one.
     * @param readOnly
     *            whether the configuration may be edited; false shows its contents in a readonly form.
     */
    private DataSourceConfigDialog(Dialog dialogParent, DataSourceConfiguration config, int storageScope,
            DriverStyleSheet driverSheet, boolean readOnly) {
        // Same modal setup as the Frame constructor, for a dialog owned by another dialog.
        super(dialogParent, true);
        initialize(config, storageScope, driverSheet, readOnly);
    }

    /**
     * Stores the given values and builds the user interface.
     *
     * @param config
     *            The configuration which shall be editable by the dialog.
     * @param storageScope
     *            the storage scope for this configuration.
     * @param driverSheet
     *            the driver style sheet if there is one.
     * @param readOnly
     *            whether the configuration may be edited; false shows its contents in a readonly form.
     */
    private void initialize(DataSourceConfiguration config, int storageScope, DriverStyleSheet driverSheet, boolean readOnly) {
        this.storageScope = storageScope;
        this.configuration = config;
        this.driverSheet = driverSheet;
        // The flag is stored as given; buildUi uses it to decide whether OK can be pressed.
        this.editable = readOnly;
        // These three values are taken before the UI is built so that test copies and the saved
        // result keep them.
        this.url = configuration.getUrl();
        this.databaseClassName = configuration.getDatabaseClassname();
        this.driverClassName = configuration.getDriverClassname();
        // Requires a non-null config and driverSheet, because both are dereferenced while the form
        // is built.
        buildUi();
    }

    /**
     * Shows a dialog for editing a datasource configuration.
     *
     * @param dialogParent
     *            the dialog's parent dialog or frame.
     * @param config
     *            The configuration which shall be editable by the dialog.
     * @param storageScope
     *            the storage scope for this configuration.
     * @param driverSheet
     *            the driver style sheet if there is one.
     * @param readOnly
     *            whether the configuration may be edited; false shows its contents in a readonly form.
     * @return shows the dialog and returns the edited configuration or null.
     */
    public static DataSourceConfiguration edit(Window dialogParent, DataSourceConfiguration config, int storageScope,
            DriverStyleSheet driverSheet, boolean readOnly) {
        DataSourceConfigDialog dialog;
        // A parent that is not a Dialog is cast to Frame, so callers must pass one of these two
        // window types or the cast fails.
        if ( dialogParent instanceof Dialog ) {
            dialog = new DataSourceConfigDialog( (Dialog)dialogParent, config, storageScope, driverSheet, readOnly );
        } else {
            dialog = new DataSourceConfigDialog( (Frame)dialogParent, config, storageScope, driverSheet, readOnly );
        }
        // Blocks here until OK, Cancel, Escape or the close button disposes the dialog.
        dialog.setVisible( true );
        // Cancel, Escape, closing the window or a save that stopped early all leave saved false,
        // so null is returned.
        if ( dialog.saved ) {
            return dialog.configuration;
        }
        return null;
    }

    /**
     * Builds up the user interface for this dialog.
     */
    private void buildUi() {
        // start building the UI
        Container c = getContentPane();
        c.setLayout( new BorderLayout() );

        // The stylesheet's display name serves both as the window title and as the heading of the
        // top banner.
        String dialogTitle = driverSheet.getDisplayName();
        if ( !editable ) {
            dialogTitle += " (" + messages.getMsg( "readonly" ) + ")";
        }

        setTitle( dialogTitle );

        JPanel mainPanel = new JPanel( new BorderLayout() );

        // add NORTH panel
        mainPanel.add( LaF.createNorthPanel( driverSheet.getDisplayName(), driverSheet.getDescription(),
                messages.getIcon( "defaultDriver.png" ) ), BorderLayout.NORTH );

        // Add main panel
        JPanel mp = new JPanel( new BorderLayout() );
        // Inner padding around the name row and the tabbed property pane.
        mp.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );

        JPanel prnl = new JPanel( new BorderLayout() );
        prnl.setBorder( BorderFactory.createEmptyBorder( 10, 0, 10, 0 ) );
        JLabel l = new JLabel( messages.getMsg( "dsc.config_name" ) );
        l.setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 10 ) );
        nameField = new JTextField();
        // The document caps the configuration name at 80 characters, and it is installed before
        // the current name is set into the field.
        nameField.setDocument( new LengthLimitedDocument( 80 ) );
        nameField.setText( this.configuration.getConfigurationName() );
        nameField.setName( "dsc.configname" );
        prnl.add( l, BorderLayout.WEST );
        prnl.add( nameField, BorderLayout.CENTER );
        JTabbedPane tp = new JTabbedPane();
        // Fixed preferred size so the dialog keeps a usable size however many properties a tab
        // holds.
        tp.setPreferredSize( new Dimension( 500, 260 ) );
        mp.add( prnl, BorderLayout.NORTH );
        mp.add( tp, BorderLayout.CENTER );
        mainPanel.add( mp, BorderLayout.CENTER );

        // add south panel (button panel)
        JPanel btnp = new JPanel();
        btnp.setLayout( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );
        btnp.setBorder( LaF.getBorder( SwingConstants.TOP ) );

        // Component names are set so the controls can be found by name, for example by UI tooling.
        checkButton.setName( "dsc.checkconnection" );
        okButton.setName( "inet.lib.ok" );
        cancelButton.setName( "inet.lib.cancel" );
        helpButton.setName( "inet.lib.help" );

        btnp.add( checkButton );
        btnp.add( okButton );
        btnp.add( cancelButton );
        btnp.add( helpButton );

        mainPanel.add( btnp, BorderLayout.SOUTH );

        // Maps each group name to its GridBagLayout panel for this build only; groupFields keeps
        // the editors for later reads.
        HashMap groups = new HashMap();
        JPanel plGrp = null;
        // Grid row inside the current group panel; reset to 0 each time a new group panel is
        // created.
        int currentRow = 0;
        for ( int i = 0; i < driverSheet.getPropertyCount(); i++ ) {
            DriverProperty dp = driverSheet.getDriverProperty( i );
            // Type 9 properties get no label and no editor; createEditor also returns null for
            // this type.
            if ( dp.getType() == 9 ) {
                continue;
            }
            String dpgrp = dp.getGroup();
            // A new tab is made only the first time a group name is seen, so properties of one
            // group share a panel even if they are not next to each other in the stylesheet.
            if ( ( dpgrp != null ) && !groups.containsKey( dpgrp ) ) {
                currentRow = 0;
                String grpNm = dp.getGroupDisplayName();
                // When the stylesheet gives no display name for the group, the group key is looked
                // up as a message key.
                if ( ( grpNm == null ) || ( grpNm.length() == 0 ) ) {
                    grpNm = messages.getMsg( dpgrp );
                }
                plGrp = new JPanel( new GridBagLayout() );

                // An empty filler with vertical weight 1 is placed at row getPropertyCount(),
                // which is below any row a field can use, so it takes the extra height and keeps
                // the fields at the top.
                plGrp.add( new JPanel(), new GridBagConstraints( 0, driverSheet.getPropertyCount(), 2, 1, 0d, 1d, GridBagConstraints.SOUTH,
                        GridBagConstraints.BOTH, new Insets( 5, 10, 5, 0 ), 0, 0 ) );
                JScrollPane sp = new JScrollPane( plGrp );
                sp.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
                // Small scroll step so wheel scrolling moves the field list smoothly.
                sp.getVerticalScrollBar().setUnitIncrement( 5 );
                // The tiny non-breaking space line adds a little height below the tab title.
                tp.add( toHtml( grpNm + "<br><font style='font-size:2pt'>&nbsp;</font>" ), sp );
                groups.put( dpgrp, plGrp );
                // Starts the per-group map from property name to editor component that the value
                // readers search.
                groupFields.put( dpgrp, new HashMap() );
            }
            String nm = dp.getName();
            String name = dp.getDisplayName();
            // Without a display name, the property name is used as a message key for the label.
            if ( ( name == null ) || ( name.length() == 0 ) ) {
                name = messages.getMsg( nm );
            }
            JLabel fieldName = new JLabel( toHtml( name ) );
            // The help text is wrapped every wrapWidth characters so long tooltips do not span the
            // screen.
            fieldName.setToolTipText( wrapHtml( dp.getHelp(), wrapWidth ) );

            Component fieldEditor = createEditor( dp, this );

            // Properties with no editor get neither a label nor a grid row, so currentRow only
            // grows for visible fields.
            if ( fieldEditor != null ) {
                // Assumes the editor for the property named class is a plain JTextField, which
                // holds for types 1 without choices, 2 and the default case.
                if ( dp.getName().equals( "class" ) ) {
                    final JTextField tmpF = (JTextField)fieldEditor;
                    tmpF.getDocument().addDocumentListener( new DocumentListener() {

                        @Override
                        public void changedUpdate( DocumentEvent e ) {
                            updateCheckButton();
                        }

                        @Override
                        public void insertUpdate( DocumentEvent e ) {
                            updateCheckButton();
                        }

                        @Override
                        public void removeUpdate( DocumentEvent e ) {
                            updateCheckButton();
                        }

                        private void updateCheckButton() {
                            // The check button is enabled only while the class field has non-blank
                            // text, following every edit.
                            checkButton.setEnabled( tmpF.getText().trim().length() > 0 );
                        }
                    } );
                }
                ( (JPanel)groups.get( dpgrp ) ).add( fieldName,
                        new GridBagConstraints( 0, currentRow, 1, 1, 0d, 0d, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                new Insets( 5, 10, 5, 0 ), 0, 0 ) );
                ( (JPanel)groups.get( dpgrp ) ).add( fieldEditor, new GridBagConstraints( 1, currentRow, 1, 1, 1d, 0d,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 10, 5, 10 ), 0, 0 ) );
                ( (HashMap)groupFields.get( dpgrp ) ).put( nm, fieldEditor );
                // The label went in column 0 and the editor, with horizontal weight 1 so it takes
                // the spare width, in column 1 of the same row.
                currentRow++;
            }
        }

        c.add( mainPanel, BorderLayout.CENTER );

        // add listeners
        okButton.addActionListener( this );
        cancelButton.addActionListener( this );
        helpButton.addActionListener( this );
        checkButton.addActionListener( this );

        // map escape so that the dialog is cancelled
        KeyStroke ks = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
        // Escape is bound on the main panel for any focused child, so it works wherever the focus
        // is inside the dialog.
        mainPanel.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( ks, "escape" );
        mainPanel.getActionMap().put( "escape", new AbstractAction() {

            /**
             * {@inheritDoc}
             */
            @Override
            public void actionPerformed( ActionEvent e ) {
                // Disposes without saving, so edit returns null.
                dispose();
            }
        } );

        // The starting enabled state of the check button comes from the configuration's driver or
        // database class; afterwards only the class field's listener changes it.
        boolean driverAvailable = ( driverClassName != null && driverClassName.trim().length() > 0 )
                || ( databaseClassName != null && databaseClassName.trim().length() > 0 );
        checkButton.setEnabled( driverAvailable );
        // When the flag passed as readOnly is false, OK is disabled, so saving is impossible and
        // edit can only return null.
        okButton.setEnabled( editable );

        // Enter triggers OK when the focused component does not use the key itself.
        getRootPane().setDefaultButton( okButton );
        // Closing the window disposes it without setting saved.
        setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
        // Centers the dialog; this happens before edit makes it visible.
        LaF.center( this );
    }

    /**
     * convert message to html for the label
     *
     * @param message
     *            String to convert
     */
    private String toHtml( String message ) {
        // A wrap length of -1 makes wrapHtml only add the html tags with no line breaks.
        return wrapHtml( message, -1 );
    }

    /**
     * convert message to html for tooltips
     *
     * @param message
     *            String to convert
     * @param wrapLength
     *            Length after which the String must be wraped
     */
    private String wrapHtml( String message, int wrapLength ) {
        // Any value other than -1 turns on wrapping, and message must then be non-null because its
        // length is read.
        if ( wrapLength != -1 ) {
            int len = message.length();
            // Messages no longer than wrapLength are only wrapped in html tags.
            if ( len > wrapLength ) {

                StringBuffer sb = new StringBuffer( message );
                StringBuffer retStr = new StringBuffer();

                int start = 0;
                // The first break is placed at the first space found at or after position
                // wrapLength+1; with a width of 100 that is the first space at index 101 or later.
                int index = wrapLength + 1;
                while ( len > wrapLength ) {
                    index = sb.indexOf( " ", index );
                    // With no later space, the break goes at the end of the remaining text.
                    if ( index == -1 ) {
                        index = len;
                    }
                    len -= index;
                    retStr.append( sb.substring( start, index ) );
                    retStr.append( "<br>" );
                    // The copied part is removed from the buffer so later searches run on what is
                    // left.
                    sb.delete( start, index );
                }
                retStr.append( sb );
                message = retStr.toString();
            }
        }
        // The html tags make Swing render the inserted br tags as line breaks in labels and
        // tooltips.
        return "<html>" + message + "</html>";
    }

    /**
     * dispose & save the configuration
     */
    private void confirm() {
        // save may stop on a validation message; the dialog stays open then, so the user can
        // correct the input.
        save();
        if ( saved ) {
            dispose();
        }
    }

    /**
     * Applies the value of the UI items to the configuration.
     *
     * @param configuration
     *            the configuration to receive the changed properties
     */
    private void applyTo(DataSourceConfiguration configuration) {
        // Connection settings are written first from the values captured at start, then every form
        // field is copied as a property.
        configuration.setUrl( url );
        configuration.setDriverClassname( driverClassName );
        configuration.setDatabaseClassname( databaseClassName );
        // Tracks whether a password editor with a save checkbox was found; if none was, saving the
        // password is turned off.
        boolean savePasswordSet = false;
        Object[] propertyKeys = groupFields.keySet().toArray();
        for ( int i = 0; i < propertyKeys.length; i++ ) {
            Object[] values = ( (HashMap)groupFields.get( propertyKeys[i] ) ).keySet().toArray();
            for ( int j = 0; j < values.length; j++ ) {
                Object value = ( (HashMap)groupFields.get( propertyKeys[i] ) ).get( values[j] );
                String propertyName = values[j].toString();

                // A text editor's value is stored trimmed.
                if ( value instanceof JTextField ) {
                    String fieldValue = ( (JTextField)value ).getText();
                    configuration.addProperty( propertyName, fieldValue.trim() );
                } else if ( value instanceof MappedComboBox ) {
                    String selection = ( (MappedComboBox)value ).getValue();
                    configuration.addProperty( propertyName, selection );
                } else if ( value instanceof JComboBox ) {
                    // The boolean choice of type 3 lands here, storing the text true or false.
                    String selection = ( (JComboBox)value ).getSelectedItem().toString();
                    configuration.addProperty( propertyName, selection.trim() );
                } else if ( value instanceof JPanel ) { // password and file panels
                    JPanel panel = (JPanel)value;
                    for ( int k = 0; k < panel.getComponentCount(); k++ ) {
                        if ( panel.getComponent( k ) instanceof JTextField ) {
                            JTextField field = (JTextField)panel.getComponent( k );
                            String fieldValue = field.getText();
                            // Panel text values are stored untrimmed, unlike plain text fields.
                            configuration.addProperty( propertyName, fieldValue );
                        }
                        if ( panel.getComponent( k ) instanceof JCheckBox ) {
                            // Only the checkbox of a property named password controls whether the
                            // password is saved.
                            if ( propertyName.equals( "password" ) ) {
                                JCheckBox check = (JCheckBox)panel.getComponent( k );
                                configuration.setSavePassword( check.isSelected() );
                                savePasswordSet = true;
                            }
                        }
                    }
                }
            }
        }
        // Without a password editor the password is never marked for saving.
        if ( !savePasswordSet ) {
            configuration.setSavePassword( false );
        }
    }

    /**
     * @param name
     *            the name of the property
     * @return the value of the UI item for the property identified by name
     */
    private String getPropertyValue(String name) {
        // Searches every group and returns the value of the first editor registered under the
        // name, read the same way applyTo reads it.
        Object[] propertyKeys = groupFields.keySet().toArray();
        for ( int i = 0; i < propertyKeys.length; i++ ) {
            Object[] values = ( (HashMap)groupFields.get( propertyKeys[i] ) ).keySet().toArray();
            for ( int j = 0; j < values.length; j++ ) {
                Object value = ( (HashMap)groupFields.get( propertyKeys[i] ) ).get( values[j] );
                if ( values[j].toString().equals( name ) ) {
                    if ( value instanceof JTextField ) {
                        String fieldValue = ( (JTextField)value ).getText();
                        return fieldValue.trim();
                    } else if ( value instanceof MappedComboBox ) {
                        return ( (MappedComboBox)value ).getValue();
                    } else if ( value instanceof JComboBox ) {
                        String selection = ( (JComboBox)value ).getSelectedItem().toString();
                        return selection.trim();
                    }
                    // For password and file panels the first text field's content is returned
                    // untrimmed.
                    if ( value instanceof JPanel ) { // password and file panels
                        JPanel panel = (JPanel)value;
                        for ( int k = 0; k < panel.getComponentCount(); k++ ) {
                            if ( panel.getComponent( k ) instanceof JTextField ) {
                                JTextField field = (JTextField)panel.getComponent( k );
                                String fieldValue = field.getText();
                                return fieldValue;
                            }
                        }
                    }
                }
            }
        }
        // Returns null when no editor has this name or the editor holds no text field.
        return null;
    }

    /**
     * Retrieves the values from the panels and sets them to the configuration. Validates also the
     * editing, so that the result has a useful format. If everything is fine, the configuration
     * will be stored.
     */
    private void save() {
        // Checks run in order: non-empty name, a database class that extends DataFactory, then a
        // unique name; only after all pass is anything removed or written.
        String confignm = nameField.getText().trim();
        // A blank name blocks saving and moves focus back to the name field.
        if ( confignm.length() == 0 ) {
            messages.showInfo( this, "dsc.enterConfigName" );
            nameField.requestFocus();
            return;
        }
        // check class
        String sdbClass = getPropertyValue( "databaseClassName" );
        // Uses the form's databaseClassName value; an empty value skips the class check.
        if ( sdbClass != null && sdbClass.trim().length() > 0 ) {
            try {
                Class cls = LoaderUtils.classForName( sdbClass, this );
                Class supClass = LoaderUtils.classForName( "com.inet.report.database.DataFactory", this );
                // A class that loads but is not a DataFactory subtype stops the save with a
                // message.
                if ( !supClass.isAssignableFrom( cls ) ) {
                    messages.showInfo( this, "dsc.classIsNoDatabase" );
                    return;
                }
            } catch ( ClassNotFoundException ex ) {
                // This path shows a message but does not return, so saving goes on with the class
                // that could not be found.
                messages.showInfo( this, "dsc.databaseClassNotFound", sdbClass );
            }
        }
        // Renaming, or naming a new configuration, needs a uniqueness check within the storage
        // scope.
        if ( !confignm.equals( configuration.getConfigurationName() ) ) {
            // check for existence
            if ( DataSourceConfigurationManager.exists( confignm, storageScope ) ) {
                messages.showInfo( this, "dsc.configNameAlreadyExists" );
                nameField.requestFocus();
                return;
            } else {
                String oldConfignm = configuration.getConfigurationName();
                // On a rename the stored entry under the old name is removed before the new entry
                // is created, so only one remains.
                if ( ( oldConfignm != null ) && ( oldConfignm.length() > 0 ) ) {
                    DataSourceConfigurationManager.removeDatasourceConfiguration( oldConfignm, storageScope );
                }
                // Replaces the edited object with a fresh one under the new name, and the form
                // values are applied to it below.
                configuration = DataSourceConfigurationManager.createDataSourceConfiguration( confignm, storageScope );
            }
        }
        applyTo( configuration );
        DataSourceConfigurationManager.saveDataSourceConfiguration( configuration, storageScope );
        // Set only after the store call returns; if it throws, saved stays false and the dialog
        // stays open.
        saved = true;
    }

    /**
     * Creates an editor for the specific DriverProperty.
     */
    private Component createEditor(final DriverProperty dp, final DataSourceConfigDialog owner) {
        // Builds one editor per property type and fills it with the configuration's current value
        // for the property name.
        String name = dp.getName();
        final int type = dp.getType();

        switch ( type ) {

            case 1:
                // Type 1 with a value choice shows a non-editable combo box, which applyTo reads
                // through the MappedComboBox branch.
                if ( dp.hasValueChoice() ) {
                    MappedComboBox cb = new MappedComboBox();
                    cb.setValueMap( dp.getValueChoice() );
                    cb.setValue( configuration.getProperty( name ) );
                    cb.setEditable( false );
                    return cb;
                } else {
                    return new JTextField( configuration.getProperty( name ) );
                }

            case 4:
            case 5:
            case 8:
                JPanel fpanel = new JPanel( new GridBagLayout() );
                // Types 4, 5 and 8 share a path field with a browse button; the chooser's setup
                // depends on the type.
                final JTextField pathField = new JTextField( configuration.getProperty( name ) );

                final JButton openButton = new JButton( messages.getIcon( "openFile.gif" ) );
                openButton.setMargin( new Insets( 0, 0, 0, 0 ) );
                openButton.addActionListener( new ActionListener() {

                    @Override
                    public void actionPerformed( ActionEvent ev ) {
                        JFileChooser fileChoose = new JFileChooser();
                        // The chooser opens on the current path text, so an existing path is
                        // preselected.
                        fileChoose.setSelectedFile( new File( pathField.getText() ) );
                        fileChoose.setMultiSelectionEnabled( false );
                        if ( 5 == type ) {
                            // driver libraries: jar and zip files only
                            fileChoose.setFileFilter( new FileFilter() {

                                @Override
                                public boolean accept(File fl) {
                                    if ( fl.isDirectory() ) {
                                        return true;
                                    }
                                    // Any name ending in jar or zip is accepted, checked
                                    // case-sensitively and without needing a dot.
                                    if ( fl.getName().endsWith( "jar" ) || fl.getName().endsWith( "zip" ) ) {
                                        return true;
                                    }
                                    return false;
                                }

                                @Override
                                public String getDescription() {
                                    return messages.getMsg( "dsc.jar_zip" );
                                }
                            } );
                        } else if ( 8 == type ) {
                            // folder selection
                            fileChoose.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
                            fileChoose.setDialogTitle( messages.getMsg( "dsc.selectfolder" ) );
                            // For folder selection the chooser also starts inside the folder that
                            // is already entered.
                            fileChoose.setCurrentDirectory( new File( pathField.getText() ) );
                        }
                        if ( JFileChooser.APPROVE_OPTION == fileChoose.showOpenDialog( owner ) ) {
                            // The absolute path of the chosen file or folder replaces the field
                            // text only when the user approves.
                            pathField.setText( fileChoose.getSelectedFile().getAbsolutePath() );
                        }
                    }
                } );

                fpanel.add( pathField, new GridBagConstraints( 0, 0, 1, 1, 1d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets( 0, 0, 0, 0 ), 0, 0 ) );
                fpanel.add( openButton, new GridBagConstraints( 1, 0, 1, 1, 0d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets( 0, 0, 0, 0 ), 0, 0 ) );
                return fpanel;
            case 3:
                JComboBox cbb = new JComboBox( new Object[] { "true", "false" } );
                // Only the exact stored text true selects true; any other value, including a
                // missing one, shows false.
                if ( "true".equals( configuration.getProperty( name ) ) ) {
                    cbb.setSelectedIndex( 0 );
                } else {
                    cbb.setSelectedIndex( 1 );
                }
                return cbb;

            case 6:
                MappedComboBox cmb = new MappedComboBox();
                // Type 6 starts with only the stored value; the catalog list is loaded when the
                // popup opens.
                cmb.setValue( configuration.getProperty( name ) );
                cmb.addPopupMenuListener( new PopupMenuListener() {

                    private boolean updating;

                    @Override
                    public void popupMenuCanceled(PopupMenuEvent ev) {
                    }

                    @Override
                    public void popupMenuWillBecomeInvisible(PopupMenuEvent ev) {
                    }

                    @Override
                    public void popupMenuWillBecomeVisible(PopupMenuEvent ev) {
                        // Each opening of the popup connects to the database with the current form
                        // values to reload the catalog names.
                        if ( !updating ) {
                            JComboBox fld = (JComboBox)ev.getSource();
                            Object selection = fld.getSelectedItem();
                            StringList sl = owner.loadCatalogs();
                            fld.setModel( new DefaultComboBoxModel( sl.toArray() ) );
                            // The previous selection is put back after the model is replaced.
                            fld.setSelectedItem( selection );
                            // Reopening the popup calls this listener again, and the updating flag
                            // keeps that nested call from loading the catalogs a second time.
                            updating = true;
                            try {
                                fld.getUI().setPopupVisible( fld, true );
                            } finally {
                                updating = false;
                            }
                        }
                    }
                } );
                return cmb;

            case 7:
                JPanel panel = new JPanel( new BorderLayout() );
                // The type 7 panel places the password field above the save checkbox, and applyTo
                // relies on this pair of children.
                JPasswordField pwField = new JPasswordField( configuration.getProperty( name ) );
                JCheckBox cbsave = new JCheckBox( messages.getMsg( "savingpassword" ) );
                // The checkbox starts from the configuration's current save-password setting.
                cbsave.setSelected( configuration.isSavePassword() );
                panel.add( pwField, BorderLayout.NORTH );
                panel.add( cbsave, BorderLayout.SOUTH );
                return panel;

            case 9:
                // The form loop skips type 9 before calling this method, so this branch only
                // repeats that rule.
                return null;

            default:
                // Types 2, 1 without a value choice and any other type get a plain text field.
                return new JTextField( configuration.getProperty( name ) );
        }
    }

    /**
     * creates a temporary DataSourceConfiguration for testing purposes
     */
    private DataSourceConfiguration createTestConfiguration() {
        // Any leftover test copy is removed first, so at most one exists at a time.
        if ( testConfiguration != null ) {
            removeTestConfiguration();
        }
        testConfiguration = DataSourceConfigurationManager.createDataSourceConfiguration(
                Long.toHexString( System.currentTimeMillis() ) + Integer.toHexString( new Random().nextInt() ),
                4 );
        applyTo( testConfiguration );
        // The copy is saved in scope 4 with the form's current values, so it can be checked
        // without touching the edited configuration.
        DataSourceConfigurationManager.saveDataSourceConfiguration( testConfiguration, 4 );
        return testConfiguration;
    }

    /**
     * removes the temporary DataSourceConfiguration
     */
    private void removeTestConfiguration() {
        // Requires a current test copy; the field is cleared so later null checks know nothing is
        // left to remove.
        DataSourceConfigurationManager.removeDatasourceConfiguration( testConfiguration.getConfigurationName(), 4 );
        testConfiguration = null;
    }

    /**
     * Tests the connection with the values from the editor components.
     */
    private void testConnection() {
        // createTestConfiguration has already set the field; the assignment stores the same object
        // again.
        testConfiguration = createTestConfiguration();

        try {
            String ps = testConfiguration.getPassword();
            boolean ask = false;
            // ask becomes true if any group holds an editor named password.
            for ( Iterator it = groupFields.keySet().iterator(); it.hasNext(); ) {
                Object value = groupFields.get( it.next() );
                if ( value instanceof HashMap && ( (HashMap)value ).containsKey( "password" ) ) {
                    ask = true;
                    break;
                }
            }
            // The user is asked for a password only when none is stored, saving is off, a password
            // editor exists and the configuration says it needs a password.
            if ( ( ps == null || ps.equals( "" ) ) && !testConfiguration.isSavePassword() && ask && testConfiguration.isNeedPassword() ) {
                String p = PasswordDialog.execute( this, configuration.getConfigurationName() );
                // Cancelling the prompt removes the copy and ends the check without a message; the
                // field is then null, so the finally block skips a second removal.
                if ( p == null ) {
                    removeTestConfiguration();
                    return;
                } else {
                    testConfiguration.setPassword( p );
                }
            }
            // validate signals a failed connection by throwing, which is shown as an error below;
            // reaching the next line means the check passed.
            testConfiguration.validate();
            String msg = messages.getMsg( "dsc.connectionValid" );
            messages.showInfo( this, msg );
        } catch ( Throwable ex ) {
            messages.showError( this, ex );
        } finally {
            // Removes the test copy on success and on error alike.
            if ( testConfiguration != null ) {
                removeTestConfiguration();
            }
        }
    }

    /**
     * Opens a connection by the given DataSourceConfiguration.
     *
     * @param config
     *            the configuration to connect with
     * @return the connection or null
     */
    private Connection openConnection(DataSourceConfiguration config) {
        // A non-empty driver library is added to the updateable class loader before the driver
        // class is loaded from it.
        String driverLibrary = config.getDriverLibrary();
        if ( driverLibrary.length() != 0 ) {
            UpdateableClassLoader loader = (UpdateableClassLoader)LoaderUtils.getUpdateableClassLoader();
            loader.addUrlOrPath( driverLibrary );
        }

        Driver driver = null;
        String driverClass = config.getDriverClassname();
        // With a JDBC driver class, that driver is instantiated, registered and asked to connect;
        // any failure returns null, with details logged in debug mode.
        if ( driverClass != null && driverClass.trim().length() != 0 ) {
            try {
                driver = (Driver)LoaderUtils.classForName( driverClass, this ).newInstance();
                DriverManager.registerDriver( driver );
            } catch ( SQLException e ) {
                if ( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "CustomizedDataSourceDialog#getConnection() - Can't locate driver: " + e.toString() );
                }
                return null;
            } catch ( IllegalAccessException e ) {
                if ( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "CustomizedDataSourceDialog#getConnection() - Can't locate driver: " + e.toString() );
                }
                return null;
            } catch ( InstantiationException e ) {
                if ( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "CustomizedDataSourceDialog#getConnection() - Can't locate driver: " + e.toString() );
                }
                return null;
            } catch ( ClassNotFoundException e ) {
                if ( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "CustomizedDataSourceDialog#getConnection() - Can't locate driver: " + e.toString() );
                }
                return null;
            }

            Properties props = config.getProperties();
            // The URL is adapted with the configuration's properties before connecting.
            String newurl = DataSourceConfiguration.adaptUrl( config.getUrl(), props );
            String[] experience = (String[])props.keySet().toArray( new String[props.size()] );
            for ( int i = 0; i < experience.length; i++ ) {
                String propVal = props.getProperty( experience[i] );
                // Properties with empty values are removed so they are not passed to the driver.
                if ( propVal == null || propVal.length() == 0 ) {
                    props.remove( experience[i] );
                }
            }
            if ( driver != null ) {
                try {
                    // Per JDBC, a driver returns null when the URL is not one it handles, and that
                    // null is passed through.
                    Connection connection = driver.connect( newurl, props );
                    return connection;
                } catch ( SQLException e ) {
                    if ( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "CustomizedDataSourceDialog#getConnection() - Can't establish the database connection: " + e.toString() );
                    }
                    return null;
                }
            }
        } else {
            // Without a driver class only the database class is instantiated; this branch never
            // opens a connection and always ends by returning null.
            String driverClassName = config.getDatabaseClassname();
            try {
                LoaderUtils.classForName( driverClassName, this ).newInstance();
            } catch ( InstantiationException e ) {
                if ( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "CustomizedDataSourceDialog#getConnection() - Can't find database class: " + e.toString() );
                }
                return null;
            } catch ( IllegalAccessException e ) {
                if ( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "CustomizedDataSourceDialog#getConnection() - Can't find database class: " + e.toString() );
                }
                return null;
            } catch ( ClassNotFoundException e ) {
                if ( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "CustomizedDataSourceDialog#getConnection() - Can't find database class: " + e.toString() );
                }
                return null;
            }
        }

        return null;
    }

    /**
     * Determines the catalogs of the database by connecting with a temporary test configuration.
     *
     * @return the catalog names of the database
     */
    private StringList loadCatalogs() {
        // Uses a fresh test copy made from the current form values, and removes it in the finally
        // block whatever happens.
        createTestConfiguration();
        StringList sl = new StringList();
        try {
            connection = openConnection( testConfiguration );
            if ( connection != null ) {
                DatabaseMetaData dmd = connection.getMetaData();
                ResultSet set = dmd.getCatalogs();
                while ( set.next() ) {
                    // Catalog names are read from the first column of the metadata result, in the
                    // order returned.
                    sl.addElement( set.getString( 1 ) );
                }
                connection.close();
                connection = null;
            }
        } catch ( SQLException ex ) {
            if ( BaseUtils.isDebug() ) {
                BaseUtils.debug( ex.getMessage() );
            }
        } finally {
            removeTestConfiguration();
        }
        // An empty list comes back when no connection could be opened.
        return sl;
    }

    /**
     * @return the complete Html text to show in the help page
     */
    private String buildHelpHtml() {
        // Help text already held by the stylesheet is returned as is, including text built and
        // stored by an earlier call.
        if ( driverSheet.getHelp().length() > 0 ) {
            return driverSheet.getHelp();
        }
        String htmlTableStart = "<html>\n" + "  <head>\n" + "    <style type=\"text/css\">\n" + "      <!--\n"
                + "        body { font-family: Arial, Verdana; }\n" + "      -->\n" + "    </style>\n" + "  </head>\n" + "  <body>\n"
                + "    <table cellspacing=\"0\" cellpadding=\"4\">\n";

        String htmlTableEnd = "    </table>" + "  </body>\n" + "</html>\n";
        StringBuffer helpBuffer = new StringBuffer();
        helpBuffer.append( htmlTableStart );
        // load help
        String currentGroup = null;
        // Builds one table section per run of properties with the same group, with a heading and
        // column titles, then one row per property.
        for ( int i = 0; i < driverSheet.getPropertyCount(); i++ ) {
            DriverProperty dp = (DriverProperty)driverSheet.getDriverProperty( i );
            String propName = dp.getName();
            String pdsc = dp.getDisplayName();
            if ( ( pdsc == null ) || ( pdsc.length() == 0 ) ) {
                pdsc = messages.getMsg( propName );
            }
            // A new section starts whenever the group changes from the previous property's group,
            // and a blank spacer row goes before every section but the first.
            if ( currentGroup != dp.getGroup() ) {
                if ( currentGroup != null ) {
                    helpBuffer.append( "      <tr><td colspan=\"2\">&nbsp;</td></tr>" );
                }
                currentGroup = dp.getGroup();
                String grpNm = dp.getGroupDisplayName();
                if ( ( grpNm == null ) || ( grpNm.length() == 0 ) ) {
                    grpNm = messages.getMsg( currentGroup );
                }
                helpBuffer.append( "      <tr><td colspan=\"2\">" ).append( "        <h3>" ).append( grpNm )
                        .append( "</h3>\n" ).append( "      </td></tr>" );
                helpBuffer.append( "      <tr><td><b>" ).append( messages.getMsg( "property_name" ) ).append( "</b></td>" )
                        .append( "        <td><b>" ).append( messages.getMsg( "property_descr" ) ).append( "</b></td>" )
                        .append( "      </tr>" );
            }
            // now format and append the row
            helpBuffer.append( "      <tr>" ).append( "        <td valign=\"top\"><nobr>" ).append( pdsc )
                    .append( "</nobr></td>" ).append( "        <td valign=\"top\">" ).append( dp.getHelp() )
                    .append( "</td>" ).append( "      </tr>" );
        }
        helpBuffer.append( htmlTableEnd );
        String help = helpBuffer.toString();
        // Stores the built page in the stylesheet, so the next help request returns it from the
        // check above.
        driverSheet.addHelp( help );
        return help;
    }

    /**
     * Handles the button clicks.
     */
    @Override
    public void actionPerformed(ActionEvent ev) {
        // The four buttons are told apart by identity; this dialog is the listener for each of
        // them.
        Object src = ev.getSource();
        if ( src == cancelButton ) {
            dispose();
        } else if ( src == okButton ) {
            // OK saves and closes only when save succeeds.
            confirm();
        } else if ( src == helpButton ) {
            // The help window is modeless and owned by this dialog; a new one is built on each
            // click.
            JDialog helpDialog = new JDialog( this, messages.getMsg( "help" ) + " - " + driverSheet.getDisplayName() );
            helpDialog.getContentPane().setLayout( new BorderLayout() );
            JScrollPane jsp = new JScrollPane();
            JEditorPane pane = new JEditorPane();
            pane.setContentType( "text/html" );
            // Sets a bold font on the editor pane; the html styling inside the page still sets its
            // own font family.
            pane.setFont( pane.getFont().deriveFont( Font.BOLD ) );
            pane.setText( buildHelpHtml() );
            pane.setEditable( false );
            pane.setPreferredSize( new Dimension( 680, 600 ) );
            pane.setMinimumSize( new Dimension( 680, 600 ) );
            // Sets the caret to the start so the help opens scrolled to the top.
            pane.setCaretPosition( 0 );
            jsp.setViewportView( pane );
            helpDialog.getContentPane().add( jsp, BorderLayout.CENTER );
            helpDialog.pack();
            helpDialog.setVisible( true );
        } else if ( src == checkButton ) {
            // Runs the check on the event thread, so the dialog does not respond until it
            // finishes.
            testConnection();
        }
    }
}
