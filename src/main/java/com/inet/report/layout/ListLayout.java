package com.inet.report.layout;

/**
 * This chunk display an Listsymbol
 */
public class ListLayout extends LayoutChunk
{

    /**
     * Standard-Indent
     */
    public static final int INDENT_PER_LEVEL = 300;

    /** Disk */
    public static final int DISK = 0;

    /** square */
    public static final int SQUARE = 1;

    /** circle */
    public static final int CIRCLE = 2;

    /** Max value of graphical symbols */
    public static final int GRAPHICAL_MAX = CIRCLE;

    /** Begin of textual symbols */
    public static final int TEXTUAL_MIN = 5;

    /** Numbers */
    public static final int NUMERIC = 5;

    /** Upper case roman characters */
    public static final int U_ROMAN = 6;

    /** Lower case roman characters */
    public static final int L_ROMAN = 7;

    /** Upper case alpha characters */
    public static final int U_ALPHA = 8;

    /** Lower case alpha characters */
    public static final int L_ALPHA = 9;

    /** The radius of the disc symbol */
    public static final int DISC_RADIUS = 45;

    /**
     * True only for the first line of a list.
     */
    private boolean beginning;

    /**
     * One of the constants above: up to GRAPHICAL_MAX a drawn symbol, from TEXTUAL_MIN a text
     * label. Nothing here checks the value.
     */
    private int type;

    /**
     * Get the typ of the list (see constants)
     * 
     * @return an int typ of the list
     */
    public int getType()
    {
        return type;
    }

    /**
     * Is it the first line of a list
     * 
     * @return true if I'm the first;
     */
    public boolean isBeginning()
    {
        return beginning;
    }

    /**
     * Creates a new ListChunk
     * 
     * @param type
     * @param beginning
     * @param depth
     */
    public ListLayout(int type, boolean beginning, int depth)
    {
        super();
        // 4 = list chunk
        baseWidth = 4;
        this.beginning = beginning;
        this.type = type;
    }

    @Override
    public String toString()
    {
        return "ListChunk, type: " + type + " beginning: " + beginning;
    }
}
