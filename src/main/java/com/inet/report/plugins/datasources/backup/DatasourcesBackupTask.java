/*
 * Backs up and restores datasource configurations of three scopes, each kept in its own XML file
 * in the task directory: scope 1 in system.xml, scope 2 in user.xml and scope 7 in
 * application.xml. execute exports in the order 1, 2, 7 and restore imports in the reverse order
 * 7, 2, 1, reporting progress at 0, 33, 66 and 100 percent. The export skips writing a file for an
 * empty scope and the import skips a missing file, so both sides agree. Restores are accepted only
 * for backups from version 8.3 up to the running application's version.
 */
package com.inet.report.plugins.datasources.backup;

import com.inet.classloader.I18nMessages;
import com.inet.maintenance.api.backup.BackupContentInformation;
import com.inet.maintenance.api.backup.BackupRunningStatus;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.maintenance.api.backup.ProgressUpdater;
import com.inet.plugin.ApplicationDescription;
import com.inet.report.ReportException;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.shared.utils.Version;

import java.io.File;
import java.net.URL;
import java.nio.file.Path;

import javax.annotation.Nonnull;

/**
 * A {@link BackupTask} which backups the Datasources
 * 
 */
public class DatasourcesBackupTask implements BackupTask {

    /**
     * I18n for messages in Backup.
     */
    public final static I18nMessages MSG =
                                         new I18nMessages( "com.inet.report.plugins.datasources.backup.LanguageResources",
                                                           DatasourcesBackupTask.class );

    @Override
    public String getKey() {
        // This key also labels every task-detail line that exportConfigurations adds.
        return "report.datasources";
    }

    /**
     * @return Title
     */
    @Override
    public String getTitle() {
        return MSG.getMsg( "backup.task.datasources.title" );
    }

    /**
     * @return Description
     */
    @Override
    public String getDescription() {
        return MSG.getMsg( "backup.task.datasources.description" );
    }

    /**
     * @return Icon, 32 x 32
     */
    @Override
    public URL getIconURL() {
        // The absolute resource path loads the 32 x 32 icon from the datasources client images.
        return getClass().getResource( "/com/inet/report/plugins/datasources/client/images/datasources_32.png" );
    }

    /**
     * The Backup
     */
    @Override
    public void execute( Path taskDirectory, BackupRunningStatus runningStatus,
                         BackupContentInformation backupContentInformation, ProgressUpdater progressUpdater ) throws Throwable {

        progressUpdater.updateProgress( 0 );
        // Progress is reported before each scope, so the value trails the work done. 33 means the
        // first of the three scopes is finished.
        exportConfigurations( taskDirectory, "system.xml", 1,
                              backupContentInformation );
        // 33 % again
        progressUpdater.updateProgress( 33 );
        exportConfigurations( taskDirectory, "user.xml", 2,
                              backupContentInformation );

        // 33 % again
        progressUpdater.updateProgress( 66 );
        exportConfigurations( taskDirectory, "application.xml", 7,
                              backupContentInformation );

        // Finish
        progressUpdater.updateProgress( 100 );
    }

    /**
     * Reads all configurations of one scope and writes them to the named file. The count is always
     * recorded in the task details, even when it is zero and no file is written.
     */
    private void exportConfigurations( Path taskDirectory, String filename, int scope,
                                       BackupContentInformation backupContentInformation )
            throws ReportException {

        DataSourceConfiguration[] configurations = DataSourceConfigurationManager.getDataSourceConfigurations( scope );
        // An empty scope produces no file, and importConfigurations then skips that scope on
        // restore.
        if( configurations.length > 0 ) {
            File datasourcesFile = taskDirectory.resolve( filename ).toFile();
            DataSourceConfigurationManager.exportDataSourceConfigurations( configurations, datasourcesFile );
        }

        backupContentInformation.addTaskDetails( getKey(),
                                                 MSG.getMsg( "backup.task.datasources.taskdetail", //
                                                             Integer.valueOf( configurations.length ),
                                                             Integer.valueOf( scope ) ) );
    }

    @Override
    public void restore( Path taskDirectory, BackupRunningStatus runningStatus, ProgressUpdater progressUpdater,
                         @Nonnull Version backupVersion ) throws Throwable {
        progressUpdater.updateProgress( 0 );

        // Restore runs in the reverse order of execute: application scope first, then user, then
        // system.
        importConfigurations( taskDirectory, "application.xml", 7 );

        // 33 % again
        progressUpdater.updateProgress( 33 );
        importConfigurations( taskDirectory, "user.xml", 2 );

        // 33 % again
        progressUpdater.updateProgress( 66 );
        importConfigurations( taskDirectory, "system.xml", 1 );

        // Finish
        progressUpdater.updateProgress( 100 );
    }

    /**
     * A missing file is treated as nothing to restore for that scope, not as an error.
     */
    private void importConfigurations( Path taskDirectory, String filename, int scope ) throws Exception {
        File datasourcesFile = taskDirectory.resolve( filename ).toFile();
        if( datasourcesFile.exists() ) {
            try {
                DataSourceConfigurationManager.forceImportDataSourceConfigurations( scope, datasourcesFile );
            } catch( SecurityException e ) {
                // When the scope can be written, the SecurityException has another cause and is
                // rethrown unchanged. Otherwise it is wrapped in a message naming the
                // write-protected scope, with the original exception kept as the cause.
                if( DataSourceConfigurationManager.isWriteable( scope ) ) {
                    // another problem
                    throw e;
                } else {
                    throw new SecurityException( MSG.getMsg( "backup.task.datasources.writeProtected", scope ), e );
                }
            }
        }
    }

    @SuppressWarnings({ "deprecation" })
    @Override
    public boolean isVersionSupportedForRestore( @Nonnull Version backupVersion ) {
        // Two conditions must both hold: the backup is at least 8.3, and the running application
        // is at least as new as the backup. For example, a backup from 9.0 restores on application
        // 10.1, but a backup from 8.2, or from 11.0 on 10.1, is refused.
        if( backupVersion.isHigherOrEquals( new Version( "8.3" ) ) ) {
            Version minVersion = ApplicationDescription.get().getVersion();
            return minVersion.isHigherOrEquals( backupVersion );
        }

        return false;
    }
}
