package com.inet.report.list;

import java.io.Serializable;

/**
 * Maps int keys to strings.
 */
public final class IntStringMap implements Serializable
{

    private ObjectList2 map = new ObjectList2();

    /**
     * Returns the string that the underlying list gives for the key and the
     * given string.
     * 
     * @param hashCode the key
     * @param object the string passed to the list
     * @return the string returned by the list
     */
    public final String getStringOrDefault( final int hashCode, String object )
    {
        // The default-value handling is left to ObjectList2.getOrDefault; a non-String value fails
        // the cast with a ClassCastException.
        return (String)map.getOrDefault( hashCode, object );
    }

    /**
     * Puts a string for the key.
     * 
     * @param id the key
     * @param value the (not null) string
     * @return the previous string or null
     */
    public final String put( int id, String value )
    {
        return (String)map.put( id, value );
    }

    /**
     * <p>
     * Returns the string for this key, or null.
     * </p>
     * 
     * @param id the key
     * @return the string for this key or null
     */
    public final String getString( int id )
    {
        String s = (String)map.get( id );
        if( s != null )
        {
            return s;
        }
        return null;
    }
}// end of class definition
