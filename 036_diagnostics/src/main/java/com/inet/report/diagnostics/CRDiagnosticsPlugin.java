/*
 * Adds diagnostics content to the server through the plugin manager: two widget providers, a
 * benchmark task, a help entry and stylesheets for the remote GUI. The manager calls registerHelp
 * and registerExtension, and all contributions happen there, since init, reset and restart are
 * empty. Theme stylesheets are registered only when the optional theme plugin is loaded. The
 * combined CSS file is registered in every case.
 */
package com.inet.report.diagnostics;

import com.inet.classloader.I18nMessages;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.report.diagnostics.widgets.connectionpool.a;
import com.inet.shared.diagnostics.shared.BenchmarkTask;
import com.inet.shared.diagnostics.shared.DiagnosticsWidgetProvider;
import com.inet.shared.plugins.theme.server.ThemeResource;

/**
 * CReports specific diagnostics java-code
 */
@PluginInfo (
    id = "diagnostics.reporting",
    version = "18.1",
    dependencies = "reporting;remotegui;diagnostics",
    optionalDependencies = "theme",
    group = "reporting",
    description = "Enriches Diagnostics with Clear Reports specific information.",
    description_de = "Erweitert Diagnose mit Clear Reports spezifischen Informationen.",
    icon = "com/inet/report/diagnostics/resources/images/diagnostics_cr_48.png"
    )
public class CRDiagnosticsPlugin implements ServerPlugin
{

    // Shared message bundle for this plugin, created once when the class is loaded.
    public static final I18nMessages MSG = new I18nMessages("com.inet.report.statistics.i18n.diagnostics", CRDiagnosticsPlugin.class);

    @Override
    public void init( ServerPluginManager serverPluginManager )
    {

    }

    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        // The anonymous subclass adds no members. The help entry is tied to the permission named
        // "diagnostics".
        container.add( new HelpProviderImpl("diagnostics", 9080, Permission.valueOfExistingOrCreate("diagnostics") ){} );
    }

    @Override
    public void reset()
    {

    }

    @Override
    public void restart()
    {

    }

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // Two instances are registered under the same DiagnosticsWidgetProvider key, so this
        // extension point takes several providers.
        spm.register( DiagnosticsWidgetProvider.class, new a() );
        spm.register( DiagnosticsWidgetProvider.class, new com.inet.report.diagnostics.widgets.reportcache.a() );
        spm.register( BenchmarkTask.class, new com.inet.report.diagnostics.widgets.benchmark.datasource.a() );

        // The theme plugin is only an optional dependency, so ThemeResource registration waits on
        // this check.
        if( spm.isPluginLoaded( "theme" ) )
        {
            spm.register( ThemeResource.class, new ThemeResource( 100, "remotegui", getClass().getResource( "widgets/connectionpool/resources/connectionPool.less" ) ) );
            spm.register( ThemeResource.class, new ThemeResource( 100, "remotegui", getClass().getResource( "widgets/reportcache/resources/cache.less" ) ) );
        }

        FileCombiner.CombinedFile css = new FileCombiner.CombinedFile( "text/css; charset=utf-8" );
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 100, "defaulttheme.css", css ) );
        // The stylesheet is added to the same css instance passed to the description above, after
        // that description was registered.
        css.add( getClass().getResource( "resources/css/diagnostics.css" ) );
    }
}
