/*
 * Registers the reporting server's setup steps and setup listeners with the plugin manager; all of
 * the work happens in registerExtension. It first chooses where proxy setup meta data is kept: a
 * file in the install directory when the web server plugin is loaded, otherwise the configuration.
 * That one reader is shared by the migration steps, the web server configuration updater and the
 * standalone completion listener. Which steps are registered depends on the loaded plugins: web
 * server steps and the PAM listener need "webserver", and the sample report and repository
 * migration steps need "repository". Uninstall builds its own file-based reader to remove proxy
 * settings and resources.
 */
package com.inet.report.setupwizard;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigurationManager;
import com.inet.permissions.Permission;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.repository.setup.RepositoryMigrationStep;
import com.inet.report.repository.setup.TaskPlannerUserHomeMigrationStep;
import com.inet.report.repository.setup.UserDirectoriesPermissionsMigrationStep;
import com.inet.report.setupwizard.steps.configmigration.ConfigMigrationStep;
import com.inet.report.setupwizard.steps.license.LicenseSystemInformationProvider;
import com.inet.report.setupwizard.steps.samplereports.SampleReportsStep;
import com.inet.report.setupwizard.steps.userdatamigration.UserDataMigrationStep;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepsExecutionListener;
import com.inet.setupwizard.basicsteps.defaultwebserver.newinstallation.DefaultWebServerStep;
import com.inet.setupwizard.basicsteps.defaultwebserver.uninstaller.DefaultProxySettingsAndResourcesRemover;
import com.inet.setupwizard.basicsteps.defaultwebserver.update.DefaultUpdateWebServerStep;
import com.inet.setupwizard.basicsteps.license.LicenseStep;
import com.inet.setupwizard.basicsteps.license.LicenseStepConfigChecker;
import com.inet.setupwizard.basicsteps.license.TrialLicenseKeyProvider;
import com.inet.setupwizard.basicsteps.pam.PamExecutionListener;
import com.inet.setupwizard.basicsteps.pam.ShadowFileChecker;
import com.inet.setupwizard.basicsteps.permissions.SystemPermissionMigrationStep;
import com.inet.setupwizard.basicsteps.permissions.init.SystemPermissionInitStep;
import com.inet.setupwizard.basicsteps.persistence.user.MigratePersistenceUserNameToIdStep;
import com.inet.setupwizard.basicsteps.persistence.user.NoAvatarMigrator;
import com.inet.setupwizard.basicsteps.webserver.ProxyConnectionRecognizer;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaData;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaDataInConfigurationIO;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaDataInFileIO;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaDataReader;
import com.inet.setupwizard.basicsteps.webserver.WebServerStepConfigurationUpdater;
import com.inet.setupwizard.basicsteps.webserver.WebServerStepInitialConfigurationCreator;
import com.inet.shared.servlet.PortChecker;
import com.inet.webserver.webconfig.WebConfigFileManager;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The Main entry point for the CRSetupWizard module, which extends the plugin.
 * <p>
 * This module registers general steps which the setup needs to execute on a new installation or update.
 */
@PluginInfo( //
    id = "crsetupwizard", //
    dependencies = "reporting;setupwizard", //
    optionalDependencies = "remotegui;webserver;repository", //
    group = "system", //
    flags = "core", //
    description = "Contains multiple general steps which the setup needs to execute on a new installation or update.", //
    description_de = "Enthält einige allgemeine Schritte welche das Setup nach einer Neuinstallation oder update ausführen muss.", version = "19.2" //
)
public class CRSetupWizardPlugin implements ServerPlugin
{

    /**
     * The translations of this plugin
     */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.report.setupwizard.i18n.Translations", CRSetupWizardPlugin.class );

    /**
     * Resolves the JVM's working directory to an absolute path once, when the plugin is
     * constructed; it is passed as the install directory to the web server, sample report and
     * uninstall code.
     */
    private final Path installDir = Paths.get( "" ).toAbsolutePath();

    /**
     * Set in registerExtension, then read later by the anonymous completion listener when setup
     * finishes, so it must stay assigned after registration.
     */
    private ProxySetupMetaDataReader metaDataReader;

    /**
     * Kept so that addStep can register steps, which means registerExtension must assign it before
     * its first addStep call.
     */
    private ServerPluginManager pluginManager;

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        pluginManager = spm;

