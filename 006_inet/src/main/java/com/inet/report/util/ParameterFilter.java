package com.inet.report.util;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.report.BaseUtils;

import java.util.Enumeration;
import java.util.Properties;

/**
 * Utility to filter parameters by permissions
 */
public class ParameterFilter
{
    /** switch to disable data source transfer */
    private static final ConfigValue<Boolean> DATASOURCE = new ConfigValue<Boolean>(
        ConfigKey.ALLOW_PARAM_DATASOURCE);

    /** switch to disable password transfer */
    private static final ConfigValue<Boolean> PASSWORD = new ConfigValue<Boolean>(ConfigKey.ALLOW_PARAM_PASSWORD);

    /** switch to disable prompt transfer */
    private static final ConfigValue<Boolean> PROMPT = new ConfigValue<Boolean>(ConfigKey.ALLOW_PARAM_PROMPT);

    /** switch to disable commands from allow list transfer */
    private static final ConfigValue<Boolean> OVERWRITE = new ConfigValue<Boolean>(ConfigKey.ALLOW_PARAM_INIT);

    /** switch to disable selection formula */
    private static final ConfigValue<Boolean> SF = new ConfigValue<Boolean>(ConfigKey.ALLOW_PARAM_SF);

    /** switch to disable group formula */
    private static final ConfigValue<Boolean> GF = new ConfigValue<Boolean>(ConfigKey.ALLOW_PARAM_GF);

    /** switch to disable stop after page */
    private static final ConfigValue<Boolean> STOPAFTERPAGE = new ConfigValue<Boolean>(ConfigKey.ALLOW_PARAM_STOPAFTERPAGE);

    /**
     * Removes the profile based sensitive values from the given properties
     * @param props properties to check
     */
    public static void filterParameters(Properties props) {
        // Iterates a key snapshot; removing the current key during the loop is tolerated by the
        // Enumeration.
        for(final Enumeration<?> enumeration = props.keys() ; enumeration.hasMoreElements();) {
            final String key = (String)enumeration.nextElement();
            // The chain stops at the first matching rule, so each key is checked by at most one
            // rule; datasource, password and prompt match as case-insensitive prefixes, the rest
            // exactly.
            if (removeIfMatching(props, key, CCConstants.PropertyPrefix.datasource.name(), DATASOURCE, false) ||
                removeIfMatching(props, key, CCConstants.PropertyPrefix.password.name(), PASSWORD, false) ||
                removeIfMatching(props, key, CCConstants.PropertyPrefix.prompt.name(), PROMPT, false) ||
                removeIfMatching(props, key, "init", OVERWRITE, true) ||
                removeIfMatching(props, key, "sf", SF, true) ||
                removeIfMatching(props, key, "gf", GF, true)) {
               continue;
            }
            removeIfMatching(props, key, "stopafterpage", STOPAFTERPAGE, true);
        }
    }

    /**
     * Removes a property from a given {@link Properties} object if the key matches and the {@link ConfigValue} is false.
     * @param props properties to check
     * @param key key in the properties to check
     * @param keyPrefix expected value for the key
     * @param configValue {@link ConfigValue} which determines if the parameter is allowed/needed
     * @param exactMatch determines if the key has to match exactly or as prefix
     * @return returns true if the key matches, whether or not the entry was removed
     */
    private static boolean removeIfMatching(Properties props, String key, String keyPrefix,
            ConfigValue<Boolean> configValue, boolean exactMatch) {
        // Only the key is lowercased, so keyPrefix must be lowercase to match.
        if ((exactMatch && key.toLowerCase().equals(keyPrefix))
                || (!exactMatch && key.toLowerCase().startsWith(keyPrefix))) {
            if (!configValue.get()) {
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug("Removing disabled property: " + key);
                }
                // The original key is removed, keeping its original case.
                props.remove(key);
                //keep export_fmt parameter if it used in the viewer parameter
                if (exactMatch && "init".equalsIgnoreCase(key) && !props.containsKey("viewer")) {
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug("Removing disabled property: export_fmt");
                    }
                    props.remove("export_fmt");
                }
            }
            // Matching returns true even when allowed, so the caller stops trying other rules.
            return true;
        }
        return false;
    }
}
