package com.inet.report.layout;

/**
 * Chunks build the Textstrings that will be analyzed for Line Breaks.
 */
public abstract class Chunk {

    int width; // Width of the Chunk in twips.

    /**
     * One of the *_CHUNK constants, set by the subclass constructor.
     */
    protected int chunkType;

    /**
     * All kind of TextChunk. 
     */
    public static final int TEXT_CHUNK = 1;

    /**
     * Linebreak chunk.
     */
    public static final int LINEBREAK_CHUNK = 2;

    public static final int BULLET_CHUNK = 3;

    public static final int LIST_CHUNK = 4;

    public static final int INDENT_CHUNK = 5;

    public static final int IMAGE_CHUNK = 6;

    /**
     * Only stored here; the meaning of the first and last flags comes from the callers.
     */
    private boolean first = false;

    public void setFirst(boolean value) {
        first = value;
    }

    public boolean isFirst() {
        return first;
    }

    private boolean isLast = false;

    public void setLast(boolean value) {
        isLast = value;
    }

    public boolean getIsLast() {
        return isLast;
    }

    /**
     * Set the width value of the Chunck.
     * 
     * @param width the chunks width
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Get the width value.
     * 
     * @return the width.
     */
    public int getWidth() {
        return width;
    }

    /**
     * Get the type of this chunk.
     * 
     * @return int the chunks type.
     */
    public int getChunkType() {
        return chunkType;
    }

    @Override
    public abstract String toString();
}
