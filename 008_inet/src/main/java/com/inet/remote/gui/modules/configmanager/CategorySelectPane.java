/*
 * Builds the configuration manager's main view and saves what the user enters there. It loads
 * category definitions from an XML resource on the classpath, creates one ConfigPanel per category
 * plus a last panel for configuration keys the XML does not describe, and shows them through a
 * column of category buttons and a stacked pane. A ConfigValidator created while loading is
 * reached through getSettingsModel, and updateStatus refreshes it and shows its message in the
 * status pane. The constructor order matters: buildLayout creates the status pane, button grid and
 * stack that loading and button building fill, and updateStatus needs the validator that
 * loadConfiguration creates. OK validates, may ask for confirmation, writes the panels' values
 * into the Configuration, flushes it and closes the window.
 */
package com.inet.remote.gui.modules.configmanager;

import com.inet.lib.swing.control.Message;
import com.inet.remote.gui.echo2.LicenseListPanel;
import com.inet.remote.gui.echo2.MessageDialog;
import com.inet.remote.gui.echo2.PermissionEditor;
import com.inet.remote.gui.echo2.PermissionsPanel;
import com.inet.remote.gui.echo2.RepositoryPanel;
import com.inet.remote.gui.echo2.UnitInputGrid;
import com.inet.remote.gui.echo2.UrlListEditor;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.util.XmlConfigReader;
import com.inet.report.config.util.misc.MeasureUnit;

import echopointng.DirectHtml;
import echopointng.StackedPaneEx;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.CheckBox;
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
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.app.text.TextComponent;
import nextapp.echo2.webcontainer.ContainerContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Configuration Manager main panel. Contains all other panels.
 */
public class CategorySelectPane extends ContentPane {

    /**
     * Pane with the status message and the ok and cancel buttons.
     */
    protected class StatusPane extends ContentPane {

        /**
         * Left grid cell; empty and unstyled while there is no message, styled "errormessage"
         * otherwise.
         */
        private Label messageLabel;

        private Button okButton;

