package com.inet.report.config.font.truetype;

import com.inet.report.BaseUtils;
import com.inet.report.config.font.CharGlyphMap;
import com.inet.report.config.font.CharMetricsProvider;
import com.inet.report.config.font.CharUnicodeRange;
import com.inet.report.config.font.IRendererPostscript;

import java.io.IOException;
import java.io.Serializable;

/**
 * For each font the following data structure is generated during the startup:
 * <nl>
 * <li> ascent
 * <li> descent
 * <li> character width array
 * </nl>
 * The constructor assigns the renderer, and the font type (cf. style)
 * @see FontFactory
 */
public class TTFont implements Serializable, CharMetricsProvider {

    private static final long serialVersionUID = 6389221990699542273L;

    /* Constants for determining the ascent/descent of a ttf-font***********************/

    // If this flag is set TRUE, the usWinAscent/Descent values of the OS2-Table are used for the ascent/descent instead
    // of sTypoAscender/Descender.
    private static final boolean usWinAscent = true;

    /**
     * The value returned if the char is not defined in the truetype font
     */
    private static final char NOT_DEFINED = 0xffff;

    /**
     * The character that replaces a blank between the family name and the style part of a normalized font name.
     * NOT_DEFINED disables the replacement.
     */
    private static char REPLACING_CHAR_FOR_WS = ',';

    /**
     * If true, replacing ascent/descent/leading values are used for fonts without hhea metrics
     */
    private static final boolean USE_REPLACING_FONT_PARAMS = true;

    FontCollection fontCollection;

    /**
     * the index of this font in the font collection
     */
    int ttcFont_index;

    /**
     * the data read from the font file
     */
    private TTFontData fontData;

    /**
     * is this a embedded font
     */
    boolean embedded;

    /**
     * is this a embedded font (a subset of the font definition)
     */
    boolean subset;

    /**
     * the PDF ascent
     */
    private int ascent;

    /**
     * the PDF capHeight
     */
    private int capHeight;

    /*  for PDF writing */

    /**
     * the PDF descent
     */
    private int descent;

    /**
     * the PDF linecap
     */
    private int lineGap;

    /**
     * for PDF writing only
     */
    int stemV = 80;

    /**
     * for PDF writing only
     */
    int bBox_xmin;

    /**
     * for PDF writing only
     */
    int bBox_ymin;

    /**
     * for PDF writing only
     */
    int bBox_xmax;

    /**
     * for PDF writing only
     */
    int bBox_ymax;

    /**
     * The name of the font (from the file). This is the "real" name.
     */
    public String f_name;

    /**
     * The normalized font name; e.g. consisting of the font's family name plus a normalized style.
     */
    private String normalizedFaceName;

    /**
     * The names used by this font
     */
    public String[] fontNames;

    /**
     * the (partially) calculated style of this font (Bold/Italic/Underline)
     */
    private int ccStyle;

    /**
     * the reference to the font renderer (to add postScript specific methods)
     */
    private IRendererPostscript postscript = null;

    private int replacingAscend;
    private int replacingDescend;
    private int replacingLeading;

    /**
     * Creates the font metrics from the given font data and, if a postscript renderer is passed, generates the
     * postscript data of the font.
     */
    TTFont(FontCollection fontCollection, TTFontData fontData, int ccStyle, IRendererPostscript rendererPostscript, String[] fontNames) {
        this.fontCollection = fontCollection;
        this.fontData = fontData;

        postscript = rendererPostscript;
        this.ccStyle = ccStyle;

        // Determine the fontname:
        f_name = fontData.getFaceName();

        /* calculate the ascent, descent, lineGap, capHeight and bBox values***********************/
        setFontParams();

        // Process the font for the usage of PDF/PS based Renderers:
        if (rendererPostscript != null) {
            // Any failure while building the postscript data, including errors, is only logged, so
            // the font is still created with its metrics.
            try {
                generatePostScript();
            } catch (Throwable e) {
                BaseUtils.error("can't generate postscript " + e.getMessage());
            }
        }
        // This must run after setFontParams, because the replacing ascent and descent copy the
        // scaled ascent and descent.
        initReplacingValues();
        // fontNames is assigned last, so it is still null while generatePostScript runs.
        this.fontNames = fontNames;
    }

    //////////////////////////////////////////////////////////////
    // public API
    //

    /**
     * Gets the (partially) calculated style of this font.
     */
    public final int getStyle() {
        return ccStyle;
    }

    /**
     * Embedding always also marks the font as a subset.
     */
    void setEmbedded() {
        embedded = true;
        subset = true;
    }

