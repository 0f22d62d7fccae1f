package com.inet.font.truetype;

import com.inet.font.EudcFontSupport;
import com.inet.font.FontMetricsInfo;
import com.inet.font.FontUtils;
import com.inet.font.layout.TrueTypeFontLayout;
import com.inet.lib.list.CharList;
import com.inet.logging.LogManager;

import java.util.HashMap;
import java.util.Map;

/**
 * TrueType font data.
 */
public class TrueTypeFont2 implements FontMetricsInfo {

  private int ascent;

  private int height;

  private int descent;

  private int lineGap;

  private TrueTypeFont3 font;

  private CharList missingChars;

  private Map<Character, LayoutSlots> layoutCache;

  private final boolean isEudc;

  private FallbackFontManager fallbackFont;

  /**
   * cache the last used Layout to avoid map lookups.
   */
  private TrueTypeFontLayout lastLayout;

  /**
   * Creates a new instance.
   *
   * @param font the actual font.
   */
  TrueTypeFont2(TrueTypeFont3 font) {
    this.font = font;
    this.ascent = font.getAscent();
    // The height field is filled from the maximum ascent and is returned by getLeading2.
    this.height = font.getMaxAscent();

    this.descent = font.getDescent();
    // The line gap field is filled from the maximum bottom value.
    this.lineGap = font.getMaxBottom();
    // An EUDC font never delegates to the EUDC support itself, which keeps getCharAdvance from
    // measuring through its own table.
    isEudc = "EUDC".equals(font.faceName);
  }

  public TrueTypeFont3 getFontData() {
    return font;
  }

  /**
   * Whether the Font supports kerning.
   *
   * @return true, if kerning is supported.
   */
  public boolean supportsKerning() {
    // The kerning answer follows the fixed pitch flag of the font data.
    return font.isFixedPitch();
  }

  @Override
  public int getAscent() {
    return ascent;
  }

  @Override
  public int getLeading2() {
    return height;
  }

  @Override
  public int getDescent() {
    return descent;
  }

  public int getLineGap() {
    return lineGap;
  }

  @Override
  public int getWeight() {
    return getFontData().defaultStemWidth;
  }

  @Override
  public int getCapHeight() {
    // The metric getters map to font data fields by their names as shown, not by the interface
    // names.
    return getFontData().bboxLeft;
  }

  @Override
  public int getXHeight() {
    return getFontData().bboxBottom;
  }

  @Override
  public int getUnitsPerEm() {
    return getFontData().bboxRight;
  }

  @Override
  public int getBboxTop() {
    return getFontData().bboxTop;
  }

  @Override
  public int getFlags() {
    return getFontData().getFlags();
  }

  /**
   * Whether this is an embedded subset font of an embedded font resource.
   *
   * @return true, if the Font resource is embedded.
   */
  public boolean isEmbedded() {
    // Requires both a subset instance and embedded font data; a plain instance always returns
    // false.
    return (this instanceof TrueTypeSubsetFont) && font.isEmbedded();
  }

  /**
   * Name of the dynamic font.
   *
   * @return the font's name
   */
  public String getFontName() {
    return font.faceName;
  }

  /**
   * Checks if a character can be displayed in this font.
   *
   * @param ch Character to check
   * @return True if can display character
   */
  public boolean canDisplay(char ch) {
    // Check for common whitespace
    switch (ch) {
      case '\r':
      case '\n':
      case '\t':
        return true;
    }
    char code = font.getGlyphIndex(ch);
    // 0xffff is the value getGlyphIndex uses for a character without a glyph.
    return code != 0xffff;
  }

  /**
   * Get the glyph width for the specified character in the current font size
   *
   * @param c The character
   * @param fontSize the currently used font size.
   * @param style the style of the character.
   * @return The character width
   */
  public int getCharAdvance(char c, int fontSize, int style) {
    // Characters missing here but present in the EUDC font are measured there; the factor 1000
    // scales its width to the same units as the normal path.
    if (!canDisplay(c) && !isEudc && EudcFontSupport.isAvailable() && EudcFontSupport.isEudcChar(c)) {
      return EudcFontSupport.scaledCharWidth(c, fontSize) * 1000;
    }
    // The width is in font units per 1000, multiplied by the size, e.g. width 500 at size 12 gives
    // 6000.
    return getCharWidth(c, style, fontSize) * fontSize;
  }

