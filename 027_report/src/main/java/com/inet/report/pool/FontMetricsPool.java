package com.inet.report.pool;

import com.inet.report.FontFamily;
import com.inet.report.PooledGraphics;
import com.inet.report.ReportLogger;
import com.inet.report.layout.AsianFontMetrics;
import com.inet.report.list.ObjectMap;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class manages all requested fonts. There is one instance of every font.
 * Fonts and their metrics are cached.
 */
public final class FontMetricsPool {

  /*
   * cache for get the correct font
   */
  private static final HashMap fontCache = new HashMap(128);

  /*
   * cache for the font metrics
   */
  private static final HashMap metricsCache = new HashMap(128);

  /*
   * hash maps with key: font key, values: the font variant and the path to its
   * font file
   */
  private static HashMap fontsByName = null;
  /**
   * Holds the same keys as fontsByName, built by buildFontKey as a name plus a style digit, e.g.
   * "Arial0". The value is the file each variant was read from.
   */
  private static HashMap fontPaths = null;

  /*
   * style words that may appear in a font name: row 0 bold, row 1 italic
   */
  private static final String[][] styleKeywords = {
      {"Bold", "Fett", "Negreta", "fed", " Negrita", "Lihavoitu", "Gras"},
      {"Italic", "Cursiva", "kurz\u00edva", "kursiv", "Kursiv", "Kursivoitu", "Italique", "Corsivo"}
  };

  /**
   * cache of fonts registered by name and style.
   */
  private static ObjectMap namedFontCache;

  /*
   * families
   */
  private static java.util.Vector families;

  static {
    /*
     * load font path from properties
     */
    loadFontPath();
  }

  /**
   * Get a font. The fonts from the local file system is used or, if they can't
   * be found, then the default fonts are used.
   *
   * @param fontName Name of the used font
   * @param fontStyle Style of the font. Only the bold and italic bits are used.
   * @param fontSize Size of the font.
   * @return Returns the uses font.
   */
  public static final Font getFont(String fontName, int fontStyle, int fontSize) {
    // Masking keeps other style bits from producing separate cache entries for the same visible
    // font.
    fontStyle &= (Font.BOLD | Font.ITALIC);

    // test first in cache
    //
    StringBuffer hashBuf = new StringBuffer(fontName);
    hashBuf.append((char) fontStyle);
    hashBuf.append((char) fontSize);
    String hashKey = hashBuf.toString();

    Font foundFont = (Font) fontCache.get(hashKey);
    if (foundFont == null) {
      // The lookup uses the plain key of fontName, i.e. the name with style digit 0.
      String fontKey = FontMetricsPool.buildFontKey(fontName, 0);
      if (fontsByName.containsKey(fontKey)) {
        // look for a founded ttf file
        //
        String filePath = (String) fontPaths.get(fontKey);
        try {
          foundFont = Font.createFont(Font.TRUETYPE_FONT, new FileInputStream(filePath));

          if (foundFont != null) {
            // The float cast matters: deriveFont(float) sets the size, while deriveFont(int) on
            // the next line sets the style. Without the cast the size would be applied as a style.
            foundFont = foundFont.deriveFont((float) fontSize);
            foundFont = foundFont.deriveFont(fontStyle);
          }
        } catch (FileNotFoundException fnfe) {
          ReportLogger.logThrowable(fnfe);
        } catch (FontFormatException ffe) {
          ReportLogger.logThrowable(ffe);
        } catch (IOException ioe) {
          ReportLogger.logThrowable(ioe);
        }
      }
      if (foundFont == null) {
        foundFont = new Font(fontName, fontStyle, fontSize);
      }
      // The fallback font is cached as well, so a file that failed once is not read again for the
      // same key.
      if (foundFont != null) {
        fontCache.put(hashKey, foundFont);
      }
    }
    return foundFont;
  }

