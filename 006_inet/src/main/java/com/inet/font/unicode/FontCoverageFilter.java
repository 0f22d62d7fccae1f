/*
 * Decides whether a font's character code map covers a Unicode block by looking up a few sample
 * code points of that block.
 */
package com.inet.font.unicode;

import com.inet.font.CharCodeMap;

import javax.annotation.Nonnull;

public class FontCoverageFilter implements CharFilter {

	private CharCodeMap fontCmap;

	/**
	 * 
	 * @param fontCmap The charCodeMap to filter
	 */
	public FontCoverageFilter( @Nonnull CharCodeMap fontCmap ) {

		this.fontCmap = fontCmap;
	}

	@Override
	public boolean accept( UnicodeBlock unicodeBlock ) {

		// Probes only the first, last and middle code points, so a block 0x0400..0x04FF tests
		// 0x0400, 0x04FF and 0x047F, and any result other than 0xFFFF accepts it.
		return fontCmap.lookupCodePoint( unicodeBlock.getFirstCodePoint() ) != (char)0xFFFF
				|| fontCmap.lookupCodePoint( unicodeBlock.getLastCodePoint() ) != (char)0xFFFF
				|| fontCmap.lookupCodePoint( (unicodeBlock.getFirstCodePoint() + unicodeBlock.getLastCodePoint()) / 2 ) != (char)0xFFFF;
	}

	@Override
	public boolean isActive() {

		return fontCmap != null;
	}
}
