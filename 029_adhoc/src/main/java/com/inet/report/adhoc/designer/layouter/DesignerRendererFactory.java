/*
 * Supplies the ad-hoc designer's document writer under the export extension name "designer",
 * declaring JSON in UTF-8 as the MIME type of the result.
 */
package com.inet.report.adhoc.designer.layouter;

import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.commands.ExportAllCmd;
import com.inet.report.renderer.doc.DocumentWriter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory for the creation of document writers for the ad-hoc designer.
 *
 */
public class DesignerRendererFactory extends ExportAllCmd implements RendererFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getExtensionName() {
        return "designer";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public String getDisplayName() {
        // No display name is given, so callers get null.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public String getInitFormat( @Nonnull String exportFormat ) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public DocumentWriter getDocumentWriter( @Nonnull String exportFormat ) {
        // A new DesignerDocumentWriter is created on each call, whatever export format is
        // requested.
        return new DesignerDocumentWriter();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getMimeType() {
        return "application/json; charset=utf-8";
    }

}
