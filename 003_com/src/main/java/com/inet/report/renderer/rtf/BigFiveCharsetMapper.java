/*
 * Supplies the mapper that CharsetMapper.forCharset creates once and returns for FCHAR_SET_BIG5,
 * converting chars through seven intervals.
 */
package com.inet.report.renderer.rtf;

import com.inet.report.renderer.rtf.intervals950.FifthInterval;
import com.inet.report.renderer.rtf.intervals950.FirstInterval;
import com.inet.report.renderer.rtf.intervals950.FourthInterval;
import com.inet.report.renderer.rtf.intervals950.SecondInterval;
import com.inet.report.renderer.rtf.intervals950.SeventhInterval;
import com.inet.report.renderer.rtf.intervals950.SixthInterval;
import com.inet.report.renderer.rtf.intervals950.ThirdInterval;

public class BigFiveCharsetMapper extends CharsetMapper {

    /**
     * mapChar takes the first interval whose end exceeds the char, so order must ascend by end; a
     * char under that interval's start yields NOT_DEFINED.
     */
    private static final CharInterval[] intervals = new CharInterval[] { new FirstInterval(), new SecondInterval(), new ThirdInterval(), new FourthInterval(), new FifthInterval(), new SixthInterval(), new SeventhInterval() };

    public BigFiveCharsetMapper() {
        super(intervals);
    }

}
