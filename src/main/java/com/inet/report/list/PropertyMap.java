package com.inet.report.list;

import com.inet.lib.list.IntObjectMap;

import java.awt.Font;

/**
 * A map from property ids to property values with typed accessors.
 */
public class PropertyMap extends IntObjectMap
{

    private static final long serialVersionUID = 7842019381054856525L;

    /**
     * @param pId the property id
     * @return int the value, or 0 if not set
     */
    public final int getInt( int pId )
    {
        // A value of another type stored under this id causes a ClassCastException and is not
        // treated as missing.
        Integer ret = (Integer)super.get( pId );
        if( ret == null )
        {
            // An id that is missing and an id stored as 0 cannot be told apart by this getter.
            return 0;
        }
        return ret.intValue();
    }

    /**
     * @param pId the property id
     * @return double the value, or 0 if not set
     */
    public final double getDouble( int pId )
    {
        Double ret = (Double)super.get( pId );
        if( ret == null )
        {
            return 0;
        }
        return ret.doubleValue();
    }

    /**
     * @param pId the property id
     * @return String the value, or null if not set
     */
    public final String getString( int pId )
    {
        return (String)super.get( pId );
    }

    /**
     * @param pId the property id
     * @return boolean the value, or false if not set
     */
    public final boolean getBoolean( int pId )
    {
        Boolean ret = (Boolean)super.get( pId );
        if( ret == null )
        {
            return false;
        }
        return ret.booleanValue();
    }

    /**
     * @param pId the property id
     * @return Font the value, or null if not set
     */
    public final Font getFont( int pId )
    {
        return (Font)super.get( pId );
    }

    /**
     * @param id the property id
     * @param value the value to compare
     * @return boolean whether the stored value equals the given value
     */
    public final boolean matchesBoolean( int id, boolean value )
    {
        // An id that is not set matches false, because getBoolean defaults to false.
        return value == getBoolean( id );
    }

    /**
     * @param id the property id
     * @param value the value to compare
     * @return boolean whether the stored value equals the given value
     */
    public final boolean matchesString( int id, String value )
    {
        String ownValue = getString( id );
        // Two missing strings are treated as equal; a null argument against a set value does not
        // match.
        if( value == null && ownValue == null )
        {
            return true;
        }
        if( value == null )
        {
            return false;
        }
        return value.equals( ownValue );
    }

    /**
     * @param id the property id
     * @param value the value to compare
     * @return boolean whether the stored value equals the given value
     */
    public final boolean matchesInt( int id, int value )
    {
        // An id that is not set matches 0, because getInt defaults to 0.
        return value == getInt( id );
    }

    /**
     * @param id the property id
     * @param value the value to compare
     * @return boolean whether the stored value equals the given value
     */
    public final boolean matchesFont( int id, Font value )
    {
        Font ownValue = getFont( id );
        if( value == null && ownValue == null )
        {
            return true;
        }
        if( value == null )
        {
            return false;
        }
        return value.equals( ownValue );
    }

    /**
     * @param id the property id
     * @param value the value to compare
     * @return boolean whether the stored value equals the given value
     */
    public final boolean matchesDouble( int id, double value )
    {
        // This is a direct == comparison, so NaN never matches, even when NaN is stored, and an id
        // that is not set matches 0.0.
        return value == getDouble( id );
    }
}
