package com.inet.report.renderer.rtf.intervals936;

import com.inet.report.renderer.rtf.ChrInterval;
import com.inet.report.renderer.rtf.CodePageTable;

/**
 * Codes 0x00 to 0x80 of code page 936, decoded with the "x-mswin-936" code page of the Java runtime. The
 * end code given to {@link ChrInterval} is exclusive, so 0x80 itself still belongs to this interval.
 */
public class Interval936From00To80 extends ChrInterval {

    /**
     * Creates the interval.
     */
    public Interval936From00To80() {
        super( 0x00, 0x80 + 1, CodePageTable.decode( "x-mswin-936", 0x00, 0x80 ) );
    }
}
