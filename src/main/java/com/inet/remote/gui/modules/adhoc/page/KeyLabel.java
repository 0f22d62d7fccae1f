/*
 * Pairs a key with a display label; toString shows the label, while ordering and equality go by
 * the key alone.
 */
package com.inet.remote.gui.modules.adhoc.page;

import java.io.Serializable;

/**
 * Key label pair.
 */
public class KeyLabel implements Serializable, Comparable<KeyLabel>
{
    private String key;

    private String label;

    public KeyLabel( String key, String label )
    {
        this.key = key;
        this.label = label;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return label;
    }

    /**
     * @return the key
     */
    public String getKey()
    {
        return key;
    }

    /**
     * {@inheritDoc}
     */
    public int compareTo( KeyLabel o )
    {
        // A null key sorts before any non-null key, and two null keys compare as equal.
        if( getKey() == null )
            return o.getKey() == null ? 0 : -1;
        return getKey().compareTo( o.getKey() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        if( obj instanceof KeyLabel )
        {
            return compareTo( (KeyLabel)obj ) == 0;
        }
        // Objects that are not a KeyLabel reach Object's identity check, so they are never equal
        // to this one.
        return super.equals( obj );
    }
}
