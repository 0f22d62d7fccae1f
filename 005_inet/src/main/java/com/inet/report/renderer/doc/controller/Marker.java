package com.inet.report.renderer.doc.controller;

/**
 * A {@link RenderItem} that marks a position by an int value
 */
public class Marker implements RenderItem
{

    private final int value;

    /**
     * Creates a new instance
     *
     * @param value
     */
    public Marker( int value )
    {
        super();
        this.value = value;
    }

    @Override
    public LayoutType getLayoutType()
    {
        return LayoutType.Marker;
    }

    @Override
    public boolean equals( Object obj )
    {
        // getClass is compared instead of using instanceof, so a subclass instance never equals a
        // plain Marker with the same value.
        if( obj == null || obj.getClass() != getClass() )
        {
            return false;
        }
        Marker that = (Marker)obj;
        return value == that.value;
    }

    @Override
    public int hashCode()
    {
        // The value itself is the hash, which is consistent with equals comparing only the value.
        return value;
    }
}