        /**
         * Creates the status pane with its message label and buttons.
         */
        public StatusPane() {
            // Two columns: the message cell takes the rest of the width and the button cell,
            // column index 1, is set to 20 percent.
            Grid grid = new Grid( 2 );
            grid.setWidth( new Extent( 100, Extent.PERCENT ) );
            grid.setHeight( new Extent( 100, Extent.PERCENT ) );
            grid.setColumnWidth( 1, new Extent( 20, Extent.PERCENT ) );
            add( grid );

            messageLabel = new Label( "" );
            GridLayoutData gridLayoutData = new GridLayoutData();
            gridLayoutData.setInsets( new Insets( 5 ) );
            messageLabel.setLayoutData( gridLayoutData );
            grid.add( messageLabel );
            Row buttonRow = new Row();
            buttonRow.setCellSpacing( new Extent( 5 ) );
            gridLayoutData = new GridLayoutData();
            gridLayoutData.setInsets( new Insets( 5 ) );
            gridLayoutData.setAlignment( Alignment.ALIGN_RIGHT );
            buttonRow.setLayoutData( gridLayoutData );
            grid.add( buttonRow );
            // Cancel closes the window with the configuration and does not write anything to it.
            Button cancelButton = new Button( messages.getText( "global.cancel" ) );
            cancelButton.addActionListener( new ActionListener() {

                @Override
                public void actionPerformed( ActionEvent e ) {
                    onSave.close( configuration );
                }
            } );
            okButton = new Button( messages.getText( "global.ok" ) );
            okButton.addActionListener( new ActionListener() {

                // Kept so the dialog's closing listener can read which button was chosen; a new
                // dialog is assigned on each press that needs confirmation.
                private MessageDialog dialog;

                @Override
                public void actionPerformed( ActionEvent e ) {
                    // Validation runs first so getMessage reflects the current input; a non-null
                    // message blocks saving and stays in the status line.
                    updateStatus();
                    if( settingsModel.getMessage() == null ) {
                        boolean isEnabled = false;
                        // isEnabled ends up as the value of the last component found for
                        // "remoteInterface.enabled", and stays false when the search returns null
                        // or nothing.
                        ArrayList remoteFeatureEnabled = settingsModel.findComponents( "remoteInterface.enabled", false );
                        if( remoteFeatureEnabled != null ) {
                            for( Component c : (ArrayList<Component>)remoteFeatureEnabled ) {
                                isEnabled = Boolean.valueOf( settingsModel.getComponentValue( c ) );
                            }
                        }
                        // Confirmation is asked only when the edited configuration equals the
                        // current one and the remote interface value is false; any other
                        // combination saves directly.
                        if( configuration.equals( ConfigurationManager.getInstance().getCurrent() ) && !isEnabled ) {
                            dialog = new MessageDialog( messages.getText( "category_select.question.saving.title" ), messages
                                    .getText( "config_select.save.remoteInterface" ),
                                    2, 550, new WindowPaneListener() {

                                        @Override
                                        public void windowPaneClosing( WindowPaneEvent we ) {
                                            // Only result 1 counts as confirmation; any other
                                            // result closes the dialog and leaves the manager open
                                            // with nothing saved.
                                            if( dialog.getResult() == 1 ) {
                                                // saveConfiguration shows its own error dialog and
                                                // returns false on failure, so the window closes
                                                // only after a successful flush.
                                                if( saveConfiguration() ) {
                                                    onSave.close( configuration );
                                                }
                                            }
                                        }
                                    } );
                        } else {
                            if( saveConfiguration() ) {
                                onSave.close( configuration );
                            }
                        }

                    }
                }
            } );

            // buttons for win: ok left and cancel right / otherwise first cancel then ok
            // we evaluate the client platform
            ContainerContext cc = (ContainerContext)ApplicationInstance.getActive().getContextProperty(
                    ContainerContext.CONTEXT_PROPERTY_NAME );
            // The browser's platform is lowercased, so "Win32" and "win32" both put OK before
            // Cancel; any other value puts Cancel first.
            String clientPlatform = cc.getClientProperties().getString( "navigatorPlatform" ).toLowerCase();
            if( clientPlatform.startsWith( "win" ) ) {
                buttonRow.add( okButton ); // first okButton than cancel button
                buttonRow.add( cancelButton );
            } else {
                buttonRow.add( cancelButton ); // first cancel button than okButton
                buttonRow.add( okButton );
            }
        }

        /**
         * Show a status message above the "ok" and "cancel" buttons.
         * 
         * @param message The message to show, null to clear the text area.
         */
        public void showMessage( Message message ) {
            // Clearing the style as well removes the error look once validation passes again.
            if( message == null ) {
                messageLabel.setText( "" );
                messageLabel.setStyleName( null );
            } else {
                messageLabel.setText( message.getMessage() );
                messageLabel.setStyleName( "errormessage" );
            }
        }
    }

    /**
     * Window whose close(configuration) runs on cancel and after a successful save.
     */
    final ConfigManagerWindow onSave;

    final MessageBundle messages;

    private final ContentPane contentPane;

    private final Grid detailGrid;

    /**
     * ConfigPanels in button order; the click handler relies on a button's index in
     * categoryButtons equalling its panel's index here.
     */
    private ArrayList categories = new ArrayList();

    /**
     * Passed to each ConfigPanel created in loadConfiguration; addUnknownProperties treats every
     * configuration key not in this list as unknown.
     */
    private ArrayList knownKeys = new ArrayList();

    private XmlConfigReader configDoc;

    /**
     * Created in loadConfiguration from the same XML reader as the panels; used by updateStatus,
     * the OK handler and saveConfiguration.
     */
    ConfigValidator settingsModel;

    private StackedPaneEx categoryStack;

    private Grid categoryButtons;

    final Configuration configuration;

    private StatusPane statusPane;

    /**
     * Set through setCloseListener; the constructor calls onClose only when it is already
     * non-null.
     */
    private CloseListener closeListener;

