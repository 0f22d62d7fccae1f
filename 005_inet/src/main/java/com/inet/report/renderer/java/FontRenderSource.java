package com.inet.report.renderer.java;

import com.inet.font.FontUtils;
import com.inet.font.cache.FontCacheLocator;
import com.inet.font.layout.SoftFontLayoutMap;
import com.inet.font.layout.TTFontLayout;
import com.inet.font.truetype.ReplacingFontFinder;
import com.inet.report.PropertiesApplier;
import com.inet.report.renderer.UniqueStringCollector;
import com.inet.report.renderer.doc.CachedFontLayout;
import com.inet.report.renderer.doc.FontProviderBase;
import com.inet.report.renderer.doc.TextRunLayout;

import java.awt.GradientPaint;
import java.awt.Paint;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Font provider of the Java renderer.
 */
public class FontRenderSource extends FontProviderBase {

    /**
     * Used both for font lookup here and for the text layout settings.
     */
    ReplacingFontFinder fontFinder;

    /**
     * Collects the names of the native fonts that are used.
     */
    UniqueStringCollector nativeFonts;

    /**
     * Creates a new instance.
     */
    public FontRenderSource() {
        super();
        this.fontFinder = new ReplacingFontFinder( new SoftFontLayoutMap(), new Hashtable<String, TTFontLayout>(), null,
                                                   ReplacingFontFinder.EMB_FONT_CONSUMER.JAVA );
        this.nativeFonts = new UniqueStringCollector();
    }

    /**
     * Finds the font layout for the given font. An embedded font is used directly, else a font from the font cache.
     *
     * @param fontName a font name in java notation
     * @param style the font style
     * @param size the font size
     * @param codeType the code type
     * @return the font layout
     */
    @Override
    public CachedFontLayout findFontLayout( String fontName, int style, int size, String codeType ) {
        boolean reencode = false;

        // An embedded TrueType layout is used as it is. A non-embedded one makes the fallback
        // layout below re-encoded.
        TTFontLayout layout = FontCacheLocator.get().getFontCache().getTTFontLayout( fontName, style, size, fontFinder );

        if( layout != null ) {
            if( layout.isEmbedded() ) {
                return CachedFontLayout.wrap( layout );
            }
            reencode = true;
        }
        // With native fonts the name is kept unmapped and recorded. Otherwise it is replaced by
        // its mapping.
        if( PropertiesApplier.isUseNativeFonts() ) {
            nativeFonts.addIfAbsent( fontName );
        } else {
            fontName = FontUtils.getFontMapping( fontName );
        }
        return CachedFontLayout.wrap( FontCacheLocator.get().getFontCache().getFontLayout( fontName, style, size, reencode ) );
    }

    @Override
    public boolean isRasterOnly() {
        // Output is not limited to raster images.
        return false;
    }

    /**
     * @see com.inet.report.renderer.doc.FontProviderBase#getFontSettings()
     */
    @Override
    @Nonnull
    public TextRunLayout getFontSettings() {
        return new TextRunLayout( true, fontFinder );
    }

    @Override
    @Nullable
    public Set<Class<? extends Paint>> getPaintTypes() {
        // A new set on each call, containing only GradientPaint.
        Set<Class<? extends Paint>> result = new HashSet<>();
        result.add( GradientPaint.class );
        return result;
    }

}
