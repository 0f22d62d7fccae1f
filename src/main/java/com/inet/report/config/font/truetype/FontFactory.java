package com.inet.report.config.font.truetype;

import com.inet.report.config.font.FontFamily;
import com.inet.report.config.font.IRendererPostscript;

/**
 * Factory for dynamic not installed font creation
 *
 *
 */
public class FontFactory {

  private String[] fontNames;
  private FontCollection fontCollection;
  private int idx;
  private int startFileOffset;
  /**
   * -1 means no end offset has been set.
   */
  private int endFileOffset = -1;
  private FontFamily fontFamily;
  private int style;
//  data of font, not read here -> null at the beginning
  private TTFontData fontData;
  /** indicates whether the font has a symbol charset */
  private boolean isSymbol;
  /**
   * The family names as reported by the API; equalsToFamilyName checks against these, so a null
   * array matches nothing.
   */
  private String[] familyNamesArr;
  private int[] unicodeRanges;
  private TTFont ttFont;

  /**
   * Creates the factory without reading font data.
   *
   * @param fontFamily FontFamily
   * @param style int
   * @param fontNames String[]
   * @param fontCollection FontCollection
   * @param idx int
   * @param apiFontFamilyNames String[]
   */
  FontFactory(FontFamily fontFamily, int style, String[] fontNames, FontCollection fontCollection, int idx, String[] apiFontFamilyNames) {
    this.fontFamily = fontFamily;
    this.style = style;
    this.fontNames = fontNames;
    this.fontCollection = fontCollection;
    this.idx = idx;
    this.familyNamesArr = apiFontFamilyNames;
  }

  /**
   * Get TTFont from TrueTypeFontFactory. A new instance is created if a postscript renderer is given.
   *
   * @return the TTFont
   */
  public TTFont getFontTT(IRendererPostscript postscript) {
    // The cached TTFont is reused only without a postscript renderer; each call with a renderer
    // builds a new one and replaces the cache.
    if (ttFont == null || postscript != null) {
      // The parsed font data is read once, on first use, with the first font name, and is shared
      // by every TTFont built afterwards.
      if(fontData == null){
        fontData = new TTFontData(fontCollection, idx, getFontNames()[0]);
      }
      ttFont = new TTFont(fontCollection, fontData, style, postscript, getFontNames());
    	if(getFontFamily().isEmbedded()){
    		ttFont.setEmbedded();
    	}
      // Keeps the index of the face inside a font collection file so the right face is addressed
      // later.
      ttFont.ttcFont_index = idx;
    }
    return ttFont;
  }

  /**
   *
   * @param flag boolean
   */
  void setSymbolFlag( boolean flag) {
    isSymbol = flag;
  }

  /**
   * if the fonts charset is symbol flag returns true, otherwise false.
   * @return boolean
   */
  boolean getSymbolFlag() {
    return isSymbol;
  }

  /**
   *
   * @param str String Text to check
   * @return boolean TRUE if the text is equal to a family name of this font.
   */
  boolean equalsToFamilyName( String str) {
    // Compared case-sensitively; a null argument or null array gives false.
    if ( familyNamesArr != null && str != null) {
      for ( int i=0; i<familyNamesArr.length; i++) {
        if ( str.equals( familyNamesArr[ i])) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   *
   * @return String[] internal name of font
   */
  String[] getFontNames(){
    return fontNames;
  }

  /**
   * Set first byte to define font.
   *
   * @param offset int
   */
  void setStartFileOffset(int offset) {
    startFileOffset = offset;
  }

  /**
   * Set last byte to define font.
   *
   * @param offset int
   */
  void setEndFileOffset(int offset) {
    endFileOffset = offset;
  }

  FontFamily getFontFamily() {
    return fontFamily;
  }

  int getStyle() {
    return style;
  }

  /**
   * Sets the unicode ranges these the font supports
   */
  void setUnicodeRanges(int[] unicodeRanges) {
    this.unicodeRanges = unicodeRanges;
  }
}
