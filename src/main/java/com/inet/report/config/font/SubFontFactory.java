package com.inet.report.config.font;

import com.inet.report.config.font.cache.FontNameProcessor;
import com.inet.report.config.font.truetype.FontFactoriesCache;
import com.inet.report.config.font.truetype.FontFactory;
import com.inet.report.config.font.truetype.SubFontTT;
import com.inet.report.config.font.truetype.TTFont;
import com.inet.report.config.font.truetype.TempFontFactoryCache;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates and caches instances of {@code SubFontTT} for the given font name and style.
 */
public class SubFontFactory
{

	/**
	 * Keyed by composite name and masked style; entries are never removed.
	 */
	private Map<String, SubFontTT> fontNameToSubFontMap = new HashMap<String, SubFontTT>();

	/**
	 * Creates an instance of {@code SubFontTT} for the given font and style. Same instances of {@code SubFontTT} will
	 * be returned for the same font and style.
	 * 
	 * @param fontName font name.
	 * @param fontStyle font style.
	 * @param prg the renderer passed to the font factory.
	 * @return a font or {@code null} if the font is not installed.
	 */
	public SubFontTT getInstalledFont( String fontName, int fontStyle, IRendererPostscript prg )
	{
		// Only the bold and italic bits count, so other bits share one cache entry.
		int style = fontStyle & 3;

		String compositeName = FontNameProcessor.getCompositeName( fontName, style );

		SubFontTT ttf = fontNameToSubFontMap.get( compositeName );
		if( ttf == null )
		{
			FontFactory fontFactory = FontFactoriesCache.getFontFactoryWithCompatibleStyle( fontName, style );
			if( fontFactory == null )
			{
				// if there is no font factory with a compatible style, get any that is available.
				fontFactory = TempFontFactoryCache.getFontFactoryWithAnyStyle( fontName, style );
			}
			// Misses are not cached, so a missing font is looked up again on every call.
			if( fontFactory != null )
			{
				TTFont fontTT = fontFactory.getFontTT( prg );
				// prg is used only on first creation; later calls return the cached font whatever
				// prg is.
				ttf = new SubFontTT( fontTT );

				fontNameToSubFontMap.put( compositeName, ttf );
			}
		}
		return ttf;
	}
}
