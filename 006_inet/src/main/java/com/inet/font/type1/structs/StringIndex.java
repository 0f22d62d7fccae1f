/*
 * Resolves string IDs, with IDs below the standard-string count taken from the built-in table and
 * higher ones from strings read from the font's INDEX, and gathers added strings to write as a new
 * INDEX.
 */
package com.inet.font.type1.structs;

import com.inet.font.type1.StandardStrings;
import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class StringIndex extends Index {

	private String[] strings;

	private Map<String, Integer> newStrings;

	StringIndex(int offset, int length, DataBuffer2 data) throws EOFException {
		super(offset, length, data);
	}

	String[] readStrings() throws EOFException {
		DataBuffer2 data = this.getData();
		int mark = data.getPosition();
		data.seek(this.getOffset());
		int count = (int) this.getData().readUnsigned(2);
		strings = new String[count];
		for (int i = 0; i < count; i++) {
			Span stringEntry = this.getEntry(i);
			strings[i] = new String(this.getData().getBuffer(), stringEntry.getStart(), stringEntry.getLength());
		}
		data.seek(mark);
		return strings;
	}

	String getString(int sid) {
		if (sid < StandardStrings.standardStrings.length) {
			return StandardStrings.standardStrings[sid];
		}
		// Custom strings follow the standard ones, so a sid equal to the standard count maps to
		// strings[0].
		sid -= StandardStrings.standardStrings.length;
		return strings[sid];
	}

	int addString(String additional) {
		if (newStrings != null) {
			Integer i = newStrings.get(additional);
			if (i != null) {
				return i;
			}
		} else {
			newStrings = new LinkedHashMap<>();
		}

		// New IDs continue after the standard strings in insertion order; re-adding a string
		// returns its first ID.
		int i = StandardStrings.standardStrings.length + newStrings.size();
		newStrings.put(additional, i);
		return i;
	}

	boolean isStandard(int toBeRemoved) {
		return toBeRemoved < StandardStrings.standardStrings.length;
	}

	void writeStrings(MemoryStream result) {
		int size = newStrings.size();
		result.writeShort(size);
		if (size != 0) {
			result.write(this.getOffSize());
			MemoryStream content = new MemoryStream();
			Iterator<String> keyIterator = newStrings.keySet().iterator();
			int offset = 1;
			result.writeInt(offset, this.getOffSize());
			while (keyIterator.hasNext()) {
				content.writeASCII(keyIterator.next());
				// Offsets start at 1 and grow by the written content, so strings of 3 and 5 bytes
				// give offsets 1, 4, 9.
				result.writeInt(offset + content.size(), this.getOffSize());
			}
			content.writeTo(result);
		}

	}
}
