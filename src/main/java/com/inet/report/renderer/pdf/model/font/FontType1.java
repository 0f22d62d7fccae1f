/*
 * Writes a non-embedded Type1 base font dictionary, with BaseFont and an optional Encoding, and
 * encodes text for it. The constructor picks the encoding. A font whose base name and font name
 * are both Symbol gets SymbolEncoding for codepage 1 and no encoding otherwise. Text is encoded
 * either through AdobeSymbolFontLayout or as Cp1252 after unsupported characters are replaced;
 * replaceCharCode chooses the path. Layouts come from the Adobe font layouts of the shared font
 * cache.
 */
package com.inet.report.renderer.pdf.model.font;

import com.inet.report.config.font.FontUtils;
import com.inet.report.layout.AdobeSymbolFontLayout;
import com.inet.report.layout.FontLayout;
import com.inet.report.renderer.FontCacheLocator;
import com.inet.report.renderer.pdf.font.PDFFontUtils;
import com.inet.report.renderer.pdf.model.Constants;
import com.inet.report.renderer.pdf.model.PDFContext;
import com.inet.report.renderer.pdf.model.PDFFont;
import com.inet.report.renderer.pdf.writers.WriteUtil;
import com.inet.report.util.MemoryStream;

/**
 *
 * Die Basisfont, für PDF Exporter, muss nicht eingebettet werden.
 */
public class FontType1 extends PDFFont
{

    private String baseFont;
    private String encoding;
    private static final String SYMBOL_ENCODING = "SymbolEncoding";

    /**
     * Konstruktor
     * <p>
     * Basis Zeichensatzclass
     *
     * @param context {@link PDFContext}
     * @param codepage der Zeichenbereich
     * @param fontStyle der Style des Fonts
     * @param baseFont der Name der Basisschrift
     * @param encoding das Encoding
     * @param fontName der Fontname
     */
    public FontType1( PDFContext context, long codepage, int fontStyle, String baseFont, String encoding, String fontName )
    {
        super( context, codepage, fontStyle, fontName );
        this.baseFont = baseFont;
        // Both names are compared ignoring case here, while replaceCharCode compares baseFont with
        // "Symbol" case-sensitively.
        if( "Symbol".equalsIgnoreCase( baseFont ) && "Symbol".equalsIgnoreCase( fontName ) )
        {
            if( codepage == 1 )
            {
                this.encoding = SYMBOL_ENCODING;
            }
            else
            {
                // A null encoding makes writeInternal0 skip the /Encoding entry.
                this.encoding = null;
            }
        }
        else
        {
            this.encoding = encoding;
        }
    }

    @Override
    protected void writeInternal0( MemoryStream out )
    {
        super.writeInternal0( out );
        out.write( Constants.FONT_BASEFONT );
        out.write( FontUtils.getBytes( baseFont ) );
        // /Encoding is left out when encoding is null, or when the base font's family id is 3,
        // even if an encoding was passed in.
        if( encoding != null && !isSymbolFontUsed() )
        {
            out.write( Constants.FONT_ENCODING );
            out.write( FontUtils.getBytes( encoding ) );
        }
    }

    @Override
    protected void writeType( MemoryStream out )
    {
        out.write( FontUtils.getBytes( "Type1" ) );
    }

    @Override
    public int getType()
    {
        return 1;
    }

    @Override
    public FontLayout getFontLayout( String fontName, int fontStyle )
    {
        return FontCacheLocator.get().getFontCache().getAdobeFontLayout( PDFFontUtils.getFontFamilyId( fontName, getCharRange() ),
            fontName, getStyle(), fontStyle, getCharRange() );
    }

    /**
     * Gibt den Namen der benutzten Schriftart zurück.
     *
     * @return Der Name des Fonts
     */
    public String getBaseFont()
    {
        return baseFont;
    }

    @Override
    public boolean canWriteMoreCharacters( String text )
    {
        // Accepts any text unconditionally.
        return true;
    }

    @Override
    public void writeTextEncoded( String text, MemoryStream out )
    {
        byte[] encText;
        if( replaceCharCode() )
        {
            // The second argument is true whenever the encoding is not SymbolEncoding, and that
            // includes a null encoding.
            encText = AdobeSymbolFontLayout.getBytes( text, !SYMBOL_ENCODING.equals( encoding ) );
        }
        else
        {
            // Characters the base font lacks are replaced first, and the result is encoded as
            // Cp1252; if that charset is unavailable, the platform default charset is used.
            String compatibleText = PDFFontUtils.replaceNotImplementedChars( text );
            try
            {
                encText = compatibleText.getBytes( "Cp1252" );
            }
            catch( Exception e )
            {
                encText = compatibleText.getBytes();
            }
        }
        WriteUtil.writeBytesEscapedInBraces( encText, out );
    }

    private boolean replaceCharCode()
    {
        // && binds tighter than ||. So this is true for char range 4, for char range 2 with a
        // family-3 base font, or for a base font named exactly "Symbol".
        return getCharRange() == 4
            || getCharRange() == 2 && isSymbolFontUsed() || baseFont.equals( "Symbol" );
    }

    private boolean isSymbolFontUsed()
    {
        // The family id is computed by PDFFontUtils from the base font name and the char range.
        return PDFFontUtils.getFontFamilyId( baseFont, getCharRange() ) == 3;
    }
}
