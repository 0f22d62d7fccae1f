package com.inet.report.taskplanner.migration;

import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.setupwizard.api.SetupLogger;

import java.io.OutputStream;
import java.util.prefs.Preferences;

import javax.annotation.Nonnull;

/**
 * Creates backups of {@link Preferences}.
 */
public class PreferencesBackup {

    /**
     * Backs up the preferences and stores the backup in the persistence.
     * @param preferences not null
     */
    public static void backupPreferences(@Nonnull Preferences preferences) {
        // Every call writes to the same fixed persistence entry.
        PersistenceEntry entry = Persistence.getInstance().resolve("backup/Scheduler Migration Backup.xml");
        try (OutputStream out = entry.getOutputStream()) {
            preferences.exportSubtree(out);
        } catch (Exception e) {
            // Failures are only logged, so the caller continues without a backup.
            SetupLogger.LOGGER.warn(String.format("[TaskPlanner] Could not create a backup of the old scheduler preferences data: %s", e.getMessage()));
        }
    }

}
