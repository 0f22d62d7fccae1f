package com.inet.search.index;

import com.inet.annotations.InternalApi;
import com.inet.cache.MemoryStoreMap;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.StringFunctions;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.command.PhraseSearchExpression;
import com.inet.search.command.SearchCondition;
import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizer;

import java.io.IOException;
import java.io.PrintStream;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base class of the index for a single {@link SearchTag}. The values of every id are split into tokens which are indexed and can be
 * searched with a {@link SearchCondition}.
 *
 * @param <ID> the id type
 */
@InternalApi
public abstract class TagIndex<ID>
{

    /**
     * Meta key for the version number.
     */
    protected static final String VERSION = "version";

    /**
     * Meta value for saving the {@link SearchDataType} of this index.
     */
    protected static final String DATATYPE = "datatype";

    protected static final String ID_DATATYPE = "iddatatype";

    public static enum IteratorType
    {
                                 /**
                                  * Provide only ids.
                                  */
                                 ID,
                                 /**
                                  * Provide only values.
                                  */
                                 VALUES,
                                 /**
                                  * A {@link Map.Entry} with values and ids.
                                  */
                                 ENTRY
    }

    /**
     * Cache of the map indexes for the map data of a tag.
     */
    private static final MemoryStoreMap<Map<? extends Object, String>, MapIndexImpl> mapIndexCache = new MemoryStoreMap<>(900, true);

    private CopyOnWriteArrayList<SearchResultListener<ID>> listeners;

    /**
     * The NULL value used for indexing.
     */
    public final static Comparable<?> NULL = "null.88487u7u6fodk4fcum69y";

    private final SearchTag searchTag;

    protected TagIndex( SearchTag searchTag )
    {
        this.searchTag = searchTag;
    }

    /**
     * Check if the index is new(old index is empty, no results can be in the index)
     *
     * @return true, if new
     */
    protected abstract boolean isNew();

    /**
     * Get the name of the index.
     *
     * @return the name(may reference the {@link SearchCondition#getLeftOperand() term})
     */
    protected String getTag()
    {
        return searchTag.getTag();
    }

    /**
     * Get the {@link SearchDataType type} of the values in this index.
     *
     * @return the type
     */
    @Nonnull
    protected SearchDataType getDataType()
    {
        return searchTag.getDataType();
    }

    protected Class<?> getDataClass()
    {
        switch( getDataType() )
        {
            case String:
            case ID:
            case StringMap:
                return String.class;
            case Integer:
            case IntegerMap:
                return Integer.class;
            case Long:
            case Date:
                return Long.class;
            case Double:
                return Double.class;
            default:
                throw new IllegalStateException( "Unknown data type: " + getDataType() );
        }
    }

    protected SearchTag getSearchTag()
    {
        return searchTag;
    }

    MapIndex getMapIndex()
    {
        // The cache key is the tag's map data itself, so tags sharing the same map data share one
        // MapIndexImpl built only once.
        Map<?, String> mapData = searchTag.getMapData();
        MapIndexImpl result = mapIndexCache.get( mapData );
        if( result == null )
        {
            // Double-checked lookup: the first get avoids the lock on a cache hit, the second
            // inside the lock stops two threads from building and storing the same map index
            // twice.
            synchronized( mapIndexCache )
            {
                result = mapIndexCache.get( mapData );
                if( result == null )
                {
                    SearchTokenizer tokenizer = TextSearchTokenizer.DEFAULT;
                    result = new MapIndexImpl( Object.class );
                    // index the tokens of every display value with its map key
                    for( Map.Entry<?, String> entry : mapData.entrySet() )
                    {
                        Comparable<?> mapKey = (Comparable<?>)entry.getKey();
                        for( String value : tokenizer.tokens( entry.getValue(), 3 ) )
                        {
                            // Empty tokens are skipped here, while indexValue passes them on to
                            // addToken unchanged.
                            if( value.length() > 0 )
                                result.add( mapKey, lowerCaseTruncated( value ) );
                        }
                    }
                    mapIndexCache.put( mapData, result );
                }
            }
        }
        return result;
    }

    /**
     * Adapt the token to the case sensitivity of the search.
     *
     * @param searchValue the value
     * @return the normalized token
     */
    @Nonnull
    private String normalizeToken( String searchValue )
    {
        switch( searchTag.getDataType() )
        {
            case ID:
                return searchValue;
            case StringMap:
                // Deliberate fall-through: a StringMap tag that also shows non-map values holds
                // free text, so its tokens are lower-cased like a plain String; otherwise map keys
                // keep their exact case.
                if( !searchTag.showAlsoNonMapValues() )
                    return searchValue;
            default:
                return lowerCaseTruncated( searchValue );
        }
    }

