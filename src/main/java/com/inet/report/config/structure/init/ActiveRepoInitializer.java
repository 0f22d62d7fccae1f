/*
 * Reads the repository path list from the configuration and, when the license check reports a plus
 * license, stores the entry flagged active on the property through HasActiveRepoInfo. Entries are
 * separated by "|" and each has the form path;flag. A missing or empty list leaves the property
 * untouched.
 */
package com.inet.report.config.structure.init;

import com.inet.config.Configuration;
import com.inet.report.config.structure.LicenseKeyEvaluator;
import com.inet.report.config.structure.model.HasActiveRepoInfo;
import com.inet.config.ConfigKey;
import com.inet.report.config.structure.model.properties.ConfigProperty;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * PropertyInitializer for active Repository
 */
public class ActiveRepoInitializer extends PropertyInitializer<ConfigProperty<Serializable>> {

    /**
     * {@inheritDoc}
     */
    @Override
    public void initializeProperty( ConfigProperty<Serializable> property, Configuration config )
    {
        String activeRepoPath = null;
        // A missing key yields "", so the check below returns before any parsing.
        String paths = config.get( ConfigKey.CCREPOSITORY_PATHLIST.getKey(), "" );
        if( paths == null || paths.length() == 0 ) {
            return;
        }
        // Pattern.quote is needed because a bare "|" is regex alternation and would split between
        // every character.
        String[] pathsArray = paths.split( Pattern.quote( "|" ) );
        for( int i = 0; i < pathsArray.length; i++ ) {
            String path = pathsArray[i].trim();
            if( path.indexOf( ";" ) == -1 ) {
                // Entries without a flag are skipped; a trailing ";" gives an empty flag, which
                // never matches "true".
                continue;
            }
            // Splitting at the last ";" lets the path itself contain semicolons. For example,
            // "a;false|b;true" yields "b".
            int last = path.lastIndexOf( ";" );
            String pathStr = path.substring( 0, last );
            String activeStr = path.substring( last + 1 );
            // Matching ignores case, and a later true entry overwrites an earlier one.
            if( activeStr.equalsIgnoreCase( "true" ) ) {
                activeRepoPath = pathStr;
            }
        }
        if( activeRepoPath != null ) {
            String licenseKey = config.get( ConfigKey.LICENSEKEY.getKey() );
            LicenseKeyEvaluator lke = LicenseKeyEvaluator.getInstance();
            // The cast relies on getType restricting this initializer to HasActiveRepoInfo
            // properties.
            if( lke.checkAndWait( config.getName(), config.getScope(), licenseKey ).isPlus() ) {
                // set active repoPath only if license is a plus license
                ((HasActiveRepoInfo)property).setActiveRepo( activeRepoPath );
            }
        }
    }

    @Override
    public Class<?> getType()
    {

        return HasActiveRepoInfo.class;
    }

}
