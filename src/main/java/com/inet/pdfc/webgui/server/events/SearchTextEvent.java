/*
 * Runs a text search over one stored comparison and sends the hits to the websocket client.
 * executeSearch looks up the comparison by id and starts the search. When the search completes, a
 * callback on another thread maps each hit to positions on the scroll bar. It builds per-text-info
 * references and scroll bar ranges, picks the hit nearest the client's scroll position, and sends
 * the results. It then stores them in the HTTP session under the connection's polling id.
 * restoreSearch resends that stored search later, but only while the comparison still has the same
 * documents, and setSearchControlVisible changes the flag it will send.
 */
package com.inet.pdfc.webgui.server.events;

import com.inet.http.ClientMessageException;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.ComparePersistence.SearchResultChunk;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.results.TextSelectionUtil;
import com.inet.pdfc.results.painter.LayerManager;
import com.inet.pdfc.results.painter.ScrollController.Column;
import com.inet.pdfc.textselection.TextInfo;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.pdfc.webgui.server.events.data.SearchTextRequest;
import com.inet.pdfc.webgui.server.events.data.SearchTextResult;
import com.inet.pdfc.webgui.server.events.data.SearchTextResult.ScrollBarData;
import com.inet.pdfc.webgui.server.events.data.SearchTextResult.ScrollBarMarkup;
import com.inet.pdfc.webgui.server.events.data.SearchTextResult.TextInfoReference;
import com.inet.pdfc.webgui.server.model.LoadPageTextSelectionResponse;
import com.inet.pdfc.webgui.server.model.LoadPageTextSelectionResponse.WordMapping;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;

import javax.servlet.http.HttpSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Executes a search on a {@link ComparePersistence}.
 */
public class SearchTextEvent extends WebSocketEvent<SearchTextRequest>
{

    public String getEventName()
    {
        return "searchtext.executesearch";
    }

    public void handle( WebSocketEventHandler webSocketEventHandler, WebsocketConnection websocketConnection, SearchTextRequest arg )
                                                                                                                          throws IOException
    {
        // Delegates straight to executeSearch, so a missing comparison surfaces here as a
        // ClientMessageException.
        executeSearch( webSocketEventHandler, websocketConnection, arg );
    }

