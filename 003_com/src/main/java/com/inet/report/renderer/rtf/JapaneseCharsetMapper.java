/*
 * Supplies the mapper that CharsetMapper.forCharset creates once and returns for FCHAR_SET_JAPAN,
 * converting chars through six intervals.
 */
package com.inet.report.renderer.rtf;

import com.inet.report.renderer.rtf.intervals932.FifthInterval;
import com.inet.report.renderer.rtf.intervals932.FirstInterval;
import com.inet.report.renderer.rtf.intervals932.FourthInterval;
import com.inet.report.renderer.rtf.intervals932.SecondInterval;
import com.inet.report.renderer.rtf.intervals932.SixthInterval;
import com.inet.report.renderer.rtf.intervals932.ThirdInterval;

public class JapaneseCharsetMapper extends CharsetMapper {

    /**
     * Order matters: mapChar stops at the first interval whose end exceeds the char, even when the
     * char lies below that interval's start and maps to NOT_DEFINED.
     */
    private static final CharInterval[] intervals = new CharInterval[] { new FirstInterval(),
            new SecondInterval(), new ThirdInterval(),
            new FourthInterval(), new FifthInterval(),
            new SixthInterval() };

    public JapaneseCharsetMapper() {
        super(intervals);
    }

}
