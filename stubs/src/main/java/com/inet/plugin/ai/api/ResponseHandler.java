/*
 * Stand-in for the AI plugin API (plugin `ai`, com.inet.plugin.ai.api), which is not part of this project: an AI
 * provider is an outside service. Only the members the ad hoc reporting calls, with plain working behaviour.
 */
package com.inet.plugin.ai.api;

import javax.annotation.Nonnull;

/**
 * Receives the final answer of an AI request.
 */
public interface ResponseHandler {

    /**
     * Called once when the request has finished or failed.
     * @param response the answer
     */
    void handle( @Nonnull AIResponse response );
}