  /**
   * Get metric info for selected font. Once the metrics of a font have been
   * requested, they are stored in a map for later requests.
   *
   * @param foundFont the font for which the metrics shall be returned
   * @return the font metrics
   */
  public static final FontMetrics getFontMetrics2(Font foundFont) {
    // Font equality covers name, style and size, so each derived size gets its own metrics entry.
    FontMetrics fm = (FontMetrics) metricsCache.get(foundFont);
    if (fm == null) {
      fm = Toolkit.getDefaultToolkit().getFontMetrics(foundFont);
      metricsCache.put(foundFont, fm);
    }
    return fm;
  }

  /**
   * <p> Load all font from the given font path. The font path is set in
   * crystalclear.properties.
   * <p> A font path is a comma separated enumeration of folders with ttf font
   * files (e.g. e:\fonts, c:\fonts).
   * <p> Files ending in .ttf, .ttc or .tte are loaded; a TrueType Collection
   * may contain more than one font.
   */
  private static final void loadFontPath() {
    // A non-null map marks the fonts as loaded. Empty maps left by a missing property also count
    // as loaded.
    if (fontsByName != null) {
      // fonts have already been loaded
      //
      return;
    }
    int count = 0;

    fontsByName = new HashMap();
    fontPaths = new HashMap();
    namedFontCache = new ObjectMap();
    families = new java.util.Vector();

    String tempFontPath;
    // Without a FontPath property the maps stay empty but non-null, so lookups find nothing
    // instead of failing.
    if ((tempFontPath = ReportLogger.configProperties.getProperty("FontPath")) == null) {
      ReportLogger.logMessage("Font path for embedded fonts has not been set in crystalclear.properties");
      return;
    }
    if (tempFontPath.length() == 0) {
      ReportLogger.logMessage("Font path for embedded fonts not defined in crystalclear.properties");
      return;
    }

    // use forward slashes as path separators
    tempFontPath = tempFontPath.replace('\\', '/');

    // Folders are comma separated and trimmed, e.g. "e:/fonts, c:/fonts" gives two folders.
    StringTokenizer stringtokenizer = new StringTokenizer(tempFontPath, ",", false);

    while (stringtokenizer.hasMoreElements()) {
      String pathWithFontFiles = stringtokenizer.nextToken();
      pathWithFontFiles = pathWithFontFiles.trim();
      try {
        ReportLogger.logMessage("Load ttf fonts from font path: " + pathWithFontFiles);
        File fontFiles;
        if ((fontFiles = new File(pathWithFontFiles)).isDirectory() == false) {
          ReportLogger.logMessage("No such path: " + pathWithFontFiles);
          // Returning here skips every folder listed after this one, not just this folder.
          return;
        }
        String[] fontFileNames;
        if ((fontFileNames = fontFiles.list()) == null) {
          ReportLogger.logMessage("Either I/O Error or no such font path: " + pathWithFontFiles);
          return;
        }
        FontVariant[] fontVariants = null;
        for (int i = 0; i < fontFileNames.length; i++) {
          String fontFileName = fontFileNames[i].toLowerCase();
          // Only the extension check is case-insensitive; the path below keeps the file name's
          // original case.
          if (fontFileName.endsWith(".ttf") || fontFileName.endsWith(".ttc") || fontFileName.endsWith(".tte")) {
            String fullFontFileName = pathWithFontFiles + File.separator + fontFileNames[i];
            try {
              // returns an array because ttc container files contain more than
              // one font
              //
              if ((fontVariants = FontTables.loadFonts(fullFontFileName)) != null) {

                for (int j = 0; j < fontVariants.length; j++) {
                  String[] names;
                  if ((names = fontVariants[j].fontNames) == null || names.length == 0) {
                    ReportLogger.logMessage("font names not found in file '" + fullFontFileName + "'");
                    continue;
                  }
                  // Counts font variants that have names, not files, so one .ttc file can add
                  // several.
                  count++;
                  for (int k = 0; k < names.length; k++) {
                    if (names[k] != null && names[k].length() != 0) {
                      // Each name entry is registered with style 0, so buildFontKey returns it
                      // unchanged, e.g. "Arial0".
                      String fontKey = buildFontKey(names[k], 0);
                      fontPaths.put(fontKey, fullFontFileName);
                      fontsByName.put(fontKey, fontVariants[j]);
                    }
                  } // for all names

                  FontFamily fontFamily;
                  if ((fontFamily = fontVariants[j].family).getName() == null) {
                    ReportLogger.logError("font family name not found");
                  } else {
                    registerFamily(fontFamily);

                    // buildFontKey consults the map while it is still being filled. The key for a
                    // styled family can therefore depend on which files were registered before it.
                    String fontKey = FontMetricsPool.buildFontKey(
                        fontFamily.getName(), fontVariants[j].styleIndex
                    );
                    fontPaths.put(fontKey, fullFontFileName);
                    fontsByName.put(fontKey, fontVariants[j]);

                    // The localized family name gets its own key that points to the same variant
                    // and file.
                    if (fontFamily.hasLocalizedName()) {
                      String fontLocKey = FontMetricsPool.buildFontKey(
                          fontFamily.toString(), fontVariants[j].styleIndex
                      );
                      fontPaths.put(fontLocKey, fullFontFileName);
                      fontsByName.put(fontLocKey, fontVariants[j]);
                    }
                    if (fontVariants[j].isActive()) {
                      fontFamily.setSymbolicFlag();
                    }
                  }
                } // for all fonts in file
              }
            } catch (Exception fnfe) {
              ReportLogger.logTrace(fnfe);
            }
          } // if is ttf
        } // for fileNames
      } catch (Exception e) {
        ReportLogger.logWarning("Exception while loading fonts from font path: '" + pathWithFontFiles + "'");
        ReportLogger.logException(e);
        //
        // discard the embedded fonts after an error
        //
        fontsByName = null;
      }
    } // while tokenizer

    ReportLogger.logMessage("Count of installed fonts : " + count);
  }

