package com.inet.search.index;

import com.inet.search.SearchDataCacheChangeListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Records the changes of a data cache while the index is built, so they can be applied in the same order after the
 * indexing.
 *
 * @param <ID> the id type
 */
class ChangeCollector<ID> implements SearchDataCacheChangeListener<ID>
{

    private final List<Consumer<SearchDataCacheChangeListener<ID>>> changes = new ArrayList<>();

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void entryAdded( ID id, Map<String, Object> metaData )
    {
        changes.add( listener -> listener.entryAdded( id, metaData ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void entryRemoved( ID id, Map<String, Object> metaData )
    {
        changes.add( listener -> listener.entryRemoved( id, metaData ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void entryChanged( ID id, Map<String, Object> oldMetaData, Map<String, Object> newMetaData )
    {
        changes.add( listener -> listener.entryChanged( id, oldMetaData, newMetaData ) );
    }

    /**
     * Send all recorded changes in their order to the target and forget them.
     *
     * @param target the listener that receives the changes
     */
    void replayTo( SearchDataCacheChangeListener<ID> target )
    {
        List<Consumer<SearchDataCacheChangeListener<ID>>> recorded;
        synchronized( this )
        {
            recorded = new ArrayList<>( changes );
            changes.clear();
        }
        for( Consumer<SearchDataCacheChangeListener<ID>> change : recorded )
        {
            change.accept( target );
        }
    }
}
