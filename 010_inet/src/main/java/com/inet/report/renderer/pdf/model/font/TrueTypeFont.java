package com.inet.report.renderer.pdf.model.font;

import com.inet.font.GlyphIndexMapper;
import com.inet.font.cache.LayoutCacheProvider;
import com.inet.font.layout.AwtFontLayout;
import com.inet.font.layout.LayoutFont;
import com.inet.font.layout.SubsetEncoder;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfObjectFactory;

/**
 * A true type font with a fixed font size for the layout.
 */
public class TrueTypeFont extends BaseTrueTypeFont {

    private final int size;

    /**
     * Creates a new instance.
     * 
     * @param document The document.
     * @param id The font id.
     * @param style The font style.
     * @param fontFname The font name.
     * @param size The font size.
     * @param factory The document factory.
     */
    public TrueTypeFont(PdfDocument document, long id, int style, String fontFname, int size, PdfObjectFactory factory) {
        // Passes the fixed font type 7.
        super( document, id, style, 7, fontFname );
        this.size = size;

        // Runs after size is set, because createFontLayout and getFontData lay out the font with
        // that size.
        initDictionary( factory );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LayoutFont layoutText( String text, int fontSize ) {
        return LayoutCacheProvider.getInstance().getLayoutCache().getFont( text, getStyle(), fontSize, true );
    }

    @Override
    protected FontDescriptor createFontDescriptor() {
        return new FontDescriptor( getDocument(), getBaseFontBytes(), this );
    }

    @Override
    protected SubsetEncoder createFontLayout() {
        // The layout cache must return a GlyphIndexMapper here; any other result throws
        // ClassCastException.
        return new SubsetEncoder( (GlyphIndexMapper)layoutText( getFontName(), size ) );
    }

    /**
     * @return the font size
     */
    public int getSize() {
        return size;
    }

    @Override
    protected byte[] getFontData() {
        // Used only for standard fonts. The cached layout must be an AwtFontLayout.
        return ((AwtFontLayout)layoutText( getFontName(), size ) ).encodeWidthTable().toByteArray();
    }
}
