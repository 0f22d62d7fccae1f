/*
 * Presents the repository index as a maintenance cache entry. Titles come from the i18n bundle,
 * and the details, polling and progress come from the RepositoryCacheAction it wraps. It reads
 * only the action's cached fields, so its figures reflect the action's last updateAction.
 */
package com.inet.report.repository.cache;

import com.inet.classloader.I18nMessages;
import com.inet.maintenance.api.cache.MaintenanceCacheAction;
import com.inet.maintenance.api.cache.MaintenanceCacheExtension;

/**
 * Maintenance cache extension for the repository index.
 */
public class RepositoryCacheExtension implements MaintenanceCacheExtension
{
    /**The i18n translator*/
    public static I18nMessages messages =
        new I18nMessages( "com.inet.report.repository.i18n.LanguageResources", RepositoryCacheExtension.class );

    /**
     * Supplied by the caller; this class never refreshes it.
     */
    private RepositoryCacheAction cacheAction;

    /**
     * Creates a new instance of the extension for the given action
     * @param cacheAction the action reloading the repository cache
     */
    public RepositoryCacheExtension( RepositoryCacheAction cacheAction )
    {
        this.cacheAction = cacheAction;
    }

    /**
     * {@inheritDoc}
     */
    public MaintenanceCacheAction getCacheAction()
    {
        return cacheAction;
    }

    /**
     * {@inheritDoc}
     */
    public String getTitle()
    {
        return messages.getMsg( "repositoryCache.title" );
    }

    public String getDescription()
    {
        return messages.getMsg( "repositoryCache.description" );
    }

    /**
     * {@inheritDoc}
     */
    public String getDetailsMessage()
    {
        int indexCount = cacheAction.getIndexCount();

        // -1 covers both a count not read yet and a negative count from the indexer.
        if( indexCount == -1 )
        {
            return messages.getMsg( "repositoryCache.detailsmessage.unknown" );
        }

        return messages.getMsg( "repositoryCache.detailsmessage", indexCount );
    }

    /**
     * {@inheritDoc}
     */
    public String getDetailsLink()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public boolean getNeedsPolling()
    {
        // Polling is requested only while the last update saw a reindex running.
        return cacheAction.isReindexRunning();
    }

    /**
     * {@inheritDoc}
     */
    public int getProgress()
    {
        // 0 while a reindex runs and -1 otherwise; no finer progress is reported.
        return cacheAction.isReindexRunning() ? 0 : -1;
    }
}
