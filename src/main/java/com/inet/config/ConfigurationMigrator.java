package com.inet.config;

import com.inet.annotations.PublicApi;

/**
 * Migrates configurations to an up to date state.
 */
@PublicApi
public interface ConfigurationMigrator
{
    /**
     * Migrates a configuration. Is called for writable, non-empty configurations when they are created, imported or
     * set as current, and for already migrated configurations when the migrator is added.
     *
     * @param configuration configuration to migrate
     */
    void migrate( Configuration configuration );
}
