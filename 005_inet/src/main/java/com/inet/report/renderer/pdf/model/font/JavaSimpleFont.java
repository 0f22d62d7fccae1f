package com.inet.report.renderer.pdf.model.font;

import com.inet.font.CharMetricsProvider;
import com.inet.font.cache.FontCacheLocator;
import com.inet.font.layout.FontEncoder;
import com.inet.font.layout.FontLayout;
import com.inet.font.layout.JavaFontLayout;
import com.inet.report.renderer.pdf.model.FontSettings;
import com.inet.report.renderer.pdf.model.PdfDocument;

/**
 * Represents a simple font of subtype TrueType whose metrics come from the Java font layout.
 */
public class JavaSimpleFont extends SimpleFont
{

    private final int fontSize;

    /**
     * Constructs a new JavaFont object.
     *
     * @param parent       the parent document
     * @param charSet      the related charset for the font, needed for widhts calculation.
     * @param style        the text style values for the font
     * @param name         the font name
     * @param fontSize     the font size used for the font layout
     * @param fontSettings the settings used to create the font objects
     */
    public JavaSimpleFont( PdfDocument parent, long charSet, int style, String name, int fontSize, FontSettings fontSettings )
    {
        // 7 is the type value reported by getType() for this class.
        super( parent, charSet, style, 7, name );
        this.fontSize = fontSize;
        // Must run after fontSize is set, since initObjects calls createFontEncoder and
        // createFontDescriptor, which read it.
        initObjects( fontSettings );
    }

    @Override
    public FontLayout getLayout( String text, int fontSize )
    {
        // The text and the size passed in choose the layout; the font's own fontSize field is not
        // used here.
        return FontCacheLocator.get().getFontCache().getFontLayout( text, getStyle(), fontSize, true );
    }

    @Override
    protected FontDescriptor createFontDescriptor()
    {
        return new FontDescriptor( getDocument(), getBaseFontBytes(), this );
    }

    @Override
    protected FontEncoder createFontEncoder()
    {
        // The cast requires the layout from the font cache to implement CharMetricsProvider,
        // otherwise a ClassCastException is thrown.
        return new FontEncoder( (CharMetricsProvider)getLayout( getFontName(), fontSize ) );
    }

    /**
     * Returns the fontSize.
     *
     * @return int
     */
    public int getFontSize()
    {
        return fontSize;
    }

    @Override
    protected byte[] getWidthsBytes()
    {
        // Used only for standard fonts, and assumes the cache returns a JavaFontLayout.
        return ( (JavaFontLayout)getLayout( getFontName(), fontSize ) ).getWidthsStream().toByteArray();
    }
}
