/*
 * Registers the setup steps and execution listeners with the server plugin manager, choosing some
 * of them by whether the "webserver" plugin is loaded. registerExtension stores the manager first
 * because every registerStep call goes through it. One meta data reader is shared by the migration
 * step and the web server step and updater. Without a web server, a listener uses it to save
 * standalone meta data when setup completes. uninstall resolves the same base directory and
 * removes proxy settings and resources through a fresh meta data IO instance.
 */
package com.inet.report.setupwizard;

import com.inet.classloader.BaseLocator;
import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigurationManager;
import com.inet.permissions.Permission;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.fs.FileResourceFile;
import com.inet.plugin.fs.ResourceFile;
import com.inet.report.setupwizard.steps.configmigration.ConfigMigrationStep;
import com.inet.report.setupwizard.steps.license.LicenseSystemInformationProvider;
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
import com.inet.setupwizard.basicsteps.permissions.init.SystemPermissionInitStep;
import com.inet.setupwizard.basicsteps.webserver.ProxyConnectionRecognizer;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaData;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaDataInConfigurationIO;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaDataReader;
import com.inet.setupwizard.basicsteps.webserver.WebServerStepConfigurationUpdater;
import com.inet.setupwizard.basicsteps.webserver.WebServerStepInitialConfigurationCreator;
import com.inet.shared.servlet.PortChecker;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Plugin to add the Clear Reports setup wizard.
 */
@PluginInfo(id = "crsetupwizard", version = "26.10.199", dependencies = "reporting;setupwizard", optionalDependencies = "remotegui;webserver;repository", group = "system", flags = "core")
public class CRSetupWizardPlugin implements ServerPlugin {

    /** The resources for the message strings in the setup wizard UI. */
    public static final I18nMessages MSG = new I18nMessages("com.inet.report.setupwizard.i18n.Translations", CRSetupWizardPlugin.class);

    /**
     * Shared instance. ConfigMigrationStep reports pending work only while read() returns null, so
     * the standalone meta data saved through this reader stops that step from running again.
     */
    private ProxySetupMetaDataReader metaDataReader = new ProxySetupMetaDataInConfigurationIO();

    /**
     * Null until registerExtension runs, so registerStep must not be called earlier.
     */
    private ServerPluginManager pluginManager;

    /**
     * When the base directory is not a FileResourceFile, the empty path is made absolute, which
     * resolves to the current working directory.
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "No user input is used")
    private @Nonnull Path getBaseDirectoryPath() {
        ResourceFile baseDirectory = BaseLocator.getBaseDirectory();
        return Paths.get((baseDirectory instanceof FileResourceFile) ? ((FileResourceFile)baseDirectory).getAbsolutePath() : "").toAbsolutePath();
    }

    @Override
    public void registerExtension(final ServerPluginManager serverPluginManager) {
        // Must come before the first registerStep call, which dereferences this field.
        pluginManager = serverPluginManager;

        Path baseDirectoryPath = getBaseDirectoryPath();
        ConfigurationManager configurationManager = ConfigurationManager.getInstance();
        configurationManager.getCurrent().isEmpty();
        // Read once, and the same flag decides both the web server steps and the PAM listener
        // further down.
        boolean isWebServerActivated = serverPluginManager.isPluginLoaded("webserver");
        // Registered in both branches and before all other steps.
        registerStep(new ConfigMigrationStep(metaDataReader));
        if (isWebServerActivated) {
            PortChecker portChecker = new PortChecker();
            ProxyConnectionRecognizer proxyConnectionRecognizer = new ProxyConnectionRecognizer();
            WebServerStepInitialConfigurationCreator configCreator =
                new WebServerStepInitialConfigurationCreator(proxyConnectionRecognizer, "reporting");
            // The same PortChecker instance is handed to the updater and to the step below, so
            // both check ports through one object.
            WebServerStepConfigurationUpdater configUpdater = new WebServerStepConfigurationUpdater(configCreator, metaDataReader, portChecker);
            registerStep(new DefaultWebServerStep(baseDirectoryPath, portChecker, configUpdater, metaDataReader));
            registerStep(new DefaultUpdateWebServerStep(baseDirectoryPath));
        } else {
            // Without a web server no proxy is set up, so completion records a "standalone" entry
            // with protocol "http" and the application version. This happens whether or not the
            // server will restart.
            serverPluginManager.register(SetupStepsExecutionListener.class, new SetupStepsExecutionListener() {
                @Override
                public void setupCompleted(boolean serverWillRestart) {
                    try {
                        String version = serverPluginManager.getSingleInstance(ApplicationDescription.class).getVersion().toString();
                        metaDataReader.save(new ProxySetupMetaData("standalone", "", "http", version));
                    } catch (IOException e) {
                        SetupLogger.LOGGER.error(e);
                    }
                }
            });
        }

        // The license step is registered whether or not the web server is loaded.
        LicenseStepConfigChecker configChecker = new LicenseStepConfigChecker();
        TrialLicenseKeyProvider trialLicenseKeyProvider = new TrialLicenseKeyProvider();
        registerStep(new LicenseStep(configChecker, trialLicenseKeyProvider,
                new LicenseSystemInformationProvider()));

        // The PAM listener is registered only when the web server is loaded, using the same flag
        // as above.
        if (isWebServerActivated) {
            ShadowFileChecker shadowFileChecker = new ShadowFileChecker();
            serverPluginManager.register(SetupStepsExecutionListener.class,
                    new PamExecutionListener(shadowFileChecker, "clearreports", "clear-reports"));
        }

        // Five permissions are passed by name to the step that initialises system permissions.
        registerStep(new SystemPermissionInitStep(new Permission[]{Permission.valueOfExistingOrCreate("reporting"),
                Permission.valueOfExistingOrCreate("adhoc_service"),
                Permission.valueOfExistingOrCreate("interface_remotedatasources"),
                Permission.valueOfExistingOrCreate("interface_remotedesigner"),
                Permission.valueOfExistingOrCreate("drive"),
        }));
    }

    /**
     * Every step goes through the manager stored in registerExtension under the SetupStep type.
     */
    private void registerStep(SetupStep<?> setupStep) {
        pluginManager.register(SetupStep.class, setupStep);
    }

    @Override
    public void init(ServerPluginManager serverPluginManager) {
        // nothing to init
    }

    @Override
    public void reset() {
        // nothing to reset
    }

    @Override
    public void restart() {
        // nothing to restart
    }

    /**
     * Uses the same base directory resolution as registerExtension, so both work on the same
     * directory.
     */
    @Override
    public void uninstall(boolean fullUninstall) {
        Path baseDirectoryPath = getBaseDirectoryPath();
        new DefaultProxySettingsAndResourcesRemover().removeProxySettingsAndResourcesIfNeeded(baseDirectoryPath,
                new ProxySetupMetaDataInConfigurationIO());
    }

}
