package com.inet.usersandgroups.user.search;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.usersandgroups.api.user.LoginSettings;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A SearchTag that indexes a list of LoginSettings as tokens of the form "loginsource|loginid".
 */
public class SearchTagLoginSettings extends SearchTag
{

    /**
     * The key for this tag.
     */
    public static final String KEY = "loginsettings";


    /**
     * Create a new instance of this class.
     */
    public SearchTagLoginSettings()
    {
        // Indexed as an ID with the custom tokenizer, so each login setting becomes one exact
        // token and is not split into words.
        super( KEY, SearchDataType.ID, false, createTokenizer(), 100, "loginsettings", false );
    }

    /**
     * Takes a {@link LoginSettings} representation and turns it into a token representation.
     * 
     * @param loginSource the loginsource of the {@link LoginSettings}.
     * @param loginID the login ID of the {@link LoginSettings}.
     * @return a token that structures the data in a short representation of the form "loginsource|loginid"
     */
    @Nonnull
    public static String settingsAsToken(String loginSource, String loginID)
    {
        // Only the "system" source is normalised; other sources keep their separators as given,
        // and only the login ID is lower-cased, never the source.
        if ("system".equals( loginSource ))
        {
            // the system domain source may be defined using / or \ so we have to make sure to use the correct
            // separator.
            loginID = loginID.replace( '/', '\\' );
        }
        return loginSource + '|' + loginID.toLowerCase();
    }

    /**
     * Create a tokenizer for the SearchTagLoginSettings-Tag.
     * 
     * @return the custom tokenizer
     */
    private static SearchTokenizer createTokenizer()
    {
        //noinspection unchecked,rawtypes
        return ( value, language ) -> {
            // The value must be a List of LoginSettings; null or another type fails here.
            List<LoginSettings> list = (List)value;
            switch( list.size() )
            {
                // Empty and single-entry lists avoid allocating a HashSet.
                case 0:
                    return Collections.emptySet();
                case 1:
                    LoginSettings settings = list.get( 0 );
                    return Collections.singleton( settingsAsToken( settings.getLoginSource(), settings.getLoginID() ) );
                default:
                    // The set drops duplicates, so two settings giving the same token index once.
                    Set<String> entry = new HashSet<>();
                    for(LoginSettings settings2 : list)
                    {
                        entry.add( settingsAsToken( settings2.getLoginSource(), settings2.getLoginID() ) );
                    }
                    return entry;
            }
        };
    }
}
