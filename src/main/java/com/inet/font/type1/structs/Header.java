/*
 * Records the header's size, offset size and format version; it carries no data buffer.
 */
package com.inet.font.type1.structs;

public class Header extends Block {

	private int offSize;

	private int major;

	private int minor;

	Header(int offset, int length, int offSize, int major, int minor) {
		super(offset, length, null);
		this.offSize = offSize;
		this.major = major;
		this.minor = minor;
	}
}
