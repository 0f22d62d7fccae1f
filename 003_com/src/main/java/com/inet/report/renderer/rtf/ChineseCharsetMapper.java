/*
 * Supplies the mapper that CharsetMapper.forCharset creates once and returns for
 * FCHAR_SET_CHINESE, converting chars through six intervals.
 */
package com.inet.report.renderer.rtf;

import com.inet.report.renderer.rtf.intervals936.FifthInterval;
import com.inet.report.renderer.rtf.intervals936.FirstInterval;
import com.inet.report.renderer.rtf.intervals936.FourthInterval;
import com.inet.report.renderer.rtf.intervals936.SecondInterval;
import com.inet.report.renderer.rtf.intervals936.SixthInterval;
import com.inet.report.renderer.rtf.intervals936.ThirdInterval;

public class ChineseCharsetMapper extends CharsetMapper {

    /**
     * Static and shared by every instance; listed in the order mapChar tests them, where the first
     * interval whose end exceeds the char wins.
     */
    private static final CharInterval[] intervals = new CharInterval[] { new FirstInterval(),
            new SecondInterval(), new ThirdInterval(),
            new FourthInterval(), new FifthInterval(),
            new SixthInterval() };

    public ChineseCharsetMapper() {
        super(intervals);
    }

}
