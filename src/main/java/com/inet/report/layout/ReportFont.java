package com.inet.report.layout;

import com.inet.report.BaseUtils;

import java.awt.Font;
import java.util.HashMap;

/**
 * Interface for report fonts. These fonts are implementations rendering independent and only holds measure information for a
 * specific font and style combination.<br>
 * For a rendering dependant font implemented {@link DisplayFont}.
 */
public abstract class ReportFont
{
  private final int size;

  private final String name;

  private final int style;

  private final int cachedHash;

  private int index;

  private HashMap<Character, ReportFont> glyphMap;

  /**
   * Create a ReportFont
   *
   * @param family the font family
   * @param style font style attributes
   * @param size font size
   */
  protected ReportFont( String family, int style, int size )
  {
    this.size = size;
    this.name = family;
    // Only the bold and italic bits are kept, so other style flags never affect equals or the
    // hash. matches compares the style unmasked, so callers must pass an already masked style.
    this.style = style & ( java.awt.Font.BOLD | java.awt.Font.ITALIC );
    // All inputs are final, so the hash is computed once here and hashCode only returns it.
    this.cachedHash = computeHash( name, this.style, this.size );
  }

  /**
   * Checks if c is a character that needs complex text measuring (right-to-left and other complex scripts, bidi control
   * characters).
   *
   * @param c the char to be checked
   * @return if the char needs complex text measuring
   */
  protected static boolean isComplexChar( char c )
  {
    // Half-open ranges U+0590..U+0E7F and U+202A..U+202E. The second range is the bidi embedding
    // and override controls.
    return c >= 0x0590 && c < 0xe80 || c >= 0x202a && c < 0x202f;
  }

  /**
   * Measures the width of a string in twips.
   *
   * @param s the string to be measured
   * @return the width of the string
   * @see #charWidth(char)
   */
  public int stringWidth( String s )
  {
    int width = 0;
    final int count = s.length();
    for( int i = 0; i < count; ++i )
    {
      char c = s.charAt( i );
      // One complex char sends the whole string to measureString and drops the partial sum,
      // because shaped text cannot be measured as a sum of single chars.
      if( isComplexChar( c ) )
      {
        return measureString( s );
      }
      int w = charWidth( c );
      // A negative width means no glyph. That char adds 0 and logs a warning each time it occurs.
      // An empty string returns 0.
      if( w >= 0 )
      {
        width += w;
      }
      else
      {
        BaseUtils.warning( "symbol not found c=" + (int)c );
      }
    }
    return width;
  }

  /**
   * The ascent of this report font, it represents a measurement upwards.
   *
   * @return the ascent of this report font
   */
  public abstract int getAscent();

  /**
   * The descent of this font, it represents a measurement downwards.
   *
   * @return the descent of this font
   */
  public abstract int getDescent();

  /**
   * The leading of of this font, the leading is the gap between two lines.
   *
   * @return the leading of this font
   */
  public abstract int getLeading();

  /**
   * measure the string width. This method must ba called for complex text (arabic, ...)
   *
   * @param text the string to be measure
   * @return the measured width in twips
   * @see #stringWidth(String)
   */
  public abstract int measureString( String text );

  /**
   * Measures the width of a character.
   *
   * @param c the char to be measured
   * @return the width of the character in twips.
   */
  public abstract int charWidth( char c );

  /**
   * Name this this font.
   *
   * @return the font name
   */
  public final String getName()
  {
    return name;
  }

  /**
   * Size of this report font
   *
   * @return the font size in twips
   */
  public final int getSize()
  {
    return size;
  }

  /**
   * Size of the font in points.
   *
   * @return the font size in points
   */
  public final int getPointSize()
  {
    // 20 twips per point, rounded down: 250 twips gives 12 points.
    return (int)Math.floor( size / 20d );
  }

  /**
   * A style combination of <code>Font.PLAIN</code>, <code>Font.BOLD</code> and <code>Font.ITALIC</code>.
   *
   * @return the font fontStyle
   */
  public final int getStyle()
  {
    return style;
  }

  /**
   * Tests if this font matches the params.
   *
   * @param family the font name
   * @param style fontStyle
   * @param size font size
   * @return <code>true</code> if the parameters are matches this font, <code>false</code> otherwise.
   */
  public final boolean matches( String family, int style, int size )
  {
    return this.size == size && this.style == style && this.name.equals( family );
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals( Object obj )
  {
    if( obj == this )
    {
      return true;
    }
    if( obj instanceof ReportFont )
    {
      ReportFont f = (ReportFont)obj;
      // Compares the same fields the hash uses, so equal fonts share a hash. The class is not
      // compared, so different subclasses with the same name, style and size are equal.
      return f.size == size && f.style == style && f.name.equals( name );
    }
    return false;
  }

  /**
   * The hashcode for a font and style combination.
   *
   * @param family the font name
   * @param style the style
   * @param size the size
   * @return the hash
   */
  public static final int computeHash( String family, int style, int size )
  {
    return size ^ style ^ family.hashCode();
  }

  /**
   * The hashcode for this font.<br>
   * It is a combination from the style, size and name.
   *
   * @return the hash
   */
  @Override
  public final int hashCode()
  {
    return cachedHash;
  }

  /**
   * Creates an AWT {@link java.awt.Font}.
   *
   * @return the new created AWT {@link java.awt.Font}
   */
  public Font createFont()
  {
    // The AWT size is in pixels at 15 twips per pixel, truncated: 240 twips (12 pt) gives 16.
    return new Font( name, style, size / 15 );
  }

  /**
   * If the font is the fallback font.
   *
   * @return <code>true</code> is the font is the fallback font, <code>false</code> otherwise.
   */
  public boolean isFallback()
  {
    return false;
  }

  /**
   * Set the index of this fallback font.
   *
   * @param index the index
   */
  public void setIndex( int index )
  {
    this.index = index;
  }

  /**
   * The index of this font, for fallback fonts set by {@link #setIndex(int)}, for primary fonts 0.
   *
   * @return the index
   */
  public int getIndex()
  {
    return index;
  }

  /**
   * Checks if this ReportFont can display the the character provided.
   * 
   * @param c the character to check
   * @return <code>true</code> if the character can be displayed. <code>false</code> otherwise.
   */
  public boolean canDisplay( char c )
  {
    return true;
  }

  /**
   * Returns the glyphMap for this font.
   *
   * @return the Map containing the glyphs for this font.
   */
  public HashMap<Character, ReportFont> getGlyphMap()
  {
    return glyphMap;
  }
}
