package com.inet.font.cache;

import java.util.HashMap;

import javax.annotation.Nonnull;

/**
 * Mapping of font names -> font paths
 */
public class FontPathMapping {

    // maps composite names (method: getCompositeName(family, style)) -> font paths
    private static HashMap<String, String> fontPaths = new HashMap<String, String>();
    
    /**
     * If the old name has no path, this stores a null value under the new name.
     */
    static void copyCSSNameForNewStyle( String oldCompositeName, String newCompositeName ) {
        String oldValue = fontPaths.get( oldCompositeName );
        fontPaths.put( newCompositeName, oldValue );
    }

    /**
     * Find a replacing file name
     * 
     * @param compositeName the font name
     * @return the font path
     */
    static String getFontPath( String compositeName ) {
        return fontPaths.get( compositeName );
    }

    /**
     * Replaces the map; clearing it in place would instead affect any code holding the old map.
     */
    static void reset() {
        fontPaths = new HashMap<String, String>();
    }

    /**
     * Add font path
     * 
     * @param compositeName the composite font name
     * @param fontPath the font path
     */
    public static void addFontPath( @Nonnull String compositeName, @Nonnull String fontPath ) {
        fontPaths.put( compositeName, fontPath );
    }
}
