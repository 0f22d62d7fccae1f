package com.inet.report.list;

import java.awt.Font;

/**
 * A list of attribute values with typed access.
 */
public final class AttributeList extends ObjectList2
{

    /**
     * Returns the value of the attribute for the key.
     * 
     * @param key of the attribute
     * @return the value for this key
     * @throws ClassCastException if value is not an integer
     */
    public final int getInt( int key )
    {
        // A missing key gives 0, so equalsInt cannot tell a stored 0 apart from an absent key.
        Integer i = (Integer)super.get( key );
        if( i == null )
        {
            return 0;
        }
        return i.intValue();
    }

    /**
     * Returns the value of the attribute for the key.
     * 
     * @param key of the attribute
     * @return the value for this key
     * @throws ClassCastException if value is not an double
     */
    private double getDouble( int key )
    {
        // A missing key gives 0.0, as getInt does.
        Double d = (Double)super.get( key );
        if( d == null )
        {
            return 0;
        }
        return d.doubleValue();
    }

    /**
     * Returns the value of the attribute for the key.
     * 
     * @param key of the attribute
     * @return the value for this key
     * @throws ClassCastException if value is not an String
     */
    public final String getString( int key )
    {
        return (String)super.get( key );
    }

    /**
     * Returns the value of the attribute for the key.
     * 
     * @param key of the attribute
     * @return the value for this key
     * @throws ClassCastException if value is not an Boolean
     */
    public final boolean getBoolean( int key )
    {
        // A missing key gives false, so equalsBoolean(key, false) is also true when the key is
        // absent.
        Boolean b = (Boolean)super.get( key );
        if( b == null )
        {
            return false;
        }
        return b.booleanValue();
    }

    /**
     * Returns the value of the attribute for the key.
     * 
     * @param key of the attribute
     * @return the value for this key
     * @throws ClassCastException if value is not an Font
     */
    private Font getFont( int key )
    {
        return (Font)super.get( key );
    }

    /**
     * Test if key has this value.
     * 
     * @param key of the value
     * @param value for testing
     * @return true if value match to key
     */
    public final boolean equalsBoolean( int key, boolean value )
    {
        return value == getBoolean( key );
    }

    /**
     * Test if key has this value.
     * 
     * @param key of the value
     * @param value for testing
     * @return true if value match to key
     */
    public final boolean equalsString( int key, String value )
    {
        String s = getString( key );
        // Two nulls count as equal; a null value against a stored string does not.
        if( value == null && s == null )
            return true;
        if( value == null )
            return false;
        return value.equals( s );
    }

    /**
     * Test if key has this value.
     * 
     * @param key of the value
     * @param value for testing
     * @return true if value match to key
     */
    public final boolean equalsInt( int key, int value )
    {
        return value == getInt( key );
    }

    /**
     * Test if key has this value.
     * 
     * @param key of the value
     * @param value for testing
     * @return true if value match to key
     */
    public final boolean equalsFont( int key, Font value )
    {
        Font s = getFont( key );
        if( value == null && s == null )
            return true;
        if( value == null )
            return false;
        return value.equals( s );
    }

    /**
     * Test if key has this value.
     * 
     * @param key of the value
     * @param value for testing
     * @return true if value match to key
     */
    public final boolean equalsDouble( int key, double value )
    {
        // This is exact double equality, so NaN never matches, not even a stored NaN.
        return value == getDouble( key );
    }
}// end of class definition
