/*
 * Builds a language chooser whose options come from the locales the JVM offers, one per language
 * code, labeled in the current thread's client locale, with English shown under the key "default".
 */
package com.inet.config.structure.model;

import com.inet.classloader.I18nMessages;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.StringFunctions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class I18NChooserProperty extends SelectConfigProperty
{

    public static final String DEFAULT_LANGUAGE_KEY = "default";

    public static final String DEFAULT_LANGUAGE = "en";

    private static I18nMessages messages =
        new I18nMessages( "com.inet.config.structure.core.i18n.ConfigStructure", I18NChooserProperty.class );

    /**
     * @param sortid    see ConfigProperty
     * @param key      see ConfigProperty
     * @param label     see ConfigProperty
     */
    public I18NChooserProperty( int sortid, String key, String label )
    {
        super( sortid, key, "LanguageChooser", label, "", "", getSelectOption() );
    }

    public static List<LocalizedKey> getSelectOption()
    {
        // A set is used because LocalizedKey equality looks only at the key, so locales sharing a
        // language, such as en_US and en_GB, collapse into one option.
        Set<LocalizedKey> languages = new HashSet<>();
        for( Locale locale : Locale.getAvailableLocales() )
        {
            String key = locale.getLanguage();
            // Skips locales with no language, such as the root locale.
            if( !StringFunctions.isEmpty( key ) )
            {
                String label = locale.getDisplayLanguage( ClientLocale.getThreadLocale() );
                if( DEFAULT_LANGUAGE.equalsIgnoreCase( key ) )
                {
                    // The English display name is passed into the localized message, and the key
                    // becomes DEFAULT_LANGUAGE_KEY.
                    label = messages.getMsg( "i18nchooser.language.default", label );
                    key = DEFAULT_LANGUAGE_KEY;
                }
                languages.add( new LocalizedKey( key, label ) );
            }
        }
        // The order of the options follows HashSet iteration and is not sorted.
        return new ArrayList<>( languages );
    }
}
