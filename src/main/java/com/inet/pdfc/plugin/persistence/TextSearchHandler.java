/*
 * Builds a word search index over the finished result of one comparison and answers phrase and
 * suggestion queries against it. The constructor registers an observer that drops the index when
 * the comparison is reset, and initIndex builds the engine lazily on first use under a lock shared
 * by all instances. Indexed data comes from TextIdDataCache, which walks every word of both
 * documents via TextIdIterator and loads a word's text on demand. A phrase search runs one index
 * query per word and keeps only chains of hits that sit on consecutive word positions of the same
 * page and document.
 */
package com.inet.pdfc.plugin.persistence;

import com.ibm.icu.text.BreakIterator;
import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.IOFunctions;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.PDFCCorePlugin;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.results.TextSelectionUtil;
import com.inet.pdfc.textselection.TextInfo;
import com.inet.persistence.Persistence;
import com.inet.persistence.SearchIndexPersistence;
import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.SuggestedValue;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.FileSearchIndexPersistence;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.tokenizers.TextSearchTokenizer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * This class is a data provider for a text search index. It creates a index for each comparison. The content of search index is based
 * on the words of the comparison result. The index is cleared if the comparison is reset.
 */
@InternalApi
public class TextSearchHandler
{

  /**
   * The search tag used for the comparison text.
   */
  private static final SearchTag textTag = new SearchTag( "title", new TextSearchTokenizer()
  {
    // Only whitespace separates tokens here, so the indexed tokens follow the word boundaries of
    // the text infos instead of being split further.
    @Override
    protected boolean isDelimiter( char c )
    {
      return Character.isWhitespace( c );
    }
  }, 1, true )
  {
    @Override
    public String getDisplayName()
    {
      return PDFCCorePlugin.MSG.getMsg( "search.tag.text" );
    }
  };

  private IndexSearchEngine<TextID> searchEngine;

  private TextIdDataCache dataCache = new TextIdDataCache();

  private ComparePersistence comparison;

  /**
   * Static, so a single lock and wait/notify monitor is shared by every handler, and building one
   * comparison's index blocks the others.
   */
  private static final Object indexLock = new Object();

  /**
   * Null selects the persistence-based index named by indexName(); otherwise a file-based index in
   * this directory is used.
   */
  private File storePath;

  /**
   * Creates a index for a text search.
   * 
   * @param storePath the directory to store underlying index containing all associated files for this index,
   *          if null persistence based index is used
   * @param source the comparison to search for strings
   */
  public TextSearchHandler( ComparePersistence source, @Nullable File storePath )
  {
    // The chained constructor registers the reset observer before the store path is assigned.
    this( source );
    this.storePath = storePath;
  }

  /**
   * Creates a index for a text search.
   * 
   * @param source the comparison to search for strings
   */
  public TextSearchHandler( ComparePersistence source )
  {
    this.comparison = source;
    // The observer always reports valid, so it stays registered for the life of the comparison; a
    // reset drops the index and the next query rebuilds it from the new result.
    source.addObserver( new PersistenceObserver()
    {
      @Override
      public boolean isValid()
      {
        return true;
      }

      @Override
      public <T> void changed( EventType<T> event, T value, boolean passive )
      {
        if( event == EventType.COMPARISON_RESET )
        {
          clear();
        }
      }
    } );
  }

