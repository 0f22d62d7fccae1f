/*
 * Plugs the comparison web GUI into the host server. It registers user and group settings fields
 * for diff limits and quotas, websocket events, the module and servlet, help pages, combined
 * client scripts, styles and HTML templates, and optional drive extensions. registerExtension
 * creates the PollingConnectionManager that the connect/disconnect events, the servlet and the
 * connection-closed listener all share, so it must run before any websocket session closes. init
 * then finishes setup asynchronously on the common fork-join pool. The nested field classes turn
 * stored Integer limits into select options and back, with negative numbers meaning "unlimited"
 * and an empty value meaning "undefined".
 */
package com.inet.pdfc.webgui;

import com.inet.classloader.I18nMessages;
import com.inet.classloader.translations.TranslationKey;
import com.inet.drive.api.DriveFileTypeHandler;
import com.inet.drive.webgui.pluginapi.ContextMenuExtension;
import com.inet.usersandgroups.api.Field;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.file.FileCombiner.CombinedFile;
import com.inet.http.ClientMessageException;
import com.inet.http.PluginServlet;
import com.inet.http.websocket.WebSocketConnectionListener;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.CoreLoggers;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.UserPersistenceManager;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.plugin.persistence.UserState;
import com.inet.pdfc.server.persistence.ContingentManager;
import com.inet.pdfc.webgui.server.drive.CompareContextMenuExtension;
import com.inet.pdfc.webgui.server.drive.CreateComparisonHandler;
import com.inet.pdfc.webgui.server.drive.DocumentFileTypeHandler;
import com.inet.pdfc.webgui.server.drive.ProfileContextMenuExtension;
import com.inet.pdfc.webgui.server.drive.ProfileFileTypeHandler;
import com.inet.pdfc.webgui.server.events.ConnectEvent;
import com.inet.pdfc.webgui.server.events.DisconnectEvent;
import com.inet.pdfc.webgui.server.events.PersistenceEventDispatcher;
import com.inet.pdfc.webgui.server.events.LazyDiffsEvent;
import com.inet.pdfc.webgui.server.events.DisconnectEvent2;
import com.inet.pdfc.webgui.server.events.ConnectEvent2;
import com.inet.pdfc.webgui.server.events.SearchEvent;
import com.inet.pdfc.webgui.server.events.SearchTextEvent;
import com.inet.pdfc.webgui.server.events.SetDocumentEvent;
import com.inet.pdfc.webgui.server.events.SettingUpdateEvent;
import com.inet.pdfc.webgui.server.events.TitleChangedEvent;
import com.inet.pdfc.webgui.server.events.SessionObserver;
import com.inet.pdfc.webgui.server.events.SessionPingEvent;
import com.inet.pdfc.webgui.server.events.VisibilityChangeEvent;
import com.inet.pdfc.webgui.server.handler.ImportProfileDrive;
import com.inet.pdfc.webgui.server.websocket.MyComparisonsRegistry;
import com.inet.pdfc.webgui.server.websocket.PollingConnectionManager;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionManager;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.remote.gui.IModule;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.theme.server.ThemeResource;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.SelectFieldValue;
import com.inet.usersandgroups.api.ui.fields.group.HintGroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.SelectGroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.HintUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.SelectUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UF_Editability;
import com.inet.usersandgroups.api.ui.fields.user.UF_Visibility;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Core implementation of the PDFC web gui.
 */
@PluginInfo( id = PDFCWebGuiServerPlugin.PLUGIN_ID, //
             dependencies = "remotegui;pdfc;pdfcserver;configuration", //
             optionalDependencies = "help;theme;setupwizard;drive", //
             version = "25.10.198", group = "applications;comparisons", icon = "com/inet/pdfc/webgui/structure/pdfc_html_client_48.png", //
             packages = "com.inet.pdfc.webgui" )
public class PDFCWebGuiServerPlugin implements ServerPlugin
{
    /**
     * the plugin id
     */
    public static final String PLUGIN_ID = "comparison.webgui";

    /**
     * The combinedFileDescription key
     */
    public static final String PDFC_APP_JS = "pdfc.app.js";

    /**
     * Uses the same name that registerExtension adds to CoreLoggers, so this logger's output is
     * grouped under that entry; the limit fields also log JSON parse failures here.
     */
    public static final Logger LOGGER = LogManager.getLogger("Comparison Web GUI");

    /**
     * permission needed to access the comparison web gui
     */
    public static final Permission PERMISSION_COMAPREGUI = SystemPermissionManager.add( "comparisongui", "comparison", null, 4100,
                                                                                       false, PDFCWebGuiServerPlugin.class );

    /**
     * Holds the user's view options as a String; the anonymous subclass turns off logging of value
     * changes for this field.
     */
    public static final UserField<String> USERFIELD_PDFCWEBGUIVIEWOPTIONS = new UserField<String>(
                                                                                                    "pdfcwebgui.viewoptions" )
    {
        @Override
        public boolean isValueChangeLoggable()
        {
            return false;
        }
    };

    /**
     * A user field to limit the diff counts.
     */
    public static final UserField<Integer> USERFIELD_LIMIT_DIFFS = new UserField<Integer>( "pdfcwebgui.difflimit", 1_000 )
    {
    };

