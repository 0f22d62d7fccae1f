/*
 * Keeps a static map from a composite name, built by FontNameProcessor from a name and a style, to
 * the FontFactory that serves it. init() must run first. Before it, lookups return null, and the
 * puts in registerFontPath fail and are caught and logged. registerFontPath reads every factory
 * from a font file and registers it under its full names, its family name and, if present, its
 * localized family name, also recording the path in FontPathMapping. A later registration under an
 * existing key replaces the earlier factory.
 */
package com.inet.font.truetype;

import com.inet.font.FontFamily;
import com.inet.font.cache.FontFamilyListHandler;
import com.inet.font.cache.FontNameProcessor;
import com.inet.font.cache.FontPathMapping;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.util.HashMap;
import java.util.Map;

public class FontFactoriesCache {

    /**
     * Null until init(); each init() call replaces it with an empty map.
     */
    private static Map<String, FontFactory> factoriesByName;

    /**
     * fontInstalledCount is a running total passed in by the caller. The returned value adds one
     * for each factory with at least one full name, e.g. 5 in and a file with two named factories
     * gives 7. On failure the count reached so far is returned.
     */
    public static int registerFontPath(String fontPath, int fontInstalledCount, boolean addFontFamily) {
        Logger logger = LogManager.getApplicationLogger();
        try {
            FontFactory[] fontFactories = FontCollection.getFontFactories(fontPath);
            if (fontFactories == null) {
                if (logger.isDebug()) {
                    logger.debug("can't read the font from '" + fontPath + "'");
                }
                // Unreadable file: the count comes back unchanged.
                return fontInstalledCount;
            }
            for (int i = 0; i < fontFactories.length; i++) {
                String[] fontNames = fontFactories[i].getFullNames();
                if (fontNames == null || fontNames.length == 0) {
                    logger.info("font names not found in file '" + fontPath + '\'');
                } else {
                    if (logger.isDebug()) {
                        logger.debug("installed font [" + fontInstalledCount + "]:");
                    }
                    fontInstalledCount++;

                    for (String fontName : fontNames) {
                        if (fontName == null || fontName.length() == 0) {
                            continue;
                        }
                        if (logger.isDebug()) {
                            logger.debug("font name: " + fontName);
                        }
                        // A full name that is also a family name is keyed with the factory's
                        // style; any other full name is keyed with style 0.
                        int style = 0;
                        if (fontFactories[i].hasFamilyName(fontName)) {
                            style = fontFactories[i].getStyle();
                        }
                        String name = FontNameProcessor.getCompositeName(fontName, style);
                        FontPathMapping.addFontPath(name, fontPath);
                        factoriesByName.put(name, fontFactories[i]);
                    }
                    FontFamily family = fontFactories[i].getFamily();
                    if (family.getName() == null) {
                        logger.warn("font family name not found");
                    } else {
                        String name = FontNameProcessor.getCompositeName(family.getName(), fontFactories[i].getStyle());
                        FontPathMapping.addFontPath(name, fontPath);
                        factoriesByName.put(name, fontFactories[i]);
                        if (family.hasLocalizedName()) {
                            name = FontNameProcessor.getCompositeName(family.toString(), fontFactories[i].getStyle());
                            FontPathMapping.addFontPath(name, fontPath);
                            factoriesByName.put(name, fontFactories[i]);
                        }
                        // Family-level updates happen only when the family name is known, so a
                        // nameless family is never passed to FontFamilyListHandler.
                        family.setFontPath(fontPath);
                        if (fontFactories[i].isSymbolic()) {
                            family.setSymbolicFlag();
                        }
                        if (addFontFamily) {
                            FontFamilyListHandler.addFontFamily(family);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Error by creating font factories from path: " + fontPath);
            logger.error(e);
        }
        return fontInstalledCount;
    }

    /**
     * Registers an alias. If the old name is unknown, the new name maps to null, so lookups of it
     * return null.
     */
    public static void extendFontFactoriesMapping(String namePlatformOld, String namePlatformNew) {
        FontFactory factory = factoriesByName.get(namePlatformOld);
        factoriesByName.put(namePlatformNew, factory);
    }

    public static boolean isInitiated() {
        return factoriesByName != null;
    }

    final static FontFactory lookupFactory(String familyName, int style) {
        if (familyName == null) {
            if (LogManager.getApplicationLogger().isDebug()) {
                LogManager.getApplicationLogger().debug("font name not defined");
            }
            return null;
        }
        if (!isInitiated()) {
            if (LogManager.getApplicationLogger().isDebug()) {
                LogManager.getApplicationLogger().debug("font factories list is not initiated");
            }
            return null;
        }
        String name = FontNameProcessor.getCompositeName(familyName, style);
        return factoriesByName.get(name);
    }

    public static void init() {
        factoriesByName = new HashMap<String, FontFactory>();
    }

    /**
     * Only the low two style bits are used. The lookup falls back to style 0, and for style 3 then
     * to 1 and then to 2. For example, style 3 with only a style-2 entry tries 3, 0 and 1, then
     * finds 2. A missing style 1 or 2 falls back only to 0.
     */
    public static FontFactory getFontFactoryWithCompatibleStyle(String familyName, int fontStyle) {
        fontStyle = fontStyle & 0x03;
        FontFactory factory = lookupFactory(familyName, fontStyle);
        if (factory != null || fontStyle == 0) {
            return factory;
        }
        factory = lookupFactory(familyName, 0x00);
        if (factory == null && fontStyle == 0x03) {
            factory = lookupFactory(familyName, 0x01);
            if (factory == null) {
                factory = lookupFactory(familyName, 0x02);
            }
        }
        return factory;
    }

}
