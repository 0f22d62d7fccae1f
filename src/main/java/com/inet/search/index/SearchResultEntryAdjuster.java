package com.inet.search.index;

import com.inet.search.DisplayNameCustomizer;
import com.inet.search.DisplayNameWithListOfIncludedFields;
import com.inet.search.ResultLineFactory;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Adjust the {@link SearchResultEntry} and compute the display name.
 * 
 * @param <ID> the id type, the type is the same as the index type is
 */
public class SearchResultEntryAdjuster<ID>
{
  private final ResultLineFactory resultLineFactory;


  private final DisplayNameCustomizer displayNameCustomizer;

  private final SearchTagProvider searchTagProvider;

  private final List<String> suggestedTags;

  private final AndSearchExpression searchExpression;

  /**
   * Create an instance which can adjust a {@link SearchResultEntry}
   * 
   * @param resultLineFactory the result line factory which is used for the second line
   * @param displayNameCustomizer the adjuster for the display name
   * @param searchTagProvider the {@link SearchTag} provider to resolve tags from the search command
   * @param searchExpression the search expression of the search command
   */
  public SearchResultEntryAdjuster( @Nonnull ResultLineFactory resultLineFactory,
                                    @Nonnull DisplayNameCustomizer displayNameCustomizer,
                                    @Nonnull SearchTagProvider searchTagProvider,
                                    @Nonnull AndSearchExpression searchExpression )
  {
    this.resultLineFactory = resultLineFactory;
    this.displayNameCustomizer = displayNameCustomizer;
    this.searchExpression = searchExpression;
    this.searchTagProvider = searchTagProvider;

    // Tags are copied and sorted by descending priority, so the suggested list is tried highest
    // priority first; a tie keeps the order the provider's set gave.
    List<SearchTag> list = new ArrayList<>( searchTagProvider.getTags() );
    Collections.sort( list, ( tag1, tag2 ) -> Integer.compare( tag2.getPriority(), tag1.getPriority() ) );

    this.suggestedTags = list.stream()
                             .filter( SearchTag::isSuggestedTag )
                             .map( SearchTag::getTag )
                             .collect( Collectors.toList() );
  }

  /**
   * Adjust the result entry with the values from the <code>cache</code>.
   * 
   * @param resultEntry the result entry which should be adjusted
   * @param cacheEntry the cache with the tag mappings
   */
  public void processEntry( @Nonnull SearchResultEntry<ID> resultEntry, @Nonnull Map<String, Object> cacheEntry )
  {
    DisplayNameWithListOfIncludedFields displayNameAndFields =
                                                             displayNameCustomizer.getDisplayNameAndListOfIncludedFieldsFor( searchTagProvider,
                                                                                                                             cacheEntry );
    List<String> displayNameTags = displayNameAndFields.getIncludedFields();
    // A field named in the search expression takes precedence for the second line, but only if
    // this entry has a non-empty value for it.
    String firstLineField = findExpressionField( searchExpression, displayNameTags );
    if( firstLineField == null || !hasContent( cacheEntry.get( firstLineField ) ) )
      firstLineField = findSecondLineField( cacheEntry, resultEntry.getMatchedFields(), displayNameTags );
    resultEntry.setFieldsInculdeInDisplayName( displayNameAndFields.getIncludedFields() );
    resultEntry.setDisplayName( displayNameAndFields.getName() );

    resultEntry.setFieldKeyForSecondResultLine( firstLineField );
    resultEntry.setResultLinesFactory( resultLineFactory );
    resultEntry.setCacheEntry( cacheEntry );
  }

  /**
   * Find the field the second line
   * 
   * @param cacheEntry the data for the tags
   * @param tags the tags
   * @param displayNameTags tags in the display name
   * @return a tag or null
   */
  private String findSecondLineField( Map<String, Object> cacheEntry, Set<String> tags, List<String> displayNameTags )
  {
    // The first pass prefers fields the entry actually matched on; the second pass falls back to
    // any other suggested field with content. Display name fields are skipped in both passes, so
    // the second line never repeats the name.
    for( String s : suggestedTags )
    {
      if( !displayNameTags.contains( s ) )
      {
        if( tags.contains( s ) && hasContent( cacheEntry.get( s ) ) )
          return s;
      }
    }
    for( String s : suggestedTags )
    {
      if( !tags.contains( s ) && !displayNameTags.contains( s ) && hasContent( cacheEntry.get( s ) ) )
        return s;
    }
    return null;
  }

  /**
   * Check if the value is not null, not an empty collection and has a non empty text.
   * 
   * @param value the value to check
   * @return true if the value has content
   */
  private static boolean hasContent( Object value )
  {
    if( value == null )
      return false;
    if( value instanceof Collection && ((Collection<?>)value).isEmpty() )
      return false;
    // Any value that is not null and not an empty collection has content unless its text is empty,
    // so a blank string still has content.
    return !value.toString().isEmpty();
  }

  /**
   * Get a field of the expression
   * 
   * @param searchExpression the search command
   * @param displayNameTags tags which found in the display name and should excluded
   * @return a tag or null
   */
  private String findExpressionField( AndSearchExpression searchExpression, List<String> displayNameTags )
  {
    // The expression is only looked at when every part is a plain condition; with any nested
    // expression no field is taken from it.
    if( searchExpression.stream().allMatch( s -> s instanceof SearchCondition ) )
    {
      // Conditions are walked from last to first, so the last suitable term wins; a condition
      // without a left operand stops the search and returns null.
      for( int i = searchExpression.size() - 1; i >= 0; --i )
      {
        String tag = ((SearchCondition)searchExpression.get( i )).getLeftOperand();
        if( tag == null )
          return null;
        if( suggestedTags.contains( tag ) && !displayNameTags.contains( tag ) )
          return tag;
      }
    }
    return null;
  }

}
