/*
 * Lists the short prefixes of the generated CSS class names, one per style kind, and builds a name
 * by appending a decimal index to the prefix.
 */
package com.inet.report.renderer.html.cssstyles;

public enum StylePrefix {
    ADORNMENT_STYLE_PREFIX("as"),
    CELL_ADORNMENT_STYLE_PREFIX("cas"),
    POSITION_STYLE_PREFIX_NEW("po"),
    ELEM_SIZE_STYLE_PREFIX("sz"),
    PARAGRAPH_STYLE_PREFIX("pp"),
    FONT_CONTEXT_STYLE_PREFIX("fc"),
    MAIN_SECTION_STYLE_PREFIX("sec"),
    HEIGHT_STYLE_PREFIX("hs"),
    GLYPH_PROP_PREFIX("bl"),
    ;
    private final String prefix;


    private StylePrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Builds a style name from the prefix and the given index.
     */
    public String buildName(int index) {
        // For example, PARAGRAPH_STYLE_PREFIX with 12 gives pp12.
        return prefix + index;
    }
}