  /**
   * Get a font definition from the local file system. If the font is not
   * available in the file system then {@literal null} is returned.
   *
   * @param fontName Name of the required font.
   * @return Font definition or {@literal null} if not found
   */
  private static final FontVariant findEntry(String fontName) {
    if (fontName == null) {
      ReportLogger.logMessage("font name null");
      return null;
    }
    if (fontsByName == null) {
      // fonts aren't loaded
      return null;
    }
    // Names are trimmed before lookup, so surrounding spaces never prevent a match.
    return (FontVariant) fontsByName.get(fontName.trim());
  }

  /**
   * Returns an embedded TrueType font. The font name must match a font name
   * entry of a loaded font file.
   *
   * @param fontName Name of the required font.
   * @param fontStyle Style of the required font.
   * @param subset subset flag passed to the writer
   * @return NULL or a TrueTypeFont (within a TrueTypeSubsetWriter)
   */
  public static final TrueTypeSubsetWriter getEmbeddedFont(String fontName, int fontStyle, boolean subset) {
    return FontMetricsPool.resolveEmbeddedFont(fontName, fontStyle, null, subset);
  }

  /**
   * Returns an embedded TrueType font. The font name must match a font name
   * entry of a loaded font file. If no font with the requested style is found,
   * the plain font is used and the style is simulated.
   *
   * @param fontName Name of the required font.
   * @param fontStyle Style of the required font.
   * @param graphics NULL or a graphics context
   * @param subset subset flag passed to the writer
   * @return NULL or a TrueTypeFont (within a TrueTypeSubsetWriter)
   */
  public static final TrueTypeSubsetWriter resolveEmbeddedFont(
      String fontName, int fontStyle, PooledGraphics graphics, boolean subset) {

    String keyName;
    boolean isBold = false, isSlanted = false;
    TrueTypeSubsetWriter ttfSub = null;
    FontInstance fontInstance;
    FontVariant fontVariant;

    fontStyle &= (Font.BOLD | Font.ITALIC);

    keyName = FontMetricsPool.buildFontKey(fontName, fontStyle);
    fontVariant = findEntry(keyName);

    // If no variant matches the requested style, the plain key is tried and the missing bold or
    // italic is simulated through the flags.
    if (fontVariant == null) {
      String keySimple = FontMetricsPool.buildFontKey(fontName, 0);
      fontVariant = findEntry(keySimple);

      switch (fontStyle) {
        case Font.BOLD:
          isBold = true;
          break;
        case Font.ITALIC:
          isSlanted = true;
          break;
        case Font.BOLD | Font.ITALIC:
          isBold = true;
          isSlanted = true;
          break;
        default:
      }
    }
    if (fontVariant != null) {
      fontInstance = fontVariant.createInstance(isBold, isSlanted, fontStyle, graphics);
      ttfSub = new TrueTypeSubsetWriter(fontInstance, subset);
    }
    return ttfSub;
  }

