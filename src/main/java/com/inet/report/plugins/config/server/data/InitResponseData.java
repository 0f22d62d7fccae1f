package com.inet.report.plugins.config.server.data;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * Response data of the start of the configuration page: the scopes with their configurations and the state of the server.
 */
@JsonData
public class InitResponseData
{

    /**
     * The view settings that the current user stored, null if none.
     */
    private String viewModel;

    /**
     * True if the application can hold more than one configuration.
     */
    private boolean multiConfigSupport;

    /**
     * The scopes that can be read.
     */
    private List<ScopeDescription> scopes;

    /**
     * True if the server runs in recovery mode.
     */
    private boolean recovery;

    /**
     * The name of the configuration to open first, null for the current one.
     */
    private String preferredConfigName;

    /**
     * The scope of the configuration to open first.
     */
    private int preferredConfigScope;

    /**
     * Sets the view settings of the current user.
     *
     * @param viewModel the view settings of the current user
     */
    public void setViewModel( String viewModel )
    {
        this.viewModel = viewModel;
    }

    /**
     * Sets whether the application can hold more than one configuration.
     *
     * @param multiConfigSupport whether the application can hold more than one configuration
     */
    public void setMultiConfigSupport( boolean multiConfigSupport )
    {
        this.multiConfigSupport = multiConfigSupport;
    }

    /**
     * Sets the scopes that can be read.
     *
     * @param scopes the scopes that can be read
     */
    public void setScopes( List<ScopeDescription> scopes )
    {
        this.scopes = scopes;
    }

    /**
     * Sets whether the server runs in recovery mode.
     *
     * @param recovery whether the server runs in recovery mode
     */
    public void setRecovery( boolean recovery )
    {
        this.recovery = recovery;
    }

    /**
     * Sets the name of the configuration to open first.
     *
     * @param preferredConfigName the name of the configuration to open first
     */
    public void setPreferredConfigName( String preferredConfigName )
    {
        this.preferredConfigName = preferredConfigName;
    }

    /**
     * Sets the scope of the configuration to open first.
     *
     * @param preferredConfigScope the scope of the configuration to open first
     */
    public void setPreferredConfigScope( int preferredConfigScope )
    {
        this.preferredConfigScope = preferredConfigScope;
    }
}
