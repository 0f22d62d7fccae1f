package com.inet.report.adhoc.server.theming;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Theme font object storing all needed information about a font to be applied.
 * <p>
 * To change the font values the object has be read, copied and written.
 */
public class ThemeFont {

    @Nonnull
    private String name;

    private int size;

    private int color;

    private int style;

    /**
     *
     * @param name name of font. Must not be empty after trim
     * @param size size of font
     * @param color color of font
     * @param style style of font as bit mask: 1 = bold, 2 = italic, 4 = underline
     */
    public ThemeFont(@Nonnull String name, int size, int color, int style) {
        // A null name throws NullPointerException here rather than IllegalArgumentException.
        if(name.trim().isEmpty()) {
            throw new IllegalArgumentException("name must not be empty after trim");
        }
        this.name = name;
        // Size is not checked; callers pass values in 1/20 pt, and zero or negative values are
        // stored as given.
        this.size = size;
        this.color = color;
        // Style bits above 4 are kept but ignored by the CSS writer and the isBold/isItalic
        // checks.
        this.style = style;
    }

    /**
     * @return font name
     */
    public @Nonnull String getName() {
        return name;
    }

    /**
     * @return font size
     */
    public int getSize() {
        return size;
    }

    /**
     * @return font color
     */
    public int getColor() {
        return color;
    }

    /**
     * @return font style as bit mask: 1 = bold, 2 = italic, 4 = underline
     */
    public int getStyle() {
        return style;
    }

    /**
     * @return returns if the bold flag of the style is set
     */
    public boolean isBold() {
        // No isUnderline accessor exists; callers test bit 4 of getStyle directly.
        return (style & 1) > 0;
    }

    /**
     * @return returns if the italic flag of the style is set
     */
    public boolean isItalic() {
        return (style & 2) > 0;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Equality and hashing cover all four fields, so two fonts differing only in style bits
        // are not equal.
        return Objects.hash(color, name, size, style);
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ThemeFont other = (ThemeFont)obj;
        return color == other.color && Objects.equals(name, other.name) && size == other.size && style == other.style;
    }

}
