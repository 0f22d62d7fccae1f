/*
 * Describes a Type 1 font by its base font name, writing the BaseFont entry and, where allowed, an
 * Encoding entry into the font dictionary. The constructor fixes the encoding once: a font whose
 * base font and name are both "Symbol" gets SymbolEncoding for charset 1 and none for other
 * charsets. Every other font keeps the encoding it was given. Dictionary writing and text encoding
 * both consult that encoding and the family index that PdfFontMapping returns for the base font.
 * Family index 3 counts as the symbol family. hasGlyph accepts every string, so no characters are
 * reserved for this font.
 */
package com.inet.report.renderer.pdf.model.font;

import com.inet.report.config.font.FontBytes;
import com.inet.report.layout.ReportFont;
import com.inet.report.layout.SymbolCharEncoder;
import com.inet.report.renderer.RendererFactory;
import com.inet.report.renderer.pdf.font.PdfFontMapping;
import com.inet.report.renderer.pdf.model.FontResource;
import com.inet.report.renderer.pdf.model.PdfConstants;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.writers.PdfNumberWriter;
import com.inet.report.util.MemoryStream;

/**
 * Pdf Font type 1 "Adobe Font Metric" font (see "PDF Reference", chapter 5.5.1 "Type 1 Fonts")
 */
public class Type1Font extends FontResource {

    private String baseFontName;

    private String encoding;

    /**
     * @param pdf
     * @param charset
     * @param style
     * @param baseFont
     * @param encoding
     * @param fontname
     */
    public Type1Font(PdfDocument pdf, long charset, int style, String baseFont, String encoding, String fontname) {
        super(pdf, charset, style, fontname);
        this.baseFontName = baseFont;
        // Case is ignored here. Example: base "symbol", name "Symbol", charset 1 gives
        // "SymbolEncoding", and charset 0 gives null.
        if ("Symbol".equalsIgnoreCase(baseFont) && "Symbol".equalsIgnoreCase(fontname)) { //$NON-NLS-1$ //$NON-NLS-2$
            if (charset == 1) {
                this.encoding = "SymbolEncoding"; //$NON-NLS-1$
            } else {
                this.encoding = null;
            }
        } else {
            this.encoding = encoding;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.renderer.pdf.model.FontResource#writeExtraEntries(com.inet.report.util.MemoryStream)
     */
    @Override
    protected void writeExtraEntries(MemoryStream ms) {
        super.writeExtraEntries(ms);
        ms.write(PdfConstants.baseFontBytes);
        ms.write(FontBytes.getBytes(baseFontName));
        // Nothing is written when the encoding is null or the base font maps to family 3. Example:
        // "WinAnsiEncoding" with family 0 is written right after the BaseFont name.
        if (encoding != null && !isSymbolCharset()) {
            ms.write(PdfConstants.encodingBytes);
            ms.write(FontBytes.getBytes(encoding));
        }
    }

    @Override
    protected void writeSubtype(MemoryStream ms) {
        ms.write(FontBytes.getBytes("Type1")); //$NON-NLS-1$
    }

    @Override
    public int getType() {
        return 1;
    }

    /**
     * @param name The font name
     * @param size
     * @return the font to use
     * @see com.inet.report.renderer.pdf.model.FontResource#loadFont(java.lang.String, int)
     */
    @Override
    public ReportFont loadFont(String name, int size) {
        // The family index comes from the requested name and this font's charset, not from the
        // base font name.
        return RendererFactory.getInstance().getEngine().findType1Font(PdfFontMapping.getFontFamily(name, getCharset()), name, getStyle(), size, getCharset());
    }

    public String getBaseFont() {
        return baseFontName;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.renderer.pdf.model.FontResource#hasGlyph(java.lang.String)
     */
    @Override
    public boolean hasGlyph(String str) {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.renderer.pdf.model.FontResource#writeText(java.lang.String,
     * com.inet.report.util.MemoryStream)
     */
    @Override
    public void writeText(String text, MemoryStream ms) {
        byte[] str = null;
        if (usesSymbolEncoding()) {
            // The flag is true unless the encoding is exactly "SymbolEncoding". So a Symbol font
            // with charset 1 passes false.
            str = SymbolCharEncoder.encode(text, !"SymbolEncoding".equals(encoding)); //$NON-NLS-1$
        } else {
            // Text is normalized first, then written as Cp1252 bytes. If that fails, the platform
            // default charset is used.
            text = PdfFontMapping.normalizeText(text);
            try {
                str = text.getBytes("Cp1252"); //$NON-NLS-1$
            } catch (Exception e) {
                str = text.getBytes();
            }
        }
        PdfNumberWriter.writeString(str, ms);
    }

    private boolean usesSymbolEncoding() {
        // && binds before ||, so this is charset 4, or charset 2 with family 3, or a base font
        // exactly "Symbol". That last test is case-sensitive, unlike the constructor's. Example:
        // charset 2, family 0, "Helvetica" yields false.
        return getCharset() == 4 || getCharset() == 2 && isSymbolCharset() || baseFontName.equals("Symbol"); //$NON-NLS-1$
    }

    private boolean isSymbolCharset() {
        return PdfFontMapping.getFontFamily(baseFontName, getCharset()) == 3;
    }

}
