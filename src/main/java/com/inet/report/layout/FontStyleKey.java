package com.inet.report.layout;

public class FontStyleKey {

    private final LayoutFont font;

    private final int color;

    private final int style;

    /**
     * @param font
     * @param color
     * @param style
     */
    public FontStyleKey( LayoutFont font, int color, int style ) {
        this.font = font;
        this.color = color;
        this.style = style;
    }

    /**
     * @param font
     * @param color
     * @param charset
     * @param style
     * @return matches
     */
    public final boolean matches( LayoutFont font, int color, int charset, int style ) {
        // The charset is ignored and fonts are compared by identity, not by equals.
        return this.font == font && this.color == color && this.style == style;
    }

    /**
     * {@inheritDoc}
     */
    public final boolean equals( Object obj ) {
        if( obj instanceof FontStyleKey ) {
            FontStyleKey other = (FontStyleKey)obj;
            return other.font == font && other.color == color && other.style == style;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public final int hashCode() {
        // The hash needs a non-null font.
        return color ^ style ^ font.hashCode();
    }

    /**
     * @return font
     */
    public final LayoutFont getFont() {
        return font;
    }

    /**
     * @return style flags
     */
    public final int getStyle() {
        return style;
    }

    /**
     * @return color
     */
    public final int getColor() {
        return color;
    }

    /**
     * @return <code>true</code> if strikethrough
     */
    public final boolean isStrikethrough() {
        // Style bits: 1 bold, 2 italic, 4 underline, 8 strikethrough.
        return (style & 8) > 0;
    }

    /**
     * @return <code>true</code> if underline
     */
    public final boolean isUnderline() {
        return (style & 4) > 0;
    }

    /**
     * @return <code>true</code> if italic style is set
     */
    public final boolean isItalic() {
        return (style & 2) > 0;
    }

    /**
     * @return <code>true</code> if bold style is set
     */
    public final boolean isBold() {
        return (style & 1) > 0;
    }
}
