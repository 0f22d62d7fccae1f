package com.inet.report.config.font.truetype;

import com.inet.report.BaseUtils;
import com.inet.report.config.font.FontFamily;
import com.inet.report.config.font.cache.FontFamilyListHandler;
import com.inet.report.config.font.cache.FontNameProcessor;
import com.inet.report.config.font.cache.FontPathMapping;

import java.util.HashMap;
import java.util.Map;

/**
 * Font factories manager. Reads and keeps the font installed on mashine.
 *
 *
 */
public class FontFactoriesCache {

  /**
   * Null until init() runs; registering or extending mappings before that throws a
   * NullPointerException, while getFontFactory returns null.
   */
  private static Map<String, FontFactory> fontFactories;

  /**
   * Registers the fonts found at path.
   *
   * @param path - path to font
   * @param startFileOffset - index of the next installed font, used for the debug output
   * @param addToList only for changeable pathes
   * @return the index increased by the count of the registered fonts
   */
  public static int registerFontPath(String path, int startFileOffset, boolean addToList) {
    // Any exception, including one from an uninitialised map, is logged and the offset reached so
    // far is returned, so fonts registered before the failure stay registered.
    try {
      FontFactory[] arr = FontCollection.getFontFactories(path);
      if (arr == null) {
        if (BaseUtils.isDebug()) BaseUtils.debug("can't read the font from '" + path + "'");
        return startFileOffset;
      }
      for (int fontCount = 0; fontCount < arr.length; fontCount++) {
        String[] fontNames = arr[fontCount].getFontNames();
        // A face without names is skipped and does not advance startFileOffset.
        if (fontNames == null || fontNames.length == 0) {
        	BaseUtils.info("font names not found in file '" + path + "'");
          continue;
        }
        if (BaseUtils.isDebug()) BaseUtils.debug("installed font [" + startFileOffset + "]:");
        // Counts faces, not names: a collection with three named faces advances the offset by 3.
        startFileOffset++;
        for (int i = 0; i < fontNames.length; i++) {
          if (fontNames[i] != null && fontNames[i].length() != 0) {
            if (BaseUtils.isDebug()) BaseUtils.debug("font name: " + fontNames[i]);
            // A non-family name such as a full name is keyed with plain style 0; only a name equal
            // to a family name carries the face's own style.
            int fontStyle = 0;
            if (arr[fontCount].equalsToFamilyName(fontNames[i])) {
              fontStyle = arr[fontCount].getStyle();
            }
            /** add the font name to the font factories **/
            String key = FontNameProcessor.getCompositeName(fontNames[i], fontStyle);
            FontPathMapping.addFontPath(key, path);
            // Later registrations under the same composite key replace earlier ones, so the last
            // face registered wins.
            FontFactoriesCache.fontFactories.put(key, arr[fontCount]);
          }
        }
        FontFamily fontFamily = arr[fontCount].getFontFamily();
        if (fontFamily.getName() == null) {
        	BaseUtils.warning("font family name not found");
        } else {
          /** add the font family name to the font factories **/
          String key = FontNameProcessor.getCompositeName(fontFamily.getName(), arr[fontCount].getStyle());
          FontPathMapping.addFontPath(key, path);
          FontFactoriesCache.fontFactories.put(key, arr[fontCount]);
          // The localized form from fontFamily.toString() gets its own key, so the font can also
          // be found by that name.
          if(fontFamily.hasLocalizedName()){
            key = FontNameProcessor.getCompositeName(fontFamily.toString(), arr[fontCount].getStyle());
            FontPathMapping.addFontPath(key, path);
            FontFactoriesCache.fontFactories.put(key, arr[fontCount]);
          }
          fontFamily.setFontPath(path);
          if (arr[fontCount].getSymbolFlag()) {
            fontFamily.setSymbolicFlag();
          }
          // Only changeable paths put the family into the family list; the name mappings are made
          // either way.
          if (addToList) {
            FontFamilyListHandler.addFontFamily(fontFamily);
          }
        }
      }
    }
    catch (Exception e) {
    	BaseUtils.error("Error by creating font factories from path: " + path);
      BaseUtils.printStackTrace(e);
    }
    return startFileOffset;
  }

  /**
   * Registers the font factory of keyFrom also under keyTo.
   *
   * @param keyFrom - existing key
   * @param keyTo - additional key
   */
  public static void extendFontFactoriesMapping(String keyFrom, String keyTo) {
    // If keyFrom is not registered, keyTo is mapped to null.
    FontFactory fontFactory = fontFactories.get(keyFrom);
    fontFactories.put(keyTo, fontFactory);
  }

  public static boolean isInitiated(){
    return fontFactories != null;
  }

  /**
   * Gets font factory for name and style
   *
   * @param fontName - font name
   * @param fontStyle - style of font
   * @return font factory for name and style
   */
  final static FontFactory getFontFactory(String fontName, int fontStyle) {
    if (fontName == null) {
      if (BaseUtils.isDebug()) BaseUtils.debug("font name not defined");
      return null;
    }
    if (!isInitiated() ) {
      if (BaseUtils.isDebug()) BaseUtils.debug("font factories list is not initiated");
      return null;
    }
    String key = FontNameProcessor.getCompositeName(fontName, fontStyle);
    return fontFactories.get(key);
  }

  /**
   * init map of unique font names to file names
   */
  public static void init() {
    fontFactories = new HashMap<>();
  }

  /**
   * Return font factory with compatible style (BOLD, ITALIC or both) for
   * fontname. Font file must  include defined style.
   * @param fontName the font name
   * @param style the requested style
   * @return the font factory or null if not found
   */
  public static FontFactory getFontFactoryWithCompatibleStyle(String fontName, int style) {
    // Only the low two style bits are kept, 1 being bold and 2 italic as the fallback comments
    // show; other bits are ignored.
    style &= 0x03;
    // first try the defined style
    FontFactory fontFactory = getFontFactory(fontName, style);
    // Fallback order for bold italic (3): 3, then plain 0, then bold 1, then italic 2. Bold alone
    // (1) or italic alone (2) only falls back to plain.
    if(fontFactory == null){
      if(style != 0){
        // second try the plain style
        fontFactory = getFontFactory(fontName, 0);
        if(fontFactory == null){
          if(style == 3 ){
            // third try the bold style
            fontFactory = getFontFactory(fontName, 1);
            if(fontFactory == null){
              // at end try the italic only flag
              fontFactory = getFontFactory(fontName, 2);
            }
          }
        }
      }
    }
    return fontFactory;
  }
}
