/*
 * Holds a run of text drawn with one FontContext, exposes that context's font layout and colour,
 * and keeps the inherited width field. Only append, which adds the other chunk's width, and
 * setText, which remeasures through the layout, change that width.
 */
package com.inet.report.layout;

/**
 * The smallest chunk with one font and without line breaks.
 */
public class TextChunk extends Chunk {

    private String text;

    private FontContext fontContext;

    public TextChunk( String text, FontContext fontContext ) {
        this.chunkType = 1;
        this.text = text;
        this.fontContext = fontContext;
    }

    @Override
    public String toString() {
        return text + "(" + getWidth() + ")";
    }

    public String getText() {
        return text;
    }
    
    public void append(TextChunk chunk) {
        text = text.concat(chunk.text);
        width += chunk.getWidth();
    }

    public void appendTextIgnoreFont(String chunk) {
        text = text.concat(chunk);
    }

    /**
     * Contexts are compared by identity, not equals, so an equal but separate context counts as
     * different.
     */
    public boolean sameContext( TextChunk textChunk2 ) {
        return fontContext == textChunk2.getFontContext();
    }

    public FontLayout getFontLayout() {
        return fontContext.getFontLayout();
    }

    public int getColor() {
        return fontContext.getColor();
    }

    public void setText(String text) {
        this.text = text;
        this.width = fontContext.getFontLayout().stringWidth(text);
    }

    public FontContext getFontContext() {
        return fontContext;
    }
}
