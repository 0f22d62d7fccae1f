/*
 * Stand-in for the AI plugin API (plugin `ai`, com.inet.plugin.ai.api), which is not part of this project: an AI
 * provider is an outside service. Only the members the ad hoc reporting calls, with plain working behaviour.
 */
package com.inet.plugin.ai.api;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A request to an AI provider: prompt, history, the tools the model may call and how to answer.
 */
public class AIRequest {

    private final String source;

    private final String prompt;

    private final ResponseHandler responseHandler;

    private final List<ConversationStep> history;

    private final List<AITool> tools;

    private String systemPrompt;

    private boolean streaming;

    private Consumer<StreamChunk> streamHandler;

    private ContentSizeExceededStrategy contentSizeExceededStrategy = ContentSizeExceededStrategy.FAIL;

    private boolean forceTool;

    private int maximumToolCalls;

    private volatile boolean cancelled;

    /**
     * Creates a request.
     * @param source the name of the caller
     * @param prompt the user prompt
     * @param responseHandler receives the answer
     * @param history the conversation so far or null
     * @param tools the tools the model may call
     */
    public AIRequest( @Nonnull String source, @Nonnull String prompt, @Nonnull ResponseHandler responseHandler, @Nullable List<ConversationStep> history, @Nonnull List<AITool> tools ) {
        this.source = source;
        this.prompt = prompt;
        this.responseHandler = responseHandler;
        this.history = history;
        this.tools = tools;
    }

    public String getSource() {
        return source;
    }

    public String getPrompt() {
        return prompt;
    }

    public ResponseHandler getResponseHandler() {
        return responseHandler;
    }

    public List<ConversationStep> getHistory() {
        return history;
    }

    public List<AITool> getTools() {
        return tools;
    }

    public String getSystemPrompt() {
        return systemPrompt;
    }

    public void setSystemPrompt( String systemPrompt ) {
        this.systemPrompt = systemPrompt;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public void setStreaming( boolean streaming ) {
        this.streaming = streaming;
    }

    public Consumer<StreamChunk> getStreamHandler() {
        return streamHandler;
    }

    public void setStreamHandler( Consumer<StreamChunk> streamHandler ) {
        this.streamHandler = streamHandler;
    }

    public ContentSizeExceededStrategy getContentSizeExceededStrategy() {
        return contentSizeExceededStrategy;
    }

    public void setContentSizeExceededStrategy( ContentSizeExceededStrategy contentSizeExceededStrategy ) {
        this.contentSizeExceededStrategy = contentSizeExceededStrategy;
    }

    public boolean isForceTool() {
        return forceTool;
    }

    public void setForceTool( boolean forceTool ) {
        this.forceTool = forceTool;
    }

    public int getMaximumToolCalls() {
        return maximumToolCalls;
    }

    public void setMaximumToolCalls( int maximumToolCalls ) {
        this.maximumToolCalls = maximumToolCalls;
    }

    /**
     * Cancels the request; the communicator stops at the next step.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * @return true if the request was cancelled
     */
    public boolean isCancelled() {
        return cancelled;
    }
}
