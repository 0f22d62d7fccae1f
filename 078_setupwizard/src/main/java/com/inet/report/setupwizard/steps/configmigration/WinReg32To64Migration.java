/*
 * Copies a configuration's registry data on 64-bit Windows from the 32-bit registry view into the
 * 64-bit view, and then the data sources. migrate reads the configuration scope and name, stops
 * unless the scope is 1 (system node) or 2 (current-user node), and asks isCopyNeeded before
 * calling copyConfiguration. Both helpers pick the same one of the two manipulator fields, and
 * migrate uses both fields again for the data sources. Data sources are copied only after the
 * configuration itself was copied.
 */
package com.inet.report.setupwizard.steps.configmigration;

import com.inet.config.ConfigurationManager;
import com.inet.config.ConfigurationUtils;
import com.inet.config.setup.ConfigInfo;
import com.inet.config.setup.FullConfigurationNameParser;
import com.inet.lib.core.OS;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.basicsteps.CommandExecutor;
import com.inet.setupwizard.basicsteps.WinRegistryManipulator;

import java.lang.management.ManagementFactory;

/**
 * Migrates the configuration and the data sources on Windows from the 32-bit to the 64-bit registry node.
 */
public class WinReg32To64Migration {

    /**
     * Manipulator for the system node, used for scope 1 configurations and for data sources in
     * HKEY_LOCAL_MACHINE.
     */
    private final WinRegistryManipulator systemNodeRegistry = WinRegistryManipulator.forSystemNode();

    /**
     * Manipulator for the current-user node, used for scope 2 configurations and for data sources
     * in HKEY_CURRENT_USER.
     */
    private final WinRegistryManipulator currentUserRegistry = WinRegistryManipulator.forCurrentUserNode();

    /**
     * Copies the registry data of the current configuration and, if needed, the data sources from the 32-bit to the 64-bit registry node.
     * 
     * @throws CommandExecutor.UnsuccessfulExecutionException in case of error
     */
    public void migrate() throws CommandExecutor.UnsuccessfulExecutionException {
        // Falls back to the default configuration when the system property is missing or cannot be
        // parsed, so configInfo is never taken from a null name.
        ConfigInfo configInfo = readConfigInfo();
        int configScope = configInfo.scope();
        String configName = configInfo.name();
        
        // Only the exact architecture string "x86" counts as 32-bit here; any other value lets the
        // migration go on.
        boolean is32BitWindows = ManagementFactory.getOperatingSystemMXBean().getArch().equals("x86");
        // scope 1 is stored in the system node, scope 2 in the current user node
        boolean isSystemNode = configScope == 1;
        boolean isCurrentUserNode = configScope == 2;

        // For example, a configuration with scope 3 lives in neither registry node, so nothing is
        // done for it.
        if (!OS.isWindows() || is32BitWindows || (!isSystemNode && !isCurrentUserNode)) {
            return;
        }

        SetupLogger.LOGGER.info(String.format("[WinReg32To64Migration] Configuration: scope = %s, name = %s", ConfigurationManager.getScopeName(configScope), configName));
        // An existing 64-bit entry is never overwritten, so running the step again after a
        // successful copy only logs and returns.
        if (isCopyNeeded(isSystemNode, configName)) {
            SetupLogger.LOGGER.info("[WinReg32To64Migration] Copy data of configuration from 32-bit to 64-bit registry node.");
            copyConfiguration(isSystemNode, configName);

            // The check covers both nodes together: non-empty data sources in the 64-bit view of
            // either node skip the copy for both.
            if (systemNodeRegistry.doesNonEmptyDataSourcesNodeExistInNode64() || currentUserRegistry.doesNonEmptyDataSourcesNodeExistInNode64()) {
                SetupLogger.LOGGER.info("[WinReg32To64Migration] Data sources will not be copied because already exist in HKEY_LOCAL_MACHINE or HKEY_CURRENT_USER registry node.");
                return;
            }
            if (systemNodeRegistry.doesDataSourcesNodeExistInNode32()) {
                SetupLogger.LOGGER.info("[WinReg32To64Migration] Copy data sources from 32-bit to 64-bit registry node (HKEY_LOCAL_MACHINE).");
                // The target node is created first so the copy has somewhere to write.
                systemNodeRegistry.createDataSourcesNode64IfDoesNotExist();
                systemNodeRegistry.copyDataSourcesFromNode32ToNode64();
            }

            // Checked independently of the system node, so both nodes can have their data sources
            // copied in the same run.
            if (currentUserRegistry.doesDataSourcesNodeExistInNode32()) {
                SetupLogger.LOGGER.info("[WinReg32To64Migration] Copy data sources from 32-bit to 64-bit registry node (HKEY_CURRENT_USER).");
                currentUserRegistry.createDataSourcesNode64IfDoesNotExist();
                currentUserRegistry.copyDataSourcesFromNode32ToNode64();
            }
        } else {
            SetupLogger.LOGGER
                    .info("[WinReg32To64Migration] Nothing to do because data of configuration does not exist in 32-bit registry node or already exists in 64-bit node.");
        }
    }

    /**
     * True only when the configuration exists in the 32-bit view and is absent from the 64-bit
     * view; existing in both, or in neither, gives false.
     */
    private boolean isCopyNeeded(boolean isSystemNode, String configName) throws CommandExecutor.UnsuccessfulExecutionException {
        WinRegistryManipulator registryManipulator = isSystemNode ? systemNodeRegistry : currentUserRegistry;
        boolean configExistInNode32 = registryManipulator.doesConfigExistInNode32(configName);
        boolean configExistInNode64 = registryManipulator.doesConfigExistInNode64(configName);
        return configExistInNode32 && !configExistInNode64;
    }

    private void copyConfiguration(boolean isSystemNode, String configName) throws CommandExecutor.UnsuccessfulExecutionException {
        WinRegistryManipulator registryManipulator = isSystemNode ? systemNodeRegistry : currentUserRegistry;
        registryManipulator.copyConfigurationFromNode32ToNode64(configName);
    }

    private ConfigInfo readConfigInfo() {
        String fullConfigName = System.getProperty("clearreports.config");
        // orElseGet builds the default only when parsing yields nothing, using the default name
        // together with the default scope for that name.
        return new FullConfigurationNameParser().parseFullConfigName(fullConfigName).orElseGet(() -> new ConfigInfo(ConfigurationUtils.getDefaultConfigScope(ConfigurationManager.NAME_DEFAULT), ConfigurationManager.NAME_DEFAULT));
    }

}
