package com.inet.report.renderer.pdf.model.font;

import com.inet.font.FontUtils;
import com.inet.font.HasFontInfo;
import com.inet.font.layout.FontLayout;
import com.inet.font.layout.JavaFontLayout;
import com.inet.font.truetype.InstalledFontTT;
import com.inet.report.renderer.pdf.font.PdfFontUtils;
import com.inet.report.renderer.pdf.model.IndirectStreamObject;
import com.inet.report.renderer.pdf.model.IndirectStreamObject.IndirectKind;
import com.inet.report.renderer.pdf.model.PdfDictionary;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.shared.utils.MemoryStream;

import java.awt.geom.Rectangle2D;

import javax.annotation.Nonnull;

/**
 * The font descriptor dictionary of a font.
 */
public class FontDescriptor extends PdfDictionary {

    private int ascent;
    private int descent;
    private int capHeight;
    private int flags;
    private int bboxXMin;
    private int bboxYMin;
    private int bboxXMax;
    private int bboxYMax;
    private byte[] fontNameBytes;
    private double italicAngle;
    private int stemV;

    private JavaSimpleFont fontSource;
    private HasFontInfo fontInfo;
    private IndirectStreamObject fontFile;
    private CidSetObject cidSet;

    /**
     * Create new font descriptor.
     * 
     * @param doc {@link PdfDocument}
     * @param fontName a byte array containing the font name of the font
     * @param info font with key information.
     */
    public FontDescriptor( PdfDocument doc, @Nonnull byte[] fontName, @Nonnull HasFontInfo info ) {
        super( doc, IndirectKind.INDIRECT_FOOT );
        fontNameBytes = fontName;
        fontInfo = info;
    }

    /**
     * Create a new font descriptor whose metrics are taken from a font layout.
     * 
     * @param doc {@link PdfDocument}
     * @param fontName a byte array containing the font name of the default style of the font
     * @param font the {@link JavaSimpleFont} font
     */
    public FontDescriptor( PdfDocument doc, @Nonnull byte[] fontName, @Nonnull JavaSimpleFont font ) {
        super( doc, IndirectKind.INDIRECT_FOOT );
        fontNameBytes = fontName;
        fontSource = font;
    }

    /**
     * @param stream the fontFile to set
     */
    public void setFontFile( IndirectStreamObject stream ) {
        fontFile = stream;
    }

    /**
     * @param cidSet The CIDSet Object.
     */
    public void setCidSet( CidSetObject cidSet ) {
        this.cidSet = cidSet;
    }

    /**
     * Metrics come from fontInfo when it is set, otherwise from fontSource. Each constructor sets
     * exactly one of them, so the else branch needs a non-null fontSource.
     */
    private void computeMetrics() {
        if( fontInfo != null ) {
            ascent = fontInfo.getAscent();
            descent = fontInfo.getDescent();
            capHeight = fontInfo.getCapHeight();
            flags = fontInfo.getFlags();
            bboxXMin = fontInfo.getBBoxXMin();
            bboxYMin = fontInfo.getBBoxYMin();
            bboxXMax = fontInfo.getBBoxXMax();
            bboxYMax = fontInfo.getBBoxYMax();
            stemV = fontInfo.getStemV();
        } else {
            FontLayout fl = fontSource.getLayout( fontSource.getFontName(), fontSource.getFontSize() );
            // All values below are scaled to 1000 units per em with integer division, which
            // truncates. For example, an ascent of 216 at 240 twips gives 216 * 1000 / 240 = 900.
            // A size of zero twips throws ArithmeticException.
            int twips = fl.getSizeTwips();
            ascent = ( fl.getAscent() * 1000 / twips );
            // Negated so that a positive layout descent becomes a value below the baseline.
            descent = -( fl.getDescent() * 1000 / twips );
            capHeight = ascent;
            stemV = 74;

            // The Java2D bounds are multiplied by 15 before going through the same per-twips
            // scaling as the ascent.
            Rectangle2D rect = fl.getJavaFont().getMaxCharBounds( JavaFontLayout.getFontRenderContext() );
            int x1 = (int)( rect.getMinX() * 15 );
            int y1 = (int)( rect.getMinY() * 15 );
            int x2 = (int)( rect.getMaxX() * 15 );
            int y2 = (int)( rect.getMaxY() * 15 );

            // scale to font units
            bboxXMin = x1 * 1000 / twips;
            // Java2D y grows downward, so the top edge (min Y) is negated into bboxYMax and the
            // bottom edge into bboxYMin.
            bboxYMax = -y1 * 1000 / twips;
            bboxXMax = x2 * 1000 / twips;
            bboxYMin = -y2 * 1000 / twips;

            // get the font flags for symbolic and italic font
            boolean isSymbolic = fontSource.getFontName().equals( "Symbol" );
            // a font is also symbolic if its layout has a symbol code page or the font name is a known symbol font
            isSymbolic = isSymbolic || fl.isSymbolCodePage()
                                  || PdfFontUtils.isKnownFont( fontSource.getFontName() );
            // Exactly one of the symbolic (1 << 2 = 4) and non-symbolic (1 << 5 = 32) bits is set.
            // An italic non-symbol font therefore gets 32 | 64 = 96.
            if( !isSymbolic ) {
                // no symbol font
                flags = 1 << 5; // non-symbol font
            } else {
                // symbol font;
                flags = 1 << 2; // symbol font
            }
            // Bit value 2 of the source font flags is the one treated as italic here.
            if( ( fontSource.getFontFlags() & 2 ) != 0 ) {
                flags |= 1 << 6; // italic font
            }
        }
    }

