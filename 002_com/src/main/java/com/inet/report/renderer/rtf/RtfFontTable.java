package com.inet.report.renderer.rtf;

import com.inet.lib.util.SecurityUtils;
import com.inet.report.BaseUtils;
import com.inet.report.config.ConfigValue;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.layout.ReportFont;
import com.inet.report.renderer.thread.RenderSessionHolder;
import com.inet.report.util.CCConstants;
import com.inet.report.util.MemoryStream;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The RTF font table. It maps logical font names to the configured fonts and
 * adds new fonts to the table.
 */
public class RtfFontTable
{

	// RTF font tags

	// tags needed for the file header
	private static final byte[] fontTableStart = BaseUtils.getBytes( "{\\fonttbl" );

	// configured fonts for the logical font names
	private static final ConfigValue<String> serifFontConfig = new ConfigValue<String>(
			ConfigKey.FONTMAPPING_RTF_SERIF );

	private static final ConfigValue<String> sansSerifFontConfig = new ConfigValue<String>(
			ConfigKey.FONTMAPPING_RTF_SANSSERIF );

	private static final ConfigValue<String> monospacedFontConfig = new ConfigValue<String>(
			ConfigKey.FONTMAPPING_RTF_MONOSPACED );

	// read config names:
	private static final String[] configuredFontNames = new String[3];

	/**
	 * The unicode fonts, in upper case.
	 */
	private static final String[] unicodeFontNames =
	{
			"ARIAL UNICODE MS"
	};

	// pitch tags
	private static final byte[][] fontPitchTags =
	{
			BaseUtils.getBytes( "\\fpqr0" ), BaseUtils.getBytes( "\\fpqr1" ),
			BaseUtils.getBytes( "\\fpqr2" )
	};

	// family constants
	private static final byte[][] fontFamilyTags =
	{
			BaseUtils.getBytes( "ftech" ), BaseUtils.getBytes( "froman" ),
			BaseUtils.getBytes( "fswiss" ), BaseUtils.getBytes( "fmodern" ),
			BaseUtils.getBytes( "fscript" ), BaseUtils.getBytes( "fdecor" ),
			BaseUtils.getBytes( "fbidi" ), BaseUtils.getBytes( "fnil" )
	};

	/**
	 * The default font names.
	 */
	static final String[] defaultFontNames =
	{
			"Times New Roman", // 0
			"Arial", // 1
			"Courier New", // 2
			"Symbol", // 3
			"MS Mincho", // 4
			"MS Sans Serif", // 5
			"Pica", // 6
			"Palatino", // 7
			"Zapf", // 8
			"Cursive", // 9
			"Miriam", // 10
			"Tahoma", // 11
			"Century", // 12
			"" // 13
	};

	/**
	 * familyIndexes, pitchIndexes and charsetIndexes have one entry per name in defaultFontNames.
	 * Their values index fontFamilyTags, fontPitchTags and charsetTags, so they must stay below 8,
	 * 3 and 11.
	 */
	private static final int[] familyIndexes =
	{
			1, 2, 3, 0, 1, 2, 3, 1, 5, 4, 6, 2, 1, 1
	};

	private static final int[] pitchIndexes =
	{
			2, 2, 1, 2, 0, 2, 1, 2, 2, 2, 1, 2, 2, 2
	}; // -> 0-2

	private static final int[] scriptIndexes =
	{
			0, 0, 0, 0, 0, 11, 10, 0, 4
	};

	// defines codepage suffixes
	private static final String[] codePageSuffixes =
	{
			"", " CE", " Cyr", " Greek", " Tur", " Hebrew", " Arabic", " Baltic", ""
	};

	// these are the charset names
	private static final byte[][] charsetTags =
	{
			BaseUtils.getBytes( "\\fcharset0" ), BaseUtils.getBytes( "\\fcharset238" ),
			BaseUtils.getBytes( "\\fcharset204" ), BaseUtils.getBytes( "\\fcharset161" ),
			BaseUtils.getBytes( "\\fcharset162" ), BaseUtils.getBytes( "\\fcharset177" ),
			BaseUtils.getBytes( "\\fcharset178" ), BaseUtils.getBytes( "\\fcharset186" ),
			BaseUtils.getBytes( "\\fcharset128" ), BaseUtils.getBytes( "\\fcharset134" ),
			BaseUtils.getBytes( "\\fcharset136" )
	};

