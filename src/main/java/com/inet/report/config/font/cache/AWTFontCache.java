package com.inet.report.config.font.cache;

import com.inet.report.BaseUtils;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caching routines for the AWT-Font class.
 * 
 */
public class AWTFontCache
{

	/**
	 * Map with key to Font object mapping.
	 */
	private final static Map<String, Font> FONTS;

	/**
	 * instance of a null object design pattern for invalid fonts.
	 */
	private final static Font INVALID_FONT = new Font( "NULL", 0, 0 );

	static
	{
		FONTS = new ConcurrentHashMap<String, Font>( 128 );
	}

	/**
	 * Returns font object by reference.
	 * 
	 * @param fontName
	 *            name of the font
	 * @param style
	 *            style of the font
	 * @param size
	 *            size of the font
	 * @return font
	 */
	public static Font getFont( String fontName, final int style, final int size )
	{
		final String compositeName = FontNameProcessor.getCompositeName( fontName, style );

		// Only the BOLD and ITALIC bits are kept, so a style of 7 becomes 3; any other bits never
		// reach the derived font or the cache keys.
		final int plainStyle = style & ( Font.BOLD | Font.ITALIC );
		Font font = null;
		final String fontPath = FontPathMapping.getFontPath( compositeName );

		// The whole lookup-and-load runs under one lock, so for a given key the font file is read
		// only once and concurrent callers wait for it.
		synchronized( FONTS )
		{
			if( fontPath != null )
			{
				// The key holds name, size and file path, so the same name at another size or from
				// another file gets its own entry.
				final String fontKey = compositeName + '~' + size + '~' + fontPath;
				font = FONTS.get( fontKey );
				// A cached INVALID_FONT means this file failed before; it is not read again, and
				// the default Font below is used instead.
				if( font != INVALID_FONT && font == null )
				{
					InputStream in = null;
					try
					{
						in = new FileInputStream( fontPath );
						// A created font has size 1 and plain style, so size and style are derived
						// afterwards.
						font = Font.createFont( Font.TRUETYPE_FONT, in );
						if( font != null )
						{
							font = font.deriveFont( (float)size );
							font = font.deriveFont( plainStyle );
							FONTS.put( fontKey, font );
						}
					}
					catch( final FontFormatException e )
					{
						BaseUtils.warning( e );
						FONTS.put( fontKey, INVALID_FONT );
					}
					catch( final IOException e )
					{
						BaseUtils.warning( e );
						FONTS.put( fontKey, INVALID_FONT );
					}
					finally
					{
						if( in != null )
						{
							try
							{
								in.close();
							}
							catch( final Exception e )
							{
							}
						}
					}
				}
			}

			// Create default java Font object
			if( font == null || font == INVALID_FONT )
			{
				final StringBuffer fontNameBuff = new StringBuffer( fontName );
				fontNameBuff.append( (char)plainStyle );
				fontNameBuff.append( (char)size );
				final String fontKey = fontNameBuff.toString();

				font = FONTS.get( fontKey );
				if( font == null )
				{
					font = new Font( fontName, plainStyle, size );
					FONTS.put( fontKey, font );

				}
			}
		}
		return font;
	}
}
