/*
 * Builds the Japanese table that AsiaCharSet.getAsiaCharSet returns for fcharset 128, passing a
 * fixed interval list to AsiaCharSet, whose getUnicodeValue scans it to turn a code into Unicode.
 */
package com.inet.report.renderer.rtf;

import com.inet.report.renderer.rtf.intervals932.Interval932From00UpTo7f;
import com.inet.report.renderer.rtf.intervals932.Intervals932From8140To8ffc;
import com.inet.report.renderer.rtf.intervals932.Intervals932From9040To9ffc;
import com.inet.report.renderer.rtf.intervals932.Intervals932FromA1ToDf;
import com.inet.report.renderer.rtf.intervals932.Intervals932FromE040ToEefc;
import com.inet.report.renderer.rtf.intervals932.Intervals932FromFa40ToFc4b;

/**
 * set of CharInterval for fcharset = 128, Japanese
 */
public class CharSet932 extends AsiaCharSet
{
    /**
     * Keep sorted by rising interval end: lookup takes the first interval whose end lies above the
     * code, and a code below that interval's start gives NOT_DEFINED.
     */
    private static final ChrInterval[] CHAR_INTERVALS =
    {
        new Interval932From00UpTo7f(),
        new Intervals932FromA1ToDf(),
        new Intervals932From8140To8ffc(),
        new Intervals932From9040To9ffc(),
        new Intervals932FromE040ToEefc(),
        new Intervals932FromFa40ToFc4b()
    };

    public CharSet932()
    {
        super( CHAR_INTERVALS );
    }
}
