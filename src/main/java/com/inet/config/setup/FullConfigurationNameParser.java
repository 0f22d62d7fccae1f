/*
 * Parses a string of the form scope name, slash, configuration name into a ConfigInfo, returning
 * empty for null, malformed, illegal or unknown input. The scope part is matched, ignoring case,
 * against the names ConfigurationManager gives for scopes 1, 2 and 4.
 */
package com.inet.config.setup;

import com.inet.config.ConfigurationManager;
import com.inet.config.ConfigurationManagerImpl;

import java.util.Optional;

/**
 * Full configuration name (in form of scope + / + config name) parser.
 * 
 */
public class FullConfigurationNameParser
{

    /**
     * Try parse full config name
     * 
     * @param configFullName full name of the configuration
     * @return Optional.empty if parse fails, otherwise config info
     */
    public Optional<ConfigInfo> parseFullConfigName( String configFullName )
    {
        if( configFullName == null )
        {
            return Optional.empty();
        }
        configFullName = configFullName.trim();
        // Checked before splitting because String.split keeps a leading empty part but drops
        // trailing ones, so "/a" would split into two parts and "a/b/" into [a, b].
        if( configFullName.startsWith( "/" ) || configFullName.endsWith( "/" ) )
        {
            return Optional.empty();
        }

        String[] parts = configFullName.split( "/" );
        // Exactly one separator is allowed, so "a/b/c" and "a//b" both fail here.
        if( parts.length != 2 )
        {
            return Optional.empty();
        }
        String scope = parts[ 0 ];
        String name = parts[ 1 ];

        return ConfigurationManagerImpl.isLegalName( name )
                ? scopeFromName( scope ).map( s -> new ConfigInfo( s, name ) )
                : Optional.empty();
    }

    private Optional<Integer> scopeFromName( String scope )
    {
        final String g = ConfigurationManager.getScopeName( 1 );
        final String u = ConfigurationManager.getScopeName( 2 );
        final String f = ConfigurationManager.getScopeName( 4 );
        // Compared in the order 1, 2, 4; the first case-insensitive match wins.
        if( g.equalsIgnoreCase( scope ) )
        {
            return Optional.of( 1 );
        }
        else if( u.equalsIgnoreCase( scope ) )
        {
            return Optional.of( 2 );
        }
        else if( f.equalsIgnoreCase( scope ) )
        {
            return Optional.of( 4 );
        }
        else
        {
            return Optional.empty();
        }
    }
}
