package com.inet.font.layout;

public class StyledFontKey {
  private final LayoutFont font;
  private final int color;
  private final int style;

  /**
   * The indicator argument is stored as the style.
   */
  public StyledFontKey(LayoutFont font, int color, int indicator) {
    this.font = font;
    this.color = color;
    this.style = indicator;
  }

    /**
     * Checks if this key has the same font instance, color and style.
     *
     * @param font The font to compare by identity
     * @param color The color to compare
     * @param indicator Not compared
     * @param style The style to compare
     * @return true, if font, color and style match.
     */
  public final boolean matches(LayoutFont font, int color, int indicator, int style) {
    // Unlike equals, the font is compared by identity and the indicator argument is ignored.
    return this.font == font
        && this.color == color
        && this.style == style;
  }

  @Override
  public final boolean equals(Object obj) {
    if (obj == this) {
      return true;
    } else if (obj instanceof StyledFontKey) {
      StyledFontKey key = (StyledFontKey)obj;
      // Fonts are compared with equals, so for CachedMetricsFont the variant is part of the key.
      return key.font.equals(font) && key.color == color && key.style == style;
    } else {
      return false;
    }
  }

  @Override
  public final int hashCode() {
    return color ^ style ^ font.hashCode();
  }

  public final LayoutFont getFont() {
    return font;
  }

  public final int getStyle() {
    return style;
  }

  public final int getColor() {
    return color;
  }

  public final boolean isStrikethrough() {
    // Bits: 1 bold, 2 italic, 4 underline, 8 strikethrough.
    return (style & 0x000008) > 0;
  }

  public final boolean isUnderline() {
    return (style & 0x000004) > 0;
  }

  public final boolean isItalic() {
    return (style & 0x000002) > 0;
  }

  public final boolean isBold() {
    return (style & 0x000001) > 0;
  }
}
