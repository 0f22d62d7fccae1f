package com.inet.report.renderer.rtf.intervals950;

import com.inet.report.renderer.rtf.ChrInterval;
import com.inet.report.renderer.rtf.CodePageTable;

/**
 * Codes 0xda40 to 0xe9fe of code page 950, decoded with the "x-windows-950" code page of the Java runtime. The
 * end code given to {@link ChrInterval} is exclusive, so 0xe9fe itself still belongs to this interval.
 */
public class Interval950FromDa40ToE9fe extends ChrInterval {

    /**
     * Creates the interval.
     */
    public Interval950FromDa40ToE9fe() {
        super( 0xda40, 0xe9fe + 1, CodePageTable.decode( "x-windows-950", 0xda40, 0xe9fe ) );
    }
}
