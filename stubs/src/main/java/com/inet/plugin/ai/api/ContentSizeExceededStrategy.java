/*
 * Stand-in for the AI plugin API (plugin `ai`, com.inet.plugin.ai.api), which is not part of this project: an AI
 * provider is an outside service. Only the members the ad hoc reporting calls, with plain working behaviour.
 */
package com.inet.plugin.ai.api;

/**
 * What happens if the content of a request exceeds the context size of the model.
 */
public enum ContentSizeExceededStrategy {
    FAIL, TRUNCATE_FROM_BEGINNING
}