	// known code pages
	private static final String[] codePageNames =
	{
			"Cp1252", // 0
			"Cp1250", // 1
			"Cp1251", // 2
			"Cp1253", // 3
			"Cp1254", // 4
			"Cp1255", // 5
			"Cp1256", // 6
			"Cp1257", // 7
			"Cp932"
	};

	private static final int[] charsetIndexes =
	{
			0, 0, 0, 0, 8, 0, 0, 0, 0, 0, 6, 5, 0, 0
	};

	// /////////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////
	// private members

	// reference to local fonts table
	private MemoryStream fontStream;

	// names of all fonts in the table
	private ArrayList<String> fontNameList;

	// font indexes of the created report fonts
	private final HashMap fontIndexMap;

	// default font index
	private int fontCount;

	// file encoding of the system
	private static String fileEncoding = null;

	// index of the code page in codePageNames
	private int codePageIndex;

	// /////////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////
	// constructors
	/**
	 * Instantiates a new rtf font table.
	 * 
	 * @param fontTableStream
	 *            the font table stream
	 */
	RtfFontTable( MemoryStream fontTableStream )
	{
		// configuredFontNames is static, so each new table overwrites the names for every instance
		// with the current configuration. Entry i answers the i-th name in
		// CCConstants.LOGICAL_FONT_NAMES, so these reads must keep that array's order.
		configuredFontNames[0] = serifFontConfig.get();
		configuredFontNames[1] = sansSerifFontConfig.get();
		configuredFontNames[2] = monospacedFontConfig.get();

		// save reference
		this.fontStream = null;

		// empty run-time lists
		fontNameList = null;
		fontCount = 0;
		// -1 makes detectEncoding run its search.
		this.codePageIndex = -1;

		// create new tables
		this.fontStream = fontTableStream;
		fontNameList = new ArrayList<String>();
		fontCount = 0;
		fontIndexMap = new HashMap();

		// detect encoding setting of operation system
		detectEncoding();

		// write font table header
		writeFontTable();
	}

	// /////////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////
	// private methods

	// detect code page of the file encoding
	private void detectEncoding()
	{
		// only run once
		if( codePageIndex != -1 )
		{
			return;
		}

		// find code page entry for file encoding
		try
		{
			// get character code page
			fileEncoding = SecurityUtils.getSystemProperty( "file.encoding" ); //$NON-NLS-1$

			// With no match the loop ends with codePageIndex equal to codePageNames.length and
			// falls through to the default.
			for( codePageIndex = 0; codePageIndex < codePageNames.length; ++codePageIndex )
			{
				// found ? exit
				if( codePageNames[codePageIndex].equals( fileEncoding ) )
				{
					break;
				}
			}

			// select found code page
			if( codePageIndex < codePageNames.length )
			{
				return;
			}

		}
		catch( Throwable ex )
		{
			// do nothing
		}

		// use default code page
		BaseUtils.info( "File encoding not found: default code page 1252 will be used" ); //$NON-NLS-1$
		// An exception while reading the property also ends here. fileEncoding is static and
		// shared by all tables.
		fileEncoding = "Cp1252";
		codePageIndex = 0;

	}

