package com.inet.font.type1.structs;

import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;

public class Index extends Block {

	private int count;

	private int offSize;

	private int writePosition = -1;

	Index(int offset, int length, DataBuffer2 data) throws EOFException {
		super(offset, length, data);
		readHeader();
	}

	/**
	 * Parse the index at the given offset an return its size.
	 * 
	 * @param offset Position of index in data.
	 * @param data The underlaying data.
	 * @return The size of the index form the given offset to its end as defined
	 *         by the index data.
	 */
	static int indexSize(int offset, DataBuffer2 data) throws EOFException {
		int mark = data.getPosition();
		data.seek(offset);
		int count = data.readUnsigned(2);
		int entrySize = 2;
		if (count != 0) {
			// Read offSize and skip to the last offset.
			int offsetSize = data.readByte();
			data.skip(count * offsetSize);
			int lastOffset = data.readUnsigned(offsetSize);
			entrySize = 2 + (count + 1) * offsetSize + lastOffset;
		}
		data.seek(mark);
		return entrySize;
	}

	int readCount() throws EOFException {
		DataBuffer2 data = this.getData();
		int mark = data.getPosition();
		data.seek(this.getOffset());
		int count = data.readUnsigned(2);
		data.seek(mark);
		return count;
	}

	private void readHeader() throws EOFException {
		DataBuffer2 data = this.getData();
		int mark = data.getPosition();
		data.seek(this.getOffset());
		this.count = data.readUnsigned(2);
		if (count != 0) {
			this.offSize = (int) data.readByte();
		}
		data.seek(mark);
	}

	int getCount() {
		return count;
	}

	int getOffSize() {
		return offSize;
	}

	Span getEntry(int entry) throws EOFException {
		DataBuffer2 data = this.getData();
		int mark = data.getPosition();
		data.seek(this.getOffset());
		int count = data.readUnsigned(2);
		Span span;
		if (count == 0) {
			span = new Span(getOffset(), 0);
		} else {
			int offSize = data.readByte();
			int offsetSize = entry * offSize;
			data.skip(offsetSize);
			int startOffset = data.readUnsigned(offSize);
			int start = getOffset() + 2 + (count + 1) * offSize + startOffset;
			int end = data.readUnsigned(offSize);
			span = new Span(start, end - startOffset);
			data.seek(mark);
		}
		return span;
	}

	Span getEntry(int entry, MemoryStream result) throws EOFException {
		DataBuffer2 data = new DataBuffer2(result.getBuffer());
		data.seek(this.writePosition);
		int count = data.readUnsigned(2);
		Span span;
		if (count == 0) {
			span = new Span(writePosition, 0);
		} else {
			int offSize = data.readByte();
			int offsetSize = entry * offSize;
			data.skip(offsetSize);
			int startOffset = data.readUnsigned(offSize);
			int start = writePosition + 2 + (count + 1) * offSize + startOffset;
			int end = data.readUnsigned(offSize);
			span = new Span(start, end - startOffset);
		}
		return span;
	}

	void setWritePosition(int position) {
		if (this.writePosition != -1) {
			throw new IllegalStateException("the writing position can be set only once");
		}
		this.writePosition = position;

	}

	void writeIndex(MemoryStream[] strings, MemoryStream result) {
		result.writeShort(count);
		if (count == 0) {
			return;
		}
		result.write(offSize);
		int offset = 1;
		result.writeInt(offset, offSize);
		for (MemoryStream string : strings) {
			offset += string.size();
			result.writeInt(offset, offSize);
		}
		for (MemoryStream string : strings) {
			string.writeTo(result);
		}
	}

	/**
	 * Is the entry at the given index compressed.
	 * 
	 * @param glyphToRead The index of the entry.
	 * @return True if the entry at the given index is compressed.
	 */
	boolean isCompressed(int glyphToRead) {
		return false;
	}

	/**
	 * Get the bias which should be added to all index accesses.
	 * 
	 * @return The bias which should be added to all index accesses.
	 */
	int getBias() throws EOFException {
		return 0;
	}

}