  /**
   * Returns the width of a character. Characters missing in this font are measured with a cached or fallback font.
   *
   * @param c The character
   * @param style the style of the character.
   * @param fontSize the currently used font size.
   * @return The character width
   */
  public int getCharWidth(char c, int style, int fontSize) {
    switch (c) {
      case '\r':
      case '\n':
        return 0;
      case '\t':
        // A tab is four times the advance of glyph 0, or 0 for a font without glyphs.
        if (font.getGlyphCount() > 0) {
          return font.getGlyphAdvance(0) * 4;
        }
        return 0;
    }
    char code = font.getGlyphIndex(c);
    if (code == 0xffff || shouldSubstitute()) {
      if (missingChars == null) {
        missingChars = new CharList();
      }
      // The log is limited to 100 distinct characters per font so long texts do not flood it.
      if (missingChars.size() < 100 && !missingChars.contains(c)) {
        LogManager.getApplicationLogger().info("character " + c + "=" + (int) c + " not found in font " + getFontData().getFontData().getFullNames()[getFontData().fontIndex][0]);
        missingChars.addElement(c);
      }

      if (isEmbedded()) {
        if (layoutCache != null) {
          // The last used layout is tried first to avoid map lookups when consecutive characters
          // come from the same font.
          if (lastLayout != null && lastLayout.getTrueTypeFont().canDisplay(c) && lastLayout.getStyle() == style) {
            if (lastLayout.getSize() != fontSize) { // Font needs to be at the same size
              lastLayout = lastLayout.withSize(fontSize);
            }
            cacheLayout(c, lastLayout, style);
            return lastLayout.getTrueTypeFont().getCharWidth(c, style, fontSize);
          }


          LayoutSlots slots = layoutCache.get(c);

          if (slots != null) {
            TrueTypeFontLayout availableLayout = slots.getLayout(style);

            // A layout pointing back to this font is ignored, since measuring through it would
            // recurse into this method.
            if (availableLayout != null && availableLayout.getTrueTypeFont() != this) {
              if (availableLayout.getSize() != fontSize) {
                availableLayout = availableLayout.withSize(fontSize);
                slots.setLayout(availableLayout, style);
              }
              lastLayout = availableLayout;
              cacheLayout(c, availableLayout, style);
              return availableLayout.getTrueTypeFont().getCharWidth(c, style, fontSize);
            }
          }
        }

        if (fallbackFont != null) {
          TrueTypeFontLayout availableLayout = fallbackFont.getOrCreateLayout(c, this, style, fontSize);
          if (availableLayout != null) {
            TrueTypeFont2 availableFont = availableLayout.getTrueTypeFont();

            // The fallback may return this same font; using it would recurse.
            if (availableFont != this) {
              char trueTypeCode = availableFont.font.getGlyphIndex(c);

              if (trueTypeCode != 0xffff) {
                cacheLayout(c, availableLayout, style);
                // The fallback width is measured with style 0, unlike the cached paths which pass
                // the style.
                int width = availableFont.getCharWidth(c, 0, fontSize);
                if (availableFont.font.embedded) {
                  availableFont.mapGlyph(c, trueTypeCode);
                }
                lastLayout = availableLayout;
                return width;
              }
            }
          }
        }
      } else if (layoutCache != null) {
        LayoutSlots slots = layoutCache.get(c);
        TrueTypeFontLayout availableLayout = slots != null ? slots.getLayout(style) : null;
        int width = 0;
        if (availableLayout != null) {
          TrueTypeFont2 availableFont = availableLayout.getTrueTypeFont();
          char trueTypeCode = availableFont.font.getGlyphIndex(c);
          width = availableFont.getCharWidth(c, style, fontSize);
          if (availableFont.font.embedded) {
            availableFont.mapGlyph(c, trueTypeCode);
          }
        }
        return width;
      }

      // Falls through to glyph 0 when no other font can supply the character.
      code = '\0';
    }

    int value;
    if (code != 0xffff) {
      value = font.getMappedGlyph(code);
      if (value == 0) {
        LogManager.getApplicationLogger().info("character " + c + "(" + (int) c + ") has width=0");
      }
      // Only embedded fonts record used glyphs; the Thai characters below also pull in their
      // alternate glyph forms so they are part of the mapping.
      if (font.embedded) {
        mapGlyph(c, code);
        // register the related Thai glyph variants as well
        switch (c) {
          case 0xe0d:
            registerGlyph((char) 0xe60);
            registerGlyph((char) 0xf70f);
            break;
          case 0xe10:
            registerGlyph((char) 0xe63);
            registerGlyph((char) 0xf700);
            break;
          case 0xe31:
            registerGlyph((char) 0xe61);
            registerGlyph((char) 0xf710);
            registerGlyph((char) 0xf884);
            break;
          case 0xe33:
            registerGlyph((char) 0xe4d);
            registerGlyph((char) 0xe32);
            break;
          case 0xe34:
            registerGlyph((char) 0xe64);
            registerGlyph((char) 0xf701);
            registerGlyph((char) 0xf885);
            break;
          case 0xe35:
            registerGlyph((char) 0xe65);
            registerGlyph((char) 0xf702);
            registerGlyph((char) 0xf886);
            break;
          case 0xe36:
            registerGlyph((char) 0xe66);
            registerGlyph((char) 0xf703);
            registerGlyph((char) 0xf887);
            break;
          case 0xe37:
            registerGlyph((char) 0xe67);
            registerGlyph((char) 0xf704);
            registerGlyph((char) 0xf888);
            break;
          case 0xe38:
            registerGlyph((char) 0xe3c);
            registerGlyph((char) 0xf718);
            break;
          case 0xe39:
            registerGlyph((char) 0xe3d);
            registerGlyph((char) 0xf719);
            break;
          case 0xe3a:
            registerGlyph((char) 0xe3e);
            registerGlyph((char) 0xf71a);
            break;
          case 0xe47:
            registerGlyph((char) 0xe68);
            registerGlyph((char) 0xe76);
            registerGlyph((char) 0xf712);
            registerGlyph((char) 0xf889);
            registerGlyph((char) 0xe6f);
            break;
          case 0xe48:
            registerGlyph((char) 0xe69);
            registerGlyph((char) 0xf70a);
            registerGlyph((char) 0xf88b);
            registerGlyph((char) 0xe77);
            registerGlyph((char) 0xf705);
            registerGlyph((char) 0xf88c);
            registerGlyph((char) 0xe70);
            registerGlyph((char) 0xf713);
            registerGlyph((char) 0xf88a);
            break;
          case 0xe49:
            registerGlyph((char) 0xe6a);
            registerGlyph((char) 0xf70b);
            registerGlyph((char) 0xf88e);
            registerGlyph((char) 0xe78);
            registerGlyph((char) 0xf706);
            registerGlyph((char) 0xf88f);
            registerGlyph((char) 0xe71);
            registerGlyph((char) 0xf714);
            registerGlyph((char) 0xf88d);
            break;
          case 0xe4a:
            registerGlyph((char) 0xe6b);
            registerGlyph((char) 0xf70c);
            registerGlyph((char) 0xf891);
            registerGlyph((char) 0xe79);
            registerGlyph((char) 0xf707);
            registerGlyph((char) 0xf892);
            registerGlyph((char) 0xe72);
            registerGlyph((char) 0xf715);
            registerGlyph((char) 0xf890);
            break;
          case 0xe4b:
            registerGlyph((char) 0xe6c);
            registerGlyph((char) 0xf70d);
            registerGlyph((char) 0xf894);
            registerGlyph((char) 0xe7a);
            registerGlyph((char) 0xf708);
            registerGlyph((char) 0xf895);
            registerGlyph((char) 0xe73);
            registerGlyph((char) 0xf716);
            registerGlyph((char) 0xf893);
            break;
          case 0xe4c:
            registerGlyph((char) 0xe6d);
            registerGlyph((char) 0xf70e);
            registerGlyph((char) 0xf897);
            registerGlyph((char) 0xe7b);
            registerGlyph((char) 0xf709);
            registerGlyph((char) 0xf898);
            registerGlyph((char) 0xe74);
            registerGlyph((char) 0xf717);
            registerGlyph((char) 0xf896);
            break;
          case 0xe4d:
            registerGlyph((char) 0xe6e);
            registerGlyph((char) 0xe7c);
            registerGlyph((char) 0xf711);
            registerGlyph((char) 0xf899);
            registerGlyph((char) 0xe75);
            break;
          case 0xe4e:
            registerGlyph((char) 0xe7e);
            break;
          default:
            break;
        }
      }
    } else {
      value = 0;
    }
    return value;
  }

