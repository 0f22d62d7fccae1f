/*
 * Registers this plugin's server parts with the plugin manager: the HTML prompt dialog, three
 * service methods that answer the dialog's calls, and the script and style bundles the dialog
 * loads. Scripts are collected into CombinedFile bundles named promptdialog-core.js and
 * promptdialog-app.js under "remotegui". These are the names PromptDialogHtml adds to its page,
 * and the client messages go into the core bundle. Theme LESS files are registered only when the
 * optional theme plugin is loaded. All work happens in registerExtension, and the other lifecycle
 * methods do nothing.
 */
package com.inet.report.promptdialog;

import com.inet.classloader.I18nMessages;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner.CombinedFile;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.prompt.HtmlPromptDialog;
import com.inet.report.promptdialog.server.handler.LoadDefaultValuesHandler;
import com.inet.report.promptdialog.server.handler.LoadPromptsHandler;
import com.inet.report.promptdialog.server.handler.ValidatePromptsHandler;
import com.inet.shared.plugins.theme.server.ThemeResource;

/**
 * The server plugin for prompt dialog.
 *
 */
@PluginInfo( group = "reporting", id = "promptdialog", version = "5.2", description = "Web Interface for settings prompt values in report files. "
                                                                                     + "Required if the java viewer is not used for rendering reports.", description_de = "Web-Oberfläche um Prompt-Werte für Berichte einzustellen. "
                                                                                                                                                        + "Wird benötigt, wenn nicht der Java-Viewer für das Rendern der Berichte genutzt wird.", icon = "com/inet/report/promptdialog/structure/prompt_48.png", dependencies = "remotegui;reporting", optionalDependencies = "theme;help", flags = "", packages = {
                                                                                                                                                                                                                                                                                                                                                                 "com.inet.report.promptdialog" } )
public class PromptDialogServerPlugin implements ServerPlugin
{
    /**
     * Logger
     */
    public static final Logger LOGGER = LogManager.getLogger( "Prompt Dialog" );

    /**
     * Messages for server side
     */
    public static final I18nMessages MSG_SERVER = new I18nMessages( "com.inet.report.promptdialog.server.i18n.LanguageResources", PromptDialogServerPlugin.class );

    /**
     * Messages for client side
     */
    public static final I18nMessages MSG_CLIENT = new I18nMessages( "com.inet.report.promptdialog.client.i18n.LanguageResources", PromptDialogServerPlugin.class );

    // Registrations happen once per call with new handler and bundle instances, so calling this
    // twice would register everything twice.
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        /* register the handler for server side report viewing */
        spm.register( HtmlPromptDialog.class, new PromptDialogHtml() );

        // Each handler answers under the name returned by its getMethodName, for example
        // promptdialog_loadprompts for LoadPromptsHandler.
        spm.register( ServiceMethod.class, new LoadPromptsHandler() );
        spm.register( ServiceMethod.class, new LoadDefaultValuesHandler() );
        spm.register( ServiceMethod.class, new ValidatePromptsHandler() );

        // The core bundle holds the factory, renderer and panel scripts plus the client messages;
        // its name must match the one PromptDialogHtml passes to addJsPath.
        CombinedFile corejs = new CombinedFile( "application/x-javascript; charset=utf-8" );
        corejs.add( getClass().getResource( "client/js/promptfactory.js" ) );
        corejs.add( getClass().getResource( "client/js/promptrenderer.js" ) );
        corejs.add( getClass().getResource( "client/js/promptpanel.js" ) );
        corejs.addMessages( MSG_CLIENT );
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "promptdialog-core.js", corejs ) );

        // The controller script gets its own bundle, promptdialog-app.js, which PromptDialogHtml
        // adds after the core bundle.
        CombinedFile appjs = new CombinedFile( "application/x-javascript; charset=utf-8" );
        appjs.add( getClass().getResource( "client/js/promptcontroller.js" ) );
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "promptdialog-app.js", appjs ) );

        CombinedFile css = new CombinedFile( "text/css; charset=utf-8" );
        css.add( getClass().getResource( "client/css/defaulttheme.css" ) );
        // Unlike the script bundles, this description takes an extra numeric argument of 100
        // before the file name.
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 100, "defaulttheme.css", css ) );

        // prompt.css is added to the same CombinedFile instance that the defaulttheme.css
        // description was built with just above.
        css.add( getClass().getResource( "client/css/prompt.css" ) );
        // theme is listed only as an optional dependency in PluginInfo, so the two LESS resources
        // are registered just when that plugin is present.
        if( spm.isPluginLoaded( "theme" ) )
        {
            spm.register( ThemeResource.class,
                          new ThemeResource( 100, "remotegui",
                                             getClass().getResource( "client/css/prompt.less" ) ) );
            spm.register( ThemeResource.class,
                          new ThemeResource( 100, "remotegui",
                                             getClass().getResource( "client/css/prompt-sprites.less" ) ) );
        }

        // The custom renderer script is registered as a separate description under the same name,
        // promptdialog-core.js, as the core bundle.
        CombinedFile corePromptCustomRenderer = new CombinedFile( "application/x-javascript; charset=utf-8" );
        corePromptCustomRenderer.add( getClass().getResource( "client/js/promptcustomrenderer.js" ) );
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "promptdialog-core.js", corePromptCustomRenderer ) );
    }

    // Nothing to set up here; all registrations are done in registerExtension.
    @Override
    public void init( ServerPluginManager spm )
    {
    }

    // Uninstall, reset and restart have nothing to clear, since the plugin keeps no state beyond
    // its static logger and message bundles.
    @Override
    public void uninstall( boolean full )
    {
    }

    @Override
    public void reset()
    {
    }

    @Override
    public void restart()
    {
    }

}
