package com.inet.report.formula.parser.profiles;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Factory for Parser profiles. Must be used to access parser profiles.
 */
public class ParserProfileFactory
{

    /** The name of the default formula parser profile. */
    public static final String PROFILE_DEFAULT = "ProfileDefault";

    /** The name of the prompt parser profile. */
    public static final String PROFILE_PROMPT = "ProfilePrompt";

    /** The name of the user function parser profile. */
    public static final String PROFILE_USER_FUNCTION = "ProfileUserFunction";

    /**
     * The map is concurrent because registerProfile can add entries at runtime while other threads
     * look profiles up. Registering an existing name replaces the earlier profile.
     */
    private static ConcurrentHashMap<String, ParserProfileImpl> profiles = new ConcurrentHashMap<String, ParserProfileImpl>();

    /**
     * This field must be initialised before the static block below, because that block stores it
     * under PROFILE_DEFAULT and Java runs static initialisers in text order.
     */
    public static final ParserProfileImpl FORMULA_DEFAULT = new ParserProfileImpl( new FormulaFieldProfile() );

    static
    {
        profiles.put( PROFILE_DEFAULT, FORMULA_DEFAULT );
        profiles.put( PROFILE_PROMPT, new ParserProfileImpl( new PromptFieldProfile() ) );
        profiles.put( PROFILE_USER_FUNCTION, new ParserProfileImpl( new UserFunctionProfile() ) );
    }

    /**
     * Returns the interface to the functionality allowed/forbidden to the program.
     *
     * @param name
     *            a String identifying the profile
     * @return a Given Parser Profile or if none found the default profile.
     */
    public static ParserProfileImpl getProfile( String name )
    {
        ParserProfileImpl ret = profiles.get( name );
        // An unknown name, including a name nobody has registered yet, silently falls back to the
        // default profile. Callers therefore never receive null and are never told that the name
        // was missing.
        if( ret == null )
        {
            // This returns the constant rather than the map entry. Re-registering PROFILE_DEFAULT
            // changes what that name looks up, but not this fallback.
            return FORMULA_DEFAULT;
        }
        return ret;
    }

    /**
     * Registers a new Parser Profile to be available. It will be wrapped appropriately.
     *
     * @param name
     *            a String identifying the profile
     * @param profile
     *            a profile to be associated herewith.
     */
    public static void registerProfile( String name, IParserProfile profile )
    {
        // Each profile is wrapped, so the parser only talks to ParserProfileImpl, which turns a
        // false answer into a FormulaException.
        profiles.put( name, new ParserProfileImpl( profile ) );
    }

}
