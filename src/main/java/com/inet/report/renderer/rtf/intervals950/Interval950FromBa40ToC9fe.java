package com.inet.report.renderer.rtf.intervals950;

import com.inet.report.renderer.rtf.ChrInterval;
import com.inet.report.renderer.rtf.CodePageTable;

/**
 * Codes 0xba40 to 0xc9fe of code page 950, decoded with the "x-windows-950" code page of the Java runtime. The
 * end code given to {@link ChrInterval} is exclusive, so 0xc9fe itself still belongs to this interval.
 */
public class Interval950FromBa40ToC9fe extends ChrInterval {

    /**
     * Creates the interval.
     */
    public Interval950FromBa40ToC9fe() {
        super( 0xba40, 0xc9fe + 1, CodePageTable.decode( "x-windows-950", 0xba40, 0xc9fe ) );
    }
}
