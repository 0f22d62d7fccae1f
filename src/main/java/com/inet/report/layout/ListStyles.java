package com.inet.report.layout;

/**
 * Maps the list types of {@link ListChunk} to the numbering types of spreadsheet text bullets: 0 arabic, 1 upper
 * roman, 2 lower roman, 3 upper alpha, 4 lower alpha; -1 disc, -2 square and 18 circle for graphical bullets.
 */
public class ListStyles
{
    /**
     * @param listType a list type of {@link ListChunk}
     * @return the numbering type
     */
    public static int toNumberType( int listType )
    {
        if( listType >= ListChunk.NUMERIC && listType <= ListChunk.L_ALPHA )
        {
            return listType - ListChunk.NUMERIC;
        }
        switch( listType )
        {
            case ListChunk.SQUARE:
                return -2;
            case ListChunk.CIRCLE:
                return 18;
            default:
                return -1;
        }
    }
}
