/*
 * Builds an Echo2 editor for one data source configuration. The constructor copies the URL and
 * class names and collects the driver-specific properties. It then lays out one category panel per
 * property group of the DriverStyle, with one input component per property, and adds a button for
 * each category. Each component is kept in componentsByCategory under its group and property name,
 * so fillConfiguration can later write the entered values into a configuration. The OK handler
 * recreates the configuration under the same name, merges the previous and the custom driver
 * properties, fills it and saves it. The connection check and the catalog reload both work on a
 * temporary data source from getTemporaryDataSource.
 */
package com.inet.remote.gui.modules.datasource;

import com.inet.remote.gui.StaticImageReference;
import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.echo2.ServerFileChooser;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.configmanager.ConfigManagerImages;
import com.inet.report.BaseUtils;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.swing.LocalizedMessages;
import com.inet.report.config.datasource.widget.DriverProperty;
import com.inet.report.config.datasource.widget.DriverStyle;
import com.inet.report.connection.TemporaryDataSource;

import echopointng.ComboBox;
import echopointng.StackedPaneEx;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Border;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.CheckBox;
import nextapp.echo2.app.Color;
import nextapp.echo2.app.Column;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.PasswordField;
import nextapp.echo2.app.ResourceImageReference;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.SelectField;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.app.layout.RowLayoutData;
import nextapp.echo2.app.list.DefaultListModel;
import nextapp.echo2.extras.app.layout.TabPaneLayoutData;
import nextapp.echo2.webcontainer.ContainerContext;

/**
 * The panel for showing and editing data source configuration parameters.
 */
public class DataSourceConfigPanel extends DataSourceBase {

    /**
     * An option of a choice property with its key and its display value.
     */
    private class OptionItem {
        /**
         * The key is what gets stored in the configuration; value is only the label shown in the
         * list.
         */
        private final String key;

        private final String value;

        private OptionItem( String key, String value ) {
            this.key = key;
            this.value = value;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals( Object o ) {
            // Comparing both key and label lets a newly built OptionItem, as in createComponent,
            // equal the option already in the select field.
            return o instanceof OptionItem && key.equals( ( (OptionItem)o ).key )
                    && value.equals( ( (OptionItem)o ).value );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            // The list displays an item through toString, so the user sees the label, not the key.
            return value;
        }
    }

    /**
     * The panel with the check connection, ok and cancel buttons.
     */
    protected class ButtonPanel extends ContentPane {

        private static final long serialVersionUID = 1L;

        private Label statusLabel;

        private Button okButton;

