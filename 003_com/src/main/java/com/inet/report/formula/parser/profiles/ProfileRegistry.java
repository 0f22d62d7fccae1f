package com.inet.report.formula.parser.profiles;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The ProfileRegistry class manages the pre-configured profiles.
 */
public class ProfileRegistry
{
    /**
     * Registration key of the default profile.
     */
    public static final String PROFILE_DEFAULT = "ProfileDefault";

    /**
     * Registration key of the prompt profile.
     */
    public static final String PROFILE_PROMPT = "ProfilePrompt";

    /**
     * Registration key of the user function profile.
     */
    public static final String PROFILE_USER_FUNCTION = "ProfileUserFunction";

    /**
     * The registry of available profiles.
     */
    private static ConcurrentHashMap<String, ProfileValidator> profiles = new ConcurrentHashMap<String, ProfileValidator>();

    /**
     * The default validator instance for all non-registered cases.
     */
    public static final ProfileValidator defaultProfile = new ProfileValidator( new DefaultProfile() );

    //
    // Registration of default profiles
    //
    static
    {
        profiles.put( PROFILE_DEFAULT, defaultProfile );
        profiles.put( PROFILE_PROMPT, new ProfileValidator( new FormulaPromptProfile() ) );
        profiles.put( PROFILE_USER_FUNCTION, new ProfileValidator( new FormulaUserFunctionProfile() ) );
    }

    /**
     * Registers a new profile for a given name.
     * 
     * @param name a unique profile name.
     * @param profile the profile instance
     */
    public static void registerProfile( String name, FormulaProfile profile )
    {
        // An existing name, including a built-in one, is replaced. A null name throws, because
        // ConcurrentHashMap does not accept null keys.
        profiles.put( name, new ProfileValidator( profile ) );
    }

    /**
     * Resolve name to profile instance.
     * 
     * @param name registered name
     * @return profile instance or {@link #defaultProfile} if no profile is known.
     */
    public static ProfileValidator getProfile( String name )
    {
        // A null name throws here, because ConcurrentHashMap does not accept null keys. Unknown
        // names fall back to the default profile.
        ProfileValidator validator = profiles.get( name );
        if( validator != null )
        {
            return validator;
        }
        return defaultProfile;
    }
}
