package com.inet.report.adhoc.designer.layouter;

import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.commands.ExportAllCmd;
import com.inet.report.renderer.doc.DocumentWriter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory for the "designer" export format of the ad hoc designer: every engine in this format writes its pages with
 * a new RenderedPageWriter as JSON.
 */
public class DesignerLayouterFactory extends ExportAllCmd implements RendererFactory {

    @Nonnull
    @Override
    public String getExtensionName() {
        return "designer";
    }

    @Nullable
    @Override
    public String getDisplayName() {
        return null;
    }

    @Nullable
    @Override
    public DocumentWriter getDocumentWriter( @Nonnull String exportFormat ) {
        return new RenderedPageWriter();
    }

    @Nonnull
    @Override
    public String getMimeType() {
        return "application/json; charset=utf-8";
    }
}
