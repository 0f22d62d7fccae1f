package com.inet.report.layout;

/**
 * Holds the data of a textstyle of a chunk.
 */
public class FontContext {

    /**
     * Font Layout.
     */
    private final FontLayout layout;

    /**
     * Color of the Text, given in a RGB Integer.
     */
    private final int color;

    /**
     * Style of the Text, has different bits for bold, underline, italic ...
     */
    private final int style;

    /**
     * Simple Constructor for FontContext
     * 
     * @param layout The <code>FontLayout</code> to use for displaying the text.
     * @param color The color to use for the text.
     * @param style the style bits (1 bold, 2 italic, 4 underline, 8 strikethrough).
     */
    public FontContext(FontLayout layout, int color, int style) {
        this.layout = layout;
        this.color = color;
        this.style = style;
    }

    /**
     * Compares the layout instance, the color and the style with the values of this context.
     * 
     * @param layout
     * @param color
     * @param charrot not used
     * @param style
     * @return the equals result
     */
    public final boolean equals(FontLayout layout, int color, int charrot, int style) {
        // Compares the layout by identity, unlike equals(Object), which uses layout.equals.
        // charrot is ignored.
        return this.layout == layout && this.color == color && this.style == style;
    }

    /**
     * 
     * @param o the object
     * @return the equals result
     */
    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof FontContext) {
            FontContext f2 = (FontContext)o;
            // Throws a NullPointerException if f2 has a null layout. hashCode also uses the
            // layout, so equal contexts hash alike.
            return f2.layout.equals(layout) && f2.color == color && f2.style == style;
        }
        return false;
    }

    /**
     * 
     * @return the hashcode
     */
    @Override
    public final int hashCode() {
        // XOR of the same three values equals compares, e.g. color 0xFF0000 with style 1 gives
        // 0xFF0001 ^ layout.hashCode().
        return color ^ style ^ layout.hashCode();
    }

    /**
     * 
     * @return the current FontLayout
     */
    public final FontLayout getFontLayout() {
        return layout;
    }

    /**
     * The current Chunk style is made out of specific bit masks:
     * bold, italic, underline and strikethrough.
     * 
     * @return int with the style code of the current font.
     */
    public final int getCcStyle() {
        return style;
    }

    /**
     * The color of the Chunk font.
     * 
     * @return RGB int.
     */
    public final int getColor() {
        return color;
    }

    /**
     * Test if strikethrough is enabled in this fontcontext.
     * 
     * @return boolean true if this fontstyle is active
     */
    public final boolean isStrikethrough() {
        // Bit 8 is strikethrough, following the style bits listed on the constructor.
        return (style & 8) > 0;
    }

    /**
     * TEst if the underline is enabled in this fontstyle.
     * 
     * @return boolean true if this fontstyle is active
     */
    public final boolean isUnderline() {
        return (style & 4) > 0;
    }

    /**
     * Test if italic is enabled in this fontstyle.
     * 
     * @return boolean true if this fontstyle is active
     */
    public final boolean isItalic() {
        return (style & 2) > 0;
    }

    /**
     * Test if bold is enabled in this fontstyle.
     * 
     * @return boolean true if this fontstyle is active
     */
    public final boolean isBold() {
        return (style & 1) > 0;
    }
}
