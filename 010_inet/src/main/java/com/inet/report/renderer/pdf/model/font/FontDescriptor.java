/*
 * Writes a PDF FontDescriptor dictionary from one of two sources: a FontMetricsInfo, which the
 * first constructor stores, or a BoxOperation for fonts that are not embedded, which the second
 * constructor stores. The metrics are not fixed at construction. computeMetrics fills them on
 * every write, just before the dictionary body goes out. A font file and a CIDSet can be attached
 * through the setters before writing. They are emitted as references, with the font file key
 * chosen by outline format.
 */
package com.inet.report.renderer.pdf.model.font;

import com.inet.font.FontMetricsInfo;
import com.inet.font.FontUtils;
import com.inet.font.layout.AwtFontLayout;
import com.inet.font.layout.LayoutFont;
import com.inet.font.truetype.TrueTypeFont;
import com.inet.report.renderer.pdf.font.PdfFontUtil;
import com.inet.report.renderer.pdf.model.PdfDictionary;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfObject;
import com.inet.shared.utils.MemoryStream;

import java.awt.geom.Rectangle2D;

import javax.annotation.Nonnull;

/**
 * Represents an entry of all relevant data for a TrueType font.
 */
public class FontDescriptor extends PdfDictionary
{
    private int ascent;

    private int descent;

    private int capHeight;

    private int flags;

    private int bboxLeft;

    private int bboxBottom;

    private int bboxRight;

    private int bboxTop;

    private byte[] fontName;

    /**
     * Note currently never initalized - not used
     */
    private double italicAngle;

    private int stemV;

    /** The font itself, when not embedded. */
    private BoxOperation fontSource;

    private FontMetricsInfo fontInfo;

    private PdfObject fontFile;

    private FontFileObject cidSet;

    /**
     * Creates a FontInfos of a truetype-font.
     * 
     * @param document The document.
     * @param name The font name
     * @param fontInfo Data of the declared truetype-font.
     */
    public FontDescriptor( PdfDocument document, @Nonnull byte[] name, @Nonnull FontMetricsInfo fontInfo )
    {
        super( document, PdfObject.ObjectKind.INDIRECT_FOOT );
        this.fontName = name;
        this.fontInfo = fontInfo;
    }

    /**
     * Constructor for fonts which are not embedded.
     * 
     * @param document The document.
     * @param encName The font name
     * @param font The font.
     */
    public FontDescriptor( PdfDocument document, @Nonnull byte[] encName, @Nonnull BoxOperation font )
    {
        super( document, PdfObject.ObjectKind.INDIRECT_FOOT );
        this.fontName = encName;
        this.fontSource = font;
    }

    /**
     * @param fontFile the font file object if font is embedded
     */
    public void setFontFile( PdfObject fontFile )
    {
        this.fontFile = fontFile;
    }

    /**
     * @param set the cid set object if font is embedded and need subsetting
     */
    public void setCidSet( FontFileObject set )
    {
        this.cidSet = set;
    }

    /**
     * Computes the property values from the font data given in the constructor.
     */
    private void computeMetrics()
    {
        // Each constructor sets exactly one of fontInfo and fontSource, and that one decides which
        // branch supplies the metrics.
        if( fontInfo != null )
        {
            ascent = fontInfo.getAscent();
            descent = fontInfo.getDescent();
            capHeight = fontInfo.getLeading2();
            flags = fontInfo.getFlags();
            bboxLeft = fontInfo.getCapHeight();
            bboxBottom = fontInfo.getXHeight();
            bboxRight = fontInfo.getUnitsPerEm();
            bboxTop = fontInfo.getBoundingBoxTop();
            stemV = fontInfo.getWeight();
        }
        else
        {
            // The font name is laid out at the font's own size, and every metric is scaled by 1000
            // / size into glyph space with integer division. Example: ascent 9 at size 12 gives
            // 750, and descent 3 gives -250.
            LayoutFont lf = fontSource.layoutText( fontSource.getFontName(), fontSource.getSize() );
            int fs = lf.getSize();

            ascent = (lf.getAscent() * 1000) / fs;
            descent = (-lf.getDescent() * 1000) / fs;
            capHeight = ascent;
            stemV = 74;

            // The box comes from the largest character bounds of the AWT font. AWT y grows
            // downward, so the minimum y is negated into the top and the maximum y is negated into
            // the bottom.
            Rectangle2D bb = lf.createAwtFont().getMaxCharBounds( AwtFontLayout.getFontRenderContext() );
            int x0 = (int)(bb.getMinX() * 15);
            int y0 = (int)(bb.getMinY() * 15);
            int x1 = (int)(bb.getMaxX() * 15);
            int y1 = (int)(bb.getMaxY() * 15);
            bboxLeft = (x0 * 1000) / fs;
            bboxTop = (-y0 * 1000) / fs;
            bboxRight = (x1 * 1000) / fs;
            bboxBottom = (-y1 * 1000) / fs;

            // PDF descriptor flag bits: Symbolic (4) when the font is named Symbol, is substituted
            // or is a barcode font, otherwise Nonsymbolic (32). Italic (64) is added from the
            // style.
            boolean isSymbol = fontSource.getFontName().equals( "Symbol" );
            boolean isNonSymbol = !lf.isSubstituted() && !PdfFontUtil.isBarcodeFont( fontSource.getFontName() );
            if( isSymbol || !isNonSymbol )
            {
                flags = 4; // Symbolic;
            }
            else
            {
                flags = 32; // Nonsymbolic;
            }
            if( (fontSource.getStyle() & java.awt.Font.ITALIC) != 0 )
            {
                flags |= 64; // Italic
            }
        }

    }

