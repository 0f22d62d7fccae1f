/*
 * Holds a subroutine's position in the subset, assigned by LocalSubrIndex.addEntry, and whether it
 * has been marked used.
 */
package com.inet.font.type1.structs;

public class SubrEntry
{
    private int index;
    private boolean used;

    SubrEntry(int index)
    {
        this.index = index;
    }

    int getIndex() {
        return this.index;
    }

    void markUsed() {
        this.used = true;
    }

    boolean isUsed() {
        return this.used;
    }
}
