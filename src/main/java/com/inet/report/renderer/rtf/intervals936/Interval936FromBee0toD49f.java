package com.inet.report.renderer.rtf.intervals936;

import com.inet.report.renderer.rtf.ChrInterval;
import com.inet.report.renderer.rtf.CodePageTable;

/**
 * Codes 0xbee0 to 0xd49f of code page 936, decoded with the "x-mswin-936" code page of the Java runtime. The
 * end code given to {@link ChrInterval} is exclusive, so 0xd49f itself still belongs to this interval.
 */
public class Interval936FromBee0toD49f extends ChrInterval {

    /**
     * Creates the interval.
     */
    public Interval936FromBee0toD49f() {
        super( 0xbee0, 0xd49f + 1, CodePageTable.decode( "x-mswin-936", 0xbee0, 0xd49f ) );
    }
}
