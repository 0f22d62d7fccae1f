package com.inet.report.config;

import com.inet.report.SkipDotNetCapitalizing;
import com.inet.report.config.structure.model.ConfigKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A ConfigValue for the current configuration used in the server application. The value is a object of the class based
 * on the given ConfigKey. When you use this class you need to check for changes on this class and update all data based
 * on this configuration value.
 * <p>
 * ConfigKey need a supported class to work correctly. Currently this classes are supported:
 * <ul>
 * <li>Any class that support the method {@code static ? valueOf(String)}, Objects will be created on this method with
 * the string value that is stored in the current configuration</li>
 * <li>Any class that support the Constructor with {@code (String)}, objects will be created based on {@code new ?(String)},
 * first with the string stored in the configuration and after a possible error the default value of the ConfigKey will be
 * used. If also the default value is invalid (not possible) you get a {@link IllegalArgumentException}</li>
 * </ul>
 * <p>
 * If neither the string stored in the configuration nor the default value can be used for the object creation you get a
 * {@link IllegalArgumentException}.
 *
 * @param <T> the type of the value
 * @see ConfigValues
 */
@SkipDotNetCapitalizing
public class ConfigValue<T> {

    private final ConfigKey key;

    private T value;

    private Object lastRawValue = this;

    /**
     * create the ConfigValue object based on the given {@link ConfigKey}
     *
     * @param key {@link ConfigKey}
     * @throws IllegalArgumentException
     */
    public ConfigValue(@Nonnull ConfigKey key) throws IllegalArgumentException {
        this(key, true);
    }

    /*package*/ConfigValue(@Nonnull ConfigKey key, boolean bAttachToConfig) throws IllegalArgumentException {
        this.key = key;
        if (bAttachToConfig) {
            final ConfigurationManager configurationManager = ConfigurationManager.getInstance();
            configurationManager.addConfigurationChangeListener(new ConfigurationChangeListener() {
                @Override
                public void configurationChanged(ConfigurationChangeEvent event) {
                    if (event.getType() == ConfigurationChangeEvent.TYPE_CHANGE) {
                        reloadValue(event);
                    } else if (event.getType() == ConfigurationChangeEvent.TYPE_MODIFY) {
                        if (!event.isCurrentConfiguration()) {
                            return;
                        }
                        if (((ConfigurationModificationEvent)event).getChangedKeys().contains(key.getKey())) {
                            reloadValue(event);
                        }
                    }
                }

                private void reloadValue(ConfigurationChangeEvent event) {
                    Configuration configuration = configurationManager.get(event.getChangedConfigurationScope(),
                            event.getChangedConfigurationName());
                    ConfigValue.this.updateFromConfiguration(configuration);
                }
            });

            /* init value */
            Configuration configuration = configurationManager.getCurrent();
            updateFromConfiguration(configuration);
        }
    }

    /**
     * @param newConfiguration
     * @return true if the value has changed
     * @throws IllegalArgumentException
     */
    /*package*/boolean updateFromConfiguration(Configuration newConfiguration) throws IllegalArgumentException {
        String newRawValue = newConfiguration.get(key.getKey(), key.getDefault());
        if (newRawValue == null) {
            if (lastRawValue == null) {
                return false;
            }
        } else {
            if (newRawValue.equals(lastRawValue)) {
                return false;
            }
        }
        setValue(newRawValue);
        lastRawValue = newRawValue;
        return true;
    }

    protected void setValue(@Nullable String newRawValue) throws IllegalArgumentException {
        if (newRawValue == null) {
            value = null;
        } else {
            value = parseValue(newRawValue);
        }
    }

    @SuppressWarnings("unchecked")
    protected T parseValue(@Nonnull String newRawValue) throws IllegalArgumentException {
        Class clazz = key.getType();
        Constructor constructor;
        Method valueOf;
        try {
            if (clazz == String.class) {
                if (newRawValue.isEmpty()) {
                    return (T)key.getDefault();
                }
                return (T)newRawValue;
            }
            valueOf = clazz.getMethod("valueOf", String.class); // $NON-NLS-1$
            try {
                return (T)valueOf.invoke(null, newRawValue);
            } catch (Exception ex) {
                // ignore
            }
        } catch (Exception ex) {
            // ignore && init constructor
            try {
                constructor = clazz.getConstructor(String.class);
                try {
                    return (T)constructor.newInstance(newRawValue);
                } catch (Exception ex2) {
                    // retry with the default value
                    return (T)constructor.newInstance(key.getDefault());
                }
            } catch (Exception ex2) {
                throw new IllegalArgumentException("Not supported class: " + clazz, ex); // $NON-NLS-1$
            }
        }
        // retry valueOf with the default value
        try {
            return (T)valueOf.invoke(null, key.getDefault());
        } catch (Exception ex3) {
            throw new IllegalArgumentException("Not supported class: " + clazz, ex3); // $NON-NLS-1$
        }
    }

    /**
     * get the current value of the ConfigValue object
     *
     * @return the object of the class based on the ConfigKey in the value creation.
     */
    public T get() {
        return value;
    }

}
