/*
 * Describes what the plain-text writer supports: no group tree, no Graphics2D, zero border
 * thickness, and text normalization of the report. Every font request gets the same monospaced
 * font layout, whose name and size come from configuration. That layout is built on first use and
 * then reused, whatever family, style, size or language is asked for.
 */
package com.inet.report.renderer.txt;

import com.inet.config.ConfigValue;
import com.inet.report.ReportException;
import com.inet.config.ConfigKey;
import com.inet.report.layout.FontLayout;
import com.inet.report.layout.MonospacedFontLayout;
import com.inet.report.renderer.FontCacheLocator;
import com.inet.report.renderer.doc.AbstractWriterCapabilities;
import com.inet.report.renderer.doc.WriterCapabilities;

import javax.annotation.Nonnull;

/**
 * Capabilities of the {@link TXTDocumentWriter}
 */
public class TXTDocumentWriterCapabilities extends AbstractWriterCapabilities
{
    private static final ConfigValue<String> TXT_FONTNAME = new ConfigValue<>( ConfigKey.TXT_FONTNAME );

    /**
     * Converts the configured font size by multiplying it by 15 and rounding, with 45 as the
     * floor. For example, "10" gives 150, and "2" gives 30, which is raised to 45.
     */
    private static final ConfigValue<Number> TXT_FONTSIZE_TWIPS = new ConfigValue<Number>( ConfigKey.TXT_FONTSIZE )
    {
        @Override
        protected Number convert( @Nonnull String value ) throws IllegalArgumentException
        {
            int size = (int)Math.round( super.convert( value ).doubleValue() * 15.0 );
            if( size < 45 )
            {
                // minimum font size
                size = 45;
            }
            return new Integer( size );
        }
    };

    /**
     * Filled on the first getFontLayout call and returned by every later call.
     */
    private transient MonospacedFontLayout fontLayout;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean ignoreCrosstabGridLineWidth()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getBorderThickness( int lineStyle, boolean horizontal )
    {
        // Every line style counts as zero thickness, in either direction.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSupportsGroupTree()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean processRightAlignedFromRight()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FontLayout getFontLayout( String fontFamily, int style, int sizeTwips, String language ) throws ReportException
    {
        if( fontLayout == null )
        {
            //monospaced
            String fontName = TXT_FONTNAME.get();
            // A missing or empty configured name selects the "MONOSPACED" font.
            if( fontName == null || fontName.length() == 0 )
            {
                fontName = "MONOSPACED";
            }
            int twips = TXT_FONTSIZE_TWIPS.get().intValue();
            fontLayout = new MonospacedFontLayout( FontCacheLocator.get().getFontCache().getFontLayout( fontName, 0, twips, false ) );
        }
        return fontLayout;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public WriterCapabilities.NormalizeType getReportNormalizeType()
    {
        return WriterCapabilities.NormalizeType.Text;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsGraphics2D()
    {
        return false;
    }
}
