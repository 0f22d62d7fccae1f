package com.inet.shared.statistics.api;

import java.util.Map;

/**
 * A view of statistics data, e.g. a chart or a table, that a {@link StatisticsEntry} lists by its extension name.
 * Implementations are registered at the ServerPluginManager.
 *
 * @param <T> the type of the data
 */
public interface DataContainer<T> {

    /**
     * Returns the unique name of this container.
     *
     * @return the name
     */
    String getExtensionName();

    /**
     * Returns the title of this container.
     *
     * @return the title
     */
    String getTitle();

    /**
     * Returns the data for the given filter values.
     *
     * @param filter the values of the filters of the entry by their keys, can be null
     * @return the data
     */
    T getData( Map<String, String> filter );
}
