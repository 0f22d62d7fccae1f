/*
 * Registers the designer output format: it names the extension "designer", reports JSON in UTF-8
 * as its MIME type, and hands out a RenderedPageWriter for each requested writer.
 */
package com.inet.report.adhoc.designer.layouter;

import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.commands.ExportAllCmd;
import com.inet.report.renderer.doc.DocumentWriter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DesignerRendererFactory extends ExportAllCmd implements RendererFactory {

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
    public String getInitFormat(@Nonnull String extensionForTypeDetection) {
        return null;
    }

    @Nullable
    @Override
    public DocumentWriter getDocumentWriter(@Nonnull String builtinFormatID) {
        // The format ID is ignored, and every call builds a new writer, so no page state is shared
        // between exports.
        return new RenderedPageWriter();
    }

    @Nonnull
    @Override
    public String getMimeType() {
        return "application/json; charset=utf-8";
    }


}
