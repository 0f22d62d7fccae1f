/*
 * Builds and caches LayoutFont objects keyed by name, style and size. createLayout prefers a
 * TrueType layout from FontManager.loadFontInfo, retries with the plain style, and otherwise wraps
 * an AWT font in AwtFontLayout. findFontLayout yields only TrueType layouts; when a
 * FallbackFontManager is given, it uses that manager's cache and subset font map. getTextLayout
 * wraps the createLayout result in a family-class-specific font kept in a separate, version-aware
 * cache. ThreadLocalLayoutCacheProvider creates one instance per thread.
 */
package com.inet.font.cache;

import com.inet.font.FontManager;
import com.inet.font.FontUtils;
import com.inet.font.layout.AwtFontLayout;
import com.inet.font.layout.CachedMetricsFont;
import com.inet.font.layout.FixedWidthFont;
import com.inet.font.layout.IsotropicFont;
import com.inet.font.layout.LayoutCache;
import com.inet.font.layout.LayoutFont;
import com.inet.font.layout.SansSerifBoldFont;
import com.inet.font.layout.SansSerifBoldItalicFont;
import com.inet.font.layout.SansSerifItalicFont;
import com.inet.font.layout.SansSerifPlainFont;
import com.inet.font.layout.StandardBoldFont;
import com.inet.font.layout.StandardBoldItalicFont;
import com.inet.font.layout.StandardItalicFont;
import com.inet.font.layout.StandardPlainFont;
import com.inet.font.layout.TrueTypeFontLayout;
import com.inet.font.truetype.FallbackFontManager;
import com.inet.font.truetype.TrueTypeFont2;
import com.inet.font.truetype.TrueTypeSubsetFont;

import java.awt.Font;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Container for all objects typically used during Layout creation -- assorted
 * caches.
 */
public class TextLayoutCache {

    /**
     * Shared by createLayout and by findFontLayout when the FallbackFontManager has no cache of
     * its own, so the two paths can meet on the same key.
     */
    private final LayoutCache layoutCache = new LayoutCache();

    /**
     * Holds only the wrappers built by getTextLayout, looked up together with a version number.
     */
    private LayoutCache textCache = new LayoutCache();

    private boolean eudcAvailable = false;

    public TextLayoutCache() {
        // EUDC availability is probed once per instance; getEudcLayout returns null without any
        // lookup when this failed.
        if (FontManager.loadFontWithResolver("EUDC", Font.PLAIN, null, null) != null) {
            eudcAvailable = true;
        }
    }

    /**
     * Return an {@link com.inet.font.layout.TrueTypeFontLayout} belonging to EUDC.
     *
     * @param size the font size.
     * @param style the font style (Font.PLAIN, Font.BOLD, Font.ITALIC).
     * @param fontMap the font map.
     * @return the EUDC TrueTypeFont.
     */
    public TrueTypeFontLayout getEudcLayout(int size, int style, FallbackFontManager fontMap) {
        if (!eudcAvailable) {
            return null;
        }
        // Note the argument order: findFontLayout takes style before size.
        return findFontLayout("EUDC", style, size, fontMap);
    }

    @Nonnull
    public final LayoutFont getLayout(String name, int fontStyle, int size, boolean alignBaseline) {
        return createLayout(name, fontStyle, size, alignBaseline, true);
    }

    @Nonnull
    public final LayoutFont createLayout(String name, int fontStyle, int size, boolean alignBaseline,
            final boolean substitue) {
        // Keeps only the BOLD (1) and ITALIC (2) bits, so style 7 becomes 3 and cache keys stay
        // within 0–3.
        fontStyle = fontStyle & 3;
        LayoutFont layout = layoutCache.lookup(name, fontStyle, size);
        if (layout == null) {
            if (FontUtils.getEnvironment().isSystemFontAvailable()) {
                TrueTypeFont2 ttf = FontManager.loadFontInfo(name, fontStyle);
                // Falls back to the plain face, while the layout still records the requested
                // style.
                if ((ttf == null) && (fontStyle != Font.PLAIN)) {
                    ttf = FontManager.loadFontInfo(name, Font.PLAIN);
                }
                if (ttf != null) {
                    layout = new TrueTypeFontLayout(ttf, name, fontStyle, size);
                }
            }
            // Reached when system fonts are unavailable or no TrueType info exists for either
            // style.
            if (layout == null) {
                layout = new AwtFontLayout(getFont(name, fontStyle, size), name, size, substitue);
            }
            // Interning after creation makes later calls with the same name, style and size return
            // this same object.
            layoutCache.intern(layout);
        }
        return layout;
    }

