/*
 * Stands in for the PDF parser library the comparison reads PDFs with (outside code that is not
 * available); the real work is handed to Apache PDFBox.
 */
package com.inet.pdfview.font;

import com.inet.pdfview.PDFParser;

import java.awt.Font;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDMMType1Font;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1CFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.font.PDVectorFont;

/**
 * A font of a PDF document, a view on a PDFBox {@link PDFont}.
 */
public abstract class PDFFont {

    /**
     * The font types of PDF.
     */
    public enum Subtype {
        /** composite font */
        Type0,
        /** Type 1 */
        Type1,
        /** multiple master */
        MMType1,
        /** glyphs from content streams */
        Type3,
        /** TrueType */
        TrueType,
        /** CID font with CFF outlines */
        CIDFontType0,
        /** CID font with TrueType outlines */
        CIDFontType2
    }

    private final PDFont font;

    private final Subtype subtype;

    private Font awtFont;

    private boolean awtFontLoaded;

    /**
     * @param font the PDFBox font
     * @param subtype the type
     */
    protected PDFFont( PDFont font, Subtype subtype ) {
        this.font = font;
        this.subtype = subtype;
    }

    /**
     * Create the view for a PDFBox font.
     *
     * @param font the font
     * @return the view
     */
    public static PDFFont create( PDFont font ) {
        if( font instanceof PDType0Font ) {
            return new Type0Font( (PDType0Font)font );
        }
        if( font instanceof PDType3Font ) {
            return new Type3Font( (PDType3Font)font );
        }
        if( font instanceof PDType1Font && ( (PDType1Font)font ).isStandard14() ) {
            return new BuiltinFont( (PDType1Font)font );
        }
        Subtype type = font instanceof PDTrueTypeFont ? Subtype.TrueType : font instanceof PDMMType1Font ? Subtype.MMType1 : Subtype.Type1;
        return new OutlineFont( font, type );
    }

    /**
     * @return the PDFBox font
     */
    public PDFont getPDFont() {
        return font;
    }

    /**
     * @return the type
     */
    public Subtype getSubtype() {
        return subtype;
    }

    /**
     * @return the /BaseFont name
     */
    public String getBaseFont() {
        String name = font.getName();
        return name != null ? name : "Unknown";
    }

    /**
     * @return Font.BOLD and/or Font.ITALIC from the descriptor, 0 if it tells nothing
     */
    public int getStyle() {
        PDFontDescriptor fd = font.getFontDescriptor();
        if( fd == null ) {
            return 0;
        }
        int style = 0;
        if( fd.isForceBold() || fd.getFontWeight() >= 600 ) {
            style |= Font.BOLD;
        }
        if( fd.isItalic() || fd.getItalicAngle() != 0 ) {
            style |= Font.ITALIC;
        }
        return style;
    }

    /**
     * @return the descriptor or null
     */
    public PDFFontDescriptor getDescriptor() {
        PDFontDescriptor fd = font.getFontDescriptor();
        return fd == null ? null : new PDFFontDescriptor( fd );
    }

    /**
     * @return the ToUnicode map or null if the font has none
     */
    public PDFFontToUnicodeMap getUnicodeMapping() {
        return font.getCOSObject().containsKey( COSName.TO_UNICODE ) ? new PDFFontToUnicodeMap( font ) : null;
    }

    /**
     * Get the glyph for a character code.
     *
     * @param code the character code
     * @param name the glyph name, may be null
     * @param noMapping true to skip the Unicode lookup for {@link PDFGlyph#getChar()}
     * @return the glyph or null if the font has no glyph for the code
     */
    public PDFGlyph getGlyph( char code, String name, boolean noMapping ) {
        try {
            GeneralPath path = null;
            if( font instanceof PDVectorFont ) {
                if( !( (PDVectorFont)font ).hasGlyph( code ) ) {
                    return null;
                }
                path = new GeneralPath( ( (PDVectorFont)font ).getPath( code ) );
                AffineTransform fm = font.getFontMatrix().createAffineTransform();
                path.transform( fm );
            }
            double advance = font.getWidth( code ) / 1000.0;
            char c = code;
            if( !noMapping ) {
                String unicode = font.toUnicode( code );
                if( unicode != null && unicode.length() > 0 ) {
                    c = unicode.charAt( 0 );
                }
            }
            return new PDFGlyph( c, path, new Point2D.Double( advance, 0 ) );
        } catch( IOException e ) {
            throw new IllegalArgumentException( "Corrupt font " + getBaseFont(), e );
        }
    }

    /**
     * @return a Java font made from the embedded TrueType data, or null
     */
    public Font getAWTFont() {
        if( !awtFontLoaded ) {
            awtFontLoaded = true;
            PDFontDescriptor fd = font.getFontDescriptor();
            PDStream file = fd != null ? fd.getFontFile2() : null;
            if( file != null ) {
                try( InputStream in = file.createInputStream() ) {
                    awtFont = Font.createFont( Font.TRUETYPE_FONT, in );
                } catch( Exception e ) {
                    PDFParser.LOGGER.debug( "Cannot load the font " + getBaseFont() + ": " + e );
                }
            }
        }
        return awtFont;
    }

    @Override
    public String toString() {
        return subtype + " " + getBaseFont();
    }
}
