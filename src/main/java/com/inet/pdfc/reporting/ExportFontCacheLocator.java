package com.inet.pdfc.reporting;

import com.inet.font.cache.DefaultFontCacheLocator;
import com.inet.font.cache.FontCache;
import com.inet.font.cache.FontCacheLocator;
import com.inet.pdfc.print.impl.PrintToPdf;

/**
 * The DefaultFontCacheLocator supports session scope which is not available the the export thread. This dispatcher
 * allows to switch the default implementation when  the PDF export thread runs.
 */
public class ExportFontCacheLocator extends DefaultFontCacheLocator {

    private FontCacheLocator delegate;

    public ExportFontCacheLocator(FontCacheLocator delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public FontCache getFontCache()
    {
        // The export thread has no session scope, so it uses the default locator; every other
        // thread goes to the session-aware delegate.
        if( PrintToPdf.isExportThread() ) {
            return super.getFontCache();
        }
        return delegate.getFontCache();
    }
}
