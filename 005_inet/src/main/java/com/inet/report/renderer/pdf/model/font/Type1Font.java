package com.inet.report.renderer.pdf.model.font;

import com.inet.font.FontUtils;
import com.inet.font.cache.FontCacheLocator;
import com.inet.font.layout.AdobeSymbolFontLayout;
import com.inet.font.layout.FontLayout;
import com.inet.report.renderer.pdf.font.PdfFontUtils;
import com.inet.report.renderer.pdf.model.FontObject;
import com.inet.report.renderer.pdf.model.PdfConstants;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.writers.PdfWriterUtils;
import com.inet.shared.utils.MemoryStream;

/**
 * Represents a font from Postscript with subtype Type1.
 *
 * @see FontObject
 */
public class Type1Font extends FontObject
{

    private String baseName;

    private String encodingName;

    /**
     * Creates a new instance of Type1Font.
     *
     * @param parent     the parent object
     * @param charSet    the charset of the font
     * @param fontStyle  the text style values for the font
     * @param baseName   the base name of the font
     * @param encoding   the name of the encoding of the font
     * @param symbolName the font name
     */
    public Type1Font( PdfDocument parent, long charSet, int fontStyle, String baseName, String encoding, String symbolName )
    {
        super( parent, charSet, fontStyle, symbolName );

        this.baseName = baseName;
        // Only when both names are "Symbol", ignoring case, does the charset decide:
        // SymbolEncoding for charset 1, otherwise no Encoding entry at all.
        if( "Symbol".equalsIgnoreCase( baseName ) && "Symbol".equalsIgnoreCase( symbolName ) )
        {
            // the Symbol font uses the SymbolEncoding only for charset 1
            if( charSet == 1 )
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

    @Override
    protected void writeExtraEntries( MemoryStream stream )
    {
        // simply call the overridden method
        super.writeExtraEntries( stream );

        // then write some additional output
        stream.write( PdfConstants.BASE_FONT_KEY );
        stream.write( FontUtils.getBytes( baseName ) );

        // Fonts from family index 3 keep their built-in encoding, so no Encoding entry is written
        // for them.
        if( encodingName != null && !usesBuiltInEncoding() )
        {
            stream.write( PdfConstants.ENCODING_KEY );
            stream.write( FontUtils.getBytes( encodingName ) );
        }
    }

    @Override
    protected void writeSubtype( MemoryStream stream )
    {
        stream.write( FontUtils.getBytes( "Type1" ) );
    }

    @Override
    public int getType()
    {
        return 1;
    }

    @Override
    public FontLayout getLayout( String context, int fontSize )
    {
        return FontCacheLocator.get().getFontCache().getAdobeFontLayout( PdfFontUtils.getFamilyIndex( context, getCharSet() ), context, getStyle(), fontSize, getCharSet() );
    }

    /**
     * Gets the base name of the font.
     *
     * @return the name
     */
    public String getBaseName()
    {
        return baseName;
    }

    @Override
    public boolean canEncode( String text )
    {
        // assume that every character can be encoded
        return true;
    }

    @Override
    public void writeText( String text, MemoryStream stream )
    {
        byte[] bytes = null;

        if( isSymbolFont() )
        {
            // Anything other than SymbolEncoding, including null, makes the symbol layout produce
            // WinAnsi-named bytes.
            boolean winAnsiName = !"SymbolEncoding".equals( encodingName );
            bytes = AdobeSymbolFontLayout.getBytes( text, winAnsiName );
        }
        else
        {
            // map special Unicode characters to Windows-1252 if possible
            String mappedTxt = PdfFontUtils.mapSpecialChars( text );
            try
            {
                bytes = mappedTxt.getBytes( "Cp1252" );
            }
            catch( Exception e )
            {
                bytes = mappedTxt.getBytes();
            }
        }

        PdfWriterUtils.writeString( bytes, stream );
    }

    private boolean isSymbolFont()
    {
        // Charset 4, or charset 2 with the built-in encoding, or the exact base name "Symbol"
        // takes the symbol path; this name check is case sensitive, unlike the one in the
        // constructor.
        return getCharSet() == 4 || ( getCharSet() == 2 && usesBuiltInEncoding() ) || baseName.equals( "Symbol" );
    }

    private boolean usesBuiltInEncoding()
    {
        return PdfFontUtils.getFamilyIndex( baseName, getCharSet() ) == 3;
    }
}
