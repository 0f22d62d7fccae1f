/*
 * Holds a list-level boundary as a layout element, recording whether it opens or closes a level
 * and its type.
 */
package com.inet.report.layout;

public class LevelMarker extends LayoutElement
{
    private boolean beginning;
    private int type;

    public int getType()
    {
        return type;
    }

    public boolean isBeginning()
    {
        return beginning;
    }

    public LevelMarker( int level, boolean beginning, int type )
    {
        // Every marker gets element kind 4; of the arguments, only the beginning flag and the type
        // are kept.
        elementType = 4;
        this.beginning = beginning;
        this.type = type;

    }

    @Override
    public String toString()
    {
        return "ListChunk, type: " + type + " beginning: " + beginning;
    }

}