    /**
     * Execute the search on the {@link ComparePersistence} object with the given id in the request.
     * 
     * @throws IOException if an error occurs
     */
    public void executeSearch( WebSocketEventHandler webSocketEventHandler, WebsocketConnection websocketConnection,
                               SearchTextRequest searchRequest ) throws IOException
    {
        final String phrase = searchRequest.getPhrase();
        // get the comparison
        GUID comparisonId = searchRequest.getComparisonId();
        // Uses the single PersistenceFactory instance from the plugin manager; a null result means
        // the id is unknown and leads to the exception in the else branch.
        ComparePersistence persistence =
                                       ServerPluginManager.getInstance()
                                                                               .getSingleInstance( PersistenceFactory.class )
                                                                                                                              .getPersistence( comparisonId );
        if( persistence != null )
        {
            CompletableFuture<List<SearchResultChunk>> ret = new CompletableFuture<>();
            // The callback runs asynchronously once searchText completes the future, so
            // executeSearch returns before any result has been sent.
            ret.thenAcceptAsync( result -> {
                ResultModel model;
                try
                {
                    // If the result model cannot be loaded, the error is only logged and the
                    // client receives no searchtextresult event for this search.
                    model = persistence.getResult();
                }
                catch( IOException e )
                {
                    PDFCWebGuiServerPlugin.LOGGER.error( e );
                    return;
                }
                int total = result.size();
                // Without a model no positions can be computed, so total is forced to 0 and the
                // client gets an empty result even if chunks were found.
                if( model == null )
                {
                    total = 0;
                }
                // Stays -1 (no hit selected) unless at least one chunk position exists.
                int selectedResult = -1;

                List<TextInfoReference> textInfoReferences;
                List<ScrollBarMarkup> scrollBarMarkups;
                List<ScrollBarMarkup> scrollBars;
                if( total > 0 )
                {
                    // Both layer managers are built the same way except for the third argument;
                    // the second one, held in infoLayerManager, is used wherever the request
                    // reports info as active.
                    LayerManager layerManager = PersistenceEventDispatcher.createLayerManager( model, 0, false,
                                                                                              model.getDifferences( false ),
                                                                                              true );

                    // The positions come back sorted by scroll position, so chunk indices in
                    // references and selectedResult follow display order rather than the order the
                    // persistence returned.
                    List<ChunkPosition> positions = createChunkPositions( model, result, layerManager );

                    // create references
                    SearchResultReader searchResultReader = new SearchResultReader( model );
                    // chunkCount is the index of the chunk in the sorted positions and is written
                    // into every reference collected for it, so the client can group references by
                    // hit.
                    int chunkCount = 0;
                    textInfoReferences = new ArrayList<>( total );
                    for( ChunkPosition chunkPosition : positions )
                    {
                        // startChunk must precede collectReferences for every chunk; the reader
                        // keeps the loaded page between calls, so consecutive chunks on the same
                        // page and column reuse its merged words.
                        searchResultReader.startChunk( chunkPosition.chunk );
                        searchResultReader.collectReferences( chunkCount, textInfoReferences );
                        chunkCount++;
                    }

                    LayerManager infoLayerManager = PersistenceEventDispatcher.createLayerManager( model, 0, true,
                                                                                                   model.getDifferences( false ),
                                                                                                   true );

                    // Two sets of ranges are built: scrollBarMarkups from positions recomputed in
                    // the info layer's geometry, and scrollBars from the normal layer reusing
                    // positions; both travel in one ScrollBarData.
                    scrollBarMarkups = computeScrollBarMarkups( model, result, infoLayerManager );
                    scrollBars = buildScrollBarMarkups( layerManager, positions );
                    if( positions.size() > 0 )
                    {
                        double relativeScrollPosition = searchRequest.getRelativeScrollPosition();
                        boolean infoActive = searchRequest.isInfoActive();
                        int totalScrollHeight =
                                              infoActive ? infoLayerManager.getTotalScrollHeight()
                                                  : layerManager.getTotalScrollHeight();
                        int scrollAbsolutePosition = (int)( relativeScrollPosition * totalScrollHeight );
                        scrollAbsolutePosition -= model.getPage( 0, true ).getHeight() / 2;
                        // When info is active the target was computed from the info layer's
                        // height, so the chunks are positioned in that same geometry before
                        // searching.
                        List<ChunkPosition> scrollPositions = infoActive
                            ? createChunkPositions( model, result, infoLayerManager )
                            : positions;
                        // A target at or above the top always selects the first hit.
                        if( scrollAbsolutePosition <= 0 )
                        {
                            selectedResult = 0;
                        }
                        else
                        {
                            // The key's start and end both equal the target, and the ordering
                            // compares start before end, so a miss yields the insertion point.
                            // Example: starts 100, 300 and 700 with target 400 give -3, turned
                            // into index 2, the chunk at 700. A target of 800 gives index 3,
                            // clamped to 2, the last chunk.
                            int index = Collections.binarySearch( scrollPositions,
                                                                  new ChunkPosition( null, scrollAbsolutePosition,
                                                                                     scrollAbsolutePosition ) );
                            if( index < 0 )
                            {
                                index = -(index + 1);
                            }
                            if( index >= positions.size() )
                            {
                                index = positions.size() - 1;
                            }
                            selectedResult = index;
                        }
                    }
                }
                else
                {
                    scrollBarMarkups = new ArrayList<>( 0 );
                    scrollBars = new ArrayList<>( 0 );
                    textInfoReferences = new ArrayList<>( 0 );
                }

                // The same ScrollBarData object is sent now and stored in the cache, so a later
                // restore sends identical scroll bar ranges.
                String searchID = searchRequest.getSearchID();
                ScrollBarData scrollBarData = new ScrollBarData( searchID, scrollBarMarkups, scrollBars );
                sendSearchResults( websocketConnection, phrase, total, textInfoReferences, selectedResult, searchID,
                                   scrollBarData, true );

                // save results so they can be shown when the client returns to this comparison
                HttpSession session = websocketConnection.getActiveHttpSession();
                boolean emptySearch = phrase.isBlank();
                SearchCache cache;
                // Locking on the session makes sure concurrent searches in one session create at
                // most one SearchCache.
                synchronized( session )
                {
                    cache = (SearchCache)session.getAttribute( "searchCache" );
                    if( emptySearch )
                    {
                        // A blank phrase drops the whole cache of the session, including searches
                        // stored for other polling ids of that session.
                        session.removeAttribute( "searchCache" );
                    }
                    else if( cache == null )
                    {
                        cache = new SearchCache();
                        session.setAttribute( "searchCache", cache );
                    }
                }
                if( !emptySearch )
                {
                    // The cached copy stores selected hit -1 and showSearchControl false, so a
                    // restore selects no hit and hides the control unless setSearchControlVisible
                    // changed the flag.
                    SearchTextResult searchTextResult = new SearchTextResult( searchID, phrase, -1, total, false,
                                                                              textInfoReferences );
                    try
                    {
                        // CachedSearch reads both documents; if that fails the error is logged and
                        // any earlier entry for this polling id stays in the cache.
                        cache.put( websocketConnection.getPollingID(),
                                   new CachedSearch( persistence, searchTextResult, scrollBarData ) );
                    }
                    catch( IOException e )
                    {
                        PDFCWebGuiServerPlugin.LOGGER.error( e );
                    }
                }

            } );
            persistence.searchText( phrase, ret );
        }
        else
        {
            // Thrown synchronously, before any search starts.
            throw new ClientMessageException( "Comparison not found" );
        }
    }

