package com.inet.font.type1.structs;

/**
 * Pairs a subroutine index with a used flag that starts false and is set only by markUsed.
 */
public class SubrUsage
{
    private int index;
    private boolean used;
    
    SubrUsage( int index )
    {
        this.index = index;
    }
    
    int getIndex()
    {
        return this.index;
    }

    void markUsed()
    {
        used = true;
    }
    
    boolean isUsed()
    {
        return used;
    }
}
