/*
 * Copies a configuration's registry data, and possibly its data sources, from the 32-bit registry
 * view to the 64-bit view on Windows. migrate reads the configuration's scope and name from the
 * "clearreports.config" system property, falling back to the default name and its default scope.
 * It returns without changes when not on Windows, when the architecture is "x86", or when the
 * scope is neither 1 nor 2. The scope picks which of two registry manipulators, machine or current
 * user, is checked and copied for the configuration, while the data source copy looks at both.
 */
package com.inet.report.setupwizard.steps.configmigration;

import com.inet.config.ConfigurationManager;
import com.inet.config.ConfigurationManagerImplBase;
import com.inet.config.ConfigurationUtils;
import com.inet.config.setup.ConfigInfo;
import com.inet.config.setup.FullConfigurationNameParser;
import com.inet.lib.core.OS;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.basicsteps.CommandExecutor;
import com.inet.setupwizard.basicsteps.WinRegistryManipulator;

import java.lang.management.ManagementFactory;
import java.util.Optional;

/**
 * Provides migration data from 32-bit registry node to 64-bit registry node on Windows. 32- and 64-bit registry nodes are equal when OS
 * architecture is 32-bit, no migration in this case is needed.
 *
 */
public class WinReg32To64Migration {

    /**
     * Manipulator for the machine-wide registry root, used for system-scope configurations and for
     * the machine data sources.
     */
    private final WinRegistryManipulator systemNodeRegistry;

    /**
     * Manipulator for the current user's registry root, used for user-scope configurations and for
     * the user's data sources.
     */
    private final WinRegistryManipulator currentUserNodeRegistry;

    public WinReg32To64Migration() {
        systemNodeRegistry = WinRegistryManipulator.forSystemNode();
        currentUserNodeRegistry = WinRegistryManipulator.forCurrentUserNode();
    }

    /**
     * Registry commands that fail propagate as UnsuccessfulExecutionException; the copy steps are
     * not rolled back.
     */
    public void migrate() throws CommandExecutor.UnsuccessfulExecutionException {
        ConfigInfo configInfo = readConfigInfo();
        int scope = configInfo.scope();
        String configName = configInfo.name();

        // getArch reports the JVM's os.arch, so a 32-bit JVM on 64-bit Windows also counts as
        // 32-bit and no migration is done.
        boolean is32Bit = ManagementFactory.getOperatingSystemMXBean().getArch().equals("x86");
        // scope 1 is the system scope, scope 2 the user scope
        boolean isSystemScope = scope == 1;
        boolean isUserScope = scope == 2;
        boolean isKnownOptions = isSystemScope || isUserScope;

        // Any scope value other than 1 or 2, e.g. 0, makes the method return before anything is
        // logged or read from the registry.
        if (!OS.isWindows() || is32Bit || !isKnownOptions) {
            return;
        }

        SetupLogger.LOGGER.info(String.format("[WinReg32To64Migration] Configuration: scope = %s, name = %s", ConfigurationManagerImplBase.getScopeName(scope), configName));

        if (isMigrationNeeded(isSystemScope, configName)) {
            SetupLogger.LOGGER.info(
                "[WinReg32To64Migration] Copy data of configuration from 32-bit to 64-bit registry node.");
            copyConfiguration(isSystemScope, configName);
            // Data sources are copied only when neither root already has a non-empty 64-bit data
            // sources node. Each root that has a 32-bit node is then copied separately, with its
            // 64-bit node created first.
            if (!systemNodeRegistry.doesNonEmptyDataSourcesNodeExistInNode64()
                && !currentUserNodeRegistry.doesNonEmptyDataSourcesNodeExistInNode64()) {
                if (systemNodeRegistry.doesDataSourcesNodeExistInNode32()) {
                    SetupLogger.LOGGER.info(
                        "[WinReg32To64Migration] Copy data sources from 32-bit to 64-bit registry node (HKEY_LOCAL_MACHINE).");
                    systemNodeRegistry.createDataSourcesNode64IfDoesNotExist();
                    systemNodeRegistry.copyDataSourcesFromNode32ToNode64();
                }
                if (currentUserNodeRegistry.doesDataSourcesNodeExistInNode32()) {
                    SetupLogger.LOGGER.info(
                        "[WinReg32To64Migration] Copy data sources from 32-bit to 64-bit registry node (HKEY_CURRENT_USER).");
                    currentUserNodeRegistry.createDataSourcesNode64IfDoesNotExist();
                    currentUserNodeRegistry.copyDataSourcesFromNode32ToNode64();
                }
            } else {
                SetupLogger.LOGGER.info(
                    "[WinReg32To64Migration] Data sources will not be copied because already exist in HKEY_LOCAL_MACHINE or HKEY_CURRENT_USER registry node.");
            }
        } else {
            SetupLogger.LOGGER.info(
                "[WinReg32To64Migration] Nothing to do because data of configuration does not exist in 32-bit registry node or already exists in 64-bit node.");
        }
    }

    /**
     * True only if the configuration is in the 32-bit node and missing from the 64-bit node. If it
     * exists in both, this is false, so existing 64-bit data is never overwritten.
     */
    private boolean isMigrationNeeded(boolean isSystemScope, String configName) throws CommandExecutor.UnsuccessfulExecutionException {
        WinRegistryManipulator registry = isSystemScope ? systemNodeRegistry : currentUserNodeRegistry;
        boolean isConfigExistInNode32 = registry.doesConfigExistInNode32(configName);
        boolean isConfigExistInNode64 = registry.doesConfigExistInNode64(configName);
        return isConfigExistInNode32 && !isConfigExistInNode64;
    }

    private void copyConfiguration(boolean isSystemScope, String configName) throws CommandExecutor.UnsuccessfulExecutionException {
        WinRegistryManipulator registry = isSystemScope ? systemNodeRegistry : currentUserNodeRegistry;
        registry.copyConfigurationFromNode32ToNode64(configName);
    }

    /**
     * If the parser returns an empty Optional, the default configuration name is used with the
     * scope ConfigurationUtils reports as its default.
     */
    private ConfigInfo readConfigInfo() {
        String fullConfigurationName = System.getProperty("clearreports.config");
        Optional<ConfigInfo> configInfoOptional = new FullConfigurationNameParser().parseFullConfigName(fullConfigurationName);

        String defaultConfigName = ConfigurationManager.NAME_DEFAULT;
        // orElseGet builds the fallback only when the Optional is empty, so the default scope
        // lookup is skipped when the property parses.
        return configInfoOptional.orElseGet(() -> new ConfigInfo(ConfigurationUtils.getDefaultConfigScope(defaultConfigName), defaultConfigName));
    }
}
