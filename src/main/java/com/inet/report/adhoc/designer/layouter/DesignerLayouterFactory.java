package com.inet.report.adhoc.designer.layouter;

import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.commands.ExportAllCmd;
import com.inet.report.renderer.doc.DocumentWriter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory for the "designer" export format of the ad hoc designer. The designer's page writer (RenderedPageWriter with
 * HtmlDesignerLayouter) is written for a newer engine layout API than this build's and stays in its part, so no writer
 * is offered; the plugin registers this factory only when the Free Designer is enabled, which it is not
 * (AdHocServerPlugin.DISABLE_FREEDESIGNER).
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
        return null;
    }

    @Nonnull
    @Override
    public String getMimeType() {
        return "application/json; charset=utf-8";
    }
}