        /**
         * Create a new button panel.
         */
        public ButtonPanel() {
            // Two columns: the status label on the left and the button row on the right, which
            // takes 20 percent of the width.
            Grid grid = new Grid( 2 );
            grid.setWidth( new Extent( 100, Extent.PERCENT ) );
            grid.setHeight( new Extent( 100, Extent.PERCENT ) );
            grid.setColumnWidth( 1, new Extent( 20, Extent.PERCENT ) );
            add( grid );

            statusLabel = new Label( "" );
            GridLayoutData tempLayout = new GridLayoutData();
            tempLayout.setInsets( new Insets( 5 ) );
            statusLabel.setLayoutData( tempLayout );
            grid.add( statusLabel );

            Row row = new Row();
            row.setCellSpacing( new Extent( 5 ) );
            tempLayout = new GridLayoutData();
            tempLayout.setInsets( new Insets( 5 ) );
            tempLayout.setAlignment( Alignment.ALIGN_RIGHT );
            row.setLayoutData( tempLayout );
            grid.add( row );

            // Cancel only switches the navigator back to the stored configuration, so the values
            // typed into the components are dropped.
            Button cancelButton = new Button( messages.getMsg( "cancel" ) );
            cancelButton.addActionListener( new ActionListener() {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed( ActionEvent arg0 ) {
                    navigator.showConfiguration( scope, configuration.getConfigurationName() );
                }
            } );

            okButton = new Button( messages.getMsg( "ok" ) );
            okButton.addActionListener( new ActionListener() {

                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed( ActionEvent arg0 ) {
                    String configName = configuration.getConfigurationName();
                    DataSourceConfiguration oldConfig = configuration;
                    // An existing configuration under this name is removed first, so the save
                    // below writes a fresh one with the previous settings, the custom properties
                    // of this panel and the values read from this panel.
                    if( DataSourceConfigurationManager.exists( configName, scope ) ) {
                        DataSourceConfigurationManager.removeDatasourceConfiguration( configName, scope );
                    }
                    configuration = DataSourceConfigurationManager.createDataSourceConfiguration( configName, scope );
                    // Drops the driver-specific keys that were loaded at construction, then adds
                    // the current driverProperties. For example, if a and b were loaded and only a
                    // is left in driverProperties, a is added back and b ends up absent.
                    Properties oldProperties = oldConfig.getProperties();
                    // The internal keys such as url or user were never in loadedDriverProperties,
                    // so they survive from the old configuration.
                    oldProperties.keySet().removeAll( loadedDriverProperties );
                    configuration.addProperties( oldProperties );
                    configuration.addProperties( driverProperties );
                    // Runs after both merges, so values read from the input components overwrite
                    // merged properties of the same name.
                    save();
                    navigator.showConfiguration( scope, configName );
                }

                // Writes the component values into the new configuration and then persists it in
                // this panel's scope.
                private void save() {
                    fillConfiguration( configuration );
                    DataSourceConfigurationManager.saveDataSourceConfiguration( configuration, scope );
                }
            } );

            // The client properties are taken from the active application instance and are only
            // used below to order the buttons.
            ContainerContext cc = (ContainerContext)ApplicationInstance.getActive().getContextProperty(
                    ContainerContext.CONTEXT_PROPERTY_NAME );
            Button testButton = new Button( messages.getMsg( "dsc.checkConnection" ) );
            testButton.addActionListener( new ActionListener() {

                private DataSourceConfiguration temporary;

                @Override
                public void actionPerformed( ActionEvent arg0 ) {
                    // validate throws if the connection fails, and any Throwable, not only
                    // SQLException, is caught and shown with its toString. The finally block
                    // removes the temporary configuration again once one was created.
                    temporary = getTemporaryDataSource().createTemporaryConfiguration();
                    try {
                        temporary.validate();
                        String msg = messages.getMsg( "dsc.connectionValid" );
                        new MessageDialog( "", msg, 0 );
                    } catch( Throwable t ) {
                        new MessageDialog( messages.getMsg( "dsc.connectionInvalid" ), t.toString(), 2 );
                    } finally {
                        if( temporary != null ) {
                            getTemporaryDataSource().removeTemporaryConfiguration();
                        }
                    }
                }

            } );
            row.add( testButton );
            // on Windows clients the OK button comes before the cancel button
            if( cc.getClientProperties().getString( "navigatorPlatform" ).toLowerCase().startsWith(
                    "win" ) ) {
                row.add( okButton );
                row.add( cancelButton );
            } else {
                row.add( cancelButton );
                row.add( okButton );
            }
        }
    }

    /**
     * Maps the last dot-separated segment of a group name to an icon file in the datasource image
     * folder; addCategory falls back to the "default" entry.
     */
    private final static Map<String, String> driverIcons = new HashMap<String, String>() {

        private static final long serialVersionUID = -6187835007584157408L;

        {
            put( "default", "default_32.png" );
            put( "basic", "general_32.png" );
            put( "connection", "connection_32.png" );
            put( "security", "permission_32.png" );
            put( "performance", "performance_32.png" );
            put( "inetproperties", "compatability_32.png" );
            put( "optional", "optional_32.png" );
            put( "miscellaneous", "otherOptions_32.png" );
            put( "clustersettings", "cluster_32.png" );
        }
    };

    private static final long serialVersionUID = 1L;

