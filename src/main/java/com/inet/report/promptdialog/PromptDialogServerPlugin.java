package com.inet.report.promptdialog;

import com.inet.classloader.I18nMessages;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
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
import com.inet.theme.server.ThemeResource;

import java.net.URL;

/**
 * The Main class of the Plugin "promptdialog"
 */
@PluginInfo( id = "promptdialog", //
             version = "26.4.321", //
             group = "reporting", //
             icon = "com/inet/report/promptdialog/structure/prompt_48.png", //
             dependencies = "remotegui;reporting", //
             optionalDependencies = "theme;help", //
             packages = "com.inet.report.promptdialog", //
             flags = "helpdesk" )
public class PromptDialogServerPlugin implements ServerPlugin {

    /**
     * Logger of the Plugin
     */
    public static final Logger LOGGER = LogManager.getLogger("Prompt Dialog");

    /**
     * I18n access to language server resource bundles.
     */
    public static final I18nMessages MSG_SERVER = new I18nMessages("com.inet.report.promptdialog.server.i18n.LanguageResources", PromptDialogServerPlugin.class);

    /**
     * I18n access to language client resource bundles.
     */
    public static final I18nMessages MSG_CLIENT = new I18nMessages("com.inet.report.promptdialog.client.i18n.LanguageResources", PromptDialogServerPlugin.class);

    /**
     * Registers the prompt dialog, its service methods and the client resources.
     */
    @Override
    public void registerExtension(ServerPluginManager spm) {
        // Registers this dialog as the HtmlPromptDialog implementation, so the reporting side
        // calls getPromptRequest below to build the prompt page.
        spm.register(HtmlPromptDialog.class, new DefaultHtmlPromptDialog());

        // service methods of the prompt dialog
        spm.register(ServiceMethod.class, new LoadPromptsHandler());

        // The handlers a, b and c are each registered as a separate ServiceMethod instance; their
        // order here carries no dependency visible in this class.
        spm.register(ServiceMethod.class, new LoadDefaultValuesHandler());

        spm.register(ServiceMethod.class, new ValidatePromptsHandler());

        // The empty URL array starts an empty bundle; the scripts are appended one by one, so the
        // order of the add calls is the order in the combined file.
        FileCombiner.CombinedFile coreJs = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8", new URL[0]);
        coreJs.add(getClass().getResource("client/js/promptfactory.js"));
        coreJs.add(getClass().getResource("client/js/promptrenderer.js"));
        coreJs.add(getClass().getResource("client/js/promptpanel.js"));
        // The client message bundle is added to the core script, so the client texts come with
        // promptdialog-core.js.
        coreJs.addMessages(MSG_CLIENT);
        // The name must match the path added in DefaultHtmlPromptDialog, which loads
        // promptdialog-core.js and promptdialog-app.js.
        spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", "promptdialog-core.js", coreJs));
        FileCombiner.CombinedFile appJs = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8", new URL[0]);
        appJs.add(getClass().getResource("client/js/promptcontroller.js"));
        spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", "promptdialog-app.js", appJs));
        FileCombiner.CombinedFile defaultThemeCss = new FileCombiner.CombinedFile("text/css; charset=utf-8", new URL[0]);
        defaultThemeCss.add(getClass().getResource("client/css/defaulttheme.css"));
        // This registration passes 100 as an extra argument, which the other two script
        // registrations do not.
        spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 100, "defaulttheme.css", defaultThemeCss));

        // ThemeResource comes from the optional theme plugin, so the less files are only
        // registered when that plugin is loaded.
        if (spm.isPluginLoaded("theme")) {
            spm.register(ThemeResource.class, new ThemeResource(100, "remotegui", getClass().getResource("client/css/prompt.less")));
            spm.register(ThemeResource.class, new ThemeResource(100, "remotegui", getClass().getResource("client/css/prompt-sprites.less")));
        }

        // custom renderer, also part of promptdialog-core.js
        FileCombiner.CombinedFile customRendererJs = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8", new URL[0]);
        customRendererJs.add(getClass().getResource("client/js/promptcustomrenderer.js"));
        // Registered again under the name promptdialog-core.js, so this script is part of the same
        // core bundle as the files above.
        spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", "promptdialog-core.js", customRendererJs));
    }

    /**
     * Nothing to initialize.
     *
     * @param spm an object that manages all server plugins on the server.
     */
    @Override
    public void init(ServerPluginManager spm) {
    }

    /**
     * Nothing to do on restart.
     */
    @Override
    public void restart() {
        // not used
    }

    /**
     * Nothing to reset.
     */
    @Override
    public void reset() {
        // not used
    }

    /**
     * Nothing to remove on uninstall.
     *
     * @param isFullUninstall whether the full server is uninstalled
     */
    @Override
    public void uninstall(boolean isFullUninstall) {
        // not used
    }
}
