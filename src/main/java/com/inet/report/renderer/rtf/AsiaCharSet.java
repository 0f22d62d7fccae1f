package com.inet.report.renderer.rtf;

import com.inet.report.BaseUtils;

/**
 * Unicode code table for text in RTF asian documents
 */
public abstract class AsiaCharSet
{
    public static final int FCHAR_SET_JAPAN = 128;

    public static final int FCHAR_SET_BIG5 = 136;

    public static final int FCHAR_SET_CHINESE = 134;

    private final ChrInterval[] charIntervals;

    private static CharSet932 charset932;

    private static CharSet936 charset936;

    private static CharSet950 charset950;

    AsiaCharSet( ChrInterval[] charIntervals )
    {
        this.charIntervals = charIntervals;
    }


    /**
     * Returns one shared table per fcharset, built on first request: 128, 134 and 136 map to code
     * pages 932, 936 and 950. 0 (ANSI) needs no table and gives null, as does any other value
     * after the error is reported.
     */
    public static AsiaCharSet getAsiaCharSet(int fcharset)
    {
        switch(fcharset)
        {
            case FCHAR_SET_JAPAN : {
                if (charset932 == null)
                    charset932 = new CharSet932();
                return charset932;
            }
            case FCHAR_SET_CHINESE : {
                if (charset936 == null)
                    charset936 = new CharSet936();
                return charset936;
            }
            case FCHAR_SET_BIG5 : {
                if (charset950 == null)
                    charset950 = new CharSet950();
                return charset950;
            }
            case 0: return null;//ANSI encoding does not need table
            default : BaseUtils.error("fcharset not implemented");
        }
        return null;
    }

    /**
     * Return unicode value of character if defined, else NOT_DEFINED which means an unprintable character
     *
     * @param chr unknown character
     * @return unicode of character or NOT_DEFINED
     */
    public char getUnicodeValue(char chr)
    {
        // Intervals must be sorted by ascending end code, since the first one ending above chr
        // decides; a code lying in a gap therefore yields NOT_DEFINED.
        for (int i = 0; i < this.charIntervals.length; i++)
        {
            ChrInterval charInterval = this.charIntervals[ i ];
            if (charInterval.isInThisOrLowerInterval(chr))
            {
                return charInterval.getUnicode(chr);
            }
        }

        return ChrInterval.NOT_DEFINED;
    }

}
