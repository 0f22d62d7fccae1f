package com.inet.report.renderer.pdf.model.font;

import com.inet.report.config.font.FontBytes;
import com.inet.report.layout.ReportFont;
import com.inet.report.renderer.pdf.PdfName;
import com.inet.report.renderer.pdf.font.CidFontInfo;
import com.inet.report.renderer.pdf.model.FontResource;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.util.MemoryStream;

import javax.annotation.Nonnull;

/**
 * Information about the Unicode Table and width
 * 
 * <B>Syntax.</B>:
 * 
 * <B>String</B> ::= <table cellpadding=\"2\" cellspacing=\"0\" border=\"1\">
 * <tbody>
 * <tr>
 * <td bgcolor=\"#ccffcc\" valign=\"top\" required align=\"center\"><span class=\"return\"><B>Required</td>
 * <td required bgcolor=\"#ccffcc\" valign=\"top\"><span class=\"name\">/Type</td>
 * <td required bgcolor=\"#ccffcc\" valign=\"top\"><span class=\"regular\">Class: Font</td>
 * </tr>
 * <tr>
 * <td required bgcolor=\"#ccffcc\" valign=\"top\"><span class=\"name\">/Subtype</td>
 * <td required bgcolor=\"#ccffcc\" valign=\"top\"><span class=\"regular\">Type 0CIDFontType0</td>
 * </tr>
 * <tr>
 * <td required bgcolor=\"#ccffcc\" valign=\"top\"><span class=\"name\">/BaseFont</td>
 * <td required bgcolor=\"#ccffcc\" valign=\"top\"><span class=\"regular\">CCIDfontname orfontname + \",\"
 * +suffix</td>
 * </tr>
 * <tr>
 * <td required bgcolor=\"#ccffcc\" valign=\"top\"><span class=\"name\">/CIDSystemInfo</td>
 * <td required bgcolor=\"#ccffcc\" valign=\"top\"><span class=\"regular\">dictionaryCIDSystemInfo
 * dictionary</td>
 * </tr>
 * <tr>
 * <td required bgcolor=\"#ccffcc\" valign=\"top\"><span class=\"name\">/FontDescriptor</td>
 * <td required bgcolor=\"#ccffcc\" valign=\"top\"><span class=\"regular\">dictionaryFont descriptor
 * </td>
 * </tr>
 * <tr>
 * <td optional valign=\"top\"><span class=\"name\">/DW</td>
 * <td optional valign=\"top\"><span class=\"regular\">int</td>
 * </tr>
 * <tr>
 * <td optional valign=\"top\"><span class=\"name\">/W</td>
 * <td optional valign=\"top\"><span class=\"regular\">array</td>
 * </tr>
 * <tr>
 * <td optional valign=\"top\"><span class=\"name\">/DW2</td>
 * <td optional valign=\"top\"><span class=\"regular\">array</td>
 * </tr>
 * <tr>
 * <td optional valign=\"top\"><span class=\"name\">/W2</td>
 * <td optional valign=\"top\"><span class=\"regular\">array</td>
 * </tr>
 * </tbody>
 * </table>
 *
 * <a id= 5.6.2> <b><font size=\"-1\" color=\"#990000\">5.6.2</a> CIDFontType0</font>
 *
 * <p>
 * A CIDFontType0 font program is a CID-keyed font whose glyph descriptions are based on Adobe Type 1 font technology.
 * The CFF “DictData” operator for registering a CIDFontType0 font program is ROS instead of CIDSystemInfo, and all
 * other CID-keyed font restrictions apply, including the exclusion of the “flex” and “hint replacement” operators.
 * </p>
 * 
 * <p>
 * <a id= Table 5.19CIDFontType0 font dictionary entries></a>
 * </p>
 * <table cellpadding=\"2\" cellspacing=\"0\" border=\"1\">
 * <tbody>
 * <tr>
 * <td bgcolor=\"#ccffcc\" valign=\"top\" required align=\"center\"><span class=\"return\"><B>Required</span></td>
 * <td required bgcolor=\"#ccffcc\" valign=\"top\"><span class=\"name\"><B>/Type </span></td>
 * <td required bgcolor=\"#ccffcc\" valign=\"top\"><span class=\"regular\">(Required)</span></td>
 * <td required bgcolor=\"#ccffcc\" valign=\"top\"><span class=\"regular\">The type of PDF object that
 * this dictionary describes; must be Font for a CIDFont.</td>
 * </tr>
 * <tr>
 * <td required bgcolor=\"#ccffcc\" valign=\"top\"><span class=\"name\"><B>/Subtype</span></td>
 * <td required bgcolor=\"#ccffcc\" valign=\"top\"><span class=\"regular\">(Required)</span></td>
 * <td required bgcolor=\"#ccffcc\" valign=\"top\"><span class=\"regular\">The type of CIDFont; must
 * be CIDFontType0 for a Type 0 CID font.</td>
 * </tr>
 * <tr>
 * <td required bgcolor=\"#ccffcc\" valign=\"top\"><span class=\"name\"><B>/BaseFont</span></td>
 * <td required bgcolor=\"#ccffcc\" valign=\"top\"><span class=\"regular\">(Required)</span></td>
 * <td required bgcolor=\"#ccffcc\" valign=\"top\"><span class=\"regular\">The PostScript name of the
 * CIDFont. For Type 0 CID fonts, this is usually the value of the CIDFontName entry in the CFF font
 * program, but it can be different.</td>
 * </tr>
 * <tr>
 * <td required bgcolor=\"#ccffcc\" valign=\"top\"><span class=\"name\"><B>/CIDSystemInfo</span></td>
 * <td required bgcolor=\"#ccffcc\" valign=\"top\"><span class=\"regular\">(Required)</span></td>
 * <td required bgcolor=\"#ccffcc\" valign=\"top\"><span class=\"regular\">A dictionary containing
 * entries that define the character collection of the CIDFont. See below.</td>
 * </tr>
 * <tr>
 * <td required bgcolor=\"#ccffcc\" valign=\"top\"><span class=\"name\"><B>/FontDescriptor</span></td>
 * <td required bgcolor=\"#ccffcc\" valign=\"top\"><span class=\"regular\">(Required)</span></td>
 * <td required bgcolor=\"#ccffcc\" valign=\"top\"><span class=\"regular\">A font descriptor describing
 * the CIDFont’s default metrics other than its glyph widths (see Section 5.7.1, “Font Descriptors”)</td>
 * </tr>
 * <tr>
 * <td optional valign=\"top\"><span class=\"name\"><B>/DW</span></td>
 * <td optional valign=\"top\"><span class=\"regular\">(Optional)</span></td>
 * <td optional valign=\"top\"><span class=\"regular\">The default width for glyphs in the CIDFont
 * (see below 9.7.4.3,"Glyph Metrics in CIDFonts." Default value is 1000. horizontal writing mode.)</td>
 * </tr>
 * <tr>
 * <td optional valign=\"top\"><span class=\"name\"><B>/W</span></td>
 * <td optional valign=\"top\"><span class=\"regular\">(Optional)</span></td>
 * <td optional valign=\"top\"><span class=\"regular\">A description of the widths for the glyphs in the
 * CIDFont. The array’s elements have this format:c[Wc]orc[Wc _ 1cfWcg]See below, "Glyph Metrics in
 * CIDFonts," for a description of this entry.</td>
 * </tr>
 * <tr>
 * <td optional valign=\"top\"><span class=\"name\"><B>/DW2</span></td>
 * <td optional valign=\"top\"><span class=\"regular\">(Optional)</span></td>
 * <td optional valign=\"top\"><span class=\"regular\">An array of two numbers specifying the default
 * metrics for vertical writing (see below 9.7.4.3,"Glyph Metrics in CIDFonts"). Default value:
 * [880 _ 1000]. vertical writing mode.)</td>
 * </tr>
 * <tr>
 * <td optional valign=\"top\"><span class=\"name\"><B>/W2</span></td>
 * <td optional valign=\"top\"><span class=\"regular\">(Optional)</span></td>
 * <td optional valign=\"top\"><span class=\"regular\">A description of the metrics for vertical writing
 * for the glyphs in the CIDFont (see below, 9.7.4.3,"Glyph Metrics in CIDFonts").
 * </td>
 * </tr>
 * </tbody>
 * </table>
 * <p>
 *
 */
