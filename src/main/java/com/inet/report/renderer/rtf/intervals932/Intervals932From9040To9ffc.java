package com.inet.report.renderer.rtf.intervals932;

import com.inet.report.renderer.rtf.ChrInterval;
import com.inet.report.renderer.rtf.CodePageTable;

/**
 * Codes 0x9040 to 0x9ffc of code page 932, decoded with the "windows-31j" code page of the Java runtime. The
 * end code given to {@link ChrInterval} is exclusive, so 0x9ffc itself still belongs to this interval.
 */
public class Intervals932From9040To9ffc extends ChrInterval {

    /**
     * Creates the interval.
     */
    public Intervals932From9040To9ffc() {
        super( 0x9040, 0x9ffc + 1, CodePageTable.decode( "windows-31j", 0x9040, 0x9ffc ) );
    }
}