    @Nonnull
    private String lowerCaseTruncated( String searchValue )
    {
        // Tokens are capped at 100 characters before lower-casing, e.g. a 150 character word is
        // indexed by its first 100; search tokens go through the same cap so they still match.
        if( searchValue.length() > 100 )
        {
            searchValue = searchValue.substring( 0, 100 );
        }
        return searchValue.toLowerCase();
    }

    /**
     * Index a new value.
     *
     * @param id the id
     * @param value the value for the field in the id
     */
    void indexValue( ID id, @Nullable Object value )
    {
        try
        {
            switch( searchTag.getDataType() )
            {
                case String:
                case ID:
                case StringMap:
                    for( String token : searchTag.getTokenizer().tokens( value, 3 ) )
                    {
                        // Empty tokens are not normalized but are still added, so an id with an
                        // empty value stays findable by the empty token.
                        if( !StringFunctions.isEmpty( token ) )
                        {
                            token = normalizeToken( token );
                        }
                        addToken( id, token );
                    }
                    break;
                default:
                    if( value instanceof Collection )
                    {
                        for( Comparable<?> token : (Collection<Comparable<?>>)value )
                        {
                            addToken( id, token );
                        }
                    }
                    else
                    {
                        addToken( id, (Comparable<?>)value );
                    }
                    break;
            }
            notifyListeners();
        }
        catch( Throwable t )
        {
            // Any failure, including a ClassCastException from a value of the wrong type, is
            // rethrown with tag, type, id and value so the bad input can be identified.
            throw new IllegalArgumentException( "Invalid value for " + getTag() + ", index type: " + searchTag.getDataType() + ", id: " + id
                + ", value: " + value, t );
        }
    }

    void replaceValue( ID id, Object oldValue, Object newValue )
    {
        // Equal values need no index change and no listener notification.
        if( Objects.equals( oldValue, newValue ) )
        {
            return;
        }

        switch( searchTag.getDataType() )
        {
            case String:
            case ID:
            case StringMap:
                Set<String> oldTokens = searchTag.getTokenizer().tokens( oldValue, 3 );
                Set<String> newTokens = searchTag.getTokenizer().tokens( newValue, 3 );
                // Only the difference is applied: tokens present in both values stay untouched, so
                // e.g. "a b" to "b c" adds "c" and removes "a".
                for( String s : newTokens )
                {
                    // The membership check uses the raw tokens, before normalizing, so tokens that
                    // differ only in case are still treated as changed.
                    if( !oldTokens.contains( s ) )
                    {
                        if( !StringFunctions.isEmpty( s ) )
                        {
                            s = normalizeToken( s );
                        }
                        addToken( id, s );
                    }
                }
                for( String s : oldTokens )
                {
                    if( !newTokens.contains( s ) )
                    {
                        if( !StringFunctions.isEmpty( s ) )
                        {
                            s = normalizeToken( s );
                        }
                        removeToken( id, s );
                    }
                }
                break;

            default:

                // The collection branch assumes newValue is also a collection when oldValue is
                // one; the cast fails otherwise.
                if( oldValue instanceof Collection )
                {
                    Collection<Comparable<?>> oldValues = (Collection<Comparable<?>>)oldValue;
                    Collection<Comparable<?>> newValues = (Collection<Comparable<?>>)newValue;
                    for( Comparable<?> value : oldValues )
                    {
                        if( !newValues.contains( value ) )
                        {
                            removeToken( id, value );
                        }
                    }
                    for( Comparable<?> value : newValues )
                    {
                        if( !oldValues.contains( value ) )
                        {
                            addToken( id, value );
                        }
                    }
                }
                else
                {
                    // For a single value the old token is removed before the new one is added.
                    removeToken( id, (Comparable<?>)oldValue );
                    addToken( id, (Comparable<?>)newValue );
                }
                break;
        }
        // Listeners are only marked as possibly changed; no detail of the change is passed.
        notifyListeners();
    }

    /**
     * Add a single token.
     *
     * @param id the id
     * @param token the token
     */
    protected abstract void addToken( ID id, @Nonnull Comparable<?> token );

    protected abstract void removeToken( ID id, @Nonnull Comparable<?> token );

