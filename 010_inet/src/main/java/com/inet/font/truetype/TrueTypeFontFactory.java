package com.inet.font.truetype;

import com.inet.font.FontResolver;
import com.inet.font.cache.FontNameNormalizer;
import com.inet.font.type1.Type1FontLoader;

import java.awt.Font;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * This Factory finds the closest matching font and returns the TrueTypeFont instance.
 */
public class TrueTypeFontFactory {

  /**
   * Finds or generates a Font object
   *
   * @param name  the font name.
   * @param style the font-style.
   * @param resolver the font's resolver.
   * @param isEmbedded set if the font is embedded.
   * @param embeddedFonts a map of embedded fonts ({@link TrueTypeFont3} is key and {@link TrueTypeSubsetFont} is the value).
   * @return the Font object or null by no found Font.
   */
  public static final TrueTypeFont2 createFont(String name, int style, FontResolver resolver, boolean isEmbedded,
                                               @Nullable Map<TrueTypeFont3, TrueTypeSubsetFont> embeddedFonts) {
    FontEntry entry = null;
    // Same search order as FontRegistry.findEntry: requested style, plain, then bold and italic
    // for bold italic.
    style &= Font.BOLD | Font.ITALIC;
    entry = FontRegistry.lookupEntry(name, style);
    if (entry == null && style != Font.PLAIN) {
      entry = FontRegistry.lookupEntry(name, Font.PLAIN);
      if (entry == null && style == (Font.BOLD | Font.ITALIC)) {
        entry = FontRegistry.lookupEntry(name, Font.BOLD);
        if (entry == null) {
          entry = FontRegistry.lookupEntry(name, Font.ITALIC);
        }
      }
    }

    // When the registry has no match, the pool is tried with the raw name, then the normalized
    // name with the style, then with plain style.
    if (entry == null) {
      entry = FontPool.findFont(name);
      if (entry == null) {
        entry = FontPool.findFont(FontNameNormalizer.normalizeName(name, style));
      }
      if (entry == null) {
        entry = FontPool.findFont(FontNameNormalizer.normalizeName(name, Font.PLAIN));
      }
    }


    if (entry != null) {
      // A non-null resolver makes the entry build a new font, so the embedded map key differs from
      // earlier calls.
      TrueTypeFont3 font = entry.getFont(resolver);
      if (isEmbedded && font.isEmbedded()) {
        // Reusing the subset per font lets every caller collect glyphs into one subset; with no
        // map a new subset is made on each call.
        TrueTypeSubsetFont subsetFont = embeddedFonts != null ? embeddedFonts.get(font) : null;
        if (subsetFont == null) {
          if (font.getFontData().isType1()) {
            subsetFont = new Type1FontLoader(font);
          } else {
            subsetFont = new TrueTypeSubsetter(font);
          }
          if (embeddedFonts != null) {
            embeddedFonts.put(font, subsetFont);
          }
        } 
        return subsetFont;
      }
      // Fonts that are not embedded get a new wrapper on every call.
      return new TrueTypeFont2(font);
    }
    return null;
  }
}