    /**
     * Return if this is a embedded font
     * @return embedded flag
     */
    public boolean isEmbedded() {
        return embedded;
    }

    /**
     * Generates the postscript data of this font via PSFontTT.
     */
    private void generatePostScript() throws IOException {
        CharGlyphMap cMap = fontData.getCMap();
        new PSFontTT(this, this.fontCollection.getFontPath(), f_name, cMap, postscript);
    }

    /**
     * Calculates the ascent, descent, lineGap, capHeight and the bounding box in units of 1/1000 em.
     */
    private void setFontParams() {
        int unitsPerEm = fontData.getUnitsPerEm();

        /* Determine the ascent, descent, lineGap:
         * usWinAscent and usWinDescent are the ones used for the Cell size -> use these ones.
         */
        int os2_Ascent = fontData.getOs_2_usWinAscent();
        int os2_Descent = fontData.getOs_2_usWinDescent();
        // The line gap comes from hhea even on the usWin path, and capHeight stays 0 on this path
        // because it is only read in the sTypo branch.
        int os2_lineGap = fontData.getHhea_lineGap(); // This really is the hhea.lineGap

        // Metrics are scaled to 1/1000 em with integer division, truncating toward zero; e.g.
        // usWinAscent 1854 at unitsPerEm 2048 gives 905. A unitsPerEm of 0 throws
        // ArithmeticException here.
        this.ascent = os2_Ascent * 1000 / unitsPerEm;
        // The sign is flipped so the descent is negative like the sTypo and hhea descenders; e.g.
        // usWinDescent 434 at 2048 gives -211.
        this.descent = -os2_Descent * 1000 / unitsPerEm; // usWinDescent is a UINT -> expand to negative value (cf. the Freetype implementation)
        this.lineGap = os2_lineGap * 1000 / unitsPerEm;

        // Set the values of ascent, lineGap, descent by the sTypo/hhea values
        // if the usWin ascent is 0:

        if (this.ascent == 0) {
            // We don't have usWin- values
            int os2_TypoAscender = fontData.getOs_2_sTypoAscender();
            int os2_CapHeight = fontData.getOs_2_sCapHeight();
            int os2_TypoDescender = fontData.getOs_2_sTypoDescender();
            int os2_TypoLineGap = fontData.getOs_2_sTypoLineGap();

            this.ascent = os2_TypoAscender * 1000 / unitsPerEm;
            this.capHeight = os2_CapHeight * 1000 / unitsPerEm;
            this.descent = os2_TypoDescender * 1000 / unitsPerEm;
            this.lineGap = os2_TypoLineGap * 1000 / unitsPerEm;

            // A zero ascent after the sTypo step means OS/2 gave nothing usable, so ascent,
            // descent and line gap are all taken from hhea; capHeight keeps the sTypo value.
            if (this.ascent == 0) {
                // No usable OS/2 values: take the "hhea" table values:
                int hhea_ascent = fontData.getHhea_ascender();
                int hhea_lineGap = fontData.getHhea_lineGap();
                int hhea_Descent = fontData.getHhea_descender();

                this.ascent = hhea_ascent * 1000 / unitsPerEm;
                this.lineGap = hhea_lineGap * 1000 / unitsPerEm;
                this.descent = hhea_Descent * 1000 / unitsPerEm;
            }
        }

        // All this numbers are (or can be interpreted as) 16 bit signed values -> no conversion needed.
        int xMin = fontData.getHeader_xMin();
        int yMin = fontData.getHeader_yMin();
        int xMax = fontData.getHeader_xMax();
        int yMax = fontData.getHeader_yMax();

        // The head bounding box is scaled the same way; e.g. xMin -1361 at 2048 gives -664, since
        // Java division truncates toward zero.
        this.bBox_xmin = xMin * 1000 / unitsPerEm;
        this.bBox_ymin = yMin * 1000 / unitsPerEm;
        this.bBox_xmax = xMax * 1000 / unitsPerEm;
        this.bBox_ymax = yMax * 1000 / unitsPerEm;
    }

    /**
     * Gets the width of the specified char for this font
     * @param ch
     *            the character to determine the width
     * @return the width of the character
     */
    int getCharWidth(int ch) {
        int[] widthArray = fontData.getGlyphWidths();
        // Any code at or beyond the array end is clamped to the last entry, so it gets the last
        // width. A negative code or an empty array still throws.
        if (ch >= widthArray.length) {
            ch = widthArray.length - 1;
        }
        return widthArray[ch];
    }

