package com.inet.report.layout;

/**
 * A line break element.
 * 
 * 
 */
public class LineBreakElement extends LayoutElement
{
    private boolean marked;

    private String text = "";

    private FontKey position;

    private boolean centered;

    private boolean justified;

    private FontProperties source;

    public LineBreakElement( FontProperties source )
    {
        // Marks this element as a line break kind.
        kind = 2;
        this.source = source;
    }

    /**
     * Return the text of the line break.
     * 
     * @return String
     */
    public final String getText()
    {
        return text;
    }

    /**
     * Load this linebreak from a textchunk element.
     * 
     * @param chunk the text chunk
     */
    public final void loadFrom( TextChunk chunk )
    {
        text = chunk.getText();
        // The chunk's style is stored as the position key.
        position = chunk.getStyle();
    }

    /**
     * Return the font position.
     * 
     * @return the font key
     */
    public final FontKey getPosition()
    {
        return position;
    }

    /**
     * Only here to match TextChunk.
     * 
     * @return true if marked
     */
    public final boolean isMarked()
    {
        return marked;
    }

    /**
     * Only here to match TextChunk.
     * 
     * @param marked the new marked state
     */
    public final void setMarked( boolean marked )
    {
        this.marked = marked;
    }

    private boolean singleBreak = false;

    public void setSingleBreak( boolean flag )
    {
        this.singleBreak = flag;
    }

    public boolean isSingleBreak()
    {
        return singleBreak;
    }

    private boolean fixed = false;

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // The single or double escaped-newline form reflects a single or paragraph break.
        return singleBreak ? "\\n" : "\\n\\n";
    }

    public boolean isFixed()
    {
        return fixed;
    }

    public void setFixed( boolean fixed )
    {
        this.fixed = fixed;
    }

    public boolean isCentered()
    {
        return centered;
    }
    
    public boolean isJustified()
    {
        return justified;
    }
    
    public void setCentered( boolean centered )
    {
        this.centered = centered;
    }
    
    public void setJustified( boolean justified )
    {
        this.justified = justified;
    }

    public int getLineSpacing()
    {
        if( source == null )
            return 0;
        return source.getLineSpacing();
    }

    public int getSpaceAfter()
    {
        if( source == null )
            return 0;
        return source.getSpaceAfter();
    }
    
    public int getFirstLineIndent()
    {
        // Without a source, the values are defaults: indent MIN_VALUE as a marker, scale 1, and 0
        // for the rest.
        if( source == null )
            return Integer.MIN_VALUE;
        return source.getFirstLineIndent();
    }
    
    public double getScaleFactor()
    {
        if( source == null )
            return 1;
        return source.getScaleFactor();
    }
    
    public int getLeftMargin()
    {
        if( source == null )
            return 0;
        return source.getLeftMargin();
    }
}
