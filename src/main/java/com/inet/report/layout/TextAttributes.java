package com.inet.report.layout;

/**
 * Contains the basic textstyle to be used by the linebreaker to caculate text
 * extents.
 *
 */
public class TextAttributes
{
    private final ReportFont font;

    private final int color;

    private final int style;

    /**
     * Constructor
     *
     * @param f Schriftart
     * @param c Farbe
     * @param s TextStyle
     *
     */
    public TextAttributes(ReportFont f, int c, int s)
    {
        font = f;
        color = c;
        style = s;
    }

    public final boolean matches(ReportFont a_font, int a_color1, int a_color2, int a_style)
    {
        // The font is compared by identity here, unlike equals, which uses font.equals.
        return font == a_font && color == a_color1 && style == a_style;
    }

    /**
     * Vergleich mit einem Objekt
     * @param obj Vergleichsobjekt
     *
     * @see java.lang.Object#equals(java.lang.Object)
     *
     * @return true/false
     */
    @Override
    public final boolean equals(Object obj)
    {
        if (obj == this) {
            return true;
        }

        if (obj instanceof TextAttributes) {
            TextAttributes values = (TextAttributes)obj;
            // Both fonts must be non-null, because equals and hashCode are called on them.
            return values.font.equals(font) && values.color == color && values.style == style;
        }
        return false;
    }

    /**
     * @see java.lang.Object#hashCode()
     *
     * @return hashcode
     */
    @Override
    public final int hashCode()
    {
        // This stays consistent with equals as long as ReportFont.hashCode agrees with its equals.
        return color ^ style ^ font.hashCode();
    }

    public final ReportFont getFont()
    {
        return font;
    }

    public final int getStyle()
    {
        return style;
    }

    public final int getColor()
    {
        return color;
    }

    /**
     * @return true wenn der Text durchgestrichen sein soll,sonst false
     */
    public final boolean isStrikethrough()
    {
        // style is a bit set: 1 bold, 2 italic, 4 underline, 8 strikethrough. For example, 5 means
        // bold and underlined.
        return (style & 8) > 0;
    }

    /**
     * @return true wenn der Text unterstreichen soll,sonst false
     */
    public final boolean isUnderline()
    {
        return (style & 4) > 0;
    }

    /**
     * @return true wenn der Text kursiv ist,sonst false
     */
    public final boolean isItalic()
    {
        return (style & 2) > 0;
    }

    /**
     * @return true wenn der Text fett ist,sonst false
     */
    public final boolean isBold()
    {
        return (style & 1) > 0;
    }
}
