package com.inet.gwt.common.server;

import com.inet.report.config.structure.model.ConfigCategory;

/**
 * Provides a configuration interface for a module.
 */
public interface IModuleConfig {

    /**
     * @return the name of the group the module belongs to or null for default group
     */
    public String getGroupName();

    /**
     * @return the config category
     */
    public ConfigCategory getCategory();
}
