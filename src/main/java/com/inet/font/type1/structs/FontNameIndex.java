/*
 * Reads the font names stored in a name INDEX and writes a new name INDEX holding the given
 * strings, skipping null or empty entries.
 */
package com.inet.font.type1.structs;

import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;

public class FontNameIndex extends Index {

	private String[] names;

	FontNameIndex(int offset, int length, DataBuffer2 data) throws EOFException {
		super(offset, length, data);
	}

	void readNames() throws EOFException {

		DataBuffer2 data = this.getData();

		data.seek(this.getOffset());
		int count = data.readUnsigned(2);
		// An empty INDEX has no offSize byte or offsets, so names stays null.
		if (count != 0) {
			names = new String[count];
			for (int i = 0; i < count; i++) {
				Span nameEntry = this.getEntry(i);
				data.seek(nameEntry.getStart());
				byte[] stringBuffer = new byte[nameEntry.getLength()];
				for (int j = 0; j < stringBuffer.length; j++) {
					stringBuffer[j] = data.readByte();
				}
				names[i] = new String(stringBuffer);
			}
		}
	}

	void writeNames(String[] strings, MemoryStream result) throws EOFException {
		// empty names are not written
		int count = strings.length;
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				// Skipped entries are nulled in the caller's array, so later loops and the caller
				// see them as gone.
				if (strings[i] == null || strings[i].length() == 0) {
					strings[i] = null;
					count--;
				}

			}
		}
		result.writeShort(count);
		if (count != 0) {
			result.write(this.getOffSize());
			// Offsets are one-based and cumulative: names of lengths 4 and 6 give offsets 1, 5,
			// 11.
			int offset = 1;
			result.writeInt(offset, this.getOffSize());
			for (int i = 0; i < strings.length; i++) {
				if (strings[i] != null) {
					offset += strings[i].length();
					result.writeInt(offset, this.getOffSize());
				}
			}
			for (int i = 0; i < strings.length; i++) {
				if (strings[i] != null) {
					result.writeASCII(strings[i]);
				}
			}
		}
	}
}