    /**
     * Labels, hints and error texts for the server-side settings fields; every field class and
     * panel below reads its text from this bundle.
     */
    private static final I18nMessages CONFIG_MESSAGES = new I18nMessages(
                                                                          "com.inet.pdfc.webgui.structure.i18n.ConfigStructure", //
                                                                          PDFCWebGuiServerPlugin.class );

    /**
     * Client-side translations; they are bundled into the combined pdfc.app.js through
     * addMessages.
     */
    private static final I18nMessages CLIENT_MESSAGES = new I18nMessages(
                                                                          "com.inet.pdfc.webgui.client.i18n.LanguageResources",
                                                                          PDFCWebGuiServerPlugin.class );

    /**
     * Server side messages
     */
    public static final I18nMessages MSG_SERVER = new I18nMessages( "com.inet.pdfc.webgui.i18n.pdfc",
                                                                    PDFCWebGuiServerPlugin.class );

    /**
     * Help page keys that stay visible in the users-and-groups help even when the provider's
     * default visibility check rejects them.
     */
    private static final List<String> HELP_GROUP_NAMES = Arrays.asList( "usersandgroups.pdfcwebgui.group.comparison" );

    /**
     * Adds three help providers: the plugin's own, a drive one, and a users-and-groups one; the
     * first two are tied to the comparison GUI permission.
     */
    @Override
    public void registerHelp( HelpProviderContainer helpContainer )
    {
        helpContainer.add( new HelpProviderImpl( PLUGIN_ID, 2_050, PERMISSION_COMAPREGUI )
        {
            // Default impl.
        } );
        // The trailing "drive" argument ties this provider to the drive plugin, like
        // "usersandgroupsmanager" on the next one.
        helpContainer.add( new HelpProviderImpl( "drive", 2_051, PERMISSION_COMAPREGUI )
        {
            // Default impl.
        }, "drive" );
        // Gated by the users-and-groups manager permission, but isVisible below widens what it
        // shows.
        helpContainer.add( new HelpProviderImpl( "usersandgroups", 9_260,
                                                 UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER )
        {
            @Override
            public boolean isVisible( @Nonnull HelpPage helpPage )
            {
                // A page is visible if the default check passes, or otherwise if its key is one of
                // HELP_GROUP_NAMES. For example, "usersandgroups.pdfcwebgui.group.comparison" is
                // shown even when super.isVisible returns false.
                if( !super.isVisible( helpPage ) )
                {
                    return HELP_GROUP_NAMES.contains( helpPage.getKey() );
                }
                return true;
            }

        }, "usersandgroupsmanager" );
    }

    /**
     * Called by the plugin manager to register every extension. The order matters in one place:
     * socketManager is created before the events, the connection listener and the servlet that use
     * it. Theme and drive contributions are added only when those optional plugins are loaded.
     */
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        CoreLoggers.addLoggers( "Comparison Web GUI" );

        // Field definitions go to the DynamicExtensionManager, while user fields and panels go to
        // the server plugin manager.
        DynamicExtensionManager def = DynamicExtensionManager.getInstance();
        spm.register( UserField.class, USERFIELD_PDFCWEBGUIVIEWOPTIONS );
        spm.register( UserField.class, USERFIELD_LIMIT_DIFFS );

        // One comparison panel per account type, Standard and Guest. Its key
        // "pdfcwebgui.group.comparison" is the group name the user limit fields below use, which
        // places them on this panel.
        spm.register( FieldPanelDefinition.class, new UserAccountTypePanel( UserAccountType.Standard ) );
        spm.register( FieldPanelDefinition.class, new UserAccountTypePanel( UserAccountType.Guest ) );
        // The diff limit field is not restricted to user managers, and it does not allow empty: a
        // missing value falls back to the field default of 1,000. Its presets are 100, 200, 500,
        // 1,000 and 2,000.
        def.register( FieldDefinition.class,
                       new UserLimitField( "pdfcwebgui.group.comparison", USERFIELD_LIMIT_DIFFS, 1, USERFIELD_LIMIT_DIFFS.getKey(), //
                                           false, false, //
                                           100, 200, 500, 1_000, 2_000 ) );
        // Quota panels for authentication and standard groups; their key
        // "pdfcwebgui.group.quota.group" matches the group name of the group limit fields and of
        // the hint registered next.
        spm.register( FieldPanelDefinition.class, new GroupQuotaPanel( UsersAndGroups.GROUPTYPE_AUTH.getName() ) );
        spm.register( FieldPanelDefinition.class, new GroupQuotaPanel( UsersAndGroups.GROUPTYPE_STANDARD.getName() ) );
        // A hint row at order 90, before the quota fields at 100, 110 and 120; its text comes from
        // "pdfcwebgui.group.quota.hint".
        def.register( FieldDefinition.class, new HintGroupFieldDefinition( "pdfcwebgui.group.quota.group", 90 )
        {
            @Override
            public String getHint()
            {
                return CONFIG_MESSAGES.getMsg( "pdfcwebgui.group.quota.hint" );
            };

            public boolean showHintLabel()
            {
                return true;
            };
        } );
        // Group quota for comparisons, with presets 3, 10, 50 and 100. Both flags are true, so a
        // set value shows in the preview and an empty "undefined" value is allowed.
        def.register( FieldDefinition.class,
                       new GroupLimitField( "pdfcwebgui.group.quota.group", ContingentManager.GROUP_QUOTA_COMPARISONS, 100,
                                            () -> {
                                                return CONFIG_MESSAGES.getMsg( "pdfcwebgui.user.quota.comparisons" );
                                            }, true, true, 3, 10, 50, 100 ) );
        // Group quota for disk space, using ContingentManager.GROUP_QUOTA_HDD, with presets 10,
        // 50, 100 and 1,000.
        def.register( FieldDefinition.class,
                       new GroupLimitField( "pdfcwebgui.group.quota.group", ContingentManager.GROUP_QUOTA_HDD, 110, () -> {
                           return CONFIG_MESSAGES.getMsg( "pdfcwebgui.user.quota.hdd" );
                       }, true, true, 10, 50, 100, 1_000 ) );
        // Group quota for pages, with presets 10, 50, 100 and 500.
        def.register( FieldDefinition.class,
                       new GroupLimitField( "pdfcwebgui.group.quota.group", ContingentManager.GROUP_QUOTA_PAGES, 120, () -> {
                           return CONFIG_MESSAGES.getMsg( "pdfcwebgui.user.quota.pages" );
                       }, true, true, 10, 50, 100, 500 ) );

