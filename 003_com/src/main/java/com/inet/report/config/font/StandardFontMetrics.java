/*
 * Holds the metrics and character advance widths of one standard font style, and gives out shared
 * instances from a static cache. The static get(font, style) checks that font is within 0..2 and
 * style within 0..3. On the first request for a pair it builds the matching metrics subclass and
 * stores it, so later calls return the same object. getCharWidth looks a char up in the GlyphMap
 * and uses the result as an index into advanceWidths. The other metrics are filled by setMetrics
 * after construction and read as zero until then.
 */
package com.inet.report.config.font;

import com.inet.report.BaseUtils;

/**
 * Stores the character advance widths for the standard fonts.
 * 
 */
public class StandardFontMetrics {

    /**
     * Indexed as [font][style], giving 3 fonts by 4 styles, the same bounds that get checks before
     * it indexes the array.
     */
    private static StandardFontMetrics[][] styleCache = new StandardFontMetrics[3][4];

    /**
     * Width that getCharWidth returns when the glyph map has no index for a character.
     */
    final static int MISSING_WIDTH = 500;

    private GlyphMap charMap;

    private int[] advanceWidths;

    private int style;

    private int minX;

    private int ascent;

    private int descent;

    private int leading;

    private int capHeight;

    private int maxX;

    private int minY;

    private int maxY;

    private int underlinePosition;

    private int underlineThickness;

    private int flags;

    /**
     * Neither the constructor nor setMetrics assigns this, so it keeps its initial value of 200.
     */
    private int defaultWidth = 200;

    StandardFontMetrics( GlyphMap charMap, int[] advanceWidths, int style ) {
        this.charMap = charMap;
        this.advanceWidths = advanceWidths;
        this.style = style;
    }

    /**
     * The values are stored exactly as given, with no scaling or checks.
     */
    void setMetrics( int minX, int ascent, int descent, int leading, int capHeight, int maxX, int minY, int maxY,
            int underlinePosition, int underlineThickness, int flags ) {
        this.minX = minX;
        this.ascent = ascent;
        this.descent = descent;
        this.leading = leading;
        this.capHeight = capHeight;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        this.underlinePosition = underlinePosition;
        this.underlineThickness = underlineThickness;
        this.flags = flags;
    }

    public int getAscent() {
        return ascent;
    }

    public int getDescent() {
        return descent;
    }

    public int getLeading() {
        return leading;
    }

    public int getUnderlineThickness() {
        return underlineThickness;
    }

    public int getMinX() {
        return minX;
    }

    public int getFlags() {
        return flags;
    }

    public int getMaxX() {
        return maxX;
    }

    public int getMinY() {
        return minY;
    }

    public int getMaxY() {
        return maxY;
    }

    public int getUnderlinePosition() {
        return underlinePosition;
    }

    public int getCharWidth( char ch ) {
        char index = charMap.get( ch );
        if( index != '\uffff' )
            return advanceWidths[index];
        else
            return MISSING_WIDTH;
    }

    public int getStyle() {
        return style;
    }

    /**
     * Returns the CapHeight of the font
     * 
     * @return CapHeight int
     */
    public int getCapHeight() {
        return capHeight;
    }

    /**
     * Returns the default character width
     * 
     * @return default character width
     */
    public int getDefaultWidth() {
        return defaultWidth;
    }

    public static StandardFontMetrics get( int font, int style ) {
        // The bounds check runs before the array is indexed, so get(3, 0) or get(0, 4) fails with
        // this message rather than an array index error.
        if( font < 0 || font > 2 || style < 0 || style > 3 )
            throw new RuntimeException( "Illegal font parameter: " + font + ":" + style );
        StandardFontMetrics metrics = styleCache[font][style];
        if( metrics == null ) {
            // font: 0 serif, 1 sans serif, 2 symbol (same metrics for all styles)
            switch( font ) {
                case 0:
                    switch( style ) {
                        case 0:
                            metrics = new SerifFontMetrics();
                            break;
                        case 1:
                            metrics = new SerifItalicFontMetrics();
                            break;
                        case 2:
                            metrics = new CharWidthDefaults();
                            break;
                        case 3:
                            metrics = new CharWidthTable();
                            break;
                        default:
                            BaseUtils.error( "invalid font style " + style );
                            metrics = new SerifFontMetrics();
                    }
                    break;
                case 1:
                    switch( style ) {
                        case 0:
                            metrics = new SansSerifFontMetrics();
                            break;
                        case 1:
                            metrics = new BoldFontMetrics();
                            break;
                        case 2:
                            metrics = new SansSerifBoldFontMetrics();
                            break;
                        case 3:
                            metrics = new SansSerifBoldItalicFontMetrics();
                            break;
                        default:
                            BaseUtils.error( "invalid font style " + style );
                            metrics = new SansSerifFontMetrics();
                    }
                    break;
                case 2:
                    // All styles of the symbol font share the style-0 instance. For example,
                    // get(2, 3) first creates or reuses styleCache[2][0], and the assignment after
                    // the switch then stores that same object in slot [2][3].
                    metrics = styleCache[font][0];
                    if( metrics == null ) {
                        metrics = new SymbolFontMetrics();
                        styleCache[font][0] = metrics;
                    }
                    break;
            }
            // Caching the result here means later calls for the same pair skip the switch and
            // return this same object.
            styleCache[font][style] = metrics;
        }
        return metrics;
    }
}
