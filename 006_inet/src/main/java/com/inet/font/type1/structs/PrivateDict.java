package com.inet.font.type1.structs;

import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;

public class PrivateDict extends CharStringBase {

	private LocalSubrIndex privateDictIndex;

	private int offsetSize;

	int subrsOffset;

	int subrsSize;

	int endPosition;

	int writtenLength;

	int startPosition;

	PrivateDict(int offset, int length, DataBuffer2 data) {
		super(offset, length, data);
	}

	/**
	 *
	 * @return The local subrs index of this private dict, if there is one.
	 * @throws EOFException
	 */
	LocalSubrIndex getPrivateDict() throws EOFException {
		if (privateDictIndex == null) {
			int offset = this.getOffset();
			DataBuffer2 data = this.getData();
			int end = offset + this.getLength();
			data.seek(offset);
			while (data.getPosition() < end) {
				int command = this.decodeTo(end);

				switch (command) {
					case 0x13: // Subrs
						int privateDictOffset = (int) this.getOperand(0) + offset;
						subrsSize = Index.indexSize(privateDictOffset, data);
						privateDictIndex = new LocalSubrIndex(privateDictOffset, subrsSize, data);
						clearOperands();
						break;
					default:
						break;
				}
				this.clearOperands();
			}
		}
		return privateDictIndex;
	}

	void writeSubrs(MemoryStream result) throws EOFException {
		DataBuffer2 data = this.getData();
		offsetSize = CharStringEncoder.encodedSize(data.size());
		int offset = this.getOffset();
		int end = offset + this.getLength();
		int position = offset;
		data.seek(offset);
		startPosition = result.size();
		int extraSize = 0;
		while (position < end) {
			int literalStart = position;
			int command = this.decodeTo(end);
			position = data.getPosition();

			switch (command) {
				case 0x13: // Subrs
					subrsOffset = (int) this.getOperand(0) + this.getOffset();
					subrsSize = Index.indexSize(subrsOffset, data);
					if (privateDictIndex == null) {
						privateDictIndex = new LocalSubrIndex(subrsOffset, subrsSize, data);
					}
					// reserve space for the Subrs operator and its offset
					extraSize += CharStringEncoder.operatorSize(command) + offsetSize;
					break;
				default:
					// write data up to now
					int length = position - literalStart;
					result.write(data.getBuffer(), literalStart, length);
					break;
			}

			this.clearOperands();
		}

		endPosition = result.size();
		writtenLength = endPosition - startPosition;
		// append extra space for offset command
		for (int i = 0; i < extraSize; i++) {
			result.write(0);
		}
	}

	/**
	 * Writes the private dict followed by a Subrs command with the given position.
	 *
	 * @param result The output stream.
	 * @param pos The position passed to the Subrs command.
	 * @throws EOFException
	 */
	void writeSubrsOffset(MemoryStream result, int pos) throws EOFException {
		DataBuffer2 data = this.getData();
		offsetSize = CharStringEncoder.encodedSize(data.size());
		int offset = this.getOffset();
		int end = offset + this.getLength();
		int position = offset;
		data.seek(offset);
		int resultSize = result.size();
		int extraSize = 0;
		while (position < end) {
			int literalStart = position;
			int command = this.decodeTo(end);
			position = data.getPosition();

			switch (command) {
				case 0x13: // Subrs
					subrsOffset = (int) this.getOperand(0) + this.getOffset();
					subrsSize = Index.indexSize(subrsOffset, data);
					if (privateDictIndex == null) {
						privateDictIndex = new LocalSubrIndex(subrsOffset, subrsSize, data);
					}
					// reserve space for the Subrs operator and its offset
					extraSize += CharStringEncoder.operatorSize(command) + offsetSize;
					break;
				default:
					// write data up to now
					int length = position - literalStart;
					result.write(data.getBuffer(), literalStart, length);
					break;
			}

			this.clearOperands();
		}

		// append the offset command
		if (extraSize != 0) {
			int offsetSize = result.size() + extraSize - resultSize;
			result.write(CharStringEncoder.encodeCommand(0x13, pos, offsetSize));
		}
	}
}
