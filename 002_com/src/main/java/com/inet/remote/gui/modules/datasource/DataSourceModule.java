/*
 * Provides the web module for listing, creating and editing data source configurations in the
 * system, user and temporary scopes, passed around as the scope values 1, 2 and 4. getContent
 * builds a content pane, fills it with the scope tab view and places it into the application
 * template. From then on, each view replaces the previous one in that same pane: showTabs for the
 * tab list, showNewNameDialog followed by a driver list for a new entry, and
 * showConfigurationEditor for editing. The tabPane field also marks which view is shown, since a
 * refresh request rebuilds the tabs only while it is set.
 */
package com.inet.remote.gui.modules.datasource;

import com.inet.remote.gui.IModule;
import com.inet.remote.gui.ModuleManager;
import com.inet.remote.gui.RemoteApplication;
import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.echo2.InputDialog;
import com.inet.remote.gui.helper.HelpRenderer;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.template.ContentTemplate;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.swing.DataSourceEditor;
import com.inet.report.config.datasource.widget.DataSourceWidget;
import com.inet.report.config.datasource.widget.DataSourceWidgetRegistry;
import com.inet.report.permissions.Permission;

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
 * The module for DataSource configuration
 */
public class DataSourceModule implements IModule {

  MessageBundle messages;

  ContentPane contentPane;

  private ContentTemplate template;

  private Grid grid;

  InputDialog createNameDialog;

  /**
   * Created lazily by getWidgetFactory and not serialized; after deserialization it is null and is
   * rebuilt on the next call.
   */
  private transient DataSourceWidgetRegistry widgetFactory;

  TabPane tabPane;

  final DataSourceWidgetRegistry getWidgetFactory() {
    // The registry is picked for the active application's locale, or the JVM default when no
    // application is active, and is then kept for all later calls.
    if( widgetFactory == null ) {
      ApplicationInstance active = ApplicationInstance.getActive();
      widgetFactory = DataSourceWidgetRegistry.getInstance( active == null ? Locale.getDefault() : active.getLocale() );
    }
    return widgetFactory;
  }

  @Override
  public ContentPane getContent( ModuleManager moduleManager ) {
    ApplicationInstance active = ApplicationInstance.getActive();
    contentPane = new ContentPane() {
      @Override
      public void processInput( String inputName, Object inputValue ) {
        // A refresh request rebuilds the tab view for the active tab's scope and keeps that tab's
        // edit selection. It stops early when the module manager redirects to access denied, and
        // does nothing while an editor or driver list is shown, because those views set tabPane to
        // null.
        if( "module_refresh_requested".equals( inputName ) ) {
          if( ModuleManager.checkForRedirectToAccessDenied( DataSourceModule.this ) ) {
            return;
          }
          if( tabPane != null ) {
            int activeTab = tabPane.getActiveTabIndex();
            Component component = tabPane.getComponent( activeTab );
            if( component instanceof DataSourceController ) {
              DataSourceController dsc = (DataSourceController)component;
              String selectedType = dsc.getEditSelection();
              showTabs( dsc.getScope(), selectedType );
            }
          }
        } else {
          super.processInput( inputName, inputValue );
        }
      }
    };
    // contentPane must exist before this call, since showTabs fills it; the first view opens on
    // the system scope.
    showDataSourceList();
    // The active application must be a RemoteApplication, as the template is taken from its
    // template state.
    template = ((RemoteApplication)active).getTemplateState().getTemplate();
    template.setHeaderEnabled( true );
    showEditorPage( "DataSourceManager" );
    template.setContent( contentPane );
    template.setModuleInfo( getName(), getName(), this );
    return template;
  }


  private void showEditorWidget( DataSourceWidget widget ) {
    template = ((RemoteApplication)ApplicationInstance.getActive()).getTemplateState().getTemplate();
    grid = new Grid();
    HelpRenderer.showWidgetHelp( grid, widget );
    template.setHelpContent( grid );
  }


