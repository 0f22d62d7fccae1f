package com.inet.report.renderer.html.cssstyles;

/**
 * This enum contains all prefix used for the style names in the HTML-report. The name is composed by prefix and
 * counter(last style name counter + number of currently generated styles).
 */
public enum StylePrefixNames {

    ADORNMENT_STYLE_PREFIX("as"),
    CELL_ADORNMENT_STYLE_PREFIX("cas"),
    POSITION_STYLE_PREFIX_NEW("po"),
    ELEM_SIZE_STYLE_PREFIX("sz"),
    PARAGRAPH_STYLE_PREFIX("pp"),
    FONT_CONTEXT_STYLE_PREFIX("fc"),
    MAIN_SECTION_STYLE_PREFIX("sec"),
    HEIGHT_STYLE_PREFIX("hs"),
    GLYPH_PROP_PREFIX("bl");

    private final String prefix;

    /**
     * Each constant has a distinct prefix so names from different depots never collide.
     */
    private StylePrefixNames(String prefix){
        this.prefix = prefix;
    }

    /**
     * @param stylesCounter The last style name counter + number of currently generated styles
     * @return The style name composed by prefix and counter.
     */
    public String getStylePrefix(int stylesCounter) {
        // Example: prefix "po" with counter 12 gives "po12".
        return prefix+stylesCounter;

    }

}
