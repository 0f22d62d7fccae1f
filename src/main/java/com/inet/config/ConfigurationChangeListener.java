package com.inet.config;

import com.inet.annotations.PublicApi;

/**
 * This interface is for notifications about changes inside the ConfigurationManager.
 *
 */
@PublicApi
public interface ConfigurationChangeListener
{

    /**
     * A configuration was changed.
     * <p>
     * If a configuration that is not registered as the current configuration was changed, the application must check
     * if it can be applied. It can compare the used configuration, use {@link ConfigurationManager#getCurrent()}, with
     * the registered configuration, use {@link ConfigurationManager#get(java.lang.String)}, and only apply the new
     * configuration if both are equal.
     * </p>
     *
     * @param configurationChangeEvent
     *            event object that identifies the changed configuration. Never null.
     */
    public void configurationChanged( ConfigurationChangeEvent configurationChangeEvent );

}