    /**
     * Field widths: 420 for a field followed by a button, 250 for the password field next to its
     * check box, and 450 for every other field.
     */
    private final static int COMPONENT_WIDTH_WHEN_ICON_TO_THE_RIGHT = 420;

    private final static int PASSWORD_COMPONENT_WIDTH = 250;

    private final static int COMPONENT_WIDTH = 450;

    private final DataSourceNavigator navigator;

    private final MessageBundle messages;

    private final ContentPane contentPane;

    /**
     * Kept in the same order as the buttons in categoryGrid; the category button listener relies
     * on the two indexes matching.
     */
    private ArrayList<CategoryPanel> categories = new ArrayList<CategoryPanel>();

    /**
     * Group name, then property name, to the input component; fillConfiguration reads values from
     * this map only.
     */
    private Map<String, Map<String, Component>> componentsByCategory = new HashMap<String, Map<String, Component>>();

    private StackedPaneEx categoryPane;

    private Grid categoryGrid;

    private ButtonPanel buttonPanel;

    private final DriverStyle widgetConfigs;

    private DataSourceConfiguration configuration;

    /**
     * Only set while loadCatalogs holds an open connection.
     */
    private Connection connection;

    /**
     * The driver-specific properties without the internal keys; shared with the custom properties
     * panel and merged into the new configuration on OK.
     */
    private Properties driverProperties = new Properties();

    /**
     * The keys of driverProperties taken once at load time; on OK they are stripped from the old
     * properties before driverProperties is added.
     */
    private Set<String> loadedDriverProperties;

    private final int scope;

    /**
     * The URL and the two class names are copied at construction and written first by
     * fillConfiguration.
     */
    private String url;

    private String databaseClassName;

    private String driverClassName;

    /**
     * @param navigator the navigator to which this contentpane belongs to
     * @param messags the messageBundle to localize labels and messages
     * @param contentPane the contentPane to which this contentpane belongs to
     * @param configuration the configuration to show
     * @param scope scope of config
     * @param style the style for the panel
    */
    public DataSourceConfigPanel( DataSourceNavigator navigator, MessageBundle messags, ContentPane contentPane, DataSourceConfiguration configuration, int scope, DriverStyle style ) {
        this.navigator = navigator;
        this.messages = messags;
        this.contentPane = contentPane;
        this.configuration = configuration;
        this.scope = scope;
        this.widgetConfigs = style;
        url = configuration.getUrl();
        databaseClassName = configuration.getDatabaseClassname();
        driverClassName = configuration.getDriverClassname();
        // Must run before buildLayout, which hands driverProperties to the custom properties
        // panel.
        loadDriverProperties();
        buildLayout();
        // Runs after buildLayout because it uses the filled categories list. If no group and no
        // custom category was created, categories.get(0) throws IndexOutOfBoundsException.
        buildCategoryButtons();
    }

    private void loadDriverProperties() {
        // Each driver-specific property name is read from the configuration with its current
        // value.
        for( String prop : configuration.getDriverSpecificProperties() ) {
            driverProperties.put( prop, configuration.getProperty( prop ) );
        }
        // The ten internal keys are taken out so they are neither shown in the custom panel nor
        // counted among the loaded keys.
        removeInternalProperties( driverProperties );
        loadedDriverProperties = driverProperties.stringPropertyNames();
    }

    private void removeInternalProperties( Properties prop ) {
        prop.remove( "databaseClassName" );
        prop.remove( "driverClassName" );
        prop.remove( "driverLibrary" );
        prop.remove( "password" );
        prop.remove( "savePassword" );
        prop.remove( "url" );
        prop.remove( "user" );
        prop.remove( "catalog" );
        prop.remove( "initSQL" );
        prop.remove( "validationQuery" );
    }

