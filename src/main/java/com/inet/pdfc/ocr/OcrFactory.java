package com.inet.pdfc.ocr;

import com.inet.annotations.InternalApi;

/**
 * 
 * A factory that generates instances of OCR systems
 * 
 */
@InternalApi
public interface OcrFactory
{

    /**
     * Create a new instance for OCR usage.
     * 
     * @return the system
     */
    OcrUsage createInstance();

    /**
     * Plugin ID for the OCR system
     * 
     * @return plugin id
     */
    String getPluginID();

    /**
     * Url with help information for the OCR system
     * 
     * @return help url
     */
    String getHelpUrl();
}
