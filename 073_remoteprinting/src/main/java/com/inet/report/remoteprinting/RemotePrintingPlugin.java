/*
 * Wires remote printing into the server through the plugin manager. It registers the standalone
 * application module and its servlet, and the combined JavaScript, messages and HTML template for
 * both the application and the HTML viewer. It also registers a users-and-groups field with panels
 * for choosing printers per group, plus a printer provider for the task planner when that plugin
 * is loaded. One PrinterLookup created in registerExtension is shared by the servlet, the field
 * definition and the task provider. init, reset and restart do nothing, so all setup happens in
 * registerExtension.
 */
package com.inet.report.remoteprinting;

import com.inet.classloader.I18nMessages;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.http.PluginServlet;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.remote.gui.IModule;
import com.inet.report.remoteprinting.taskplanner.PrinterTaskProvider;
import com.inet.report.remoteprinting.usersandgroups.ui.fieldgroups.PrintingFieldDefinition;
import com.inet.report.remoteprinting.usersandgroups.ui.fieldgroups.PrintingFieldPanel;
import com.inet.report.remoteprinting.usersandgroups.ui.fields.RemotePrintingField;
import com.inet.report.renderer.html.viewer.HTMLViewerScriptResource;
import com.inet.taskplanner.server.api.action.print.PrinterProvider;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.FieldAndGroupTypeAssociation;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Plugin class for remote printing
 */
@PluginInfo(id = "remoteprinting", //
             dependencies = "reporting;remotegui", //
             optionalDependencies = "htmlviewer.toolbar;taskplanner", //
             description = "Print reports remotely on the server. The application is available at /serverprint "
                           + "or can be used from the HTML Viewer",
             description_de = "Berichte auf dem Server drucken. Die Anwendung ist unter /serverprint zu finden "
                              + "oder kann aus dem HTML Viewer heraus benutzt werden.",
             packages = "com.inet.report.remoteprinting",
             version = "19.0",
             group = "interfaces",
             icon = "com/inet/report/remoteprinting/resources/img/remoteprinting_48.png",
             flags = "optional")
public class RemotePrintingPlugin implements ServerPlugin
{

    /**
     * Used to select printer for a user
     */
    public static final RemotePrintingField REMOTEPRINTING_FIELD = new RemotePrintingField();

    /**
     * Uri to call the standalone RemotePrinting application
     */
    public static final String MODULE_PATH = "/serverprint";

    /**
     * Get the logger for this plugin
     */
    protected static Logger LOGGER = LogManager.getLogger("RemotePrinting");

    /**
     * These messages go into the HTML viewer script, while MSG goes into the standalone
     * application script.
     */
    private static final I18nMessages HTML_VIEWER_MSG = new I18nMessages(
        "com.inet.report.remoteprinting.resources.i18n.HTMLViewerLanguageResources", RemotePrintingPlugin.class);

    /**
     * Messages for this plugin
     */
    protected static final I18nMessages MSG = new I18nMessages(
        "com.inet.report.remoteprinting.resources.i18n.LanguageResources", RemotePrintingPlugin.class);

    /**
     * Messages for the user edit dialogs
     */
    public static final I18nMessages USERSANDGROUPS_MSG = new I18nMessages(
        "com.inet.report.remoteprinting.usersandgroups.ui.i18n.LanguageResources", RemotePrintingPlugin.class);

