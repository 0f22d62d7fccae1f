/*
 * Stands in for the PDF parser library the comparison reads PDFs with (outside code that is not
 * available); the real work is handed to Apache PDFBox.
 */
package com.inet.pdfview.font;

import com.inet.cache.PersistenceKey;

import java.awt.Font;
import java.util.Map;

/**
 * Is told about fonts the parser generates to present text.
 */
public interface FontGenerationListener {

    /**
     * @param font the font
     * @param binary the font file
     * @param encodingMapping the additional character mapping of the font
     * @param key the key of the font, may be null
     */
    void fontGenerated( Font font, byte[] binary, Map<Character, char[]> encodingMapping, PersistenceKey key );
}
