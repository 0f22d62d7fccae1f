package com.inet.report.adhoc.server.theming;

/**
 * Maps heading levels 1 to 6 to font sizes that shrink from an upper size down to a base size.
 */
public class FontSizeScale
{

    private int[] levels = new int[6];

    /**
     * Create an object for the AdHoc renderers to determine the font size for the different levels
     * @param levelUpper the size to use for level 1
     * @param levelBase the minimum size, used for the lowest levels
     */
    public FontSizeScale(int levelUpper, int levelBase)
    {
        // Calculation: ensure stepSize (difference between the levels) has a  minimum
        int stepSize = Math.max(Math.max(levelUpper - levelBase, 0) / 5, 20);
        levels[0] = Math.max(levelBase, levelUpper); // level 1 is never smaller than the base size

        for(int i=2; i<=6; i++) {
            // Levels never go below the base. With upper 260 and base 200 the step is 20: 260,
            // 240, 220, 200, 200, 200.
            levels[i-1] = Math.max(levelBase, levelUpper - ((i-1) * stepSize));
        }
    }

    /**
     * Return the font size for the wanted level
     * @param level 1 to 6. Values outside this range are clamped.
     *
     * @return the font size as int
     */
    public int getLevel(int level)
    {
        if(level <1) level = 1;
        if(level >6) level = 6;

        return levels[level - 1];
    }

}
