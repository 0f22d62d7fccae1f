package com.inet.font.layout;

import com.inet.shared.utils.MemoryStream;

/**
 * Interface to provide the difference table for PDF.
 */
public interface HasEncodingDifferences {

    /**
     * Get the difference table (entry in the PDF).
     *
     * @return the result
     */
    MemoryStream getDifferences();
}
