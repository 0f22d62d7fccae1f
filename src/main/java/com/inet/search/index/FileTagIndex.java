package com.inet.search.index;

import com.inet.cache.shutdown.ShutdownFinalizer;
import com.inet.cache.shutdown.ShutdownManager;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCondition;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The {@link TagIndex} of a tag. The tokens are held in memory in a sorted map from the token to the IDs which have
 * it. If the index has a directory, the map is saved to the file "tag.index" in the sub directory of the tag and loaded
 * again on the next start. Changes are saved a few seconds after they happen, on {@link #saveAllOutstanding()} and on
 * shutdown.
 *
 * @param <ID> the id type
 */
class FileTagIndex<ID> extends TagIndex<ID>
{

    /**
     * Version of the file format; a file of another version is not loaded, the tag is then indexed again.
     */
    private static final int FORMAT_VERSION = 1;

    private static final String FILENAME = "tag.index";

    /**
     * Delay in seconds between a change and the save of the index.
     */
    private static final int SAVE_DELAY = 10;

    /**
     * Indexes with changes that are not saved yet.
     */
    private static final Set<FileTagIndex<?>> OUTSTANDING = ConcurrentHashMap.newKeySet();

    private static final AtomicBoolean SAVE_SCHEDULED = new AtomicBoolean();

    private static ScheduledExecutorService saver;

    private final IndexSearchEngine<ID> engine;

    private volatile File directory;

    private final ConcurrentSkipListMap<Comparable<?>, Set<ID>> tokens =
        new ConcurrentSkipListMap<>( FileTagIndex::compareTokens );

    /**
     * IDs with a null value.
     */
    private final Set<ID> nullIds = ConcurrentHashMap.newKeySet();

    /**
     * ID to the number of tokens it has.
     */
    private final ConcurrentHashMap<ID, Integer> tokenCounts = new ConcurrentHashMap<>();

    private final ConcurrentHashMap<Comparable<?>, List<SearchResultListener<ID>>> tokenListeners =
        new ConcurrentHashMap<>();

    private final List<MatcherListener<ID>> matcherListeners = new CopyOnWriteArrayList<>();

    private volatile boolean isNew = true;

    /**
     * Create the index of a tag and load its saved tokens.
     *
     * @param engine the engine of the index
     * @param indexDir the directory of the engine or null to hold the index only in memory
     * @param searchTag the tag
     */
    FileTagIndex( @Nullable IndexSearchEngine<ID> engine, @Nullable File indexDir, @Nonnull SearchTag searchTag )
    {
        super( searchTag );
        this.engine = engine;
        this.directory = indexDir;
        if( indexDir != null )
        {
            load();
        }
    }

    /**
     * Save all indexes with unsaved changes.
     */
    static void saveAllOutstanding()
    {
        synchronized( OUTSTANDING )
        {
            for( FileTagIndex<?> index : new ArrayList<>( OUTSTANDING ) )
            {
                OUTSTANDING.remove( index );
                index.save();
            }
        }
    }

    /**
     * Set the directory of the engine, used after a reindex when the files of the copy are moved to the directory of
     * the original.
     *
     * @param indexDir the new directory
     */
    void setDirectory( @Nullable File indexDir )
    {
        directory = indexDir;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isNew()
    {
        return isNew;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void addToken( ID id, Comparable<?> token )
    {
        Comparable<?> key = toKey( token );
        boolean added;
        if( key == NULL )
        {
            added = nullIds.add( id );
        }
        else
        {
            added = tokens.computeIfAbsent( key, k -> ConcurrentHashMap.newKeySet() ).add( id );
            if( added )
            {
                tokenCounts.merge( id, 1, Integer::sum );
            }
        }
        if( added )
        {
            changed( key );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void removeToken( ID id, Comparable<?> token )
    {
        Comparable<?> key = toKey( token );
        boolean[] removed = new boolean[1];
        if( key == NULL )
        {
            removed[0] = nullIds.remove( id );
        }
        else
        {
            tokens.computeIfPresent( key, ( k, ids ) -> {
                removed[0] = ids.remove( id );
                return ids.isEmpty() ? null : ids;
            } );
            if( removed[0] )
            {
                tokenCounts.computeIfPresent( id, ( k, count ) -> count <= 1 ? null : count - 1 );
            }
        }
        if( removed[0] )
        {
            changed( key );
        }
    }

    /**
     * Convert a token into the key type of this index: the class of the data type, the {@link #NULL} value for null
     * and milliseconds for a date.
     *
     * @param token the token
     * @return the key
     */
    @Nonnull
    private Comparable<?> toKey( @Nullable Object token )
    {
        if( token == null || NULL.equals( token ) )
        {
            return NULL;
        }
        Class<?> type = getDataClass();
        if( type.isInstance( token ) )
        {
            return (Comparable<?>)token;
        }
        if( token instanceof Date )
        {
            token = Long.valueOf( ((Date)token).getTime() );
        }
        if( token instanceof Number )
        {
            Number number = (Number)token;
            if( type == Integer.class )
            {
                return Integer.valueOf( number.intValue() );
            }
            if( type == Long.class )
            {
                return Long.valueOf( number.longValue() );
            }
            if( type == Double.class )
            {
                return Double.valueOf( number.doubleValue() );
            }
        }
        if( type == String.class )
        {
            return String.valueOf( token );
        }
        try
        {
            return (Comparable<?>)convertForIndex( token );
        }
        catch( NumberFormatException e )
        {
            // keep the token as it is, it is ordered by its class
            return (Comparable<?>)token;
        }
    }

    /**
     * Order of the tokens: the natural order, tokens of different classes are ordered by the class name.
     *
     * @param a the first token
     * @param b the second token
     * @return the comparison
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private static int compareTokens( Object a, Object b )
    {
        if( a.getClass() == b.getClass() )
        {
            return ((Comparable)a).compareTo( b );
        }
        return a.getClass().getName().compareTo( b.getClass().getName() );
    }

    /**
     * Search the token with the operator of the condition. A start or contains search on a number is an equals
     * search.
     */
    @Override
    protected void search( Object token, SearchCondition condition, SearchResultHolder<ID, ?> result,
                           String orgValue )
    {
        SearchCondition matched = condition;
        if( condition.getLeftOperand() == null )
        {
            // a free search: the hits are recorded for this tag
            matched = new SearchCondition( getTag(), condition.getOperator(), token, condition.isFromTextExpression() );
        }
        switch( condition.getOperator() )
        {
            case StartsWith:
                if( token instanceof String )
                {
                    String prefix = (String)token;
                    for( Map.Entry<Comparable<?>, Set<ID>> entry : tokens.tailMap( prefix, true ).entrySet() )
                    {
                        Object key = entry.getKey();
                        if( !(key instanceof String) || !((String)key).startsWith( prefix ) )
                        {
                            break;
                        }
                        addIds( result, entry.getValue(), orgValue, matched );
                    }
                    break;
                }
                addIds( result, idsOf( token ), orgValue, matched );
                break;
            case Contains:
                if( token instanceof String )
                {
                    for( Map.Entry<Comparable<?>, Set<ID>> entry : tokens.entrySet() )
                    {
                        Object key = entry.getKey();
                        if( key instanceof String && ((String)key).contains( (String)token ) )
                        {
                            addIds( result, entry.getValue(), orgValue, matched );
                        }
                    }
                    break;
                }
                addIds( result, idsOf( token ), orgValue, matched );
                break;
            case GT:
                addRange( result, tokens.tailMap( toKey( token ), false ), orgValue, matched );
                break;
            case GE:
                addRange( result, tokens.tailMap( toKey( token ), true ), orgValue, matched );
                break;
            case LT:
                addRange( result, tokens.headMap( toKey( token ), false ), orgValue, matched );
                break;
            case LE:
                addRange( result, tokens.headMap( toKey( token ), true ), orgValue, matched );
                break;
            case Unequals:
                Set<ID> equal = idsOf( token );
                Set<ID> others = new HashSet<>( tokenCounts.keySet() );
                others.removeAll( equal );
                addIds( result, others, orgValue, matched );
                break;
            case BETWEEN:
            {
                Object[] bounds = (Object[])token;
                Comparable<?> min = toKey( bounds[0] );
                Comparable<?> max = toKey( bounds[1] );
                if( min != NULL && max != NULL && compareTokens( min, max ) <= 0 )
                {
                    addRange( result, tokens.subMap( min, true, max, true ), orgValue, matched );
                }
                break;
            }
            case NOT_BETWEEN:
            {
                Object[] bounds = (Object[])token;
                Comparable<?> min = toKey( bounds[0] );
                Comparable<?> max = toKey( bounds[1] );
                if( min != NULL && max != NULL )
                {
                    addRange( result, tokens.headMap( min, false ), orgValue, matched );
                    addRange( result, tokens.tailMap( max, false ), orgValue, matched );
                }
                break;
            }
            default:
                // Equals; IN is resolved into Equals searches by the caller
                addIds( result, idsOf( token ), orgValue, matched );
                break;
        }
    }

    /**
     * Get the IDs of a token.
     *
     * @param token the token, null for the IDs with a null value
     * @return the IDs, not a copy
     */
    @Nonnull
    private Set<ID> idsOf( @Nullable Object token )
    {
        Comparable<?> key = toKey( token );
        if( key == NULL )
        {
            return nullIds;
        }
        Set<ID> ids = tokens.get( key );
        return ids == null ? Collections.emptySet() : ids;
    }

    /**
     * Add the IDs of all tokens of the map to the result.
     *
     * @param result the result
     * @param range the tokens
     * @param orgValue the search value
     * @param matched the condition for the field of the hits
     */
    private void addRange( SearchResultHolder<ID, ?> result, NavigableMap<Comparable<?>, Set<ID>> range,
                           String orgValue, SearchCondition matched )
    {
        for( Set<ID> ids : range.values() )
        {
            addIds( result, ids, orgValue, matched );
        }
    }

    /**
     * Add IDs to the result.
     *
     * @param result the result
     * @param ids the IDs
     * @param orgValue the search value
     * @param matched the condition for the field of the hits
     */
    private void addIds( SearchResultHolder<ID, ?> result, Set<ID> ids, String orgValue, SearchCondition matched )
    {
        if( !ids.isEmpty() && result.getResultLimit() > 0 )
        {
            IdIterable<ID> iterable = ids::iterator;
            result.addEntries( iterable, true, orgValue, null, matched );
        }
    }

    /**
     * Add every ID which has a value in this tag.
     */
    @Override
    protected void getAllIds( SearchResultHolder<ID, ?> result, SearchCondition condition )
    {
        SearchCondition matched = condition.getLeftOperand() == null
                        ? new SearchCondition( getTag(), condition.getOperator(), "", condition.isFromTextExpression() )
                        : condition;
        addIds( result, tokenCounts.keySet(), null, matched );
    }

    /**
     * The index is complete; from now on it counts as not new and is saved.
     */
    @Override
    protected void finishIndexing()
    {
        isNew = false;
        markOutstanding();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object getMinToken()
    {
        Map.Entry<Comparable<?>, Set<ID>> entry = tokens.firstEntry();
        return entry == null ? null : entry.getKey();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object getMaxToken()
    {
        Map.Entry<Comparable<?>, Set<ID>> entry = tokens.lastEntry();
        return entry == null ? null : entry.getKey();
    }

    /**
     * Create an iterator over the tokens. The iterator reflects the index at the time of each step, changes do not
     * break it.
     *
     * @param forward true for ascending tokens, false for descending
     * @param iteratorType what the iterator returns: the IDs (each once), the tokens or the entries of token and IDs
     * @param start null for all tokens; a String for the String tokens starting with it; else the token where the
     *            iteration begins
     * @param filter only IDs which match the filter are returned, a token without a matching ID is skipped; null for
     *            all
     * @return the iterator
     */
    @Override
    protected Iterator<Object> createIterator( boolean forward, IteratorType iteratorType, Comparable<?> start,
                                               Predicate<ID> filter )
    {
        NavigableMap<Comparable<?>, Set<ID>> view;
        String prefix = null;
        if( start == null )
        {
            view = tokens;
        }
        else if( start instanceof String )
        {
            prefix = (String)start;
            view = tokens.tailMap( start, true );
        }
        else
        {
            Comparable<?> key = toKey( start );
            view = forward ? tokens.tailMap( key, true ) : tokens.headMap( key, true );
        }
        if( !forward )
        {
            view = view.descendingMap();
        }
        Iterator<Map.Entry<Comparable<?>, Set<ID>>> entries = view.entrySet().iterator();
        String startsWith = prefix;
        Predicate<ID> idFilter = filter == null ? id -> true : filter;
        return new Iterator<Object>()
        {
            private Object next;

            private Iterator<ID> ids;

            private final Set<ID> returnedIds = iteratorType == IteratorType.ID ? new HashSet<>() : null;

            @Override
            public boolean hasNext()
            {
                while( next == null )
                {
                    if( ids != null && ids.hasNext() )
                    {
                        ID id = ids.next();
                        if( idFilter.test( id ) && returnedIds.add( id ) )
                        {
                            next = id;
                        }
                        continue;
                    }
                    if( !entries.hasNext() )
                    {
                        return false;
                    }
                    Map.Entry<Comparable<?>, Set<ID>> entry = entries.next();
                    Comparable<?> key = entry.getKey();
                    if( startsWith != null && !(key instanceof String && ((String)key).startsWith( startsWith )) )
                    {
                        if( forward )
                        {
                            // the tokens with the prefix are consecutive
                            return false;
                        }
                        continue;
                    }
                    switch( iteratorType )
                    {
                        case ID:
                            ids = entry.getValue().iterator();
                            break;
                        case VALUES:
                            if( entry.getValue().stream().anyMatch( idFilter ) )
                            {
                                next = key;
                            }
                            break;
                        default:
                            Set<ID> matching = new HashSet<>();
                            for( ID id : entry.getValue() )
                            {
                                if( idFilter.test( id ) )
                                {
                                    matching.add( id );
                                }
                            }
                            if( !matching.isEmpty() )
                            {
                                next = new SimpleImmutableEntry<>( key, Collections.unmodifiableSet( matching ) );
                            }
                            break;
                    }
                }
                return true;
            }

            @Override
            public Object next()
            {
                if( !hasNext() )
                {
                    throw new NoSuchElementException();
                }
                Object result = next;
                next = null;
                return result;
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void handleTokenChangedListener( Comparable<?> key, SearchResultListener<ID> listener, boolean add )
    {
        Comparable<?> token = toKey( key );
        if( add )
        {
            tokenListeners.computeIfAbsent( token, k -> new CopyOnWriteArrayList<>() ).add( listener );
        }
        else
        {
            tokenListeners.computeIfPresent( token, ( k, list ) -> {
                list.remove( listener );
                return list.isEmpty() ? null : list;
            } );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void handleTokenChangedListener( ListenerTokenMatcher listenerMatcher, SearchResultListener<ID> listener,
                                               boolean add )
    {
        MatcherListener<ID> entry = new MatcherListener<>( listenerMatcher, listener );
        if( add )
        {
            matcherListeners.add( entry );
        }
        else
        {
            matcherListeners.remove( entry );
        }
    }

    /**
     * The IDs of a token have changed: mark the listeners of the token as possibly changed and remember to save.
     *
     * @param key the token
     */
    private void changed( Comparable<?> key )
    {
        List<SearchResultListener<ID>> listeners = tokenListeners.get( key );
        if( listeners != null )
        {
            for( SearchResultListener<ID> listener : listeners )
            {
                listener.markPossibleChanged();
            }
        }
        if( key != NULL )
        {
            for( MatcherListener<ID> entry : matcherListeners )
            {
                try
                {
                    if( entry.matcher.match( key ) )
                    {
                        entry.listener.markPossibleChanged();
                    }
                }
                catch( ClassCastException e )
                {
                    // the matcher compares with a value of another type, it can not match
                }
            }
        }
        if( !isNew )
        {
            markOutstanding();
        }
    }

    /**
     * Remember that this index must be saved and start the delayed save.
     */
    private void markOutstanding()
    {
        if( directory == null )
        {
            return;
        }
        OUTSTANDING.add( this );
        if( SAVE_SCHEDULED.compareAndSet( false, true ) )
        {
            getSaver().schedule( () -> {
                SAVE_SCHEDULED.set( false );
                saveAllOutstanding();
            }, SAVE_DELAY, TimeUnit.SECONDS );
        }
    }

    /**
     * Get the thread for the delayed saves; it is created on the first use and saves also on shutdown.
     *
     * @return the executor
     */
    private static synchronized ScheduledExecutorService getSaver()
    {
        if( saver == null )
        {
            saver = Executors.newSingleThreadScheduledExecutor( runnable -> {
                Thread thread = new Thread( runnable, "Search index saver" );
                thread.setDaemon( true );
                return thread;
            } );
            ShutdownManager.add( new ShutdownFinalizer()
            {
                @Override
                public void onShutdown()
                {
                    saveAllOutstanding();
                }
            } );
        }
        return saver;
    }

    /**
     * The file of this index.
     *
     * @param dir the directory of the engine
     * @return the file
     */
    private File getFile( File dir )
    {
        return new File( new File( dir, getTag() ), FILENAME );
    }

    /**
     * The class name of the IDs, stored to detect a changed ID type.
     *
     * @return the name
     */
    private String getIdTypeName()
    {
        return engine == null ? Object.class.getName() : engine.getIdType().getName();
    }

    /**
     * Load the saved tokens. A missing, older or unreadable file leaves the index empty and new, so the tag is indexed
     * again.
     */
    @SuppressWarnings( "unchecked" )
    private void load()
    {
        File file = getFile( directory );
        if( !file.isFile() )
        {
            return;
        }
        try( ObjectInputStream in = new ObjectInputStream( new BufferedInputStream( new FileInputStream( file ) ) ) )
        {
            Map<String, String> meta = (Map<String, String>)in.readObject();
            if( !String.valueOf( FORMAT_VERSION ).equals( meta.get( VERSION ) )
                || !getDataType().name().equals( meta.get( DATATYPE ) )
                || !getIdTypeName().equals( meta.get( ID_DATATYPE ) ) )
            {
                IndexSearchEngine.LOGGER.info( "Index of tag " + getTag() + " has another format and is created again" );
                return;
            }
            int count = in.readInt();
            for( int i = 0; i < count; i++ )
            {
                Comparable<?> key = (Comparable<?>)in.readObject();
                int idCount = in.readInt();
                for( int j = 0; j < idCount; j++ )
                {
                    addToken( (ID)in.readObject(), key );
                }
            }
            int nullCount = in.readInt();
            for( int j = 0; j < nullCount; j++ )
            {
                nullIds.add( (ID)in.readObject() );
            }
            isNew = false;
        }
        catch( Throwable e )
        {
            IndexSearchEngine.LOGGER.error( "Index of tag " + getTag() + " could not be loaded and is created again" );
            IndexSearchEngine.LOGGER.error( e );
            tokens.clear();
            tokenCounts.clear();
            nullIds.clear();
            isNew = true;
        }
    }

    /**
     * Write the tokens to the file. The file is written under a temporary name and then renamed, so a failed save
     * keeps the previous file.
     */
    private void save()
    {
        File dir = directory;
        if( dir == null )
        {
            return;
        }
        File file = getFile( dir );
        File temp = new File( file.getPath() + ".tmp" );
        try
        {
            Files.createDirectories( file.getParentFile().toPath() );
            try( ObjectOutputStream out = new ObjectOutputStream( new BufferedOutputStream( new FileOutputStream( temp ) ) ) )
            {
                Map<String, String> meta = new HashMap<>();
                meta.put( VERSION, String.valueOf( FORMAT_VERSION ) );
                meta.put( DATATYPE, getDataType().name() );
                meta.put( ID_DATATYPE, getIdTypeName() );
                out.writeObject( meta );
                List<Map.Entry<Comparable<?>, List<ID>>> entries = new ArrayList<>();
                for( Map.Entry<Comparable<?>, Set<ID>> entry : tokens.entrySet() )
                {
                    entries.add( new SimpleImmutableEntry<>( entry.getKey(), new ArrayList<>( entry.getValue() ) ) );
                }
                out.writeInt( entries.size() );
                for( Map.Entry<Comparable<?>, List<ID>> entry : entries )
                {
                    out.writeObject( entry.getKey() );
                    out.writeInt( entry.getValue().size() );
                    for( ID id : entry.getValue() )
                    {
                        out.writeObject( id );
                    }
                }
                List<ID> nulls = new ArrayList<>( nullIds );
                out.writeInt( nulls.size() );
                for( ID id : nulls )
                {
                    out.writeObject( id );
                }
            }
            Files.move( temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING );
        }
        catch( Throwable e )
        {
            IndexSearchEngine.LOGGER.error( "Index of tag " + getTag() + " could not be saved" );
            IndexSearchEngine.LOGGER.error( e );
            temp.delete();
        }
    }

    /**
     * A listener which is informed about changes of the tokens that match a matcher.
     *
     * @param <ID> the id type
     */
    private static class MatcherListener<ID>
    {
        private final ListenerTokenMatcher matcher;

        private final SearchResultListener<ID> listener;

        MatcherListener( ListenerTokenMatcher matcher, SearchResultListener<ID> listener )
        {
            this.matcher = matcher;
            this.listener = listener;
        }

        @Override
        public int hashCode()
        {
            return matcher.hashCode() * 31 + listener.hashCode();
        }

        @Override
        public boolean equals( Object obj )
        {
            if( !(obj instanceof MatcherListener) )
            {
                return false;
            }
            MatcherListener<?> other = (MatcherListener<?>)obj;
            return matcher.equals( other.matcher ) && listener == other.listener;
        }
    }
}