    /**
     * Set in registerExtension and null before that. The same instance is handed to every
     * component that needs printer lists.
     */
    private PrinterLookup printerLookup;

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        // The empty braces create an anonymous subclass of HelpProviderImpl without overrides. It
        // is registered under "usersandgroups" with the number passed as is and guarded by the
        // users-and-groups manager permission, together with an empty string array.
        container.add(
                      new HelpProviderImpl( "usersandgroups",
                                            9221,
                                            UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER )
                      {
                      }, new String[0] );
    }

    @Override
    public void registerExtension( final ServerPluginManager spm )
    {
        // Kept in a final local so the runtime data callback below can ask this module for its
        // required permission whenever the data is produced.
        final RemotePrintingModule module = new RemotePrintingModule();
        printerLookup = new PrinterLookup();

        spm.register( IModule.class, module );
        spm.register( PluginServlet.class, new RemotePrintingServlet( printerLookup ) );


        // Collects app.js, controller.js and the plugin messages into one script. It is published
        // in the remotegui scope as remoteprinting.js, the name the servlet adds to its page.
        FileCombiner.CombinedFile appScript = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
        appScript.add( getClass().getResource( "resources/js/app.js" ) );
        appScript.add( getClass().getResource( "resources/js/controller.js" ) );
        appScript.addMessages( MSG );
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui",
                                                                                  "remoteprinting.js",
                                                                                  appScript ) );

        HTMLViewerScriptResource htmlViewerResource = HTMLViewerScriptResource.fileDescription( getClass().getResource( "resources/js/htmlviewer.js" ) );
        htmlViewerResource.getCombinedFile().addMessages( HTML_VIEWER_MSG );
        // The flag is computed inside getDataStream, not at registration, so it reflects the
        // permission check at the moment the stream is produced. The result is text like "var
        // USER_HAS_REMOTE_PRINTING_PERMISSIONS = true;" on its own line.
        htmlViewerResource.getCombinedFile().addRuntimeData( new FileCombiner.RuntimeData(){
            @Override
            public InputStream getDataStream()
            {
                StringBuilder data = new StringBuilder();
                data.append( "\nvar USER_HAS_REMOTE_PRINTING_PERMISSIONS = " );
                data.append( SystemPermissionChecker.checkAccess( module.getRequiredPermission() ) ? "true" : "false" );
                data.append( ";\n" );
                // Encoded as UTF-8 to match the charset declared for the combined scripts.
                return new FastByteArrayInputStream( data.toString().getBytes( StandardCharsets.UTF_8 ) );
            }
        } );
        spm.register( HTMLViewerScriptResource.class, htmlViewerResource );

        // The same kind of panel is registered once for the all-users group type and once for
        // standard groups, so the printer choice is offered on both.
        spm.register( FieldPanelDefinition.class, new PrintingFieldPanel( UsersAndGroups.GROUPTYPE_ALLUSERS ) );
        spm.register( FieldPanelDefinition.class, new PrintingFieldPanel( UsersAndGroups.GROUPTYPE_STANDARD ) );
        // This is the same static field instance that PrinterLookup reads through group.getValue.
        // Values saved for it therefore decide which printers getPrinters returns.
        spm.register( UserGroupField.class, REMOTEPRINTING_FIELD );
        // The field definition receives the shared lookup, the same instance the servlet uses,
        // along with the panel's group key and 100 as passed.
        spm.register( FieldDefinition.class, new PrintingFieldDefinition( PrintingFieldPanel.GROUP_KEY, 100, printerLookup ) );
        // Each association links the single printing field key to one group type, matching the two
        // panels registered above.
        spm.register( FieldAndGroupTypeAssociation.class, new FieldAndGroupTypeAssociation( UsersAndGroups.GROUPTYPE_ALLUSERS,
                                                                                            new HashSet<>( Arrays.asList( new String[] { REMOTEPRINTING_FIELD.getKey() } ) ) ) );
        spm.register( FieldAndGroupTypeAssociation.class, new FieldAndGroupTypeAssociation( UsersAndGroups.GROUPTYPE_STANDARD,
                                                                                            new HashSet<>( Arrays.asList( new String[] { REMOTEPRINTING_FIELD.getKey() } ) ) ) );

        // Renderer script and template both go to the remotegui scope under the names given, with
        // the numbers passed as is.
        FileCombiner.CombinedFile rendererScript = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
        rendererScript.add( getClass().getResource( "usersandgroups/ui/RemotePrintingRenderer.js" ) );
        rendererScript.addMessages( USERSANDGROUPS_MSG );
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 500,
                                                                                  "remotegui.lib.js", rendererScript ) );
        FileCombiner.CombinedFile templateFile = new FileCombiner.CombinedFile( "text/html; charset=utf-8", new URL[0] );
        templateFile.add( RemotePrintingPlugin.class.getResource( "usersandgroups/ui/RemotePrintingTemplate.html" ) );
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 100,
                                                                                  "usersandgroups/RemotePrintingTemplate.html",
                                                                                  templateFile ) );

        // The task planner is only an optional dependency, so its PrinterProvider type is touched
        // only when that plugin is loaded. Without it the rest of the registration still works.
        if( spm.isPluginLoaded( "taskplanner" ) )
        {
            spm.register( PrinterProvider.class, new PrinterTaskProvider( printerLookup ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ServerPluginManager serverPluginManager)
    {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
        //nothing to reset
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
        //nothing to restart
    }
}
