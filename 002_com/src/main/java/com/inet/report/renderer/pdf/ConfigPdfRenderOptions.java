/*
 * Supplies the PDF render options from configuration entries instead of the fixed defaults of the
 * base class. Each getter reads its shared static ConfigValue when it is called, so a later
 * configuration change shows up on the next call. Encryption and embedded-font settings are not
 * overridden and stay with the base class setters.
 */
package com.inet.report.renderer.pdf;

import com.inet.report.BaseUtils;
import com.inet.report.config.ConfigValue;
import com.inet.report.config.structure.model.ConfigKey;

public class ConfigPdfRenderOptions extends PdfRenderOptions {

    private static final ConfigValue<Boolean> signPdfEnabled = new ConfigValue<Boolean>( ConfigKey.SIGN_PDF_ENABLED );

    private static final ConfigValue<Boolean> replaceMissingChar = new ConfigValue<Boolean>( ConfigKey.PDF_REPLACE_MISSING_CHAR );

    private static final ConfigValue<Boolean> compressedPdf = new ConfigValue<Boolean>( ConfigKey.COMPRESSED_PDF );

    private static final ConfigValue<Boolean> mapToAdobeFonts = new ConfigValue<Boolean>( ConfigKey.MAP_TO_ADOBE_FONTS );

    private static final ConfigValue<Integer> asianFontEncoding = new ConfigValue<Integer>( ConfigKey.PDF_ASIAN_FONT_ENCODING );

    private static final ConfigValue<Boolean> taggedPdf = new ConfigValue<Boolean>( ConfigKey.TAGGED_PDF );

    /**
     * Each boolean getter unboxes the configuration value directly and has no fallback, unlike
     * getAsianFontEncoding.
     */
    @Override
    public boolean isSignPdfEnabled() {
        return signPdfEnabled.get();
    }

    @Override
    public boolean isReplaceMissingChar() {
        return replaceMissingChar.get();
    }

    @Override
    public boolean isCompressed() {
        return compressedPdf.get();
    }

    @Override
    public boolean isMapToAdobeFonts() {
        return mapToAdobeFonts.get();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getAsianFontEncoding() {
        // The default of 932 is kept whenever reading the configured value fails, and the value in
        // use is logged.
        int encoding = 932; // Windows 932: Japanese (Shift) JIS
        try {
            encoding = asianFontEncoding.get().intValue();
        } catch( NumberFormatException e ) {
            BaseUtils.error( "Cannot parse PdfAsianFontEncoding property as integer." + encoding + " will be used as a default" );
        } catch( NullPointerException e ) {
            BaseUtils.info( "PdfAsianFontEncoding has not been set in the i-net Clear Reports configuration; " + encoding
                + " will be used as a default" );
        }

        return encoding;
    }

    @Override
    public boolean isTagged() {
        return taggedPdf.get();
    }
}
