/*
 * Stand-in for the AI plugin API (plugin `ai`, com.inet.plugin.ai.api), which is not part of this project: an AI
 * provider is an outside service. Only the members the ad hoc reporting calls, with plain working behaviour.
 */
package com.inet.plugin.ai.api;

import com.inet.lib.util.StringFunctions;

/**
 * Collects the chunks of a streamed markdown answer and gives the text so far as HTML (escaped, paragraphs and line
 * breaks kept).
 */
public class MarkDownChunks {

    /**
     * Converts a whole markdown text to HTML like {@link #getHtml()}.
     */
    public static final MarkDownChunks CONVERTER = new MarkDownChunks();

    private final StringBuilder text = new StringBuilder();

    private String group;

    /**
     * Appends a chunk; a chunk of another answer starts over.
     * @param chunk the chunk
     */
    public void appendChunk( StreamChunk chunk ) {
        if( group == null || !group.equals( chunk.getChunkingGroupGUID() ) ) {
            text.setLength( 0 );
            group = chunk.getChunkingGroupGUID();
        }
        if( chunk.getText() != null ) {
            text.append( chunk.getText() );
        }
    }

    /**
     * @return the collected text as HTML
     */
    public String getHtml() {
        return convert( text.toString() );
    }

    /**
     * Converts a markdown text to HTML: escaped, paragraphs and line breaks kept.
     * @param markdown the text
     * @return the HTML
     */
    public String convert( String markdown ) {
        StringBuilder html = new StringBuilder();
        for( String paragraph : markdown.split( "\\n\\s*\\n" ) ) {
            html.append( "<p>" ).append( StringFunctions.encodeHTML( paragraph.trim() ).replace( "\n", "<br>" ) ).append( "</p>" );
        }
        return html.toString();
    }
}
