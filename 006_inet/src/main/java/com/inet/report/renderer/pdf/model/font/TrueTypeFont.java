package com.inet.report.renderer.pdf.model.font;

import com.inet.font.CharWidthSource;
import com.inet.font.cache.FontCache;
import com.inet.font.layout.AbstractFontLayout;
import com.inet.font.layout.AwtFontLayout;
import com.inet.font.layout.GlyphEncoder;
import com.inet.report.renderer.pdf.model.DocumentSettings;
import com.inet.report.renderer.pdf.model.PdfDocument;

/**
 * The subtype of a simple font that is based on the TrueType. for a simple font.
 */
public class TrueTypeFont extends SimpleFont
{
    private final int size;

    /**
     * Create a new font.
     *
     * @param document the document for which to create the font.
     * @param id The id of the font to be created.
     * @param styleIndex The style index of the font. If the style index is 0 - 3 (original)
     * the style will be added to the font name.
     * @param fontName The name of the font
     * @param size The size of the font
     */
    public TrueTypeFont( PdfDocument document, long id, int styleIndex, String fontName, int size, DocumentSettings docSettings )
    {
        // Type 7 is what getType reports. size must be assigned before init, because init calls
        // createLayoutFont, which reads it.
        super( document, id, styleIndex, 7, fontName );
        this.size = size;
        init( docSettings );
    }

    /**
     * @see com.inet.report.renderer.pdf.model.PdfFont#getLayout(java.lang.String, int)
     */
    @Override
    public AbstractFontLayout getLayout( String fontName, int size )
    {
        // The layout is looked up by the name passed in, with this font's style and the given
        // size.
        return FontCache.getInstance().getLayoutFactory().getAwtLayout( fontName, getStyle(), size, true );
    }

    /**
     * Build a FontDescriptor object for the TrueType font specified
     *
     * @return FontDescriptor
     */
    @Override
    protected FontDescriptor createFontDescriptor()
    {
        return new FontDescriptor( getDocument(), getBaseFontNameBytes(), this );
    }

    @Override
    protected GlyphEncoder createLayoutFont()
    {
        return new GlyphEncoder( (CharWidthSource)getLayout( getFontName(), size ) );
    }

    /**
     * @return size
     */
    public int getSize()
    {
        return size;
    }

    /**
     * @see com.inet.report.renderer.pdf.model.font.SimpleFont#getFontProgram()
     */
    @Override
    protected byte[] getFontProgram()
    {
        // These are the widths written for WinAnsi encoded fonts. The layout is looked up again on
        // every call.
        AwtFontLayout fontLayout = (AwtFontLayout)getLayout( getFontName(), size );
        return fontLayout.getWidthsStream().toByteArray();
    }

}
