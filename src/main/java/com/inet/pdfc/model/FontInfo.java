package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

import java.awt.FontMetrics;

/**
 * FontInfo is a representation of java.awt.Font, extended with some needed functionality.
 * One aspect is to be able to obtain metrics without a Graphics2D. It can switch styles,
 * and measure widths only taking into account a string or a single char. Width used by
 * advance of the pdf-stream sometimes are not equivalent to the widths derived by real
 * glyph-widths. The real glyph-widths can be substandard, long, or can be counter to the
 * character set used. Most widths and heights are in points. All coordinates are counted
 * from top left, all angles positive clockwise.
 * 
 * These custom implementations were first based on java.awt.Font and java.awt.FontMetrics,
 * but for a performance reason and for custom styles of Java Fonts, the FontMetrics object
 * was reimplemented here. A Font + Style, is called a face, in this code it is represented
 * by a FontInfo object.
 *
 */
@JsonData
@InternalApi
public interface FontInfo
{
  /** Plain style */
  static final int PLAIN = 0;
  /** Bold style */
  static final int BOLD = 1;
  /** Italic style */
  static final int ITALIC = 2;
  /** Underline style */
  static final int UNDERLINED = 4;
  /** Strikethrough style */
  static final int STRIKETHROUGH = 8;
  /** Subscript style */
  static final int SUBSCRIPT = 1 << 4;
  /** Superscript style */
  static final int SUPERSCRIPT = 1 << 5;

  /**
   * Returns the space width for the font style.
   * 
   * @param pTextSize the size of the font in points
   * @return the width in point
   */
  double getWSWidth( float pTextSize );

  /**
   * Returns whether this font contains a non-missing glyph for the whitespace character ' '.
   * @return true, if a valid glyph exist
   */
  public default boolean hasWhiteSpace()
  {
    // Checks the glyph through the metrics for style 12, which is the ITALIC and UNDERLINED bits
    // combined.
    return getMetrics( 12 ).getFont().canDisplay( ' ' );
  }
  
  /**
   * Returns a font metrics, according to the style.
   * 
   * @param pStyle the style PLAIN,ITALIC,BOLD 
   */
  public FontMetrics getMetrics( int pStyle );
  
  /**
   * Get the Ascend of the font 
   * @param pTextSize font size
   */
  public float getAscend(int pTextSize);

  /**
   * Gets the family name of this <code>Font</code>.
   * <p>
   * The family name of a font is font specific. Two fonts such as Arial Italic
   * and Arial Bold will have the same family name, "Arial", but will have
   * different names.
   * 
   * @return a <code>String</code> containing the family name of this
   *         <code>Font</code>.
   */
  public String getFamilyName();

  /**
   * Returns the platform style code for this <code>Font</code>.
   * 
   * @return the style code for this <code>Font</code> which will be one of the
   *         following values: <ul><li> {@link #PLAIN} </li>
   *         <li> {@link #BOLD} </li>
   *         <li> {@link #ITALIC} </li></ul>
   */
  public int getStyle();

  /**
   * Get a Name, this is a composition of family name and style, also suitable
   * as a unique identifier
   *
   * @return The name
   */
  public String getFontName();

  /**
   * Get a particular Name, could be the PostSriptName, remove any styles + serifs in it unless
   * this name should be used by awt.
   */
  public default String getActualFontName()
  {
    return getFontName();
  }

  /**
   * Equals by its name.
   * 
   * @param info to compare with
   * @return true if equal
   * @see Object#equals(Object)
   */
  @Override
  public boolean equals( Object info );

  /**
   * Hash by its name.
   * 
   * @return the hash code.
   * @see Object#hashCode()
   */
  @Override
  public int hashCode();
}
