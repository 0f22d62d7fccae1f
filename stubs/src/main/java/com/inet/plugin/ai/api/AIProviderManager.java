/*
 * Stand-in for the AI plugin API (plugin `ai`, com.inet.plugin.ai.api), which is not part of this project: an AI
 * provider is an outside service. Only the members the ad hoc reporting calls, with plain working behaviour.
 */
package com.inet.plugin.ai.api;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.config.ConfigKey;
import com.inet.plugin.ServerPluginManager;

/**
 * Finds the AI providers, the Communicator extensions registered with the plugin manager.
 */
public class AIProviderManager {

    /**
     * The configuration key of the configured AI providers.
     */
    public static final ConfigKey AI_PROVIDERS = new ConfigKey( "ai.providers", "", String.class );

    private static final AIProviderManager INSTANCE = new AIProviderManager();

    /**
     * @return the instance
     */
    @Nonnull
    public static AIProviderManager getInstance() {
        return INSTANCE;
    }

    /**
     * Finds the communicator of a provider.
     * @param name the provider name; null or empty for the first provider
     * @return the communicator or null if there is no such provider
     */
    @Nullable
    public Communicator resolveCommunicator( @Nullable String name ) {
        List<Communicator> communicators = ServerPluginManager.getInstance().get( Communicator.class );
        for( Communicator communicator : communicators ) {
            if( name == null || name.isEmpty() || name.equals( communicator.getName() ) ) {
                return communicator;
            }
        }
        return null;
    }
}
