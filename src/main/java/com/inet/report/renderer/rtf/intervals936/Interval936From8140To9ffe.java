package com.inet.report.renderer.rtf.intervals936;

import com.inet.report.renderer.rtf.ChrInterval;
import com.inet.report.renderer.rtf.CodePageTable;

/**
 * Codes 0x8140 to 0x9ffe of code page 936, decoded with the "x-mswin-936" code page of the Java runtime. The
 * end code given to {@link ChrInterval} is exclusive, so 0x9ffe itself still belongs to this interval.
 */
public class Interval936From8140To9ffe extends ChrInterval {

    /**
     * Creates the interval.
     */
    public Interval936From8140To9ffe() {
        super( 0x8140, 0x9ffe + 1, CodePageTable.decode( "x-mswin-936", 0x8140, 0x9ffe ) );
    }
}
