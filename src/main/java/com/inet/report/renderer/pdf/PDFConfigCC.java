/*
 * Supplies PDF export settings by reading each option from the application configuration through
 * static ConfigValue handles, overriding the getters of PDFConfig. Each getter reads its key at
 * call time, and the class keeps no per-instance state. The Asian font code page is the only
 * setting with a fallback: it starts at DEFAULT_CODEPAGE and keeps that value when reading fails.
 */
package com.inet.report.renderer.pdf;

import com.inet.config.ConfigValue;
import com.inet.report.BaseUtils;
import com.inet.config.ConfigKey;

/**
 * PDF config for normal renderer runs in CC.
 */
public class PDFConfigCC extends PDFConfig
{

    /**
     * There is one handle per configuration key, shared by every instance; the Integer handle
     * serves the Asian code page and the rest are Boolean flags.
     */
    private static final ConfigValue<Boolean> SIGN_PDF_ENABLED = new ConfigValue<>( ConfigKey.SIGN_PDF_ENABLED );

    private static final ConfigValue<Boolean> PDF_REPLACE_MISSING_CHAR = new ConfigValue<>( ConfigKey.PDF_REPLACE_MISSING_CHAR );

    private static final ConfigValue<Boolean> COMPRESSED_PDF = new ConfigValue<>( ConfigKey.COMPRESSED_PDF );

    private static final ConfigValue<Boolean> MAP_TO_ADOBE_FONTS = new ConfigValue<>( ConfigKey.MAP_TO_ADOBE_FONTS );

    private static final ConfigValue<Integer> PDF_ASIAN_FONT_ENCODING = new ConfigValue<>( ConfigKey.PDF_ASIAN_FONT_ENCODING );

    private static final ConfigValue<Boolean> TAGGED_PDF = new ConfigValue<>( ConfigKey.TAGGED_PDF );

    @Override
    public boolean isSignatureEnabled()
    {
        // Values come from configuration on every call, so changes take effect on the next check.
        return SIGN_PDF_ENABLED.get();
    }

    @Override
    public boolean isReplaceMissingChars()
    {
        return PDF_REPLACE_MISSING_CHAR.get();
    }

    @Override
    public boolean isCompression()
    {
        return COMPRESSED_PDF.get();
    }

    @Override
    public boolean isMapAdobeFonts()
    {
        return MAP_TO_ADOBE_FONTS.get();
    }

    @Override
    public int getAsianEncodingCodePage()
    {
        // Default stays in effect when the configured value is missing or cannot be parsed; both
        // cases are only logged.
        int asianEncodingCodePage = DEFAULT_CODEPAGE;
        try
        {
            // A null Integer from get() throws NullPointerException when unboxed into int, which
            // the second catch handles.
            asianEncodingCodePage = PDF_ASIAN_FONT_ENCODING.get();
        }
        catch( NumberFormatException e )
        {
            // The logged value is the default, since the assignment above did not complete.
            BaseUtils.error( "Cannot parse PdfAsianFontEncoding property as integer." + asianEncodingCodePage
                + " will be used as a default" );
        }
        catch( NullPointerException e )
        {
            BaseUtils.info( "PdfAsianFontEncoding has not been set in the Acme Server configuration; " + asianEncodingCodePage
                + " will be used as a default" );
        }
        return asianEncodingCodePage;
    }

    @Override
    public boolean isCreateStructure()
    {
        // The tagged PDF key decides whether document structure is created.
        return TAGGED_PDF.get();
    }

}