    /**
     * the size of the widthArray
     */
    int getWidthArraySize() {
        int[] glyphWidths = fontData.getGlyphWidths();
        // A null widths array counts as size 0, but getCharWidth does not guard against null.
        return glyphWidths != null ? glyphWidths.length : 0;
    }

    //////////////////////////////////////////////////////////////
    // extended API for the TrueType Writer
    //

    /**
     * The offset of a (ttc-)table (e.g. glyf) in the font file (ttf-file), raises an exception if the table is not found
     * @param tableNo
     *            the number of the table
     * @return the offset of the table
     */
    int getTableOffset(int tableNo) {
        // -1 in the collection's offset table marks a table absent for this font index.
        if (fontCollection.getEntriesOffsetsTTC()[ttcFont_index][tableNo] == -1) {
            throw new RuntimeException("Table not found " + ttcFont_index + " : " + tableNo);
        }
        return fontCollection.getEntriesOffsetsTTC()[ttcFont_index][tableNo];
    }

    //////////////////////////////////////////////////////////////
    // public API for the PostScript Writer
    //

    /**
     * the PDF ascent
     */
    public int getAscent() {
        return ascent;
    }

    /**
     * the PDF capHeight
     */
    public int getCapHeight() {
        return capHeight;
    }

    /**
     * the PDF descent
     */
    public int getDescent() {
        return descent;
    }

    /**
     * the PDF lineCap
     */
    public int getLineCap() {
        return lineGap;
    }

    /**
     * the x min value for the bounding box
     */
    public int getBBOX_xmin() {
        return bBox_xmin;
    }

    /**
     * the y min value for the bounding box
     */
    public int getBBOX_ymin() {
        return bBox_ymin;
    }

    /**
     * the x max value for the bounding box
     */
    public int getBBOX_xmax() {
        return bBox_xmax;
    }

    /**
     * the y max value for the bounding box
     */
    public int getBBOX_ymax() {
        return bBox_ymax;
    }

    //////////////////////////////////////////////////////////////
    // private worker
    //

    /**
     * utility method to compare the tag with the values in a byte array.
     * @param buf
     *            the buffer to compare
     * @param offset
     *            the index of start
     * @param tag
     *            the tag
     * @param showErrorMessages
     *            whether a mismatch is logged
     * @return true if all the tag bytes are found, otherwise false
     */
    static boolean checkTag(byte[] buf, int offset, byte[] tag, boolean showErrorMessages) {
        for (int i = 0; i < tag.length; i++) {
            // The caller must make sure buf holds offset + tag.length bytes, otherwise this throws
            // ArrayIndexOutOfBoundsException.
            if (buf[i + offset] != tag[i]) {
                if (showErrorMessages) {
                    byte[] byteArray = new byte[tag.length];
                    // Only the mismatching region is copied, so the log shows the expected tag
                    // next to the bytes actually found, both decoded with the default charset.
                    System.arraycopy(buf, offset, byteArray, 0, tag.length);
                    BaseUtils.info("tag " + new String(tag) + " : " + new String(byteArray));
                }
                return false;
            }
        }
        return true;
    }

    int getNativeStyle() {
        return fontData.getIntrinsicStyle();
    }

    /**
     * Returns the number of glyphs in this font.
     * @return number of glyphs
     */
    int getNumberOfGlyphs() {
        return fontData.getNumberOfGlyphs();
    }

    /**
     * Gets the glyph of the given char from the font data.
     * @param tid
     *            the character
     * @return the glyph
     */
    char getGlyph(char tid) {
        return fontData.getGlyph(tid);
    }

    /**
     * Returns the width of a give glyph.
     * @param tid
     *            the character to get the glyph for
     * @return the width of the given glyph index
     */
    int getGlyphWidth(char tid) {
        return fontData.getGlyphWidth(tid);
    }

    int getFlags() {
        return this.fontData.getFlags();
    }

    /* Returns the width of a given character */
    public int charWidth(char ch) {
        return fontData.getCharWidth(ch);
    }

    @Override
    public int getWidth(char ch) {
        return charWidth(ch);
    }

    public boolean isSymbolCodePage() {
        return this.fontCollection.getFontFactory(ttcFont_index).getSymbolFlag();
    }

    public boolean canDisplay(char ch) {
        return fontData.canDisplay(ch);
    }

    public boolean canDisplay(String text, boolean trailingLeadingAreWS) {
        for (int i = 0; i < text.length(); i++) {
            char unicodeChar;
            if (trailingLeadingAreWS) {
                // map into the 0xF000 block used by symbol fonts
                unicodeChar = (char) (0xf000 | text.charAt(i));
            } else {
                unicodeChar = text.charAt(i);
            }
            // The first character that cannot be shown ends the check with false. An empty text
            // returns true.
            if (!canDisplay(unicodeChar)) {
                return false;
            }
        }
        return true;
    }