  /**
   * Characters without a glyph in this font are not mapped.
   */
  private void registerGlyph(char code) {
    char slot = font.getGlyphIndex(code);
    if (slot != 0xffff) {
      mapGlyph(code, slot);
    }
  }

  /**
   * Does nothing here; subclasses that keep glyph mappings override it.
   */
  protected void mapGlyph(char i, int trueTypeCode) {
  }

  /**
   * Caches a layout for the given character.
   *
   * @param ch the character to cache layout for
   * @param newLayout the layout to cache
   * @param style the style
   */
  public void cacheLayout(char ch, TrueTypeFontLayout newLayout, int style) {
    LayoutSlots slots = null;

    if (layoutCache == null) {
      layoutCache = new HashMap<Character, LayoutSlots>();
    } else {
      slots = layoutCache.get(ch);
    }

    if (slots == null) {
      slots = new LayoutSlots();
      layoutCache.put(ch, slots);
    }
    // Slots are filled once; a later layout for the same character and style does not replace the
    // first.
    if (slots.getLayout(style) == null) {
      slots.setLayout(newLayout, style);
    }
  }

  /**
   * Returns the internal layout cache. Map keys: Character instances, values: LayoutSlots instances.
   *
   * @return the layoutCache
   */
  public Map<Character, LayoutSlots> getLayoutCache() {
    return layoutCache;
  }

