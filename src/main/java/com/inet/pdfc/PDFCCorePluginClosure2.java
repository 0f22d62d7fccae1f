package com.inet.pdfc;

import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.plugin.interfaces.PaintComparatorFactory;
import com.inet.pdfc.plugin.interfaces.PaintConverterFactory;
import com.inet.pdfc.plugin.pdfparser.PDFDocumentFactory;
import com.inet.pdfc.plugin.pdfparser.PatternPaintComparatorFactory;
import com.inet.pdfc.plugin.pdfparser.PatternPaintConverterFactory;
import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;

/**
 * Registers the PDF reading extensions of the core plugin; runs only when the PDF parser plugin
 * (parser.pdf) is loaded, so the parser classes are only touched then.
 */
class PDFCCorePluginClosure2 extends Executable {

    private final PDFCCorePlugin plugin;

    private final ServerPluginManager manager;

    /**
     * @param plugin the core plugin
     * @param manager the plugin manager to register with
     */
    PDFCCorePluginClosure2( PDFCCorePlugin plugin, ServerPluginManager manager ) {
        this.plugin = plugin;
        this.manager = manager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute() {
        manager.register( DocumentFactory.class, new PDFDocumentFactory() );
        manager.register( PaintConverterFactory.class, new PatternPaintConverterFactory() );
        manager.register( PaintComparatorFactory.class, new PatternPaintComparatorFactory() );
    }
}
