package com.inet.cache.font;

import com.inet.cache.PersistenceKey;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.HashMap;

/**
 * A simple extension to store data in this derived font which can also be
 * drawn. The idea here is to have the base data contained so it can be easily
 * persisted later.
 * 
 *
 */
public class SerializableDerivedFont extends Font
{
    /**
     * The raw bytes of the general font are kept beside the rendered font so the source font can
     * be persisted too. The array is stored as passed in.
     */
    private final byte[] generalFontData;

    private final SerializableDerivedFontData derivedFontData;

    /**
     * @param deriveFont the font derived from the general font with the given attributes
     * @param generalFontPersistenceKey the key of the general font
     * @param fontData the data of the general font
     * @param fontAttributes the attributes required for deriving the font
     */
    public SerializableDerivedFont( Font deriveFont, PersistenceKey generalFontPersistenceKey, byte[] fontData,
                                    HashMap<TextAttribute, Object> fontAttributes )
    {
        // This copies the derived font so that this object draws exactly like it.
        super( deriveFont );
        this.generalFontData = fontData;
        // The attributes pass through convertToSerializableMapOfAttributes, so non-serializable
        // values are left out of derivedFontData even though they still shaped the rendered font.
        this.derivedFontData = new SerializableDerivedFontData( generalFontPersistenceKey, fontAttributes );
    }

    /**
     * @return the data of the general font this font was derived from
     */
    public byte[] getGeneralFontData()
    {
        return generalFontData;
    }

    /**
     * @return the key of the general font and the attributes needed to derive this font
     */
    public SerializableDerivedFontData getDerivedFontData()
    {
        return derivedFontData;
    }

}
