package com.inet.maintenance.api.backup;

/**
 * The status of the running backup or restore, handed to each backup task.
 */
public class BackupRunningStatus {
}
