package com.inet.report.renderer.pdf.font;

import com.inet.report.config.font.HasFontInfo;

/**
 * Metrics of the CJK fonts that a PDF viewer provides without embedding (the Adobe Asian font packs). A font is
 * chosen by the Windows code page of the Asian encoding: 932 Japanese, 936 simplified Chinese, 949 Korean, 950
 * traditional Chinese. The text is written as 2 byte Unicode (UCS2 CMaps). The horizontal Latin characters are half
 * width (500/1000), all other characters full width (1000/1000). Values are in 1/1000 of the font size; the descent is
 * positive like the descent of a font layout.
 */
public final class CJKFontInfo implements HasFontInfo {

    private static final CJKFontInfo JAPANESE = new CJKFontInfo( "HeiseiMin-W3", "UniJIS-UCS2-H", "Japan1", 2, 857, 143, 718,
                                                                 -123, -257, 1001, 910, "[1 95 500 327 389 500]", true );

    private static final CJKFontInfo SIMPLIFIED_CHINESE = new CJKFontInfo( "STSong-Light", "UniGB-UCS2-H", "GB1", 2, 880, 120, 880,
                                                                           -25, -254, 1000, 880, "[1 95 500]", false );

    private static final CJKFontInfo KOREAN = new CJKFontInfo( "HYSMyeongJo-Medium", "UniKS-UCS2-H", "Korea1", 1, 880, 120, 880,
                                                               -28, -148, 1001, 880, "[1 95 500]", false );

    private static final CJKFontInfo TRADITIONAL_CHINESE = new CJKFontInfo( "MSung-Light", "UniCNS-UCS2-H", "CNS1", 0, 880, 120, 880,
                                                                            -160, -249, 1015, 888, "[1 95 500]", false );

    /** Flags of the font descriptor: serif (2) and symbolic (4). */
    private static final int FLAGS = 6;

    private static final int STEM_V = 93;

    private final String name;

    private final String encoding;

    private final String ordering;

    private final int supplement;

    private final int ascent, descent, capHeight;

    private final int bBoxXMin, bBoxYMin, bBoxXMax, bBoxYMax;

    private final String widths;

    private final boolean halfWidthKana;

    private CJKFontInfo( String name, String encoding, String ordering, int supplement, int ascent, int descent, int capHeight,
                         int bBoxXMin, int bBoxYMin, int bBoxXMax, int bBoxYMax, String widths, boolean halfWidthKana ) {
        this.name = name;
        this.encoding = encoding;
        this.ordering = ordering;
        this.supplement = supplement;
        this.ascent = ascent;
        this.descent = descent;
        this.capHeight = capHeight;
        this.bBoxXMin = bBoxXMin;
        this.bBoxYMin = bBoxYMin;
        this.bBoxXMax = bBoxXMax;
        this.bBoxYMax = bBoxYMax;
        this.widths = widths;
        this.halfWidthKana = halfWidthKana;
    }

    /**
     * Get the font for a code page.
     *
     * @param codepage 932, 936, 949 or 950; other values give the Japanese font
     * @return the font info
     */
    public static CJKFontInfo get( int codepage ) {
        switch( codepage ) {
            case 936:
                return SIMPLIFIED_CHINESE;
            case 949:
                return KOREAN;
            case 950:
                return TRADITIONAL_CHINESE;
            default:
                return JAPANESE;
        }
    }

    /**
     * @return the PDF base font name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the name of the predefined CMap
     */
    public String getEncoding() {
        return encoding;
    }

    /**
     * @return the ordering of the CIDSystemInfo, e.g. Japan1
     */
    public String getOrdering() {
        return ordering;
    }

    /**
     * @return the supplement of the CIDSystemInfo
     */
    public int getSupplement() {
        return supplement;
    }

    /**
     * @return the /W array of the CID font; CIDs not listed have the default width 1000
     */
    public String getWidths() {
        return widths;
    }

    /**
     * The width of a character.
     *
     * @param chr the character
     * @return the width in 1/1000 of the font size
     */
    public int charWidth( char chr ) {
        if( chr < 0x20 ) {
            return 0;
        }
        if( chr <= 0x7E || ( halfWidthKana && chr >= 0xFF61 && chr <= 0xFF9F ) ) {
            return 500;
        }
        return 1000;
    }

    @Override
    public int getAscent() {
        return ascent;
    }

    @Override
    public int getDescent() {
        return descent;
    }

    @Override
    public int getCapHeight() {
        return capHeight;
    }

    @Override
    public int getFlags() {
        return FLAGS;
    }

    @Override
    public int getBBoxXMin() {
        return bBoxXMin;
    }

    @Override
    public int getBBoxYMin() {
        return bBoxYMin;
    }

    @Override
    public int getBBoxXMax() {
        return bBoxXMax;
    }

    @Override
    public int getBBoxYMax() {
        return bBoxYMax;
    }

    @Override
    public int getStemV() {
        return STEM_V;
    }
}
