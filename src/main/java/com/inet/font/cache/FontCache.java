/*
 * Returns java.awt.Font objects, preferring a font file named by FontAliasRegistry for the
 * normalized name and otherwise creating a Font by name. Both kinds share one map, and all access
 * to it is under a single lock. A file that fails to load is recorded as nullFont, so it is not
 * read again and the by-name font is used instead.
 */
package com.inet.font.cache;

import com.inet.logging.LogManager;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache for font objects. It's based on the normal java font objects.
 */
public class FontCache {

    /**
     * Holds two key shapes: normalized name, size and alias path joined by '~' for file fonts, and
     * the raw name followed by style and size as chars for by-name fonts.
     */
    private static final Map<String, Font> fontCache = new ConcurrentHashMap<>(128);

    /**
     * Marker stored for alias files that failed to load; callers never receive it, since it is
     * replaced by a by-name font.
     */
    private static final Font nullFont = new Font("NULL", Font.PLAIN, 0);

    /**
     * Get a font from the font cache.
     *
     * @param name
     *            name for fontfamily
     * @param style
     *            font style
     * @param size
     *            font size
     * @return font
     */
    public static Font getFont(String name, int style, int size) {
        // The name is normalized before the style is masked; normalizeName applies the same mask
        // itself.
        String normalizedFontName = FontNameNormalizer.normalizeName(name, style);
        style = style & 3;
        Font font = null;
        // The alias value is opened below as a file path.
        String alias = FontAliasRegistry.getAlias(normalizedFontName);
        synchronized (fontCache) {
            if (alias != null) {
                String key = normalizedFontName + '~' + size + '~' + alias;
                font = fontCache.get(key);
                // Only a missing entry triggers a file load; a stored nullFont skips straight to
                // the by-name branch.
                if ((font != nullFont) && font == null) {
                    InputStream is = null;
                    try {
                        is = new FileInputStream(alias);
                        font = Font.createFont(Font.TRUETYPE_FONT, is);
                        if (font != null) {
                            // deriveFont(float) sets the point size and deriveFont(int) the style,
                            // since the loaded font comes at a default size and style.
                            font = font.deriveFont((float)size);
                            font = font.deriveFont(style);
                            fontCache.put(key, font);
                        }
                    } catch (FontFormatException | IOException e) { // NOSONAR
                        LogManager.getApplicationLogger().warn(e); // NOSONAR
                        fontCache.put(key, nullFont); // NOSONAR
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (Exception e) { // NOSONAR
                            }
                        }
                    }
                }
            }
            // Used when there is no alias or the alias file failed.
            if (font == null || font == nullFont) {
                StringBuffer key = new StringBuffer(name);
                key.append((char)style);
                key.append((char)size);
                String keyStr = key.toString();
                font = fontCache.get(keyStr);
                if (font == null) {
                    font = new Font(name, style, size);
                    fontCache.put(keyStr, font);
                }
            }
        }
        return font;
    }
}