    /**
     * Configuration Manager main panel. Contains all other panels.
     *
     * @param window close listener
     * @param messages i18n for strings
     * @param contentPane The pane in which the categories are displayed.
     * @param detailGrid The grid which contains the "category" detail infos.
     * @param configuration current configuration
     */
    public CategorySelectPane( ConfigManagerWindow window, MessageBundle messages, ContentPane contentPane, Grid detailGrid,
            Configuration configuration ) {
        super();

        this.onSave = window;
        this.messages = messages;
        this.contentPane = contentPane;
        this.detailGrid = detailGrid;
        this.configuration = configuration;

        // Must come first: loading, button building and updateStatus add to or use the status
        // pane, button grid and stack created here.
        buildLayout();
        // Load XML properties
        try {
            // Load failures are only printed; construction goes on with whatever panels were added
            // before the failure.
            loadConfiguration();
        } catch( IllegalArgumentException xe ) {
            xe.printStackTrace();
        } catch( Throwable ioe ) {
            ioe.printStackTrace();
        }
        // buildCategoryButtons reads categories.get(0), so at least one panel must have been
        // loaded.
        buildCategoryButtons();

        updateStatus();

        if( closeListener != null ) {
            closeListener.onClose();
        }
    }

    /**
     * Updates the settings components and shows the current validation message.
     */
    public void updateStatus() {
        // updateComponents runs before getMessage so the shown message matches the current
        // component state.
        settingsModel.updateComponents();
        Message message = settingsModel.getMessage();
        statusPane.showMessage( message );
    }

    /**
     * Returns the validator of the settings components.
     * 
     * @return the validator of the settings components
     */
    public ConfigValidator getSettingsModel() {
        return settingsModel;
    }

    /**
     * Display the buttons for all categories.
     */
    private void buildCategoryButtons() {
        boolean first = true;
        for( ConfigPanel cp: (ArrayList<ConfigPanel>)categories ) {
            Button categoryButton = new Button( cp.getName(), cp.getIcon() );
            // The first button gets "configmanager.catbuttonselected" and the others
            // "configmanager.catbutton", matching the first panel shown at the end of this method.
            categoryButton.setStyleName( "configmanager.catbutton" + (first ? "selected" : "") );
            categoryButton.addActionListener( new ActionListener() {

                public void actionPerformed( ActionEvent e ) {
                    // Each click walks every button: the clicked one, found by identity, gets the
                    // selected style and its index picks the panel from categories; all others are
                    // reset to the plain style.
                    for( int i = 0; i < categoryButtons.getComponentCount(); i++ ) {
                        Component comp = categoryButtons.getComponent( i );
                        if( comp.equals( e.getSource() ) ) {
                            ((Button)comp).setStyleName( "configmanager.catbuttonselected" );
                            ConfigPanel cat = (ConfigPanel)categories.get( i );
                            categoryStack.push( cat );
                            showCategory( cat );
                        } else {
                            ((Button)comp).setStyleName( "configmanager.catbutton" );
                        }
                    }
                }
            } );
            categoryButtons.add( categoryButton );

            // Each panel is added to the stack once here; a click only pushes an already added
            // panel to bring it forward.
            categoryStack.add( cp );

            first = false;
        }

        // Starts on the first category, whose button was styled as selected above.
        ConfigPanel cat = (ConfigPanel)categories.get( 0 );
        categoryStack.push( cat );
        showCategory( cat );
    }

    /**
     * Builds the main layout for this pane.
     */
    private void buildLayout() {
        // Outer split: the status pane is its first child and the inner split its second, with the
        // separator at 35 pixels.
        SplitPane splitPaneHorizontal = new SplitPane( 6, new Extent( 35 ) );
        add( splitPaneHorizontal );

        statusPane = new StatusPane();
        splitPaneHorizontal.add( statusPane );

        // Inner split: the category button column first, separator at 180 pixels, then the stack
        // of category panels.
        SplitPane splitPaneVertical = new SplitPane( 3, new Extent( 180 ) );
        splitPaneHorizontal.add( splitPaneVertical );

        ContentPane catButtonsPane = new ContentPane();
        splitPaneVertical.add( catButtonsPane );

        // A single column, so the category buttons stack vertically.
        categoryButtons = new Grid( 1 );
        categoryButtons.setInsets( new Insets( 5 ) );
        catButtonsPane.add( categoryButtons );

        categoryStack = new StackedPaneEx();
        splitPaneVertical.add( categoryStack );
    }

