package com.inet.report.renderer.pdf.model.font;

import com.inet.report.layout.ReportFont;
import com.inet.report.renderer.pdf.font.CidFontInfo;
import com.inet.report.renderer.pdf.font.CidReportFont;
import com.inet.report.renderer.pdf.model.FontResource;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.util.MemoryStream;

import javax.annotation.Nonnull;

/**
 * Pdf Type0 Interface For each CJK language
 *
 */
public class Type0Font2 extends FontResource {

    private CidFontInfo cidFontInfo;

    /**
     * Information of CIDSystemInfo and Widths
     */
    private CidFontDescendant descendantFont;

    /**
     * Constructor
     *
     * @param pdf The PDF document
     * @param charset The charset
     * @param style The font style
     * @param font the font name
     */
    public Type0Font2(PdfDocument pdf, long charset, int style, String font) {
        super(pdf, charset, style, font);
        // The CID font is chosen by the document locale, not by the font name or the charset.
        cidFontInfo = CidFontInfo.forLocale(getDocument().getSettings().getLocale());
        // The single descendant is created once and referenced from DescendantFonts.
        descendantFont = new CidFontDescendant(getDocument(), getCharset(), getStyle(), font, cidFontInfo);
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.renderer.pdf.model.FontResource#hasGlyph(java.lang.String)
     */
    @Override
    public boolean hasGlyph(String str) {
        // always true for this font type
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.renderer.pdf.model.PdfObject#writeExtraEntries(com.inet.report.util.MemoryStream)
     */
    @Override
    protected void writeExtraEntries(MemoryStream ms) {
        super.writeExtraEntries(ms);

        ms.writeASCII("/DescendantFonts ["); //$NON-NLS-1$
        descendantFont.writeReference(ms);
        ms.writeASCII(" ]\n");
        ms.writeASCII("/Encoding /"); //$NON-NLS-1$
        ms.writeASCII(cidFontInfo.getEncoding());

        ms.writeByte('\n');
        ms.writeASCII("/BaseFont /"); //$NON-NLS-1$
        ms.writeASCII(cidFontInfo.getName());
        ms.writeByte('\n');
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.renderer.pdf.model.PdfObject#writeSubtype(com.inet.report.util.MemoryStream)
     */
    @Override
    protected void writeSubtype(@Nonnull MemoryStream ms) {
        ms.writeASCII("Type0"); //$NON-NLS-1$
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.renderer.pdf.model.PdfObject#getType()
     */
    @Override
    public int getType() {
        return 5;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.renderer.pdf.model.FontResource#loadFont(java.lang.String, int)
     */
    @Override
    public ReportFont loadFont(String name, int size) {
        // Only the two low style bits are passed on.
        return new CidReportFont(cidFontInfo, name, getStyle() & 3, size);
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.renderer.pdf.model.FontResource#writeText(java.lang.String,
     * com.inet.report.util.MemoryStream)
     */
    @Override
    public void writeText(String text, MemoryStream ms) {
        ms.write('<');
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Tabs are written as spaces, and CR and LF are dropped.
            if(ch == '\t')
            {
                ch = ' ';
            }else if(ch == '\n' || ch == '\r')
            {
                continue;
            }
            // Each char is written as two bytes, high byte first. For example, 'A' becomes 0041.
            // Surrogate pairs are written as two separate code units.
            ms.writeByteAsHexString((byte) (ch >> 8));
            ms.writeByteAsHexString((byte) (ch & 0xFF));
        }
        ms.write('>');
    }

    /**
     * @return false; The text is not vertical
     */
    @Override
    public boolean isVertical() {
        return false;
    }

    /**
     * Return true if italic is defined. This is used for rotated text, to know which way should be used to rotate.
     * 
     * @return true: Is italic
     */
    @Override
    public boolean isItalic() {
        // Bit 2 is the italic flag, the same bit that selects "Italic" in the TrueType suffixes.
        return (getStyle() & 2) != 0;
    }

}
