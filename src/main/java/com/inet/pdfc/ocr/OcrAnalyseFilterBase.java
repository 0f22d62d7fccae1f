/*
 * Serves as the shared base for OCR sort filters. setProfile decides from the profile whether the
 * filter is enabled and stores the profile that getOcrUsage later reads, so it must run first.
 * getOcrUsage creates an OCR engine through a plugin factory and sets a language on it; a missing
 * factory is remembered so the lookup is not repeated. readImage loads page images whose file
 * paths are stored in the session properties.
 */
package com.inet.pdfc.ocr;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.filter.ISortFilter;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.thread.PdfcSession;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.annotation.SuppressFBWarnings;
import javax.imageio.ImageIO;

/**
 * Base class for all OCR filters
 * 
 */
@InternalApi
public abstract class OcrAnalyseFilterBase
    implements ISortFilter
{
    protected IProfile profile;

    protected boolean  active = false;

    protected double   alignmentRatio;

    private OcrUsage   ocrUsage;

    private Language   language;

    private boolean    ocrUnavailable = false;

    /**
     * {@inheritDoc}
     */
    @Override
    public ISortFilter setProfile( IProfile profile )
    {
        // This is a case-insensitive substring test, so the filter is enabled whenever its
        // extension name appears anywhere in the FILTERS string.
        active = profile.getString( PDFCProperty.FILTERS ).toLowerCase().contains( getExtensionName().toLowerCase() );
        Properties p = PdfcSession.getSession().getSessionProperties();
        if( active )
        {
            // The flag is only ever set to true here; an inactive filter leaves any earlier value
            // unchanged.
            p.put( "ocr.active", Boolean.toString( active ) );
        }
        alignmentRatio = profile.getDouble( PDFCProperty.TEXT_ALIGN_RATIO );
        this.profile = profile;
        return this;
    }

    protected OcrUsage getOcrUsage()
    {
        if( ocrUsage == null && !ocrUnavailable )
        {
            OcrFactory factory = PluginManager.getOptional( OcrFactory.class );
            if( factory == null )
            {
                PDFCCore.LOGGER_CORE.debug( Msg.getMsg( "pdfc.filter.missingocr" ) );
                ocrUnavailable = true;
            }
            else
            {
                // The profile's language is lower-cased for the lookup; if it is not known, the
                // first-document language from the session or the locale is used instead.
                language = LanguageManager.getInstance().getLanguage( profile.getString( PDFCProperty.DOCUMENT_LANGUAGE ).toLowerCase() );
                if( language == null )
                {
                    language = LanguageManager.getInstance().getLanguage( true );
                }
                ocrUsage = factory.createInstance();
                // The language is set before the engine is returned; it can be null if no fallback
                // matched either.
                ocrUsage.setLanguage( language );
            }
        }
        return ocrUsage;
    }

    /**
     * Check if this OCR is usable.
     * 
     * @return true if the filter is active and the OCR system is available
     */
    protected boolean isActive()
    {
        // Short-circuit evaluation means an inactive filter never triggers the plugin lookup.
        // tryTesseract runs again on each call.
        boolean val = active && getOcrUsage() != null;
        if( val )
        {
            try
            {
                val = getOcrUsage().tryTesseract();
            }
            catch( Throwable t )
            {
                // Any failure from the check is rethrown unchecked, with the cause included in the
                // message.
                throw new RuntimeException( Msg.getMsg( "pdfc.filter.failConfigurate", t ) );
            }
        }
        return val;
    }

    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Read file is always from PdfcSession" )
    protected BufferedImage readImage( boolean rotated, int pageID ) throws IOException
    {
        // The key takes the form "<extension>_true_3" for a rotated image of page 3.
        String fullName = buildSessionKey( rotated, pageID );
        String imagePath = PdfcSession.getSession().getSessionProperties().getProperty( fullName );
        if( imagePath == null )
        {
            return null;
        }
        File imageFile = new File( imagePath );
        if( imageFile.exists() )
        {
            BufferedImage image = ImageIO.read( imageFile );
            // The file is deleted after it is read, so each stored image can be loaded only once,
            // and a second call for the same key returns null.
            imageFile.delete();
            return image;
        }
        return null;
    }

    private String buildSessionKey( boolean rotated, int pageID )
    {
        return getExtensionName() + "_" + rotated + "_" + pageID;
    }

}
