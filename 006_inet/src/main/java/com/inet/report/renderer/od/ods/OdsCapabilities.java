/*
 * Tells the document renderer what the spreadsheet output supports: clipping, images, lines and
 * rotation are on, while direct text, transparency and pagination are off. Font lookups go through
 * the XmlWriter that writes the package, so the font used for measuring carries the same mapped
 * name that registerFontFace later declares in the file.
 */
package com.inet.report.renderer.od.ods;

import com.inet.font.cache.FontCache;
import com.inet.font.cache.FontProvider;
import com.inet.report.renderer.doc.DefaultRendererCapabilities;
import com.inet.report.renderer.doc.DocCapabilities.RenderMode;
import com.inet.report.renderer.doc.TextFont;

/**
 * Renderer capabilities of the ODS output.
 */
class OdsCapabilities extends DefaultRendererCapabilities {

    private final XmlWriter  odsWriter;
    private final FontProvider fontCache;

    OdsCapabilities( XmlWriter ODSWriter ) {
        odsWriter = ODSWriter;
        fontCache = FontCache.getInstance().getFontProvider();
    }

    @Override
    public boolean canClip() {
        return true;
    }

    @Override
    public boolean canDrawImages() {
        return true;
    }

    @Override
    public boolean canDrawLines() {
        return true;
    }

    @Override
    public boolean canDrawText() {
        return false;
    }

    @Override
    public boolean supportsTransparency() {
        return false;
    }

    @Override
    public TextFont getFont( String name, int style, int size, String textLocale ) {
        // Monospaced, Serif and SansSerif are swapped for their configured mapping, and any other
        // name passes through unchanged.
        String mappedName = odsWriter.mapFontName( name );
        return TextFont.wrap( fontCache.getFont( mappedName, style, size, false ) );
    }

    @Override
    public boolean canRotate() {
        return true;
    }

    @Override
    public int getScaledSize( int inch, boolean horizontal ) {
        return 0;
    }

    @Override
    public RenderMode getRenderMode() {
        return RenderMode.ResetGroupIndentation;
    }

    @Override
    public boolean isPaginated() {
        return false;
    }
}
