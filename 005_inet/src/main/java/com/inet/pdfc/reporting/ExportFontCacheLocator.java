/*
 * Routes font cache lookups: threads inside PrintToPdf.export() get DefaultFontCacheLocator's
 * cache, and all other threads get the cache of the wrapped locator.
 */
package com.inet.pdfc.reporting;

import com.inet.font.cache.DefaultFontCacheLocator;
import com.inet.font.cache.FontCache;
import com.inet.font.cache.FontCacheLocator;
import com.inet.pdfc.print.impl.PrintToPdf;

public class ExportFontCacheLocator extends DefaultFontCacheLocator
{
	private FontCacheLocator font;

	public ExportFontCacheLocator(FontCacheLocator font)
	{
		this.font = font;
	}

	@Override
	public FontCache getFontCache()
	{
		if(PrintToPdf.isExportThread())
		{
			return super.getFontCache();
		}
		return font.getFontCache();
	}

}
