/*
 * Tracks, for one bulleted list on one page, up to nine nesting levels: the x position of each
 * level's bullets and the list type first registered for it. setBulletPosition and findListLevel
 * share bulletPositions, so an unseen x becomes the next level, while addListLevel marks levels
 * that getLastListLevel reads back.
 */
package com.inet.report.renderer.xlsx;

import com.inet.report.BaseUtils;

class BulletListState
{
    private boolean[] bulletSet;

    private int[] bulletValues;

    private int[] bulletPositions;

    private int bulletNumber;

    private int page;

    private boolean bulleted = false;

    BulletListState( int bulletNumber, int page )
    {
        this.bulletNumber = bulletNumber;
        this.page = page;

        // Parallel arrays with one slot per level 1 to 9, at index level minus one; -1 marks a
        // slot not yet used.
        bulletSet = new boolean[9];
        bulletValues = new int[9];
        bulletPositions = new int[9];

        for( int i = 0; i < 9; i++ )
        {
            bulletSet[i] = false;
            bulletValues[i] = -1;
            bulletPositions[i] = -1;
        }

        bulleted = false;
    }

    /**
     * @return Returns the bulletNumber.
     */
    public int getBulletNumber()
    {
        return bulletNumber;
    }

    public int getPage()
    {
        return page;
    }

    /**
     * @param bulleted The bulleted to set.
     */
    protected void setBulleted( boolean bulleted )
    {
        this.bulleted = bulleted;
    }

    /**
     * @return Returns the bulleted.
     */
    public boolean isBulleted()
    {
        return bulleted;
    }

    void setBulletPosition( int x, int maxLevel )
    {
        if ( x < 0 )
        {
            if ( BaseUtils.isWarning() )
            {
                BaseUtils.warning( "bullet position x = " + x );
            }
            x = 0;
        }

        // maxLevel must be 1 to 9, or the access throws. The first x stored for a level is kept,
        // and a later different x only logs a warning.
        if ( bulletPositions[maxLevel - 1] == -1 )
        {
            bulletPositions[maxLevel - 1] = x;
        }
        else
        {
            if ( bulletPositions[maxLevel - 1] != x )
            {
                if ( BaseUtils.isWarning() )
                {
                    BaseUtils.warning( "bullet position x = " + x + " <> " + bulletPositions[maxLevel - 1] );
                }
            }
        }
    }

    int findListLevel( int x )
    {
        int listLevel = -1;
        // The scan claims the first empty slot for an unseen x. Example: slots [10, -1, ...] with
        // x = 30 stores 30 in slot 2 and returns 2, while x = 10 returns 1.
        for( int i = 0; i < bulletPositions.length; i++ )
        {
            if ( bulletPositions[i] == -1 )
            {
                bulletPositions[i] = x;
            }
            if ( bulletPositions[i] == x )
            {
                listLevel = i + 1;
                break;
            }
        }

        if ( listLevel == -1 )
        {
            if ( BaseUtils.isWarning() )
            {
                BaseUtils.warning( "list level = -1 for bullet position x = " + x );
            }
        }

        // -1 means all nine slots hold other positions.
        return listLevel;
    }

    public int getLastListLevel()
    {
        int listLevel = -1;
        // Scans down from level 9, so the deepest level marked by addListLevel wins.
        for( int i = bulletSet.length - 1; i >= 0; i-- )
        {
            if ( bulletSet[i] )
            {
                listLevel = i + 1;
                break;
            }
        }

        if ( listLevel == -1 )
        {
            if ( BaseUtils.isWarning() )
            {
                BaseUtils.warning( "last list level = -1" );
            }
        }
        return listLevel;
    }

    void addListLevel( int listType, int maxLevel )
    {
        // The first list type registered for a level sticks; later calls for that level change
        // nothing.
        if ( bulletSet[maxLevel - 1] )
        {
            return;
        }

        bulletValues[maxLevel - 1] = listType;
        bulletSet[maxLevel - 1] = true;
    }
}
