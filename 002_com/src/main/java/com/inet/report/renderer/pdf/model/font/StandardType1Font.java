package com.inet.report.renderer.pdf.model.font;

import com.inet.report.config.font.FontBytes;
import com.inet.report.layout.ReportFont;
import com.inet.report.layout.ToUnicodeCMapWriter;
import com.inet.report.renderer.pdf.font.PdfFontMapping;
import com.inet.report.renderer.pdf.model.FontResource;
import com.inet.report.renderer.pdf.model.PdfConstants;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfObject;
import com.inet.report.renderer.pdf.writers.PdfNumberWriter;
import com.inet.report.util.MemoryStream;

/**
 * Type 1 fonts which are bundled in all Acrobat Reader software (see "PDF Reference", chapter 5.5.1 "Type 1 Fonts")
 * 
 * <pre>
 * <B>PDF Object</B> ::= /FontDescriptor | /Difference Encoding
 * ::= <table cellpadding=\"2\" cellspacing=\"0\" border=\"1\">
 * <tbody>
 * <tr>
 * <td bgcolor=\"#ccffcc\" valign=\"top\" required align=\"center\"><span class=\"return\"><B>Required</span></td>
 * <td required bgcolor=\"#ccffcc\" valign=\"top\"><span class=\"name\"><B>/Type</span></td>
 * <td required bgcolor=\"#ccffcc\" valign=\"top\"><span class=\"regular\">Class: Font</td>
 * </tr>
 * <tr>
 * <td required bgcolor=\"#ccffcc\" valign=\"top\"><span class=\"name\"><B>/Subtype</span></td>
 * <td required bgcolor=\"#ccffcc\" valign=\"top\"><span class=\"regular\">/Font</td>
 * </tr>
 * <tr>
 * <td required bgcolor=\"#ccffcc\" valign=\"top\"><span class=\"name\"><B>/BaseFont</span></td>
 * <td required bgcolor=\"#ccffcc\" valign=\"top\"><span class=\"regular\"><span class=\"name\">name</span>: Type 1 fontname</td>
 * </tr>
 * <tr>
 * <td optional valign=\"top\"><span class=\"name\"><B>/Encoding</span></td>
 * <td optional valign=\"top\"><span class=\"regular\">Glyph encoding reference</td>
 * </tr>
 * </tbody>
 * </table>
 * </pre>
 * <B>PDF Object</B>::=/FontDescriptor|/Difference Encoding
 * ::= <table cellpadding=\"2\" cellspacing=\"0\" border=\"1\">
 * <tbody>
 * <tr>
 * <td bgcolor=\"#ccffcc\" valign=\"top\" align=\"center\"><span class=\"return\"><B>Required</span></td>
 * <td bgcolor=\"#ccffcc\" valign=\"top\"><span class=\"name\"><B>/Type</span></td>
 * <td bgcolor=\"#ccffcc\" valign=\"top\"><span class=\"regular\">Class: Font</td>
 * </tr>
 * <tr>
 * <td bgcolor=\"#ccffcc\" valign=\"top\"><span class=\"name\"><B>/Subtype</span></td>
 * <td bgcolor=\"#ccffcc\" valign=\"top\"><span class=\"regular\">/Font</td>
 * </tr>
 * <tr>
 * <td bgcolor=\"#ccffcc\" valign=\"top\"><span class=\"name\"><B>/BaseFont</span></td>
 * <td bgcolor=\"#ccffcc\" valign=\"top\"><span class=\"regular\"><span class=\"name\">name</span>: Type 1 fontname</td>
 * </tr>
 * <tr>
 * <td valign=\"top\"><span class=\"name\"><B>/Encoding</span></td>
 * <td valign=\"top\"><span class=\"regular\">Glyph encoding reference</td>
 * </tr>
 * </tbody>
 * </table>
 */
public class StandardType1Font extends FontResource {

    /**
     * All font names ordered by family and style
     */
    private static String[][] FAMILY_NAMES = {
            { "MinionPro-Regular", "MinionPro-Bold", "MinionPro-It", "MinionPro-BoldIt" }, //$NON-NLS-2$ //$NON-NLS-1$
            { "MyriadPro-Regular", "MyriadPro-Bold", "MyriadPro-It", "MyriadPro-BoldIt" }, //$NON-NLS-1$ //$NON-NLS-2$
            { "CourierStd", "CourierStd-Bold", "CourierStd-Oblique", "CourierStd-BoldOblique" } //$NON-NLS-1$ //$NON-NLS-2$
    };

    /**
     * Information of font
     */
    private FontDescriptor fontDescriptor;

