package com.inet.pdfc.reporting;

import com.inet.annotations.InternalApi;
import com.inet.font.truetype.SessionFontFactoryCache;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.pdfc.plugin.interfaces.DocumentFontListener;

import java.awt.Font;
import java.io.IOException;
import java.util.Map;

/**
 * Listener for the font add and update event in the core document. The font is registers for the current session to be
 * available for the PDF export.
 */
@InternalApi
public class FontGenerationCtrl implements DocumentFontListener {

    private Logger log = LogManager.getLogger("Reporting");

    @Override
    public void fontGenerated( Font font, byte[] fontFileData, Map<Character, char[]> cmapAddition )
    {
        try {
            if (log.isDebug()) {
                log.debug("Register font in session: "+font+"; size="+(fontFileData != null ? fontFileData.length : 0)+"bytes");
            }
            // Registers the font only for the current session; an IllegalStateException here means
            // no session object exists, which is handled separately below.
            SessionFontFactoryCache.addTempFont( font, fontFileData, cmapAddition );
        } catch( IOException e ) {
            // Failures are logged but not rethrown, so a font that cannot be registered never
            // aborts the document processing that raised the event.
            log.error( "Unable to register font '"+font.getName()+"' for the PDF export." );
            log.debug( e );
        } catch (IllegalStateException e) {
            log.error( "Unable to register font '"+font.getName()+"' for the PDF export since there is no session object." );
            log.debug( e );
        }
    }

}