    public final TrueTypeFontLayout findFontLayout(String fontName, int fontStyle, int size,
            FallbackFontManager fontMap) {
        fontStyle = fontStyle & 3;
        LayoutCache cache = null;

        if (fontMap != null) {
            cache = fontMap.getLayoutCache();
        }

        if (cache == null) {
            cache = layoutCache;
        }

        // Only a TrueTypeFontLayout interned in this cache for the key is reused; an AwtFontLayout
        // from createLayout is passed over and a TrueType layout is loaded below.
        LayoutFont cached = cache.lookup(fontName, fontStyle, size);
        TrueTypeFontLayout layout = null;
        if (cached instanceof TrueTypeFontLayout) {
            return (TrueTypeFontLayout)cached;
        }

        // Key for the subset map; for example "Arial Bold" with style 1 becomes "arial1".
        final String normalizedFontName = FontNameNormalizer.normalizeName(fontName, fontStyle);
        TrueTypeSubsetFont ttf2 = null;
        Map<String, TrueTypeSubsetFont> map = null;
        if (fontMap != null) {
            map = fontMap.getFontMap();
            // Reuses a subset font already loaded for this FallbackFontManager before asking
            // FontManager.
            ttf2 = map.get(normalizedFontName);
        }

        if (ttf2 == null) {
            ttf2 = FontManager.loadFont(fontName, fontStyle, map);
        }

        if (ttf2 != null) {
            if (map != null) {
                // Stored back so that later layouts of this font through the same manager share
                // one subset font.
                map.put(normalizedFontName, ttf2);
            }
            if (!ttf2.hasFallback()) {
                ttf2.setFallback(fontMap);
            }
            // Runs each time a font is found here, whether it came from the map or was newly
            // loaded.
            ttf2.onLoad();
        }

        if (ttf2 != null) {
            layout = new TrueTypeFontLayout(ttf2, fontName, fontStyle, size);

            cache.intern(layout);
        }
        // Null when neither the map nor FontManager supplies a font; nothing is interned in that
        // case.
        return layout;
    }

    public final Font getFont(String name, int style, int size) {
        return FontUtils.createFont(name, style, size);
    }

    public final LayoutFont getTextLayout(int fontFamilyClass, String name, int style, int size, final long version) {
        // The version is part of the lookup, so a changed version builds a new wrapper instead of
        // reusing the old one.
        LayoutFont cached = textCache.lookupVersioned(name, style, size, version);
        if (cached == null) {
            // -1 means the family class has to be determined from the name
            if (fontFamilyClass == -1) {
                fontFamilyClass = CachedMetricsFont.familyClass(name, version);
            }
            // The base layout comes through createLayout and so is shared with getLayout callers
            // via layoutCache.
            LayoutFont font = createLayout(name, style, size, false, true);
            // Class 1 picks a sans-serif wrapper per style, 2 a fixed-width wrapper, 3 an
            // isotropic wrapper that keeps the version, and any other value a standard wrapper per
            // style; the style switches cover the values 0–3.
            switch (fontFamilyClass) {
                case 1:
                    switch (style) {
                        case Font.PLAIN:
                            cached = new SansSerifPlainFont(font);
                            break;
                        case Font.BOLD:
                            cached = new SansSerifBoldFont(font);
                            break;
                        case Font.ITALIC:
                            cached = new SansSerifItalicFont(font);
                            break;
                        case Font.BOLD | Font.ITALIC:
                            cached = new SansSerifBoldItalicFont(font);
                            break;
                    }
                    break;
                case 2:
                    cached = new FixedWidthFont(font);
                    break;
                case 3:
                    cached = new IsotropicFont(font, version);
                    break;
                default:
                    switch (style) {
                        case Font.PLAIN:
                            cached = new StandardPlainFont(font);
                            break;
                        case Font.BOLD:
                            cached = new StandardBoldFont(font);
                            break;
                        case Font.ITALIC:
                            cached = new StandardItalicFont(font);
                            break;
                        case Font.BOLD | Font.ITALIC:
                            cached = new StandardBoldItalicFont(font);
                    }
            }
        }
        // Runs on cache hits too, not only for newly built wrappers.
        textCache.intern(cached);
        return cached;
    }

}
