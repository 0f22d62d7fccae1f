/*
 * Maps three fixed profile names to shared ProfileChecker instances built once at class load;
 * looking up any other name returns the allow-all default checker.
 */
package com.inet.report.formula.parser.profiles;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry which maps profile names to the actual profiles
 */
public class ProfileRegistry
{
    private static ConcurrentHashMap<String, ProfileChecker> profilesByName = new ConcurrentHashMap<>();

    /**
     * It is declared before the static block so that it is non-null when stored there, since
     * ConcurrentHashMap rejects null values.
     */
    public static final ProfileChecker DEFAULT_CHECKER = new ProfileChecker( new DefaultFormulaProfile() );
    static
    {
        profilesByName.put( "ProfileDefault", DEFAULT_CHECKER );
        profilesByName.put( "ProfilePrompt", new ProfileChecker( new PromptFormulaProfile() ) );
        profilesByName.put( "ProfileUserFunction", new ProfileChecker( new UserFunctionFormulaProfile() ) );
    }

    public static ProfileChecker getChecker( String name )
    {
        // A null name throws NullPointerException from ConcurrentHashMap.get instead of falling
        // back to the default.
        ProfileChecker checker = profilesByName.get( name );
        if( checker != null )
        {
            return checker;
        }

        return DEFAULT_CHECKER;
    }
}