    /**
     * Display the content of the selected category.
     *
     * @param cat The selected category
     */
    private void showCategory( ConfigPanel cat ) {
        // Both targets are emptied so only the chosen category's heading, subtitle and HTML
        // remain.
        detailGrid.removeAll();
        contentPane.removeAll();
        Column column = new Column();
        contentPane.add( column );

        Label categoryName = new Label( cat.getName() );
        categoryName.setStyleName( "heading2" );
        column.add( categoryName );

        Label categoryLabel = new Label( cat.getTitle() );

        column.add( categoryLabel );

        // open links in a new window
        String auxText = cat.getHtml().replaceAll( "<a\\s+href=\"(http://.*?)>", "<a href=\"$1 target=\"_blank\">" );
        // The HTML with rewritten links goes into the detail grid, not into the content pane with
        // the heading.
        DirectHtml htmlCatInfo = new DirectHtml( auxText );

        detailGrid.add( htmlCatInfo );

        // scroll the detail view back to the top
        Component parent = detailGrid.getParent();
        // The scroll position is reset only when the detail grid sits directly in a ContentPane;
        // otherwise it stays where it was.
        if( parent instanceof ContentPane ) {
            ((ContentPane)parent).setVerticalScroll( new Extent( 0 ) );
        }
    }

    /**
     * Reads the definition of the configuration.
     * 
     * @throws IllegalArgumentException
     * @throws Throwable
     */
    private void loadConfiguration() throws IllegalArgumentException, Throwable {
        // Definitions come from a fixed classpath resource; the stream is closed at the end of
        // this method only when nothing before it throws.
        InputStream in = getClass().getResourceAsStream( "/com/inet/report/config/ConfigurationProperties.xml" );
        configDoc = new XmlConfigReader( in );
        settingsModel = new ConfigValidator( configDoc, messages );

        XmlConfigReader config = configDoc;
        Node[] categoryList = config.getCategoryNodes();
        for( Node category : categoryList ) {
            // Ordinary categories pass false as the last argument; the extra panel built below
            // passes true.
            ConfigPanel cat = new ConfigPanel( configDoc, category, configuration, knownKeys, this, messages, false );
            if( config.hasAttribute( category, "label" ) ) {
                // The name comes from key "<label>.title"; without a label attribute the panel
                // keeps whatever name it already has.
                cat.setName( messages.getText( config.getAttribute( category, "label" ) + ".title" ) );
            }

            // The subtitle uses "<label>.subtitle" when the bundle has it; otherwise the generic
            // "category_select.subtitle" text plus the name in quotes, e.g. a name Mail gives that
            // text followed by "Mail" in quotes.
            if( messages.hasKey( config.getAttribute( category, "label" ) + ".subtitle" ) ) {
                cat.setTitle( messages.getText( config.getAttribute( category, "label" ) + ".subtitle" ) );
            } else {
                cat.setTitle( messages.getText( "category_select.subtitle" ) + " \"" + cat.getName() + "\"" );
            }

            String icon = null;
            if( config.hasAttribute( category, "icon" ) ) {
                icon = config.getAttribute( category, "icon" );
            }
            if( icon != null ) {
                cat.setIcon( CategorySelectPane.getIcon( icon ) );
            }

            // build runs only after name, title and icon are set on the panel.
            cat.build();
            categories.add( cat );
        }

        // Appends the OtherOptions category, with a String property for each unknown key, to the
        // XML root before the category list is read again.
        addUnknownProperties();
        // build the panel for the added category of other options
        categoryList = configDoc.getCategoryNodes();

        XmlConfigReader c = configDoc;
        // The last node of the re-read list gets its own panel with the flag true, added last so
        // its button is at the bottom.
        ConfigPanel cat = new ConfigPanel( configDoc, categoryList[categoryList.length - 1], configuration, knownKeys, this,
                messages, true );

        if( c.hasAttribute( categoryList[categoryList.length - 1], "label" ) ) {
            // For the category from addUnknownProperties the label is OtherOptions, so the name
            // comes from key "OtherOptions.title" and the icon is otherOptions_32.png.
            cat.setName( messages.getText( c.getAttribute( categoryList[categoryList.length - 1], "label" ) + ".title" ) );

            String icon = null;
            if( c.hasAttribute( categoryList[categoryList.length - 1], "icon" ) ) {
                icon = c.getAttribute( categoryList[categoryList.length - 1], "icon" );
            }
            cat.setIcon( CategorySelectPane.getIcon( icon ) );
        }

        // Same subtitle rule as for the ordinary categories above.
        if( messages.hasKey( c.getAttribute( categoryList[categoryList.length - 1], "label" ) + ".subtitle" ) ) {
            cat.setTitle( messages.getText( c.getAttribute( categoryList[categoryList.length - 1], "label" ) + ".subtitle" ) );
        } else {
            cat.setTitle( messages.getText( "category_select.subtitle" ) + " \"" + cat.getName() + "\"" );
        }

        cat.build();
        categories.add( cat );
        // Reached only when every step above succeeded.
        in.close();
    }