    private void buildCategoryButtons() {
        // Only the first button gets the selected style, matching the first category pushed at the
        // end of this method.
        boolean theFirst = true;
        for( final CategoryPanel cp : categories ) {
            Button tempButton = new Button( cp.getName(), cp.getIcon() );
            tempButton.setStyleName( "configmanager.catbutton" + ( theFirst ? "selected" : "" ) );
            tempButton.addActionListener( new ActionListener() {

                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed( ActionEvent e ) {
                    // The clicked button's index is also used as the index into categories. This
                    // works because buttons and panels were added in the same order, and any other
                    // child in categoryGrid would shift it.
                    for( int i = 0; i < categoryGrid.getComponentCount(); ++i ) {
                        Component comp = categoryGrid.getComponent( i );
                        if( comp.equals( e.getSource() ) ) {
                            ( (Button)comp ).setStyleName( "configmanager.catbuttonselected" );
                            CategoryPanel categoryPanel = categories.get( i );
                            categoryPane.push( categoryPanel );
                            showCategoryHeading( categoryPanel );
                        } else {
                            ( (Button)comp ).setStyleName( "configmanager.catbutton" );
                        }
                    }
                }
            } );
            categoryGrid.add( tempButton );
            // Every category panel is added to the stacked pane, and push brings the chosen one to
            // the front.
            categoryPane.add( cp );
            theFirst = false;
        }
        CategoryPanel firstTab = categories.get( 0 );
        categoryPane.push( firstTab );
        showCategoryHeading( firstTab );
    }

    private void buildLayout() {
        // Outer split: the button panel with a 35 pixel extent, plus the content split.
        SplitPane splitPane = new SplitPane( 6, new Extent( 35 ) );
        add( splitPane );
        buttonPanel = new ButtonPanel();
        splitPane.add( buttonPanel );

        // Inner split: the 250 pixel column of category buttons, plus the stacked pane of category
        // panels.
        SplitPane contentSplit = new SplitPane( 3, new Extent( 250 ) );
        splitPane.add( contentSplit );

        ContentPane catPane = new ContentPane();
        contentSplit.add( catPane );
        categoryGrid = new Grid( 1 );
        categoryGrid.setRenderId( "catTable" ); //$NON-NLS-1$
        categoryGrid.setInsets( new Insets( 5 ) );
        catPane.add( categoryGrid );

        categoryPane = new StackedPaneEx();
        contentSplit.add( categoryPane );

        // Group name to category panel, so each group's panel is created only once, by the first
        // property that names it.
        Map<String, CategoryPanel> body = new HashMap<String, CategoryPanel>();
        for( int i = 0; i < widgetConfigs.getPropertyCount(); i++ ) {
            DriverProperty dc = widgetConfigs.getProperty( i );
            String groupName = dc.getGroup();

            if( groupName != null && !body.containsKey( groupName ) ) {
                addCategory( categories, body, dc, groupName );
            }
            String propName = dc.getName();
            String currentLabel = dc.getDisplayName();
            // With no display name, the label text is looked up by property name in the localized
            // messages of the active locale.
            if( currentLabel == null || currentLabel.length() == 0 ) {
                currentLabel = LocalizedMessages.getInstance( ApplicationInstance.getActive().getLocale() ).getMsg( propName );
            }
            Label l = new Label( currentLabel );
            String toolTip = dc.getHelp();
            l.setToolTipText( toolTip );
            // A null component, as returned for type 9, means neither the label nor any field is
            // added for that property.
            Component comp = createComponent( dc );
            if( comp != null ) {
                // Strips all non-alphanumeric characters, so a name such as "login.timeout" gives
                // the render id "logintimeout".
                comp.setRenderId( dc.getName().replaceAll( "[^A-Za-z0-9]", "" ) );

                // Component 0 is the two-column Grid created in addCategory, so each label and its
                // field fill one row.
                Component categoryComp = body.get( groupName ).getComponent( 0 );
                categoryComp.add( l );
                categoryComp.add( comp );
                Map<String, Component> groupComponents = componentsByCategory.get( groupName );
                groupComponents.put( propName, comp );
            }
        }

        // Only a style whose display name is "DefaultDriver" gets this extra custom category,
        // appended last. Since it has no entry in componentsByCategory, fillConfiguration skips
        // it, and its values reach the configuration only through driverProperties on OK.
        if( widgetConfigs.getDisplayName().equals( "DefaultDriver" ) ) {
            CategoryPanel categoryPanel = new CategoryPanel( messages.getMsg( "driver.group.custom" ), new StaticImageReference(
                    "/com/inet/remote/gui/template/images/datasource/otherOptions_32.png" ) );
            categoryPanel.add( new DriverPropertiesPanel( new Properties(), driverProperties ) );
            categories.add( categoryPanel );
        }
    }

