package com.inet.report.prompt.server;

import com.inet.http.PluginServlet;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.prompt.HtmlPromptDialog;

/**
 * A plugin for the javascript version of the promptdialog
 *
 */
@PluginInfo(id="htmlprompt", version="19", description="Web Interface for settings prompt values in report files. " +
        "Required if the java viewer is not used for rendering reports.",
        description_de="Web-Oberfläche um Prompt-Werte für Berichte einzustellen. Wird benötigt, wenn nicht " +
                "der Java-Viewer für das Rendern der Berichte genutzt wird.", dependencies="reporting;gwtruntime",
        flags="core", packages="com.inet.report.prompt.server;com.inet.report.prompt.shared", group = "reporting")
public class HtmlPromptServerPlugin implements ServerPlugin {

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager manager ) {
        // nothing my children, go play
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager manager ) {
        // Both extensions are created once here and shared by the manager for every request, so
        // they keep no per-request state.
        manager.register( PluginServlet.class, new PromptServiceImpl() );
        // The HTML page is offered as the implementation of HtmlPromptDialog, so the reporting
        // side can ask for a prompt page without knowing this class.
        // the prompt page of the plugin promptdialog takes the place of this page; only one page can serve the reports
        if( !manager.isPluginLoaded( "promptdialog" ) ) {
            manager.register( HtmlPromptDialog.class, new PromptRequestHtmlPage() );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        // nothing here
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart() {
        // nothing here
    }
}