  /**
   * Initialize the search index. The index is build for each comparison based on the words.
   */
  public void initIndex()
  {
    // An existing engine is reused; if it is reindexing, the caller waits at most 15 seconds, then
    // returns whether or not reindexing finished.
    if( searchEngine != null )
    {
      if( searchEngine.isReindexRunning() )
      {
        synchronized( indexLock )
        {
          if( searchEngine.isReindexRunning() )
          {
            try
            {
              // wait releases indexLock until notifyAll at the end of an index build or the
              // timeout; on interrupt the method returns at once.
              indexLock.wait( 15000 );
            }
            catch( InterruptedException e )
            {
              return;
            }
          }
        }
      }
      return;
    }
    // An unfinished comparison leaves searchEngine null, which makes the query methods return
    // empty lists.
    if( comparison.getCompareState().getState() != State.FINISHED )
    {
      return;
    }
    synchronized( indexLock )
    {
      // Second check, because another thread may have built the engine while this one waited for
      // the lock.
      if( searchEngine != null )
      {
        return;
      }
      if( storePath != null )
      {
        // A failure to create the folder is only logged; the engine is still created on that path.
        if( !storePath.isDirectory() && !storePath.mkdirs() )
        {
          PDFCCore.LOGGER_CORE.error( "Failed to create text search index folder: " + storePath );
        }
        searchEngine = new IndexSearchEngine<>( new FileSearchIndexPersistence( storePath ), null, TextID.class );
      }
      else
      {
        // The name must match indexName() as used by clear(), which deletes this persistence.
        searchEngine = new IndexSearchEngine<>( indexName(), null, false, TextID.class );
      }
      try
      {
        // Setup errors are logged, and searchEngine stays assigned, so no rebuild is tried until
        // clear() runs.
        searchEngine.addTag( textTag );
        searchEngine.setData( dataCache );
      }
      catch( IllegalStateException | IOException e )
      {
        PDFCCore.LOGGER_CORE.error( e );
      }
      // Wakes any thread waiting in the reindex branch above.
      indexLock.notifyAll();
    }
  }

  private String indexName()
  {
    return "comparison-" + comparison.getGUID().toString();
  }

  /**
   * Reset the index.
   */
  public void clear()
  {
    if( searchEngine == null )
    {
      return;
    }
    // Removes both storage kinds before dropping the engine; the fresh data cache discards the
    // page text cached from the old result.
    SearchIndexPersistence persistence = Persistence.getInstance().getSearchIndexPersistence( indexName() );
    if( persistence != null )
    {
      persistence.delete();
    }
    if( storePath != null )
    {
      IOFunctions.deleteDir( storePath );
    }
    searchEngine = null;
    dataCache = new TextIdDataCache();
  }

  /**
   * Get suggested values based on the index.
   * 
   * @param searchstring to search for
   * @return the values. It is an empty list if there are no values
   */
  public List<SuggestedValue> getSuggestedValues( String searchstring )
  {
    initIndex();
    // The state is checked again because initIndex returns silently without building when the
    // comparison is not finished.
    if( comparison.getCompareState().getState() != State.FINISHED || searchEngine == null )
    {
      return new ArrayList<>();
    }
    // At most 15 suggestions are requested before field suggestions are filtered out.
    List<SuggestedValue> list = searchEngine.getSuggestedValues( searchstring, 15, null );

    // do not include fieldValues in the text search
    list = list.stream().filter( v -> v.getType() != SuggestedValue.SuggestedValueType.FIELD ).collect( Collectors.toList() );

    return list;
  }

