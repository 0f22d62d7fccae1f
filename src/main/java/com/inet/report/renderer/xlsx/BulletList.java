package com.inet.report.renderer.xlsx;

import java.util.HashMap;
import java.util.Map;

/**
 * A bullet list that is open while text boxes are written. It keeps the nesting level, the list style index of
 * each level and the x position at which each level's bullets stand, so a list continued on a later page or in a
 * later text box goes on at the right level.
 */
class BulletList
{
    private final int id;

    private final int page;

    private int level = -1;

    private boolean closed;

    private final Map<Integer, Integer> levelsByPosition = new HashMap<>();

    private final Map<Integer, Integer> listIndexByLevel = new HashMap<>();

    /**
     * Creates a list.
     * @param id the list id of the text
     * @param page the page on which the list starts
     */
    BulletList( int id, int page )
    {
        this.id = id;
        this.page = page;
    }

    int getId()
    {
        return id;
    }

    int getPage()
    {
        return page;
    }

    /**
     * @return the current nesting level, -1 before the first level was added
     */
    int getLevel()
    {
        return level;
    }

    /**
     * Opens a nesting level.
     * @param listIndex the list style index of the level
     * @param level the level, 1 for the outermost
     */
    void addLevel( int listIndex, int level )
    {
        this.level = level;
        listIndexByLevel.put( Integer.valueOf( level ), Integer.valueOf( listIndex ) );
    }

    /**
     * @param x the x position of a bullet
     * @return the level whose bullets stand at the position, or -1
     */
    int findLevel( int x )
    {
        Integer found = levelsByPosition.get( Integer.valueOf( x ) );
        return found == null ? -1 : found.intValue();
    }

    /**
     * Remembers the level of the bullets at the position.
     * @param x the x position of a bullet
     * @param level the level
     */
    void updateLevel( int x, int level )
    {
        levelsByPosition.put( Integer.valueOf( x ), Integer.valueOf( level ) );
    }

    void setClosed( boolean closed )
    {
        this.closed = closed;
    }

    boolean isClosed()
    {
        return closed;
    }
}
