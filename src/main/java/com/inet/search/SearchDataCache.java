/*
 * Declares a cache mapping each id to a map of named values, iterable over its ids, with methods
 * for registering and removing change listeners typed by the same id.
 */
package com.inet.search;

import com.inet.annotations.InternalApi;

import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;

@InternalApi
public interface SearchDataCache<ID> extends Iterable<ID>
{
    /**
     * Returns null if no entry exists for the id.
     */
    @Nullable
    public Map<String, Object> getCacheEntry( ID id );

    public Iterator<ID> iterator();

    public void addChangeListener( SearchDataCacheChangeListener<ID> listener );

    public void removeChangeListener( SearchDataCacheChangeListener<ID> listener );

}
