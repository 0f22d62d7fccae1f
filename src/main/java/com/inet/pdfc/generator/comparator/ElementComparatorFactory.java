package com.inet.pdfc.generator.comparator;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.util.Pair;
import com.inet.plugin.ServerPluginManager;
import com.inet.thread.SessionLocal;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Factory for element comparators. Creates {@link BaseElementComparator} and {@link WordMatchComparator} depending on
 * whether {@link ReplacementProvider}s are registered or not.
 */
@InternalApi
public class ElementComparatorFactory
{

  /**
   * The comparator is cached per session, so the profile passed to later calls is ignored until
   * resetSessionInstance is called.
   */
  private static final SessionLocal<IElementComparator> sessionComparator = new SessionLocal<IElementComparator>();

  /**
   * Create a new element comparator. May be a {@link BaseElementComparator} or a {@link WordMatchComparator}
   * subclass, depending on whether there is a {@link ReplacementProvider} registered.
   *
   * @param profile to be used to check for selected extensions
   * @return the comparator instance of the current session
   */
  public static @Nonnull IElementComparator createComparator( IProfile profile )
  {
    IElementComparator comparator = sessionComparator.get();
    if( comparator == null )
    {
      // ReplacementProvider plugins decide whether a WordMatchComparator is used.
      List<ReplacementProvider> replacementProviders = ServerPluginManager.getInstance().get( ReplacementProvider.class );

      // default is no replacements
      int maxReplacementsPerMatch = 0;

      if( replacementProviders != null && replacementProviders.size() > 0 )
      {
        // collect the replacements of all providers
        List<Pair<String>> replacements = new ArrayList<Pair<String>>();

        for( ReplacementProvider provider : replacementProviders )
        {
          List<Pair<String>> providedReplacements = provider.getReplacements( profile );
          // Providers that return no replacements do not affect the maximum count per match.
          if( providedReplacements != null && !providedReplacements.isEmpty() )
          {
            // The largest limit among the contributing providers applies to the combined
            // replacement set.
            maxReplacementsPerMatch = Math.max( maxReplacementsPerMatch,
                                                provider.getMaximumReplacementsPerMatch( profile ) );
            replacements.addAll( providedReplacements );
          }
        }

        if( !replacements.isEmpty() )
        {
          ReplacementMatcher matcher = new ReplacementMatcher( maxReplacementsPerMatch );

          // entry.get(true) and entry.get(false) are passed as the two sides of each replacement.
          replacements.forEach( entry -> matcher.addReplacement( entry.get( true ), entry.get( false ) ) );
          comparator = new WordMatchComparator( profile, matcher );
        }
      }
      // Without providers, or when all providers return no replacements, the base comparator is
      // used.
      if( comparator == null )
      {
        comparator = new BaseElementComparator( profile );
      }
      sessionComparator.set( comparator );
    }
    return comparator;

  }

  /**
   * Cleans the thread local management of the factory. Should be called if no other comparator methods are called.
   */
  public static void resetSessionInstance()
  {
    // Only the calling thread's entry is removed. Other threads of the session keep their
    // comparator.
    sessionComparator.removeThreadFromSession();
  }

}
