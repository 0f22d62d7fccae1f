package com.inet.report.renderer.rtf.intervals936;

import com.inet.report.renderer.rtf.ChrInterval;
import com.inet.report.renderer.rtf.CodePageTable;

/**
 * Codes 0xd4a0 to 0xe7ef of code page 936, decoded with the "x-mswin-936" code page of the Java runtime. The
 * end code given to {@link ChrInterval} is exclusive, so 0xe7ef itself still belongs to this interval.
 */
public class Interval936FromD4a0ToE7ef extends ChrInterval {

    /**
     * Creates the interval.
     */
    public Interval936FromD4a0ToE7ef() {
        super( 0xd4a0, 0xe7ef + 1, CodePageTable.decode( "x-mswin-936", 0xd4a0, 0xe7ef ) );
    }
}
