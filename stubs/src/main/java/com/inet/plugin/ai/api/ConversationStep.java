/*
 * Stand-in for the AI plugin API (plugin `ai`, com.inet.plugin.ai.api), which is not part of this project: an AI
 * provider is an outside service. Only the members the ad hoc reporting calls, with plain working behaviour.
 */
package com.inet.plugin.ai.api;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A step of a conversation: a text and its kind, for the assistant the tool calls it made.
 */
public class ConversationStep {

    private final String text;

    private final ConversationStepType stepType;

    private final List<Map<String, Object>> toolCalls;

    /**
     * Creates a step without tool calls.
     * @param text the text
     * @param stepType the kind
     */
    public ConversationStep( @Nullable String text, @Nonnull ConversationStepType stepType ) {
        this( text, stepType, null );
    }

    /**
     * Creates a step.
     * @param text the text
     * @param stepType the kind
     * @param toolCalls the tool calls of an assistant step or null
     */
    public ConversationStep( @Nullable String text, @Nonnull ConversationStepType stepType, @Nullable List<Map<String, Object>> toolCalls ) {
        this.text = text;
        this.stepType = stepType;
        this.toolCalls = toolCalls;
    }

    /**
     * @return the text or null
     */
    @Nullable
    public String getText() {
        return text;
    }

    /**
     * @return the kind
     */
    @Nonnull
    public ConversationStepType getStepType() {
        return stepType;
    }

    /**
     * @return the tool calls or null
     */
    @Nullable
    public List<Map<String, Object>> getToolCalls() {
        return toolCalls;
    }

    /**
     * Passes each tool call of this step to the consumer: a call is a map with the function "name" and its
     * "arguments" map.
     * @param consumer gets the name and the arguments of each call
     */
    @SuppressWarnings( "unchecked" )
    public void calls( @Nonnull BiConsumer<String, Map<String, Object>> consumer ) {
        if( toolCalls != null ) {
            for( Map<String, Object> call : toolCalls ) {
                Object args = call.get( "arguments" );
                consumer.accept( (String)call.get( "name" ), args instanceof Map ? (Map<String, Object>)args : Map.of() );
            }
        }
    }
}
