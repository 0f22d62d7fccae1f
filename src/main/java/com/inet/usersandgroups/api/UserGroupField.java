/*
 * Abstract base for group fields that hands a key or search tag, plus an optional default, on to
 * Field.
 */
package com.inet.usersandgroups.api;

import com.inet.annotations.InternalApi;
import com.inet.search.SearchTag;

@InternalApi
public abstract class UserGroupField<VALUE> extends Field<VALUE> {


  public UserGroupField(String key) {
    this(key, null);
  }

  public UserGroupField(String key, VALUE defaultValue) {
    super(key, defaultValue);
  }

  public UserGroupField(SearchTag searchTag) {
    this(searchTag, null);
  }

  public UserGroupField(SearchTag searchTag, VALUE defaultValue) {
    super(searchTag, defaultValue);
  }

  @Override
  public String getLabel() {
    // Every group field returns this same fixed placeholder instead of a translated name.
    return "<no UG label>";
  }
}
