package com.inet.report.renderer.rtf.intervals950;

import com.inet.report.renderer.rtf.ChrInterval;
import com.inet.report.renderer.rtf.CodePageTable;

/**
 * Codes 0x00 to 0x7f of code page 950, decoded with the "x-windows-950" code page of the Java runtime. The
 * end code given to {@link ChrInterval} is exclusive, so 0x7f itself still belongs to this interval.
 */
public class Interval950From00To7f extends ChrInterval {

    /**
     * Creates the interval.
     */
    public Interval950From00To7f() {
        super( 0x00, 0x7f + 1, CodePageTable.decode( "x-windows-950", 0x00, 0x7f ) );
    }
}
