package com.inet.report.list;

import com.inet.lib.list.IntObjectMap;

import java.awt.Font;

/**
 * Special and efficient implementation of {@link java.util.Map} with int keys.
 */
public class IntPropertyMap extends IntObjectMap
{
    private static final long serialVersionUID = 7842019381054856525L;

    /**
     * @return the value of this property or 0 if the property is not set
     */
    public final int getIntProperty( int key )
    {
        // The cast fails with a ClassCastException if another type was stored under this key;
        // values of all getters share one key space.
        Integer value = (Integer)super.get( key );
        if( value == null )
        {
            return 0; // if not set return default property value
        }
        return value.intValue();
    }

    /**
     * @return the value of this property or 0.0 if the property is not set
     */
    public final double getDoubleProperty( int key )
    {
        Double value = (Double)super.get( key );
        if( value == null )
        {
            return 0.0; // if not set return default property value
        }
        return value.doubleValue();
    }

    /**
     * @return the value of this property or null if the property is not set
     */
    public final String getStringProperty( int key )
    {
        return (String)super.get( key );
    }

    /**
     * @return the value of this property or false if the property is not set
     */
    public final boolean getBooleanProperty( int key )
    {
        Boolean value = (Boolean)super.get( key );
        if( value == null )
        {
            return false; // if not set return default property value
        }
        return value.booleanValue();
    }

    /**
     * @return the value of this property or null if the property is not set
     */
    public final Font getFontProperty( int key )
    {
        return (Font)super.get( key );
    }

    /**
     * Compares against the default-filled value, so an unset key matches false.
     */
    public final boolean checkBoolean( int key, boolean a )
    {
        return a == getBooleanProperty( key );
    }

    public final boolean checkString( int key, String a )
    {
        // special check for null is needed as long as the default value returned
        // by getStringProperty( key ) is null (and not the empty string)
        String b = getStringProperty( key );
        if( a == null && b == null )
        {
            return true;
        }
        else if( a == null )
        {
            return false;
        }
        return a.equals( b );
    }

    /**
     * An unset key reads as 0, so checking for 0 returns true whether or not the key was set.
     */
    public final boolean checkInteger( int key, int a )
    {
        return a == getIntProperty( key );
    }

    public final boolean checkFont( int key, Font a )
    {
        // special check for null is needed as long as the default value returned
        // by getFontProperty( key ) is null
        Font b = getFontProperty( key );
        if( a == null && b == null )
        {
            return true;
        }
        else if( a == null )
        {
            return false;
        }
        return a.equals( b );
    }

    /**
     * Uses primitive ==, so a stored NaN never matches, even NaN itself.
     */
    public final boolean checkDouble( int key, double a )
    {
        return a == getDoubleProperty( key );
    }
}
