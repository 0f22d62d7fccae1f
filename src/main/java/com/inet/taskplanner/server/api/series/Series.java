package com.inet.taskplanner.server.api.series;

import java.util.Map;

/**
 * The entries of a series: the task runs its jobs once for each entry, with the placeholders "{key}" in the settings
 * replaced by the values of the entry.
 */
public interface Series extends Iterable<Map<String, String>>
{
    /**
     * Free the resources after the last entry.
     * @param wasCanceled true if the task was stopped before the end of the series
     */
    void cleanUp( boolean wasCanceled );
}