        // User-level quota fields mirror the group ones but are restricted to user managers. They
        // are kept in local variables because the hint definition below asks them for availability
        // and priority.
        UserLimitField limitUserQuotaComparisons = new UserLimitField( "pdfcwebgui.group.comparison",
                                                                       ContingentManager.USER_QUOTA_COMPARISONS, 100,
                                                                       "pdfcwebgui.user.quota.comparisons", //
                                                                       true, true, 3, 10, 50, 100 );
        def.register( FieldDefinition.class, limitUserQuotaComparisons );
        UserLimitField limitUserQuotaHdd = new UserLimitField( "pdfcwebgui.group.comparison",
                                                                ContingentManager.USER_QUOTA_HDD, 110,
                                                                "pdfcwebgui.user.quota.hdd", //
                                                                true, true, 10, 50, 100, 1_000 );
        def.register( FieldDefinition.class, limitUserQuotaHdd );
        UserLimitField limitUserQuotaPages = new UserLimitField( "pdfcwebgui.group.comparison",
                                                                  ContingentManager.USER_QUOTA_PAGES, 120,
                                                                  "pdfcwebgui.user.quota.pages", //
                                                                  true, true, 10, 50, 100, 500 );
        def.register( FieldDefinition.class, limitUserQuotaPages );
        // The user quota hint row appears only when at least one of the three quota fields is
        // available for the user.
        def.register( FieldDefinition.class, new HintUserFieldDefinition( "pdfcwebgui.group.comparison", -10 )
        {
            @Override
            public String getHint()
            {
                return CONFIG_MESSAGES.getMsg( "pdfcwebgui.user.quota.hint" );
            };

            public boolean showHintLabel()
            {
                return true;
            };

            @Override
            public boolean isAvailable( UserAccount user )
            {
                return limitUserQuotaComparisons.isAvailable( user ) || limitUserQuotaHdd.isAvailable( user )
                        || limitUserQuotaPages.isAvailable( user );
            };

            @Override
            public int getPriority()
            {
                // The priority is one less than the lowest priority of the three quota fields. If
                // those priorities were 100, 110 and 120, the hint would get 99.
                return Math.min( Math.min( limitUserQuotaComparisons.getPriority(), limitUserQuotaHdd.getPriority() ),
                                 limitUserQuotaPages.getPriority() ) - 1;
            }
        } );

