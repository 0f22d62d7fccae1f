package com.inet.report.renderer.rtf;

import com.inet.report.BaseUtils;

/**
 * Maps chars for the RTF fcharsets Japan, Big5 and Chinese.
 */
public abstract class CharsetMapper {

    public static final int FCHAR_SET_JAPAN = 0x80;
    public static final int FCHAR_SET_BIG5 = 0x88;
    public static final int FCHAR_SET_CHINESE = 0x86;

    /**
     * Holds the char intervals defining the fcharset
     */
    private final CharInterval[] charIntervals;

    private static JapaneseCharsetMapper japaneseMapper;
    private static ChineseCharsetMapper chineseMapper;
    private static BigFiveCharsetMapper bigFiveMapper;

    CharsetMapper( CharInterval[] charIntervals ) {
        this.charIntervals = charIntervals;
    }

    /**
     * Returns the mapper of the given fcharset
     *
     * @param fcharset The fcharset constant.
     * @return The mapper, or null for ANSI and for not implemented fcharsets
     */
    public static CharsetMapper forCharset( int fcharset ) {
        // Returns null both for 0 and for any unknown value; only unknown values are reported
        // through BaseUtils.error, so callers must handle null either way.
        switch( fcharset ) {
            case 0 : {
                // ANSI, no mapper
                break;
            }
            case FCHAR_SET_JAPAN : {
                // Lazy creation is unsynchronized, so two threads may each build a mapper; both
                // share the same static interval tables, so either instance maps alike.
                if( japaneseMapper == null ) {
                    japaneseMapper = new JapaneseCharsetMapper();
                }
                return japaneseMapper;
            }
            case FCHAR_SET_BIG5 : {
                if( bigFiveMapper == null ) {
                    bigFiveMapper = new BigFiveCharsetMapper();
                }
                return bigFiveMapper;
            }
            case FCHAR_SET_CHINESE : {
                if( chineseMapper == null ) {
                    chineseMapper = new ChineseCharsetMapper();
                }
                return chineseMapper;
            }
            default : {
                BaseUtils.error( "fcharset not implemented" );
                break;
            }
        }

        return null;
    }

    /**
     * Maps the char to that with the correct codepage value
     * 
     * @param c The char to map
     * @return The new value, or CharInterval.NOT_DEFINED if no mapping is defined
     */
    public char mapChar(char c) {
        // Intervals are tried in array order and the first whose end lies above c wins, so the
        // arrays must be sorted by ascending end.
        for (int i = 0; i < charIntervals.length; i++) {
            CharInterval m = charIntervals[i];
            if (m.contains(c)) {
                return m.map(c);
            }
        }
        // A char at or beyond the last interval's end gets NOT_DEFINED, the same value a table
        // uses for a gap.
        return CharInterval.NOT_DEFINED;
    }
    
}
