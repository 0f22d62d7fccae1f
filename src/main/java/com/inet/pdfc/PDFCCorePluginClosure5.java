package com.inet.pdfc;

import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;

/**
 * Adds the help of the core plugin that concerns reading PDF documents; runs only when the PDF
 * parser plugin (parser.pdf) is loaded. The password errors of encrypted PDFs point to the help
 * page of the parser.
 */
class PDFCCorePluginClosure5 extends Executable {

    private final PDFCCorePlugin plugin;

    private final HelpProviderContainer container;

    /**
     * @param plugin the core plugin
     * @param container the help container
     */
    PDFCCorePluginClosure5( PDFCCorePlugin plugin, HelpProviderContainer container ) {
        this.plugin = plugin;
        this.container = container;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute() {
        container.addErrorCodeMapping( PdfcErrorCode.requiresPassword, "parser" );
        container.addErrorCodeMapping( PdfcErrorCode.incorrectPassword, "parser" );
    }
}
