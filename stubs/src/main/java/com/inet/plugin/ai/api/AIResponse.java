/*
 * Stand-in for the AI plugin API (plugin `ai`, com.inet.plugin.ai.api), which is not part of this project: an AI
 * provider is an outside service. Only the members the ad hoc reporting calls, with plain working behaviour.
 */
package com.inet.plugin.ai.api;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The answer of an AI request: the conversation history including it, or an error text.
 */
public class AIResponse {

    private final String errorText;

    private final List<ConversationStep> history;

    /**
     * Creates an answer.
     * @param errorText the error text if the request failed, else null
     * @param history the conversation history after the request
     */
    public AIResponse( @Nullable String errorText, @Nullable List<ConversationStep> history ) {
        this.errorText = errorText;
        this.history = history;
    }

    /**
     * @return the error text or null
     */
    @Nullable
    public String getErrorText() {
        return errorText;
    }

    /**
     * @return the conversation history after the request
     */
    @Nullable
    public List<ConversationStep> getHistory() {
        return history;
    }
}
