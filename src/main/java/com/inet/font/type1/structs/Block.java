/*
 * Describes a region of font data by fixed start offset and length, paired with the buffer holding
 * it.
 */
package com.inet.font.type1.structs;

class Block {

	private final int offset;

	private final int length;

	private DataBuffer2 data;

	Block(int offset, int length, DataBuffer2 data) {
		this.offset = offset;
		this.length = length;
		this.data = data;
	}

	int getOffset() {
		return offset;
	}

	int getLength() {
		return length;
	}

	DataBuffer2 getData() {
		return data;
	}
}