    /**
     * Fewer than 500 hits go out as one event. Otherwise the references are sent in slices of 500,
     * and only the first slice carries the total; later slices carry -1. The selected index is
     * sent only in the slice whose range contains it. Example: 1300 references give slices 0–500,
     * 500–1000 and 1000–1300. The scroll bar event always follows the last result event.
     */
    private static void sendSearchResults( WebsocketConnection websocketConnection, String phrase, int total,
                                           List<TextInfoReference> textInfoReferences, int selectedResult,
                                           String searchID, ScrollBarData scrollBarData, boolean showSearchControl )
    {
        if( total < 500 )
        {
            websocketConnection.sendEvent( "searchtextresult",
                                           new SearchTextResult( searchID, phrase, selectedResult, total,
                                                                 showSearchControl, textInfoReferences ) );
        }
        else
        {
            for( int idx = 0; idx * 500 < textInfoReferences.size(); idx++ )
            {
                int start = idx * 500;
                int end = Math.min( (idx + 1) * 500, textInfoReferences.size() );
                List<TextInfoReference> refs = textInfoReferences.subList( start, end );
                websocketConnection.sendEvent( "searchtextresult",
                                               new SearchTextResult( searchID, phrase,
                                                                     selectedResult >= start && selectedResult < end
                                                                         ? selectedResult
                                                                         : -1,
                                                                     idx == 0 ? total : -1, showSearchControl, refs ) );
            }
        }

        websocketConnection.sendEvent( "searchtextscroll", scrollBarData );
    }

    /**
     * Recomputes the positions with the given layer manager, so the ranges match that manager's
     * scroll height.
     */
    private List<ScrollBarMarkup> computeScrollBarMarkups( ResultModel model, List<SearchResultChunk> result,
                                                           LayerManager layerManager )
    {
        List<ChunkPosition> chunkPositions = createChunkPositions( model, result, layerManager );
        return buildScrollBarMarkups( layerManager, chunkPositions );
    }

