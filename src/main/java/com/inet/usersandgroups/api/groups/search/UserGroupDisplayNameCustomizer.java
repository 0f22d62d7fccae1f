/*
 * Turns a user-group search hit into its display name by looking up the "groupname" tag and
 * rendering the cache entry's value through it, reporting that tag as the only field used.
 */
package com.inet.usersandgroups.api.groups.search;

import com.inet.annotations.InternalApi;
import com.inet.search.DisplayNameCustomizer;
import com.inet.search.DisplayNameWithListOfIncludedFields;
import com.inet.search.SearchTag;
import com.inet.search.index.SearchTagProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Default implementation of {@link DisplayNameCustomizer}.
 *
 */
@InternalApi
public class UserGroupDisplayNameCustomizer implements DisplayNameCustomizer {

  /**
   * {@inheritDoc}
   */
  @Override
  public DisplayNameWithListOfIncludedFields getDisplayNameAndListOfIncludedFieldsFor(SearchTagProvider searchTagProvider,
                                                                                      Map<String, Object> cacheEntry) {
    SearchTag searchTag = searchTagProvider.getTag("groupname");
    // Without a "groupname" tag there is nothing to render, so an empty name and an empty field
    // list are returned.
    if (searchTag == null) {
      return new DisplayNameWithListOfIncludedFields("", Collections.emptyList());
    }
    List<String> includedFields = new ArrayList<>();
    includedFields.add(searchTag.getTag());
    // The search data cache stores the group ID string under "groupname", so the tag's display
    // value converts that ID into a readable name.
    String searchValue = cacheEntry.get(searchTag.getTag()).toString();
    String displayName = searchTag.getDisplayValue(searchValue);
    return new DisplayNameWithListOfIncludedFields(displayName, includedFields);
  }
}
