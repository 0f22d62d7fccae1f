package com.inet.graphics.buffered;

import com.inet.annotations.InternalApi;

/**
 * ID for an object that is used by the buffered graphics.
 */
@InternalApi
public final class GraphicsObjectID
{
    /**
     * The value of the object id.
     */
    private final int value;

    /**
     * Flag for a released id.
     */
    private transient boolean released;

    /**
     * Create a new {@link GraphicsObjectID}.
     *
     * @param id The value of the {@link GraphicsObjectID}.
     */
    GraphicsObjectID( int id )
    {
        // The value alone defines identity; the released flag takes no part in equals or hashCode,
        // so a released id still equals a live one with the same value.
        this.value = id;
    }

    /**
     * @return the hashCode is the int value as for an {@link Integer}.
     */
    @Override
    public int hashCode()
    {
        return value;
    }

    /**
     * Both graphics object id are equals if both have the same value.
     */
    @Override
    public boolean equals( Object obj )
    {
        if( obj instanceof GraphicsObjectID )
        {
            return value == ( (GraphicsObjectID)obj ).value;
        }
        return false;
    }

    /**
     * @return the int value of the id.
     */
    public int intValue()
    {
        return value;
    }

    /**
     * Mark this id as released.
     */
    void markReleased()
    {
        // Released state is transient and never reset here, so it is lost on serialization and a
        // deserialized id reports not released.
        released = true;
    }

    /**
     * @return true if this id is released.
     */
    boolean isReleased()
    {
        return released;
    }

}
