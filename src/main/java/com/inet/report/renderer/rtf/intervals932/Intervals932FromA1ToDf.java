package com.inet.report.renderer.rtf.intervals932;

import com.inet.report.renderer.rtf.ChrInterval;
import com.inet.report.renderer.rtf.CodePageTable;

/**
 * Codes 0xa1 to 0xdf of code page 932, decoded with the "windows-31j" code page of the Java runtime. The
 * end code given to {@link ChrInterval} is exclusive, so 0xdf itself still belongs to this interval.
 */
public class Intervals932FromA1ToDf extends ChrInterval {

    /**
     * Creates the interval.
     */
    public Intervals932FromA1ToDf() {
        super( 0xa1, 0xdf + 1, CodePageTable.decode( "windows-31j", 0xa1, 0xdf ) );
    }
}
