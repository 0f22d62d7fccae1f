package com.inet.report.formula.parser.profiles;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The Registry and factory for profiles.
 *
 */
public class ProfileRegistry {
  /**
   * The map is filled once in the static block and only read afterwards, so lookups from many
   * parser threads can share it.
   */
  private static ConcurrentHashMap<String, ProfileValidator> profileRegistry;

  /*
   * the default profile.
   */
  public final static ProfileValidator                       defaultProfile;

  static {
    profileRegistry = new ConcurrentHashMap<String, ProfileValidator>();
    // One validator instance is shared by every caller that asks for the default or for an unknown
    // name.
    defaultProfile = new ProfileValidator( new DefaultProfile() );

    // These keys are the names accepted by getProfile; any other name silently falls back to the
    // default profile.
    profileRegistry.put( "ProfileDefault", defaultProfile );
    profileRegistry.put( "ProfilePrompt", new ProfileValidator( new PromptProfile() ) );
    profileRegistry.put( "ProfileUserFunction", new ProfileValidator( new UserFunctionProfile() ) );
  }

  /**
   * Get a profile by name.
   *
   * @param name profile name
   * @return the validator for this profile
   */
  public static ProfileValidator getProfile( String name ) {
    // A null name would make ConcurrentHashMap.get throw a NullPointerException rather than fall
    // back to the default.
    ProfileValidator profile = profileRegistry.get( name );
    if ( profile != null ) {
      return profile;
    }
    // An unknown name yields the permissive default profile, so a mistyped name removes all
    // restrictions instead of failing.
    return defaultProfile;
  }
}