  private static final Vector loadedFonts = new Vector();

  /**
   * Returns a font instance with the given name and flags, reusing an already
   * loaded instance if possible.
   */
  public static FontInstance getLoadedFont(String name, int style) {
    FontInstance tmpInstance = null;
    name = name.trim();
    int i;

    for (i = 0; i < loadedFonts.size(); i++) {
      tmpInstance = (FontInstance) loadedFonts.elementAt(i);
      int j;

      // A cached instance matches when any of its glyph names equals the requested name, ignoring
      // case and surrounding spaces, and its flags equal style exactly.
      for (j = 0; j < tmpInstance.glyphNames.length; j++) {
        if (tmpInstance.glyphNames[j].trim().equalsIgnoreCase(name) && tmpInstance.getFlags() == style) {
          break;
        }
      }
      if (j < tmpInstance.glyphNames.length) {
        break;
      }
    }
    // Only a non-null result is cached, so an unknown font is searched for again on every call.
    if (i == loadedFonts.size()) {
      if ((tmpInstance = findFontVariant(name, style, null)) != null) {
        loadedFonts.addElement(tmpInstance);
      }
    }
    return tmpInstance;
  }

  private static FontInstance findFontVariant(String fontname, int style, PooledGraphics pgraphics) {
    // 0xFF & (BOLD | ITALIC) equals 3, so only the bold and italic bits remain.
    style &= (0xFF & (Font.BOLD | Font.ITALIC));

    String entry = FontMetricsPool.buildFontKey(fontname, style);
    FontVariant fonttype = findEntry(entry);
    boolean isBold = false, isSlanted = false;
    FontInstance pconfont = null;

    if (fonttype == null) {
      fonttype = findEntry(FontMetricsPool.buildFontKey(fontname, 0));
      switch (style) {
        case Font.BOLD:
          isBold = true;
          break;
        case Font.ITALIC:
          isSlanted = true;
          break;
        case Font.BOLD | Font.ITALIC:
          isBold = true;
          isSlanted = true;
          break;
        default:
      }
    }
    if (fonttype != null) {
      pconfont = fonttype.createInstance(isBold, isSlanted, style, pgraphics);
    }
    return pconfont;
  }

  public static List getFamilies() {
    // Returns the shared list itself, so callers see families registered later and any change they
    // make.
    return families;
  }