    /**
     * Search for one token in this tag. If the token cannot be converted for the {@link #getDataType() search datatype} nothing is found.
     *
     * @param token the token to search
     * @param condition the search condition, we need here the {@link SearchCondition#getOperator() operator}
     * @param result the result collector
     */
    protected void searchToken( @Nonnull Object token, SearchCondition condition, SearchResultHolder<ID, ?> result )
    {
        SearchCondition.SearchTermOperator operator = condition.getOperator();
        String orgValue;
        try
        {
            switch( operator )
            {
                case BETWEEN:
                case NOT_BETWEEN:
                {
                    orgValue = null;
                    Object[] values = (Object[])token;
                    // Both bounds are converted to the index type; a bound that cannot be
                    // converted ends the search with no result through the NumberFormatException
                    // handler.
                    token = new Object[]{convertForIndex( values[0] ), convertForIndex( values[1] )};
                    break;
                }
                case IN:
                {
                    orgValue = null;
                    // IN is rewritten as one Equals search per value, all collecting into the same
                    // result.
                    SearchCondition sub = new SearchCondition( condition, SearchCondition.SearchTermOperator.Equals );
                    for( Object val : (Collection<?>)token )
                    {
                        // repeat the Equals condition for every value
                        search( convertForIndex( val ), sub, result, orgValue );
                    }
                    return;
                }
                default:
                    orgValue = String.valueOf( token );
                    switch( getDataType() )
                    {
                        case StringMap:
                        case IntegerMap:
                            // A text expression on a map tag matches the display values, not the
                            // stored keys, so the search text is translated into map keys first.
                            if( condition.isFromTextExpression() )
                            {
                                if( operator == SearchCondition.SearchTermOperator.Equals )
                                {
                                    String searchValue = PhraseSearchExpression.normalize( orgValue );
                                    for( Map.Entry<? extends Comparable<?>, String> entry : searchTag.getMapData().entrySet() )
                                    {
                                        if( searchValue.equals( PhraseSearchExpression.normalize( entry.getValue() ) ) )
                                        {
                                            search( entry.getKey(), condition, result, orgValue );
                                        }
                                    }
                                    // Non-map values are stored as their raw text, so the original
                                    // search value is searched as well.
                                    if( getSearchTag().showAlsoNonMapValues() )
                                    {
                                        search( orgValue, condition, result, orgValue );
                                    }
                                    return;
                                }
                                else if( searchTag.useDispaynamesForComparisonSign()
                                    || operator == SearchCondition.SearchTermOperator.StartsWith
                                    || operator == SearchCondition.SearchTermOperator.Contains )
                                {
                                    // Matching keys are collected into a temporary holder first
                                    // and then each key is searched with Equals against this
                                    // index.
                                    SimpleResultHolder<ID> tempResult = new SimpleResultHolder<>();
                                    getMapIndex().collectMatches( token, condition, tempResult, getTag(), orgValue );
                                    tempResult.freeze();
                                    SearchCondition sub = new SearchCondition( condition, SearchCondition.SearchTermOperator.Equals );
                                    for( Comparable<?> key : (HashSet<Comparable<?>>)tempResult.snapshot )
                                    {
                                        // repeat the Equals condition for every matching map key
                                        search( key, sub, result, orgValue );
                                    }
                                    return;
                                }
                                else
                                {
                                    // Unlike the Equals branch above, only the first display value
                                    // that matches is used and the search stops there.
                                    String search = PhraseSearchExpression.normalize( orgValue );
                                    for( Map.Entry<? extends Comparable<?>, String> entry : searchTag.getMapData().entrySet() )
                                    {
                                        if( search.equals( PhraseSearchExpression.normalize( entry.getValue() ) ) )
                                        {
                                            search( entry.getKey(), condition, result, orgValue );
                                            return;
                                        }
                                    }
                                    return;
                                }
                            }
                    }
                    // Reached for all non-map types and for map conditions not coming from a text
                    // expression.
                    token = convertForIndex( token );
                    break;
            }
        }
        catch( NumberFormatException e )
        {
            // An unconvertible token, e.g. "abc" for an Integer tag, yields an empty result
            // instead of an error.
            if( condition.getLeftOperand() != null )
            {
                // log only if the condition has a left operand
                IndexSearchEngine.LOGGER.debug( e );
            }
            // just return no value for that condition
            return;
        }
        search( token, condition, result, orgValue );
    }

    protected abstract void search( Object token, SearchCondition condition, SearchResultHolder<ID, ?> result, String orgValue );

    Object convertForIndex( Object token ) throws NumberFormatException, IllegalStateException
    {
        return convertToken( token, getDataType() );
    }

