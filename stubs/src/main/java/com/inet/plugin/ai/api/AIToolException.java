/*
 * Stand-in for the AI plugin API (plugin `ai`, com.inet.plugin.ai.api), which is not part of this project: an AI
 * provider is an outside service. Only the members the ad hoc reporting calls, with plain working behaviour.
 */
package com.inet.plugin.ai.api;

/**
 * A failed tool call; the message is returned to the model.
 */
public class AIToolException extends Exception {

    /**
     * Creates the exception.
     * @param message the message for the model
     */
    public AIToolException( String message ) {
        super( message );
    }
}