public class CidFontDescendant extends FontResource {

    private FontDescriptor fontDescriptor;

    private CidFontInfo cidInfo;

    /**
     * @param pdf The PDF document
     * @param charset The charset
     * @param style The font style
     * @param font the font name
     * @param cidInfo the CID font information
     */
    CidFontDescendant(PdfDocument pdf, long charset, int style, String font, CidFontInfo cidInfo) {
        // This is package-private and is only built as the descendant of a Type0 font, which
        // writes the text.
        super(pdf, charset, style, font);
        this.cidInfo = cidInfo;
        // The descriptor is keyed by the CID font name bytes from the locale info.
        fontDescriptor = new FontDescriptor(getDocument(), FontBytes.getBytes(cidInfo.getName()), cidInfo);
        addEntry("FontDescriptor", fontDescriptor); //$NON-NLS-1$
        // Only the bold bit is reflected in the name, and italic adds nothing. For example, name
        // "X" with style 3 becomes "X,Bold".
        addEntry("BaseFont", new PdfName(cidInfo.getName() + ((getStyle() & 1) != 0 ? ",Bold" : ""))); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * @param str
     * @return true: has Glyph
     */
    @Override
    public boolean hasGlyph(String str) {
        // The parent font accepts every string, so the descendant does as well.
        return true;
    }

    /**
     * @param name
     * @param size
     * @return null
     */
    @Override
    public ReportFont loadFont(@Nonnull String name, int size) {
        // No metrics object is available from the descendant, so callers must use the parent
        // font's loadFont.
        return null;
    }

    /**
     * @return the font type
     */
    @Override
    public int getType() {
        // This returns the same type code as the parent Type0 font.
        return 5;
    }

    /**
     * Write the text - no text is written in referenced descendants
     */
    @Override
    public void writeText(String text, MemoryStream ms) {        
       
    }

    @Override
    protected void writeSubtype(@Nonnull MemoryStream ms) {
        ms.writeASCII("CIDFontType0"); //$NON-NLS-1$
    }

    @Override
    protected void writeExtraEntries(MemoryStream ms) {
        super.writeExtraEntries(ms);

        ms.writeASCII(" /W "); //$NON-NLS-1$
        // The widths string is written verbatim, so it must already be a valid PDF /W array.
        ms.writeASCII(cidInfo.getWidths());

        // Glyphs missing from /W default to width 1000. The Registry is always Adobe, and the
        // ordering is written unescaped inside a literal string.
        ms.writeASCII(" /DW 1000 /CIDSystemInfo << /Registry  (Adobe) /Ordering  ("); //$NON-NLS-1$
        ms.writeASCII(cidInfo.getOrdering());
        ms.writeASCII( ") /Supplement "); //$NON-NLS-1$
        ms.writeIntAsString(cidInfo.getSupplement());
        ms.writeASCII(" >> "); //$NON-NLS-1$
    }

}
