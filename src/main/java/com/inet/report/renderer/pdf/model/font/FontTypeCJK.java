/*
 * Writes a Type0 composite font for Asian text that refers to one FontTypeCJKCID descendant. Both
 * use a CJKFontInfo chosen by the configured Asian encoding code page. That info supplies the
 * /Encoding CMap name, the BaseFont name and the metrics for layouts. Text is written as a hex
 * string with two bytes for each char.
 */
package com.inet.report.renderer.pdf.model.font;

import com.inet.report.layout.FontLayout;
import com.inet.report.renderer.pdf.font.CJKFontInfo;
import com.inet.report.renderer.pdf.font.CJKFontLayout;
import com.inet.report.renderer.pdf.model.PDFContext;
import com.inet.report.renderer.pdf.model.PDFFont;
import com.inet.report.util.MemoryStream;

import javax.annotation.Nonnull;

public class FontTypeCJK extends PDFFont {
    private FontTypeCJKCID cidFont;
    private CJKFontInfo fontInfo;

    public FontTypeCJK(PDFContext context, long codepage, int fontStyle, String fontName) {
        super(context, codepage, fontStyle, fontName);
        // The font info depends on the context configuration, not on fontName or codepage.
        fontInfo = CJKFontInfo.get(getContext().getConfig().getAsianEncodingCodePage());
        // The descendant receives this font's char range and style, together with the shared font
        // info.
        cidFont = new FontTypeCJKCID(getContext(), getCharRange(), getStyle(), fontName, fontInfo);
    }

    @Override
    public boolean canWriteMoreCharacters(String text) {
        return true;
    }

    @Override
    protected void writeInternal0(MemoryStream out) {
        super.writeInternal0(out);
        out.writeASCII("/DescendantFonts [");
        // The descendant appears as a reference inside a one-element array.
        cidFont.writeReference(out);
        out.writeASCII(" ]\n");
        out.writeASCII("/Encoding /");
        out.writeASCII(fontInfo.getEncoding());
        out.writeByte('\n');
        out.writeASCII("/BaseFont /");
        out.writeASCII(fontInfo.getName());
        out.writeByte('\n');
    }

    @Override
    protected void writeType(@Nonnull MemoryStream out) {
        out.writeASCII("Type0");
    }

    @Override
    public int getType() {
        return 5;
    }

    @Override
    public FontLayout getFontLayout(String fontName, int fontStyle) {
        // The mask 0x3 keeps only the two lowest style bits.
        return new CJKFontLayout(fontInfo, fontName, getStyle() & 0x3, fontStyle);
    }

    @Override
    public void writeTextEncoded(String text, MemoryStream out) {
        out.write('<');
        for (int i = 0; i < text.length(); i++) {

            // Tabs become spaces, and CR and LF are dropped, because every remaining char becomes
            // one two-byte code.
            char next = text.charAt(i);
            if (next == '\t') {
                next = ' ';
            } else if (next == '\n' || next == '\r') {
                continue;
            }
            // High byte first, then low byte: for example, 'A' (0x0041) is written as 0041. A
            // surrogate pair is written as two separate units.
            out.writeByteAsHexString((byte)(next >> 8));
            out.writeByteAsHexString((byte)(next & 0xFF));
        }
        out.write('>');
    }

    @Override
    public boolean isEmulatedBold() {
        // Bold is not emulated; the descendant appends ",Bold" to its BaseFont instead. Italic
        // counts as emulated when style bit 2 is set.
        return false;
    }

    @Override
    public boolean isEmulatedItalic() {
        return (getStyle() & 2) != 0;
    }

}