  /**
   * Creates a font for Asian characters.
   * <ul> <li>createLayoutFont('poorRichard', 'poorRichard', 0, 9);</li> <li>
   * createLayoutFont('poorRichard', 'poorRichard', 1, 9);</li> <li>
   * createLayoutFont('poorRichard', 'poorRichard', 2, 9);</li> <li>
   * createLayoutFont('poorRichard', 'poorRichard', 3, 9);</li> <li>
   * createLayoutFont('重明体', 'HeiseiMin-W3', 0, 9);</li> <li>
   * createLayoutFont('楷体', 'HeiseiKakuGo-W5', 1, 9);</li> <li>
   * createLayoutFont('行楷 体', 'Sysem-Bold', 2, 9);</li> <li>
   * createLayoutFont('욱캴', 'HYGoThic-Medium', 3, 9);</li></ul>
   *
   * @param fontName1 the Asian font name
   * @param fontName2 the alternative font name required when the first name is
   *          not available or <code>null</code> to ignore
   * @param fontStyle Style of the font. Only the bold and italic bits are used.
   * @param fontSize Size of the font.
   * @return AsianFontMetrics the font metrics
   */
  public static AsianFontMetrics createLayoutFont(String fontName1, String fontName2, int fontStyle, int fontSize) {
    fontStyle &= (Font.BOLD | Font.ITALIC);
    return new AsianFontMetrics(fontName1, fontName2, fontStyle, fontSize);
  }

  /**
   * This method returns the key for an entry in the map of font names. The key
   * is the font name followed by the style. If no entry exists for a styled
   * font, style words such as "Bold" or "Italic" are removed from the name and
   * added to the style, e.g. 'Arial Bold' with style 2 -> 'Arial' + 3
   *
   * @param fontName the font name
   * @param fontStyle the font style, only the bold and italic bits are used
   * @return string key for look up this font.
   */
  public static String buildFontKey(String fontName, int fontStyle) {
    // Keeps only the bold (1) and italic (2) bits, so the key always ends in a single digit 0 to
    // 3.
    fontStyle &= 0x03;
    String keyName = fontName + fontStyle;

    // Style words are stripped only for a styled request whose exact key is missing. A plain
    // request always yields name + "0".
    if (fontStyle != Font.PLAIN && FontMetricsPool.findEntry(keyName) == null) {

      int addState = 0;

      for (int i = 0; i < styleKeywords.length; i++) {
        int posStart = -1;
        int posStop = -1;
        for (int j = 0; j < styleKeywords[i].length; j++) {
          // Only the first matching word in each row is removed. Some words differ only in case,
          // because indexOf is case-sensitive.
          if ((posStart = fontName.indexOf(styleKeywords[i][j])) != -1) {
            posStop = posStart + styleKeywords[i][j].length();
            break;
          }
        }
        if (posStart != -1) {
          // Both parts are trimmed and joined without a space, e.g. "Arial Bold Narrow" ->
          // "ArialNarrow".
          fontName = fontName.substring(0, posStart).trim() + fontName.substring(posStop).trim();
          // Row 0 adds 1 (Font.BOLD) and row 1 adds 2 (Font.ITALIC), e.g. "Arial Bold" with style
          // 2 gives key "Arial3".
          addState += (i + 1);
        }
      }

      // set the result
      keyName = fontName + (fontStyle | addState);
    }
    return keyName;
  }

  private static void registerFamily(FontFamily today) {
    for (int f = 0; f < families.size(); f++) {
      FontFamily afont;
      // FontFamily.equals decides duplicates. The first registered instance is kept and later
      // equal ones are dropped.
      if ((afont = (FontFamily) families.elementAt(f)).equals(today)) {
        return;
      }
    }
    families.addElement(today);
  }

  public static Font getNamedFont(String fontName, int fontStyle) {
    if (fontStyle != 0) {
      // The style is not masked here. Style 0 adds no suffix, so "Arial1" with style 0 and "Arial"
      // with style 1 share one key.
      fontName += fontStyle;
    }
    return (Font) namedFontCache.get(fontName);
  }

  public static void putNamedFont(Font font, String fontName, int fontStyle) {
    if (fontStyle != 0) {
      fontName += fontStyle;
    }
    namedFontCache.put(fontName, font);
  }
}