    /**
     * Merges sorted chunk positions into ranges given as fractions of the total scroll height,
     * quantized to 1/2048, with the start rounded down and the end rounded up. Example: with
     * scroll height 8192, a chunk at 4000–4020 becomes 1000/2048–1005/2048. A following chunk at
     * 4002 starts in the same 1000/2048 step, so it joins that range, which then counts 2 results.
     */
    private List<ScrollBarMarkup> buildScrollBarMarkups( LayerManager layerManager, List<ChunkPosition> chunkPositions )
    {
        double start = 0;
        double end = 0;
        int numResults = 0;
        double scrollHeight = layerManager.getTotalScrollHeight();
        final int MULTIPLIER = 2048;
        List<ScrollBarMarkup> scrollBarMarkups = new ArrayList<>();
        for( ChunkPosition chunkPosition : chunkPositions )
        {
            double chunkStart = (int)((double)chunkPosition.startPosition / scrollHeight * MULTIPLIER) / (double)MULTIPLIER;
            double chunkEnd =
                            (int)Math.ceil( (double)chunkPosition.endPosition / scrollHeight * MULTIPLIER )
                                    / (double)MULTIPLIER;
            // Both callers pass sorted positions and quantizing keeps that order, so chunkStart is
            // never below start; an equal value means the same 1/2048 step, and the chunk joins
            // the open range.
            if( chunkStart > start )
            {
                // Skips the empty initial range (0, 0) when the first chunk opens a new range.
                if( start < end )
                {
                    scrollBarMarkups.add( new ScrollBarMarkup( start, end, numResults ) );
                }
                start = chunkStart;
                end = chunkEnd;
                numResults = 1;
            }
            else
            {
                end = Math.max( end, chunkEnd );
                numResults++;
            }
        }
        // Emits the range still open after the loop; with no chunks start equals end and nothing
        // is added.
        if( start < end )
        {
            scrollBarMarkups.add( new ScrollBarMarkup( start, end, numResults ) );
        }
        return scrollBarMarkups;
    }

    /**
     * Only the text info at the chunk's start index is used, so the position reflects where the
     * hit begins. Its top and bottom are taken in draw coordinates (page offset plus y) and
     * converted to scroll positions for the chunk's column.
     */
    private List<ChunkPosition> createChunkPositions( ResultModel model, List<SearchResultChunk> result,
                                                      LayerManager layerManager )
    {
        List<ChunkPosition> chunkPositions = new ArrayList<>();
        for( SearchResultChunk chunk : result )
        {
            ResultPage page = model.getPage( chunk.getPageIndex(), chunk.isFirst() );
            List<TextInfo> textInfos = TextSelectionUtil.getTextInfos( page );
            TextInfo textInfo = textInfos.get( chunk.getTextInfoStartIndex() );
            int top = (int)(page.getPageOffset() + textInfo.getY());
            int bottom = (int)(page.getPageOffset() + textInfo.getY() + textInfo.getHeight());
            int topPos = layerManager.getScrollPositionForDrawPosition( top,
                                                                        chunk.isFirst() ? Column.first
                                                                            : Column.second );
            int bottomPos =
                          layerManager.getScrollPositionForDrawPosition( bottom,
                                                                         chunk.isFirst() ? Column.first
                                                                             : Column.second );
            chunkPositions.add( new ChunkPosition( chunk, topPos, bottomPos ) );
        }
        // Sorting here is what buildScrollBarMarkups and the binary search in executeSearch rely
        // on.
        Collections.sort( chunkPositions );
        return chunkPositions;
    }

