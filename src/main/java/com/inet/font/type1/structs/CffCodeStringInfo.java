/*
 * Records a subroutine's new number in the subset and whether it has been marked used;
 * CFFSubroutinesIndex keys these by original id.
 */
package com.inet.font.type1.structs;

public class CffCodeStringInfo
{
    private int subrId;

    private boolean used;

    CffCodeStringInfo( int subrIdNew ) {
        this.subrId = subrIdNew;
    }

    int getSubrId() {
        return subrId;
    }

    /**
     * Mark used
     */
    void markUsed() {
        used = true;
    }

    boolean isUsed() {
        return used;
    }

}
