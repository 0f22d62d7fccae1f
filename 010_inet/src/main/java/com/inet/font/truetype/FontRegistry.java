package com.inet.font.truetype;

import com.inet.font.FontFamily;
import com.inet.font.cache.FontAliasRegistry;
import com.inet.font.cache.FontFamilyRegistry;
import com.inet.font.cache.FontNameNormalizer;
import com.inet.logging.LogManager;

import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

/**
 * Central registry of the loaded TrueType fonts, maps names to font entries and families.
 */
public class FontRegistry {

  /**
   * Stays null until init() runs; lookups check isInitialized() first, while registerFonts and
   * addAlias use the map directly.
   */
  private static Map<String, FontEntry> entries;

  /**
   * Registers all the TrueType fonts found at the given font path.
   *
   * @param fontPath  path of the font to read.
   * @param fontCount current font count.
   * @param isExists  if true, the font family is also registered in the family registry.
   * @return the updated font count.
   */
  public static int registerFonts(String fontPath, int fontCount, final boolean isExists) {
    try {
      // A null result means the file could not be read; the count is returned unchanged.
      FontEntry[] fontFactories = TrueTypeFont.loadFontFaces(fontPath);
      if (fontFactories == null) {
        if (LogManager.getApplicationLogger().isDebug()) {
          LogManager.getApplicationLogger().debug("can't read the font from '" + fontPath + "'");
        }
        return fontCount;
      }
      for (int j = 0; j < fontFactories.length; j++) {
        String[] list = fontFactories[j].getFontNames();
        // Faces without names are skipped and do not raise the font count.
        if (list == null || list.length == 0) {
          LogManager.getApplicationLogger().info("font names not found in file '" + fontPath + "'");
          continue;
        }
        if (LogManager.getApplicationLogger().isDebug()) {
          LogManager.getApplicationLogger().debug("installed font [" + fontCount + "]:");
        }
        // Counted once per named face, not per name, so the count grows even if every name of the
        // face is empty.
        fontCount++;
        for (int i = 0; i < list.length; i++) {
          if (list[i] == null || list[i].length() == 0) {
            continue;
          }
          if (LogManager.getApplicationLogger().isDebug()) {
            LogManager.getApplicationLogger().debug("font name: " + list[i]);
          }
          int style = 0;
          // Only alternate names carry the face style into the key; other names are stored under
          // style 0.
          if (fontFactories[j].hasAlternateName(list[i])) {
            style = fontFactories[j].getStyle();
          }
          String name = FontNameNormalizer.normalizeName(list[i], style);
          FontAliasRegistry.putAlias(name, fontPath);
          // A later face with the same normalized key replaces the earlier entry.
          entries.put(name, fontFactories[j]);
        }
        FontFamily family = fontFactories[j].getFontFamily();
        // Without a family name the face stays reachable by its font names but its family is never
        // registered or given a path.
        if (family.getName() == null) {
          LogManager.getApplicationLogger().warn("font family name not found");
        } else {
          String name = FontNameNormalizer.normalizeName(family.getName(), fontFactories[j].getStyle());
          FontAliasRegistry.putAlias(name, fontPath);
          entries.put(name, fontFactories[j]);
          if (family.hasLocalizedName()) {
            // The localized form is registered as a further key pointing to the same entry.
            name = FontNameNormalizer.normalizeName(family.toString(), fontFactories[j].getStyle());
            FontAliasRegistry.putAlias(name, fontPath);
            entries.put(name, fontFactories[j]);
          }
          family.setFontPath(fontPath);
          if (fontFactories[j].isSymbolic()) {
            family.setSymbolicFlag();
          }
          if (isExists) {
            FontFamilyRegistry.registerFamily(family);
          }
        }
      }
    } catch (Exception e) {
      LogManager.getApplicationLogger().error("Error by creating font factories from path: " + fontPath);
      LogManager.getApplicationLogger().error(e);
    }
    return fontCount;
  }

  /**
   * Registers the entry of an existing name under a new name.
   *
   * @param name     the original name string.
   * @param newName  the new alias string.
   */
  public static void addAlias(String name, String newName) {
    // An unknown name maps newName to null, which later lookups treat as not found.
    FontEntry entry = entries.get(name);
    entries.put(newName, entry);
  }

  /**
   * Checks if the registry is initialized.
   *
   * @return true if the registry is initialized.
   */
  public static boolean isInitialized() {
    return entries != null;
  }

  /**
   * Finds a font entry by name and style.
   *
   * @param name  the font family name.
   * @param style  the font style.
   * @return font entry or null if not found.
   */
  final static FontEntry lookupEntry(String name, int style) {
    if (name == null) {
      if (LogManager.getApplicationLogger().isDebug()) {
        LogManager.getApplicationLogger().debug("font name not defined");
      }
      return null;
    }
    if (!isInitialized()) {
      if (LogManager.getApplicationLogger().isDebug()) {
        LogManager.getApplicationLogger().debug("font factories list is not initiated");
      }
      return null;
    }
    // Keys are built with the same normalization used when registering, so name and style must
    // both match.
    String fontId = FontNameNormalizer.normalizeName(name, style);
    FontEntry factory = entries.get(fontId);
    return factory;
  }

  /**
   * Initializes the registry.
   */
  public static void init() {
    entries = new HashMap<>();
  }

  /**
   * Finds a font entry using fallback rules: if the requested style is not found, the plain style is tried;
   * for bold italic the bold and then the italic style are tried afterwards.
   *
   * @param name  the font family name.
   * @param style the font style.
   * @return font entry or null if not found.
   */
  public static FontEntry findEntry(String name, int style) {
    // Only the bold and italic bits take part in the lookup; other style bits are dropped.
    style &= Font.BOLD | Font.ITALIC;
    FontEntry entry = lookupEntry(name, style);
    // Order of fallbacks: requested style, plain, then for bold italic bold and finally italic.
    if (entry == null && style != Font.PLAIN) {
      entry = lookupEntry(name, Font.PLAIN);
      if (entry == null && style == (Font.BOLD | Font.ITALIC)) {
        entry = lookupEntry(name, Font.BOLD);
        if (entry == null) {
          entry = lookupEntry(name, Font.ITALIC);
        }
      }
    }
    return entry;
  }
}