    /**
     * Restore the latest search for the websocket connection
     */
    public static void restoreSearch( WebsocketConnection websocketConnection, GUID comparisonId )
    {
        SearchCache cache;
        HttpSession session = websocketConnection.getActiveHttpSession();
        synchronized( session )
        {
            // Only reading the attribute needs the lock; the cache itself is a concurrent map.
            cache = (SearchCache)session.getAttribute( "searchCache" );
        }
        if( cache == null )
        {
            return;
        }
        String pollingID = websocketConnection.getPollingID();
        CachedSearch cachedSearch = cache.get( pollingID );
        if( cachedSearch != null )
        {
            PersistenceFactory persistenceFactory = ServerPluginManager.getInstance()
                                                                       .getSingleInstance( PersistenceFactory.class );
            try
            {
                // The entry is resent only while the comparison id and both documents' names and
                // sizes still match; otherwise, or when loading the comparison fails, it is
                // dropped so it is not offered again.
                if( cachedSearch.matchesComparison( persistenceFactory.getPersistence( comparisonId ) ) )
                {
                    sendSearchResults( websocketConnection, cachedSearch.searchResult.getQuery(),
                                       cachedSearch.searchResult.getTotalCount(), cachedSearch.searchResult.getHits(),
                                       cachedSearch.searchResult.getSelectedHit(),
                                       cachedSearch.searchResult.getSearchID(), cachedSearch.scrollBarData,
                                       cachedSearch.searchResult.isShowSearchControl() );
                }
                else
                {
                    cache.remove( pollingID );
                }
            }
            catch( AccessDeniedException | IOException e )
            {
                PDFCWebGuiServerPlugin.LOGGER.error( e );
                cache.remove( pollingID );
            }
        }
    }

    /**
     * Update the value of 'showSearchControl' for last search for the websocket connection
     */
    public static void setSearchControlVisible( WebsocketConnection websocketConnection, boolean showSearchControl )
    {
        SearchCache cache;
        HttpSession session = websocketConnection.getActiveHttpSession();
        synchronized( session )
        {
            cache = (SearchCache)session.getAttribute( "searchCache" );
        }
        if( cache == null )
        {
            return;
        }
        String pollingID = websocketConnection.getPollingID();
        CachedSearch cachedSearch = cache.get( pollingID );
        if( cachedSearch != null )
        {
            cachedSearch.searchResult.setShowSearchControl( showSearchControl );
        }
    }

    /**
     * A hit's vertical span in scroll coordinates; executeSearch also builds instances with a null
     * chunk as binary-search keys.
     */
    private static class ChunkPosition implements Comparable<ChunkPosition>
    {

        private SearchResultChunk chunk;

        private int startPosition;

        private int endPosition;

        /**
         * @param chunk the corresponding {@link SearchResultChunk}
         * @param startPosition scroll position of the start of the chunk
         * @param endPosition scroll position of the end of the chunk
         */
        public ChunkPosition( SearchResultChunk chunk, int startPosition, int endPosition )
        {
            this.chunk = chunk;
            this.startPosition = startPosition;
            this.endPosition = endPosition;
        }

        /**
         * Order by scroll position
         */
        public int compareChunks( ChunkPosition o )
        {
            // Start position decides first, then end position; the chunk fields are consulted only
            // when both are equal.
            int diff = Integer.compare( startPosition, o.startPosition );
            if( diff != 0 )
            {
                return diff;
            }
            diff = Integer.compare( endPosition, o.endPosition );
            if( diff != 0 )
            {
                return diff;
            }

            // same positions, which means multiple chunks for one textinfo.
            // sort by column and index
            if( this.chunk.isFirst() != o.chunk.isFirst() )
            {
                return chunk.isFirst() ? -1 : 1;
            }
            diff = Integer.compare( this.chunk.getTextInfoStartIndex(), o.chunk.getTextInfoStartIndex() );
            if( diff != 0 )
            {
                return diff;
            }
            diff = Integer.compare( this.chunk.getChunkLength(), o.chunk.getChunkLength() );
            if( diff != 0 )
            {
                return diff;
            }
            return Integer.compare( this.chunk.getEndIndexInLastTextInfo(), o.chunk.getEndIndexInLastTextInfo() );
        }

