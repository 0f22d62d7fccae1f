/*
 * Builds the list of ISO languages that are not yet in existingLanguages, as LocalizedKey entries
 * sorted by display name.
 */
package com.inet.classloader.translations;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.lib.util.LocaleUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;

public class LanguageUtils
{
    public static List<LocalizedKey> getAdditionalLanguages( @Nonnull Set<String> existingLanguages )
    {
        List<LocalizedKey> result = new ArrayList<>();
        // Locale.getISOLanguages gives the two-letter ISO 639 codes, so existingLanguages must
        // hold codes in that form to be filtered out.
        for( String language : Locale.getISOLanguages() )
        {
            if( !existingLanguages.contains( language ) )
            {
                // Chinese is not added as plain "zh". It gives two entries, one for each regional
                // variant.
                if( "zh".equals( language ) )
                {
                    // Chinese is offered in the Hong Kong and Taiwan variants
                    Locale locale = LocaleUtils.valueOf( "zh_HK" );
                    result.add( new LocalizedKey( locale.getLanguage(), locale.getDisplayName() ) );
                    locale = LocaleUtils.valueOf( "zh_TW" );
                    result.add( new LocalizedKey( locale.getLanguage(), locale.getDisplayName() ) );
                }
                else
                {
                    Locale locale = LocaleUtils.valueOf( language );
                    result.add( new LocalizedKey( locale.getLanguage(), locale.getDisplayName() ) );
                }
            }
        }

        // String.compareTo is case-sensitive and compares code units, and getDisplayName uses the
        // default locale, so the order depends on the server locale.
        Collections.sort( result, new Comparator<LocalizedKey>() 
        {
            
            @Override
            public int compare( LocalizedKey o1, LocalizedKey o2 )
            {
                return o1.getDisplayName().compareTo( o2.getDisplayName());
            }
            
        });
        
        return result;
    }
}