    @Override
    protected void writeContent( final MemoryStream oos ) {
        // Metrics are recomputed on every write, so the fields hold no meaningful values before
        // the first write.
        computeMetrics();

        super.writeContent( oos );
        oos.write( FontUtils.getBytes( " /Type /FontDescriptor" ) );
        oos.write( FontUtils.getBytes( " /Ascent " ) );
        oos.writeIntAsString( ascent );
        oos.write( FontUtils.getBytes( " /Descent " ) );
        oos.writeIntAsString( descent );
        oos.write( FontUtils.getBytes( " /CapHeight " ) );
        oos.writeIntAsString( capHeight );
        oos.write( FontUtils.getBytes( " /Flags " ) );
        oos.writeIntAsString( flags );
        oos.write( FontUtils.getBytes( " /FontBBox [" ) );
        oos.writeIntAsString( bboxXMin );
        oos.write( ' ' );
        oos.writeIntAsString( bboxYMin );
        oos.write( ' ' );
        oos.writeIntAsString( bboxXMax );
        oos.write( ' ' );
        oos.writeIntAsString( bboxYMax );
        oos.write( FontUtils.getBytes( " ]" ) );
        oos.write( FontUtils.getBytes( " /FontName /" ) );
        oos.write( fontNameBytes );
        // FontFamily is written only for layout-based descriptors. A trailing "_NOT_EMB_" marker
        // is stripped, so "Arial_NOT_EMB_" is written as "Arial".
        if( fontSource != null ) {
            oos.write( FontUtils.getBytes( " /FontFamily(" ) );
            String name = fontSource.getFontName();
            if( name.endsWith( "_NOT_EMB_" ) ) {
                name = name.substring( 0, name.length() - "_NOT_EMB_".length() );
            }
            oos.writeASCII( name );
            oos.write( ')' );
        }
        oos.write( FontUtils.getBytes( " /ItalicAngle " ) );
        oos.writeIntAsString( (int)italicAngle );
        oos.write( FontUtils.getBytes( "\n/StemV " ) );
        oos.writeIntAsString( stemV );

        // FontFile3 is chosen only when fontInfo is an InstalledFontTT whose collection is Type1.
        // Every other descriptor with a font file uses FontFile2.
        if( fontFile != null ) {
            boolean isType1 = false;
            if( fontInfo instanceof InstalledFontTT ) {
                if( ( (InstalledFontTT)fontInfo ).getTTFont().getFontCollection().isType1() ) {
                    isType1 = true;
                }
            }
            if( isType1 ) {
                oos.write( FontUtils.getBytes( "\n/FontFile3 " ) );
            } else {
                oos.write( FontUtils.getBytes( "\n/FontFile2 " ) );
            }
            fontFile.writeTo( oos );
        }

        // A CIDSet is present only when one was attached through setCidSet.
        if( cidSet != null ) {
            oos.writeASCII( "/CIDSet " );
            cidSet.writeTo( oos );
        }
    }
}
