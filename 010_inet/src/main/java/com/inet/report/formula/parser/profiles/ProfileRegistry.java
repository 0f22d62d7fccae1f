package com.inet.report.formula.parser.profiles;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Access to the used FormulaProfiles.
 */
public class ProfileRegistry
{

    /**
     * This map is filled only in the static block below; getProfile only reads it.
     */
    private static ConcurrentHashMap<String, ProfileChecker> profiles = new ConcurrentHashMap<String, ProfileChecker>();

    /**
     * The default profile that allows all features.
     */
    public final static ProfileChecker defaultProfile = new ProfileChecker( new DefaultProfile() );

    static
    {
        // The default checker is also registered under a name, so looking up "ProfileDefault" and
        // looking up an unknown name give the same instance.
        profiles.put( "ProfileDefault", defaultProfile );
        profiles.put( "ProfilePrompt", new ProfileChecker( new PromptProfile() ) );
        profiles.put( "ProfileUserFunction", new ProfileChecker( new UserFunctionProfile() ) );
    }

    /**
     * Get the profile with {@code profileName}
     *
     * @param profileName the identifier of the requested profile
     * @return the profile with {@code profileName} or the {@link #defaultProfile} if profile is unknown.
     */
    public static ProfileChecker getProfile( String profileName )
    {
        // ConcurrentHashMap rejects a null key, so a null profileName throws a
        // NullPointerException here instead of falling back to the default.
        ProfileChecker profile = profiles.get( profileName );
        if( profile != null )
        {
            return profile;
        }
        // An unknown name quietly gives the permissive profile, so a misspelt name lifts every
        // restriction.
        return defaultProfile;
    }
}
