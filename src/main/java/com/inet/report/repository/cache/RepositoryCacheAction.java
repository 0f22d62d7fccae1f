/*
 * Maintenance action that reflects the repository indexer's state and starts a full reindex on
 * request. updateAction reads the indexer, caches whether a reindex is running and the last index
 * count, and sets the enabled state and the title; executeAction calls reIndex.
 * RepositoryCacheExtension reads the cached values, so they are only as current as the last
 * updateAction.
 */
package com.inet.report.repository.cache;

import com.inet.http.ClientMessageException;
import com.inet.maintenance.api.cache.MaintenanceCacheAction;
import com.inet.report.repository.RepositoryIndexer;
import com.inet.report.repository.RepositorySearchEngine;

/**
 * Maintenance action that starts a reindex of the repository.
 */
public class RepositoryCacheAction extends MaintenanceCacheAction
{

    /**
     * -1 means unknown. It is refreshed only while the indexer runs and no reindex is in progress.
     */
    private int indexCount = -1;

    private boolean reindexRunning = false;

    /**
     * Creates the action for reloading the repository cache.
     */
    public RepositoryCacheAction()
    {
        super( "reloadRepositoryCache" );
    }

    public void updateAction()
    {
        final RepositorySearchEngine repositorySearchEngine = RepositorySearchEngine.getInstance();

        // With no search engine or a stopped indexer, the action is disabled and both cached
        // values keep what an earlier call set.
        if( repositorySearchEngine != null && repositorySearchEngine.getIndexer().isRunning() )
        {
            RepositoryIndexer repositoryIndexer = repositorySearchEngine.getIndexer();
            reindexRunning = repositoryIndexer.isReindexRunning();
            setEnabled( !isReindexRunning() );

            if( isReindexRunning() )
            {
                setTitle( RepositoryCacheExtension.messages.getMsg( "repositoryCacheAction.title.running" ) );
            }
            else
            {
                setTitle( RepositoryCacheExtension.messages.getMsg( "repositoryCacheAction.title.enabled" ) );
                indexCount = repositoryIndexer.getIndexCount();

                // Any negative count is folded to -1, the single value RepositoryCacheExtension
                // treats as unknown.
                if( indexCount < 0 )
                {
                    indexCount = -1;
                }
            }
        }
        else
        {
            setEnabled( false );
            setTitle( RepositoryCacheExtension.messages.getMsg( "repositoryCacheAction.no.repository" ) );
        }
    }

    public String executeAction() throws ClientMessageException
    {
        final RepositorySearchEngine repositorySearchEngine = RepositorySearchEngine.getInstance();

        if( repositorySearchEngine != null )
        {
            // Only the presence of the search engine is checked before reIndex is called.
            repositorySearchEngine.getIndexer().reIndex();

            return RepositoryCacheExtension.messages.getMsg( "actionresult.indexerstarted" );
        }
        else
        {
            return RepositoryCacheExtension.messages.getMsg( "repositoryCacheAction.no.repository" );
        }
    }

    public int getIndexCount()
    {
        return indexCount;
    }

    public boolean isReindexRunning()
    {
        return reindexRunning;
    }
}
