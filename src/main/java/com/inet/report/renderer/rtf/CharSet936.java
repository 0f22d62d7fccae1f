/*
 * Builds the simplified Chinese table that AsiaCharSet.getAsiaCharSet returns for fcharset 134;
 * the interval list goes to AsiaCharSet, and getUnicodeValue scans it in order.
 */
package com.inet.report.renderer.rtf;

import com.inet.report.renderer.rtf.intervals936.Interval936From00To80;
import com.inet.report.renderer.rtf.intervals936.Interval936From8140To9ffe;
import com.inet.report.renderer.rtf.intervals936.Interval936FromA040ToBedf;
import com.inet.report.renderer.rtf.intervals936.Interval936FromBee0toD49f;
import com.inet.report.renderer.rtf.intervals936.Interval936FromD4a0ToE7ef;
import com.inet.report.renderer.rtf.intervals936.Interval936FromE7f0ToFe4f;

/**
 * set of Char intervals for code page 936 (fcharset = 134), simplified Chinese
 */
public class CharSet936 extends AsiaCharSet
{
    /**
     * Shared by every instance, and it must stay ordered by rising end, since a code is resolved
     * by the first interval whose end lies above it.
     */
    private static final ChrInterval[] CHAR_INTERVALS = {
        new Interval936From00To80(),
        new Interval936From8140To9ffe(),
        new Interval936FromA040ToBedf(),
        new Interval936FromBee0toD49f(),
        new Interval936FromD4a0ToE7ef(),
        new Interval936FromE7f0ToFe4f()
    };

    public CharSet936()
    {
        super(CHAR_INTERVALS);
    }
}
