package com.inet.report.renderer.rtf.intervals936;

import com.inet.report.renderer.rtf.ChrInterval;
import com.inet.report.renderer.rtf.CodePageTable;

/**
 * Codes 0xe7f0 to 0xfe4f of code page 936, decoded with the "x-mswin-936" code page of the Java runtime. The
 * end code given to {@link ChrInterval} is exclusive, so 0xfe4f itself still belongs to this interval.
 */
public class Interval936FromE7f0ToFe4f extends ChrInterval {

    /**
     * Creates the interval.
     */
    public Interval936FromE7f0ToFe4f() {
        super( 0xe7f0, 0xfe4f + 1, CodePageTable.decode( "x-mswin-936", 0xe7f0, 0xfe4f ) );
    }
}
