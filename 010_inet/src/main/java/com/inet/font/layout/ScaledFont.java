package com.inet.font.layout;

import com.inet.font.FontMetricsInfo;

/**
 * Wraps a {@link ToUnicodeCMap} font with a font size so text is measured at the scale that the surrounding layout uses.
 *
 * Ascent, descent and leading come from the encoder of the base font and are scaled by the size once at construction.
 * Glyph advances are given by the base font in 1/1000 of the size and are scaled with rounding via `(code * size + 500) / 1000`.
 **/
public class ScaledFont extends LayoutFont implements FontMetricsInfo {

  private ToUnicodeCMap baseFont;

  int ascent, descent, leading;

  /**
   * Creates a new font with the specified size.
   *
   * @param baseFont The ToUnicodeCMap to scale
   * @param size The font size
   */
  public ScaledFont(ToUnicodeCMap baseFont, int size) {
    // The super call fixes name, style and size before initParams runs, so getSize() already holds
    // the scaled size when the metrics are computed.
    super(baseFont.getName(), baseFont.getStyle(), size);
    this.baseFont = baseFont;
    // Ascent, descent and leading are computed once here; a later change of the encoder's metrics
    // is not reflected.
    initParams();
  }

  /**
   * Returns the second leading value of the base font's encoder.
   *
   * @return The value of the encoder
   */
  @Override
  public int getLeading2() {
    // This and the following metric getters pass the encoder value through unscaled, unlike
    // ascent, descent and leading.
    return baseFont.getEncoder().getLeading2();
  }

  /**
   * Returns the weight of the font (boldness).
   *
   * @return The weight of the font
   */
  @Override
  public int getWeight() {
    return baseFont.getEncoder().getWeight();
  }

  /**
   * Returns the heights of capital characters in this font.
   *
   * @return The heights of capital characters in this font
   */
  @Override
  public int getCapHeight() {
    return baseFont.getEncoder().getCapHeight();
  }

  /**
   * Returns the heights of `x` characters in this font.
   *
   * @return The heights of 'x' characters in this font
   */
  @Override
  public int getXHeight() {
    return baseFont.getEncoder().getXHeight();
  }

  /**
   * Returns the font units per em.
   *
   * @return The font units per em
   */
  @Override
  public int getUnitsPerEm() {
    return baseFont.getEncoder().getUnitsPerEm();
  }

  @Override
  public int getItalicAngle() {
    return baseFont.getEncoder().getItalicAngle();
  }

  /**
   * Returns the font flags.
   *
   * @return The font flags
   */
  @Override
  public int getFlags() {
    return baseFont.getEncoder().getFlags();
  }

  /**
   * Complex text is not measured by this font.
   *
   * @param str The string to measure
   * @return always 0
   */
  @Override
  public int complexStringWidth( String str ) {
    return 0;
  }

  /**
   * Calculates the width of a character from the base font's glyph advance, scaled to the configured font size.
   *
   * @param charAt The character to measure
   * @return The width of the character
   */
  @Override
  public int charWidth( char charAt ) {
    // The advance is in 1/1000 of the size and is rounded to the nearest unit, e.g. code 556 at
    // size 240 gives (133440 + 500) / 1000 = 133.
    return (baseFont.getCode( charAt ) * getSize() + 500) / 1000;
  }

  /**
   * Returns the ascent of the font in twips
   *
   * @return Ascent in twips
   */
  @Override
  public int getAscent() {
    return ascent;
  }

  /**
   * Returns the descent of the font in twips
   *
   * @return Descent in twips
   */
  @Override
  public int getDescent() {
    return descent;
  }

  /**
   * Returns the leading height of the font in twips
   *
   * @return Leading in twips
   */
  @Override
  public int getLeading() {
    return leading;
  }


  /**
   * Initializes the parameters of the font.
   */
  private void initParams() {
    // These divisions truncate instead of rounding, so for example ascent 905 at size 250 gives
    // 226, not 226.25 rounded; negative encoder values truncate toward zero.
    ascent = (baseFont.getEncoder().getAscent() * getSize()/1000);
    descent = (baseFont.getEncoder().getDescent() * getSize()/1000);
    leading = (baseFont.getEncoder().getLeading() * getSize()/1000);
  }
}