    /**
     * Convert a string search token into the objects used for hash key in the index.<br>
     * This method does not change the case of the values, the calling instance must do that.
     *
     * @param token the token to search
     * @param type the index type
     * @return the object
     * @throws NumberFormatException if the token cannot be converted for the search datatype
     */
    public static Object convertToken( Object token, SearchDataType type ) throws NumberFormatException, IllegalStateException
    {
        if( token == null )
            return null;
        switch( type )
        {
            case String:
            case ID:
            case StringMap:
                return String.valueOf( token );
            case Integer:
            case IntegerMap:
                // Integers are returned as they are; anything else is parsed from its text, e.g.
                // "42" becomes 42 and "4.2" throws NumberFormatException.
                return token.getClass() == Integer.class ? token : Integer.valueOf( String.valueOf( token ) );
            case Long:
            case Date:
                return token.getClass() == Long.class ? token : Long.valueOf( String.valueOf( token ) );
            case Double:
                if( token.getClass() == Double.class )
                {
                    return token;
                }
                String str = token.toString();
                try
                {
                    // Double text is parsed with the number format of the current thread's client
                    // locale, so the decimal separator depends on the locale.
                    Number tempDouble = NumberFormat.getInstance( ClientLocale.getThreadLocale() ).parse( str );
                    // NumberFormat may return a Long for whole numbers, e.g. "3" gives 3L, which
                    // is widened to a Double so it matches indexed Double keys.
                    return tempDouble.getClass() == Double.class ? tempDouble : Double.valueOf( tempDouble.doubleValue() );
                }
                catch( ParseException e )
                {
                    throw new NumberFormatException( str );
                }
            // Api tokens are passed through without conversion.
            case Api:
                return token;
            default:
                throw new IllegalStateException( "Unknown data type: " + type );
        }
    }

    protected abstract void getAllIds( SearchResultHolder<ID, ?> result, SearchCondition condition );

    /**
     * Remove value.
     *
     * @param id the id
     * @param value the value for the field in the id
     */
    void removeValue( ID id, Object value )
    {
        switch( searchTag.getDataType() )
        {
            case String:
            case ID:
            case StringMap:
                for( String token : searchTag.getTokenizer().tokens( value, 3 ) )
                {
                    if( !StringFunctions.isEmpty( token ) )
                    {
                        token = normalizeToken( token );
                    }
                    removeToken( id, token );
                }
                break;
            default:
                if( value instanceof Collection )
                {
                    for( Comparable<?> token : (Collection<Comparable<?>>)value )
                    {
                        removeToken( id, token );
                    }
                }
                else
                {
                    // The raw Comparable cast mirrors indexValue so the same tokens are removed
                    // that were added.
                    removeToken( id, (Comparable)value );
                }
                break;
        }
        notifyListeners();
    }

    /**
     * Called when the indexing of values is finished.
     */
    protected abstract void finishIndexing();

    protected abstract Object getMinToken();

    protected abstract Object getMaxToken();

    /**
     * Create a new iterator in the given direction.
     *
     * @param reverse if true, the direction is from big to small value
     * @param iteratorType the {@link IteratorType} to check what type of value is needed for the iterator
     * @param start the start token for iteration, if this is null use all values
     * @param filter the filter for the ids
     * @return the iterator
     */
    @Nonnull
    protected abstract Iterator<Object> createIterator( boolean reverse, IteratorType iteratorType, Comparable<?> start, Predicate<ID> filter );

    /**
     * Add or remove a listener that is notified on changes of this index.
     *
     * @param add true for add a listener, false for remove listener
     * @param listener the listener
     */
    void updateListener( SearchResultListener<ID> listener, boolean add )
    {
        // Lazy creation and changes are guarded by this index; the copy-on-write list lets
        // notifyListeners iterate without locking.
        synchronized( this )
        {
            if( listeners == null )
            {
                listeners = new CopyOnWriteArrayList<>();
            }
            if( add )
            {
                listeners.add( listener );
            }
            else
            {
                listeners.remove( listener );
            }
        }
    }

    private void notifyListeners()
    {
        // Listeners may still be null when no listener was ever registered.
        if( listeners != null )
        {
            for( SearchResultListener<ID> listener : listeners )
            {
                listener.markPossibleChanged();
            }
        }
    }

    /**
     * Add/remove the given listener to the index.
     *
     * @param key The key value.
     * @param listener The listener callback to add or remove.
     * @param add true to add the listener, false to remove the listener.
     */
    protected abstract void handleTokenChangedListener( @Nonnull Comparable<?> key, @Nonnull SearchResultListener<ID> listener, boolean add );

