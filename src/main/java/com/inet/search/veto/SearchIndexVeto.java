package com.inet.search.veto;

import com.inet.annotations.InternalApi;
import com.inet.plugin.veto.VetoSemaphore;
import com.inet.search.index.IndexSearchEngine;

import javax.annotation.Nonnull;

/**
 * Veto for a search index.<br>
 * The veto will be completed if the index is generated.
 */
@InternalApi
public class SearchIndexVeto {

    private VetoSemaphore vetoSemaphore;

    private String indexName;

    private IndexSearchEngine searchEngine;

    /**
     * Creates a new veto to be used for the creation of an index.
     *
     * @param indexName The name of the index.
     */
    public SearchIndexVeto( @Nonnull String indexName ) {
        this.indexName = indexName;
        vetoSemaphore = new VetoSemaphore( IndexSearchEngine.MSG )
        {

            @Override
            public String getStatusMessage() {
                // Read once into a local so a concurrent reset to null between the check and the
                // call cannot cause a null dereference.
                IndexSearchEngine searchEngine = SearchIndexVeto.this.searchEngine;
                if( searchEngine != null ) {
                    return IndexSearchEngine.MSG.getMsg( "executingInitOfIndex",
                                                         indexName,
                                                         Integer.valueOf( searchEngine.getRunningIndexCount() ) );
                }
                return super.getStatusMessage();
            }
        };
        vetoSemaphore.setStatusMessage( "waitingForInitOfIndex", indexName );
    }

    /**
     * @return The veto semaphore for the current index.
     */
    public VetoSemaphore getVetoSemaphore() {
        return vetoSemaphore;
    }

    /**
     * Sets the veto semantic for the creation of the index.
     */
    public void setStatusToStartingInitOfIndex( IndexSearchEngine searchEngine ) {
        // Ignored after the veto has finished or failed, since the semaphore is then null.
        if( vetoSemaphore != null ) {
            this.searchEngine = searchEngine;
        }
    }

    /**
     * Set the progress of the veto.
     *
     * @param processedEntries The processed entries.
     * @param totalEntryCount All entries to process.
     */
    public synchronized void setProgress( int processedEntries, int totalEntryCount ) {
        if( vetoSemaphore != null ) {
            int value = 0;
            if( totalEntryCount > 0 ) {
                // Integer percentage; the product overflows for processedEntries above about 21
                // million. Zero total reports 0 instead of dividing.
                value = processedEntries * 100 / totalEntryCount;
            }
            vetoSemaphore.setStatusPercentage( value );
        }
    }

    /**
     * Sets the veto semantic for a finished index.
     */
    public synchronized void setStatusToFinishedInitOfIndex() {
        if( vetoSemaphore != null ) {
            searchEngine = null;
            vetoSemaphore.setStatusPercentage( 100 );
            vetoSemaphore.setStatusMessage( "finishedInitOfIndex", indexName );
            // Completing releases the veto; the field is nulled afterwards so later status calls
            // do nothing.
            vetoSemaphore.complete( null );
            vetoSemaphore = null;
        }
    }

    /**
     * Sets the veto semantic for a failed index init.
     */
    public synchronized void setStatusToFailedInitOfIndex() {
        if( vetoSemaphore != null ) {
            vetoSemaphore.setStatusMessage( "failedInitOfIndex", indexName );
            // Completing releases the veto; the field is nulled afterwards so later calls become no-ops.
            vetoSemaphore.complete( null );
            vetoSemaphore = null;
        }
    }
}
