/*
 * Tells the layout which features PostScript output offers and resolves the fonts it uses.
 */
package com.inet.report.renderer.postscript;

import com.inet.report.ReportException;
import com.inet.report.config.font.GlyphMetrics;
import com.inet.report.layout.FontCache;
import com.inet.report.layout.ReportFont;
import com.inet.report.renderer.RendererFactory;
import com.inet.report.renderer.doc.BaseCapabilities;

import java.util.Hashtable;

/**
 * Capabilities of the PostScript output, resolves the fonts for the layout.
 */
public class PostScriptFontResolver extends BaseCapabilities {

    /**
     * Both caches belong to this instance and are passed to the engine on every lookup.
     */
    private Hashtable<String, GlyphMetrics> fontCache = new Hashtable<String, GlyphMetrics>();
    private FontCache fontContext = new FontCache();

    @Override
    public boolean isFontEmbeddingSupported() {
        return false;
    }

    @Override
    public boolean supportsClipping() {
        return true;
    }

    @Override
    public boolean supportsTransparency() {
        return true;
    }

    @Override
    public ReportFont findFont(String name, int style, int size, String language) throws ReportException {
        // The engine's cached lookup is tried first.
        ReportFont font = RendererFactory.getInstance().getEngine().getFontWithCache(name, style, size, true, fontContext, fontCache);
        if (font != null) {
            //font handled!
            return font;
        }

        //font not handled yet...
        font = RendererFactory.getInstance().getEngine().createFont(name, style, size, false, true);
        // When the cached lookup returns null, a font is created directly, and that result is
        // returned as it is.
        return font;
    }

}