    /**
     * Add/remove the given listener to the index.
     *
     * @param listenerMatcher the matcher to test the listener agent for every key/value
     * @param listener The listener callback to add or remove.
     * @param add true to add the listener, false to remove the listener.
     */
    protected abstract void handleTokenChangedListener( @Nonnull ListenerTokenMatcher listenerMatcher, @Nonnull SearchResultListener<ID> listener, boolean add );

    /**
     * Add/remove the given listener to the index for the given token and condition.
     *
     * @param token the token of the condition
     * @param condition the search condition with {@link SearchCondition#getOperator()}
     * @param listener The listener callback to add or remove.
     * @param add true to add the listener, false to remove the listener.
     */
    protected void handleTokenChangedListener( Object token, SearchCondition condition, @Nonnull SearchResultListener<ID> listener,
                                               boolean add )
    {
        // A null token is mapped to the NULL marker so listeners can be registered for missing
        // values.
        if( token == null )
        {
            token = NULL;
        }
        SearchCondition.SearchTermOperator operator = condition.getOperator();
        switch( operator )
        {
            case IN:
                SearchCondition sub = new SearchCondition( condition, SearchCondition.SearchTermOperator.Equals );
                // All per-value registrations of an IN condition are done under one lock.
                synchronized( this )
                {
                    for( Object val : (Collection<?>)token )
                    {
                        // repeat the Equals condition for every value
                        handleTokenChangedListener( val, sub, listener, add );
                    }
                }
                break;
            case Equals:
                switch( getDataType() )
                {
                    case StringMap:
                    case IntegerMap:
                        if( condition.isFromTextExpression() )
                        {
                            String searchValue = PhraseSearchExpression.normalize( String.valueOf( token ) );
                            for( Map.Entry<? extends Comparable<?>, String> entry : getSearchTag().getMapData().entrySet() )
                            {
                                if( searchValue.equals( PhraseSearchExpression.normalize( entry.getValue() ) ) )
                                {
                                    SearchCondition equal = new SearchCondition( getTag(), SearchCondition.SearchTermOperator.Equals, entry.getKey() );
                                    handleTokenChangedListener( entry.getKey(), equal, listener, add );
                                }
                            }
                            return;
                        }
                }
                // The NULL marker is kept as it is, since converting it for a numeric type would
                // fail.
                if( token != NULL )
                {
                    try
                    {
                        token = convertForIndex( token );
                    }
                    catch( NumberFormatException e )
                    {
                        // return here, because no token can be produced
                        return;
                    }
                }
                handleTokenChangedListener( (Comparable<?>)token, listener, add );
                break;
            case GT:
            case GE:
            case LT:
            case LE:
                switch( getDataType() )
                {
                    case StringMap:
                    case IntegerMap:
                        if( condition.isFromTextExpression() )
                        {
                            SimpleResultHolder<ID> tempResult = new SimpleResultHolder<>();
                            SearchCondition equal = new SearchCondition( condition, SearchCondition.SearchTermOperator.Equals );
                            // The first matching map key is used as the bound for the comparison.
                            getMapIndex().collectMatches( token, equal, tempResult, getTag(), null );
                            tempResult.freeze();
                            if( ((HashSet<?>)tempResult.snapshot).isEmpty() )
                            {
                                return;
                            }
                            token = ((HashSet<?>)tempResult.snapshot).iterator().next();
                        }
                }
                try
                {
                    token = convertForIndex( token );
                }
                catch( NumberFormatException e )
                {
                    // the type check below handles a token that cannot be converted
                }
                // After a failed conversion the token keeps its original type, so this check
                // rejects it.
                if( !getDataClass().isInstance( token ) )
                {
                    // return here, because no value will be found
                    return;
                }
            // Deliberate fall-through: comparison operators that pass the type check are
            // registered through the generic matcher below.
            default:
                // A date BETWEEN is registered as GE on its lower bound, so changes after the
                // upper bound also notify the listener.
                if( operator == SearchCondition.SearchTermOperator.BETWEEN && getDataType() == SearchDataType.Date )
                {
                    // for dates only the start of the range is observed
                    token = ((Object[])token)[0];
                    operator = SearchCondition.SearchTermOperator.GE;
                }
                handleTokenChangedListener( new ListenerTokenMatcher( token, operator ), listener, add );
                break;
        }

    }

    /**
     * Write content to console.
     *
     * @param target the target where to add the data to
     * @throws IOException if an exception is thrown
     */
    protected void dumpTo( PrintStream target ) throws IOException
    {
        target.println( "\t" + this );
    }

}
