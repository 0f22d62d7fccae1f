package com.inet.report.renderer.rtf.intervals932;

import com.inet.report.renderer.rtf.ChrInterval;
import com.inet.report.renderer.rtf.CodePageTable;

/**
 * Codes 0xfa40 to 0xfc4b of code page 932, decoded with the "windows-31j" code page of the Java runtime. The
 * end code given to {@link ChrInterval} is exclusive, so 0xfc4b itself still belongs to this interval.
 */
public class Intervals932FromFa40ToFc4b extends ChrInterval {

    /**
     * Creates the interval.
     */
    public Intervals932FromFa40ToFc4b() {
        super( 0xfa40, 0xfc4b + 1, CodePageTable.decode( "windows-31j", 0xfa40, 0xfc4b ) );
    }
}
