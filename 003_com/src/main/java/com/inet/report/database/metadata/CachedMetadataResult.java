package com.inet.report.database.metadata;

import com.inet.report.Database;

/**
 * The result object of the metadata cache.
 */
public class CachedMetadataResult {

    private Database.ProcedureInfo dataSourceType;
    private boolean enabled = false;

    /**
     * Create a new cached metadata result for the given meta data
     *
     * @param enabled true if the metadata are enabled
     * @param dataSourceType the type of the meta data
     */
    public CachedMetadataResult( boolean enabled, Database.ProcedureInfo dataSourceType ) {
        this.enabled = enabled;
        this.dataSourceType = dataSourceType;
    }

    /**
     * Return, whether the cached result is enabled or not.
     *
     * @return true if the meta data are enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The type of the metadata
     *
     * @return the type of the metadata
     */
    public Database.ProcedureInfo getDataSourceType() {
        return dataSourceType;
    }
}
