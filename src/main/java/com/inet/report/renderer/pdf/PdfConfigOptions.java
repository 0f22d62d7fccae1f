/*
 * Overrides the option getters of PdfOptions so that signing, missing-character replacement,
 * compression, font mapping, Asian font encoding and tagging come from configuration values
 * through ConfigValue on each call. PDF/A and PDF/UA are not overridden and stay the base class
 * fields set through their setters.
 */
package com.inet.report.renderer.pdf;

import com.inet.config.ConfigValue;
import com.inet.report.BaseUtils;
import com.inet.config.ConfigKey;

/**
 * Default implementation of {@link PdfOptions} that uses configurations {@link ConfigKey#SIGN_PDF_ENABLED}, {@link ConfigKey#PDF_REPLACE_MISSING_CHAR},
 * {@link ConfigKey#COMPRESSED_PDF}, {@link ConfigKey#MAP_TO_ADOBE_FONTS}, {@link ConfigKey#PDF_ASIAN_FONT_ENCODING} and {@link ConfigKey#TAGGED_PDF}.
 *
 */
public class PdfConfigOptions extends PdfOptions
{
    /**
     * The ConfigValue holders are static, so every instance reads the same configuration keys.
     */
    private static final ConfigValue<Boolean> signPdfConfig = new ConfigValue<>( ConfigKey.SIGN_PDF_ENABLED );

    private static final ConfigValue<Boolean> replaceMissingCharConfig = new ConfigValue<>( ConfigKey.PDF_REPLACE_MISSING_CHAR );

    private static final ConfigValue<Boolean> compressedConfig = new ConfigValue<>( ConfigKey.COMPRESSED_PDF );

    private static final ConfigValue<Boolean> mapToAdobeFontsConfig = new ConfigValue<>( ConfigKey.MAP_TO_ADOBE_FONTS );

    private static final ConfigValue<Integer> asianFontEncodingConfig = new ConfigValue<>( ConfigKey.PDF_ASIAN_FONT_ENCODING );

    private static final ConfigValue<Boolean> taggedConfig = new ConfigValue<>( ConfigKey.TAGGED_PDF );

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSignPdf()
    {
        // The Boolean from the configuration is unboxed into the primitive return value.
        return signPdfConfig.get();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReplaceMissingChar()
    {
        return replaceMissingCharConfig.get();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCompressed()
    {
        return compressedConfig.get();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isMapToAdobeFonts()
    {
        return mapToAdobeFontsConfig.get();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getAsianFontEncoding()
    {
        // Same value that PdfOptions returns, kept whenever the configured value cannot be used.
        int defaultAsianEncoding = 932;
        try
        {
            // Unboxing a null Integer throws NullPointerException, which the second catch turns
            // into the default.
            defaultAsianEncoding = asianFontEncodingConfig.get();
        }
        catch( NumberFormatException e )
        {
            // An unparsable value is logged as an error but does not fail; 932 is returned.
            BaseUtils.error(
                "Cannot parse PdfAsianFontEncoding property as integer." + defaultAsianEncoding + " will be used as a default" );
        }
        catch( NullPointerException ex )
        {
            // An unset value counts as normal, so it is only logged at info level.
            BaseUtils.info(
                "PdfAsianFontEncoding has not been set in the i-net Clear Reports configuration; " + defaultAsianEncoding + " will be used as a default" );
        }
        return defaultAsianEncoding;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isTagged()
    {
        return taggedConfig.get();
    }
}
