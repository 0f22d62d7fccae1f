package com.inet.report.layout;

import com.inet.report.pool.TrueTypeSubset;

import java.awt.Font;
import java.util.HashMap;

/**
 * A font instanz in the PDF file which is created from a TrueTypeSubset
 *
 */
public class DynamicFont extends PoolFont {

  private final TrueTypeSubset fontPool;

  /**
   * create the font
   * 
   * @param cmapPool the font pool used to build this font
   * @param fontName the logical name of the font
   * @param style the style for the java2d font to get as a proxy
   */
  public DynamicFont( TrueTypeSubset cmapPool, String fontName, int style ) {
    super( cmapPool.getFont(), fontName, style );
    this.fontPool=cmapPool;
  }
  
  /**
   * @return the font pool this font is based on
   */
  public final TrueTypeSubset getFontPool() {
    return fontPool;
  }

  /**
   * Get width to display a character
   * @param c
   *            character to display
   */
  @Override
  public int measureChar( char c ) { 
    HashMap<Character, FontMetricsBase> fm = getFallbackFonts();
    if( fm!=null ) {
      FontMetricsBase f=fm.get(c);
      if( f!=null ) {
        if( f.canBreakAt( c ) ) {
          return f.measureChar(c);
        }
      }
    }
    return (fontPool.getCharWidth(c)*getSize()+500)/1000;
  }

  public int getPoolHeight() {
    return fontPool.getFontLength();
  }
  
  @Override
  public int measureWord(String s) {
    return measureString( s, true );
  }
  
  int measureString( String s, boolean itemText ) {
    StringBuffer sb=null;
    if( ArabicBidi.containsRtl( s ) ) {
      sb = new StringBuffer();
      s =  ArabicBidi.reorderRuns( s, sb, itemText ); 
    }
    int count=0;
    for (int i=0;i<s.length();i++) {
      char c=s.charAt( i );
      int szChar=measureChar( c );
      count+=szChar;
    }
    if( sb!=null ) {
      for (int i=0;i<sb.length();i++) {
        char c=sb.charAt( i );
        measureChar( c );
      }
    }
    return count;
  }

  @Override
  public boolean isSymbolFont() {
    return fontPool.isSymbolFont();
  }

}
