package com.inet.search.index;

import com.inet.search.SearchTag;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * 
 * Resolve tags in a search command to get the name used for display purpose and the search hints.
 * 
 */
public interface SearchTagProvider
{
  /**
   * Get a {@link SearchTag} with the given <code>tagName</code>
   * 
   * @param tagName the tag name
   * @return Search tag or null
   */
  @Nullable
  SearchTag getTag( @Nonnull String tagName );

  /**
   * Get a set of all{@link SearchTag}
   * 
   * @return the set of the search tag
   */
  Set<SearchTag> getTags();
}
