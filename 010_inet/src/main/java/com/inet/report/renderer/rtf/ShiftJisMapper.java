/*
 * Supplies CharsetMapper with the six Shift JIS range tables used for RTF font charset 128, and
 * forFontCharset caches the instance it creates for that charset.
 */
package com.inet.report.renderer.rtf;

import com.inet.report.renderer.rtf.intervals932.ShiftJisRange1;
import com.inet.report.renderer.rtf.intervals932.ShiftJisRange2;
import com.inet.report.renderer.rtf.intervals932.ShiftJisRange3;
import com.inet.report.renderer.rtf.intervals932.ShiftJisRange4;
import com.inet.report.renderer.rtf.intervals932.ShiftJisRange5;
import com.inet.report.renderer.rtf.intervals932.ShiftJisRange6;

/**
 * Maps UTF16 characters into codePage 932 'Shift Jis' characters.
 *
 */
class ShiftJisMapper extends CharsetMapper {
	
	/**
	 * convert stops at the first range reporting a match, so placing Range4 before Range2 and
	 * Range3 changes which table a character is mapped through.
	 */
	private static final CharRange[] ranges2 = new CharRange[]{
		new ShiftJisRange1(),
		new ShiftJisRange4(),
		new ShiftJisRange2(),
		new ShiftJisRange3(),
		new ShiftJisRange5(),
		new ShiftJisRange6()
	};

	public ShiftJisMapper() {
		super(ranges2);
	}

}
