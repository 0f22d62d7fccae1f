/*
 * Registers each font generated for a document, together with its file bytes, as a temporary font
 * in SessionFontFactoryCache for the PDF export.
 */
package com.inet.pdfc.reporting;

import com.inet.annotations.InternalApi;
import com.inet.font.truetype.SessionFontFactoryCache;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.pdfc.plugin.interfaces.DocumentFontListener;

import java.awt.Font;
import java.io.IOException;

@InternalApi
public class FontGenerationCtrl implements DocumentFontListener {

    private Logger logger = LogManager.getLogger("Reporting");

    /**
     * @inheritDoc
     */
    @Override
    public void fontGenerated(Font font, byte[] fontFileData) {
        // Failures are logged and swallowed, so the caller continues; the IllegalStateException
        // message names a missing session object, and stack traces are logged only at debug level.
        try {
            SessionFontFactoryCache.addTempFont(font, fontFileData);
        } catch (IOException e) {
            logger.error("Unable to register font '" + font.getName() + "' for the PDF export.");
            logger.debug(e);
        } catch (IllegalStateException e) {
            logger.error("Unable to register font '" + font.getName()
                    + "' for the PDF export since there is no session object.");
            logger.debug(e);
        }
    }
}
