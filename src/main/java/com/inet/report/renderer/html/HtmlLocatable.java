package com.inet.report.renderer.html;

/**
 * An element which can be referenced by a style name.
 */
public class HtmlLocatable
{
    private int id;

    private String label;

    public HtmlLocatable( int id )
    {
        this.id = id;
    }

    @Override
    public int hashCode()
    {
        return id;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( obj == this )
        {
            return true;
        }
        if( !(obj instanceof HtmlLocatable) )
        {
            return false;
        }
        return ((HtmlLocatable)obj).id == id;
    }

    /**
     * @param label the label to set
     */
    public void setLabel( String label )
    {
        this.label = label;
    }

    /**
     * @return the label
     */
    public String getLabel()
    {
        return label;
    }

    /**
     * @return the id
     */
    public int getId()
    {
        return id;
    }
}
