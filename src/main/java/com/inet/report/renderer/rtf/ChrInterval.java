package com.inet.report.renderer.rtf;

/**
 * This is base class for all interval set. Each instance of ChrInterval contain information
 * between his definition interval <start;end>
 * An implementation contains all character codes inside of interval
 * <p/>
 */
public abstract class ChrInterval
{

    //returned if the character is not found in the table
    static final char NOT_DEFINED = (char)0xFFFF;


    /* Code table: each position holds the unicode char for the code at that offset from startCode,
       e.g. codeArray[0] is for startCode
     */
    private int startCode;

    private int endCode;
    private char[] codeArray;


    public ChrInterval(int startCode, int endCode, char[] codeArray)
    {
        this.startCode = startCode;
        this.endCode = endCode;
        this.codeArray = codeArray;
    }

    /**
     * Checks whether the character belongs to this or a lower interval.
     * Test only maximal value of interval, next intervals are insert before or in this interval
     *
     * @param theChar the character code to check
     * @return true if the code is lower than the end of this interval
     */
    public boolean isInThisOrLowerInterval(char theChar)
    {
        // Strict comparison: a code equal to endCode goes on to the next interval. The start is
        // checked in getUnicode, not here.
        if( theChar < endCode )
        {
            //in this or a lower interval
            return true;
        }
        return false;
    }

    /**
     * Return unicode equivalent for code
     * equivalent of character
     *
     * @param code that need conver
     * @return Unicode code
     */
    char getUnicode(char code)
    {
        //non defined for lower value then start
        if (code < startCode)
        {
            return NOT_DEFINED;
        }
        // Index is the offset from startCode. For example, startCode 0x8140 and code 0x8142 read
        // codeArray[2], so the array must cover every offset up to endCode.
        return codeArray[code - startCode];
    }


}
