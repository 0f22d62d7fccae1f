/*
 * Keeps the change listeners of a search data cache in an array that is replaced, never edited.
 * Adding and removing are synchronized and each builds a fresh array. Subclasses read the current
 * array through getListeners without taking the lock.
 */
package com.inet.search;

import com.inet.annotations.InternalApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * SearchDataCache
 *
 * @param <ID> ID
 */
@InternalApi
public abstract class AbstractSearchDataCache<ID> implements SearchDataCache<ID>
{
    /**
     * Starts as an empty array, never null, so subclasses can loop over it without a check.
     */
    private SearchDataCacheChangeListener<ID>[] listeners = new SearchDataCacheChangeListener[0];

    @Override
    public synchronized void addChangeListener( @Nonnull SearchDataCacheChangeListener<ID> listener )
    {
        List<SearchDataCacheChangeListener<ID>> list = new ArrayList<>( Arrays.asList( listeners ) );
        list.add( listener );
        listeners = list.toArray( new SearchDataCacheChangeListener[list.size()] );
    }

    @Override
    public synchronized void removeChangeListener( SearchDataCacheChangeListener<ID> listener )
    {
        List<SearchDataCacheChangeListener<ID>> list = new ArrayList<>( Arrays.asList( listeners ) );
        // List.remove drops only the first equal entry, so a listener added twice must be removed
        // twice.
        list.remove( listener );
        listeners = list.toArray( new SearchDataCacheChangeListener[list.size()] );
    }

    protected SearchDataCacheChangeListener<ID>[] getListeners()
    {
        return listeners;
    }

}
