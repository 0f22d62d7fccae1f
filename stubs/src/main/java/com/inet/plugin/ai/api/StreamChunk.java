/*
 * Stand-in for the AI plugin API (plugin `ai`, com.inet.plugin.ai.api), which is not part of this project: an AI
 * provider is an outside service. Only the members the ad hoc reporting calls, with plain working behaviour.
 */
package com.inet.plugin.ai.api;

/**
 * A part of a streamed answer; chunks of one answer share a group GUID.
 */
public class StreamChunk {

    private final String text;

    private final String chunkingGroupGUID;

    /**
     * Creates a chunk.
     * @param text the text of the chunk
     * @param chunkingGroupGUID the id of the answer the chunk belongs to
     */
    public StreamChunk( String text, String chunkingGroupGUID ) {
        this.text = text;
        this.chunkingGroupGUID = chunkingGroupGUID;
    }

    /**
     * @return the text of the chunk
     */
    public String getText() {
        return text;
    }

    /**
     * @return the id of the answer the chunk belongs to
     */
    public String getChunkingGroupGUID() {
        return chunkingGroupGUID;
    }
}
