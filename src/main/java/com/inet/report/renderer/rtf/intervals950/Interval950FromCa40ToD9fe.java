package com.inet.report.renderer.rtf.intervals950;

import com.inet.report.renderer.rtf.ChrInterval;
import com.inet.report.renderer.rtf.CodePageTable;

/**
 * Codes 0xca40 to 0xd9fe of code page 950, decoded with the "x-windows-950" code page of the Java runtime. The
 * end code given to {@link ChrInterval} is exclusive, so 0xd9fe itself still belongs to this interval.
 */
public class Interval950FromCa40ToD9fe extends ChrInterval {

    /**
     * Creates the interval.
     */
    public Interval950FromCa40ToD9fe() {
        super( 0xca40, 0xd9fe + 1, CodePageTable.decode( "x-windows-950", 0xca40, 0xd9fe ) );
    }
}
