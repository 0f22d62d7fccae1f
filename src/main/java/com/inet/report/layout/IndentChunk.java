package com.inet.report.layout;

/**
 * Chunk that only takes horizontal space, as a paragraph indent or in place of a tab.
 */
public class IndentChunk extends Chunk {

    /**
     * Shared instance, so it must not be changed.
     */
    public static final Chunk INDENT  = new IndentChunk( 300 );
    
    private boolean isTab;
    
    public IndentChunk( int indent )
    {
        setWidth( indent );
        // chunkType 5 marks indent chunks; both constructors must set it.
        chunkType = 5;
    }
    
    public IndentChunk( int indent, boolean isTab )
    {
        setWidth( indent );
        this.isTab = isTab;
        chunkType = 5;
    }
    
    public String toString()
    {
        return "\t";
    }

    /**
     * Gets if this is the replacement of a tab character or if it is a paragraph indent
     * @return true if this is the replacement of a tab character
     */
    public boolean isTab()
    {
        return isTab;
    }
}