  /**
   * Returns the baseline of the underlying font.
   *
   * @return the baseline, 0 if there is no font data
   */
  public int getBaseline() {
    return getFontData() != null ? getFontData().getBaseline() : 0;
  }

  /**
   * Check whether a fallback font is set.
   *
   * @return true, if this font has a fallback font
   */
  public boolean hasFallback() {
    return fallbackFont != null;
  }

  /**
   * Sets the Fallback.
   *
   * @param fallbackFont will be used if this Font fails to display a characters.
   */
  public void setFallback(FallbackFontManager fallbackFont) {
    this.fallbackFont = fallbackFont;
  }

  protected FallbackFontManager getFallback() {
    return fallbackFont;
  }

  /**
   * Returns a mapped font family ("sans-serif", "serif", ...) for the underlying loaded font.
   * 
   * @return the mapped font family
   */
  public String getFontType() {
    String result = font.getFamilyName();
    if (result == null) {
      // Falls back to a generic family derived from the face name when the font data has none.
      result = FontUtils.mapToGenericFamily(getFontName());
    }
    return result;
  }

  /**
   * Returns whether characters should be handled as missing in this font even if a glyph exists.
   *
   * @return the substitution flag
   */
  public boolean shouldSubstitute() {
    // Always false here; when a subclass returns true every character takes the missing glyph
    // path.
    return false;
  }

  public void onLoad() {
  }

  /**
   * Stores layouts for the glyphs of a given character.
   */
  public static class LayoutSlots {

    /**
     * one for each style
     */
    private TrueTypeFontLayout[] layouts = new TrueTypeFontLayout[4];

    /**
     * Get a layout for the given style.
     * 
     * @param style the index of the layout slot.
     * @return the layout found in the {@code style} slot.
     */
    public TrueTypeFontLayout getLayout(int style) {

      // Styles 0 to 3 cover plain, bold, italic and bold italic; larger values are rejected.
      if (style < 4) {
        return layouts[style];
      }
      throw new IndexOutOfBoundsException("index of layout array is " + style);
    }

    /**
     * Sets a layout at a free slot. The index argument is the current style of the displayed character.
     * @param layout the layout to set.
     * @param style the style related to the slot.
     */
    public void setLayout(TrueTypeFontLayout layout, int style) {
      // No range check here, so a style of 4 or more fails with the array bound exception.
      if (layouts[style] == null) {
        layouts[style] = layout;
      }
    }

  }
}
