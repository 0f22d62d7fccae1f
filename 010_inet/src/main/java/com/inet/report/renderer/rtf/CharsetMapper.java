package com.inet.report.renderer.rtf;

import com.inet.report.BaseUtils;

/**
 * Maps UTF16 characters into the characters of a large font character set.
 */
public abstract class CharsetMapper  {

	private final CharRange[] ranges;
	
	/**
	 * Created on first request, then reused by every later call.
	 */
	private static ShiftJisMapper shiftJisMapper = null;
	
	private static GbkMapper gbkMapper = null;
	
	private static Big5Mapper big5Mapper = null;
	
	CharsetMapper(CharRange[] r) {
		this.ranges = r;
	}
	
	/**
	 * Returns the mapper for the given RTF font charset.
	 * @param fcharset the RTF font charset
	 * @return the mapper, or null if none is needed or the charset is not implemented
	 */
	public static CharsetMapper forFontCharset(int fcharset) {
		// Cases are RTF fcharset values. ANSI needs no mapping; any other value is reported as an
		// error and also yields null.
		switch (fcharset) {
		case 0: // ANSI CP 1252
			return null;
		case 128: // Shift JIS CP 932
			if (shiftJisMapper == null) {
				shiftJisMapper = new ShiftJisMapper();
			}
			return shiftJisMapper;
		case 134: // GBK
			if (gbkMapper == null) {
				gbkMapper = new GbkMapper();
			}
			return gbkMapper;
		case 136: // Big5
			if (big5Mapper == null) {
				big5Mapper = new Big5Mapper();
			}
			return big5Mapper;
		default:
			BaseUtils.error("fcharset not implemented");
		}
		return null;
	}
	
	/**
	 * @param c the UTF16 character
	 * @return '\uffff' if no mapping was found.
	 */
	public char convert(char c) {
		// The first range whose contains accepts c decides the result, so the order of the ranges
		// array matters.
		for (int i = 0; i < ranges.length; i++) {
			CharRange range = ranges[i];
			if (range.contains(c)) {
				return range.map(c);
			}
		}
		return '\uffff';
	}

}