        ConfigurationManager configManager = ConfigurationManager.getInstance();
        boolean firstSetup = configManager.getCurrent().isEmpty();
        boolean webserverInstalled = spm.isPluginLoaded( "webserver" );
        // With the web server loaded, meta data is read from and written to files under
        // installDir; without it, the configuration-based store is used instead.
        metaDataReader = webserverInstalled ? new ProxySetupMetaDataInFileIO( installDir ) : new ProxySetupMetaDataInConfigurationIO();
        // register migration steps
        addStep( new ConfigMigrationStep( metaDataReader ) );
        addStep( new UserDataMigrationStep( metaDataReader ) );
        // The predicate key -> true accepts every key it is given.
        addStep( new SystemPermissionMigrationStep( true, key -> true ) );
        // register new installation steps
        if( webserverInstalled )
        {
            final PortChecker portChecker = new PortChecker();
            final ProxyConnectionRecognizer proxyConnectionRecognizer = new ProxyConnectionRecognizer();
            final WebServerStepInitialConfigurationCreator initialConfigurationCreator = new WebServerStepInitialConfigurationCreator(
                proxyConnectionRecognizer, "reporting", new WebConfigFileManager() );
            final WebServerStepConfigurationUpdater configurationUpdater = new WebServerStepConfigurationUpdater(
                initialConfigurationCreator, metaDataReader, portChecker );

            // The step gets its own file-based meta data instance for installDir, while the
            // updater it uses holds the shared reader.
            addStep( new DefaultWebServerStep( installDir, portChecker, configurationUpdater, new ProxySetupMetaDataInFileIO( installDir ) ) );
            addStep( new DefaultUpdateWebServerStep( installDir ) );
        }
        else
        {
            // Without a web server no web server step exists to write proxy meta data, so this
            // listener writes a standalone record once setup completes.
            SetupStepsExecutionListener setupCompletedListener = new SetupStepsExecutionListener()
            {
                @Override
                public void setupCompleted( boolean serverWillBeRestarted )
                {
                    try
                    {
                        ApplicationDescription description = spm.getSingleInstance( ApplicationDescription.class );
                        String version = description.getVersion().toString();
                        // Saves "standalone", an empty value, "http" and the running application's
                        // version; once this record exists, ConfigMigrationStep.hasPendingTasks
                        // finds meta data and reports nothing to do. An IOException is only
                        // logged, so a failed save does not stop setup completion.
                        metaDataReader.save( new ProxySetupMetaData( "standalone", "", "http", version ) );
                    }
                    catch( IOException e )
                    {
                        SetupLogger.LOGGER.error( e );
                    }
                }
            };

            // Registered as a listener extension rather than a step, so it reacts to
            // setupCompleted instead of running as a setup task.
            spm.register( SetupStepsExecutionListener.class, setupCompletedListener );
        }
        final LicenseStepConfigChecker checker = new LicenseStepConfigChecker();
        final TrialLicenseKeyProvider licenseKeyProvider = new TrialLicenseKeyProvider();
        addStep( new LicenseStep( checker, licenseKeyProvider, new LicenseSystemInformationProvider() ) );

        // register remaining steps
        if( webserverInstalled )
        {
            ShadowFileChecker shadowFileChecker = new ShadowFileChecker();
            // The PAM listener is registered only with the web server; it receives a shadow file
            // checker and the two name strings passed here.
            spm.register( SetupStepsExecutionListener.class, new PamExecutionListener( shadowFileChecker, "clearreports", "clear-reports" ) );
        }
        if( spm.isPluginLoaded( "repository" ) )
        {
            // This is true only when the current configuration is empty, so on an update the
            // sample step keeps a repository's active state instead of forcing activation.
            boolean activateRepository = ConfigurationManager.getInstance().getCurrent().isEmpty();
            addStep( new SampleReportsStep( installDir, activateRepository ) );
            addStep( new UserDirectoriesPermissionsMigrationStep( true ) );
            RepositoryMigrationStep repositoryMigrationStep = new RepositoryMigrationStep();
            addStep( repositoryMigrationStep );
            // The task planner step is given the same RepositoryMigrationStep instance that was
            // registered just above.
            if( spm.isPluginLoaded( "taskplanner" ) )
            {
                addStep( new TaskPlannerUserHomeMigrationStep( repositoryMigrationStep ) );
            }
        }
        addStep( new MigratePersistenceUserNameToIdStep( true, new NoAvatarMigrator() ) );
        // Each of the five permissions is looked up by its key, or created if it does not exist
        // yet, before being handed to the initialisation step.
        addStep( new SystemPermissionInitStep( Permission.valueOfExistingOrCreate( "reporting" ),
            Permission.valueOfExistingOrCreate( "adhoc_service" ),
            Permission.valueOfExistingOrCreate( "interface_remotedatasources" ),
            Permission.valueOfExistingOrCreate( "interface_remotedesigner" ),
            Permission.valueOfExistingOrCreate( "repository_browser" ) ) );
    }

    /**
     * Registers the step under the SetupStep extension key; pluginManager must already be set, or
     * this throws a NullPointerException.
     */
    private void addStep( SetupStep<?> step )
    {
        pluginManager.register( SetupStep.class, step );
    }

    @Override
    public void init( ServerPluginManager pluginManager )
    {
    }

    @Override
    public void reset()
    {
    }

    @Override
    public void restart()
    {
    }

    @Override
    public void uninstall( boolean fullUninstall )
    {
        // A fresh file-based reader is built here because uninstall can run without
        // registerExtension having set metaDataReader.
        final DefaultProxySettingsAndResourcesRemover resourcesRemover = new DefaultProxySettingsAndResourcesRemover();
        resourcesRemover.removeProxySettingsAndResourcesIfNeeded( installDir,
                new ProxySetupMetaDataInFileIO( installDir ) );
    }
}
