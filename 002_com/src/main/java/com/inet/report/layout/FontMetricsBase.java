/*
 * Derives a font's ascent, descent and leading in steps of 15 from four design values and the font
 * size, computing them lazily once per instance and caching them. equals adds a font key to the
 * base comparison, and two static helpers map Unicode characters to Windows-1252 bytes and font
 * names to one of four family numbers.
 */
package com.inet.report.layout;

import com.inet.report.BaseUtils;
import com.inet.report.config.font.FontBytes;

/**
 * Basissklasse fuer FontMetrics
 *
 *
 */

public abstract class FontMetricsBase extends ReportFont {

    /**
     * Raw design metrics used by computeMetrics; the constructor always replaces these initial
     * values.
     */
    private int ascent = 912;

    private int descent = 195;

    private int lineGap = 42;

    private int lineHeight = 1151;

    /**
     * Set once computeMetrics has filled the *Units fields, so later getters reuse the cached
     * values.
     */
    private boolean metricsReady = false;

    /**
     * Cached metrics counted in blocks of 15; the getters multiply by 15.
     */
    private int ascentUnits;

    private int descentUnits;

    private int leadingUnits;

    private int heightUnits;

    private long fontKey;

    /**
     * Constructor for the FontMetrics
     *
     * @param name
     * @param size
     * @param style
     * @param ascent
     * @param descent
     * @param lineGap
     * @param lineHeight
     */
    public FontMetricsBase(String name, int size, int style, int ascent, int descent, int lineGap, int lineHeight) {
        super(name, size, style);
        this.ascent = ascent;
        this.descent = descent;
        this.lineGap = lineGap;
        this.lineHeight = lineHeight;
    }

    @Override
    public int getAscent() {
        // Must run first because the *Units fields stay zero until computed.
        computeMetrics();
        return ascentUnits * 15;
    }

    @Override
    public int getDescent() {
        computeMetrics();
        return descentUnits * 15;
    }

    @Override
    public int getLeading() {
        computeMetrics();
        return leadingUnits * 15;
    }

    private void computeMetrics() {
        if (metricsReady) {
            return;
        }
        // Worked example with ascent 912, descent 195, lineGap 42, lineHeight 1151 and size 240:
        // ascent (218880+500)/900=243 gives 17 blocks; descent (46800+500)/1000=47 gives 4 blocks;
        // descent plus gap gives 63 and then 5 blocks; height gives 307 and then 21 blocks.
        int fontSize = getSize();

        // values are rounded up to units of 15
        descentUnits = (descent * fontSize + 500) / 1000; // Round at 0.5
        // Adding 14 before the integer division by 15 rounds up to whole blocks, so 47 becomes 4
        // and 61 would become 5.
        descentUnits = (descentUnits + 14) / 15;

        // Descent uses a divisor of 1000, but descent plus gap, ascent and height use 900, so the
        // scaled values differ in their rounding base.
        int descentWithGap = ((descent + lineGap) * fontSize + 500) / 900;
        descentWithGap = (descentWithGap + 14) / 15;

        ascentUnits = (ascent * fontSize + 500) / 900;
        ascentUnits = (ascentUnits + 14) / 15;

        heightUnits = (lineHeight * fontSize + 500) / 900;
        heightUnits = (heightUnits + 14) / 15;

        // The line height is never smaller than ascent plus descent with gap; in the example
        // max(21, 17+5)=22.
        heightUnits = Math.max(heightUnits, descentWithGap + ascentUnits);
        // Leading takes the remainder of the height: 22-17-4=1 block, so getLeading returns 15.
        leadingUnits = heightUnits - ascentUnits - descentUnits;

        metricsReady = true;
    }

    @Override
    public boolean equals(Object obj) {
        // The font key is compared only when the base class already reports equality and obj is
        // also a FontMetricsBase.
        boolean equal = super.equals(obj);
        if (equal && obj instanceof FontMetricsBase) {
            equal = getFontKey() == ((FontMetricsBase)obj).getFontKey();
        }
        return equal;
    }

    /**
     * measure the length of the string
     *
     * @param string the string to measure
     * @return the length
     */
    @Override
    public int measureString(String string) {
        return 0;
    }

    /**
     * method to set the SubType behind the Font
     *
     * @param a_fontKey
     */
    public void setFontKey(long a_fontKey) {
        fontKey = a_fontKey;
    }

    /**
     * get the fontKey
     *
     * @return fontKey
     */
    public long getFontKey() {
        return fontKey;
    }

    /**
     * Konvertiere Unicode-Zeichen in Win-Ansi-Kodierung.
     *
     * @param unicode Unicode-Zeichen.
     * @return Zeichen in Win-Ansi-Kodierung.
     */
    public static char toCp1252(char unicode) {
        int res;
        // Only the characters listed here are mapped. Any other character, plain ASCII included,
        // yields 0, and it is logged only in debug mode.
        switch (unicode) {
        case '\u0152':
            res = 0x8c;
            break;
        case '\u0153':
            res = 0x9c;
            break;
        case '\u0160':
            res = 0x8a;
            break;
        case '\u0161':
            res = 0x9a;
            break;
        case '\u0192':
            res = 0x66;
            break;
        case '\u02c6':
            res = 0x5e;
            break;
        case '\u02dc':
            res = 0x98;
            break;
        case '\u201c':
            res = 0x93;
            break;
        case '\u201d':
            res = 0x94;
            break;
        case '\u2018':
            res = 0x91;
            break;
        case '\u2019':
            res = 0x92;
            break;
        case '\u201a':
            res = 0x82;
            break;
        case '\u201e':
            res = 0x84;
            break;
        case '\u2021':
            res = 0x87;
            break;
        case '\u2030':
            res = 0x89;
            break;
        case '\u2039':
            res = 0x8b;
            break;
        case '\u203a':
            res = 0x9b;
            break;
        case '\u20ac':
            res = 0x80;
            break;
        case '\u2122':
            res = 0x99;
            break;
        // Both typographic spaces fall back to the ordinary space.
        case '\u2002':
            res = 0x20;
            break;
        case '\u2003':
            res = 0x20;
            break;
        case '\u2026':
            res = 0x85;
            break;
        case '\u2013':
            res = 0x96;
            break;
        case '\u2014':
            res = 0x97;
            break;
        case '\u2022':
            res = 0x95;
            break;
        default:
            if (BaseUtils.isDebug()) {
            BaseUtils.debug("char " + unicode + " not found in table");
            }
            res = 0;
        }
        return (char)res;
    }

    /**
     * Liefere eine der vier Standard-PDF-Schriftfamilien.
     * Das Ergebnis liegt in <code>0...3</code>.
     *
     * @param fontName name of the font
     * @param flags Schrift-Flags aus Font Descriptor
     *
     * @return Font-Familie
     */
    public static int getFontFamily(String fontName, long flags) {
        int res;
        // The flags test needs exactly 2, so a flags value with other bits set as well does not
        // select family 3.
        if (fontName.equalsIgnoreCase("Symbol") || flags == 2) {
            res = 3;
        } else {
            // The name is resolved to a logical font name first; any logical name other than the
            // three below falls back to family 0.
            String baseFont = FontBytes.getLogicalFontName(fontName);
            if (baseFont.equalsIgnoreCase("SERIF")) {
                res = 0;
            } else if (baseFont.equalsIgnoreCase("SANSSERIF")) {
                res = 1;
            } else if (baseFont.equalsIgnoreCase("MONOSPACED")) {
                res = 2;
            } else {
                res = 0;
            }
        }
        return res;
    }
}