        // The one shared connection manager. Ping, connect, lazy-diff and disconnect events and
        // ComparisonServlet receive it directly; the listener below reads it from this field when
        // a connection closes.
        socketManager = new PollingConnectionManager();
        spm.register( WebSocketEvent.class, new SessionPingEvent( socketManager ) );
        spm.register( WebSocketEvent.class, new ConnectEvent( socketManager ) );
        spm.register( WebSocketEvent.class, new LazyDiffsEvent( socketManager ) );
        spm.register( WebSocketEvent.class, new DisconnectEvent( socketManager ) );
        // These events are built without the connection manager.
        spm.register( WebSocketEvent.class, new TitleChangedEvent() );
        spm.register( WebSocketEvent.class, new SetDocumentEvent() );
        spm.register( WebSocketEvent.class, new SettingUpdateEvent() );
        spm.register( WebSocketEvent.class, new VisibilityChangeEvent() );
        spm.register( WebSocketEvent.class, new SearchEvent() );
        spm.register( WebSocketEvent.class, new DisconnectEvent2() );
        spm.register( WebSocketEvent.class, new ConnectEvent2() );
        spm.register( WebSocketEvent.class, new SearchTextEvent() );
        // Cleans up per-session state whenever a websocket connection closes.
        WebSocketEventHandler.getInstance().addConnectionListener( new WebSocketConnectionListener()
        {
            @Override
            public void connectionOpened( String sessionID )
            {
                // not needed
            }

            @Override
            public void connectionClosed( String sessionID )
            {
                // unregister the observer on the persistence layer when the polling connection is closed
                PersistenceEventDispatcher observer = socketManager.getObserver( sessionID );
                // Sessions without a persistence observer only need their session entries removed.
                if( observer == null )
                {
                    // With no persistence observer there is nothing to unregister, so only the
                    // polling listener and the my-comparisons client entry are dropped.
                    socketManager.removePollingListener( sessionID );
                    MyComparisonsRegistry.getInstance().removeClient( sessionID );
                    return;
                }

                // The observer tells which comparison persistence this session was watching; it is
                // looked up through the PersistenceFactory.
                GUID persistenceId = observer.getPersistenceId();
                PersistenceFactory pf = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
                ComparePersistence persistence = null;
                try
                {
                    persistence = pf.getPersistenceSystemAccess( persistenceId );
                    if( persistence != null )
                    {
                        // Runs before removePollingListener further down. That ordering lets the
                        // SessionObserver still be fetched here for the user ID, which is needed
                        // to remove the user observer and to send the DISCONNECTED notice.
                        socketManager.unregisterObserver( sessionID, persistence );

                        // remove the user persistence observer of this session
                        SessionObserver so = socketManager.getPollingListener( sessionID );
                        if( so != null )
                        {
                            ServerPluginManager.getInstance().getSingleInstance( UserPersistenceManager.class ).removeObserver(
                                                                                                                                so.getUserID(),
                                                                                                                                so );
                        }

                        // notify every subscriber that this user has disconnected
                        so = socketManager.getPollingListener( sessionID );
                        if( so != null )
                        {
                            // Announces the session as DISCONNECTED, identified by the observer's
                            // user ID and this session ID, on the persistence the session was
                            // bound to.
                            persistence.notifyUserAccess( new UserSession( so.getUserID(), sessionID ),
                                                          UserState.DISCONNECTED );
                        }
                    }
                }
                catch( Exception e )
                {
                    // ignored: the persistence is not accessible
                }

                // Reached after the try block whether or not the persistence could be reached or
                // an exception was swallowed, so the session entries are always removed.
                socketManager.removePollingListener( sessionID );
                MyComparisonsRegistry.getInstance().removeClient( sessionID );
            }
        } );
        // Registers the GUI module and the servlet; the servlet gets the shared connection
        // manager.
        spm.register( IModule.class, new ComparisonModule() );
        spm.register( PluginServlet.class, new ComparisonServlet( socketManager ) );
        // all client scripts of this plugin are combined into one file
        FileCombiner.CombinedFile appJs = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
        // Scripts are appended in this order into one JavaScript file, with app.js first.
        appJs.add( PDFCWebGuiServerPlugin.class, "client/js/app.js" );
        appJs.add( PDFCWebGuiServerPlugin.class, "client/js/controller.js" );
        appJs.add( PDFCWebGuiServerPlugin.class, "client/js/scroller.js" );
        appJs.add( PDFCWebGuiServerPlugin.class, "client/js/publishdialog.js" );
        appJs.add( PDFCWebGuiServerPlugin.class, "client/js/visibilitysettings.js" );
        appJs.add( PDFCWebGuiServerPlugin.class, "client/js/compare.js" );
        appJs.add( PDFCWebGuiServerPlugin.class, "client/js/factory.js" );
        appJs.add( PDFCWebGuiServerPlugin.class, "client/js/model.js" );
        appJs.add( PDFCWebGuiServerPlugin.class, "client/js/pdfcconfig.js" );
        appJs.add( PDFCWebGuiServerPlugin.class, "client/js/export.js" );
        appJs.add( PDFCWebGuiServerPlugin.class, "client/js/report.js" );
        appJs.add( PDFCWebGuiServerPlugin.class, "client/js/profil.js" );
        appJs.add( PDFCWebGuiServerPlugin.class, "client/js/mycomparisons.js" );
        appJs.add( PDFCWebGuiServerPlugin.class, "client/js/directives/dropzone.js" );
        appJs.add( PDFCWebGuiServerPlugin.class, "client/js/directives/descriptionarea.js" );
        appJs.add( PDFCWebGuiServerPlugin.class, "client/js/directives/passwordpanel.js" );
        appJs.add( PDFCWebGuiServerPlugin.class, "client/js/directives/multipasswordpanel.js" );
        appJs.add( PDFCWebGuiServerPlugin.class, "client/js/directives/userlist.js" );
        appJs.add( PDFCWebGuiServerPlugin.class, "client/js/directives/zoomer.js" );
        appJs.add( PDFCWebGuiServerPlugin.class, "client/js/directives/contingent.js" );
        appJs.add( PDFCWebGuiServerPlugin.class, "client/js/directives/searchcomponent.js" );
        appJs.add( PDFCWebGuiServerPlugin.class, "client/js/directives/profileentry.js" );
        appJs.add( PDFCWebGuiServerPlugin.class, "client/js/directives/publishprofiledialog.js" );
        // Attaches the client translations to the combined script.
        appJs.addMessages( CLIENT_MESSAGES );
        // The combined script is served to the "remotegui" host under the key PDFC_APP_JS.
        spm.register( CombinedFileDescription.class,
                       new CombinedFileDescription( "remotegui", PDFC_APP_JS, appJs ) );