  /**
   * Get a list with all matches.
   * 
   * @param searchString the words to search for
   * @return a sorted list of matches, each match is the list of the consecutive word ids; empty if nothing was found
   */
  public List<List<TextID>> search( String searchString )
  {
    // Blank input returns at once without building the index.
    if( searchString == null || searchString.isBlank() )
    {
      return new ArrayList<>();
    }
    initIndex();
    if( searchEngine == null )
    {
      return new ArrayList<>();
    }
    // The word instance yields segments for words, spaces and punctuation; blank segments are
    // dropped, so "hello world" becomes ["hello", "world"] while a comma stays a term of its own.
    BreakIterator breakIterator = BreakIterator.getWordInstance( ClientLocale.getThreadLocale() );
    breakIterator.setText( searchString );
    List<String> list = new ArrayList<>();
    int lastPosition = breakIterator.first();
    int next;
    while( true )
    {
      next = breakIterator.next();
      if( next == BreakIterator.DONE )
      {
        break;
      }
      String phrase = searchString.substring( lastPosition, next );
      lastPosition = next;
      if( !phrase.isBlank() )
      {
        list.add( phrase );
      }
    }

    // maps the id of the last matched word to the words matched so far
    Map<TextID, List<TextID>> beginOfMatch = null;
    for( Iterator<String> it = list.iterator(); it.hasNext(); )
    {
      String text = it.next();
      AndSearchExpression andSearchExpression = new AndSearchExpression();
      // Every term but the last must match a word exactly; the last only needs to be a prefix, so
      // a partly typed final word still matches.
      SearchCondition.SearchTermOperator searchOperator = it.hasNext() ? SearchCondition.SearchTermOperator.Equals : SearchCondition.SearchTermOperator.StartsWith;
      andSearchExpression.add( new SearchCondition( textTag.getTag(), searchOperator, text, true ) );
      SearchCommand searchCommand = new SearchCommand( new SearchExpression[] { andSearchExpression } );

      SearchResult searchResult = searchEngine.search( searchCommand );
      // The first term seeds one candidate match per hit, keyed by the hit's own id.
      if( beginOfMatch == null )
      {
        beginOfMatch = new HashMap<>();
        for( SearchResultEntry entry : (List<SearchResultEntry>)searchResult.getEntries() )
        {
          List<TextID> first = new ArrayList<>( list.size() );
          first.add( (TextID)entry.getId() );
          beginOfMatch.put( (TextID)entry.getId(), first );
        }
        continue;
      }
      Map<TextID, List<TextID>> newMatches = new HashMap<>();
      for( SearchResultEntry entry : (List<SearchResultEntry>)searchResult.getEntries() )
      {
        TextID id = (TextID)entry.getId();
        // A hit extends a candidate only when the previous word on the same page and document
        // ended one; e.g. "hello" at page 2 word 7 and "world" at page 2 word 8 give [hello,
        // world] keyed by word 8. Candidates not extended are dropped, so a match never crosses a
        // page.
        List<TextID> startMatch = beginOfMatch.get( new TextID( id.getPageIndex(), id.getWordIndex() - 1, id.isFirst() ) );
        if( startMatch != null )
        {
          startMatch.add( id );
          newMatches.put( id, startMatch );
        }
      }
      beginOfMatch = newMatches;
    }
    ArrayList<List<TextID>> result = new ArrayList<>( beginOfMatch.values() );
    // Sorting by each match's first id orders results by page, then first document before second,
    // then word position.
    Collections.sort( result, ( a, b ) -> a.get( 0 ).compareTo( b.get( 0 ) ) );
    return result;
  }

  /**
   * Caches the text infos of one page side, so consecutive lookups on the same page and side skip
   * reloading it.
   */
  private class TextIdDataCache extends AbstractSearchDataCache<TextID>
  {
    private int pageIndex = -1;

    private boolean left = true;

    private List<TextInfo> textInfos = null;

    public Map<String, Object> loadEntry( TextID id )
    {
      // Reloads when no page is cached or the requested side or page differs from the cached one.
      if( textInfos == null || left != id.isFirst() || pageIndex != id.getPageIndex() )
      {
        ResultModel result = getResult();
        if( result == null )
        {
          return null;
        }
        ResultPage resultPage = result.getPage( id.getPageIndex(), id.isFirst() );
        if( resultPage == null )
        {
          return null;
        }
        textInfos = TextSelectionUtil.getTextInfos( resultPage );
        pageIndex = resultPage.getPageIndex();
        left = resultPage.isLeft();

      }
      // Word positions outside the page's text infos yield null rather than an exception.
      if( id.getWordIndex() < 0 || id.getWordIndex() >= textInfos.size() )
      {
        return null;
      }
      TextInfo textInfo = textInfos.get( id.getWordIndex() );
      Map<String, Object> data = new HashMap<>( 1 );
      data.put( textTag.getTag(), textInfo.getText() );

      return data;
    }

    private ResultModel getResult()
    {
      // Returns null for an unfinished comparison or when loading the result fails, which is
      // logged.
      if( comparison.getCompareState().getState() != State.FINISHED )
      {
        return null;
      }
      ResultModel result = null;
      try
      {
        result = comparison.getResult();
      }
      catch( IOException e )
      {
        PDFCCore.LOGGER_COMPARE.error( e );
      }
      return result;
    }

    @Override
    public Iterator<TextID> iterator()
    {
      // The index build enumerates words through this iterator, one TextID per word of every page
      // side.
      return new TextIdIterator( getResult() );
    }

    @Override
    public Map<String, Object> getCacheEntry( TextID id )
    {
      return loadEntry( id );
    }
  }

  /**
   * Unique ID for a text word
   */
  @JsonData
  @InternalApi
  public static class TextID implements Comparable<TextID>
  {

