/*
 * Reports what the plain-text renderer can do: transparency, patterns, groups and printing are all
 * off, glyph advance is zero, and the feature set is text only. It also hands out a single shared
 * monospaced layout font. That font is built on the first createFont call from the configured name
 * and size. Every later call returns the same instance, whatever arguments it gets.
 */
package com.inet.report.renderer.txt;

import com.inet.config.ConfigValue;
import com.inet.font.cache.LayoutCacheProvider;
import com.inet.font.layout.LayoutFont;
import com.inet.config.ConfigKey;
import com.inet.report.layout.NormalizedWidthFont;
import com.inet.report.renderer.doc.DefaultRendererCapabilities;
import com.inet.report.renderer.doc.FontMetricsProvider;

import java.awt.Font;

import javax.annotation.Nonnull;

/**
 * {@link FontMetricsProvider} to query settings and features of Txt layout.
 */
public class TxtCapabilities extends DefaultRendererCapabilities
{
    /**
     * An unset or empty configured name is replaced by "MONOSPACED" in createFont.
     */
    private static final ConfigValue<String> fontNameConfig = new ConfigValue<>( ConfigKey.TXT_FONTNAME );

    private static final ConfigValue<Number> fontSizeConfig = new ConfigValue<Number>( ConfigKey.TXT_FONTSIZE )
    {
        @Override
        protected Number convert( @Nonnull String strValue ) throws IllegalArgumentException
        {
            // The configured size is scaled by 15 and rounded, so "10" becomes 150 and "2.5"
            // becomes 38. Anything under 45 is raised to 45, the size PageWriter itself asks for.
            int size = (int)Math.round( super.convert( strValue ).doubleValue() * 15 );
            if( size < 45 )
            {
                size = 45;
            }
            return new Integer( size );
        }
    };

    private transient NormalizedWidthFont font;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsTransparency()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getGlyphAdvance( int width, boolean fitToFontSize )
    {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsPatterns()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsGroups()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LayoutFont createFont( String name, int style, int size, String embeddedName )
    {
        // The name, style and embeddedName arguments are not used, and size is overwritten by the
        // configured value. Only the first call builds a font.
        if( font == null )
        {
            String fontName = fontNameConfig.get();
            if( fontName == null || fontName.length() == 0 )
            {
                fontName = "MONOSPACED";
            }
            size = fontSizeConfig.get().intValue();
            Object key = null;
            LayoutFont layoutFont = LayoutCacheProvider.getInstance().getLayoutCache().getFont( fontName, Font.PLAIN, size,
                                                                                                false );
            // The font is wrapped as a NormalizedWidthFont and kept in the field. PageWriter casts
            // the result to that type and takes its character width and line height from it.
            font = new NormalizedWidthFont( layoutFont );
        }
        return font;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RendererFeature getFeatures()
    {
        return RendererFeature.Text;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsPrinting()
    {
        return false;
    }
}
