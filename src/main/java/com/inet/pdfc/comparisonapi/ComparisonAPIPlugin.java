/*
 * Plugin entry point for the comparison web API: it adds a help entry guarded by two permissions
 * and registers one ComparisonAPIExtension with the plugin manager under WebAPIExtension. It also
 * shares a logger and the message resources that the command classes use for errors and debug
 * output. Its init, restart and reset steps are empty, so all its work happens in registerHelp and
 * registerExtension.
 */
package com.inet.pdfc.comparisonapi;

import com.inet.classloader.I18nMessages;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.pdfc.comparisonapi.server.ComparisonAPIExtension;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.plugin.webapi.api.WebAPIExtension;

/**
 * The id "comparison.api" is the same string used for the help provider below and as the creator
 * id when comparisons are persisted, so keep all of them in step if it changes.
 */
@PluginInfo(id = "comparison.api", dependencies = "pdfc;pdfcserver;webapi.core", optionalDependencies = "help;setupwizard", flags = "optional", group = "webapi;comparisons;interfaces",//
    version = "25.10.198", icon = "com/inet/pdfc/comparisonapi/structure/rest_api_48.png")
public class ComparisonAPIPlugin implements ServerPlugin
{
    /**
     * The {@link Logger} for comparison api.
     */
    public static final Logger LOGGER = LogManager.getLogger("ComparisonAPI");

    /**
     * Message resources
     */
    public static final I18nMessages MSG = new I18nMessages("com.inet.pdfc.comparisonapi.i18n.LanguageResources", ComparisonAPIPlugin.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp( HelpProviderContainer helpProviderContainer )
    {
        // The help entry is tied to the webapi.core permission, created if it does not exist yet,
        // and to the permission for the user's own comparisons. The empty anonymous subclass adds
        // no behaviour of its own.
        helpProviderContainer.add( new HelpProviderImpl( "comparison.api", 9261, true, Permission.valueOfExistingOrCreate( "webapi.core" ),
                                                         PDFCServerPlugin.PERMISSION_OWN_COMPARISONS )
        {
        } );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager serverPluginManager )
    {
        // A single extension instance is created per registration and handed to the manager, which
        // owns it from then on.
        ComparisonAPIExtension comparisonAPIExtension = new ComparisonAPIExtension();
        // Registering under the WebAPIExtension interface is what lets the web API core find this
        // plugin's commands.
        serverPluginManager.register( WebAPIExtension.class, comparisonAPIExtension );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager serverPluginManager )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
    }

}