  final void showEditorPage( String name ) {
    template = ((RemoteApplication)ApplicationInstance.getActive()).getTemplateState().getTemplate();
    grid = new Grid();
    HelpRenderer.showHelpResource( grid, DataSourceEditor.class, name );
    template.setHelpContent( grid );
  }

  /**
   * A tab is added only for a readable scope; showTabs uses the returned flag to work out which
   * index each tab ends up at.
   */
  private boolean addTab( TabPane tabPane, int scope, String title, String editSelection ) {
    if( DataSourceConfigurationManager.isReadable( scope ) ) {
      TabPaneLayoutData tabData = new TabPaneLayoutData();
      tabData.setTitle( title );
      DataSourceController container = new DataSourceController( this, scope, messages, getWidgetFactory() );
      container.setLayoutData( tabData );
      container.setEditSelection( editSelection );
      tabPane.add( container );
      return true;
    }
    return false;
  }

  /**
   * widget may be null; the editor then uses the registry's default widget and the default data
   * source help page.
   */
  void showConfigurationEditor( DataSourceConfiguration configuration, int scope, DataSourceWidget widget ) {
    tabPane = null;
    contentPane.removeAll();

    SplitPane splitPane = new SplitPane( 5 );
    splitPane.setStyleName( "configmanager.subtitle" );
    contentPane.add( splitPane );

    ContentPane leftSide = new ContentPane();
    leftSide.setStyleName( "configmanager.subtitle" );
    splitPane.add( leftSide );

    if( widget == null ) {
      showEditorPage( "DefaultDataSource" );
      widget = createDefaultEditorWidget();
    } else {
      showEditorWidget( widget );
    }

    String configTitle = null;
    switch( scope ) {
      case 1:
        configTitle = messages.getMsg( "dsm.systemtab" );
        break;
      case 2:
        configTitle = messages.getMsg( "dsm.usertab" );
        break;
      case 4:
        configTitle = messages.getMsg( "dsm.temptab" );
        break;
    }
    // The module info shows the scope's tab title and the configuration name joined by a slash, as
    // in "<scope title>/<name>".
    String configurationName = configTitle + "/" + configuration.getConfigurationName();
    template.setModuleInfo( getName(), configurationName, this );

    // The left pane and the chosen widget go to ActionMenuButton, which forms the right side of
    // the split pane.
    ActionMenuButton drivermenu = new ActionMenuButton( this, messages, leftSide, configuration, scope, widget );
    splitPane.add( drivermenu );
  }


  private DataSourceWidget createDefaultEditorWidget() {
    return getWidgetFactory().getDefaultWidget();
  }

  /**
   * Edit a configuration
   * 
   * @param name the name
   * @param scope the scope
   */
  public void editConfiguration( String name, int scope ) {

    // The registry chooses the editor widget from the loaded configuration.
    DataSourceConfiguration config = DataSourceConfigurationManager.getDataSourceConfiguration( name, scope );
    DataSourceWidget widget = getWidgetFactory().getWidget( config );
    showConfigurationEditor( config, scope, widget );
  }


  void showNewNameDialog( final int scope ) {
    // The dialog is prefilled with a name derived from "datasourceName" that getUniqueName reports
    // as free in the scope.
    createNameDialog = new InputDialog( messages.getMsg( "create.EnterName" ), messages.getMsg( "create.EnterName_msg" ),
        DataSourceConfigurationManager.getUniqueName( "datasourceName", scope ),
        false, false, null, new WindowPaneListener() {
          @Override
          public void windowPaneClosing( WindowPaneEvent windowpaneevent ) {
            // A result of 0 ends without changes, as does a null value.
            if( createNameDialog.getResult() == 0 ) {
              return;
            }
            String configurationName = createNameDialog.getValue();
            if( configurationName == null ) {
              return;
            }
            // When getUniqueName gives back something other than the entered name, that name is
            // taken: a message appears, and closing it reopens this dialog, repeating until a free
            // name is entered or the dialog ends.
            if( !configurationName.equals( DataSourceConfigurationManager.getUniqueName( configurationName, scope ) ) ) {
              // inform the user that the name is taken
              MessageDialog dialog = new MessageDialog( messages.getMsg( "create.NameTaken" ), messages.getMsg( "create.NameTaken_msg" ),
                  2 );
              dialog.addWindowPaneListener( new WindowPaneListener() {
                @Override
                public void windowPaneClosing( WindowPaneEvent windowpaneevent ) {
                  showNewNameDialog( scope );
                }
              } );
              return;
            }

            // The driver list replaces the tab view; tabPane is cleared so refresh requests are
            // ignored until showTabs runs again.
            tabPane = null;
            contentPane.removeAll();
            showEditorPage( "DriverList" );

            SplitPane splitPane = new SplitPane( 5 );
            splitPane.setStyleName( "configmanager.subtitle" );
            contentPane.add( splitPane );

            ContentPane leftSide = new ContentPane();
            leftSide.setStyleName( "configmanager.subtitle" );
            splitPane.add( leftSide );

            DriverListPanel rightside = new DriverListPanel( DataSourceModule.this, messages, scope, configurationName, getWidgetFactory() );
            splitPane.add( rightside );
          }
        } );
  }