    /**
     * Font-Information about encoding
     */
    private DifferencesEncoding encodingObject;

    /**
     * Widths of font subset
     */
    private PdfObject widthsObject;

    /**
     * Stream mapping to Unicode
     */
    private ToUnicodeStream toUnicodeObject;

    /**
     * The encoded base font name
     */
    private byte[] fontProgram;

    /**
     * mapping of chars to code
     */
    private ToUnicodeCMapWriter metrics;

    /**
     * This is the row index into FAMILY_NAMES. It must be 0 to 2; only the bold and italic
     * bits of the style select the column.
     */
    private int familyIndex;

    /**
     * Constructor of StandardType1Font
     * 
     * @param pdf the document
     * @param charset the charset
     * @param style the font style (italic, bold, ...)
     * @param fontname the name of the font
     * @param subFont an integer value to distinguish the sub-font
     */
    public StandardType1Font(PdfDocument pdf, long charset, int style, String fontname, int subFont) {
        super(pdf, charset, style, fontname);
        this.familyIndex = PdfFontMapping.getFontFamily(fontname, charset);
        // Only the bold and italic bits of the style are used as the column index.
        String baseFontName = FAMILY_NAMES[familyIndex][style & 3];

        // This single object backs the descriptor, the Differences encoding, the widths, ToUnicode
        // and writeText. All of them see the same set of reserved characters.
        metrics = new ToUnicodeCMapWriter(fontname, style, familyIndex);

        // The name is encoded once and reused for both BaseFont and the descriptor.
        MemoryStream ms = new MemoryStream(baseFontName.length() + 10);
        PdfNumberWriter.writeName(baseFontName, ms);
        fontProgram = ms.toByteArray();
        fontDescriptor = new FontDescriptor(pdf, fontProgram, metrics.getSubFont(subFont));
        addEntry("FontDescriptor", fontDescriptor); //$NON-NLS-1$
        encodingObject = new DifferencesEncoding(pdf, metrics);
        addEntry("Encoding", encodingObject); //$NON-NLS-1$

        // The widths are generated only when written, so they include characters reserved after
        // construction.
        widthsObject = new PdfObject(pdf, PdfObject.WriteMode.INDIRECT_FOOT) {
            @Override
            protected void writeBody(MemoryStream ms2) {
                ms2.write('[');
                metrics.writeWidths().writeTo(ms2);
                ms2.write(']');
            }
        };
        addEntry("Widths", widthsObject); //$NON-NLS-1$
        toUnicodeObject = new ToUnicodeStream(pdf, metrics);
        addEntry("ToUnicode", toUnicodeObject); //$NON-NLS-1$
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.renderer.pdf.model.FontResource#hasGlyph(java.lang.String)
     */
    @Override
    public boolean hasGlyph(String str) {
        // Characters are reserved in the shared metrics. A false result means this string cannot
        // be added to the font.
        return metrics.reserveChars(str);
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.renderer.pdf.model.FontResource#getType()
     */
    @Override
    public int getType() {
        return 3;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.renderer.pdf.model.PdfObject#writeSubtype(com.inet.report.util.MemoryStream)
     */
    @Override
    protected void writeSubtype(MemoryStream ms) {
        ms.write(FontBytes.getBytes("Type1")); //$NON-NLS-1$
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.renderer.pdf.model.FontResource#loadFont(java.lang.String, int)
     */
    @Override
    public ReportFont loadFont(String fontname, int sub) {
        // The second argument is a sub-font index, not a size, and the name is ignored.
        return metrics.getSubFont(sub);
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.renderer.pdf.model.FontResource#writeText(java.lang.String,
     * com.inet.report.util.MemoryStream)
     */
    @Override
    public void writeText(String text, MemoryStream ms) {
        PdfNumberWriter.writeString(metrics.encode(text), ms);
    }

    /**
     * Write FirstChar [char id], LastChar [char id]
     */
    @Override
    protected void writeExtraEntries(MemoryStream ms) {
        super.writeExtraEntries(ms);
        ms.write(PdfConstants.baseFontBytes);
        ms.write(fontProgram);
        ms.write(FontBytes.getBytes(" \n/FirstChar ")); //$NON-NLS-1$
        // FirstChar and LastChar are read at write time, so they match the widths array.
        ms.writeIntAsString(metrics.getMinChar());
        ms.write(FontBytes.getBytes(" /LastChar ")); //$NON-NLS-1$
        ms.writeIntAsString(metrics.getMaxChar());
    }

    /**
     * @return family
     */
    public int getFamilyIndex() {
        return familyIndex;
    }
}
