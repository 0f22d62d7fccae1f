package com.inet.setup;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;

/**
 * Values shared by the panels and processing steps of the setup.
 */
public class Constants
{
    /**
     * The language codes of the setup's language packs, each with the ISO 639-1 code of its locale: the setup passes
     * the code of the selected pack, the processing steps take the locale from the second entry.
     */
    public static final String[][] LANG_CODES = { { "cat", "ca" }, { "chn", "zh" }, { "cze", "cs" }, { "dan", "da" },
        { "deu", "de" }, { "eng", "en" }, { "fin", "fi" }, { "fra", "fr" }, { "hun", "hu" }, { "ita", "it" },
        { "jpn", "ja" }, { "mys", "ms" }, { "ned", "nl" }, { "nor", "no" }, { "pol", "pl" }, { "por", "pt" },
        { "rom", "ro" }, { "rus", "ru" }, { "spa", "es" }, { "svk", "sk" }, { "swe", "sv" }, { "tur", "tr" },
        { "ukr", "uk" } };

    /**
     * The values of the installer setting "langDisplayType" for the language selection: the codes of the language
     * packs as they are, the names of the languages in their own language (if the font can show them), or the names in
     * the default language of the system. The first is the default.
     */
    public static final String[] LANGUAGE_DISPLAY_TYPES = { "iso3", "native", "default" };

    /** the configuration scopes the setup may name: system, user and temporary */
    private static final int[] SCOPES = { Configuration.SCOPE_SYSTEM, Configuration.SCOPE_USER, Configuration.SCOPE_TEMP };

    /**
     * Returns the scope number of a configuration scope name as the setup passes it, e.g. "User" or "System".
     * @param scopeName the name of the scope, compared without case
     * @return the scope number of the configuration manager
     * @throws IllegalArgumentException if the name is no scope name
     */
    public static int getScopeValue( String scopeName )
    {
        for( int scope : SCOPES )
        {
            if( ConfigurationManager.getScopeName( scope ).equalsIgnoreCase( scopeName ) )
            {
                return scope;
            }
        }
        throw new IllegalArgumentException( "Unknown configuration scope: " + scopeName );
    }

    /**
     * Returns the name of a configuration scope as the setup passes it on, the counterpart of
     * {@link #getScopeValue(String)}.
     * @param scope the scope number of the configuration manager
     * @return the name of the scope, e.g. "User"
     */
    public static String getScopeName( int scope )
    {
        return ConfigurationManager.getScopeName( scope );
    }
}