        /**
         * Collections.sort and Collections.binarySearch in this class both use this ordering.
         */
        public int compareTo( ChunkPosition o )
        {
            return compareChunks( o );
        }

    }

    /**
     * Maps a polling id to the last search of that connection, one instance per HTTP session;
     * entries are written from the asynchronous search callback while restores read them.
     */
    private static class SearchCache extends ConcurrentHashMap<String, CachedSearch>
    {

    }

    /**
     * A search result together with the comparison id and the names and sizes of both documents at
     * search time, so a later restore can tell whether the documents were replaced.
     */
    private static class CachedSearch
    {

        private SearchTextResult searchResult;

        private ScrollBarData scrollBarData;

        private String firstDocumentName;

        private long firstDocumentSize;

        private String secondDocumentName;

        private long secondDocumentSize;

        private GUID comparisonId;

        public CachedSearch( ComparePersistence persistence, SearchTextResult searchResult, ScrollBarData scrollBarData )
                                                                                                                          throws IOException
        {
            this.comparisonId = persistence.getGUID();
            this.searchResult = searchResult;
            this.scrollBarData = scrollBarData;
            PdfSource firstDoc = persistence.getDocument( true );
            this.firstDocumentName = firstDoc.getName();
            this.firstDocumentSize = firstDoc.getSize();
            PdfSource secondDoc = persistence.getDocument( false );
            this.secondDocumentName = secondDoc.getName();
            this.secondDocumentSize = secondDoc.getSize();
        }

        /**
         * @param persistence
         * @return true if the specified comparison matches the documents this search was created for
         */
        public boolean matchesComparison( ComparePersistence persistence )
        {
            // A different id rejects at once; a RuntimeException while reading either document is
            // treated as a mismatch as well.
            if( !this.comparisonId.equals( persistence.getGUID() ) )
            {
                return false;
            }
            try
            {
                PdfSource firstDoc = persistence.getDocument( true );
                if( firstDoc.getSize() != this.firstDocumentSize || !firstDoc.getName().equals( this.firstDocumentName ) )
                {
                    return false;
                }
            }
            catch( RuntimeException e )
            {
                // ignore
                return false;
            }
            try
            {
                PdfSource secondDoc = persistence.getDocument( false );
                if( secondDoc.getSize() != this.secondDocumentSize
                    || !secondDoc.getName().equals( this.secondDocumentName ) )
                {
                    return false;
                }
            }
            catch( RuntimeException e )
            {
                // ignore
                return false;
            }
            return true;
        }
    }

    /**
     * Turns a chunk's run of merged-word indices into TextInfoReferences, one per stretch of words
     * inside the same text info. When the indices run past the end of a page, it continues on the
     * following pages of the same column.
     */
    private class SearchResultReader
    {
        /**
         * current page
         */
        private int pageIndex = -1;

        /**
         * is in first column
         */
        private boolean first = true;

        /**
         * index of the next word to read
         */
        private int textInfoStartIndex;

        /**
         * offset of the current page within the word indices
         */
        private int textInfoBase;

        /**
         * number of words left to read
         */
        private int chunkLength = 0;

        /**
         * current text infos
         */
        private List<TextInfo> textInfos = null;

        private ResultModel model;

        private List<WordMapping> mergedWords;

        private int endIndexInLastTextInfo;

        public SearchResultReader( ResultModel model )
        {
            this.model = model;
        }

