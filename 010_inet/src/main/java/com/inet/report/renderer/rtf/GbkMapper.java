/*
 * Supplies CharsetMapper with the six GBK range tables used for RTF font charset 134, and
 * forFontCharset caches the instance it creates for that charset.
 */
package com.inet.report.renderer.rtf;

import com.inet.report.renderer.rtf.intervals936.GbkRange1;
import com.inet.report.renderer.rtf.intervals936.GbkRange2;
import com.inet.report.renderer.rtf.intervals936.GbkRange3;
import com.inet.report.renderer.rtf.intervals936.GbkRange4;
import com.inet.report.renderer.rtf.intervals936.GbkRange5;
import com.inet.report.renderer.rtf.intervals936.GbkRange6;

/**
 * Maps UTF16 characters into codePage 936 'GBK' characters.
 *
 */
class GbkMapper extends CharsetMapper {
	
	/**
	 * Shared by every instance; convert tests these ranges in array order and maps through the
	 * first one that reports containing the character.
	 */
	private static final CharRange[] ranges3 = new CharRange[]{
		new GbkRange1(),
		new GbkRange2(),
		new GbkRange3(),
		new GbkRange4(),
		new GbkRange5(),
		new GbkRange6()
	};

	public GbkMapper() {
		super(ranges3);
	}

}
