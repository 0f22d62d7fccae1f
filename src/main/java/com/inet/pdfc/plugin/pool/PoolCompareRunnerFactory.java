/*
 * Registers the pooled compare mode under the configuration value "pooled" and hands out a
 * job-based runner for each request.
 */
package com.inet.pdfc.plugin.pool;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.plugin.interfaces.CompareRunner;
import com.inet.pdfc.plugin.interfaces.CompareRunnerFactory;

@InternalApi
public class PoolCompareRunnerFactory implements CompareRunnerFactory {
    
    /**
     * Configuration parameter for this {@link CompareRunnerFactory}
     */
    public static final String CONFIG_VALUE = "pooled";

    @Override
    public CompareRunner createInstance() {
        // A new runner is created on every call; none is cached.
        return new JobCompareRunner();
    }

    @Override
    public String getExtensionName() {
        return CONFIG_VALUE;
    }

}
