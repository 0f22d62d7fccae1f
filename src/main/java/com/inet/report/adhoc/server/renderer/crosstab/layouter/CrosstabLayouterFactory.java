package com.inet.report.adhoc.server.renderer.crosstab.layouter;

import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.commands.ExportAllCmd;
import com.inet.report.renderer.doc.DocumentWriter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory for the "crosstab" export format in which the ad hoc crosstab component renders its engine: a new
 * CrosstabDocumentWriter writes the crosstab as a single HTML page.
 */
public class CrosstabLayouterFactory extends ExportAllCmd implements RendererFactory {

    @Nonnull
    @Override
    public String getExtensionName() {
        return "crosstab";
    }

    @Nullable
    @Override
    public String getDisplayName() {
        return null;
    }

    @Nullable
    @Override
    public DocumentWriter getDocumentWriter( @Nonnull String exportFormat ) {
        return new CrosstabDocumentWriter();
    }

    @Nonnull
    @Override
    public String getMimeType() {
        return "text/html; charset=utf-8";
    }
}