    int getReplacingAscent() {
        return replacingAscend;
    }

    int getReplacingDescent() {
        return replacingDescend;
    }

    int getReplacingLeading() {
        return replacingLeading;
    }

    private void initReplacingValues() {
        // Replacing values are used only when hhea ascender, descender and line gap are all 0;
        // otherwise all three stay 0, which makes useReplacingValues return false.
        if (!USE_REPLACING_FONT_PARAMS //
            || fontData.getHhea_ascender() != 0 || fontData.getHhea_descender() != 0 || fontData.getHhea_lineGap() != 0) {
            this.replacingAscend = 0;
            this.replacingDescend = 0;
            this.replacingLeading = 0;
        } else {
            this.replacingAscend = ascent;
            // The descent is negative, so its negation stores a positive replacing descent.
            this.replacingDescend = -descent;

            // a fifth of the typographic line gap is used as additional space:
            this.replacingLeading = fontData.getOs_2_sTypoLineGap() / 5;
        }
    }

    /**
     * Whether any replacing ascent, descent or leading value is set.
     */
    boolean useReplacingValues() {
        // A font whose replacing values all come out 0 is treated the same as one without
        // replacing values.
        return this.replacingAscend != 0 || this.replacingDescend != 0 || this.replacingLeading != 0;
    }

    public CharUnicodeRange getFontCharUnicodeRange() {
        return this.fontCollection.getCharUnicodeRange(this.ttcFont_index);
    }

    /**
     * Returns whether this font is directly or indirect based on a subset.
     * @return is the font a subset
     */
    public boolean isSubset() {
        return this.subset;
    }

    /**
     * Gets the normalized font name: the first family name of the font collection without whitespace,
     * followed by the rest of f_name. If f_name does not start with that family name, f_name is returned.
     * REMARK: no renderer uses this method to retrieve a fontName for rendering.
     *   All the renderers will use the "real" name of the font kept in f_name.
     *
     * @return the normalized font name
     */
    public String getNormalizedFontName() {
        // The result is computed once and cached. If no family name applies, f_name itself is
        // cached.
        if (this.normalizedFaceName == null) {
            /* not set, so -> default to f_name */
            this.normalizedFaceName = f_name;

            String[][] arrWinNames = this.fontCollection.getFamilyNamePlatform();

            if (arrWinNames != null && arrWinNames.length != 0) {
                // Only the first name entry of the first family-name row is used.
                String normalizedName = normalizeFontName(f_name, arrWinNames[0][0]);
                if (normalizedName != null) {
                    this.normalizedFaceName = normalizedName;
                }
            }
        }
        return this.normalizedFaceName;
    }

    /**
     * Normalizes a font name against a family name:
     * IFF the fontname starts with the familyName:
     * normalized name = familyName without whitespace + REPLACING_CHAR_FOR_WS (for a blank behind the family name) + rest of the fontName
     * ELSE null is returned
     * @param fontName
     *            the fontname from the ttf-font (psFontName, shortFontName, etc...)
     * @param familyName
     *            the fonts family name
     * @return the normalized fontname or null if fontName does not start with familyName
     */
    static String normalizeFontName(String fontName, String familyName) {
        String normalizedNameSplit = null;
        int lenName = fontName.length();
        int lenFamilyName = familyName.length();

        /* check the consistency of the family-name:
         * 1.) fontName starts with familyName
         */
        if (fontName.startsWith(familyName)) {
            // remove all whitespace from the family name
            StringBuffer familyNameBuffer = new StringBuffer();

            char ch;
            for (int i = 0; i < lenFamilyName; i++) {
                ch = familyName.charAt(i);
                if (!Character.isWhitespace(ch)) {
                    familyNameBuffer.append(ch);
                }
            }

            int startStyleIndex = lenFamilyName;

            /* Substitute the configured char for a Blank behind the family name */
            if (REPLACING_CHAR_FOR_WS != NOT_DEFINED && lenFamilyName < lenName && fontName.charAt(lenFamilyName) == 32) {
                familyNameBuffer.append(REPLACING_CHAR_FOR_WS);
                startStyleIndex++;
            }

            /* append the style part (the end part of the name, after the family name) of the fontName to the used family name */
            familyNameBuffer.append(fontName.substring(startStyleIndex, lenName));

            normalizedNameSplit = familyNameBuffer.toString();
        }

        return normalizedNameSplit;
    }

}
