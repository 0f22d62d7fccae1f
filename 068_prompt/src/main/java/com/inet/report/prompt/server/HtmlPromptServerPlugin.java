/*
 * Registers the HTML prompt dialog's server pieces with the plugin manager: a servlet that answers
 * the dialog's RPC calls and static files, and a provider that builds the HTML prompt page. All
 * the wiring happens in registerExtension, while init, reset and restart do nothing.
 */
package com.inet.report.prompt.server;

import com.inet.http.PluginServlet;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.prompt.HtmlPromptDialog;

/**
 * This class is the base for the Html Prompt Dialog Plugin
 */
@PluginInfo( id = "htmlprompt", dependencies = "reporting;gwtruntime", version = "18", description = "Web Interface for settings prompt values in report files. Required if the java viewer is not used for rendering reports.", description_de = "Web-Oberfläche um Prompt-Werte für Berichte einzustellen. Wird benötigt, wenn nicht der Java-Viewer für das Rendern der Berichte genutzt wird.", flags = "core", packages = "com.inet.report.prompt.server;com.inet.report.prompt.shared", group = "reporting" )
public class HtmlPromptServerPlugin implements ServerPlugin
{

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // One servlet instance handles both the static resources and the RPC calls under its path.
        spm.register( PluginServlet.class, new PromptServiceImpl() );
        spm.register( HtmlPromptDialog.class, new PromptRequestHtmlPage() );
    }

    @Override
    public void init( ServerPluginManager spm )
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
