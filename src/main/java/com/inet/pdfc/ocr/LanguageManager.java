/*
 * Maps language identifiers to language entries loaded from a bundled resource and picks the OCR
 * language for a document. A single instance, created on first use, reads semicolon-separated
 * lines once in its constructor and stores each entry under all three of its fields, so a lookup
 * by any of those fields finds it. getLanguage(boolean) prefers a language kept in the session
 * when a detection plugin exists, then one derived from the thread's client locale through the
 * LanguageValues maps, and finally the entry for "eng". The detection service is also fetched from
 * the plugin manager once and kept.
 */
package com.inet.pdfc.ocr;

import com.inet.annotations.InternalApi;
import com.inet.http.servlet.ClientLocale;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.LanguageValues;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.thread.PdfcSession;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Scanner;

/**
 * 
 * Offers the connection between languages supported by Tesseract and languages that are detected from text.
 * 
 */
@InternalApi
public class LanguageManager
{
    /**
     * Created by the first getInstance call and reused after that.
     */
    private static LanguageManager instance = null;

    private HashMap<String, Language> languages = new HashMap<>();

    private static LanguageDetection languageDetection = null;

    private LanguageManager()
    {
        // load supported languages from file
        try (InputStream is = LanguageManager.class.getResource( "SupportedLanguages" ).openStream())
        {
            try (Scanner scanner = new Scanner( is ))
            {
                while( scanner.hasNextLine() )
                {
                    String line = scanner.nextLine();
                    String[] parts = line.split( ";" );
                    // Lines that do not split into exactly three fields are skipped without
                    // notice.
                    if( parts.length == 3 )
                    {
                        LanguageEntry language = new LanguageEntry( parts[0], parts[1], parts[2] );
                        for( String key : parts )
                        {
                            // A line "a;b;c" makes one entry stored under keys a, b and c; a later
                            // line that repeats any of these keys replaces the earlier mapping for
                            // that key.
                            languages.put( key, language );
                        }
                    }
                }
            }
        }
        catch( IOException e )
        {
            // Construction still finishes, so the map keeps only the entries read before the
            // failure, which may be none.
            PDFCCore.LOGGER_CORE.error( Msg.getMsg( "Error.loading.language" ) );
        }
    }

    /**
     * Return a language detection, if available.
     * 
     * @return the language detection service or null if not available
     */
    public static LanguageDetection getLanguageDetection()
    {
        // While the field is still null, every call asks the plugin manager again.
        if( languageDetection == null )
        {
            languageDetection = PluginManager.getOptional( LanguageDetection.class );
        }
        return languageDetection;
    }

    /**
     * Return an instance of this manager.
     * 
     * @return the current manager
     */
    public static LanguageManager getInstance()
    {
        if( instance == null )
        {
            instance = new LanguageManager();
        }
        return instance;
    }

    /**
     * Get a language for the given id
     * 
     * @param id the language id
     * @return the language
     */
    public Language getLanguage( String id )
    {
        // The exact key is tried first and then its lower-case form, so "ENG" finds an entry
        // stored under "eng". A null id returns null, because no null key is ever stored.
        if( languages.containsKey( id ) )
        {
            return languages.get( id );
        }
        if( id != null && languages.containsKey( id.toLowerCase() ) )
        {
            return languages.get( id.toLowerCase() );
        }
        return null;
    }

    /**
     * Get a language either from the current session or from the user settings.
     * 
     * @param useFirstLanguage first language detection
     * @return a language
     */
    public Language getLanguage( boolean useFirstLanguage )
    {
        // Session values are used only when a detection service exists and the current thread has
        // a session.
        if( getLanguageDetection() != null && PdfcSession.hasSession() )
        {
            String firstLanguage = PdfcSession.getSession().getSessionProperties().getProperty( "document.first.tess" );
            String secondLanguage = PdfcSession.getSession().getSessionProperties().getProperty( "document.second.tess" );

            // A session value that is not a known key is ignored, and the choice falls through to
            // the client locale.
            if( useFirstLanguage && (firstLanguage != null && getLanguage( firstLanguage ) != null) )
            {
                return getLanguage( firstLanguage );
            }
            else if( !useFirstLanguage && (secondLanguage != null && getLanguage( secondLanguage ) != null) )
            {
                return getLanguage( secondLanguage );
            }
        }

        Locale locale = ClientLocale.getThreadLocale();

        // Turns the locale's ISO language code into a Tesseract code; the result may be null.
        String lang = LanguageValues.ISO_TO_TESS.get( locale.getLanguage() );

        Language value = getLanguage( lang );
        if( value == null && lang != null )
        {
            // If that code is not a key, the first TESS_MAP entry whose value equals it supplies
            // its key for a second lookup.
            Optional<? extends Map.Entry<?, ?>> tessResult = LanguageValues.TESS_MAP.entrySet().stream().filter( p -> p.getValue().equals( lang ) ).findFirst();
            if( tessResult.isPresent() )
            {
                value = getLanguage( (String)tessResult.get().getKey() );
            }
        }
        if( value != null )
        {
            return value;
        }
        // Last fallback; it is null if the resource has no "eng" key.
        return getLanguage( "eng" );
    }

    /**
     * A language entry read from the supported languages file.
     */
    private static class LanguageEntry implements Language
    {
        private String country;

        private String tesseract;

        private String optimize;

        public LanguageEntry( String country, String tesseract, String optimize )
        {
            this.country = country;
            this.tesseract = tesseract;
            this.optimize = optimize;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getCountry()
        {
            return country;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getTesseract()
        {
            return tesseract;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getOptimize()
        {
            return optimize;
        }

        @Override
        public String toString()
        {
            // Tab-separated text for debugging; the optimize value appears under the label
            // "Detection".
            return "country = '" + getCountry() + "'\t" + "Tesseract = '" + getTesseract() + "'\t\t" + "Detection = '" + getOptimize() + "'";
        }

    }
}
