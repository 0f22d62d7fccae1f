/*
 * Registers the Ad-hoc dashboard widget with the plugin manager when this Executable runs. execute
 * first registers a component selection service and the widget under their interface types. It
 * then registers two client script modules and a combined script file that carries the dashboard
 * client's i18n messages.
 */
package com.inet.report.adhoc;

import com.inet.classloader.I18nMessages;
import com.inet.dashboard.api.DashboardWidget;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.file.JavaScriptModule;
import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.server.dashboard.ComponentSelectOptions;
import com.inet.report.adhoc.server.dashboard.AdHocDashboardWidget;

import java.net.URL;

/**
 * Registration of the Dashboard widget.
 *
 */
class AdHocServerPluginClosure5 extends Executable
{
    final ServerPluginManager manager;

    AdHocServerPluginClosure5( AdHocServerPlugin serverPlugin, ServerPluginManager manager )
    {
        this.manager = manager;
    }

    public void execute()
    {
        // Registering under ServiceMethod and DashboardWidget lets the manager find these
        // instances when it is asked for those types.
        manager.register( ServiceMethod.class, new ComponentSelectOptions() );
        manager.register( DashboardWidget.class, new AdHocDashboardWidget() );
        // This class is passed together with each absolute resource path of the widget's client
        // script.
        JavaScriptModule.registerJavaScriptModule( manager, this.getClass(),
                                                   "/com/inet/report/adhoc/server/dashboard/dashboard-widget-adhoc.js" );
        JavaScriptModule.registerJavaScriptModule( manager, this.getClass(), "/com/inet/report/adhoc/server/dashboard/ui-dashboard-adhoccomponentselection.js" );
        // Starts with an empty URL array, so at this point the combined file has no source files
        // and only holds the messages added next.
        FileCombiner.CombinedFile adhocSelectionJS = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
        adhocSelectionJS.addMessages(
                                      new I18nMessages( "com.inet.report.adhoc.server.dashboard.i18n.DashboardClient", AdHocDashboardWidget.class ) );
        // Published for "remotegui" under the same file name as the script module registered just
        // above.
        manager.register( CombinedFileDescription.class,
                          new CombinedFileDescription( "remotegui", "ui-dashboard-adhoccomponentselection.js", adhocSelectionJS ) );
    }
}
