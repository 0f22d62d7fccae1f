package com.inet.search.command;

import com.inet.annotations.InternalApi;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizerWithoutNormalize;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * <pre>
 * This class adds JOIN functionality to the search framework. The search expression
 *   SELECT table1.a FROM table1 INNER JOIN table2 ON table1.id = table2.id WHERE table2.b LIKE \"abc%\"
 * contains the following elements:
 *
 * table1{@code ->}parentSearchEngine, table2{@code ->}searchEngine
 * id{@code ->}parentSearchTag, b{@code ->}searchTag
 * LIKE \"abc%\" {@code ->} search phrase of this command
 *
 * The id from the parent table is used as ID. On this ID all checks for the search are done.
 * The parentSearch engine searches all data where the fields have the given ID. It's a simple search.
 * The searchEngine searches for all ID's where its tag fulfill the searchCommand.
 * </pre>
 */
@InternalApi
public class JoinTokenMatcher implements ConditionTokenMatcher
{

  /**
   * Engine holding the parent rows; used to map a sub engine ID back to parent IDs when suggesting
   * display values.
   */
  private final IndexSearchEngine<?> parentSearchEngine;

  private final SearchTag parentSearchTag;

  private final SearchTag searchTag;

  private final IndexSearchEngine<?> searchEngine;

  private final boolean isUsedForFreeSearch;

  /**
   * Create a new JoinTokenMatcher.
   *
   * @param parentSearchEngine the parent search engine
   * @param parentSearchTag the parent tag to which the new data must be joined to
   * @param searchEngine the IndexSearchEngine
   * @param searchTag the search tag
   * @param isUsedForFreeSearch true if this tag is used in free search
   */
  public JoinTokenMatcher(
                           IndexSearchEngine<?> parentSearchEngine,
                           SearchTag parentSearchTag,
                           IndexSearchEngine<?> searchEngine,
                           SearchTag searchTag,
                           boolean isUsedForFreeSearch )
  {
    this.parentSearchEngine = parentSearchEngine;
    this.parentSearchTag = parentSearchTag;
    this.searchEngine = searchEngine;
    this.searchTag = searchTag;
    this.isUsedForFreeSearch = isUsedForFreeSearch;
  }

  /**
   * Add a connection to the target join table from the search engine
   *
   * @param parentSearchEngine the parent search engine
   * @param parentTag the tag on which the ID of the child search engine must be given as parent and data will be added.
   * @param childSearchEngine the child IndexSearchEngine
   * @param childTags the tags of the child search engine that should be added
   * @param isUsedForFreeSearch if all search phrase should be used in free search
   */
  public static void addToIndex( IndexSearchEngine<?> parentSearchEngine,
                                 @Nonnull String parentTag,
                                 IndexSearchEngine<?> childSearchEngine,
                                 Collection<String> childTags,
                                 boolean isUsedForFreeSearch )
  {
    SearchTag tag = parentSearchEngine.getTag( parentTag );
    for( SearchTag stag : childSearchEngine.getTags() )
    {

      if( childTags.contains( stag.getTag() ) )
      {
        // One matcher is registered per child tag whose name appears in childTags; names that
        // match no child tag are silently skipped.
        parentSearchEngine.addTokenMatcher( new JoinTokenMatcher( parentSearchEngine, tag, childSearchEngine, stag,
                                                                  isUsedForFreeSearch ) );
      }
    }
  }

  /**
   * @return the search engine of the joined child entries
   */
  public IndexSearchEngine<?> getChildSearchEngine()
  {
    return searchEngine;
  }

  /**
   * @return the tag of the child search engine whose values are searched
   */
  public SearchTag getChildSuggestedTag()
  {
    return searchTag;
  }

  /**
   * @return the tag of the parent search engine which holds the ids of the child entries
   */
  public SearchTag getParentSuggestedTag()
  {
    return parentSearchTag;
  }

