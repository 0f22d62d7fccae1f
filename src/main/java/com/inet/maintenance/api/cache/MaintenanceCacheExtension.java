package com.inet.maintenance.api.cache;

/**
 * A cache that is shown in the maintenance center with its details and its action. Implementations are registered at
 * the ServerPluginManager.
 */
public interface MaintenanceCacheExtension {

    /**
     * Returns the action that works on this cache.
     *
     * @return the action
     */
    MaintenanceCacheAction getCacheAction();

    /**
     * Returns the title of this cache.
     *
     * @return the title
     */
    String getTitle();

    /**
     * Returns the description of this cache.
     *
     * @return the description
     */
    String getDescription();

    /**
     * Returns the current details of this cache, e.g. the count of entries and the memory use.
     *
     * @return the details
     */
    String getDetailsMessage();

    /**
     * Returns a link to a page with more details of this cache.
     *
     * @return the link, or null if there is none
     */
    String getDetailsLink();

    /**
     * Returns whether the client should poll the details again, e.g. while the action runs in the background.
     *
     * @return true, if the client should poll
     */
    boolean getNeedsPolling();

    /**
     * Returns the progress of a running action in percent.
     *
     * @return the progress, or -1 if there is none
     */
    int getProgress();
}
