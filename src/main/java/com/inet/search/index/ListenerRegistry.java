package com.inet.search.index;

import com.inet.persistence.SearchIndexPersistence;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;

/**
 * Receives the changes of the data cache of an {@link IndexSearchEngine}, applies them to the tag indexes and then
 * lets the registered {@link SearchResultListener}s check whether their result may have changed.
 *
 * @param <ID> the id type
 */
class ListenerRegistry<ID> implements SearchDataCacheChangeListener<ID>
{

    private final Map<SearchTag, TagIndex<ID>> tagIndexes;

    private final IndexLock lock;

    private final SearchIndexPersistence<ID> persistence;

    private final List<SearchResultListener<ID>> listeners = new CopyOnWriteArrayList<>();

    /**
     * Create a registry.
     *
     * @param tagIndexes the tag indexes of the engine, the live map
     * @param lock the lock of the engine
     * @param persistence the persistence of the engine
     */
    ListenerRegistry( @Nonnull Map<SearchTag, TagIndex<ID>> tagIndexes, @Nonnull IndexLock lock,
                      @Nonnull SearchIndexPersistence<ID> persistence )
    {
        this.tagIndexes = tagIndexes;
        this.lock = lock;
        this.persistence = persistence;
    }

    /**
     * Register a listener.
     *
     * @param listener the listener
     */
    void addListener( @Nonnull SearchResultListener<ID> listener )
    {
        listeners.add( listener );
    }

    /**
     * Remove a listener.
     *
     * @param listener the listener
     */
    void removeListener( @Nonnull SearchResultListener<ID> listener )
    {
        listeners.remove( listener );
    }

    /**
     * Get the registered listeners.
     *
     * @return the listeners, a snapshot that can be iterated while listeners are added or removed
     */
    @Nonnull
    List<SearchResultListener<ID>> getListeners()
    {
        return listeners;
    }

    /**
     * Let every listener check if it was marked as possibly changed.
     */
    void fireChanges()
    {
        for( SearchResultListener<ID> listener : listeners )
        {
            try
            {
                listener.check();
            }
            catch( Throwable e )
            {
                IndexSearchEngine.LOGGER.error( e );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void entryAdded( ID id, Map<String, Object> metaData )
    {
        if( metaData == null )
        {
            return;
        }
        lock.lockIndexUpdate();
        try
        {
            for( TagIndex<ID> tagIndex : tagIndexes.values() )
            {
                String key = tagIndex.getTag();
                if( isIndexed( tagIndex ) && metaData.containsKey( key ) )
                {
                    try
                    {
                        tagIndex.indexValue( id, metaData.get( key ) );
                    }
                    catch( Throwable e )
                    {
                        IndexSearchEngine.LOGGER.error( e );
                    }
                }
            }
        }
        finally
        {
            lock.unlockIndexUpdate();
        }
        changesDone();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void entryRemoved( ID id, Map<String, Object> metaData )
    {
        if( metaData == null )
        {
            return;
        }
        lock.lockIndexUpdate();
        try
        {
            for( TagIndex<ID> tagIndex : tagIndexes.values() )
            {
                String key = tagIndex.getTag();
                if( isIndexed( tagIndex ) && metaData.containsKey( key ) )
                {
                    try
                    {
                        tagIndex.removeValue( id, metaData.get( key ) );
                    }
                    catch( Throwable e )
                    {
                        IndexSearchEngine.LOGGER.error( e );
                    }
                }
            }
        }
        finally
        {
            lock.unlockIndexUpdate();
        }
        changesDone();
    }

    /**
     * A value that exists only in the new data is added, one that exists only in the old data is removed, and one
     * in both is replaced.
     */
    @Override
    public void entryChanged( ID id, Map<String, Object> oldMetaData, Map<String, Object> newMetaData )
    {
        if( oldMetaData == null )
        {
            entryAdded( id, newMetaData );
            return;
        }
        if( newMetaData == null )
        {
            entryRemoved( id, oldMetaData );
            return;
        }
        lock.lockIndexUpdate();
        try
        {
            for( TagIndex<ID> tagIndex : tagIndexes.values() )
            {
                if( !isIndexed( tagIndex ) )
                {
                    continue;
                }
                String key = tagIndex.getTag();
                boolean inOld = oldMetaData.containsKey( key );
                boolean inNew = newMetaData.containsKey( key );
                try
                {
                    if( inOld && inNew )
                    {
                        tagIndex.replaceValue( id, oldMetaData.get( key ), newMetaData.get( key ) );
                    }
                    else if( inNew )
                    {
                        tagIndex.indexValue( id, newMetaData.get( key ) );
                    }
                    else if( inOld )
                    {
                        tagIndex.removeValue( id, oldMetaData.get( key ) );
                    }
                }
                catch( Throwable e )
                {
                    IndexSearchEngine.LOGGER.error( e );
                }
            }
        }
        finally
        {
            lock.unlockIndexUpdate();
        }
        changesDone();
    }

    /**
     * Api tags have no values of their own.
     *
     * @param tagIndex the tag index
     * @return true if the values of the tag are stored in the tag index
     */
    private static boolean isIndexed( TagIndex<?> tagIndex )
    {
        return tagIndex.getDataType() != SearchDataType.Api;
    }

    /**
     * Tell the persistence that a change is complete and inform the listeners.
     */
    private void changesDone()
    {
        persistence.changesCompleted();
        fireChanges();
    }
}
