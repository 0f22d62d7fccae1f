package com.inet.remote.gui.modules.datasource;

import com.inet.remote.gui.GuiModule;
import com.inet.remote.gui.ModuleAccess;
import com.inet.remote.gui.RemoteApplication;
import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.echo2.InputDialog;
import com.inet.remote.gui.helper.GuiHelper;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.template.TemplateLayout;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.swing.DataSourceEditor;
import com.inet.report.config.datasource.widget.DriverStyle;
import com.inet.report.config.datasource.widget.DriverStyleRegistry;
import com.inet.report.permissions.PermissionDefinition;

import java.util.Locale;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Column;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;
import nextapp.echo2.extras.app.TabPane;
import nextapp.echo2.extras.app.layout.TabPaneLayoutData;

/**
 * User interface for editing datasource configurations. It shows one tab for
 * each configuration scope that the current user may read.
 *
 */
public class DataSourceNavigator implements GuiModule {

    MessageBundle messages;

    /**
     * The content pane used in this ui.
     */
    ContentPane contentPane;
    private TemplateLayout template;
    private Grid grid;

    /**
     * Dialog for entering/selecting configuration names
     */
    InputDialog nameDialog;

    /**
     * Transient, so it is null after deserialization, and getWidgetFactory rebuilds it on first
     * use.
     */
    private transient DriverStyleRegistry widgetFactory;

    /**
     * The TabPane for the three configuration scopes.
     */
    TabPane tabPane;

    /**
     * The constructor gets the necessary resources
     */
    public DataSourceNavigator() {
        // Without an active ApplicationInstance the JVM default locale is used.
        ApplicationInstance app = ApplicationInstance.getActive();
        Locale loc = app == null ? Locale.getDefault() : app.getLocale();
        messages = new MessageBundle( loc, "com.inet.report.config.datasource.swing.DialogResources" );
    }

    // the widget factory that renders the detail widgets
    final DriverStyleRegistry getWidgetFactory() {
        // Created at the first call for the locale of the active application. Later locale changes
        // do not replace it.
        if( widgetFactory == null ) {
            ApplicationInstance app = ApplicationInstance.getActive();
            widgetFactory = DriverStyleRegistry.getInstance( app == null ? Locale.getDefault() : app.getLocale() );
        }
        return widgetFactory;
    }

    /**
     * This method creates the {@link ContentPane} that is the root element of this module.
     *
     * @param moduleAccess the access to the gui, not used here
     * @return the {@link ContentPane}
     */
    @Override
    public ContentPane createContent( ModuleAccess moduleAccess ) {
        // Assigned before showDefaultView, because showList clears and fills contentPane.
        ApplicationInstance app = ApplicationInstance.getActive();
        contentPane = new ContentPane() {

            @Override
            public void processInput( String inputName, Object inputValue ) {
                // A refresh rebuilds the list for the scope of the active tab and keeps the
                // configuration selected there. Other inputs go to the normal handling.
                if( "module_refresh_requested".equals( inputName ) ) {
                    // When the user is redirected, the refresh is dropped.
                    if( ModuleAccess.redirectIfNotPermitted( DataSourceNavigator.this ) ) {
                        return;
                    }
                    // Without tabs (detail view or driver list) the current view is kept.
                    if( tabPane == null ) {
                        return;
                    }
                    // this is the current active tab
                    int idx = tabPane.getActiveTabIndex();
                    Component activeTab = tabPane.getComponent( idx );
                    if( activeTab instanceof ScopeTablePane ) {
                        ScopeTablePane scopeTabPane = (ScopeTablePane)activeTab;
                        // this is the configuration name if the config pane is open
                        String selectName = scopeTabPane.getSelectedName();
                        showList( scopeTabPane.getScope(), selectName );
                    }
                } else {
                    super.processInput( inputName, inputValue );
                }
            }
        };
        showDefaultView();

        // The cast requires the active application to be a RemoteApplication.
        template = ((RemoteApplication)app).getTemplateSetup().getLayout();
        template.setHeaderVisible( true );
        // Set again once the template is known, so the list help lands on this layout.
        showEditorPanel( "DataSourceManager" );
        template.setContent( contentPane );
        template.setPageInfo( getName(), getName(), this );
        return template;
    }

    /**
     * Replaces the help area with the help for the given driver widget. Like showEditorPanel, it
     * also re-reads the template from the active application.
     */
    private void showWidget( DriverStyle widget ) {
        // set the help content
        template = ((RemoteApplication)ApplicationInstance.getActive()).getTemplateSetup().getLayout();
        grid = new Grid();
        GuiHelper.addWidgetHelp( grid, widget );
        template.setHelpContent( grid );
    }

