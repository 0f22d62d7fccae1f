package com.inet.report.layout;

import java.util.HashMap;

/**
 * A RotatedGlyphFontLayout is used if a font is rotated. Rotated fonts have unusual chars widths.
 */
public class RotatedGlyphFontLayout extends FontLayout {


  private final FontLayout layout;
  /**
   * True only when the wrapped layout is a TTFontLayout.
   */
  private boolean isEmbeddedFont;
  /**
   * Values 1 and 2 give rotated-glyph metrics; every other value passes through to the wrapped
   * layout's widths.
   */
  private int orientation;

  /**
   * Creates a new RotatedGlyphFontLayout.
   * 
   * @param layout see FontLayout.
   * @param orientation see FontLayout.
   */
  public RotatedGlyphFontLayout( FontLayout layout, int orientation ) {
    super( layout.getName(), layout.getStyle(), layout.getSizeTwips() );
    this.layout = layout;
    if( layout instanceof TTFontLayout )
      isEmbeddedFont = true;
    this.orientation = orientation;
  }

  /**
   * Get the charWidth. If the font is an embedded true type font the wrapped layout is queried as well.
   */
  @Override
  public int charWidth( char c ) {
    if( orientation == 2 || orientation == 1 ) {
      if( isEmbeddedFont ) {
        // The result is thrown away; the call runs only for whatever it does inside the embedded
        // font layout.
        layout.charWidth( c );
      }
      // a rotated glyph takes the height of the font (ascent + descent) as its width
      return layout.getAscent() + layout.getDescent();
    } else
      return layout.charWidth( c );
  }

  /**
   * @see FontLayout
   */
  @Override
  public int stringWidth( String str ) {
    // Every character gets the same width, so, for example, an ascent of 180 and a descent of 60
    // make "abc" 3 × 240 = 720 wide.
    if( orientation == 2 || orientation == 1 ) {
      int height = layout.getAscent() + layout.getDescent();
      return height * str.length();
    } else {
      int width = 0;
      for( int i = 0; i < str.length(); ++i ) {
        char c = str.charAt( i );
        width += layout.charWidth( c );
      }
      return width;
    }
  }

  /**
   * @see FontLayout.
   */
  @Override
  public int getAscent() {
    return layout.getAscent();
  }

  /**
   * @see FontLayout.
   */
  @Override
  public int getDescent() {
    return layout.getDescent();
  }

  /**
   * @see FontLayout.
   */
  @Override
  public int getLeading() {
    return layout.getLeading();
  }

  @Override
  public int stringWidthSpecial( String str ) {
    // Registers the characters with the embedded font before the rotated width is calculated.
    if( isEmbeddedFont )
      ((TTFontLayout)layout).registerCharactersAndCalculateWidth( str, false );
    return stringWidth( str );
  }

  /**
   * Get the wrapped FontLayout.
   * 
   * @return the wrapped layout
   */
  public FontLayout getWrappedFontLayout() {
    return layout;
  }

  /**
   * @see FontLayout.
   */
  @Override
  public HashMap<Character, FontLayout> getCharToFontLayoutMap() {
    return layout.getCharToFontLayoutMap();
  }
}
