package com.inet.report.pool;

import com.inet.report.BaseUtils;
import com.inet.report.list.CharIndex;

/**
 * Stores the metrics and character widths of a built-in font
 */
public class FontMetrics2 {

    /**
     * Indexed [family][style]. family is 0..2 and style is 0..3, as checked in getInstance.
     * Entries are filled on demand and never cleared.
     */
    private static FontMetrics2[][] cache = new FontMetrics2[3][4];

    private CharIndex charIndex;

    private int[] widths;

    private int fontFlags;

    private int ascent;

    private int descent;

    private int capHeight;

    private int xHeight;

    private int stemWidth;

    private int bboxLeft;

    private int bboxBottom;

    private int bboxRight;

    private int bboxTop;

    private int italicAngle;

    private int underlinePosition;

    private int defaultWidth = 200;

    /**
     * Creates a new instance.
     * 
     * @param charIndex maps characters to indexes of the widths
     * @param widths the character widths
     * @param fontFlags the font flags
     */
    FontMetrics2( CharIndex charIndex, int[] widths, int fontFlags ) {
        this.charIndex = charIndex;
        this.widths = widths;
        this.fontFlags = fontFlags;
    }

    void setMetrics( int ascent, int descent, int capHeight, int xHeight, int stemWidth, int bboxLeft, int bboxBottom, int bboxRight, int bboxTop, int italicAngle, int underlinePosition ) {
        this.ascent = ascent;
        this.descent = descent;
        this.capHeight = capHeight;
        this.xHeight = xHeight;
        this.stemWidth = stemWidth;
        this.bboxLeft = bboxLeft;
        this.bboxBottom = bboxBottom;
        this.bboxRight = bboxRight;
        this.bboxTop = bboxTop;
        this.italicAngle = italicAngle;
        this.underlinePosition = underlinePosition;
    }

    /**
     * Returns the descent value
     * 
     * @return the descent value.
     */
    public int getDescent() {
        return descent;
    }

    /**
     * Returns the Cap Height value.
     * 
     * @return the Cap Height value
     */
    public int getCapHeight() {
        return capHeight;
    }

    /**
     * Returns the XHeight value
     * 
     * @return the XHeight value.
     */
    public int getXHeight() {
        return xHeight;
    }

    /**
     * Returns the italic angle information.
     * 
     * @return the italic angle information.
     */
    public int getItalicAngle() {
        return italicAngle;
    }

    /**
     * Returns the ascent value.
     * 
     * @return the ascent value.
     */
    public int getAscent() {
        return ascent;
    }

    /**
     * Returns the position of the underline.
     * 
     * @return the position of the underline.
     */
    public int getUnderlinePosition() {
        return underlinePosition;
    }

    /**
     * Returns the bounding box left information.
     * 
     * @return the bounding box left information.
     */
    public int getBboxLeft() {
        return bboxLeft;
    }

    /**
     * Returns the bounding box bottom information.
     * 
     * @return the bounding box bottom information.
     */
    public int getBboxBottom() {
        return bboxBottom;
    }

    /**
     * Returns the bounding box right information.
     * 
     * @return the bounding box right information.
     */
    public int getBboxRight() {
        return bboxRight;
    }

    /**
     * Return the top of the bounding box.
     * 
     * @return the top of the bounding box.
     */
    public int getBboxTop() {
        return bboxTop;
    }

    /**
     * Returns the width of the specified character.
     * 
     * @param ch The parameter 'ch' is the character.
     * @return The width of the character <b>ch</b>.
     */
    public int getCharWidth( char ch ) {
        // The char is mapped to an index into widths. Chars without an entry get the fixed width
        // 500, not defaultWidth.
        char code = this.charIndex.getIndex( ch );
        // '\uffff' marks a character without a width
        if( code != '\uffff' ) {
            return widths[code];
        }
        return 500;
    }

    /**
     * Returns the Font Flags which symbolizes the information of the Font.
     * 
     * @return the Font Flags.
     */
    public int getFontFlags() {
        return fontFlags;
    }

    /**
     * Returns the StemWidth value.
     * 
     * @return the StemWidth value.
     */
    public int getStemWidth() {
        return stemWidth;
    }

    /**
     * Returns the default value.
     * 
     * @return the default width value
     */
    public int getDefaultWidth() {
        return this.defaultWidth;
    }

    /**
     * Returns a cached instance per family and style. Invalid parameters throw a RuntimeException.
     * The cache is filled without synchronization, so concurrent first calls may create separate
     * instances for the same slot.
     */
    static final FontMetrics2 getInstance( int family, int style ) {
        if( family < 0 || family > 2 || style < 0 || style > 3 ) {
            throw new RuntimeException( "Illegal font parameter: " + family + ":" + style );
        }
        FontMetrics2 fm = cache[family][style];
        if( fm == null ) {
            switch( family ) {
                case 0:
                    switch( style ) {
                        case 0: // plain
                            fm = new SansRegularMetrics();
                            break;
                        case 1: // bold
                            fm = new SansBoldMetrics();
                            break;
                        case 2: // italic
                            fm = new SansItalicMetrics();
                            break;
                        case 3: // bold italic
                            fm = new SansBoldItalicMetrics();
                            break;
                        default:
                            // style is checked above
                            BaseUtils.error( "invalid font style " + style );
                            fm = new SansRegularMetrics();
                            break;
                    }
                    break;
                case 1:
                    switch( style ) {
                        case 0: // plain
                            fm = new SerifRegularMetrics();
                            break;
                        case 1: // bold
                            fm = new SerifBoldMetrics();
                            break;
                        case 2: // italic
                            fm = new SerifItalicMetrics();
                            break;
                        case 3: // bold italic
                            fm = new SerifBoldItalicMetrics();
                            break;
                        default:
                            // style is checked above
                            BaseUtils.error( "invalid font style " + style );
                            fm = new SerifRegularMetrics();
                            break;
                    }
                    break;
                // Family 2 ignores style. Every style shares the instance stored at style 0.
                case 2:
                    fm = cache[family][0];
                    if( fm == null ) {
                        fm = new SymbolMetrics();
                        cache[family][0] = fm;
                    }
                    break;
            }
            cache[family][style] = fm;
        }
        return fm;
    }

}