    final void showEditorPanel( String id ) {
        // set the help content
        template = ((RemoteApplication)ApplicationInstance.getActive()).getTemplateSetup().getLayout();
        // A new grid on every call, so earlier help content is replaced, not appended to.
        grid = new Grid();
        GuiHelper.addEditorHelp( grid, DataSourceEditor.class, id );
        template.setHelpContent( grid );
    }

    /**
     * Adds a tab for the given scope to the given {@link TabPane} if the scope is readable.
     *
     * @param tabpane {@link TabPane} this {@link TabPane}
     * @param slot int scope to be selected in the tab
     * @param title String caption for the tab
     * @param selectName String name to be selected in the tree
     * @return true if the tab could be added, false if not (not readable)
     */
    private boolean addTab( TabPane tabpane, int slot, String title, String selectName ) {
        // only readable scopes get a tab
        if( DataSourceConfigurationManager.isReadable( slot ) ) {
            // A scope the user cannot read gets no tab, which moves the index of every later tab
            // down by one.
            TabPaneLayoutData layoutdata = new TabPaneLayoutData();
            layoutdata.setTitle( title );
            ScopeTablePane scopePane = new ScopeTablePane( this, slot, messages, getWidgetFactory() );
            scopePane.setLayoutData( layoutdata );
            // selectName may be null. Only the tab of the requested scope gets a name to select.
            scopePane.selectByName( selectName );
            tabpane.add( scopePane );
            return true;
        }
        return false;
    }

    /**
     * Shows the view for the three configuration scopes.
     */
    void showDefaultView() {
        // system scope
        showList( 1, null );
    }

    /**
     * Shows the tab for the given slot.
     *
     * @param scope int
     * @param selectName name of selected configuration or scope
     */
    void showList( int scope, String selectName ) {
        // Rebuilds the whole view on each call; the previous tab pane and its selection are
        // dropped.
        contentPane.removeAll();
        showEditorPanel( "DataSourceManager" );
        SplitPane sPane = new SplitPane( 5 );
        sPane.setStyleName( "configmanager.subtitle" );
        contentPane.add( sPane );
        ContentPane rightPane = new ContentPane();
        rightPane.setStyleName( "configmanager.subtitle" );
        Column col = new Column();
        rightPane.add( col );
        Label title = new Label( messages.getMsg( "editlist" ) );
        title.setStyleName( "heading2" );
        col.add( title );
        col.add( new Label( messages.getMsg( "dsm.description" ) ) );
        sPane.add( rightPane );

        // the tab pane with the datasources in the three scopes (1 system, 2 user, 4 temporary).
        // open the designated tab
        tabPane = new TabPane();
        // The addTab results tell how many tabs come before a scope, because unreadable scopes
        // have none.
        boolean sysReadable = addTab( tabPane, 1, messages.getMsg( "dsm.systemtab" ), scope == 1 ? selectName : null );
        boolean userReadable = addTab( tabPane, 2, messages.getMsg( "dsm.usertab" ) + " (" + System.getProperty( "user.name" ) + ")", scope == 2 ? selectName : null );
        addTab( tabPane, 4, messages.getMsg( "dsm.temptab" ), scope == 4 ? selectName : null );
        sPane.add( tabPane );
        // set the active tab if possible
        switch( scope ) {
            // The active index counts the readable tabs before the requested scope. For example,
            // scope 4 with system unreadable and user readable gives index 1.
            case 2:
                int active = (sysReadable ? 1 : 0);
                tabPane.setActiveTabIndex( active );
                break;
            case 4:
                active = (sysReadable ? 1 : 0);
                active += (userReadable ? 1 : 0);
                tabPane.setActiveTabIndex( active );
                break;
            // Scope 1 and any other value open the first tab.
            default:
                tabPane.setActiveTabIndex( 0 );
                break;
        }
    }

    @Override
    public String getDescription() {
        return messages.getMsg( "dsm.subtitle" );
    }

    @Override
    public String getTitle() {
        return "/com/inet/remote/gui/template/images/mod_datasource.gif";
    }

    @Override
    public String getName() {
        return messages.getMsg( "dds.title" );
    }

    @Override
    public String getPath() {
        return "/datasource";
    }

    @Override
    public PermissionDefinition getPermission() {
        return PermissionDefinition.MODULE_DATASOURCE;
    }

    @Override
    public boolean isInternal() {
        return false;
    }

