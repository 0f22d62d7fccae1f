package com.inet.report.renderer.postscript;

import com.inet.font.FontLoader;
import com.inet.font.cache.FontCache;
import com.inet.font.layout.AbstractFontLayout;
import com.inet.font.layout.LayoutCache;
import com.inet.font.truetype.FontFallback;
import com.inet.report.renderer.doc.DefaultRendererCapabilities;
import com.inet.report.renderer.doc.Document2;
import com.inet.report.renderer.doc.TextFont;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The renderer capabilities of the PostScript output. The fonts are read with a font reader for PostScript.
 */
public class PSCapabilities extends DefaultRendererCapabilities {

    private Map fontMap;
    private LayoutCache layoutEngine;
    private FontFallback fontReader;

    public PSCapabilities() {
        fontMap = new HashMap();
        layoutEngine = new LayoutCache();
        // The loader given to the font fallback loads no files and reports no entries, so fonts
        // are found only through the layout cache and font map with the PostScript render target.
        fontReader = new FontFallback(layoutEngine, fontMap, new FontLoader() {

            @Override
            public void loadFile(String filePath) {
            }

            @Override
            public Object[] getEntries() {
                return null;
            }
        }, FontFallback.RenderTarget.PS);
    }
    
    @Override
    public boolean supportsUnicodeText() {
        // This output reports that it does not support Unicode text.
        return false;
    }

    /**
     * Get the text layout that uses the font reader of this renderer.
     * 
     * @return the text layout
     */
    @Override
    @Nonnull
    public Document2 getTextLayout() {
        // Each call returns a new layout that shares this renderer's single font reader.
        return new Document2(true, fontReader);
    }

    /**
     * Look up a font with the font reader of this renderer. If it is not found then a fallback font is used.
     *
     * @param name
     *            family name of the font
     * @param style
     *            font style
     * @param size
     *            font size
     * @param txt
     *            the text, not used
     * @return TextFont wrapping the underlying font
     */
    @Override
    public TextFont lookupFont(String name, int style, int size, String txt) {
        AbstractFontLayout pdfFont = FontCache.getInstance().getFontProvider().getFont(name, style, size, fontReader);
        // If the PostScript font reader does not find the font, a fallback font from the shared
        // provider is used. The text argument is not used in either lookup.
        if (pdfFont == null) {
            pdfFont = FontCache.getInstance().getFontProvider().getFallbackFont(name, style, size, false, true);
        }

        return TextFont.wrap(pdfFont);
    }

}
