package com.inet.usersandgroups.api.ui.filter;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.plugin.NamedExtension;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.ui.Type;

import java.util.Iterator;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * An interface to allow plugins to remove users and groups from the result after searching for them. This should be
 * used if users and groups can have some attribute that should prevent their display
 *
 */
@InternalApi
public interface UserOrGroupFilter extends NamedExtension
{

  /**
   * @return the name of this UserOrGroupFilter
   */
  @Override
  public String getExtensionName();

  /**
   * @return a displayable name describing which users/groups get removed by this filter
   */
  public String getDisplayName();

  /**
   * This is used to sort the filters.
   *
   * @return this UserOrGroupFilter's priority
   */
  public int getPriority();

  /**
   * Each {@link UserOrGroupFilter} can add a prefix to the normal search text field. If that prefix is found, this
   * filter is used as the filter for the {@link Type} it was added for.
   *
   * @return the {@link String}-prefix for this {@link UserOrGroupFilter} or null if no prefix should be displayed. A
   *         prefix must contain a trailing <code>:</code> as separator.
   */
  public String getSearchPrefix();

  /**
   * @return the type this filter is for, e.g., {@link Type#user} if this filters for users, {@link Type#group} if this
   *         filters for groups.
   */
  @Nonnull
  public Type getFilterType();

  /**
   * All entries that are not supposed to be shown need to be removed via the given iterator.
   *
   * @param entries the iterator over the {@link SearchResultEntry}s of the users/groups to filter
   * @param type the type whether a user or a group should be filter, e.g., {@link Type#user} if this filters for
   *          users, {@link Type#group} if this filters for groups.
   */
  public void filterEntries( Iterator<SearchResultEntry<GUID>> entries, Type type );

  /**
   * Override if the Extension should support additional tags during search.
   *
   * @return set of the supported {@link SearchTag}s. The default implementation returns null.
   */
  default public Set<SearchTag> getSupportedSearchTags()
  {
    // A null result means the filter adds no tags, and callers have to allow for it.
    return null;
  }

  /**
   * Test if the filter is applicable. The default implementation returns true.
   *
   * @return true if filter is applicable
   */
  default boolean isApplicable()
  {
    return true;
  }
}
