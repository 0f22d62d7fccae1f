/*
 * Receives notices about cache entries being added, removed or changed, each with the entry's
 * metadata map. A change carries both the old and the new map.
 */
package com.inet.search;

import com.inet.annotations.InternalApi;

import java.util.Map;

/**
 * SearchDataCacheChangeListener
 */
@InternalApi
public interface SearchDataCacheChangeListener<ID>
{

    public void entryAdded( ID id, Map<String, Object> metaData );

    public void entryRemoved( ID id, Map<String, Object> metaData );

    public void entryChanged( ID id, Map<String, Object> oldMetaData, Map<String, Object> newMetaData );

}
