package com.inet.report.config;

import com.inet.report.config.structure.model.ConfigKey;

import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A ConfigValues for the current configuration used in the server application. The values are a object of the class based
 * on the given ConfigKey. When you use this class you need to check for changes on this class and update all data based
 * on this configuration values.
 * <p>
 * For more information see {@link ConfigValue} for one value that may faster but you need for each ConfigKey a own ConfigValue
 * object to get the value.
 * <p>
 * If a string stored in the configuration is invalid for the object creation the last value on this point will kept.
 *
 * @see ConfigValue
 */
public abstract class ConfigValues {

    private ConfigKey[] keys;
    private final HashMap<ConfigKey, ConfigValue> map = new HashMap<ConfigKey, ConfigValue>();

    /**
     * create the ConfigValues based on the given {@link ConfigKey}s<br>
     * for more details see {@link #init(ConfigKey...)}.
     *
     * @param keys {@link ConfigKey}s
     */
    public ConfigValues(@Nonnull ConfigKey... keys) {
        init(keys);
    }

    /**
     * empty constructor, use {@link #init(ConfigKey...)} to configure the object
     */
    public ConfigValues() {
    }

    /**
     * initializes the ConfigValues based on the given {@link ConfigKey}s.<br>
     * When one of the ConfigKeys has an invalid optional value the last value will kept.
     *
     * @param keys the keys
     */
    public void init(@Nonnull ConfigKey... keys) {
        this.keys = keys;
        for (ConfigKey configKey : keys) {
            map.put(configKey, new ConfigValue<Object>(configKey, false));
        }
        final ConfigurationManager configurationManager = ConfigurationManager.getInstance();
        configurationManager.addConfigurationChangeListener(new ConfigurationChangeListener() {
            @Override
            public void configurationChanged(ConfigurationChangeEvent event) {
                if (event.getType() == ConfigurationChangeEvent.TYPE_CHANGE) {
                    if (!event.isCurrentConfiguration()) {
                        return;
                    }
                    Configuration configuration = configurationManager.get(event.getChangedConfigurationScope(),
                            event.getChangedConfigurationName());
                    refreshAll(configuration);
                } else if (event.getType() == ConfigurationChangeEvent.TYPE_MODIFY) {
                    if (!event.isCurrentConfiguration()) {
                        return;
                    }
                    List<String> keyList = ((ConfigurationModificationEvent)event).getChangedKeys();
                    boolean changed = false;
                    for (ConfigKey configKey : ConfigValues.this.keys) {
                        if (keyList.contains(configKey.getKey())) {
                            changed |= valueChanged(configKey, event);
                        }
                    }
                    if (changed) {
                        changed();
                    }
                }
            }

            private boolean valueChanged(ConfigKey configKey, ConfigurationChangeEvent event) {
                Configuration configuration = configurationManager.get(event.getChangedConfigurationScope(),
                        event.getChangedConfigurationName());
                return refreshValue(configKey, configuration);
            }
        });
        /* init values */
        Configuration configuration = configurationManager.getCurrent();
        refreshAll(configuration);
    }

    private void refreshAll(Configuration configuration) {
        boolean changed = false;
        for (ConfigKey configKey : keys) {
            changed |= refreshValue(configKey, configuration);
        }
        if (changed) {
            changed();
        }
    }

    /**
     * method that would called from all methods if a configuration value has changed.<br>
     * To update all derived data from this values use this method for the calculation.
     */
    protected abstract void changed();

    /**
     * @param configKey
     * @param configuration
     * @return true if the value has changed
     * @throws IllegalArgumentException
     */
    private boolean refreshValue(ConfigKey configKey, Configuration configuration) throws IllegalArgumentException {
        return map.get(configKey).updateFromConfiguration(configuration);
    }

    /**
     * get the value for a key
     * an invalid key may result in exceptions
     *
     * @param configKey
     * @return the object or null if the last value on this point was invalid
     */
    public Object get(ConfigKey configKey) {
        return map.get(configKey).get();
    }

}
