package com.inet.report.renderer.pdf.model.font;

import com.inet.font.FontUtils;
import com.inet.font.layout.SubsetEncoder;
import com.inet.report.renderer.pdf.PdfName;
import com.inet.report.renderer.pdf.font.PdfFontUtil;
import com.inet.report.renderer.pdf.model.DictionaryObject;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfFont;
import com.inet.report.renderer.pdf.model.PdfObject;
import com.inet.report.renderer.pdf.model.PdfObject.ObjectKind;
import com.inet.report.renderer.pdf.model.PdfObjectFactory;
import com.inet.report.renderer.pdf.writers.PdfValueWriter;
import com.inet.shared.utils.MemoryStream;

import java.io.UnsupportedEncodingException;

import javax.annotation.Nonnull;

/**
 * Abstract base for true type fonts.
 */
public abstract class BaseTrueTypeFont extends PdfFont {
    /**
     * Style suffixes.
     */
    final protected static String[] styleSuffixes = new String[]{"", "Bold", "Italic", "BoldItalic"};

    private int type;

    private PdfObject widthsArray;

    private FontDescriptor fontDescriptor;

    private DictionaryObject encodingObject;

    private String baseFontName;

    private boolean isStandardFont;

    private SubsetEncoder fontLayout;

    /**
     * The font name.
     */
    private final String fontName;

    /**
     * Creates a new instance.
     *
     * @param document The document.
     * @param id The font id.
     * @param style The font style.
     * @param type the font type.
     * @param fontName The font name.
     */
    public BaseTrueTypeFont( PdfDocument document, long id, int style, int type, @Nonnull String fontName ) {
        super( document, id, style, fontName );
        this.type = type;
        this.fontName = fontName;
    }

    /**
     * Initializes the dictionary.
     *
     * @param factory The document factory.
     */
    protected void initDictionary( @Nonnull PdfObjectFactory factory ) {
        String baseFont = fontName;
        // A "_NOT_EMB_" suffix (9 chars) is not part of the PDF font name and is cut off before
        // the style is appended.
        if (fontName.endsWith( "_NOT_EMB_" ))
            baseFont = fontName.substring( 0, fontName.length() - 9 );
        // baseFontName must be set before createFontDescriptor runs, because subclasses may read
        // it through getBaseFontBytes.
        baseFontName = appendStyle( baseFont );

        putEntry( "BaseFont", new PdfName( baseFontName ) ); //$NON-NLS-1$

        // The widths are produced only when the object is written, so they cover every char
        // reserved through canEncode up to then.
        widthsArray = new PdfObject( getDocument(), ObjectKind.INDIRECT_FOOT ) {
            @Override
            protected void writeBody( MemoryStream stream ) {
                stream.write( '[' );

                // Standard fonts take their fixed width table from getFontData. For the others,
                // fontLayout is set at 328 before anything is written.
                if (isStandard()) {
                    stream.write( getFontData() );
                } else {
                    fontLayout.getWidths().writeTo( stream );
                }
                stream.write( ']' );
            }
        };

        putEntry( "Widths", widthsArray ); //$NON-NLS-1$

        fontDescriptor = createFontDescriptor();
        putEntry( "FontDescriptor", fontDescriptor ); //$NON-NLS-1$
        // This is set only after createFontDescriptor has run, so isStandard() still returns false
        // inside that call.
        isStandardFont = PdfFontUtil.isStandardFamilyName( fontName );
        if (!isStandardFont) {
            fontLayout = createFontLayout();
            // The Encoding dictionary is left out only when the name starts with "Symbol", the id
            // is 1, and the name is either exactly "Symbol" or the style is non-zero.
            if (!baseFontName.startsWith( "Symbol" ) || //$NON-NLS-1$
                getId() != 1 ||
                (baseFontName.length() != "Symbol".length() && getStyle() == 0)) { //$NON-NLS-1$
                encodingObject = new EncodingDictionary( getDocument(), fontLayout );
                putEntry( "Encoding", encodingObject ); //$NON-NLS-1$
            }
        } else {
            // Standard fonts use plain WinAnsiEncoding and keep fontLayout null; canEncode and
            // writeData check isStandard() first for that reason.
            putEntry( "Encoding", new PdfName( "WinAnsiEncoding" ) ); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Appends the style name to the baseFont.
     *
     * @param baseFont BaseFont name
     * @return font name with the style appended.
     */
    protected String appendStyle( String baseFont ) {
        // The low two style bits pick the suffix: 1 Bold, 2 Italic, 3 BoldItalic. For example,
        // "Arial" with style 3 becomes "Arial,BoldItalic".
        if ((getStyle() & 3) != 0) {
            baseFont += "," + styleSuffixes[getStyle() & 3]; //$NON-NLS-1$
        }
        return baseFont;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getType() {
        return type;
    }

    /**
     * Returns the widths data of the font, used for standard fonts.
     *
     * @return the font data.
     */
    protected abstract byte[] getFontData();

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeContent( MemoryStream stream ) {
        stream.write( FontUtils.getBytes( " /FirstChar " ) ); //$NON-NLS-1$

        // For standard fonts the range 32 to 255 matches the fixed WinAnsi width table. Other
        // fonts use the range reserved in the layout.
        if (isStandardFont) {
            stream.writeIntAsString( 32 );
        } else {
            stream.writeIntAsString( fontLayout.getFirstCode() );
        }

        stream.write( FontUtils.getBytes( " /LastChar " ) ); //$NON-NLS-1$

        if (isStandardFont) {
            stream.writeIntAsString( 255 );
        } else {
            stream.writeIntAsString( fontLayout.getLastCode() );
        }

        // FirstChar and LastChar are written before the entries added by putEntry.
        super.writeContent( stream );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeSubtype( MemoryStream stream ) {
        stream.write( FontUtils.getBytes( "TrueType" ) ); //$NON-NLS-1$
    }

    /**
     * @return the font descriptor.
     */
    protected abstract FontDescriptor createFontDescriptor();

    /**
     * @return the font layout.
     */
    protected abstract SubsetEncoder createFontLayout();

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canEncode( String text ) {
        if (isStandard()) {
            return true;
        }
        // Reserves the chars of the text in the subset layout, and reports whether this font can
        // encode them.
        return fontLayout.reserveChars( text );
    }

    /**
     * @return the font name.
     */
    public String getFontName() {
        return fontName;
    }

    /**
     * @return the base font in pdf format as byte array:
     */
    public byte[] getBaseFontBytes() {
        String baseFont = baseFontName;
        if (baseFontName.endsWith( "_NOT_EMB_" ))
            baseFont = baseFontName.substring( 0, baseFontName.length() - 9 );
        MemoryStream stream = new MemoryStream( baseFont.length() + 10 );
        PdfValueWriter.writeName( baseFontName, stream );
        return stream.toByteArray();
    }

    /**
     * @return <code>true</code> if the font name is one of the standard font families.
     */
    public final boolean isStandard() {
        return isStandardFont;
    }

    /**
     * @return the font layout.
     */
    protected final SubsetEncoder getFontLayout() {
        return fontLayout;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeData( String text, MemoryStream stream ) {
        byte[] bytes;
        if (isStandard()) {
            try {
                // Standard fonts encode with Cp1252 to match WinAnsiEncoding. If that charset is
                // unavailable, the platform default is used.
                bytes = text.getBytes( "Cp1252" ); //$NON-NLS-1$
            } catch( UnsupportedEncodingException ex ) {
                bytes = text.getBytes();
            }
        } else {
            bytes = getFontLayout().encode( text );
        }

        PdfValueWriter.writeLiteralString( bytes, stream );
    }
}
