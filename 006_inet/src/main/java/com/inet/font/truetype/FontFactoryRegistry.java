package com.inet.font.truetype;

import com.inet.font.FontFamily;
import com.inet.font.cache.FontCacheUtil;
import com.inet.font.cache.FontFactoryCreator;
import com.inet.font.cache.FontPathRegistry;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

/**
 * This class reads all fonts from all fonts path
 * and installs these.
 */
public class FontFactoryRegistry {

	/** A list of font entries, indexed by name */
	private static Map<String, FontEntry> fontsByName;

	/**
	 * Initialize the list.
	 */
	public static void init() {
	    // Calling init again throws away all fonts registered so far.
	    fontsByName = new HashMap<>();
	}

	/**
	 * Find the font with the specified name and optional style flags.
	 *
	 * @param fontName the font family name
	 * @param fontStyle the required style (combined using bit operations on constants defined in java.awt.Font)
	 * @return the font entry, or null if none available for the specified font/style.
	 */
	static final FontEntry lookupFont( String fontName, int fontStyle ) {

		if( fontName == null ) {
		    if( LogManager.getApplicationLogger().isDebug() ) {
		        LogManager.getApplicationLogger().debug( "font name not defined" );
		    }
			return null;
		}
		if( !isInitialized() ) {
		    if( LogManager.getApplicationLogger().isDebug() ) {
		        LogManager.getApplicationLogger().debug( "font factories list is not initiated" );
		    }
			return null;
		}

		// create name with combined style information
		String cacheKey = FontCacheUtil.createKey( fontName, fontStyle );

		// lookup the font entry
		return fontsByName.get( cacheKey );
	}

	/**
	 * Checks whether the list has been initialized.
	 *
	 * @return true if the list exists.
	 */
	public static boolean isInitialized() {
		return fontsByName != null;
	}

    /**
     * Tries to find a font with the following logic:
     *
     * <ul>
     *     <li>Attempt with the style {@code fontStyle} (remastered to contain only the first 2 bits)</li>
     *     <li>If failed and the style is not {@link java.awt.Font#PLAIN}, try with plain</li>
     *     <li>If failed and the style is specifically for bold italics, i.e. {@code 2 | 1}:
     *         <ul>
     *         <li>Try with bold (i.e. {@code 1})</li>
     *         <li>Try with italic (i.e. {@code 2})</li>
     *         </ul>
     *     </li>
     * </ul>
     *
     * @param fontName the font family name
     * @param fontStyle the full font style as provided
     * @return the font entry object, or null if all attempts failed
     */
    public static FontEntry findFontWithFallback( String fontName, int fontStyle ) {
        // Only BOLD and ITALIC are kept. For example, a style of 7 becomes 3.
        fontStyle = fontStyle & (Font.ITALIC | Font.BOLD);

        // try with the requested style
        FontEntry fontEntry = lookupFont( fontName, fontStyle );
        if( fontEntry == null && fontStyle != Font.PLAIN ) {
            fontEntry = lookupFont( fontName, Font.PLAIN );

            // try bold, then italic
            if( fontEntry == null && fontStyle == (Font.BOLD | Font.ITALIC) ) {
                fontEntry = lookupFont( fontName, Font.BOLD );
                if( fontEntry == null ) {
                    fontEntry = lookupFont( fontName, Font.ITALIC );
                }
            }
        }

        return fontEntry;
    }

	/**
	 * This method is used to install single font files.
	 * It reads the font entries from the font path and registers them under their names.
	 *
	 * @param fontPath the path for the font file which should be installed
	 * @param factoryNumber the current factory number
	 * @param createFactories flag whether Java2D font factories should be created to enable this font for AWT
	 * @return the incremented fontFactoryNumber
	 */
	public static int installFontFile( String fontPath, int factoryNumber, boolean createFactories ) {
		Logger applicationLogger = LogManager.getApplicationLogger();
		try {
			FontEntry[] factories = TrueTypeFontParser.getFonts( fontPath );
			if( factories == null ) {
			    if( applicationLogger.isDebug() ) {
			        applicationLogger.debug( "can't read the font from '" + fontPath + "'" );
			    }
				return factoryNumber;
			}

			for( int i = 0; i < factories.length; i++ ) {
				String[] names = factories[i].getNames();
				if( names == null || names.length == 0 ) {
					applicationLogger.info( "font names not found in file '" + fontPath + "'" );
					continue;
				}

				if( applicationLogger.isDebug() ) {
					applicationLogger.debug( "installed font [" + factoryNumber + "]:" );
				}
				// The counter increases once per face that has names, even if every name is
				// skipped.
				factoryNumber++;

				for( int k = 0; k < names.length; k++ ) {
					if( names[k] == null || names[k].length() == 0 ) {
						continue; // skip invalid and empty names
					}
					if( applicationLogger.isDebug() ) {
					    applicationLogger.debug( "font name: " + names[k] );
					}

					int style = 0;
					if( factories[i].hasStyleName( names[k] ) ) {
						// name of this font part contains style information - add these supported style flags to the
						// combined key
						style = factories[i].getStyle();
					}

					// create name with combined style information
					String cacheKey = FontCacheUtil.createKey( names[k], style );
					FontPathRegistry.registerFontPath( cacheKey, fontPath );
					fontsByName.put( cacheKey, factories[i] );
				}

				FontFamily fontFamily = factories[i].getFontFamily();

				if( fontFamily.getName() == null ) {
					applicationLogger.warn( "font family name not found" );
					continue;
				}
				String cacheKey = FontCacheUtil.createKey( fontFamily.getName(), factories[i].getStyle() );
				FontPathRegistry.registerFontPath( cacheKey, fontPath );
				// A later file with the same key overwrites the earlier entry. The last one
				// installed wins.
				fontsByName.put( cacheKey, factories[i] );

				// getting the local family name and registering it too
				if( fontFamily.hasLocalizedName() ) {
					String localizedFamilyName = fontFamily.toString();
					cacheKey = FontCacheUtil.createKey( localizedFamilyName, factories[i].getStyle() );
					FontPathRegistry.registerFontPath( cacheKey, fontPath );
					fontsByName.put( cacheKey, factories[i] );
				}

				fontFamily.setFontPath( fontPath );

				if( factories[i].isSymbolic() ) {
					fontFamily.setSymbolicFlag();
				}

				if( createFactories ) {
					FontFactoryCreator.createFactories( fontFamily );
				}
			}
		} catch( Exception ex ) {
		    applicationLogger.error( "Error by creating font factories from path: " + fontPath );
		    applicationLogger.error( ex );
		}
		return factoryNumber;
	}

    /**
     * Creates an alias for a font.
     *
     * @param fromFontName the name of the existing font
     * @param toFontName   the name to create an alias for
     */
    public static void aliasFont( String fromFontName, String toFontName ) {
        // An unknown source name stores null under the alias. Both names must be full cache keys.
        FontEntry factory = fontsByName.get( fromFontName );
        fontsByName.put( toFontName, factory );
    }
}
