package com.inet.report.renderer.html.cssstyles;

/**
 * The style prefixes.
 */
public enum StylePrefix {
    /**
     * Each prefix is distinct. Class names are compared as whole tokens, so "as1" and "cas1" do
     * not clash.
     */
    ADORNMENT_STYLE_PREFIX("as"),//$NON-NLS-1$
    CELL_ADORNMENT_STYLE_PREFIX("cas"),//$NON-NLS-1$
    POSITION_STYLE_PREFIX_NEW("po"),//$NON-NLS-1$
    ELEM_SIZE_STYLE_PREFIX("sz"),//$NON-NLS-1$
    PARAGRAPH_STYLE_PREFIX("pp"),//$NON-NLS-1$
    FONT_CONTEXT_STYLE_PREFIX("fc"),//$NON-NLS-1$
    MAIN_SECTION_STYLE_PREFIX("sec"),//$NON-NLS-1$
    HEIGHT_STYLE_PREFIX("hs"),//$NON-NLS-1$
    GLYPH_PROP_PREFIX("bl");//$NON-NLS-1$

    private final String prefix;

    private StylePrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Turns the prefix into a className for the given number, e.g. "pp56".
     * @param elementNumber the number to append.
     * @return the class name
     */
    public String format(int elementNumber) {
        // For example, "sec" with 12 gives "sec12".
        return prefix + elementNumber;
    }
}
