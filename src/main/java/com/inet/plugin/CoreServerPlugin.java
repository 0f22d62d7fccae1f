package com.inet.plugin;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigurationManager;
import com.inet.config.ConfigurationUtils;
import com.inet.config.recovery.RecoveryConfiguration;

import javax.annotation.Nonnull;

/**
 * This interface is only to be implemented in the application core plugin.
 *
 */
@InternalApi
public interface CoreServerPlugin extends ServerPlugin {

    /**
     * Static holder of the arguments passed to the main method during startup.
     */
    @InternalApi
    abstract class Start {

        private static String[] args;

        /**
         * Get the arguments passed to main in the start method.
         *
         * @return arguments, empty if not started with main.
         */
        @Nonnull
        public static String[] getArgs() {
            // A new empty array is returned on each call while no arguments were set, so callers
            // never get null.
            return args != null ? args : new String[0];
        }

        /**
         * Set the main arguments.
         *
         * @param args arguments
         */
        public static void setArgs(String[] args) {
            Start.args = args;
        }

    }

    /**
     * Get the default configuration that should be launched on startup.
     *
     * @return configName the default config
     */
    default String getDefaultConfig() {
        String defaultConfigName = ConfigurationManager.NAME_DEFAULT;
        String defaultScopeName = ConfigurationManager.getScopeName(ConfigurationUtils.getDefaultConfigScope(defaultConfigName));
        // The result has the form "scope/config", joining the scope name of the default
        // configuration with its name.
        return defaultScopeName + '/' + defaultConfigName;
    }

    /**
     * Get the launcher of the recovery application.
     *
     * @return the configuration class.
     */
    @Nonnull
    RecoveryConfiguration getRecoveryLauncher();

    /**
     * This method is called before the initialization.
     */
    default void preInit(ServerPluginDescription spd) {
    }

    /**
     * Return false to deactivate the automatic start with the process starter.
     * @return by default true
     */
    default boolean startWithProcessStarter() {
        return true;
    }

    /**
     * @see ApplicationDescription
     * @return core application description
     */
    ApplicationDescription getApplicationDescription();
}
