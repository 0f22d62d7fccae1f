/*
 * Registers this plugin's setup steps and setup listeners with the server plugin manager.
 * registerExtension first stores the manager, because registerStep needs it. It then chooses one
 * proxy metadata reader: a file under the working directory when the webserver plugin is loaded,
 * the configuration otherwise. That reader is shared by the config and user data migration steps,
 * the web server update, the server URL provider and the standalone completion listener. Web
 * server steps and the PAM listener are added only with the webserver plugin, and the repository
 * steps only with the repository plugin, while uninstall clears proxy settings through its own
 * file-based reader.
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
import com.inet.report.repository.setup.UserDirectoriesPermissionsMigrationStep;
import com.inet.report.setupwizard.steps.configmigration.ConfigMigrationStep;
import com.inet.report.setupwizard.steps.samplereports.SampleReportsSetupStep;
import com.inet.report.setupwizard.steps.userdatamigration.UserDataMigrationStep;
import com.inet.setupwizard.api.ServerUrlProvider;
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

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Setup step contributor plugin.
 *
 */
@PluginInfo(id = "crsetupwizard", //
           dependencies = "reporting;setupwizard", //
           optionalDependencies = "remotegui;webserver;repository", //
           group = "system", //
           flags = "core", //
           description = "Contains multiple general steps which the setup needs to execute on a new installation or update.", //
           description_de = "Enthält einige allgemeine Schritte welche das Setup nach einer Neuinstallation oder update ausführen muss.", //
           version = "18.1")
public class CRSetupWizardPlugin implements ServerPlugin {
	
	/**
     * Global translations for this plugin.
     */
    public static final I18nMessages MSG = new I18nMessages("com.inet.report.setupwizard.i18n.Translations", CRSetupWizardPlugin.class); //$NON-NLS-1$

    /**
     * Absolute form of the process working directory, resolved once when the plugin is
     * constructed; used as the base directory by the web server, sample report and uninstall code.
     */
    private final Path baseDir = Paths.get("").toAbsolutePath();

    /**
     * Assigned in registerExtension and read later, at setup time, by the URL provider lambda and
     * the completion listener, so both see the reader chosen here.
     */
    private ProxySetupMetaDataReader metaDataReader;

    /**
     * Must be set before any registerStep call, since registerStep dereferences it.
     */
    private ServerPluginManager pluginManager;