    /**
     * categories2 is the ordered panel list and categories is the name-keyed map; the new panel is
     * added to both.
     */
    private void addCategory( List<CategoryPanel> categories2, Map<String, CategoryPanel> categories, DriverProperty dc, String groupName ) {
        String groupDisplayName = dc.getGroupDisplayName();
        if( groupDisplayName == null || groupDisplayName.length() == 0 ) {
            // With no group display name, the group name itself is looked up in the message
            // bundle.
            groupDisplayName = messages.getMsg( groupName );
        }
        // Only the part after the last dot picks the icon: "x.security" gives "permission_32.png".
        // A name without a dot gives lastIndexOf -1, so the substring starts at 0 and the whole
        // name is used.
        String iconName = driverIcons.get( groupName.substring( groupName.lastIndexOf( "." ) + 1 ) );
        StaticImageReference imgRef = null;
        // If no resource is found for the icon name, the default icon is used and, in debug mode,
        // a message is logged.
        if( getClass().getResource( "/com/inet/remote/gui/template/images/datasource/" + iconName ) != null ) {
            imgRef = new StaticImageReference( "/com/inet/remote/gui/template/images/datasource/" + iconName );
        } else {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( messages.formatMsg( "driver.group.iconNotFound", iconName, groupName ) );
            }
            imgRef = new StaticImageReference( "/com/inet/remote/gui/template/images/datasource/"
                    + driverIcons.get( "default" ) );
        }
        CategoryPanel newCategory = new CategoryPanel( groupDisplayName, imgRef );
        Grid categoryComp = new Grid( 2 );
        categoryComp.setInsets( new Insets( 5, 10, 5, 0 ) );
        TabPaneLayoutData layoutData = new TabPaneLayoutData();
        layoutData.setTitle( groupDisplayName );
        categoryComp.setLayoutData( layoutData );

        newCategory.add( categoryComp );

        categories2.add( newCategory );
        categories.put( groupName, newCategory );
        // Creates the empty component map for the group so buildLayout can put components into it
        // right away.
        componentsByCategory.put( groupName, new HashMap<String, Component>() );
    }

