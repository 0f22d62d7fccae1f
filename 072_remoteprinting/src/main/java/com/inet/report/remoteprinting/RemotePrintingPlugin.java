/*
 * Registers the remote printing extensions with the plugin manager: the GUI module, the servlet
 * that serves the page and its service methods, a combined JavaScript file for the application,
 * and a script contribution for the HTML viewer toolbar. The viewer script also carries a flag,
 * computed each time its data stream is read, that tells the client whether the current user holds
 * the module's printing permission. init, reset and restart do nothing, so all wiring happens in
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
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.IModule;
import com.inet.report.renderer.html.viewer.HTMLViewerScriptResource;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Manages the plugin extensions.
 */
@PluginInfo( //
             id = "remoteprinting", //
             dependencies = "reporting;remotegui", //
             optionalDependencies = "htmlviewer.toolbar", //
             description = "Print reports remotely on the server. The application is available at "+RemotePrintingPlugin.MODULE_PATH+" or can be used from the HTML Viewer",
             description_de = "Berichte auf dem Server drucken. Die Anwendung ist unter "+RemotePrintingPlugin.MODULE_PATH+" zu finden oder kann aus dem HTML Viewer heraus benutzt werden.",
             packages = "com.inet.report.remoteprinting", //
             version = "18.1", //
             group = "interfaces", //
             flags = "optional"//
)
public class RemotePrintingPlugin implements ServerPlugin {

    /**
     * This one value is used in the plugin description, by the module as its path and by the
     * servlet as its root, so changing it moves the application's URL.
     */
    public static final String MODULE_PATH = "/serverprint";

    static Logger LOGGER = LogManager.getLogger("RemotePrinting");
    
    private static final I18nMessages htmlViewerMsg = new I18nMessages( "com.inet.report.remoteprinting.resources.i18n.HTMLViewerLanguageResources", RemotePrintingPlugin.class );
    
    protected static final I18nMessages MSG = new I18nMessages( "com.inet.report.remoteprinting.resources.i18n.LanguageResources", RemotePrintingPlugin.class );

    @Override
    public void registerExtension( ServerPluginManager manager )
    {
        // This same module instance is captured by the runtime data below, which asks it for the
        // required permission on every read.
        RemotePrintingModule module = new RemotePrintingModule();
        manager.register( IModule.class, module );

        // servlet
        manager.register( PluginServlet.class, new RemotePrintingServlet() );
        
        // JavaScript res
        FileCombiner.CombinedFile file = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
        // The two scripts and the message bundle are joined into one file, registered as
        // remoteprinting.js under remotegui, which is the name the servlet's page template loads.
        file.add( getClass().getResource( "resources/js/app.js" ) );
        file.add( getClass().getResource( "resources/js/controller.js" ) );
        file.addMessages( MSG );
        manager.register( CombinedFileDescription.class,
                          new CombinedFileDescription( "remotegui", "remoteprinting.js", file ) );
        
        // htmlviewer toolbar
        HTMLViewerScriptResource contribution = HTMLViewerScriptResource.fileDescription( getClass().getResource( "resources/js/htmlviewer.js" ) );
        // The viewer contribution gets its own message bundle, separate from the application's.
        contribution.getCombinedFile().addMessages( htmlViewerMsg );
        contribution.getCombinedFile().addRuntimeData( new FileCombiner.RuntimeData() {
            
            @Override
            public InputStream getDataStream()
            {
                final StringBuilder sb = new StringBuilder();
                // Emits a line such as "var USER_HAS_REMOTE_PRINTING_PERMISSIONS = true;" so the
                // viewer script can read the permission. Because the check runs when the stream is
                // requested, it reflects the user of that moment rather than the user at
                // registration.
                sb.append( "\nvar USER_HAS_REMOTE_PRINTING_PERMISSIONS = " )
                .append( SystemPermissionChecker.checkAccess( module.getRequiredPermission() ) ? "true" : "false" )
                .append( ";\n" );
                return new FastByteArrayInputStream( sb.toString().getBytes( StandardCharsets.UTF_8 ) );
            }
        } );
        manager.register( HTMLViewerScriptResource.class,
                          contribution );
    }

    @Override
    public void init( ServerPluginManager manager )
    {
        // no implementation required
    }

    @Override
    public void reset()
    {
        // no implementation required
    }

    @Override
    public void restart()
    {
        // no implementation required
    }

}
