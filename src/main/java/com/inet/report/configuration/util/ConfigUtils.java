package com.inet.report.configuration.util;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;

import java.awt.Color;

/**
 * Different static methods to help with the configuration area.
 *
 */
public class ConfigUtils {

    /**
     * A color to signal that an display element is active.
     */
    public final static Color COLOR_ACTIVE = new Color(228, 248, 224);

    /**
     * This method creates an available config-name by the wanted name in the given
     * scope. It will add or increment the counting number like "ZIP Config (4)" if
     * the config already exists. Otherwise it will return the given name.
     * It does not ensure that the config-name is usable. (no special chars, only one
     * line,...)
     *
     * @param scope      the scope of the config
     * @param configName the wanted name
     * @return the influenced name if the original one is used already
     */
    public static String getAvailableConfigName(int scope, String configName) {
        Configuration config = ConfigurationManager.getInstance().get(scope, configName);
        if (config != null) {
            int incIndex = 1;
            // Despite the names, start is the last ")" and end is the last "("; both must exist
            // with "(" before ")".
            int start = configName.lastIndexOf(")");
            int end = configName.lastIndexOf("(");
            if (end > -1 && start > -1 && start > end) {
                String nr = configName.substring(end + 1, start);
                try {
                    // Only a numeric suffix is taken over, e.g. "ZIP Config (4)" continues at 5 on
                    // base "ZIP Config"; a non-number such as "(a)" keeps the full name and
                    // counting starts at 1.
                    incIndex = Integer.parseInt(nr);
                    incIndex++;
                    configName = configName.substring(0, end).trim();

                } catch (Exception e) {
                }
            }
            String newName = configName;
            // Probes each numbered name until none exists in the scope, so the result is always
            // free at the time of the check.
            while (config != null) {
                newName = configName + " (" + incIndex + ")";
                config = ConfigurationManager.getInstance().get(scope, newName);
                // Runs after the probe, so the last tried number is the one returned.
                incIndex++;
            }
            return newName;
        }
        return configName;
    }

    /**
     * Duplicates the config with name and scope. And returns the new instance of
     * the duplicate. The name of the config gets a number if such config already
     * exists.
     *
     * @param scope  the new scope of the config
     * @param config the config to duplicate
     * @return the new instance of the duplicate
     * @see ConfigUtils#getAvailableConfigName(int, String)
     */
    public static Configuration duplicateConfig(int scope, Configuration config) {
        ConfigurationManager manager = ConfigurationManager.getInstance();
        // The free name is searched in the target scope, which can differ from the source scope.
        String newName = ConfigUtils.getAvailableConfigName(scope, config.getName());
        manager.copy(config.getScope(), config.getName(), scope, newName);
        // Reloaded from the manager, so the caller gets the stored copy under its possibly
        // numbered name.
        return manager.get(scope, newName);
    }

}
