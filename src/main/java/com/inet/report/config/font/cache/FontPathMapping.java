package com.inet.report.config.font.cache;

import java.util.HashMap;

import javax.annotation.Nonnull;

/**
 * The map is null until refresh() runs, and it is not synchronized.
 */
public class FontPathMapping
{

	/**
	 * Map of font file paths.
	 */
	private static HashMap<String, String> fontPaths;

	/**
	 * Extends the font path mapping, so that the fontFace will be mapped to given nativeFontName.
	 * 
	 * @param faceName
	 *            font face name that must be already valid.
	 * @param mapName
	 *            the name that will be mapped to given face name object.
	 */
	static void extendFontPathMapping( final String faceName, final String mapName )
	{
		// If faceName has no path, mapName is mapped to null, which getFontPath returns the same
		// as an absent key.
		final String fontPath = fontPaths.get( faceName );
		fontPaths.put( mapName, fontPath );
	}

	/**
	 * Returns the file path for embedded font.
	 * 
	 * @param fontName
	 *            the native font name.
	 */
	static String getFontPath( final String fontName )
	{
		return fontPaths.get( fontName );
	}

	/**
	 * Resets the font path mapping.
	 */
	static void refresh()
	{
		fontPaths = new HashMap<String, String>();
	}

	/**
	 * A later path for the same key replaces the earlier one.
	 */
	public static void addFontPath( @Nonnull String key, @Nonnull String fontPath )
	{
		fontPaths.put( key, fontPath );
	}

}
