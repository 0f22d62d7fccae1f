package com.inet.maintenance.api.backup;

import com.inet.shared.utils.Version;

import java.net.URL;
import java.nio.file.Path;

import javax.annotation.Nonnull;

/**
 * A part of a backup that a plugin writes and restores. Implementations are registered at the ServerPluginManager.
 */
public interface BackupTask {

    /**
     * Returns the unique key of this task; it also tags the details of the task in the backup.
     *
     * @return the key
     */
    String getKey();

    /**
     * Returns the title of this task.
     *
     * @return the title
     */
    String getTitle();

    /**
     * Returns the description of this task.
     *
     * @return the description
     */
    String getDescription();

    /**
     * Returns the icon of this task.
     *
     * @return the URL of the icon
     */
    URL getIconURL();

    /**
     * Writes the data of this task into the backup.
     *
     * @param tempDirectory the directory for the files of this task
     * @param backupRunning the status of the running backup
     * @param contentInformation receives the details of the written data
     * @param progressUpdater receives the progress
     * @throws Throwable if the backup fails
     */
    void execute( Path tempDirectory, BackupRunningStatus backupRunning, BackupContentInformation contentInformation, ProgressUpdater progressUpdater ) throws Throwable;

    /**
     * Restores the data of this task from a backup.
     *
     * @param tempDirectory the directory with the files that this task has written
     * @param backupRunning the status of the running restore
     * @param progressUpdater receives the progress
     * @param backupVersion the version of the application that has written the backup
     * @throws Throwable if the restore fails
     */
    void restore( Path tempDirectory, BackupRunningStatus backupRunning, ProgressUpdater progressUpdater, @Nonnull Version backupVersion ) throws Throwable;

    /**
     * Returns whether a backup of the given version can be restored by this task.
     *
     * @param backupVersion the version of the application that has written the backup
     * @return true, if it can be restored
     */
    boolean isVersionSupportedForRestore( @Nonnull Version backupVersion );
}
