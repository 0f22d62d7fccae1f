package com.inet.report.formula.parser.profiles;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry for formula profiles by name.
 */
public class ProfileRegistry
{

    private static ConcurrentHashMap<String, ProfileChecker> profiles = new ConcurrentHashMap<String, ProfileChecker>();

    /**
     * The default profile
     */
    public static final ProfileChecker defaultProfile;

    /**
     * This block must stay below the map initializer, since static initializers run in textual
     * order; otherwise the puts would hit a null map.
     */
    static
    {
        defaultProfile = new ProfileChecker( new DefaultProfile() );
        profiles.put( "ProfileDefault", defaultProfile );
        profiles.put( "ProfilePrompt", new ProfileChecker( new PromptProfile() ) );
        profiles.put( "ProfileUserFunction", new ProfileChecker( new UserFunctionProfile() ) );
    }

    /**
     * Get a profile by the identifier name.
     * 
     * @param name profile identifier
     * @return the formula profile for the given identifier, or the default profile if unknown
     */
    public static ProfileChecker getProfile( String name ) 
    {
        // ConcurrentHashMap rejects null keys, so a null name throws NullPointerException here
        // instead of falling back to the default.
        ProfileChecker profile = profiles.get( name );
        if( profile != null )
        {
            return profile;
        }
        // Unknown names silently get the default profile, which allows every element.
        return defaultProfile;
    }

}
