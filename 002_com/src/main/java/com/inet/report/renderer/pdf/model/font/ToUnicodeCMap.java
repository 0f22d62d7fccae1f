package com.inet.report.renderer.pdf.model.font;

import com.inet.report.BaseUtils;
import com.inet.report.config.font.FontBytes;
import com.inet.report.config.font.FontFace;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfObject;
import com.inet.report.renderer.pdf.model.PdfStream;
import com.inet.report.util.MemoryStream;

/**
 * This CMap is used to map character from the font to UNICODE.<br>
 * The syntax of an CMap is defined in the CMap file specification in the Adobe Technical Notes.
 * The mapping table must follow the following rules (see 3.5.2):
 * 8. All mappings in a single bfrange operator should be of the same form. If the
 * ranges have the form
 * [<aaaa> <bbbb> <dddd>]
 * then the following constraints hold:
 * 1. <dddd> must be scalar.
 * 2. <aaaa> and <bbbb> must be either both scalar or both range bound.
 * 3. If <aaaa> and <bbbb> are scalar, the range from <aaaa> to <bbbb> is as for
 * bfchar.
 * 4. If <aaaa> and <bbbb> are range-bound, the range from <aaaa> + N to <bbbb> +
 * N is mapped to successive Unicode values from <dddd> upward for 0 <= N <= <bbbb> -
 * <aaaa>.
 * 9. The total characters mapped by a bfrange operator must not exceed the 100-entry
 * limit established by implementation limit 20.
 */
public class ToUnicodeCMap extends PdfStream {

    private FontFace charSource;

    /**
     * @param pdf the document
     * @param charsUsed the source of the used characters
     */
    public ToUnicodeCMap(PdfDocument pdf, FontFace charsUsed) {
        super(pdf, PdfObject.WriteMode.INDIRECT_FOOT);
        this.charSource = charsUsed;
    }

    @Override
    protected byte[] getData() {
        // The limit for bfrange is 100 range mappings per operator.

        char[] chars = charSource.getCharsUsed();
        // Without a used-character table there is nothing to map, so no stream data is produced
        // and a warning is logged.
        if (chars == null) {
            if (BaseUtils.isWarnEnabled()) {
                BaseUtils.warning("charsUsed=null"); //$NON-NLS-1$
            }
            return null;
        }

        MemoryStream ms = new MemoryStream();

        // CMap contains three parts. A header, a codespace range, and the mapping.

        byte[] header = FontBytes.getBytes("/CIDInit /ProcSet findresource begin\n" + //$NON-NLS-1$
                "12 dict begin\n" + //$NON-NLS-1$
                "begincmap\n" + //$NON-NLS-1$
                "/CIDSystemInfo\n" + //$NON-NLS-1$
                "<< /Registry (Adobe)\n" + //$NON-NLS-1$
                "/Ordering (UCS)\n" + //$NON-NLS-1$
                "/Supplement 0\n" + //$NON-NLS-1$
                ">> def\n" + //$NON-NLS-1$
                "/CMapName /Adobe-Identity-UCS def\n" + //$NON-NLS-1$
                "/CMapType 2 def\n" + //$NON-NLS-1$
                "1 begincodespacerange\n"); //$NON-NLS-1$
        ms.write(header);

        // codespace range
        int min = 0;
        // Index 0xFFFF marks a glyph index with no character. The codespace runs from the first to
        // the last used index. For example, {FFFF, FFFF, 'A', 'B', FFFF} gives <0002><0003>.
        while (min < chars.length && chars[min] == 0xFFFF) {
            min++;
        }
        // If every entry is unused, both bounds fall back to 0, giving the codespace <0000><0000>.
        if (min == chars.length) {
            min = 0;
        }
        String minVal = hexCode(min);
        int max = chars.length - 1;
        while (max >= 0 && chars[max] == 0xFFFF) {
            max--;
        }
        if (max == -1) {
            max = 0;
        }
        String maxVal = hexCode(max);
        ms.write(FontBytes.getBytes(minVal + maxVal + "\nendcodespacerange\n")); //$NON-NLS-1$

        MemoryStream range = new MemoryStream();

        int count = 0;
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == 0xFFFF) {
                continue;
            }
            // The block is flushed before the 101st entry is added. Each block is written as "N
            // beginbfrange", its entries, then "endbfrange", so N must be counted before the
            // entries are copied.
            if (count == 100) {
                // 100 mappings is the limit for one command
                range.write(FontBytes.getBytes("endbfrange\n")); //$NON-NLS-1$
                ms.writeIntAsString(count);
                ms.write(FontBytes.getBytes(" beginbfrange\n")); //$NON-NLS-1$
                range.writeTo(ms);
                range.setLength(0);
                count = 0;
            }
            // Each used index becomes a one-code range mapped to its character. For example, index
            // 3 holding 'A' gives <0003><0003><0041>.
            String glyph = hexCode(i);
            String unicode = hexCode(chars[i]);
            range.write(FontBytes.getBytes(glyph));
            range.write(FontBytes.getBytes(glyph));
            range.write(FontBytes.getBytes(unicode));
            count++;
        }

        // The last, partial block is written here. If no index is used, no bfrange block is
        // written at all.
        if (count > 0) {
            // add the rest
            ms.writeIntAsString(count);
            ms.write(FontBytes.getBytes(" beginbfrange\n")); //$NON-NLS-1$
            range.writeTo(ms);
            ms.write(FontBytes.getBytes("\nendbfrange\n")); //$NON-NLS-1$
        }
        // A failure when closing the buffer is ignored, because its content has already been
        // copied into the result.
        try {
            range.close();
        } catch (Throwable e) {
        }

        byte[] eof = FontBytes.getBytes("endcmap\n" + //$NON-NLS-1$
                "CMapName currentdict /CMap defineresource pop\n" + //$NON-NLS-1$
                "end end\n" //$NON-NLS-1$
        );
        ms.write(eof);
        return ms.toByteArray();
    }

    /**
     * Create a hex value of the given code. Charcode number 0, 1, 2, 16 is converted to <0000> <0001> <0002> and <0010>
     * 
     * @param code an integer value
     * @return the given code as hex value. e.g <0000>
     */
    private static String hexCode(int code) {
        // Negative codes are written as <0000> rather than producing a malformed token.
        if (code < 0) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("pdf hex number is negative"); //$NON-NLS-1$
            }
            return "<0000>"; //$NON-NLS-1$
        }
        String number = Integer.toHexString(code);
        // The code is padded to four hex digits for values up to 0xFFFF. For example, 16 gives
        // "10", then "<00" + "10" + ">" = <0010>.
        return "<0000".substring(0, 5 - number.length()) + number + '>'; //$NON-NLS-1$
    }

    @Override
    protected boolean isIndirectStream() {
        return true;
    }

}
