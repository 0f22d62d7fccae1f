/*
 * Concrete TrueType font whose layout and widths come from the shared font cache reached through
 * FontCacheLocator. The constructor passes type 7 to FontTrueType and then calls init. init calls
 * createFontDescriptor, and for non-logical names also createEncoder, and the encoder depends on
 * sizeTwips.
 */
package com.inet.report.renderer.pdf.model.font;

import com.inet.report.layout.FontEncoder;
import com.inet.report.layout.FontLayout;
import com.inet.report.layout.JavaFontLayout;
import com.inet.report.renderer.FontCacheLocator;
import com.inet.report.renderer.pdf.model.PDFContext;
import com.inet.report.renderer.pdf.model.PDFObjectFactory;

/**
 * Repräsentiert einen TrueType Font, dessen Layout aus dem Java Font-Cache kommt
 *
 */

public class FontTrueTypeNI extends FontTrueType
{

    private final int sizeTwips;

    public FontTrueTypeNI( PDFContext context, long codepage, int fontStyle, String fontName, int size,
                           PDFObjectFactory objFact )
    {
        super( context, codepage, fontStyle, 7, fontName );
        // sizeTwips must be assigned before init( objFact ), because init calls createEncoder,
        // which reads it.
        this.sizeTwips = size;
        init( objFact );
    }

    @Override
    public FontLayout getFontLayout( String fontName, int fontStyle )
    {
        // The fontName argument selects the layout, and this font's own style and the given
        // fontStyle are passed separately to the cache.
        return FontCacheLocator.get().getFontCache().getFontLayout( fontName, getStyle(), fontStyle, true );
    }

    @Override
    protected FontDescriptor createFontDescriptor()
    {
        return new FontDescriptor( getContext(), getPDFFontnameBytes(), this );
    }

    @Override
    protected FontEncoder createEncoder()
    {
        // The cast assumes the cache returns a JavaFontLayout; sizeTwips is passed in the
        // fontStyle position of getFontLayout, which forwards it to the cache.
        return new FontEncoder( (JavaFontLayout)getFontLayout( getFontName(), sizeTwips ) );
    }

    /**
     * Size of the font in twips.
     *
     * @return size in twips.
     */
    public int getSizeTwips()
    {
        return sizeTwips;
    }

    @Override
    protected byte[] getWidthBytesLogical()
    {
        // Used for logical font names, where no encoder was created; each call fetches the layout
        // from the cache again.
        return ((JavaFontLayout)getFontLayout( getFontName(), sizeTwips )).getWidthsStream().toByteArray();
    }
}
