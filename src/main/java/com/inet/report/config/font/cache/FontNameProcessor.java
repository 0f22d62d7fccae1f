package com.inet.report.config.font.cache;

import java.awt.Font;
import java.util.HashMap;

import javax.annotation.Nonnull;

public class FontNameProcessor
{
	/**
	 * Row 0 holds words for bold and row 1 for italic; row index + 1 equals Font.BOLD and
	 * Font.ITALIC.
	 */
	private static final String[][] FONT_STYLE_NAME_ARR = {	{ "Bold", "Fett", "Negreta", "fed", " Negrita", "Lihavoitu", "Gras" },
															{ "Italic", "Cursiva", "kurz\u00edva", "kursiv", "Kursiv", "Kursivoitu", "Italique", "Corsivo" } };

	/**
	 * Keyed by the name as given plus the style digit, so names differing only in case are cached
	 * separately.
	 */
	private static HashMap<String, String> native2compositeNames = new HashMap<String, String>();

	/**
	 * Creates a composed name out of family name and the font style attributes, if the style is not plain. Composed font names are used to get a corresponding TTFontFactory object, or other backend optimized font objects.
	 * 
	 * @param fontName
	 *            the font family that should be used.
	 * @param style
	 *            the style which can be plain, bold, italic, both or some other value supported by the font implementation.
	 * @return composed name representing the given font and given style.
	 */
	public static String getCompositeName( String fontName, final int style )
	{
		final int plainStyle = style & ( Font.BOLD | Font.ITALIC );
		// E.g. "Arial" with style 1 gives "Arial1".
		final String styledName = fontName + plainStyle;
		// Plain names skip the cache and the parsing, e.g. "Arial" gives "arial0".
		if( plainStyle == Font.PLAIN )
			return styledName.toLowerCase(); // plain names need no parsing
		// Fast access to composite name by using prior dynamic cache
		String compositeName = native2compositeNames.get( styledName );
		if( compositeName != null )
		{
			return compositeName;
		}
		else
		{
			compositeName = getComposedName( fontName, plainStyle );
			native2compositeNames.put( styledName, compositeName );
			return compositeName;
		}
	}

	/**
	 * Creates a composed name out of family name and the font style attributes, if the style is not plain. Composed font names are used to get a corresponding TTFontFactory object, or other backend optimized font objects
	 * 
	 * @param fontName
	 *            the font family that should be used.
	 * @param style
	 *            the style which can be plain, bold, italic, both or some other value supported by the font implementation.
	 * @return composed name representing the given font and given style.
	 */
	private static String getComposedName( @Nonnull String fontName, final int style )
	{
		// Try to parse font style info from font name
		int nameStyle = 0;
		for( int i = 0; i < FONT_STYLE_NAME_ARR.length; i++ )
		{
			int index = -1;
			int end = -1;
			// Matching is case-sensitive, and only the first matching word of each row is removed.
			for( int k = 0; k < FONT_STYLE_NAME_ARR[i].length; k++ )
			{
				index = fontName.indexOf( FONT_STYLE_NAME_ARR[i][k] );
				if( index != -1 )
				{
					end = index + FONT_STYLE_NAME_ARR[i][k].length();
					break;
				}
			}

			if( index != -1 )
			{
				// E.g. "Arial Bold Italic" becomes "ArialItalic", then "Arial", with nameStyle 3;
				// style 1 then yields "arial3".
				fontName = fontName.substring( 0, index ).trim() + fontName.substring( end ).trim();
				nameStyle += ( i + 1 );
			}
		}
		// Style words found in the name are added to the requested style, not replaced by it.
		return ( fontName + ( style | nameStyle ) ).toLowerCase();
	}
}
