/*
 * Extends the base reporting server plugin for printing and exporting comparisons. Registration
 * adds a presenter factory, a preview, a PDF printer factory and a font listener to the plugin
 * manager. Initialization switches native fonts on in the current configuration. The annotation
 * declares the plugin id, the bundled jars, the exposed packages and the dependency on the pdfc
 * plugin.
 */
package com.inet.pdfc.reporting;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.pdfc.plugin.interfaces.DocumentFontListener;
import com.inet.pdfc.presenter.Preview;
import com.inet.pdfc.presenter.PrintToPDFFactory;
import com.inet.pdfc.presenter.ReportPDFPresenterFactory;
import com.inet.pdfc.presenter.impl.PdfPrinterFactory;
import com.inet.pdfc.presenter.impl.PresenterFactory;
import com.inet.pdfc.presenter.impl.ReportPreview;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPluginManager;

@PluginInfo(id = "reporting",
        internal = "jfreechartCC.jar;jcommon.jar;JWebEngine.jar", description = "Allows the printing and export of comparisons.", description_de = "Ermöglicht das Drucken und Exportieren von Vergleichen.", packages = "com.inet.report;com.inet.viewer;javax.help;com.sun.java.help;com.inet.viewer.print", group = "system", version = "19.2", dependencies = "pdfc",
        icon = "com/inet/pdfc/reporting/structure/printing_48.png")
public class ReportingServerPlugin extends com.inet.report.plugins.ReportingServerPlugin {

    /**
     * @see com.inet.report.plugins.ReportingServerPlugin#registerHelp
     */
    @Override
    public void registerHelp(HelpProviderContainer container) {
        super.registerHelp(container);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void registerExtension(ServerPluginManager spm) {
        // The superclass registers first, then the four services added here; FontGenerationCtrl,
        // as DocumentFontListener, passes generated fonts to the session font cache used by the
        // export.
        super.registerExtension(spm);
        spm.register(ReportPDFPresenterFactory.class, new PresenterFactory());
        spm.register(Preview.class, new ReportPreview());
        spm.register(PrintToPDFFactory.class, new PdfPrinterFactory());
        spm.register(DocumentFontListener.class, new FontGenerationCtrl());
    }

    @Override
    public void init(ServerPluginManager spm)
    {
        // Stored as the string "true" in the current configuration; this init does not call the
        // superclass init.
        ConfigurationManager.getInstance().getCurrent().put(ConfigKey.USE_NATIVE_FONTS, "true");
    }
}
