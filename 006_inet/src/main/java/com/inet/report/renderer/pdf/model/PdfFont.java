package com.inet.report.renderer.pdf.model;

import com.inet.font.layout.FontLayout;
import com.inet.shared.utils.MemoryStream;

import java.awt.Font;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Pdf font wrapper.
 *
 */
public abstract class PdfFont extends ResourceDictionary
{
    private long id;

    private int style;

    private String key;

    private Set<String> names;

    private boolean bold;

    private boolean italic;

    private String baseName;

    /**
     * @param document not null
     * @param pdfFontHash the unique id or the hash of the font
     * @param fontWeight see {@link Font#BOLD} or {@link Font#PLAIN}
     * @param fontName name of the font in the system
     */
    protected PdfFont( PdfDocument document, long pdfFontHash, int fontWeight, String fontName )
    {
        super( document, ObjectType.INDIRECT_FOOT );
        this.names = new HashSet<>();
        this.id = pdfFontHash;
        this.style = fontWeight;
        // The constructor name is kept both as a lower-cased match name and, unchanged, as the
        // base name.
        addName( fontName );
        this.baseName = fontName;
    }

    public abstract boolean matchesName( String name );

    /**
     * @return unique key of the font or hash value
     */
    public long getId()
    {
        return id;
    }

    /**
     * @return the font type
     */
    public abstract int getType();

    /**
     * Add a valid name for this font
     * @param n a valid name
     */
    public void addName( @Nonnull String n )
    {
        // Names are stored lower-case, so hasName matches regardless of case. n must not be null.
        names.add( n.toLowerCase() );
    }

    /**
     * @return true if the name is one of the names of this font
     */
    public boolean hasName( String name, boolean checkBaseFontOnly )
    {
        // The query is lower-cased to match the stored names, so name must not be null.
        name = name.toLowerCase();
        for( String n : names )
        {
            if( n.equals( name ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Key used by the document or page resources to identify this font
     * @param k the key used to reference this font
     */
    public void setKey( String k )
    {
        this.key = k;
    }

    /**
     * Get key of this font for the page resources
     */
    public String getKey()
    {
        return key;
    }

    /**
     * @param sb the destination stream
     */
    @Override
    protected void writeEntries( MemoryStream sb )
    {
        // Order matters: /Type, then /Subtype with its value from writeSpecifics, then the
        // resource entries.
        sb.write( PdfSyntax.FONT_TYPE );

        sb.write( PdfSyntax.SUBTYPE_KEY );
        // Must write the subtype value first, because SUBTYPE_KEY was written just before.
        writeSpecifics( sb );

        sb.write( ' ' );
        super.writeEntries( sb );
    }

    /**
     * @param sb not null
     */
    protected abstract void writeSpecifics( @Nonnull MemoryStream sb );

    /**
     * @return the style of the font
     */
    public int getStyle()
    {
        return style;
    }

    /**
     * @param fontName not null
     * @param fontSize the size of the font
     * @return the layout
     */
    public abstract FontLayout createLayout( @Nonnull String fontName, int fontSize );

    /**
     * @param text not null
     * @param stream not null
     */
    public abstract void writeGlyphs( String text, MemoryStream stream );

    /**
     * @return signalize if the font is in bold mode
     */
    public boolean isBold()
    {
        return bold;
    }

    /**
     * @return signalize if the font is in italic mode
     */
    public boolean isItalic()
    {
        return italic;
    }

    /**
     * @return true if this font is embedded to the pdf file
     */
    public boolean isEmbedded()
    {
        // The default is false. Subclasses report embedding by overriding this.
        return false;
    }

    /**
     * Derive a font with the given family name and style.
     * @param familyName font name
     * @param style
     * @return the derived font or null
     */
    public PdfFont deriveFont( String familyName, int style )
    {
        // The default of null means no derived font is available.
        return null;
    }

    /**
     * @param style
     */
    public void applyStyle( int style )
    {
        // Only sets flags, never clears them. PLAIN and any other value leave both unchanged.
        switch( style )
        {
            case Font.BOLD :
            {
                bold = true;
                break;
            }
            // No break here: bold plus italic sets bold, then falls into the italic case.
            case Font.BOLD | Font.ITALIC :
            {
                bold = true;
            }
            case Font.ITALIC :
            {
                italic = true;
                break;
            }
        }
    }

    /**
     * @return the name the font was created with
     */
    public String getBaseName()
    {
        return baseName;
    }

}