    @Override
    public void registerExtension(final ServerPluginManager spm) {
        pluginManager = spm;

        ConfigurationManager.getInstance().getCurrent().isEmpty();

        boolean isWebServerPluginLoaded = spm.isPluginLoaded("webserver");
        // The webserver flag is read once and reused below, so the reader choice and the
        // conditional registrations always agree.
        metaDataReader = isWebServerPluginLoaded ? new ProxySetupMetaDataInFileIO(baseDir) : new ProxySetupMetaDataInConfigurationIO();

        registerStep(new ConfigMigrationStep(metaDataReader));
        registerStep(new UserDataMigrationStep(metaDataReader));


        // The predicate passed here answers true for every key it is given.
        registerStep(new SystemPermissionMigrationStep(true, key -> true));

        // The port checker is shared by the configuration updater and the new-installation web
        // server step, and the updater uses the same metadata reader as the migration steps.
        if (isWebServerPluginLoaded) {
            PortChecker portChecker = new PortChecker();
            ProxyConnectionRecognizer connectionRecognizer = new ProxyConnectionRecognizer();
            WebServerStepInitialConfigurationCreator configurationCreator = new WebServerStepInitialConfigurationCreator(connectionRecognizer, "reporting");
            WebServerStepConfigurationUpdater configurationUpdater = new WebServerStepConfigurationUpdater(configurationCreator, metaDataReader, portChecker);
            registerStep(new DefaultWebServerStep(baseDir, portChecker, configurationUpdater));
            registerStep(new DefaultUpdateWebServerStep(baseDir));
            spm.register(ServerUrlProvider.class, () -> {
                ProxySetupMetaData metaData = metaDataReader.read();
                if (metaData == null || "standalone".equals(metaData.getProxyType())) {
                    return null;
                } else {
                    String host = WebServerStepInitialConfigurationCreator.getCanonicalLocalHostName();
                    return String.format("%s://%s/%s/", metaData.getProtocol(), host, metaData.getContext());
                }
            });
        } else {
            // Without the webserver plugin no web server step records metadata. After setup
            // completes, this listener saves "standalone", an empty string, "http" and the running
            // application's version string. An IOException is only logged, so completion is not
            // interrupted.
            spm.register(SetupStepsExecutionListener.class, new SetupStepsExecutionListener() {
                @Override
                public void setupCompleted(final boolean serverWillRestart) {
                    try {
                        String currentVersionString = spm.getSingleInstance(ApplicationDescription.class).getVersion().toVersionString();
                        metaDataReader.save(new ProxySetupMetaData("standalone", "", "http", currentVersionString));
                    } catch (IOException e) {
                        SetupLogger.LOGGER.error(e);
                    }
                }
            });
        }

        registerStep(new LicenseStep(new LicenseStepConfigChecker(), new TrialLicenseKeyProvider()));

        if (isWebServerPluginLoaded) {
            // PAM handling is registered only together with the built-in web server, with the two
            // name strings passed exactly as given.
            SetupStepsExecutionListener pamListener = new PamExecutionListener(new ShadowFileChecker(), "clearreports", "clear-reports");
            spm.register(SetupStepsExecutionListener.class, pamListener);
        }

        if (spm.isPluginLoaded("repository")) {
            // Evaluated at registration time, so it reflects the configuration before any setup
            // step has run.
            boolean isEmptyConfig = ConfigurationManager.getInstance().getCurrent().isEmpty();
            registerStep(new SampleReportsSetupStep(baseDir, isEmptyConfig));
            registerStep(new UserDirectoriesPermissionsMigrationStep(true));
            registerStep(new RepositoryMigrationStep());
        }

        registerStep(new MigratePersistenceUserNameToIdStep(true, new NoAvatarMigrator()));

        // The five permissions are collected into one array and handed together to the permission
        // init step below.
        Permission reportingPermission = Permission.valueOfExistingOrCreate("reporting");
        Permission adhocServicePermission = Permission.valueOfExistingOrCreate("adhoc_service");
        Permission dataSourcesPermission = Permission.valueOfExistingOrCreate("interface_remotedatasources");
        Permission remoteDesignerPermission = Permission.valueOfExistingOrCreate("interface_remotedesigner");
        Permission repositoryBrowserPermission = Permission.valueOfExistingOrCreate("repository_browser");

        Permission[] permissions = {reportingPermission, adhocServicePermission, dataSourcesPermission,
            remoteDesignerPermission, repositoryBrowserPermission};

        registerStep(new SystemPermissionInitStep(permissions));
    }

    /**
     * Every step is registered under the SetupStep interface, which is how the setup wizard finds
     * the steps contributed here.
     */
    private void registerStep(final SetupStep<?> step) {
        pluginManager.register(SetupStep.class, step);
    }


    /**
     * This plugin does all of its setup work in registerExtension; the init, reset and restart
     * hooks do nothing.
     */
    @Override
    public void init(ServerPluginManager spm) {
    }

    @Override
    public void reset() {
    }

    @Override
    public void restart() {
    }

    @Override
    public void uninstall(boolean isFullUninstall) {
        // Uses a fresh file-based reader on baseDir rather than the metaDataReader field, so it
        // does not depend on registerExtension having chosen a reader.
        new DefaultProxySettingsAndResourcesRemover().removeProxySettingsAndResourcesIfNeeded(baseDir, new ProxySetupMetaDataInFileIO(baseDir));
    }


}