        public void startChunk( SearchResultChunk chunk )
        {
            // Loads the page only when page or column changes. The word indices refer to the list
            // returned by mergedWords, so textInfos is replaced by that list together with the
            // filled mergedWords.
            if( chunk.getPageIndex() != pageIndex || chunk.isFirst() != first || textInfos == null )
            {
                first = chunk.isFirst();
                pageIndex = chunk.getPageIndex();
                textInfos = TextSelectionUtil.getTextInfos( model.getPage( pageIndex, first ) );
                mergedWords = new ArrayList<>();
                textInfos = LoadPageTextSelectionResponse.mergedWords( textInfos, mergedWords );
            }

            endIndexInLastTextInfo = chunk.getEndIndexInLastTextInfo();

            // store the start index into the current textinfos
            this.textInfoStartIndex = chunk.getTextInfoStartIndex();
            // The chunk's start index is relative to its own page; if nextWord advanced pageIndex
            // for an earlier chunk, the page check above reloads the chunk's page.
            this.textInfoBase = 0;

            this.chunkLength = chunk.getChunkLength();
        }

        /**
         * Each reference spans from a start character to the end of its text info, except the
         * last, which ends at its word's offset plus endIndexInLastTextInfo. Example: three words,
         * two in text info A starting at character 4 and one in B at offset 0 with end index 5,
         * give references (A, 4, length of A) and (B, 0, 5).
         */
        public void collectReferences( int chunkIdx, List<TextInfoReference> references )
        {
            WordMapping word = nextWord();
            if( word == null )
            {
                // A chunk that yields no word at all is logged and contributes no reference.
                PDFCWebGuiServerPlugin.LOGGER.error( "Cannot resolve text search result: page=" + pageIndex + ","
                    + first + " index=" + textInfoStartIndex + " length=" + chunkLength );
                return;
            }
            TextInfo textInfo = textInfos.get( word.getIndex() );
            int startIndex = word.getCharOffset();
            for( ;; )
            {
                WordMapping nextWord = nextWord();
                if( nextWord == null )
                {
                    break;
                }
                TextInfo nextTextInfo = textInfos.get( nextWord.getIndex() );
                // Compares by identity: words merged into one text info map to the same object in
                // textInfos.
                if( nextTextInfo != textInfo )
                {
                    references.add( new TextInfoReference( chunkIdx, textInfo.getPageIndex(), first, word.getIndex(),
                                                           startIndex, textInfo.getCharWidth().length ) );
                    // Every text info after the first in a chunk starts at its first character.
                    startIndex = 0;
                    textInfo = nextTextInfo;
                }
                word = nextWord;
            }
            references.add( new TextInfoReference( chunkIdx, textInfo.getPageIndex(), first, word.getIndex(),
                                                   startIndex, word.getCharOffset() + endIndexInLastTextInfo ) );
        }

        /**
         * Returns null once the chunk length is used up or no page is available. When the relative
         * index passes the page's words, it moves to the next page and makes the current absolute
         * index that page's base. Example: a page with 10 words and a chunk starting at 8 with
         * length 4 yields words 8 and 9, then words 0 and 1 of the next page.
         */
        private WordMapping nextWord()
        {
            if( textInfos == null )
            {
                return null;
            }
            if( chunkLength == 0 )
            {
                return null;
            }
            while( mergedWords.size() <= textInfoStartIndex - textInfoBase )
            {
                textInfoBase = textInfoStartIndex;
                pageIndex++;
                ResultPage page = model.getPage( pageIndex, first );
                if( page == null )
                {
                    // Clearing textInfos makes every later call return null until startChunk loads
                    // a page again.
                    textInfos = null;
                    return null;
                }
                textInfos = TextSelectionUtil.getTextInfos( page );
                if( textInfos == null )
                {
                    return null;
                }
                mergedWords = new ArrayList<>();
                textInfos = LoadPageTextSelectionResponse.mergedWords( textInfos, mergedWords );

            }
            WordMapping word = mergedWords.get( textInfoStartIndex - textInfoBase );
            textInfoStartIndex++;
            chunkLength--;
            return word;
        }
    }
}
