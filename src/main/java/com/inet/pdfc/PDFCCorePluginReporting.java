package com.inet.pdfc;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.pdfc.plugin.interfaces.DocumentFontListener;
import com.inet.pdfc.presenter.PrintToPDFFactory;
import com.inet.pdfc.presenter.ReportPDFPresenterFactory;
import com.inet.pdfc.presenter.impl.PrintToPDFFactoryImpl;
import com.inet.pdfc.presenter.impl.ReportPDFPresenterFactoryImpl;
import com.inet.pdfc.presenter.impl.ReportPluginPermissionChecker;
import com.inet.pdfc.presenter.impl.datasource.ComparisonResultDataFactory;
import com.inet.pdfc.reporting.FontGenerationCtrl;
import com.inet.permissions.url.PluginPermissionChecker;
import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.database.DataFactory;

/**
 * Registers the reporting extensions of the core plugin (report PDF presenter, print to PDF, data source of the
 * comparison result). These use the report engine, so the core plugin creates this class by name only when the
 * reporting plugin is loaded or the engine is on the class path.
 */
class PDFCCorePluginReporting extends Executable {

    private final ServerPluginManager manager;

    /**
     * @param manager the plugin manager to register with
     */
    PDFCCorePluginReporting( ServerPluginManager manager ) {
        this.manager = manager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute() {
        manager.register(PluginPermissionChecker.class, new ReportPluginPermissionChecker());
        manager.register(ReportPDFPresenterFactory.class, new ReportPDFPresenterFactoryImpl());
        manager.register(PrintToPDFFactory.class, new PrintToPDFFactoryImpl());
        manager.register(DocumentFontListener.class, new FontGenerationCtrl());
        manager.register(DataFactory.class, new ComparisonResultDataFactory());
        // Reporting output uses native fonts once the reporting extensions are
        // present.
        ConfigurationManager.getInstance().getCurrent().put(ConfigKey.USE_NATIVE_FONTS, "true");
    }
}