	// writes the default font table
	private void writeFontTable()
	{
		int i;

		// \deff is followed by fontCount, still 0, so font 0 is the default. Only the first five
		// default names are written, as fonts 0 to 4, and added to fontNameList in the same order.
		// A font's list position and its RTF font number must stay equal.
		fontStream.write( RtfUtils.deffCode );
		fontStream.writeIntAsString( fontCount );
		fontStream.write( fontTableStart );

		// write the default fonts
		for( i = 0; i < 5; ++i )
		{
			fontStream.write( RtfUtils.fontTableStartCode );
			fontStream.writeIntAsString( i );
			// The family tags have no leading backslash, so it is written here.
			fontStream.write( 92 ); // backslash
			fontStream.write( fontFamilyTags[familyIndexes[i]] );
			fontStream.write( charsetTags[charsetIndexes[i]] );
			fontStream.write( fontPitchTags[pitchIndexes[i]] );

			// now the name
			fontStream.write( 32 ); // for blank before font name
			fontStream.write( BaseUtils.getBytes( defaultFontNames[i] ) );
			fontStream.write( RtfUtils.fontTableEndCode );

			// insert font in font name list
			fontNameList.add( defaultFontNames[i] );
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////
	// public methods

	/**
	 * Creates the report font and adds it to the font table if needed.
	 * 
	 * @param value
	 *            the font name.
	 * @param style
	 *            the font style.
	 * @param size
	 *            the font size.
	 * @param fontName
	 *            not used.
	 * @return the report font.
	 */
	public ReportFont createFont( String value, int style, int size, String fontName )
	{
		// Only style bits 0 and 1 are kept, so style 7 becomes 3. The name is resolved before the
		// font lookup, and the resolved name gives the table index.
		ReportFont font;

		// only the lower two style bits are used
		final int FONT_STYLE_FOR_RTF = (style) & 3;
		int scipt = 0;

		value = resolveLogicalFont( value );

		// get the font from the render session
		font = RenderSessionHolder.getSession().getFontFactory()
				.getFont( value, FONT_STYLE_FOR_RTF, size, false );

		// unicode fonts without leading get a fixed value
		if( isUnicodeFont( value ) && font.getLeading() == 0 )
		{
			// Only fonts in the unicode list whose leading is 0 get this index; others keep the
			// index from the font factory.
			font.setIndex( 17 );
		}

		// add font to font list if needed
		final int FONT_INDEX = getFontIndex( value, scipt );

		// remember font index for font class
		fontIndexMap.put( font, new Integer( FONT_INDEX ) );
		// The map is keyed by the returned font object, which getFontIndexOf looks up later.
		return font;
	}

	/**
	 * Checks if is unicode font.
	 * 
	 * @param fontName
	 *            the font name.
	 * @return true, if is unicode font.
	 */
	private boolean isUnicodeFont( String fontName )
	{
		// Both sides are upper case, so the check ignores case. A null name throws.
		fontName = fontName.toUpperCase();
		int c = unicodeFontNames.length;
		for( int i = 0; i < c; i++ )
		{
			if( unicodeFontNames[i].equals( fontName ) )
			{
				return true;
			}

		}
		return false;
	}

	// convert font name (the name can be a logical one defined in the config)
	static String resolveLogicalFont( String fName )
	{

		final int SEARCHCOUNT = CCConstants.LOGICAL_FONT_NAMES.length;
		// Matching ignores case, and names that are not logical come back unchanged. fName must
		// not be null.
		String upperName = fName.toUpperCase();

		for( int i = 0; i < SEARCHCOUNT; i++ )
		{
			if( CCConstants.LOGICAL_FONT_NAMES[i].equals( upperName ) )
			{
				fName = configuredFontNames[i];
				break;
			}

		}
		return fName;
	}

	/**
	 * Gets the font index and adds the font to the table if needed.
	 * 
	 * @param fontName
	 *            the font's name.
	 * @param scriptStyle
	 *            not used.
	 * @return the font index.
	 */
	int getFontIndex( String fontName, int scriptStyle )
	{
		// font name can be a logical name defined in the server configuration
		fontName = resolveLogicalFont( fontName );

		// search font in list
		int fontIndex = fontNameList.indexOf( fontName );

		// font not found ? so add new font
		if( fontIndex == -1 )
		{

			// The list lookup is exact and case-sensitive, so "arial" and "Arial" become two
			// entries. A charset of -1 falls back to 0, which writes no charset tag. Any other
			// result must be below 11 to fit charsetTags.
			int fontCharset = ActionMenuButton.getCharsetIndex( fontName );

			if( fontCharset == -1 )
			{
				// use default char set
				fontCharset = 0;
			}

			// The new font's number is its list position, which matches the order it is written in
			// the font stream. Added fonts get no family or pitch tag.
			fontIndex = fontNameList.size();
			fontNameList.add( fontName );

			// write name of new font
			fontStream.write( RtfUtils.fontTableStartCode );
			fontStream.writeIntAsString( fontIndex );

			// default must not set a Charset command
			if( fontCharset > 0 )
			{
				fontStream.write( charsetTags[fontCharset] );
			}

			fontStream.write( 32 ); // for blank before font name

			// font name
			fontStream.write( BaseUtils.getBytes( fontName ) );
			fontStream.write( RtfUtils.fontTableEndCode );
		}

		return fontIndex;
	}

	/**
	 * This method returns the index of the font in the RTF file.
	 * 
	 * @param oriFont
	 *            Report font.
	 * @return the font index out of the RTF font table.
	 */
	int getFontIndexOf( ReportFont oriFont )
	{
		Integer i;

		// A null font, or one not made by createFont, gives 0, the first default font.
		if( oriFont == null )
		{
			return 0;
		}

		// search font in font map
		i = (Integer) fontIndexMap.get( oriFont );
		if( i == null )
		{
			return 0;

		}
		return i.intValue();

	}

	int getCodePageIndex()
	{
		return codePageIndex;
	}
}
