package com.inet.pdfc.ocr;

import com.inet.annotations.InternalApi;

/**
 * 
 * Service for language detection.
 *
 */
@InternalApi
public interface LanguageDetection
{
    /**
     * Return a language detected from a string
     * 
     * @param text the text to analyse
     * @return language
     */
    public Language getLanguage( String text );
}
