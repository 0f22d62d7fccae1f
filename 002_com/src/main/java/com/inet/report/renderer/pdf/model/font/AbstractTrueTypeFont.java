package com.inet.report.renderer.pdf.model.font;

import com.inet.report.config.font.FontBytes;
import com.inet.report.layout.FontSubsetEncoder;
import com.inet.report.renderer.pdf.PdfName;
import com.inet.report.renderer.pdf.font.PdfFontMapping;
import com.inet.report.renderer.pdf.model.FontResource;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfObject;
import com.inet.report.renderer.pdf.model.PdfObjectFactory;
import com.inet.report.renderer.pdf.model.PdfStreamObject;
import com.inet.report.renderer.pdf.writers.PdfNumberWriter;
import com.inet.report.util.MemoryStream;

import java.io.UnsupportedEncodingException;

import javax.annotation.Nonnull;

/**
 * Base class for all true type fonts.
 */
public abstract class AbstractTrueTypeFont extends FontResource {
    /**
     * This is indexed by style & 3. Bit 1 selects Bold, bit 2 selects Italic, and both together
     * select BoldItalic. Index 0 adds no suffix.
     */
    protected static final String[] STYLE_SUFFIXES = new String[] { "", "Bold", "Italic", "BoldItalic" }; //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$ //$NON-NLS-4$

    private int type;

    /**
     * The widths of the characters of this font
     */
    private PdfObject widthsObject;

    /**
     * The information of the font
     */
    private FontDescriptor fontDescriptor;

    /**
     * If a encoding is used, this object keeps the information about the encoding
     */
    private PdfStreamObject encodingObject;

    /**
     * The final name of the font in PDF.
     */
    private String baseFontName;

    /**
     * true: We use standard WinAnsiEncoding
     */
    private boolean useStandardEncoding;

    /**
     * This object is used to map the character set used in this pdf dokument for embedded fonts.
     */
    private FontSubsetEncoder charWidths;

    /**
     * The name of the font
     */
    private final String fontName;

    /**
     * @param pdf
     * @param charset
     * @param style
     * @param type
     */
    public AbstractTrueTypeFont(PdfDocument pdf, long charset, int style, int type, @Nonnull String fontname) {
        super(pdf, charset, style, fontname);
        this.type = type;
        this.fontName = fontname;
    }

