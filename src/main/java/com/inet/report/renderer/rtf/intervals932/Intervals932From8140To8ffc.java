package com.inet.report.renderer.rtf.intervals932;

import com.inet.report.renderer.rtf.ChrInterval;
import com.inet.report.renderer.rtf.CodePageTable;

/**
 * Codes 0x8140 to 0x8ffc of code page 932, decoded with the "windows-31j" code page of the Java runtime. The
 * end code given to {@link ChrInterval} is exclusive, so 0x8ffc itself still belongs to this interval.
 */
public class Intervals932From8140To8ffc extends ChrInterval {

    /**
     * Creates the interval.
     */
    public Intervals932From8140To8ffc() {
        super( 0x8140, 0x8ffc + 1, CodePageTable.decode( "windows-31j", 0x8140, 0x8ffc ) );
    }
}
