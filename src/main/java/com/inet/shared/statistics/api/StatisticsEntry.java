package com.inet.shared.statistics.api;

import com.inet.shared.statistics.api.filter.Filter;

import java.util.List;

/**
 * An entry in the navigation of the statistics with its filters and the {@link DataContainer}s it shows. Implementations
 * are registered at the ServerPluginManager.
 */
public interface StatisticsEntry {

    /**
     * Returns the unique name of this entry.
     *
     * @return the name
     */
    String getExtensionName();

    /**
     * Returns the display name of this entry.
     *
     * @return the display name
     */
    String getName();

    /**
     * Returns the filters of this entry; their values are handed to the data containers.
     *
     * @return the filters
     */
    List<Filter> getFilters();

    /**
     * Returns the extension name of the parent entry.
     *
     * @return the parent, or null for a top entry
     */
    String getParentId();

    /**
     * Returns the extension names of the data containers that this entry shows, in their order.
     *
     * @return the names
     */
    List<String> getDataContainerIds();
}
