package com.inet.font.type1.structs;

import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;

/**
 * The index of the font names.
 */
public class FontNameIndex extends IndexBlock {

	/** The list with all font names in this index block. */
	private String[] fontNames;

	/**
	 * Instantiates a new font name index.
	 *
	 * @param offset the offset
	 * @param size           the size
	 * @param db                the db
	 * @throws EOFException the EOF exception
	 */
	FontNameIndex(int offset, int size, CffDataReader db) throws EOFException {
		super(offset, size, db);
	}

	/**
	 * Reads the font names from the index table.
	 *
	 * @throws EOFException the EOF exception
	 */
	void readFontNames() throws EOFException {
		CffDataReader reader = getReader();
		reader.seek(getOffset());

		int count = reader.readInt(2);
		if (count == 0) {
			return;
		}

		fontNames = new String[count];
		for (int i = 0; i < count; i++) {
			IndexItem ix = getEntry(i);
			reader.seek(ix.getStart());
			byte[] name = new byte[ix.getLength()];
			for (int j = 0; j < name.length; j++) {
				name[j] = reader.readByte();
			}
			fontNames[i] = new String(name);
		}
	}

	/**
	 * Writes the given font names to the memory stream.
	 * 
	 * @param names the font names
	 * @param ms    the stream to write in
	 * @throws EOFException the EOF exception
	 */
	void writeFontNames(String[] names, MemoryStream ms) throws EOFException {

		int cnt = names.length;
		if (cnt > 0) {
			for (int i = 0; i < cnt; i++) {
				if (names[i] == null || names[i].length() == 0) {
					names[i] = null;
					cnt--;
				}
			}
		}
		ms.writeShort(cnt);
		if (cnt == 0) {
			return;
		}

		// write name offsets
		ms.write(offSize);
		int lastpos = 1; // is a must
		ms.writeInt(lastpos, offSize);
		for (int i = 0; i < names.length; i++) {
			if (names[i] != null) {
				// count startposition
				lastpos += names[i].length();
				// write startposition
				ms.writeInt(lastpos, offSize);
			}
		}

		// write the names
		for (int i = 0; i < names.length; i++) {
			if (names[i] != null) {
				ms.writeASCII(names[i]);
			}
		}
	}

}
