package com.inet.report.taskplanner.migration;

import com.inet.persistence.Persistence;
import com.inet.setupwizard.api.SetupLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.annotation.Nonnull;

/**
 * Backs up the old scheduler preferences into the persistence folder.
 */
public class PreferencesBackup
{

    /**
     * Exports the preferences to "backup/Scheduler Migration Backup.xml" in the persistence folder.
     * 
     * @param prefs the preferences that should be backed up
     */
    public static void backupPreferences( @Nonnull Preferences prefs )
    {
        // The file lands at the same fixed path on every call, so a later backup overwrites the
        // earlier one.
        try (java.io.OutputStream fos = Persistence.getInstance().resolve( "backup/Scheduler Migration Backup.xml" ).getOutputStream())
        {
            // The whole subtree under the given node is written, not just its own keys.
            prefs.exportSubtree( fos );
        }
        catch ( IOException | BackingStoreException e )
        {
            // A failed backup is only logged and the migration still goes on.
            SetupLogger.LOGGER.warn( String.format( "[TaskPlanner] Could not create a backup of the old scheduler preferences data: %s", e.getMessage() ) );
        }
    }
}