    private int pageIndex;

    private int wordIndex;

    /**
     * True for the first (left) document, as produced by TextIdIterator.
     */
    private boolean first;

    /**
     * Creates an empty id.
     */
    public TextID()
    {
      super();
    }

    /**
     * Init all values.
     * 
     * @param pageIndex the page index
     * @param wordIndex the index of the word on the page
     * @param first true for the first document
     */
    public TextID( int pageIndex, int wordIndex, boolean first )
    {
      super();
      this.pageIndex = pageIndex;
      this.wordIndex = wordIndex;
      this.first = first;
    }

    /**
     * @return the page index
     */
    public int getPageIndex()
    {
      return pageIndex;
    }

    /**
     * @return the word index
     */
    public int getWordIndex()
    {
      return wordIndex;
    }

    /**
     * @return true for the first document
     */
    public boolean isFirst()
    {
      return first;
    }

    @Override
    public int hashCode()
    {
      return Objects.hash( first, pageIndex, wordIndex );
    }

    @Override
    public boolean equals( Object obj )
    {
      if( this == obj )
      {
        return true;
      }
      if( !( obj instanceof TextID ) )
      {
        return false;
      }
      TextID other = (TextID)obj;
      return first == other.first && pageIndex == other.pageIndex && wordIndex == other.wordIndex;
    }

    @Override
    public String toString()
    {
      // For example, word 12 on page 3 of the first document prints as "true_3_12".
      return first + "_" + pageIndex + "_" + wordIndex;
    }

    @Override
    public int compareTo( TextID o )
    {
      // Orders by page, then the first document before the second, then word position.
      int compare = Integer.compare( pageIndex, o.pageIndex );
      if( compare != 0 )
      {
        return compare;
      }
      if( first != o.first )
      {
        return first ? -1 : 1;
      }
      return Integer.compare( wordIndex, o.wordIndex );
    }
  }

  /**
   * Iterates through the text infos.
   */
  static class TextIdIterator implements Iterator
  {

    private ResultModel resultModel;

    private int pageIndex = 0;

    private int entryIndex = 0;

    private boolean left = true;

    /**
     * Empty until a page with text is loaded, so hasNext stays false for a model without pages.
     */
    private List<TextInfo> textInfos = Collections.emptyList();

    public TextIdIterator( ResultModel resultModel )
    {
      this.resultModel = resultModel;
      ResultPage resultPage = resultModel.getPage( pageIndex, left );
      if( resultPage != null )
      {
        textInfos = TextSelectionUtil.getTextInfos( resultPage );
      }
    }

    @Override
    public boolean hasNext()
    {
      // hasNext has a side effect: once the current page is exhausted it moves the iterator to the
      // next page side with words.
      return entryIndex < textInfos.size() || advanceToNextPage();
    }

    public TextID nextId()
    {
      if( !hasNext() )
      {
        return null;
      }
      // The current side is stored as the id's first flag, so left pages map to the first
      // document.
      return new TextID( pageIndex, entryIndex++, left );
    }

    private boolean advanceToNextPage()
    {
      int nextPageIndex = pageIndex;
      boolean nextLeft = left;
      // Sides alternate left then right per page: from page 0 left it tries page 0 right, then
      // page 1 left, skipping sides that are missing or hold no words.
      while( nextPageIndex < Math.max( resultModel.getPageCount( true ), resultModel.getPageCount( false ) ) )
      {
        if( !nextLeft )
        {
          nextPageIndex++;
        }
        nextLeft = !nextLeft;
        ResultPage resultPage = resultModel.getPage( nextPageIndex, nextLeft );
        if( resultPage == null )
        {
          continue;
        }
        List<TextInfo> nextTextInfos = TextSelectionUtil.getTextInfos( resultPage );
        if( nextTextInfos.size() > 0 )
        {
          textInfos = nextTextInfos;
          entryIndex = 0;
          pageIndex = nextPageIndex;
          left = nextLeft;
          return true;
        }
      }
      return false;
    }

    @Override
    public Object next()
    {
      // Delegates to nextId, so each element is a TextID and null is returned once nothing
      // remains.
      return nextId();
    }

  }
}
