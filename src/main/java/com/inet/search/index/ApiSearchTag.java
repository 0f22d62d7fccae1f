package com.inet.search.index;

import com.inet.annotations.InternalApi;
import com.inet.persistence.SearchIndexPersistence;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCondition;
import com.inet.search.tokenizers.SearchTokenizer;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A SearchTag that handles all index entries that are stored in another SearchTag. This means this SearchTag does not
 * store an own Index in the {@link SearchIndexPersistence}. This is useful when an API handles IDs that are all
 * stored in another {@link SearchTag}.
 *
 */
@InternalApi
public abstract class ApiSearchTag<ID> extends SearchTag
{

    /**
     * This index keeps no data of its own: searches and iteration are sent to the enclosing tag,
     * and writes or min/max queries throw.
     */
    class ApiSearchTagIndex extends TagIndex<ID> {

        protected ApiSearchTagIndex( SearchTag searchTag )
        {
            super( searchTag );
        }

        @Override
        protected boolean isNew()
        {
            // Reports itself as never new, so it is not treated as an index still to be built.
            return false;
        }

        @Override
        protected void addToken( Object token, Comparable id )
        {
            throw new UnsupportedOperationException();
        }

        @Override
        protected void removeToken( Object token, Comparable id )
        {
            throw new UnsupportedOperationException();
        }

        @Override
        protected void search( Object id, SearchCondition condition, SearchResultHolder<ID, ?> resultHolder,
                               String token )
        {
            ApiSearchTag.this.search( condition, resultHolder, token );
        }

        @Override
        protected void getAllIds( SearchResultHolder<ID, ?> map, SearchCondition condition )
        {
            ApiSearchTag.this.getAllIds( map, condition );
        }

        @Override
        protected Object getMinToken()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        protected Object getMaxToken()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        protected Iterator<Object> createIterator( boolean reverse, IteratorType provideAttribute,
                                                   Comparable lastIdToken, Predicate filter )
        {
            return ApiSearchTag.this.createIterator( reverse, provideAttribute, lastIdToken, filter );
        }

        @Override
        protected void finishIndexing()
        {
            // nothing to do here
        }

        @Override
        protected void handleTokenChangedListener( Object id, SearchCondition condition,
                                                   SearchResultListener listener, boolean added )
        {
            // nothing to do here
        }

        @Override
        protected void handleTokenChangedListener( @Nonnull Comparable<?> token,
                                                   @Nonnull SearchResultListener<ID> listener, boolean added )
        {
            // nothing to do here
        }

        @Override
        protected void handleTokenChangedListener( @Nonnull ListenerTokenMatcher matcher,
                                                   @Nonnull SearchResultListener<ID> listener, boolean add )
        {
            // nothing to do here
        }
    }

    /**
     * One index instance per tag, returned by createTagIndex on every call.
     */
    private final ApiSearchTagIndex tagIndex = new ApiSearchTagIndex( this );

    private final IndexSearchEngine<ID> indexEngine;

    private final SearchTag mainTag;

    /**
     * Create a new managed SearchTag.
     *
     * @see SearchTag#SearchTag(String, SearchDataType, boolean, SearchTokenizer, int, String, boolean)
     * @param tag the name of the Tag
     * @param tokenizer the {@link SearchTokenizer} used for this Tag
     * @param priority see {@link SearchTag#getPriority()} for further information.
     * @param displayName the display name for this tag.
     * @param indexEngine optional reference to the {@link IndexSearchEngine} where the tag is used. It is needed only
     *                    for tags without own Index. To get the Index for the main tag.
     * @param mainTag the SearchTag where all IDs of this ApiSearchTag are stored.
     */
    public ApiSearchTag( String tag, SearchTokenizer tokenizer, int priority, String displayName,
                        @Nullable IndexSearchEngine<ID> indexEngine, @Nullable SearchTag mainTag )
    {
        super( tag, SearchDataType.Api, true, tokenizer, priority, displayName, true );
        this.indexEngine = indexEngine;
        this.mainTag = mainTag;
    }

    /**
     * Implement to add all matching entries to the <code>resultHolder</code>.
     *
     * @param condition the SearchCondition that needs to be met
     * @param resultHolder matching entries
     * @param displayValue optional indicator for display value search (for values with view attributes)
     */
    protected abstract void search( SearchCondition condition, SearchResultHolder<ID, ?> resultHolder,
                                    String displayValue );

    /**
     * Is used from the {@link #search(SearchCondition, SearchResultHolder, String)} implementation to test if an ID is
     * in the main SearchTag defined in the constructor. This is using an iterator, so use it carefully if IDs are not
     * returned in correct order.
     *
     * @param id the ID to check
     * @return true if the ID is in the main SearchTag.
     */
    protected boolean isIdInMainTag( ID id )
    {
        // Walks the main tag's IDs one by one, so each call costs time proportional to the number
        // of IDs; this needs a non-null engine and main tag.
        Iterator<ID> iterator = indexEngine.createIdsIterator( mainTag, false );
        while( iterator.hasNext() )
        {
            if( Objects.equals( id, iterator.next() ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Is used from the {@link #search(SearchCondition, SearchResultHolder, String)} implementation to get all IDs of
     * the main SearchTag defined in the constructor.
     *
     * @param resultHolder result holder to fill
     * @param condition search condition to apply
     */
    protected void getAllIds( SearchResultHolder<ID, ?> resultHolder, SearchCondition condition )
    {
        // Without an engine or main tag nothing is added, so the result is empty.
        if( indexEngine != null && mainTag != null )
        {
            TagIndex<ID> mainTagIndex = indexEngine.getTagIndex( mainTag );
            mainTagIndex.getAllIds( resultHolder, condition );
        }
    }

    /**
     * An iterator on the main SearchTag defined in the constructor.
     *
     * @see TagIndex#createIterator(boolean, com.inet.search.index.TagIndex.IteratorType, Comparable,
     *      java.util.function.Predicate)
     * @param reverse the direction of the iterator
     * @param provideAttribute the iterator type
     * @param lastIdToken the start token
     * @param optionalFilter filter to add additional conditions
     * @return iterator on IDs
     */
    @Nonnull
    protected Iterator<Object> createIterator( boolean reverse, TagIndex.IteratorType provideAttribute,
                                               Comparable lastIdToken, Predicate<ID> optionalFilter )
    {
        if( indexEngine != null && mainTag != null )
        {
            return indexEngine.getTagIndex( mainTag ).createIterator( reverse, provideAttribute, lastIdToken,
                                                                      optionalFilter );
        }
        return Collections.emptyIterator();
    }

    /**
     * Return the TagIndex of this tag which delegates to the main Tag.
     *
     * @see SearchIndexPersistence#createTag(SearchTag)
     */
    @Override
    protected TagIndex createTagIndex( SearchIndexPersistence indexPersistence )
        throws IOException
    {
        return tagIndex;
    }
}
