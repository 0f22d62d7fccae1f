package com.inet.report.adhoc.server.theming;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Generic font definition for generating render specific fonts
 */
public class ThemeFont
{
    @Nonnull
    private String name;

    private int fontSize;

    private int fontColor;

    private int fontStyle;

    /**
     * Constructor.
     *
     * @param fontFamilyName name of the font.
     * @param fontSize value of the font size in points x 20
     * @param fontColor RGB color value
     * @param fontStyle basic style bit field like bold
     * @throws IllegalArgumentException fontFamilyName must not be empty after trim()
     */
    public ThemeFont(@Nonnull String fontFamilyName, int fontSize, int fontColor, int fontStyle)
    {
        // Rejects empty and whitespace-only names; a null name throws NullPointerException here
        // instead.
        if (fontFamilyName.trim().isEmpty())
        {
            throw new IllegalArgumentException("name must not be empty after trim");
        }
        // The untrimmed name is stored, so surrounding spaces reach the CSS output.
        this.name = fontFamilyName;
        this.fontSize = fontSize;
        this.fontColor = fontColor;
        this.fontStyle = fontStyle;
    }

    /**
     * Getter of the font name. Never empty.
     *
     * @return name of the font.
     */
    public @Nonnull String getName()
    {
        return name;
    }

    /**
     * Getter of the font size.
     *
     * @return value of the font size in points x 20
     */
    public int getFontSize()
    {
        return fontSize;
    }

    /**
     * Getter of the font color.
     *
     * @return RGB color value
     */
    public int getFontColor()
    {
        return fontColor;
    }

    /**
     * Getter of the font style
     *
     * @return basic style bit field like bold
     */
    public int getFontStyle()
    {
        return fontStyle;
    }

    /**
     * @return the font size in points x 20, same as {@link #getFontSize()}
     */
    public int getSize()
    {
        return fontSize;
    }

    /**
     * @return the font color, same as {@link #getFontColor()}
     */
    public int getColor()
    {
        return fontColor;
    }

    /**
     * @return the basic style bit field, same as {@link #getFontStyle()}
     */
    public int getStyle()
    {
        return fontStyle;
    }

    /**
     * Test if the style is bold.
     *
     * @return true if the style is bold
     */
    public boolean isBold()
    {
        // Bit 1 is bold, 2 italic and 4 underline, matching AdHocTheme.calcFontStyle; there is no
        // getter for underline, so callers test bit 4 of getFontStyle.
        return (this.fontStyle & 1) > 0;
    }

    /**
     * Test if the style is italic.
     *
     * @return true if the style is italic
     */
    public boolean isItalic()
    {
        return (this.fontStyle & 2) > 0;
    }

    @Override
    public int hashCode()
    {
        // Covers the same four fields as equals, keeping equal fonts at equal hash codes.
        return Objects.hash(fontColor, name, fontSize, fontStyle);
    }

    @Override
    public boolean equals(@Nullable Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ThemeFont other = (ThemeFont)obj;
        return fontColor == other.fontColor && Objects.equals(name, other.name) && fontSize == other.fontSize
                && fontStyle == other.fontStyle;
    }

}