    @Override
    protected void writeContent( MemoryStream out2 )
    {
        // Metrics are recomputed on each write, so they reflect the font source at the moment the
        // dictionary is written.
        computeMetrics();
        super.writeContent( out2 );
        out2.write( FontUtils.getBytes( " /Type /FontDescriptor" ) );
        out2.write( FontUtils.getBytes( " /Ascent " ) );
        out2.writeIntAsString( ascent );
        out2.write( FontUtils.getBytes( " /Descent " ) );
        out2.writeIntAsString( descent );
        out2.write( FontUtils.getBytes( " /CapHeight " ) );
        out2.writeIntAsString( capHeight );
        out2.write( FontUtils.getBytes( " /Flags " ) );
        out2.writeIntAsString( flags );
        out2.write( FontUtils.getBytes( " /FontBBox [" ) );
        out2.writeIntAsString( bboxLeft );
        out2.write( ' ' );
        out2.writeIntAsString( bboxBottom );
        out2.write( ' ' );
        out2.writeIntAsString( bboxRight );
        out2.write( ' ' );
        out2.writeIntAsString( bboxTop );
        out2.write( FontUtils.getBytes( " ]" ) );
        out2.write( FontUtils.getBytes( " /FontName /" ) );
        out2.write( fontName );
        // Only fonts that are not embedded carry a FontFamily. A trailing _NOT_EMB_ marker is
        // removed first, e.g. Foo_NOT_EMB_ becomes Foo.
        if( fontSource != null )
        {
            out2.write( FontUtils.getBytes( " /FontFamily(" ) );
            String fn = fontSource.getFontName();
            if( fn.endsWith( "_NOT_EMB_" ) )
            {
                fn = fn.substring( 0, fn.length() - "_NOT_EMB_".length() );
            }
            out2.writeASCII( fn );
            out2.write( ')' );
        }
        out2.write( FontUtils.getBytes( " /ItalicAngle " ) );
        out2.writeIntAsString( (int)italicAngle );
        out2.write( FontUtils.getBytes( "\n/StemV " ) );
        out2.writeIntAsString( stemV );
        // The key depends on the outline format: a TrueTypeFont with CFF data (isType1) is
        // referenced as FontFile3, and everything else as FontFile2. Nothing is written unless
        // setFontFile was called.
        if( fontFile != null )
        {
            boolean isCFF = false;
            if( fontInfo instanceof TrueTypeFont )
            {
                isCFF = ((TrueTypeFont)fontInfo).getFontData().getFontFormat().isType1();
            }
            if( isCFF )
            {
                out2.write( FontUtils.getBytes( "\n/FontFile3 " ) );
            }
            else
            {
                out2.write( FontUtils.getBytes( "\n/FontFile2 " ) );
            }
            fontFile.writeTo( out2 );
        }
        // A CIDSet is present only after setCidSet, which DescendantFont calls for PDF/A output.
        if( cidSet != null )
        {
            out2.writeASCII( "/CIDSet " );
            cidSet.writeTo( out2 );
        }
    }
}
