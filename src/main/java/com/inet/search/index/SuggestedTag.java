package com.inet.search.index;

import com.inet.search.SearchDataType;

import javax.annotation.Nonnull;

/**
 * Configures the tag that can be used for completion.
 * 
 */
public interface SuggestedTag
{

  /**
   * If true, the tag will be used to phrase a descriptive sentence about the result when a result is shown.
   * 
   * @return true if method tag should be used.
   */
  boolean isSuggestedTag();

  /**
   * The display name of the tag. Used in the query suggestions and in the descriptions of the search results.
   * 
   * @return the name of the tag.
   */
  @Nonnull
  String getDisplayName();

  /**
   * The tag. This value is used in the search expression to qualify e.g. a field like
   * <code>">filesize>10KB</code> if the implementation of this interface returns <code>"filesize"</code> via the
   * {@link #getTag()} method.</html>.
   * 
   * @return a tag or name without special characters like ":" and "=". Or the "+" or "-" characters.
   */
  @Nonnull
  String getTag();

  /**
   * Defines the SearchDataType of the corresponding tag. Will be used to correctly convert strings on SearchQuery to
   * form tokens.
   * 
   * @return the SearchDataType of the corresponding tag.
   */
  @Nonnull
  default SearchDataType getDataType()
  {
    // Without an override every tag is typed as String, so search values for it are converted as
    // plain text.
    return SearchDataType.String;
  }

}