  /**
   * get the tag identifier of this command instance this value is not changeable. @see
   * {@link IndexSearchEngine#getTag(String)}.
   *
   * @return the tag
   */
  @Override
  public String getTag()
  {
    // Joined tag name is child tag, dash, parent tag, for example "name-owner", so the same child
    // tag can be joined to several parents.
    return searchTag.getTag() + '-' + parentSearchTag.getTag();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDisplayName()
  {
    return searchTag.getDisplayName() + " (" + parentSearchTag.getDisplayName() + ")";
  }

  /**
   * Return true, because a TokenMatcher should be used in a search field.
   *
   * @return true
   */
  @Override
  public boolean isSuggestedTag()
  {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SearchExpression createSearchExpression( String searchPhrase, boolean quote )
  {
    return createSearchExpression( searchPhrase, quote ? SearchTermOperator.Equals : SearchTermOperator.StartsWith, quote, true );
  }

  /**
   * Create the expression that finds the parent entries whose joined child entry matches a value.
   *
   * @param searchPhrase the value to search in the child tag
   * @param operator the operator for the value; a quoted phrase takes Equals or Unequals
   * @param quote true if the value is a quoted phrase
   * @param fromTextParser true if the value comes from a parsed search phrase of the text search
   * @return the expression for the parent search engine
   */
  public SearchExpression createSearchExpression( String searchPhrase, SearchTermOperator operator, boolean quote,
                                                  boolean fromTextParser )
  {
    SearchCommand command = new SearchCommand();
    if( quote )
    {
      // Map types compare the quoted value as a whole; other types match it as a phrase of tokens.
      switch( searchTag.getDataType() )
      {
        case StringMap:
        case IntegerMap:
          command.getSearchExpression()
              .add( new SearchCondition( searchTag.getTag(), operator, searchPhrase, fromTextParser ) );
          break;
        default:
          SearchTokenizer tokenizer = searchTag.getTokenizer();
          if( tokenizer == null )
          {
            // Without a tag tokenizer the phrase falls back to the default non-normalizing
            // tokenizer.
            tokenizer = TextSearchTokenizerWithoutNormalize.DEFAULT;
          }
          HashSet<String> phraseTokens = new HashSet<String>();
          // Splits on each single whitespace character, so runs of spaces give empty words that
          // still reach the tokenizer.
          String[] words = searchPhrase.split( "\\s" );
          for( String word : words )
          {
            // Tokens of all words are merged into one set, so duplicates collapse and word order
            // is not kept.
            phraseTokens.addAll( tokenizer.tokens( word, 1 ) );
          }
          command.getSearchExpression().add( new PhraseSearchExpression( searchTag.getTag(), operator, searchPhrase, phraseTokens ) );
          break;
      }
    }
    else
    {
      // Unquoted input is a prefix match on the child tag.
      command.getSearchExpression()
          .add( new SearchCondition( searchTag.getTag(), operator, searchPhrase, fromTextParser ) );
    }
    // The parent tag must hold the IDs that the child search returns, because the condition is an
    // IN test against that set.
    return new JoinSearchCondition( parentSearchTag.getTag(), searchEngine, command )
    {

      /**
       * {@inheritDoc}
       */
      @Override
      public void toPhrase( StringBuilder phraseBuilder, IndexSearchEngine<?> searchEngine, boolean toGenericLocale )
      {
        phraseBuilder.append( TextSearchCommandBuilder
            .normalizedTagDisplayName( toGenericLocale ? getTag() : getDisplayName() ) );
        phraseBuilder.append( ':' );
        if( quote )
        {
          // Uses double quotes unless the phrase already contains one, then single quotes; a
          // phrase holding both cannot round trip.
          int c = searchPhrase.indexOf( '"' ) < 0 ? '"' : '\'';
          phraseBuilder.append( (char)c ).append( searchPhrase ).append( (char)c );
        }
        else
        {
          phraseBuilder.append( searchPhrase );
        }
      }
    };
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isUsedForFreeSearch()
  {
    return isUsedForFreeSearch;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public <T> Iterator<T> createDisplayValuesIterator( String startsWith, @SuppressWarnings("rawtypes") Predicate filter )
  {
    // The filter is written for parent IDs, but the iterator yields child IDs, so each child ID is
    // tested through its joined parents.
    Predicate<T> p = new Predicate<T>()
    {

      /**
       * {@inheritDoc}
       */
      @Override
      public boolean test( T subId )
      {
        // accept the sub id if any parent id joined to it passes the filter
        SearchCommand command = new SearchCommand( parentSearchTag.getTag(), SearchTermOperator.Equals, subId );
        // One parent search runs per child value tested, so cost grows with the number of
        // suggested values.
        Set<?> resultSet = parentSearchEngine.simpleSearch( command );
        for( Object id : resultSet )
        {
          if( filter.test( id ) )
          {
            return true;
          }
        }
        return false;
      }
    };
    return ((IndexSearchEngine)searchEngine).createDisplayValuesIterator( searchTag, startsWith, p );
  }

}
