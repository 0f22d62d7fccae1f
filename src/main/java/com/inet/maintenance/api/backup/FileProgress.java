package com.inet.maintenance.api.backup;

/**
 * Receives the progress while the files of a folder are written to a backup file.
 */
public interface FileProgress {

    /**
     * Called after each written file.
     *
     * @param progress the progress in percent, 0 to 100
     * @param filesProcessed the count of files written so far
     */
    void progressUpdate( int progress, int filesProcessed );
}
