/*
 * Reads values stored under int keys in the inherited map as typed primitives or strings, and
 * compares them against expected values through those same getters. A missing entry reads as 0,
 * 0.0 or false, and a stored value of another type makes the cast throw ClassCastException.
 */
package com.inet.report.list;

import com.inet.lib.list.IntObjectMap;

/**
 * Simply helper class to make it easy to use the IntObjectMap.
 *
 *
 */
public class ListHelper extends IntObjectMap
{

    public final int getInt( int pos )
    {
        Integer tmpint = (Integer)super.get( pos );
        if( tmpint == null )
            return 0;
        return tmpint.intValue();
    }

    public final double getDouble( int pos )
    {
        Double tmpdd = (Double)super.get( pos );
        if( tmpdd == null )
            return 0.0;
        return tmpdd.doubleValue();
    }

    public final String getString( int pos )
    {
        return (String)super.get( pos );
    }

    public final boolean getBoolean( int pos )
    {
        Boolean isBold = (Boolean)super.get( pos );
        if( isBold == null )
            return false;
        return isBold.booleanValue();
    }

    /**
     * Because a missing entry reads as false, testing an absent key against false returns true.
     */
    public final boolean equalsBoolean( int pos, boolean test )
    {
        return test == getBoolean( pos );
    }

    public final boolean equalsString( int pos, String test )
    {
        final String test2 = getString( pos );
        // Two nulls are equal; otherwise String.equals decides, which is false when only the
        // stored value is null.
        if( test == null && test2 == null )
            return true;
        if( test == null )
            return false;
        return test.equals( test2 );
    }

    public final boolean equalsInt( int pos, int test )
    {
        return test == getInt( pos );
    }

    public final boolean equalsDouble( int pos, double test )
    {
        return test == getDouble( pos );
    }
}
