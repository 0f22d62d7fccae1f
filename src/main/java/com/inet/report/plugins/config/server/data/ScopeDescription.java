package com.inet.report.plugins.config.server.data;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * Describes a scope of configurations and the configurations it holds.
 */
@JsonData
public class ScopeDescription
{

    /**
     * The scope constant.
     */
    private int scope;

    /**
     * The display name of the scope.
     */
    private String name;

    /**
     * True if configurations can be created, changed and deleted in this scope.
     */
    private boolean writeable;

    /**
     * The configurations of the scope, sorted by name.
     */
    private List<ConfigDescription> configs;

    /**
     * Creates the description.
     *
     * @param scope the scope constant
     * @param name the display name
     * @param writeable true if the scope can be changed
     * @param configs the configurations of the scope
     */
    public ScopeDescription( int scope, String name, boolean writeable, List<ConfigDescription> configs )
    {
        this.scope = scope;
        this.name = name;
        this.writeable = writeable;
        this.configs = configs;
    }
}