    /**
     * Appends a category element with label OtherOptions and icon otherOptions_32.png to the XML
     * root, even when no key is unknown, then adds a String property with key and label both set
     * for each configuration key missing from knownKeys. Returns true when at least one key was
     * added.
     */
    private boolean addUnknownProperties() {
        XmlConfigReader config = configDoc;
        // add other properties in an customized category.
        Element categoryElement = config.getDocument().createElement( "category" );
        categoryElement.setAttribute( "label", "OtherOptions" );
        categoryElement.setAttribute( "icon", "otherOptions_32.png" );
        config.getRootElement().appendChild( categoryElement );

        Properties props = configuration.getProperties();
        // The TreeSet sorts keys naturally, so keys "b" and "a" become properties a then b in the
        // extra panel.
        TreeSet propSet = new TreeSet( props.keySet() );

        boolean unknownPropsFound = false;
        for( Object wrapKey2 : propSet ) {
            String keyString = wrapKey2.toString();
            if( !knownKeys.contains( keyString ) ) {
                unknownPropsFound = true;
                Element node = config.getDocument().createElement( "property" );
                node.setAttribute( "key", keyString );
                node.setAttribute( "label", keyString );
                node.setAttribute( "type", "String" );
                categoryElement.appendChild( node );
            }
        }
        return unknownPropsFound;
    }

