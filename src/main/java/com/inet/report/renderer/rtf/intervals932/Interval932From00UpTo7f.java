package com.inet.report.renderer.rtf.intervals932;

import com.inet.report.renderer.rtf.ChrInterval;
import com.inet.report.renderer.rtf.CodePageTable;

/**
 * Codes 0x00 to 0x7f of code page 932, decoded with the "windows-31j" code page of the Java runtime. The
 * end code given to {@link ChrInterval} is exclusive, so 0x7f itself still belongs to this interval.
 */
public class Interval932From00UpTo7f extends ChrInterval {

    /**
     * Creates the interval.
     */
    public Interval932From00UpTo7f() {
        super( 0x00, 0x7f + 1, CodePageTable.decode( "windows-31j", 0x00, 0x7f ) );
    }
}