  void showDataSourceList() {
    showTabs( 1, null );
  }

  /**
   * editSelection goes only to the tab whose scope equals scope; the other tabs get null.
   */
  void showTabs( int scope, String editSelection ) {
    contentPane.removeAll();
    showEditorPage( "DataSourceManager" );

    SplitPane splitPane = new SplitPane( 5 );
    splitPane.setStyleName( "configmanager.subtitle" );
    contentPane.add( splitPane );

    ContentPane leftSide = new ContentPane();
    leftSide.setStyleName( "configmanager.subtitle" );
    Column leftSideColumn = new Column();
    leftSide.add( leftSideColumn );
    Label tabLabel = new Label( messages.getMsg( "editlist" ) );
    tabLabel.setStyleName( "heading2" );
    leftSideColumn.add( tabLabel );
    final Label descriptionLabel = new Label( messages.getMsg( "dsm.description" ) );
    leftSideColumn.add( descriptionLabel );
    splitPane.add( leftSide );

    tabPane = new TabPane();

    boolean systemTab = addTab( tabPane, 1, messages.getMsg( "dsm.systemtab" ),
        scope == 1 ? editSelection : null );
    // offset counts the system and user tabs that were actually added, which is the index the
    // temporary tab takes.
    int offset = 0;
    if( systemTab ) {
      offset++;
    }

    boolean userTab = addTab( tabPane, 2,
        messages.getMsg( "dsm.usertab" ) + " (" + System.getProperty( "user.name" ) + ")",
        scope == 2 ? editSelection : null );
    if( userTab ) {
      offset++;
    }

    addTab( tabPane, 4, messages.getMsg( "dsm.temptab" ),
        scope == 4 ? editSelection : null );

    splitPane.add( tabPane );

    // Example: with the system scope unreadable and the user scope readable, scope 2 selects index
    // 0 and scope 4 selects index 1; scope 1 and any other value select index 0.
    switch( scope ) {
      // activate the tab of the given scope
      case 2:
        tabPane.setActiveTabIndex( systemTab ? 1 : 0 );
        break;
      case 4:
        tabPane.setActiveTabIndex( offset );
        break;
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
  public String getIconUrl() {
    return "/com/inet/remote/gui/template/images/mod_datasource.gif";
  }

  @Override
  public String getBigIconUrl() {
    return "angular/lib/inet/img/datasource_128.png";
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
  public Permission getRequiredPermission() {
    return Permission.MODULE_DATASOURCE;
  }

  @Override
  public boolean isInternal() {
    return false;
  }

  /**
   * Within this class messages is assigned only here, so this must run before getContent, getName
   * or getDescription; a null locale falls back to the JVM default.
   */
  @Override
  public void setLocale( Locale locale ) {
    messages = new MessageBundle( locale == null ? Locale.getDefault() : locale, "com.inet.report.config.datasource.swing.DialogResources" );
  }

  @Override
  public TYPE getType() {
    return TYPE.ECHO;
  }

}
