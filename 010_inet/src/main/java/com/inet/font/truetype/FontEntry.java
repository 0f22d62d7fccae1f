package com.inet.font.truetype;

import com.inet.font.FontFamily;
import com.inet.font.FontResolver;

/**
 * An entry for a font face found while reading the font files.
 * It creates a new {@link TrueTypeFont3} instance for every request with a resolver.
 */
public class FontEntry {

  private String[] fontNames;

  private TrueTypeFont source;

  private int idx;

  private FontFamily family;

  private int style;

  private TrueTypeFont4 fileInfo;

  private boolean symbolic;

  private String[] alternateNames;

  /**
   * stores the last used {@link TrueTypeFont3}.
   */
  private TrueTypeFont3 font;

  FontEntry(FontFamily family, int style, String[] fontNames, TrueTypeFont source, int idx, String[] alternateNames) {
    this.family = family;
    this.style = style;
    this.fontNames = fontNames;
    this.source = source;
    this.idx = idx;
    this.alternateNames = alternateNames;
  }

  /**
   * @param resolver the font's external elements resolver.
   * @return the {@link TrueTypeFont3} instance.
   */
  public TrueTypeFont3 getFont(FontResolver resolver) {
    // A call with a resolver always builds a new font, replacing the cached one; a null resolver
    // reuses the last instance.
    if (this.font == null || resolver != null) {
      // File info is created once with the first font name and shared by every font built from
      // this entry.
      if (fileInfo == null) {
        fileInfo = new TrueTypeFont4(source, idx, getFontNames()[0]);
      }
      this.font = new TrueTypeFont3(source, fileInfo, style, resolver, getFontNames());
      if (getFontFamily().isEmbedded()) {
        font.markEmbedded();
      }
      // Records which face of the source file this font was built from.
      font.fontIndex = idx;
    }
    return this.font;
  }

  void setSymbolic(boolean symbolic) {
    this.symbolic = symbolic;
  }

  boolean isSymbolic() {
    return symbolic;
  }

  boolean hasAlternateName(String name) {
    if (alternateNames != null && name != null) {
      for (int i = 0; i < alternateNames.length; i++) {
        if (name.equals(alternateNames[i])) {
          return true;
        }
      }
    }
    return false;
  }

  String[] getFontNames() {
    return fontNames;
  }

  FontFamily getFontFamily() {
    return family;
  }

  int getStyle() {
    return style;
  }
}
