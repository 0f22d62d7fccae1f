package com.inet.report.repository;

/**
 * 
 * Indexes folder contents.
 *
 */
public interface RepositoryIndexer
{
    /**
     * Removes all indexes and reindexes the complete repository.
     */
    public void reIndex();

    /**
     * gets the number of indizes
     * 
     * @return the number of indizes
     */
    public int getIndexCount();

    /**
     * Returns whether a reindex is running.
     * 
     * @return true if a reindex is running
     */
    public boolean isReindexRunning();

    /**
     * Returns whether this indexer is currently running.
     * 
     * @return true for active. Otherwise false.
     */
    public boolean isRunning();

    /**
     * starts the index process.
     */
    public void startIndex();

    /**
     * stops the currently running index.
     */
    public void stopIndex();
}