    private Component createComponent( DriverProperty dc ) {
        Component result = null;
        final String propName = dc.getName();
        final int type = dc.getType();

        // Chooses the widget by the property's type number; every type not listed gets a plain
        // text field.
        switch( type ) {
            case 1:
                if( dc.hasValueLabels() ) {
                    final Map<Object, Object> valueLabels = dc.getValueLabels();
                    Set<Object> keySet = valueLabels.keySet();
                    // Options follow the iteration order of the value-label map, and labels are
                    // trimmed.
                    OptionItem[] options = new OptionItem[keySet.size()];
                    int idx = 0;
                    for( Object key : keySet ) {
                        options[idx++] = new OptionItem( key.toString(), valueLabels.get( key ).toString().trim() );
                    }
                    SelectField sf = new SelectField( options );
                    // The stored value is looked up as a key among the value labels. For example,
                    // value "2" with labels {"1": "Low", "2": " High "} selects OptionItem("2",
                    // "High"). An unknown or missing value selects "", which matches no option.
                    String optionKey = configuration.getProperty( propName );
                    Object item = valueLabels.get( optionKey );
                    if( item != null ) {
                        sf.setSelectedItem( new OptionItem( optionKey, item.toString().trim() ) );
                    } else {
                        sf.setSelectedItem( "" ); //$NON-NLS-1$
                    }
                    sf.setWidth( new Extent( COMPONENT_WIDTH ) );
                    result = sf;
                } else {
                    TextField tempTf = new TextField();
                    tempTf.setWidth( new Extent( COMPONENT_WIDTH ) );
                    tempTf.setText( configuration.getProperty( propName ) );
                    result = tempTf;
                }
                break;
            case 7:
                // A password field and a save-password check box side by side. fillConfiguration
                // tells them apart by component class inside the grid.
                Grid grid = new Grid( 2 );
                grid.setWidth( new Extent( COMPONENT_WIDTH ) );
                grid.setColumnWidth( 0, new Extent( PASSWORD_COMPONENT_WIDTH ) );
                PasswordField tempPf = new PasswordField();
                tempPf.setWidth( new Extent( PASSWORD_COMPONENT_WIDTH ) );
                tempPf.setText( configuration.getProperty( propName ) );

                CheckBox cb = new CheckBox( messages.getMsg( "savingpassword" ) );
                // The check box starts from the configuration's current save-password flag.
                cb.setSelected( configuration.isSavePassword() );
                GridLayoutData layoutData = new GridLayoutData();
                layoutData.setAlignment( Alignment.ALIGN_LEFT );
                cb.setLayoutData( layoutData );
                grid.add( tempPf );
                grid.add( cb );
                result = grid;
                break;
            case 4:
            case 5:
            case 8:
                // text field with a button that opens a file chooser on the server
                Grid urlFields = new Grid( 2 );
                final TextField tfURL = new TextField();
                tfURL.setWidth( new Extent( COMPONENT_WIDTH_WHEN_ICON_TO_THE_RIGHT ) );
                tfURL.setText( configuration.getProperty( propName ) );
                Button btnFile = new Button( ConfigManagerImages.getImage( "openFile.gif" ) );
                btnFile.addActionListener( new ActionListener() {

                    private ServerFileChooser fc;

                    @Override
                    public void actionPerformed( ActionEvent arg0 ) {
                        try {
                            // Types 4 and 5 open the chooser with first argument 0, and type 8
                            // with 1. Either way it starts at the field's current text, and on
                            // closing with result 1 the chosen file's absolute path replaces the
                            // text.
                            if( 4 == type || 5 == type ) {
                                fc = new ServerFileChooser( 0, tfURL.getText(),
                                        new WindowPaneListener() {

                                            @Override
                                            public void windowPaneClosing( WindowPaneEvent e ) {
                                                if( fc.getResult() == 1 ) {
                                                    tfURL.setText( fc.getSelectedFile().getAbsolutePath() );
                                                }
                                            }
                                        } );
                            } else if( 8 == type ) {
                                fc = new ServerFileChooser( 1, tfURL.getText(),
                                        new WindowPaneListener() {

                                            @Override
                                            public void windowPaneClosing( WindowPaneEvent e ) {
                                                if( fc.getResult() == 1 ) {
                                                    tfURL.setText( fc.getSelectedFile().getAbsolutePath() );
                                                }
                                            }
                                        } );
                            }
                        } catch( RuntimeException e ) {
                            // A RuntimeException while opening the chooser is shown in a dialog
                            // instead of being passed on.
                            new MessageDialog( "Access Error", "ServerFileChooser could not be opened: " + e.getMessage(),
                                    2 );
                        }
                    }
                } );
                urlFields.add( tfURL );
                urlFields.add( btnFile );
                result = urlFields;
                break;
            case 3:
                // Only the exact stored string "true" selects the first entry. Anything else,
                // including null or "TRUE", selects "false".
                SelectField cbBool = new SelectField( new Object[] { "true", "false" } );
                cbBool.setWidth( new Extent( COMPONENT_WIDTH ) );
                if( "true".equals( configuration.getProperty( propName ) ) ) {
                    cbBool.setSelectedIndex( 0 );
                } else {
                    cbBool.setSelectedIndex( 1 );
                }
                result = cbBool;
                break;
            case 6:
                Grid gridLocation = new Grid( 2 );
                gridLocation.setColumnWidth( 1, new Extent( 1, Extent.PERCENT ) );
                // The catalog list is loaded with throwError false at build time, so a failed
                // connection just leaves the list empty. The stored value is still set as the text
                // even if it is not in the list.
                final ComboBox cmbBoxCat = new ComboBox( loadCatalogs( false ).toArray() );
                cmbBoxCat.setText( configuration.getProperty( propName ) );
                cmbBoxCat.setWidth( new Extent( COMPONENT_WIDTH_WHEN_ICON_TO_THE_RIGHT ) );
                gridLocation.add( cmbBoxCat );

                ResourceImageReference refreshImage = ConfigManagerImages.getImage( "refresh.gif" );
                final Button btnReload = new Button( refreshImage );
                btnReload.setRenderId( "btnRefresh" );
                btnReload.addActionListener( new ActionListener() {

                    @Override
                    public void actionPerformed( ActionEvent arg0 ) {
                        String selected = cmbBoxCat.getText();
                        // Reloading with throwError true shows connection errors. Typed text is
                        // kept, and an empty text is replaced by the first catalog if there is
                        // one.
                        cmbBoxCat.setListModel( new DefaultListModel( loadCatalogs( true ).toArray() ) );
                        if( selected == null || selected.length() <= 0 ) {
                            if( cmbBoxCat.getListModel().size() > 0 ) {
                                cmbBoxCat.setText( cmbBoxCat.getListModel().get( 0 ).toString() );
                            }
                        } else {
                            cmbBoxCat.setText( selected );
                        }
                    }
                } );

                RowLayoutData rld = new RowLayoutData();
                Row tmpRow = new Row();
                tmpRow.setBorder( new Border( 1, Color.BLACK, Border.STYLE_NONE ) );
                tmpRow.add( btnReload );
                rld.setAlignment( Alignment.ALIGN_LEFT );
                btnReload.setLayoutData( rld );
                gridLocation.add( tmpRow );
                result = gridLocation;
                break;
            case 9:
                break;
            default:
                TextField tempSp = new TextField();
                tempSp.setWidth( new Extent( COMPONENT_WIDTH ) );
                tempSp.setText( configuration.getProperty( propName ) );
                result = tempSp;
        }
        return result;
    }

