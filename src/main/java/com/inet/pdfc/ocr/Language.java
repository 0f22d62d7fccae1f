package com.inet.pdfc.ocr;

import com.inet.annotations.InternalApi;

import java.io.Serializable;

/**
 * 
 * A language that offers all IDs required for various OCR engines.
 * 
 */
@InternalApi
public interface Language extends Serializable
{
    /**
     * Country identifier, which is also a lookup key in LanguageManager.
     */
    String getCountry();

    String getTesseract();

    String getOptimize();
}
