package com.inet.report.layout;

import com.inet.report.pool.PoolFont;

/**
 * Key for a pooled font, compared by its id.
 * 
 */
public final class StyleKey
{

    public PoolFont font;
    public int id;
    public int index;

    public StyleKey( PoolFont font, int id, int index )
    {
        this.font = font;
        this.id = id;
        this.index = index;
    }

    /**
     * Equality depends on id alone. hashCode is not overridden, so equal keys can land in
     * different hash buckets.
     */
    public final boolean equals( Object o )
    {
        return o instanceof StyleKey && ( ( StyleKey )o ).id == id;
    }
}