    private List<String> loadCatalogs( boolean throwError ) {
        // Connects through a temporary configuration and collects column 1 of the metadata
        // catalogs. The finally block closes any connection still open and always removes the
        // temporary configuration. The result is an empty list on failure.
        TemporaryDataSource tempDS = getTemporaryDataSource();
        DataSourceConfiguration tempConfig = tempDS.createTemporaryConfiguration();
        tempConfig.addProperty( "database", "" ); //$NON-NLS-1$ //$NON-NLS-2$
        List<String> tempList = new ArrayList<String>();

        ResultSet tempRS;
        try {

            connection = tempDS.connect( tempConfig );
            if( connection != null ) {
                tempRS = connection.getMetaData().getCatalogs();
                while( tempRS.next() ) {
                    tempList.add( tempRS.getString( 1 ) );
                }
                connection.close();
                // Cleared after the close so the finally block does not close the connection a
                // second time.
                connection = null;
            } else {
                // A null connection only gets a dialog when called with throwError.
                if( throwError ) {
                    new MessageDialog( "", messages.getMsg( "dsc.connectionInvalid" ), 2 ); //$NON-NLS-1$//$NON-NLS-2$
                }
            }
        } catch( SQLException e1 ) {
            // A SQLException is logged only in debug mode, and a dialog is shown only when both
            // debug mode and throwError are on.
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( e1.getMessage() );
                if( throwError ) {
                    new MessageDialog( "", e1.getMessage(), 2 ); //$NON-NLS-1$
                }
            }
        } finally {
            try {
                if( connection != null ) {
                    connection.close();
                }
            } catch( SQLException e ) {
                e.printStackTrace();
            }
            tempDS.removeTemporaryConfiguration();
        }
        return tempList;
    }

    private void showCategoryHeading( CategoryPanel categoryPanel ) {

        // Replaces the whole outer content pane with a heading such as "Security - Sales" and the
        // style's description.
        contentPane.removeAll();

        Column mainCol = new Column();
        contentPane.add( mainCol );

        Label headLabel = new Label( categoryPanel.getName() + " - " + configuration.getConfigurationName() );
        headLabel.setStyleName( "heading2" );
        mainCol.add( headLabel );

        Label desc = new Label( widgetConfigs.getDescription() );
        mainCol.add( desc );
    }

    /**
     * @param config the configuration to fill with the values of the input components
     */
    @Override
    public void fillConfiguration( DataSourceConfiguration config ) {

        // The URL and class names are written first; properties read from the components are added
        // after them.
        config.setUrl( url );
        config.setDriverClassname( driverClassName );
        config.setDatabaseClassname( databaseClassName );

        // Set only when the check box of a grid for the property "password" is read. Without one,
        // save-password is switched off at the end.
        boolean saved = false;
        // Groups and properties come from hash maps, so the order in which properties are written
        // is unspecified; each component is read once.
        Object[] categories = componentsByCategory.keySet().toArray();
        for( int l = 0; l < categories.length; l++ ) {

            Object[] properties = componentsByCategory.get( categories[l] ).keySet().toArray();
            for( int k = 0; k < properties.length; k++ ) {
                Object comp = componentsByCategory.get( categories[l] ).get( properties[k] );

                String propName = properties[k].toString();
                if( comp instanceof TextField ) {
                    // Values from top-level text fields are trimmed, while text inside a grid,
                    // such as a password, is written unchanged.
                    config.addProperty( propName, ( (TextField)comp ).getText().trim() );
                } else if( comp instanceof SelectField ) {
                    Object selected = ( (SelectField)comp ).getSelectedItem();
                    if( selected != null ) {
                        if( selected instanceof OptionItem ) {
                            // For an option the stored key is written, not the label; a plain
                            // select field writes its item text, such as "true" or "false".
                            config.addProperty( propName, ( (OptionItem)selected ).key );
                        } else {
                            config.addProperty( propName, selected.toString().trim() );
                        }
                    }
                } else if( comp instanceof Grid ) {
                    Grid grid = (Grid)comp;
                    for( int i = 0; i < grid.getComponentCount(); i++ ) {
                        if( grid.getComponent( i ) instanceof TextField ) {
                            String value = ( (TextField)grid.getComponent( i ) ).getText();
                            // The password text goes through setPassword; text fields in any other
                            // grid are added as ordinary properties.
                            if( propName.equals( "password" ) ) {
                                config.setPassword( value );
                            } else {
                                config.addProperty( propName, value );
                            }
                        } else if( grid.getComponent( i ) instanceof CheckBox ) {
                            if( propName.equals( "password" ) ) {
                                config.setSavePassword( ( (CheckBox)grid.getComponent( i ) ).isSelected() );
                                saved = true;
                            }
                        } else if( grid.getComponent( i ) instanceof SelectField ) {
                            Object selected = ( (SelectField)grid.getComponent( i ) ).getSelectedItem();
                            if( selected != null ) {
                                if( selected instanceof OptionItem ) {
                                    config.addProperty( propName, ( (OptionItem)selected ).key );
                                } else {
                                    config.addProperty( propName, selected.toString().trim() );
                                }
                            }
                        } else if( grid.getComponent( i ) instanceof ComboBox ) {
                            Object selected = ( (ComboBox)grid.getComponent( i ) ).getText();
                            if( selected != null ) {
                                config.addProperty( propName, selected.toString().trim() );
                            }
                        }
                    }
                }
            }
        }
        if( !saved ) {
            config.setSavePassword( false );
        }
    }

}
