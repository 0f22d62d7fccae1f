package com.inet.font.layout;

/**
 * Font in which every printable character has the same width of 60% of the font size.
 */
public class FixedWidthFont extends CachedMetricsFont {

  private final int width;

  public FixedWidthFont( LayoutFont font ) {
    super( font );
    // Rounds 60% of the size to the nearest unit, e.g. size 245 gives (1470 + 5) / 10 = 147.
    width = (6 * getSize() + 5)/10;
  }


  @Override
  public int charWidth( char charAt ) {
    // control characters have no width
    if( charAt < ' ' ) {
      return 0;
    }
    return width;
  }

}
