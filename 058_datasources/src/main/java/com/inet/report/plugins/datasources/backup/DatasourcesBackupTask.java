/*
 * Backs up and restores data source configurations for three scopes: scope 1, scope 2 and
 * DatasourcesServerPlugin.NEW_DATASOURCES_SCOPE. Each scope is stored as its own XML file in the
 * backup's temporary directory. execute exports the scopes in that order, reporting progress at 0,
 * 33, 66 and 100, and records a detail line for each scope. restore imports the same files in
 * reverse order with the same progress steps. isVersionSupportedForRestore limits restores to
 * backups from 8.3 up to the running application's version.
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
import com.inet.report.plugins.datasources.DatasourcesServerPlugin;
import com.inet.shared.utils.Version;

import java.io.File;
import java.net.URL;
import java.nio.file.Path;

import javax.annotation.Nonnull;

public class DatasourcesBackupTask implements BackupTask {
    /**
     * Resource bundle for the title, the description, the per-scope task detail and the
     * write-protection error message.
     */
    public static final I18nMessages messages = new I18nMessages("com.inet.report.plugins.datasources.backup.LanguageResources", DatasourcesBackupTask.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public String getKey() {
        // Besides identifying the task, this key is what exportConfigurations passes to
        // addTaskDetails, so every scope's detail line is filed under it.
        return "report.datasources";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle() {
        return messages.getMsg("backup.task.datasources.title");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return messages.getMsg("backup.task.datasources.description");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getIconURL() {
        return getClass().getResource("/com/inet/report/plugins/datasources/client/images/datasources_32.png");
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("deprecation")
    @Override
    public void execute(Path tempDirectory, BackupRunningStatus backupRunning, BackupContentInformation contentInformation, ProgressUpdater progressUpdater) throws Throwable {
        progressUpdater.updateProgress(0);
        // Each export call reads its scope through DataSourceConfigurationManager; a
        // ReportException from any scope stops the backup before the later scopes are written.
        exportConfigurations(tempDirectory, "system.xml", 1, contentInformation);
        progressUpdater.updateProgress(33);
        exportConfigurations(tempDirectory, "user.xml", 2, contentInformation);
        progressUpdater.updateProgress(66);
        exportConfigurations(tempDirectory, "application.xml", DatasourcesServerPlugin.NEW_DATASOURCES_SCOPE, contentInformation);
        progressUpdater.updateProgress(100);
    }

    @SuppressWarnings("deprecation")
    private void exportConfigurations(Path tempDirectory, String fileName, int scope, BackupContentInformation contentInformation) throws ReportException {
        DataSourceConfiguration[] dataSourceConfigurations = DataSourceConfigurationManager.getDataSourceConfigurations(scope);
        if (dataSourceConfigurations.length > 0) {
            DataSourceConfigurationManager.exportDataSourceConfigurations(dataSourceConfigurations, tempDirectory.resolve(fileName).toFile());
        }
        contentInformation.addTaskDetails(getKey(), messages.getMsg("backup.task.datasources.taskdetail", dataSourceConfigurations.length, scope));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restore(Path tempDirectory, BackupRunningStatus backupRunning, ProgressUpdater progressUpdater, @Nonnull Version backupVersion) throws Throwable {
        progressUpdater.updateProgress(0);
        // Imports run application.xml, then user.xml, then system.xml, which is the reverse of the
        // export order.
        importConfigurations(tempDirectory, "application.xml", DatasourcesServerPlugin.NEW_DATASOURCES_SCOPE);
        progressUpdater.updateProgress(33);

        importConfigurations(tempDirectory, "user.xml", 2);
        progressUpdater.updateProgress(66);

        importConfigurations(tempDirectory, "system.xml", 1);
        progressUpdater.updateProgress(100);
    }

    @SuppressWarnings("deprecation")
    private void importConfigurations(Path tempDirectory, String fileName, int scope) throws Exception {
        File file = tempDirectory.resolve(fileName).toFile();
        if (file.exists()) {
            try {
                DataSourceConfigurationManager.forceImportDataSourceConfigurations(scope, file);
            } catch (SecurityException e) {
                // The configurations could not be written
                if (!DataSourceConfigurationManager.isWriteable(scope)) {
                    // When the scope is not writeable, the SecurityException is replaced by a
                    // localized one naming the scope, with the original kept as cause; otherwise
                    // the original is rethrown unchanged.
                    throw new SecurityException(messages.getMsg("backup.task.datasources.writeProtected", scope), e);
                }
                throw e;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isVersionSupportedForRestore(@Nonnull Version backupVersion) {
        // Both bounds are inclusive. A backup older than 8.3, or one made by a newer version than
        // the running application, is refused.
        return backupVersion.isHigherOrEquals(new Version("8.3"))
            && ApplicationDescription.get().getVersion().isHigherOrEquals(backupVersion);
    }
}
