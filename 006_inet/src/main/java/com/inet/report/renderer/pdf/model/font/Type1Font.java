package com.inet.report.renderer.pdf.model.font;

import com.inet.font.FontUtils;
import com.inet.font.cache.FontCache;
import com.inet.font.layout.AbstractFontLayout;
import com.inet.font.layout.GlyphCodeEncoder;
import com.inet.report.renderer.pdf.font.FontNames;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfFont;
import com.inet.report.renderer.pdf.model.PdfSyntax;
import com.inet.report.renderer.pdf.writers.PdfStringWriter;
import com.inet.shared.utils.MemoryStream;

/**
 * The subtype of a Type 1 font. for a simple font.
 */
public class Type1Font extends PdfFont
{
    private String baseFontName;

    private String encodingName;

    /**
     * Create a new font.
     *
     * @param document the document for which to create the font.
     * @param id The id of the font to be created.
     * @param styleIndex The style index of the font.
     * @param baseFont The name of the base font.
     * @param encoding The encoding of the font
     * @param fontName The name of the font
     */
    public Type1Font( PdfDocument document, long id, int styleIndex, String baseFont, String encoding,
                      String fontName )
    {
        super( document, id, styleIndex, fontName );
        this.baseFontName = baseFont;
        // A font both named and based on Symbol, ignoring case, uses SymbolEncoding only for id 1.
        // Other ids get no /Encoding entry. All other fonts keep the given encoding.
        if( "Symbol".equalsIgnoreCase( baseFont ) && "Symbol".equalsIgnoreCase( fontName ) )
        {
            if( id == 1 )
            {
                encodingName = "SymbolEncoding";
            }
            else
            {
                encodingName = null;
            }
        }
        else
        {
            encodingName = encoding;
        }
    }

    /**
     * @see com.inet.report.renderer.pdf.model.PdfFont#writeBody(com.inet.shared.utils.MemoryStream)
     */
    @Override
    protected void writeBody( MemoryStream data )
    {
        super.writeBody( data );

        data.write( PdfSyntax.BASE_FONT_KEY );
        // The base font and encoding names are written as raw bytes, not through the PDF name
        // writer.
        data.write( FontUtils.getBytes( baseFontName ) );

        // No /Encoding is written when the base font is in the symbol family, even if an encoding
        // name is set.
        if( encodingName != null && !usesSymbolCmap() )
        {
            data.write( PdfSyntax.ENCODING_KEY );
            data.write( FontUtils.getBytes( encodingName ) );
        }
    }

    /**
     * @see com.inet.report.renderer.pdf.model.PdfFont#writeSubtype(com.inet.shared.utils.MemoryStream)
     */
    @Override
    protected void writeSubtype( MemoryStream data )
    {
        data.write( FontUtils.getBytes( "Type1" ) );
    }

    /**
     * @see com.inet.report.renderer.pdf.model.PdfFont#getType()
     */
    @Override
    public int getType()
    {
        return 1;
    }

    /**
     * @see com.inet.report.renderer.pdf.model.PdfFont#getLayout(java.lang.String, int)
     */
    @Override
    public AbstractFontLayout getLayout( String fontName, int size )
    {
        // The family index is resolved from the requested name together with this font's id.
        int family = FontNames.getFontFamily( fontName, getId() );
        return FontCache.getInstance().getLayoutFactory().getType1Layout( family, fontName, getStyle(), size, getId() );
    }

    /**
     * Get the base font name
     *
     * @return String
     */
    public String getBaseFontName()
    {
        return baseFontName;
    }

    /**
     * Type1 fonts accept all characters.
     *
     * @see com.inet.report.renderer.pdf.model.PdfFont#reserveChars(java.lang.String)
     */
    @Override
    public boolean reserveChars( String chars )
    {
        return true;
    }

    /**
     * @see com.inet.report.renderer.pdf.model.PdfFont#writeText(java.lang.String, com.inet.shared.utils.MemoryStream)
     */
    @Override
    public void writeText( String text, MemoryStream data )
    {
        byte[] bytes = null;
        // Glyph-code fonts bypass Cp1252. The second argument is false only when the encoding is
        // SymbolEncoding.
        if( usesGlyphCodes() )
        {
            bytes = GlyphCodeEncoder.encode( text, !"SymbolEncoding".equals( encodingName ) );
        }
        else
        {
            // Other text is normalized and then encoded as Cp1252, falling back to the platform
            // charset if that fails.
            text = FontNames.normalizeSpecialChars( text );
            try
            {
                bytes = text.getBytes( "Cp1252" );
            }
            catch( Exception e )
            {
                bytes = text.getBytes();
            }
        }

        PdfStringWriter.writeLiteralString( bytes, data );
    }

    /**
     * @return Check if this font uses glyph codes, and not standard ASCII or WinAnsi codes
     */
    private boolean usesGlyphCodes()
    {
        // Glyph codes are used for id 4, for id 2 when the base font is in the symbol family, and
        // for a base font named exactly "Symbol". Unlike the constructor, this comparison is
        // case-sensitive.
        return ( getId() == 4 || getId() == 2 && usesSymbolCmap() ) //
            || baseFontName.equals( "Symbol" );
    }

    /**
     *
     * @return true if the font family of the base font is the symbol family
     */ 
    private boolean usesSymbolCmap()
    {
        return FontNames.getFontFamily( baseFontName, getId() ) == 3;
    }

}
