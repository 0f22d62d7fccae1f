package com.inet.pdfc.ocr;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.graphics.buffered.GraphicsFilter;
import com.inet.pdfc.model.Page;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * 
 * Defines the OCR interface. It covers all methods required by PDFC OCR filter to interact with a OCR lib. This
 * interface should not be used from outside the PDFC package.
 *
 */
@InternalApi
public interface OcrUsage
{
    /**
     * {@link ConfigKey} to configure tesseract executable path
     */
    ConfigKey                                  PATHTESSERACT       = new ConfigKey( "tesseract.path", "tesseract", String.class );

    /**
     * {@link ConfigKey} to configure tesseract language path
     */
    ConfigKey                                  PATHLANGUAGE        = new ConfigKey( "tesseract.path.language", "", String.class );

    /**
     * {@link ConfigValue} to get tesseract executable path
     */
    ConfigValue<String>                        PATHTESSERACTVALUE  = new ConfigValue<>( PATHTESSERACT );

    /**
     * {@link ConfigValue} to get tesseract language path
     */
    ConfigValue<String>                        PATHLANGUAGEVALUE   = new ConfigValue<>( PATHLANGUAGE );

    /**
     * Get the name of the OCR system.
     * 
     * @return ocr name
     */
    String getOcrName();

    /**
     * Get the version of the OCR system.
     * 
     * @return ocr version
     */
    String getVersion();

    /**
     * Set a given language for the text detection.
     * 
     * @param language the language to use
     */
    void setLanguage( Language language );

    /**
     * Gets a list of all OCR word objects.
     * 
     * @param page the page to analyse
     * @param filter a graphic filter
     * @param alignText true if text should be aligned for better detection
     * @return a list of OCR words
     * @throws IOException if Ocr fails
     */
    @Nonnull
    List<OcrWord> getWords( @Nonnull Page page, GraphicsFilter filter, boolean alignText ) throws IOException;

    /**
     * Get all installed language files.
     * 
     * @return a list of all installed languages
     */
    List<String> getInstalledLanguageFiles();

    /**
     * Check if the current Tesseract version is available.
     * 
     * @return true if available
     */
    boolean tryTesseract();

}
