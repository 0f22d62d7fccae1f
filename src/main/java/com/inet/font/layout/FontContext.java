package com.inet.font.layout;

import java.io.Serializable;

/**
 * This class contains font context information for a FastCharacterWriter.
 */
public class FontContext implements Serializable {

    private final FontLayout fontLayout;

    private final int color;

    private final int ccStyle;

    /**
     * Creates the context with the given arguments.
     *
     * @param fontLayout the layout of the font that is used for this layout
     * @param fontColor is used as text color also color 0..15 and indexed 16..255
     * @param fontStyle is the font style as it is defined in FastCharacterWriter
     */
    public FontContext( FontLayout fontLayout, int fontColor, int fontStyle ) {
        this.fontLayout = fontLayout;
        this.color = fontColor;
        this.ccStyle = fontStyle;
    }

    /**
     * Allow to identify this recent style object by metrics.
     *
     * @param fontLayout font layout to include
     * @param fontColor text color to include
     * @param align will be ignored
     * @param fontStyle is the font style as it is defined in FastCharacterWriter
     * @return true if the style information is the same
     */
    public final boolean equals( FontLayout fontLayout, int fontColor, int align, int fontStyle ) {
        // The font layout is compared by identity, unlike equals(Object), and the align argument
        // is never used.
        return this.fontLayout == fontLayout && this.color == fontColor && this.ccStyle == fontStyle;
    }

    /**
     * Allow to identify this recent style object by metrics.
     *
     * @param obj can be a FontContex
     * @return true if the provide object is an equal FontContext
     */
    @Override
    public final boolean equals( Object obj ) {
        if( obj == this ) {
            return true;
        } else if( obj instanceof FontContext ) {
            FontContext fc = (FontContext)obj;
            // The comparison calls fc.fontLayout.equals, so a null layout makes this throw, and so
            // does hashCode.
            return fc.fontLayout.equals( fontLayout ) && fc.color == color && fc.ccStyle == ccStyle;
        } else {
            return false;
        }
    }

    /**
     * Get a fast to similar recent styles.
     *
     * @return hash value for this style
     */
    @Override
    public final int hashCode() {
        return color ^ ccStyle ^ fontLayout.hashCode();
    }

    /**
     * Get the font layout for this format.
     *
     * @return the layout of the font
     */
    public final FontLayout getFontLayout() {
        return fontLayout;
    }

    /**
     * Get the style of this context.
     *
     * @return the style
     */
    public final int getCcStyle() {
        return ccStyle;
    }

    /**
     * Get the color of this text context.
     *
     * @return the color
     */
    public final int getColor() {
        return color;
    }

    /**
     * Strikethrough text.
     *
     * @return true for a strikethrough text
     */
    public final boolean isStrikethrough() {
        // The style bits are 1 bold, 2 italic, 4 underline and 8 strikethrough. Any bit can be
        // tested with > 0 because the masks are small positive values.
        return ( ccStyle & 8 ) > 0;
    }

    /**
     * This text is underlined.
     *
     * @return true for an underlined text
     */
    public final boolean isUnderline() {
        return ( ccStyle & 4 ) > 0;
    }

    /**
     * The font style is italic.
     *
     * @return true if the font is set to italic
     */
    public final boolean isItalic() {
        return ( ccStyle & 2 ) > 0;
    }

    /**
     * Get the bold style.
     *
     * @return true if the font is bold
     */
    public final boolean isBold() {
        return ( ccStyle & 1 ) > 0;
    }
}
