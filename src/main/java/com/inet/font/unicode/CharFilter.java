package com.inet.font.unicode;

import java.lang.Character.UnicodeBlock;

/**
 * Decides which special Unicode blocks get collected.
 */
public interface CharFilter {

	/**
	 * return true, if unicodeBlock should be accepted
	 * 
	 * @param unicodeBlock
	 * @return true, if unicodeBlock should be accepted
	 */
	public boolean accept( UnicodeBlock unicodeBlock );

	/**
	 * does the filter need to be considered
	 * 
	 * @return true, if the filter needs to be considered
	 */
	public boolean isActive();
}
