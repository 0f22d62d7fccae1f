/*
 * Finds which repository in the configured path list is marked active and gives its path to the
 * property. The list is split on pipes, and the text after the last semicolon of each entry is
 * checked for "true". The active name is set only when the configuration's license is a plus
 * license.
 */
package com.inet.report.config.structure.init;

import com.inet.report.config.Configuration;
import com.inet.report.config.structure.LicenseChecker;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.config.structure.model.HasActiveRepoInfo;
import com.inet.report.config.structure.model.properties.ConfigProperty;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * Initializer for {@link HasActiveRepoInfo}.
 *
 */
public class ActiveRepoInitializer extends PropertyInitializer<ConfigProperty<Serializable>>
{
    
    @Override
    public void initializeProperty( ConfigProperty<Serializable> property, Configuration conf )
    {
        String activeRepoName = null;
        String pathListValue = conf.get( ConfigKey.CCREPOSITORY_PATHLIST.getKey(), "" );
        if( pathListValue != null && pathListValue.length() != 0 )
        {
            String[] paths = pathListValue.split( Pattern.quote( "|" ) );
            // When several entries are flagged true, the last one wins.
            for( int i = 0; i < paths.length; i++ )
            {
                String logicalPath = paths[i].trim();
                if( logicalPath.indexOf( ";" ) != -1 )
                {
                    // Splitting at the last semicolon keeps semicolons inside the path, e.g.
                    // "a;b;true" gives path "a;b" and flag "true".
                    int pos = logicalPath.lastIndexOf( ";" );
                    String path = logicalPath.substring( 0, pos );
                    String activePart = logicalPath.substring( pos + 1 );
                    if( activePart.equalsIgnoreCase( "true" ) )
                    {
                        activeRepoName = path;
                    }
                }
            }

            if( activeRepoName != null )
            {
                // An unflagged list or a non-plus license leaves the property unchanged.
                if( LicenseChecker.getInstance().getLicense( conf.getName(), conf.getScope(), conf.get( ConfigKey.LICENSEKEY.getKey() ) ).isPlus() )
                {
                    ( (HasActiveRepoInfo) property ).setActiveRepo( activeRepoName );
                }
            }
        }
    }
    
    @Override
    public Class<?> getType()
    {
        return HasActiveRepoInfo.class;
    }
}