    /**
     * Saves the configuration settings to file.
     * 
     * @return true if no errors occured
     */
    boolean saveConfiguration() {
        Iterator iter = this.categories.iterator();
        String currentTabTitle = null, currentComponent = null;
        try {
            // The configuration is emptied first, so only keys matched to a component in some
            // panel are written back; any other key is gone after flush.
            configuration.clear();
            while( iter.hasNext() ) {
                // parse categories
                ConfigPanel cp = (ConfigPanel)iter.next();

                // The last category and key reached are kept for the error text when a put or the
                // flush throws.
                currentTabTitle = cp.getLabelKey().toString();

                ArrayList keyList = cp.getKeys();
                Iterator keyIter = keyList.iterator();
                while( keyIter.hasNext() ) {

                    String key = (String)keyIter.next();
                    // Each key of each panel is compared with the id of every validator component;
                    // when several components share an id, each one puts and the last put wins.
                    ArrayList components = getSettingsModel().getComponents();
                    for( Iterator it = components.iterator(); it.hasNext(); ) {
                        Component c = (Component)it.next();
                        if( !key.equals( c.getId() ) ) {
                            continue;
                        }
                        currentComponent = key;
                        // The component type decides how its value becomes the stored value;
                        // components of any type not tested here store nothing.
                        if( c instanceof LicenseListPanel ) {
                            configuration.put( key, ((LicenseListPanel)c).getLicenses() );
                        } else if( c instanceof TextComponent ) {
                            // Text is trimmed before storing; password text further down is stored
                            // as typed.
                            configuration.put( key, ((TextComponent)c).getText().trim() );
                        } else if( c instanceof CheckBox ) {
                            configuration.put( key, String.valueOf( ((CheckBox)c).isSelected() ) );
                        } else if( c instanceof UnitInputGrid ) {
                            // The unit field's code goes through MeasureUnit.DEFAULT.convert and
                            // is stored as its string form.
                            String value = String.valueOf( MeasureUnit.DEFAULT.convert( ((UnitInputGrid)c).getCode() ) );
                            configuration.put( key, value );
                        } else if( c instanceof SelectField ) {
                            // The selected index picks a ComboEntry from the model, and its value
                            // is stored instead of the shown label.
                            int index = ((SelectField)c).getSelectedIndex();
                            ConfigPanel.PropertyModel model = (ConfigPanel.PropertyModel)((SelectField)c).getModel();
                            Object value = model.getEntry( index );
                            // write the value and not the label
                            configuration.put( key, ((ConfigPanel.ComboEntry)value).getValue() );
                        } else if( c instanceof PasswordField ) {
                            configuration.put( key, ((PasswordField)c).getText() );
                        } else if( c instanceof UrlListEditor ) {
                            configuration.put( key, ((UrlListEditor)c).getUrls() );
                        } else if( c instanceof PermissionEditor ) {
                            configuration.put( key, ((PermissionEditor)c).savePermissions() );
                        } else if( c instanceof PermissionsPanel ) {
                            configuration.put( key, ((PermissionsPanel)c).getPermissions() );
                        } else if( c instanceof RepositoryPanel ) {
                            configuration.put( key, ((RepositoryPanel)c).toConfigString() );
                        }
                    }
                }
            }
            // A failure while flushing is reported through the same dialog as a failed put.
            configuration.flush();
            return true;
        } catch( Exception ex ) {
            // Falls back from the localized message to the message to toString, so the text used
            // below is never null.
            String exception = ex.getLocalizedMessage();
            if( exception == null )
                exception = ex.getMessage();
            if( exception == null )
                exception = ex.toString();
            // Exception text longer than 30 characters is cut to 30 plus "...", e.g. 45 characters
            // become 33.
            String errorMessage = buildErrorMessage( currentTabTitle, currentComponent,
                    (exception.length() > 30 
                            ? exception.substring( 0, 30 ) + "..." 
                                    : exception));
            // The dialog width grows with the message: 150 plus 6 per character, e.g. a
            // 40-character message gives 390.
            new MessageDialog( messages.getText( "category_select.error.savingProperties.title" ),
                    messages.getText( "category_select.error.savingProperties.msg" ) + "\n" + errorMessage, 0,
                    150 + errorMessage.length() * 6, null );
            return false;
        }
    }

    /**
     * Builds the quoted tab title from key "<title>.title" followed by " - ", then the quoted
     * field label from key "<title>.<component>" or the raw key when that entry is missing, then
     * ": " and the message. With a null title the tab part is left out, and with a null component
     * only the tab part precedes the colon.
     */
    private String buildErrorMessage( String title, String component, String message ) {
        String tabPlusLabel = "";
        if( title != null ) {
            tabPlusLabel = "\"" + messages.getText( title + ".title" ) + "\" - ";
        } else {
            tabPlusLabel = "";
        }
        if( component != null ) {
            if( messages.hasKey( title + "." + component ) ) {
                tabPlusLabel += "\"" + messages.getText( title + "." + component ) + "\"";
            } else {
                tabPlusLabel += "\"" + component + "\"";
            }
        }
        String errorMessage = tabPlusLabel + ": " + message;
        return errorMessage;
    }

    /**
     * Returns an ImageReference to the icon with the given file name.
     *
     * @param filename file name of the icon
     * @return an ImageReference to the icon with the given file name
     */
    public static ResourceImageReference getIcon( String filename ) {
        // The file name is resolved in a fixed icons folder on the classpath.
        return new ResourceImageReference( "/com/inet/report/config/icons/" + filename );
    }

    public void setCloseListener( CloseListener closeListener ) {
        this.closeListener = closeListener;
    }

    public CloseListener getCloseListener() {
        return closeListener;
    }
}
