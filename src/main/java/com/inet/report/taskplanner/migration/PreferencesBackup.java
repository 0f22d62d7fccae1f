/*
 * Exports a whole preferences subtree as XML into the persistence entry "backup/Scheduler
 * Migration Backup.xml". Any failure, whether opening the stream, exporting or closing it, is only
 * logged as a warning, so the caller carries on without a backup.
 */
package com.inet.report.taskplanner.migration;

import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.setupwizard.api.SetupLogger;

import java.io.OutputStream;
import java.util.prefs.Preferences;

import javax.annotation.Nonnull;

/**
 * Creates a backup of the old scheduler preferences.
 */
public class PreferencesBackup
{
    /**
     * Creates the backup.
     *
     * @param preferencesNode The preferences to backup.
     */
    public static void backupPreferences(@Nonnull Preferences preferencesNode ) {
        PersistenceEntry backup = Persistence.getInstance().resolve( "backup/Scheduler Migration Backup.xml" );
        // Try-with-resources closes the stream even when the export fails. Each call uses the same
        // fixed entry path.
        try (OutputStream backupOutputStream = backup.getOutputStream()) {
            preferencesNode.exportSubtree( backupOutputStream );
        } catch (Exception e) {
            SetupLogger.LOGGER.warn( String.format("[TaskPlanner] Could not create a backup of the old scheduler preferences data: %s", e.getMessage()) );
        }
    }
}
