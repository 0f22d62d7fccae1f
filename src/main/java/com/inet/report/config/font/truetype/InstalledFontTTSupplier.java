package com.inet.report.config.font.truetype;

import com.inet.report.config.font.IRendererPostscript;
import com.inet.report.config.font.cache.FontNameProcessor;

import java.awt.Font;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Factory class to build one of InstalledFontTT versions.
 *
 */
public class InstalledFontTTSupplier {
    /**
     * Constructs a new InstalledFontTT.
     *
     * @param family font family.
     * @param style font style.
     * @param renderer the renderer,
     * @param subset if that is true and the font is embedded then a SubFontTT will be returned.
     * @param builtInfo info about which fonts were built for drawing earlier.
     * @return FontTT for drawing.
     */
    public static final InstalledFontTT getInstalledFont( String family, int style, IRendererPostscript renderer, boolean subset, @Nullable Map<TTFont, SubFontTT> builtInfo )
    {
        // Only the bold and italic bits are kept, so any other style flags never affect the
        // factory lookup.
        int curStyle = style & (Font.BOLD | Font.ITALIC);
        FontFactory fontFactory = FontFactoriesCache.getFontFactory( family, curStyle );
        // Fallback order for a missing style: plain first, then for bold-italic bold, then italic.
        if( fontFactory == null && curStyle != Font.PLAIN )
        {
            fontFactory = FontFactoriesCache.getFontFactory( family, Font.PLAIN );
            if( fontFactory == null && curStyle == (Font.BOLD | Font.ITALIC) )
            {
                fontFactory = FontFactoriesCache.getFontFactory( family, Font.BOLD );
                if( fontFactory == null )
                {
                    fontFactory = FontFactoriesCache.getFontFactory( family, Font.ITALIC );
                }
            }
        }
        if( fontFactory == null )
        {
            // If no installed factory matches, temporary fonts are tried by family name, then by
            // composite name with the style, then with plain.
            fontFactory = TempFontFactoryCache.getFontFactory( family );
            if( fontFactory == null )
            {
                fontFactory = TempFontFactoryCache.getFontFactory( FontNameProcessor.getCompositeName( family, curStyle ) );
            }
            if( fontFactory == null )
            {
                fontFactory = TempFontFactoryCache.getFontFactory( FontNameProcessor.getCompositeName( family, Font.PLAIN ) );
            }
        }
        if( fontFactory != null )
        {
            TTFont fontTT = fontFactory.getFontTT( renderer );
            // Embedded fonts asked for as a subset share one SubFontTT per TTFont through
            // builtInfo, so every glyph used across calls gathers in one subset; without a map
            // each call gets a fresh one.
            if( subset && fontTT.isEmbedded() )
            {
                SubFontTT subFontTT = builtInfo != null ? builtInfo.get( fontTT ) : null;
                if( subFontTT == null )
                {
                    subFontTT = new SubFontTT( fontTT );
                    if( builtInfo != null )
                    {
                        builtInfo.put( fontTT, subFontTT );
                    }
                }
                return subFontTT;
            }
            else
            {
                return new InstalledFontTT( fontTT );
            }
        }
        // Returns null when no factory is found, although the parameter is not marked nullable.
        return null;
    }
}