    /**
     * This method <b>must</b> be called from the last line of the deriving classes constructor
     * 
     * @param objects
     */
    protected void initialize(@Nonnull PdfObjectFactory objects) {
        String fontNameStyled = fontName;
        // The "_NOT_EMB_" marker is stripped so it never appears in the PDF BaseFont name.
        if (fontName.endsWith("_NOT_EMB_")) { //$NON-NLS-1$
            fontNameStyled = fontName.substring(0, fontName.length() - "_NOT_EMB_".length()); //$NON-NLS-1$
        }
        // For example, "MyFont" with style 1 becomes "MyFont,Bold". This must be set before
        // createFontDescriptor, which reads it through getEncodedName.
        baseFontName = appendStyleSuffix(fontNameStyled);
        addEntry("BaseFont", new PdfName(baseFontName)); //$NON-NLS-1$

        // The body is produced only when the object is written, so it covers every character
        // reserved through hasGlyph up to that point.
        widthsObject = new PdfObject(getDocument(), PdfObject.WriteMode.INDIRECT_FOOT) {
            @Override
            protected void writeBody(MemoryStream ms) {
                ms.write('[');
                if (isStandardEncoding()) {
                    ms.write(getFontProgram()); // use widths of embedded font file
                } else {
                    charWidths.getWidths().writeTo(ms);
                }
                ms.write(']');
            }
        };
        addEntry("Widths", widthsObject); //$NON-NLS-1$

        // Subclass overrides use their own fields here, which is why initialize must run after
        // those fields are set.
        fontDescriptor = createFontDescriptor();
        addEntry("FontDescriptor", fontDescriptor); //$NON-NLS-1$

        // charWidths is created only for non-WinAnsi fonts. For WinAnsi fonts it stays null, and
        // every use of it is guarded by the standard-encoding flag.
        useStandardEncoding = PdfFontMapping.usesWinAnsiEncoding(fontName);
        if (!useStandardEncoding) {

            charWidths = createCharWidths();
            // This exception applies in charset 1 to the plain "Symbol" name or to any styled
            // "Symbol..." name. Those fonts get no Encoding entry at all.
            if (baseFontName.startsWith("Symbol") && getCharset() == 1 //$NON-NLS-1$
                    && (baseFontName.length() == "Symbol".length() || getStyle() != 0)) { //$NON-NLS-1$
                // no Differences encoding for the Symbol font in this charset
            } else {
                encodingObject = new DifferencesEncoding(getDocument(), charWidths);
                addEntry("Encoding", encodingObject); //$NON-NLS-1$
            }
        } else {
            addEntry("Encoding", new PdfName("WinAnsiEncoding")); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Add the style as suffix to the given font name.
     * 
     * @param fontNameStyled
     * @return the font name with the style suffix
     */
    protected String appendStyleSuffix(String fontNameStyled) {
        // Only the two low style bits are used. Higher bits never change the name.
        if ((getStyle() & 3) != 0) {
            fontNameStyled += "," + STYLE_SUFFIXES[getStyle() & 3]; //$NON-NLS-1$
        }
        return fontNameStyled;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.renderer.pdf.model.PdfObject#getType()
     */
    @Override
    public int getType() {
        return type;
    }

    /**
     * Return the widths that are written for the standard encoding
     * 
     * @return a byte array with the widths in PDF 1.3 compatible encoding
     */
    protected abstract byte[] getFontProgram();

    /**
     * Write widths of font encoding to MemoryStream
     *
     * @param ms the MemoryStream
     */
    @Override
    protected void writeExtraEntries(MemoryStream ms) {
        ms.write(FontBytes.getBytes(" /FirstChar ")); //$NON-NLS-1$
        // With WinAnsi, the widths cover codes 32 to 255. Otherwise the range is whatever the
        // subset encoder has reserved at write time.
        if (useStandardEncoding) {
            ms.writeIntAsString(32);
        } else {
            ms.writeIntAsString(charWidths.getMinChar());
        }
        ms.write(FontBytes.getBytes(" /LastChar ")); //$NON-NLS-1$
        if (useStandardEncoding) {
            ms.writeIntAsString(0xFF);
        } else {
            ms.writeIntAsString(charWidths.getMaxChar());
        }
        super.writeExtraEntries(ms);
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.renderer.pdf.model.PdfObject#writeSubtype(com.inet.report.util.MemoryStream)
     */
    @Override
    protected void writeSubtype(MemoryStream ms) {
        ms.write(FontBytes.getBytes("TrueType")); //$NON-NLS-1$
    }

    /**
     * Create the font descriptor. This must be done for every TrueType font
     */
    protected abstract FontDescriptor createFontDescriptor();

    /**
     * Create the character mappings of this font. This must be done for every TrueType font.
     */
    protected abstract FontSubsetEncoder createCharWidths();

    /**
     * @param str
     * @return true: The font has the glyphs of the given String
     */
    @Override
    public boolean hasGlyph(String str) {
        // WinAnsi fonts accept any string. Subset fonts reserve the characters and may refuse
        // them.
        if (isStandardEncoding()) {
            return true;
        }
        return charWidths.reservePendingChars(str);
    }

    /**
     * Get the name of the font. Must be the same name that is used for the {@link #loadFont(String, int)}.
     * 
     * @return the font name
     */
    public String getFontName() {
        return fontName;
    }

    /**
     * Return the name for the font in Pdf.
     * 
     * @return the font name for pdf
     */
    public byte[] getEncodedName() {
        String fontNameStyled = baseFontName;
        if (baseFontName.endsWith("_NOT_EMB_")) { //$NON-NLS-1$
            fontNameStyled = baseFontName.substring(0, baseFontName.length() - "_NOT_EMB_".length()); //$NON-NLS-1$
        }
        MemoryStream ms = new MemoryStream(fontNameStyled.length() + 10);
        PdfNumberWriter.writeName(baseFontName, ms);
        return ms.toByteArray();
    }

    /**
     * Return true if there is a perfekt match between unicode and a font character.
     * 
     * @return true
     */
    public final boolean isStandardEncoding() {
        return useStandardEncoding;
    }

    /**
     * Get the char widths.
     * 
     * @return the {@link FontSubsetEncoder}.
     */
    protected final FontSubsetEncoder getCharWidths() {
        return charWidths;
    }

    /**
     * Write a TrueType char (Win-Ansi encoding)
     *
     * @param text the content text
     * @param ms the MemoryStream
     */
    @Override
    public void writeText(String text, MemoryStream ms) {
        byte[] str;
        if (isStandardEncoding()) {
            try {
                // Text is encoded as Cp1252 for WinAnsi fonts, falling back to the platform
                // default charset. Subset fonts get the encoder's own codes instead.
                str = text.getBytes("Cp1252"); //$NON-NLS-1$
            } catch (UnsupportedEncodingException e) {
                str = text.getBytes();
            }
        } else {
            str = getCharWidths().encode(text);
        }
        PdfNumberWriter.writeString(str, ms);
    }
}
