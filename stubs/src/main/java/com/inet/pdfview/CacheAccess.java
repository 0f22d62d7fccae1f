/*
 * Stands in for the PDF parser library the comparison reads PDFs with (outside code that is not
 * available); the real work is handed to Apache PDFBox.
 */
package com.inet.pdfview;

import com.inet.cache.PersistenceKey;
import com.inet.cache.image.SerializableImage;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;

/**
 * Access to the cache of the caller for fonts and images the parser creates.
 */
public interface CacheAccess {

    /**
     * A font was generated to present text.
     *
     * @param font the font
     * @param fontData the font file, may be null
     * @param removedCharacters characters mapped away from their code
     * @param webFontKey the key of the font, may be null
     */
    void fontGenerated( Font font, byte[] fontData, Map<Character, char[]> removedCharacters, PersistenceKey webFontKey );

    /**
     * @param img the image to store
     * @return its key or null if there is no cache
     */
    PersistenceKey putImage( SerializableImage img );

    /**
     * @param persistedKey the key
     * @return the stored image or null
     */
    SerializableImage getImage( PersistenceKey persistedKey );

    /**
     * @param font the base font
     * @param styleAttributes the attributes to change
     * @return the derived font
     */
    Font deriveFont( Font font, HashMap<TextAttribute, Object> styleAttributes );

    /**
     * @param cacheKey the key
     * @return the stored font or null
     */
    Font getFont( String cacheKey );

    /**
     * @param key the key
     * @return the stored font or null
     */
    Font getFont( PersistenceKey key );

    /**
     * @return the next image stored by an earlier run, or null
     */
    SerializableImage getNextImage();
}
