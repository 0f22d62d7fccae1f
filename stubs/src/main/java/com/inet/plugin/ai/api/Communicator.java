/*
 * Stand-in for the AI plugin API (plugin `ai`, com.inet.plugin.ai.api), which is not part of this project: an AI
 * provider is an outside service. Only the members the ad hoc reporting calls, with plain working behaviour.
 */
package com.inet.plugin.ai.api;

import javax.annotation.Nonnull;

/**
 * The connection to one AI provider.
 */
public interface Communicator {

    /**
     * @return the name of the provider
     */
    @Nonnull
    String getName();

    /**
     * Runs a request; the answer goes to the request's response handler.
     * @param request the request
     */
    void runRequest( @Nonnull AIRequest request );
}