    /**
     * Shows the detail view for the given configuration.
     *
     * @param configuration DataSourceConfiguration
     * @param slot int
     * @param widget the detail widget
     */
    void showConfiguration( final DataSourceConfiguration configuration, final int slot, final DriverStyle widget ) {
        // The detail view replaces the tabs, and tabPane stays null until showList runs again.
        tabPane = null;// no more tabs
        contentPane.removeAll();
        SplitPane splitPane = new SplitPane( 5 );
        splitPane.setStyleName( "configmanager.subtitle" );
        contentPane.add( splitPane );

        ContentPane rightPane = new ContentPane();
        rightPane.setStyleName( "configmanager.subtitle" );
        splitPane.add( rightPane );

        // set the help content for the widget
        DriverStyle selectedWidget = widget;
        // Without a widget the default driver is shown, together with the generic help.
        if( selectedWidget == null ) {
            showEditorPanel( "DefaultDataSource" );
            selectedWidget = getDefaultWidget();
        } else {
            showWidget( selectedWidget );
        }

        String rootName = null;
        switch( slot ) {
            case 1:
                rootName = messages.getMsg( "dsm.systemtab" );
                break;
            case 2:
                rootName = messages.getMsg( "dsm.usertab" );
                break;
            case 4:
                rootName = messages.getMsg( "dsm.temptab" );
                break;
        }
        // The page title has the form "<scope tab name>/<configuration name>".
        rootName += "/" + configuration.getConfigurationName();
        // set the title in the application frame
        template.setPageInfo( getName(), rootName, this );
        // and add the configuration panel
        splitPane.add( new DataSourceConfigPanel( this, messages, rightPane, configuration, slot, selectedWidget ) );
    }

    /**
     * @return the default driver widget
     */
    private DriverStyle getDefaultWidget() {
        return getWidgetFactory().getDefaultDriver();
    }

    /**
     * Opens the configuration panel for the named configuration.
     *
     * @param name String
     * @param slot int
     */
    public void editConfiguration( String name, int slot ) {
        DataSourceConfiguration configuration = DataSourceConfigurationManager.getDataSourceConfiguration( name, slot );
        showConfiguration( configuration, slot, getWidgetFactory().findBestDriver( configuration ) );
    }

    /**
     * Asks for the name of a new configuration in the given slot and opens the driver list for it.
     * A taken name shows a message and asks again, until a free name is entered or the dialog ends
     * with result 0 or no value.
     */
    void promptNewName( final int slot ) {
        // asks for the name of a new configuration
        nameDialog = new InputDialog( messages.getMsg( "create.EnterName" ), // Title
                messages.getMsg( "create.EnterName_msg" ), // Description
                DataSourceConfigurationManager.getUniqueName( "datasourceName", slot ), // initial name
                false, false, null, new WindowPaneListener() {

                    @Override
                    public void windowPaneClosing( WindowPaneEvent windowpaneevent ) {
                        // Result 0 ends the prompt without any change.
                        if( nameDialog.getResult() == 0 ) {
                            return;
                        }
                        String configName = nameDialog.getValue();
                        if( configName == null ) {
                            return;
                        }
                        // The name is free exactly when getUniqueName returns it unchanged.
                        if( configName.equals( DataSourceConfigurationManager.getUniqueName( configName, slot ) ) ) {
                            // edit the new DataSourceConfiguration
                            // this configuration has not been created yet.
                            // first, select the driver
                            tabPane = null;// no more tabs
                            contentPane.removeAll();
                            showEditorPanel( "DriverList" );
                            SplitPane sPane = new SplitPane( 5 );
                            sPane.setStyleName( "configmanager.subtitle" );
                            contentPane.add( sPane );
                            ContentPane rightPane = new ContentPane();
                            rightPane.setStyleName( "configmanager.subtitle" );
                            sPane.add( rightPane );

                            // Nothing is saved here; DriverListPane only receives the slot and the
                            // chosen name.
                            sPane.add( new DriverListPane( DataSourceNavigator.this, messages, slot, configName, getWidgetFactory() ) );
                        } else {
                            // this name is already taken
                            new MessageDialog( messages.getMsg( "create.NameTaken" ), // Title
                                    messages.getMsg( "create.NameTaken_msg" ), // Description
                                    2 ).addWindowPaneListener( new WindowPaneListener() {

                                        // Reopening the prompt after the message keeps asking
                                        // until a free name is given or the prompt is left.
                                        @Override
                                        public void windowPaneClosing( WindowPaneEvent windowpaneevent ) {
                                            // show the prompt again
                                            promptNewName( slot );
                                        }
                                    } );
                        }
                    }
                } );
    }
}
