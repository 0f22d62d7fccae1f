package com.inet.font.truetype;

import com.inet.font.FontDataSource;
import com.inet.font.cache.FontCacheUtil;
import com.inet.font.type1.Type1FontLoader;

import java.awt.Font;

/**
 * A factory for creating TrueTypeFont instances.
 */
public class TrueTypeFontFactory {

    /**
     * Create the TruetypeFont.
     *
     * @param fontName The name of the font
     * @param fontStyle The style of the font (variation) {@link Font#ITALIC}, {@link Font#BOLD}, {@link Font#PLAIN}
     * @param fontData fontData stream
     * @param embedded true if the font should be embedded. false in any other case.
     * @param fallbackFont the fallback font for missing unicode chars
     * @return the requested font if found.
     */
    public static final TrueTypeFont create(String fontName, int fontStyle, FontDataSource fontData, boolean embedded,
                                            FontFallback fallbackFont) {
        // Only the italic and bold bits of the style are used; other flags are dropped before
        // lookup.
        int style = fontStyle & (Font.ITALIC | Font.BOLD);
        FontEntry fe = FontFactoryRegistry.lookupFont(fontName, style);
        // A missing styled face falls back to plain, and for bold italic then to bold and last to
        // italic, so a close face is used instead of none.
        if (fe == null && style != Font.PLAIN) {
            fe = FontFactoryRegistry.lookupFont(fontName, Font.PLAIN);
            if (fe == null && style == (Font.ITALIC | Font.BOLD)) {
                fe = FontFactoryRegistry.lookupFont(fontName, Font.BOLD);
                if (fe == null) {
                    fe = FontFactoryRegistry.lookupFont(fontName, Font.ITALIC);
                }
            }
        }
        // When the registry has no entry, the session cache is tried with the bare name, then the
        // styled name, then the plain styled name.
        if (fe == null) {
            fe = SessionFontFactoryCache.getFontEntry(fontName);
            if (fe == null) {
                fe = SessionFontFactoryCache.getFontEntry(FontCacheUtil.toStyledName(fontName, style));
            }
            if (fe == null) {
                fe = SessionFontFactoryCache.getFontEntry(FontCacheUtil.toStyledName(fontName, Font.PLAIN));
            }
        }
        if (fe != null) {
            TrueTypeFontData font = fe.createFontInstance(fontData);
            // Embedded builders are shared through the fallback's cache keyed by the font data, so
            // the same font data reuses one builder; without a fallback a new builder is made on
            // every call.
            if (embedded && font.isEmbedded()) {
                TrueTypeFontBuilder embFont = null;
                if (fallbackFont != null) {
                    embFont = (TrueTypeFontBuilder) fallbackFont.getFontCache().get(font);
                }
                if (embFont == null) {
                    if (font.getFontInfo().isType1()) {
                        embFont = new Type1FontLoader(font, fallbackFont);
                    } else {
                        embFont = new EmbeddedTrueTypeFontData(font, fallbackFont);
                    }
                    if (fallbackFont != null) {
                        fallbackFont.getFontCache().put(font, embFont);
                    }
                }
                return embFont;
            }
            return new TrueTypeFont(font, fallbackFont);
        }
        // Null means no registry or session entry matched any of the tried names and styles.
        return null;
    }

}
