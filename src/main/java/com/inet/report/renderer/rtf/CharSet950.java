/*
 * Builds the Big5 traditional Chinese table that AsiaCharSet.getAsiaCharSet returns for fcharset
 * 136, passing seven intervals to AsiaCharSet for the ordered lookup in getUnicodeValue.
 */
package com.inet.report.renderer.rtf;

import com.inet.report.renderer.rtf.intervals950.Interval950From00To7f;
import com.inet.report.renderer.rtf.intervals950.Interval950FromA140ToB9fe;
import com.inet.report.renderer.rtf.intervals950.Interval950FromBa40ToC9fe;
import com.inet.report.renderer.rtf.intervals950.Interval950FromCa40ToD9fe;
import com.inet.report.renderer.rtf.intervals950.Interval950FromDa40ToE9fe;
import com.inet.report.renderer.rtf.intervals950.Interval950FromEa40ToF2fe;
import com.inet.report.renderer.rtf.intervals950.Interval950FromF340ToF9fe;

/**
 * Set of Char intervals for the Big5 (traditional Chinese) code page 950, fcharset = 136
 */
public class CharSet950 extends AsiaCharSet
{
    /**
     * Ordered by rising end; a code that falls in a gap lands in the next interval and returns
     * NOT_DEFINED, and a code at or above the last end also gives NOT_DEFINED.
     */
    private static final ChrInterval[] CHAR_INTERVALS = {
        new Interval950From00To7f(),
        new Interval950FromA140ToB9fe(),
        new Interval950FromBa40ToC9fe(),
        new Interval950FromCa40ToD9fe(),
        new Interval950FromDa40ToE9fe(),
        new Interval950FromEa40ToF2fe(),
        new Interval950FromF340ToF9fe()
    };
    /**
     * getAsiaCharSet caches one instance, and any new one reuses the same static array.
     */
    public CharSet950()
    {
        super(CHAR_INTERVALS);
    }
}
