package com.inet.report.renderer.rtf.intervals932;

import com.inet.report.renderer.rtf.ChrInterval;
import com.inet.report.renderer.rtf.CodePageTable;

/**
 * Codes 0xe040 to 0xeefc of code page 932, decoded with the "windows-31j" code page of the Java runtime. The
 * end code given to {@link ChrInterval} is exclusive, so 0xeefc itself still belongs to this interval.
 */
public class Intervals932FromE040ToEefc extends ChrInterval {

    /**
     * Creates the interval.
     */
    public Intervals932FromE040ToEefc() {
        super( 0xe040, 0xeefc + 1, CodePageTable.decode( "windows-31j", 0xe040, 0xeefc ) );
    }
}
