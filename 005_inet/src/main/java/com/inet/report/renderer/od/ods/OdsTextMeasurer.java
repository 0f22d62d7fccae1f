/*
 * Answers the renderer's layout questions for ODS output with fixed values: no wrapping, clipped
 * text, bold, underline and strikethrough supported, left-to-right text and no indentation. Text
 * is measured with the font the builder will actually write, because the family name goes through
 * the builder's font mapping first.
 */
package com.inet.report.renderer.od.ods;

import com.inet.font.cache.FontCache;
import com.inet.font.cache.FontCacheLocator;
import com.inet.report.renderer.doc.FontSettings;
import com.inet.report.renderer.doc.RenderContext;
import com.inet.report.renderer.doc.RenderContextBase;

/**
 * Support for text layout.
 */
class OdsTextMeasurer extends RenderContextBase {

    /** The ODS document builder. */
    private final OdsDocumentBuilder documentBuilder;

    /** The font cache used for measuring text. */
    private final FontCache fontCache;


    /**
     * Creates a new instance.
     *
     * @param documentBuilder the document builder
     */
    OdsTextMeasurer(OdsDocumentBuilder documentBuilder) {
        this.documentBuilder = documentBuilder;
        // The font cache is looked up once per instance and reused for every measurement.
        this.fontCache = FontCacheLocator.get().getFontCache();
    }

    @Override
    public boolean isWrapping() {
        return false;
    }

    @Override
    public RenderContext.RenderMode getRenderMode() {
        return RenderContext.RenderMode.ResetGroupIndentation;
    }

    @Override
    public boolean isClipped() {
        return true;
    }

    @Override
    public boolean isStrikethrough() {
        return true;
    }

    @Override
    public boolean isBold() {
        return true;
    }

    @Override
    public boolean isUnderlined() {
        return true;
    }

    @Override
    public boolean isSuppressed() {
        return false;
    }

    @Override
    public boolean isRightToLeft() {
        return false;
    }

    @Override
    public int getIndent(int x, boolean compositeAvailable) {
        return 0;
    }

    @Override
    public FontSettings createFontSettings(String family, int size, int style, String language) {
        // Through the mapping, the logical families Font.MONOSPACED, Font.SERIF and
        // Font.SANS_SERIF become their configured names. Any other name passes through unchanged,
        // so measurements match the written font faces.
        family = documentBuilder.mapFontName(family);
        return FontSettings.create(fontCache.getFontLayout(family, size, style, false));
    }

}
