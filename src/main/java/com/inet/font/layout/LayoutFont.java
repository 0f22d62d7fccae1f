package com.inet.font.layout;

import com.inet.logging.LogManager;

import java.awt.Font;

/**
 * Base class of all fonts that can be used by the high level classes.
 */
public abstract class LayoutFont {

  /**
   * The size.
   */
  private final int size;

  /**
   * The name of the font.
   */
  private final String name;

  /**
   * The style of the font.
   */
  private final int style;

  /**
   * A value that caches the hashCode.
   */
  private final int hash;

  /**
   * Baseline of the font.
   */
  private int baseline;

  /**
   * Creates a new font.
   *
   * @param name The name of the font
   * @param style The style of the font: [Font#PLAIN], [Font#BOLD], [Font#ITALIC] or
   *            [Font#BOLD] | [Font#ITALIC].
   * @param size The size in twips
   */
  protected LayoutFont(String name, int style, int size) {
    this.size = size;
    this.name = name;
    // Any bits other than bold and italic are dropped, so they do not affect equals or hashCode.
    this.style = style & (Font.BOLD | Font.ITALIC);
    hash = computeHash( this.name, this.style, this.size );
  }

  /**
   * Checks if a char may need complex text layout.
   *
   * @param ch The char to check
   * @return {@code true} if the char is in the range 0x0590–0x0E7F or is a bidirectional embedding character (0x202A–0x202E)
   */
  protected static boolean isComplexChar( char ch ) {
    // Any complex char makes stringWidth hand the whole string to complexStringWidth, which some
    // subclasses answer with 0.
    return (ch >= 0x0590 && ch < 0x0e80) || (ch >= 0x202a && ch < 0x202f);
  }

  /**
   * Gets the width of a string.
   *
   * @param str The string to measure
   * @return The width of the string in pixels
   */
  public int stringWidth( String str ) {
    int width = 0;
    for( int i = 0, len = str.length(); i < len; i++ ) {
      char charAt = str.charAt( i );
      // The width added up for the chars before the complex one is thrown away.
      if( isComplexChar( charAt ) ) {
        return complexStringWidth( str );
      }
      int w = charWidth( charAt );
      // Negative widths mean a missing glyph; they are logged and add nothing to the total.
      if( w >= 0 ) {
        width += w;
      } else {
        LogManager.getApplicationLogger().warn( "symbol not found c=" + (int)charAt );
      }
    }
    return width;
  }

  /**
   * Calculates the width of a complex string.
   *
   * @param str The string to measure
   * @return The width of the complex string in pixels
   */
  public abstract int complexStringWidth( String str );

  /**
   * Calculates the width of a character.
   *
   * @param charAt The character to measure
   * @return The width of the character in pixels
   */
  public abstract int charWidth( char charAt );

  /**
   * Returns the ascent of the font in pixels
   *
   * @return Ascent in pixels
   */
  public abstract int getAscent();

  /**
   * Returns the descent of the font in pixels
   *
   * @return Descent in pixels
   */
  public abstract int getDescent();

  /**
   * Returns the leading height of the font in pixels
   *
   * @return Leading in pixels
   */
  public abstract int getLeading();

  /**
   * Returns the name of the font.
   *
   * @return The name of the font.
   */
  public final String getName() {
    return name;
  }

  /**
   * Returns the font size.
   *
   * @return The size in twips
   */
  public final int getSize() {
    return size;
  }

  /**
   * Returns the size of the font in points.
   *
   * @return size of the font in points
   */
  public final int getPointSize() {
    // Size is in twips, 20 per point, so 250 twips gives 12 points after flooring.
    return (int)Math.floor( ((double)size) / (20.0) );
  }

  /**
   * Returns the style of the font.
   *
   * @return Font.PLAIN or Font.ITALIC or Font.BOLD or Font.BOLD | Font.ITALIC
   */
  public final int getStyle() {
    return style;
  }

  /**
   * Checks if a font has an equal size, style and name
   *
   * @param name The name to check
   * @param style The style to check
   * @param size The size to check
   * @return `true` if this font and the parameters define the same font, otherwise `false`
   */
  public final boolean matches(String name, int style, int size) {
    return this.size == size && this.style == style && this.name.equals( name );
  }

  /**
   * Overridden: We want a fast equals.
   */
  @Override
  public boolean equals( Object obj ) {
    if( obj == this ) {
      return true;
    } else if( obj instanceof LayoutFont ) {
      LayoutFont f = (LayoutFont)obj;
      // Subclasses may add conditions to equals but must keep hashCode, which is final, consistent
      // with these three fields.
      return (f.size == size && f.style == style && f.name.equals( name ));
    } else {
      return false;
    }
  }

  /**
   * Calculates an equals hash code of a LayoutFont.
   */
  public static final int computeHash( String name, int style, int size ) {
    // Style is masked the same way as in the constructor, so a raw style gives the same hash as
    // the stored one.
    return ((name.hashCode()*31) + size)*31 + (style & (Font.BOLD | Font.ITALIC));
  }

  /**
   * Overridden: We want a fast hashCode.
   */
  @Override
  public final int hashCode() {
    return hash;
  }

  /**
   * Creates the AWT font synonym of this font.
   *
   * @return The AWT font
   */
  public Font createAwtFont() {
    // Dividing twips by 15 gives pixels at 96 dpi, e.g. 240 twips become a 16 pixel font; sizes
    // below 15 twips give size 0.
    return new Font( name, style, size/15 );
  }

  /**
   * Checks whether this font is substituted. Always `false` here.
   *
   * @return `true` if the font is substituted
   */
  public boolean isSubstituted() {
    return false;
  }

  /**
   * Sets the baseline of this font. The baseline is not a part of the font parameters, so it is not used by equals or hashCode.
   *
   * @param baseline The absolute baseline in twips
   */
  public void setBaseline( int baseline ) {
    // Mutable state on a font that may be shared as a map key, so whoever shares the font also
    // shares this value.
    this.baseline = baseline;
  }

  /**
   * Return the absolute baseline.
   *
   * @return The absolute baseline in twips
   */
  public int getBaseline() {
    return baseline;
  }

  /**
   * Checks if a character can be displayed by this font.
   *
   * @param c The character to check
   * @return `true` this font can display the character, otherwise `false`
   */
  public boolean canDisplay( char c ) {
    return true;
  }

}
