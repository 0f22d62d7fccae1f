/*
 * Registers the rendered-report statistics with the server. One RenderedReportsMemory instance
 * receives engine start and finish events and is also the registered statistics memory. The same
 * instance goes to the time-range entry, the chart and the table, so they read exactly what it
 * records; the summary is built without it. The three containers' extension names are added to the
 * entry, which then reports them as its data containers. Styling comes from a sprite theme
 * resource, added only when the theme plugin is loaded, and from a combined CSS file that is
 * always registered.
 */
package com.inet.report.statistics;

import com.inet.classloader.I18nMessages;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.event.EngineFinishListener;
import com.inet.report.event.EngineStartedListener;
import com.inet.report.statistics.reports.RenderedReportsMemory;
import com.inet.report.statistics.reports.ReportsChart;
import com.inet.report.statistics.reports.ReportsSummary;
import com.inet.report.statistics.reports.ReportsTable;
import com.inet.report.statistics.reports.ReportTimeRanges;
import com.inet.shared.statistics.api.DataContainer;
import com.inet.shared.statistics.api.StatisticsEntry;
import com.inet.shared.statistics.api.StatisticsMemory;
import com.inet.theme.server.ThemeResource;

import java.net.URL;

/**
 * "theme" is only an optional dependency, which is why registerExtension checks whether that
 * plugin is loaded before creating a ThemeResource.
 */
@PluginInfo(id = "statistics.reporting", version = "26.4.321", icon = "com/inet/report/statistics/resources/images/statistics_cr_48.png", group = "administration;reporting", dependencies = "reporting;remotegui;statistics", optionalDependencies = "theme", flags = "optional")
public class CRStatisticsPlugin implements ServerPlugin
{

    /**
     * Message utils to access the messages from the bundle.
     */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.report.statistics.i18n.StatisticsMessages", CRStatisticsPlugin.class );

    /**
     * The logger used for messages.
     */
    public static final Logger LOGGER    = LogManager.getLogger( "Statistics" );

    @Override
    public void registerHelp( HelpProviderContainer containerextension )
    {
    }

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // One shared instance is required: engineFinish looks up the entry that engineStarted
        // added to the same object's list, and StatisticsMemory.update merges that same list.
        RenderedReportsMemory memory = new RenderedReportsMemory();
        spm.register( EngineFinishListener.class, memory );
        spm.register( EngineStartedListener.class, memory );
        spm.register( StatisticsMemory.class, memory );

        // The memory is handed to the time ranges so that the format filter can be built from the
        // entries actually recorded.
        ReportTimeRanges reportTimeRanges = new ReportTimeRanges( memory );
        spm.register( StatisticsEntry.class, reportTimeRanges );

        ReportsChart reportsChart = new ReportsChart( memory );
        spm.register( DataContainer.class, reportsChart );
        ReportsTable reportsTable = new ReportsTable( memory );
        spm.register( DataContainer.class, reportsTable );
        ReportsSummary reportsSummary = new ReportsSummary();
        spm.register( DataContainer.class, reportsSummary );
        // Ids are appended in this order, so getDataContainerIds on the entry lists chart, table,
        // summary.
        reportTimeRanges.addDataContainerId( reportsChart.getExtensionName() );
        reportTimeRanges.addDataContainerId( reportsTable.getExtensionName() );
        reportTimeRanges.addDataContainerId( reportsSummary.getExtensionName() );
        if( spm.isPluginLoaded( "theme" ) )
        {
            // The sprite stylesheet is loaded relative to this class's package, under
            // resources/css.
            spm.register( ThemeResource.class, new ThemeResource( 100, "remotegui",
                    getClass().getResource( "resources/css/sprites.less" ) ) );
        }
        // The combined CSS file starts with no URLs; the plugin's own stylesheet is added to it at
        // the end of this method.
        FileCombiner.CombinedFile file = new FileCombiner.CombinedFile( "text/css; charset=utf-8", new URL[0] );
        spm.register( CombinedFileDescription.class,
                new CombinedFileDescription( "remotegui", 100,
                        "defaulttheme.css", file ) );
        file.add( CRStatisticsPlugin.class, "resources/css/statistics.css" );
    }

    /**
     * All setup happens in registerExtension; init, reset and restart do no work.
     */
    @Override
    public void init( ServerPluginManager manager )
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
