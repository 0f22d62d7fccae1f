package com.inet.report.renderer.rtf.intervals936;

import com.inet.report.renderer.rtf.ChrInterval;
import com.inet.report.renderer.rtf.CodePageTable;

/**
 * Codes 0xa040 to 0xbedf of code page 936, decoded with the "x-mswin-936" code page of the Java runtime. The
 * end code given to {@link ChrInterval} is exclusive, so 0xbedf itself still belongs to this interval.
 */
public class Interval936FromA040ToBedf extends ChrInterval {

    /**
     * Creates the interval.
     */
    public Interval936FromA040ToBedf() {
        super( 0xa040, 0xbedf + 1, CodePageTable.decode( "x-mswin-936", 0xa040, 0xbedf ) );
    }
}
