package com.inet.config.provider;

import com.inet.config.ConfigurationManager;
import com.inet.config.structure.provider.ConfigStructureProvider;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Configuration information needed for the {@link com.inet.config.ConfigurationManager}.
 */
public interface ConfigurationProvider
{

    /**
     * @return the configuration manager
     */
    ConfigurationManager getConfigurationManager();

    /**
     * @return the structure providers
     */
    List<ConfigStructureProvider> getStructureProviders();

    /**
     * @return the context path of the server
     */
    @Nullable
    String getContextPath();

    /**
     * @return the application key
     */
    @Nullable
    String getApplicationKey();

    /**
     * The recovery configuration name.
     * 
     * @return the configuration name of the CLI
     */
    @Nullable
    String getRecoveryConfiguration();

    /**
     * @return true if the configuration manager is in recovery mode
     */
    boolean isRecoveryMode();

    /**
     * Get the name of a scope.
     * 
     * @param scope the scope
     * @return the name
     */
    @Nonnull
    String getScopeName( int scope );

    /**
     * Check if the scope is readable.
     * 
     * @param scope the scope
     * @return the readable state of the scope
     */
    boolean isReadable( int scope );

    /**
     * Check if the scope is writable.
     * 
     * @param scope the scope
     * @return the writable state of the scope
     */
    boolean isWriteable( int scope );
}