        // The LESS sources are registered as theme resources only when the theme plugin is loaded.
        if( spm.isPluginLoaded( "theme" ) )
        {
            spm.register( ThemeResource.class, new ThemeResource( 100, "remotegui",
                                                                   getClass().getResource(
                                                                                           "client/css/pdfc.less" ) ) );
            spm.register( ThemeResource.class, new ThemeResource( 100, "remotegui",
                                                                   getClass().getResource(
                                                                                           "client/css/sprites.less" ) ) );
        }

        // The precompiled pdfc.css is always registered as "defaulttheme.css" with priority 100,
        // whether or not the theme plugin is present.
        CombinedFile lessAsCss = new CombinedFile( "text/css; charset=utf-8" );
        lessAsCss.add( PDFCWebGuiServerPlugin.class, "client/css/pdfc.css" );
        // Each client HTML template is served to "remotegui" under its own name with its own
        // numeric order.
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 100,
                                                                                   "defaulttheme.css", lessAsCss ) );

        // client HTMLs
        spm.register( CombinedFileDescription.class,
                       new CombinedFileDescription( "remotegui", 201, "publishdialog.html",
                                                     new CombinedFile( "text/html; charset=utf-8",
                                                                       getClass().getResource(
                                                                                               "client/publishdialog.html" ) ) ) );
        spm.register( CombinedFileDescription.class,
                       new CombinedFileDescription( "remotegui", 203, "export.html",
                                                     new CombinedFile( "text/html; charset=utf-8",
                                                                       getClass().getResource(
                                                                                               "client/export.html" ) ) ) );
        spm.register( CombinedFileDescription.class,
                       new CombinedFileDescription( "remotegui", 204, "report.html",
                                                     new CombinedFile( "text/html; charset=utf-8",
                                                                       getClass().getResource(
                                                                                               "client/report.html" ) ) ) );
        spm.register( CombinedFileDescription.class,
                       new CombinedFileDescription( "remotegui", 205, "visibilitysettings.html",
                                                     new CombinedFile( "text/html; charset=utf-8",
                                                                       getClass().getResource(
                                                                                               "client/visibilitysettings.html" ) ) ) );
        spm.register( CombinedFileDescription.class,
                       new CombinedFileDescription( "remotegui", 206, "profil.html",
                                                     new CombinedFile( "text/html; charset=utf-8",
                                                                       getClass().getResource(
                                                                                               "client/profil.html" ) ) ) );
        spm.register( CombinedFileDescription.class,
                       new CombinedFileDescription( "remotegui", 207, "mycomparisons.html",
                                                     new CombinedFile( "text/html; charset=utf-8",
                                                                       getClass().getResource(
                                                                                               "client/mycomparisons.html" ) ) ) );

        // Drive classes are touched only when the drive plugin is loaded.
        if( spm.isPluginLoaded( "drive" ) )
        {
            registerDriveExtensions( spm );
        }
    }

    /**
     * Adds the drive context menu script with its own translations, service methods to create
     * comparisons and import profiles, context menu entries, and file type handlers for documents
     * and profiles.
     */
    private void registerDriveExtensions( ServerPluginManager spm )
    {
        CombinedFile driveAppJs = new CombinedFile( "application/x-javascript; charset=utf-8" );
        driveAppJs.add( getClass(), "client/drive/contextmenuextension.js" );
        driveAppJs.addMessages( new I18nMessages( "com.inet.pdfc.webgui.client.drive.i18n.LanguageResources",
                                                  PDFCWebGuiServerPlugin.class ) );
        spm.register( CombinedFileDescription.class,
                       new CombinedFileDescription( "remotegui", "drive.js", driveAppJs ) );
        spm.register( ServiceMethod.class, new CreateComparisonHandler() );
        spm.register( ServiceMethod.class, new ImportProfileDrive() );
        spm.register( ContextMenuExtension.class, new CompareContextMenuExtension() );
        spm.register( ContextMenuExtension.class, new ProfileContextMenuExtension() );
        spm.register( DriveFileTypeHandler.class, new DocumentFileTypeHandler() );
        spm.register( DriveFileTypeHandler.class, new ProfileFileTypeHandler() );
    }

    /**
     * Set in registerExtension and read later by the connection listener; init does not use it.
     */
    PollingConnectionManager socketManager;

    /**
     * The setup runs on ForkJoinPool.commonPool, so init returns before the listener and observer
     * are registered.
     */
    @Override
    public void init( ServerPluginManager serverPluginManager )
    {
        // run the init later with the next free thread
        ForkJoinPool.commonPool().execute( () -> {
            // Registers a listener built around this plugin instance with the recovery-enabled
            // user manager.
            UserManager.getRecoveryEnabledInstance().registerListener( new PDFCWebGuiServerPluginClosure9( this ) );

            // Makes MyComparisonsRegistry a global observer of the persistence layer; the
            // connection listener removes its per-session clients again.
            ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class )
                    .addGlobalObserver( MyComparisonsRegistry.getInstance() );
        } );
    }

    @Override
    public void reset()
    {
    }

    @Override
    public void restart()
    {
    }

    /* default */static class UserLimitField extends SelectUserFieldDefinition<Integer>
    {

        /**
         * Preset limits, sorted ascending in the constructor so the options list in increasing
         * order.
         */
        private int[] limits;

        /**
         * Translation key for the label; the description uses the same key with ".description"
         * appended.
         */
        private String labelKey;

        /**
         * When true, an unset value is shown as "undefined" ("") instead of falling back to the
         * field default or to unlimited.
         */
        private boolean allowEmpty;

        /**
         * restrict makes the field visible to and editable by user managers only. The varargs
         * array is sorted in place, which only affects the array made for this call.
         */
        private UserLimitField( String groupname, UserField<Integer> field, int order, String labelKey,
                                boolean restrict, boolean allowEmpty, int... limits )
        {
            super( groupname, field, order );
            this.labelKey = labelKey;
            this.allowEmpty = allowEmpty;
            Arrays.sort( limits );
            this.limits = limits;
            if( restrict )
            {
                setVisibility( UF_Visibility.VISIBLE_ONLY_FOR_USER_MANAGER );
                setEditability( UF_Editability.ONLY_USER_MANAGER_CAN_CHANGE );
            }
        }

        /**
         * Lets users type values outside the presets; getOptions and parseValue handle such text.
         */
        @Override
        public boolean allowsCustomValue()
        {
            return true;
        }

        /**
         * The stored value comes back as a JSON SelectOption; its inner value decides whether the
         * field shows in the preview.
         */
        @Override
        public SelectFieldValue getFieldValue( UserAccount user )
        {
            SelectFieldValue result = super.getFieldValue( user );

            String valueAsString = result.getValue();
            if( valueAsString != null )
            {
                try
                {
                    // If parsing the JSON fails, the error is logged and the raw string is used as
                    // is.
                    valueAsString = new Json().fromJson( valueAsString, SelectOption.class ).getValue();
                }
                catch( RuntimeException e )
                {
                    LOGGER.error( e );
                }
            }
            // Whether the field shows in the preview depends on allowEmpty. With allowEmpty, any
            // non-empty value shows it, including "-1". Without allowEmpty, values starting with
            // "-" are hidden, so "250" shows and "-1" (unlimited) does not.
            boolean visiblePreview = false;
            if( valueAsString != null )
            {
                if( allowEmpty )
                {
                    visiblePreview = !valueAsString.isEmpty();
                }
                else
                {
                    visiblePreview = !valueAsString.startsWith( "-" );
                }
            }
            result.setVisibleInPreview( visiblePreview );
            // Carries the definition's enabled state onto the returned value.
            result.setEnabled( this.isEnabled() );
            return result;
        }

        /**
         * Converts the stored Integer into a select option. A null value yields "" (undefined) if
         * allowEmpty, otherwise the field default, otherwise "-1". A negative value yields "-1"
         * with the unlimited label. Any other number yields itself as both value and label.
         */
        @Override
        public SelectOption getValue( UserAccount user )
        {
            Integer value = null;
            // The field is looked up again by key from the user manager instead of using the
            // constructor argument.
            UserField<Integer> field = UserManager.getRecoveryEnabledInstance().getField( getFieldKey() );
            if( user != null )
            {
                value = user.getValue( field );
            }
            if( value == null )
            {
                if( allowEmpty )
                {
                    return new SelectOption( "", CONFIG_MESSAGES.getMsg( "pdfcwebgui.difflimit.undefined" ) );
                }
                // For the diff limit field the default is 1,000, so an unset user gets the option
                // ("1000", "1000").
                Integer defaultValue = field.getDefaultValue();
                if( defaultValue != null )
                {
                    return new SelectOption( defaultValue.toString(), defaultValue.toString() );
                }
                return new SelectOption( "-1", CONFIG_MESSAGES.getMsg( "pdfcwebgui.difflimit.unlimited" ) );
            }
            else if( value < 0 )
            {
                // Any negative stored number, such as -5, is shown as the single unlimited option
                // "-1".
                return new SelectOption( "-1", CONFIG_MESSAGES.getMsg( "pdfcwebgui.difflimit.unlimited" ) );
            }
            return new SelectOption( value.toString(), value.toString() );
        }

        /**
         * Offset and size are not used; the full filtered list is always built from the presets.
         */
        @Override
        public SelectOptionResult getOptions( UserAccount user, String value, int offset, int size )
        {
            return PDFCWebGuiServerPlugin.buildLimitOptions( value, limits, allowEmpty );
        }

        /**
         * Expects JSON of a SelectOption and returns null, a non-negative limit, or -1; the label
         * is used only in error messages.
         */
        public Integer parseValue( String string )
        {
            return PDFCWebGuiServerPlugin.parseDiffLimit( string, getLabel() );
        }

        /**
         * Label and description are read from the config bundle each time they are requested.
         */
        @Override
        public String getLabel()
        {
            return CONFIG_MESSAGES.getMsg( labelKey );
        }

        @Override
        public String getDescription()
        {
            return CONFIG_MESSAGES.getMsgAllowMissing( labelKey + ".description" );
        }

        @Override
        public TranslationKey getLabelTranslationKey()
        {
            // Points translation lookups at the config bundle's base name and labelKey, with "en"
            // as the language.
            return new TranslationKey( PLUGIN_ID, CONFIG_MESSAGES.getBundle()
                                                                 .getBaseBundleName(),
                                       "en",
                                       labelKey );
        }

        /**
         * Custom text entered by a user takes the same route as option JSON, so invalid input
         * raises a ClientMessageException.
         */
        @Override
        public Integer convertFromString( String uncheckedValue )
        {
            return parseValue( uncheckedValue );
        }
    }

    /* default */static class GroupLimitField extends SelectGroupFieldDefinition<Integer>
    {

        /**
         * Preset limits, sorted ascending in the constructor.
         */
        private int[] limits;

        /**
         * Supplies the label lazily, so the text is resolved from the bundle each time getLabel is
         * called.
         */
        private Supplier<String> labelSupplier;

        /**
         * When false, the field never shows in the preview, whatever its value.
         */
        private boolean showInPreview;

        private boolean allowEmpty;

        /**
         * Only the key of the given field is passed to the superclass. getValue later fetches the
         * typed field from the group manager by that key.
         */
        private GroupLimitField( String groupname, Field<? extends Number> field, int order,
                                 Supplier<String> labelSupplier, boolean showInPreview, boolean allowEmpty,
                                 int... limits )
        {
            super( groupname, field.getKey(), order );
            this.labelSupplier = labelSupplier;
            this.showInPreview = showInPreview;
            this.allowEmpty = allowEmpty;
            Arrays.sort( limits );
            this.limits = limits;
        }

        @Override
        public boolean allowsCustomValue()
        {
            return true;
        }

        /**
         * Same JSON unwrapping as in UserLimitField. Here the field shows in the preview only if
         * showInPreview is set and the inner value is non-empty, so "-1" counts as visible.
         */
        @Override
        public SelectFieldValue getFieldValue( UserGroupInfo user )
        {
            SelectFieldValue result = super.getFieldValue( user );

            String valueAsString = result.getValue();
            if( valueAsString != null )
            {
                try
                {
                    valueAsString = new Json().fromJson( valueAsString, SelectOption.class ).getValue();
                }
                catch( RuntimeException e )
                {
                    LOGGER.error( e );
                }
            }
            result.setVisibleInPreview( showInPreview && valueAsString != null && !valueAsString.isEmpty() );
            return result;
        }

        /**
         * Unlike the user field there is no default fallback: null gives "" if allowEmpty,
         * otherwise "-1" as unlimited.
         */
        @Override
        public SelectOption getValue( UserGroupInfo g )
        {
            Integer value = null;
            if( g != null )
            {
                value = g.getValue( UserGroupManager.getRecoveryEnabledInstance().getField( getFieldKey() ) );
            }
            if( value == null && allowEmpty )
            {
                return new SelectOption( "", CONFIG_MESSAGES.getMsg( "pdfcwebgui.difflimit.undefined" ) );
            }
            // A null value reaches this check only when allowEmpty is false; a negative value such
            // as -3 is also reported as unlimited.
            if( value == null || value < 0 )
            {
                return new SelectOption( "-1", CONFIG_MESSAGES.getMsg( "pdfcwebgui.difflimit.unlimited" ) );
            }
            return new SelectOption( value.toString(), value.toString() );
        }

        /**
         * Shares the option builder with UserLimitField, so filtering and custom values behave the
         * same for groups and users.
         */
        @Override
        public SelectOptionResult getOptions( UserGroupInfo group, String value, int offset, int size )
        {
            return PDFCWebGuiServerPlugin.buildLimitOptions( value, limits, allowEmpty );
        }

        /**
         * Parses through parseDiffLimit: empty gives null, negative gives -1, and text or numbers
         * out of int range raise a client message.
         */
        public Integer parseValue( String stringValue )
        {
            return PDFCWebGuiServerPlugin.parseDiffLimit( stringValue, getLabel() );
        }

        @Override
        public String getLabel()
        {
            return labelSupplier.get();
        }

        @Override
        public Integer convertFromString( String uncheckedValue )
        {
            return parseValue( uncheckedValue );
        }
    }

    /* default */static class UserAccountTypePanel extends FieldPanelDefinition
    {

        /* default */public UserAccountTypePanel( UserAccountType userAccountType )
        {
            // Panel on the user screen for one account type. Its key "pdfcwebgui.group.comparison"
            // is the group name the user limit fields use; the display name and empty hint come
            // from the config bundle.
            super( Type.user, userAccountType.name(), "pdfcwebgui.group.comparison", 150, true, false );
        }

        @Override
        public String getDisplayName()
        {
            return CONFIG_MESSAGES.getMsg( "pdfcwebgui.group.comparison" );
        }

        @Override
        public String getEmptyHint()
        {
            return CONFIG_MESSAGES.getMsg( "pdfcwebgui.group.comparison.empty" );
        }

        @Override
        public boolean isVisibleInPreview()
        {
            return true;
        }
    }

    /**
     * Builds the options for the limit select fields.
     * @param filterValue The value to filter by (can be empty string).
     * @param defaultLimits the predefined limits.
     * @param includeNoLimit whether an empty "undefined" option is offered.
     * 
     * @return the SelectOption results.
     */
    private static SelectOptionResult buildLimitOptions( String filterValue, int[] defaultLimits,
                                                         boolean includeNoLimit )
    {
        // The list is built in a fixed order: optional "" (undefined), then the sorted presets,
        // then "-1" (unlimited).
        List<SelectOption> optionsList = new ArrayList<>();
        if( includeNoLimit )
        {
            optionsList.add( new SelectOption( "", CONFIG_MESSAGES.getMsg( "pdfcwebgui.difflimit.undefined" ) ) );
        }
        for( int i : defaultLimits )
        {
            optionsList.add( new SelectOption( Integer.toString( i ), Integer.toString( i ) ) );
        }
        optionsList.add( new SelectOption( "-1", CONFIG_MESSAGES.getMsg( "pdfcwebgui.difflimit.unlimited" ) ) );

        // Checks whether the typed text already equals some option's label or value; "-1" and ""
        // (when offered) count as predefined.
        boolean isPredefinedValue = optionsList.stream().filter( so -> {
            return so.getLabel()
                     .equals( filterValue )
                    || so.getValue()
                         .equals( filterValue );
        } ).findFirst().isPresent();

        // If the text is not predefined it is parsed as an int. Non-numeric text such as "abc"
        // returns the full list unfiltered.
        if( !isPredefinedValue )
        {
            try
            {
                Integer filterValueAsInt = Integer.parseInt( filterValue );
                if( filterValueAsInt < 0 )
                {
                    // Any other negative number, such as "-5", replaces the whole list with one
                    // option whose value is "-5" and whose label is the unlimited text.
                    optionsList.clear();
                    optionsList.add( new SelectOption( filterValue,
                                                       CONFIG_MESSAGES.getMsg( "pdfcwebgui.difflimit.unlimited" ) ) );
                    return new SelectOptionResult( optionsList.size(), optionsList );
                }
            }
            catch( NumberFormatException e )
            {
                // ignore
                return new SelectOptionResult( optionsList.size(), optionsList );
            }
            // A non-negative custom number goes to the front. For example, with presets 100 to
            // 2,000, typing "1" adds ("1", "1"), and the prefix filter below then keeps 1, 100 and
            // 1000 among the numbers.
            optionsList.add( 0, new SelectOption( filterValue, filterValue ) );
        }

        // Keeps only options whose label or value starts with the text; an empty filter returns
        // the whole list.
        if( !filterValue.isEmpty() )
        {
            optionsList = optionsList.stream()
                                     .filter( so -> so.getLabel()
                                                      .startsWith( filterValue )
                                             || so.getValue()
                                                  .startsWith( filterValue ) )
                                     .collect( Collectors.toList() );
        }
        return new SelectOptionResult( optionsList.size(), optionsList );
    }

    /**
     * Turns the JSON of a selected option into the stored Integer. "250" gives 250, "-7" gives -1,
     * and "" gives null. "99999999999" is valid for BigDecimal but not for int, so it raises the
     * too-large message; "abc" raises the format error. Both messages name the field label and the
     * value.
     */
    private static Integer parseDiffLimit( String stringValue, String label )
    {
        // An empty input string means nothing was chosen and stores null.
        if( StringFunctions.isEmpty( stringValue ) )
        {
            return null;
        }
        // The input must be JSON of a SelectOption; only its value part is read.
        SelectOption selectedOption = new Json().fromJson( stringValue, SelectOption.class );
        try
        {
            if( StringFunctions.isEmpty( selectedOption.getValue() ) )
            {
                return null;
            }
            Integer limit = Integer.valueOf( selectedOption.getValue() );
            if( limit >= 0 )
            {
                return limit;
            }
            // All negative numbers are normalised to -1, the unlimited marker used by getValue and
            // buildLimitOptions.
            return -1;
        }
        catch( NumberFormatException e )
        {
            try
            {
                // a valid number that does not fit into an int
                new BigDecimal( selectedOption.getValue() );
                // The value is a number but too large for an int, so the user gets the too-large
                // message instead of the format error.
                throw new ClientMessageException( CONFIG_MESSAGES.getMsg( "pdfcwebgui.difflimit.toolarge", label,
                                                                           selectedOption.getValue() ) );
            }
            catch( NumberFormatException e2 )
            {
                // The value is not a number at all.
                throw new ClientMessageException( CONFIG_MESSAGES.getMsg( "pdfcwebgui.difflimit.formaterror",
                                                                           label,
                                                                           selectedOption.getValue() ) );

            }
        }
    }

    /* default */static class GroupQuotaPanel extends FieldPanelDefinition
    {

        /**
         * Panel for group quotas.
         * 
         * @param groupType the name of the group type.
         */
        /* default */public GroupQuotaPanel( String groupType )
        {
            // Panel on the group screen for one group type; the limit fields and hint with the
            // group name "pdfcwebgui.group.quota.group" are placed on it.
            super( Type.group, groupType, "pdfcwebgui.group.quota.group", 150, true, true );
        }

        @Override
        public String getDisplayName()
        {
            return CONFIG_MESSAGES.getMsg( "pdfcwebgui.group.quota" );
        }

        @Override
        public String getEmptyHint()
        {
            return CONFIG_MESSAGES.getMsg( "pdfcwebgui.group.quota.empty" );
        }

        @Override
        public boolean isVisibleInPreview()
        {
            return true;
        }
    }
}
