package com.inet.report.renderer.rtf.intervals950;

import com.inet.report.renderer.rtf.ChrInterval;
import com.inet.report.renderer.rtf.CodePageTable;

/**
 * Codes 0xea40 to 0xf2fe of code page 950, decoded with the "x-windows-950" code page of the Java runtime. The
 * end code given to {@link ChrInterval} is exclusive, so 0xf2fe itself still belongs to this interval.
 */
public class Interval950FromEa40ToF2fe extends ChrInterval {

    /**
     * Creates the interval.
     */
    public Interval950FromEa40ToF2fe() {
        super( 0xea40, 0xf2fe + 1, CodePageTable.decode( "x-windows-950", 0xea40, 0xf2fe ) );
    }
}
