/*
 * Supplies CharsetMapper with the seven Big5 range tables used for RTF font charset 136, and
 * forFontCharset caches the instance it creates for that charset.
 */
package com.inet.report.renderer.rtf;

import com.inet.report.renderer.rtf.intervals950.Big5Range1;
import com.inet.report.renderer.rtf.intervals950.Big5Range2;
import com.inet.report.renderer.rtf.intervals950.Big5Range3;
import com.inet.report.renderer.rtf.intervals950.Big5Range4;
import com.inet.report.renderer.rtf.intervals950.Big5Range5;
import com.inet.report.renderer.rtf.intervals950.Big5Range6;
import com.inet.report.renderer.rtf.intervals950.Big5Range7;

/**
 * Maps UTF16 characters into codePage 950 'Big5' characters.
 *
 */
class Big5Mapper extends CharsetMapper {
	
	/**
	 * Shared by every instance; convert walks this array in order and returns the mapping of the
	 * first range that reports containing the character, so the order decides which table is used.
	 */
	private static final CharRange[] ranges4 = new CharRange[]{
		new Big5Range1(),
		new Big5Range2(),
		new Big5Range3(),
		new Big5Range4(),
		new Big5Range5(),
		new Big5Range6(),
		new Big5Range7()
	};

	public Big5Mapper() {
		super(ranges4);
	}

}
