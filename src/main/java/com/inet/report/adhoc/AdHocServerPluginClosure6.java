/*
 * Adds ten service methods to the configuration application servlet when executed. Five handle
 * report templates: list, read fields, save, delete and new alias. Five handle themes: list, read
 * fields, save, delete and a CSS preview. The servlet is looked up from the plugin manager only
 * inside execute, not in the constructor, so it must be registered with the manager by the time
 * execute runs.
 */
package com.inet.report.adhoc;

import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.adhoc.webgui.configuration.templates.DeleteTemplateMethod;
import com.inet.report.adhoc.webgui.configuration.templates.DetermineNewAliasMethod;
import com.inet.report.adhoc.webgui.configuration.templates.GetTemplateFieldsMethod;
import com.inet.report.adhoc.webgui.configuration.templates.GetTemplatesMethod;
import com.inet.report.adhoc.webgui.configuration.templates.SaveTemplateMethod;
import com.inet.report.adhoc.webgui.configuration.themes.DeleteThemeMethod;
import com.inet.report.adhoc.webgui.configuration.themes.GetThemeFieldsMethod;
import com.inet.report.adhoc.webgui.configuration.themes.GetThemesMethod;
import com.inet.report.adhoc.webgui.configuration.themes.LoadThemeCSSPreviewService;
import com.inet.report.adhoc.webgui.configuration.themes.SaveThemeMethod;
import com.inet.report.plugins.config.server.ConfigAngularApplicationServlet;

/**
 * Adds the template and theme services of the ad hoc configuration pages to the servlet of the configuration application.
 */
class AdHocServerPluginClosure6 extends Executable
{
    /**
     * Kept from construction so that execute can look up the servlet later.
     */
    final ServerPluginManager manager;

    AdHocServerPluginClosure6( AdHocServerPlugin serverPlugin, ServerPluginManager manager )
    {
        this.manager = manager;
    }

    @Override
    public void execute()
    {
        // All ten service methods below are added to this one shared servlet instance returned by
        // the manager.
        ConfigAngularApplicationServlet configAngularServlet = manager.getSingleInstance( ConfigAngularApplicationServlet.class );
        // Template services: listing, field lookup, deletion, saving and working out a new alias.
        configAngularServlet.addServiceMethod( new GetTemplatesMethod() );
        configAngularServlet.addServiceMethod( new GetTemplateFieldsMethod() );
        configAngularServlet.addServiceMethod( new DeleteTemplateMethod() );
        configAngularServlet.addServiceMethod( new SaveTemplateMethod() );
        configAngularServlet.addServiceMethod( new DetermineNewAliasMethod() );
        // Theme services: listing, deletion, field lookup, saving and a preview of the generated
        // CSS.
        configAngularServlet.addServiceMethod( new GetThemesMethod() );
        configAngularServlet.addServiceMethod( new DeleteThemeMethod() );
        configAngularServlet.addServiceMethod( new GetThemeFieldsMethod() );
        configAngularServlet.addServiceMethod( new SaveThemeMethod() );
        configAngularServlet.addServiceMethod( new LoadThemeCSSPreviewService() );
    }
}
