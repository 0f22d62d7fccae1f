/*
 * Adds the Ad-hoc configuration web services to the configuration Angular application when the
 * plugin manager runs this Executable. execute looks up the one ConfigAngularApplicationServlet
 * instance held by the manager and hands it fourteen service method objects in a fixed sequence.
 * These cover templates, themes, data source, table and field handling, alias selection and report
 * saving. The manager passed to the constructor is the only state this class keeps.
 */
package com.inet.report.adhoc;

import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.adhoc.webgui.configuration.templates.DeleteTemplateMethod;
import com.inet.report.adhoc.webgui.configuration.templates.DetermineNewAliasMethod;
import com.inet.report.adhoc.webgui.configuration.templates.GetTemplateFieldsMethod;
import com.inet.report.adhoc.webgui.configuration.templates.GetTemplatesMethod;
import com.inet.report.adhoc.webgui.configuration.templates.SaveTemplateService;
import com.inet.report.adhoc.webgui.configuration.themes.DeleteThemeService;
import com.inet.report.adhoc.webgui.configuration.themes.GetThemeFieldsService;
import com.inet.report.adhoc.webgui.configuration.themes.GetThemesService;
import com.inet.report.adhoc.webgui.configuration.themes.LoadThemeCSSPreviewService;
import com.inet.report.adhoc.webgui.configuration.themes.SaveThemeMethod;
import com.inet.report.adhoc.webgui.handler.DataSourceHandler;
import com.inet.report.adhoc.webgui.handler.FieldHandler;
import com.inet.report.adhoc.webgui.handler.ReportSaveHandler;
import com.inet.report.adhoc.webgui.handler.TablesSelectionMethod;
import com.inet.report.plugins.config.server.ConfigAngularApplicationServlet;

class AdHocServerPluginClosure6 extends Executable
{
    /**
     * Kept so that execute can look up the shared servlet when it runs, not at construction time.
     */
    final ServerPluginManager manager;

    AdHocServerPluginClosure6( AdHocServerPlugin serverPlugin, ServerPluginManager manager )
    {
        this.manager = manager;
    }

    public void execute()
    {
        // The lookup result is cast to ConfigAngularApplicationServlet, so execute depends on the
        // manager already holding an instance of that class when it is called.
        ConfigAngularApplicationServlet configAngularServlet = (ConfigAngularApplicationServlet)manager.getSingleInstance( ConfigAngularApplicationServlet.class );
        // Template services: listing templates, reading their fields, deleting and saving them.
        configAngularServlet.addServiceMethod( new GetTemplatesMethod() );
        configAngularServlet.addServiceMethod( new GetTemplateFieldsMethod() );
        configAngularServlet.addServiceMethod( new DeleteTemplateMethod() );
        configAngularServlet.addServiceMethod( new SaveTemplateService() );
        // Field, table selection and data source handlers are added to the same servlet as the
        // template services.
        configAngularServlet.addServiceMethod( new FieldHandler() );
        configAngularServlet.addServiceMethod( new TablesSelectionMethod() );
        configAngularServlet.addServiceMethod( new DataSourceHandler() );
        // Determines a new alias for a template.
        configAngularServlet.addServiceMethod( new DetermineNewAliasMethod() );
        // Theme services: listing, deleting, reading fields, saving, and loading a CSS preview.
        configAngularServlet.addServiceMethod( new GetThemesService() );
        configAngularServlet.addServiceMethod( new DeleteThemeService() );
        configAngularServlet.addServiceMethod( new GetThemeFieldsService() );
        configAngularServlet.addServiceMethod( new SaveThemeMethod() );
        configAngularServlet.addServiceMethod( new LoadThemeCSSPreviewService() );
        // Report saving is added last, on the same servlet as every other service here.
        configAngularServlet.addServiceMethod( new ReportSaveHandler() );
    }
}
