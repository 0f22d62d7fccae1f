/*
 * Registers the reporting diagnostics features with the server plugin manager: two widget
 * providers, the data source benchmark task, a combined JavaScript file carrying this plugin's
 * messages, and styling for the remote GUI, plus a help provider. The LESS files are registered as
 * theme resources only when the optional theme plugin is loaded, while the CSS file is always
 * registered. The init, reset and restart hooks are empty, so all registration happens in
 * registerHelp and registerExtension.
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
import com.inet.report.diagnostics.widgets.benchmark.datasource.DatasourceBenchmarkTask;
import com.inet.report.diagnostics.widgets.connectionpool.ConnectionPoolWidgetProvider;
import com.inet.report.diagnostics.widgets.reportcache.ReportCacheWidgetProvider;
import com.inet.shared.diagnostics.shared.BenchmarkTask;
import com.inet.shared.diagnostics.shared.DiagnosticsWidgetProvider;
import com.inet.theme.server.ThemeResource;

/**
 * Plugin registering the reporting diagnostics widgets and the data source benchmark.
 */
@PluginInfo( id = "diagnostics.reporting", //
        dependencies = "reporting;remotegui;diagnostics",//
        optionalDependencies = "theme",//
        version = "26.10.216",//
        group = "reporting;administration",
        flags = "helpdesk",
        icon = "com/inet/report/diagnostics/resources/images/diagnostics_cr_48.png")
public class CRDiagnosticsPlugin implements ServerPlugin {

    /**
     * The message provider.
     */
    public static final I18nMessages MSG = new I18nMessages("com.inet.report.diagnostics.i18n.diagnostics", CRDiagnosticsPlugin.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp(HelpProviderContainer container) {

        // Help is added under the key diagnostics with the number 9080 and tied to the permission
        // named diagnostics.
        container.add(new HelpProviderImpl("diagnostics", 9080, Permission.valueOfExistingOrCreate("diagnostics")) {
        });

    }

    @Override
    public void registerExtension(ServerPluginManager spm) {
        // Both widget providers are registered under the same DiagnosticsWidgetProvider interface,
        // and the benchmark task is registered under BenchmarkTask.
        spm.register(DiagnosticsWidgetProvider.class, new ConnectionPoolWidgetProvider());
        spm.register(DiagnosticsWidgetProvider.class, new ReportCacheWidgetProvider());

        spm.register(BenchmarkTask.class, new DatasourceBenchmarkTask());

        // create resource file
        FileCombiner.CombinedFile file = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8");

        // The messages of MSG are bundled into the JavaScript file, which is then registered for
        // remotegui as diagnosticsWidgets.js.
        file.addMessages(MSG);
        spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", "diagnosticsWidgets.js", file));

        // The plugin info lists theme only as an optional dependency, so these ThemeResource
        // registrations are skipped when it is not loaded.
        if (spm.isPluginLoaded("theme")) {
            spm.register(ThemeResource.class, new ThemeResource(100, "remotegui", getClass().getResource("widgets/connectionpool/resources/connectionPool.less")));
            spm.register(ThemeResource.class, new ThemeResource(100, "remotegui", getClass().getResource("widgets/reportcache/resources/cache.less")));
            spm.register(ThemeResource.class, new ThemeResource(100, "remotegui", getClass().getResource("resources/css/sprites.less")));
        }

        // init the theme specific resources
        FileCombiner.CombinedFile file1 = new FileCombiner.CombinedFile("text/css; charset=utf-8");
        // The CSS file is registered first, and diagnostics.css is appended afterwards to the same
        // CombinedFile object.
        spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 100, "defaulttheme.css", file1));
        file1.add(getClass(), "resources/css/diagnostics.css");
    }

    @Override
    public void init(ServerPluginManager spm) {
    }

    @Override
    public void reset() {
    }

    @Override
    public void restart() {
    }

}
