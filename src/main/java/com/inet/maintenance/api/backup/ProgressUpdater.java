package com.inet.maintenance.api.backup;

/**
 * Receives the progress of a backup task or a restore.
 */
@FunctionalInterface
public interface ProgressUpdater {

    /**
     * Sets the progress of the task.
     *
     * @param progress the progress in percent, 0 to 100
     */
    void updateProgress( int progress );
}
