package com.inet.font.type1.structs;

import com.inet.font.type1.Type1Config;
import com.inet.logging.LogManager;
import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.List;

public class CharStringProcessor {

	/**
	 * The maximum nesting depth of subroutine calls as defined by the Type 2 charstring format.
	 */
	private static final int MAX_SUBR_DEPTH = 10;

	private int stemCount = 0;

	private int subrDepth = 0;

	private OperandStack stack = new OperandStack();

	boolean compactMode = true;

	private CharStringDecoder decoder = new CharStringDecoder(stack, compactMode);

	private void writeCommand(int op, int stackTop, int index, MemoryStream output) {
		switch (op) {
			case 10: // callsubr
			case 29: // callgsubr
				for (int i = stackTop; i < stack.size(); i++) {
					CharStringEncoder.writeNumber((int) stack.get(i), output);
				}
				CharStringEncoder.writeNumber(index, output);
				output.write(op);
				break;
			default:
				LogManager.getApplicationLogger().error("invalid command " + op);
				break;
		}
	}

	void reset() {
		stemCount = 0;
		stack.reset();
	}

	private void clearStack() {
		stack.reset();
	}

	private int popSubrNumber() throws EOFException {
		if (stack.size() == 0) {
			throw new EOFException("missing subroutine number");
		}
		return (int) stack.pop();
	}

	private static void checkSubrEntry(LocalSubrIndex subr, int subrNumber) throws EOFException {
		int entry = subrNumber + subr.getBias();
		if (entry < 0 || entry >= subr.getCount()) {
			throw new EOFException("subroutine out of range: " + subrNumber);
		}
	}

	/**
	 * Reads a charstring and collects the base and accent characters of endchar commands with seac arguments,
	 * including those found in called local subroutines.
	 *
	 * @param subrIndex The index that contains the charstring.
	 * @param subrIndexToRead The entry of the charstring in the index.
	 * @param globalSubrs The global subroutines.
	 * @param localSubrs The local subroutines.
	 * @return The collected characters or null if there are none.
	 * @throws EOFException
	 */
	List<Character> readHints(Index subrIndex, int subrIndexToRead, LocalSubrIndex globalSubrs, LocalSubrIndex localSubrs) throws EOFException {

		List<Character> result = null;

		// move data pointer to the requested subr
		Span subrEntry = subrIndex.getEntry(subrIndexToRead + subrIndex.getBias());
		DataBuffer2 data = subrIndex.getData();

		int offset = subrEntry.getStart();
		int end = subrEntry.getEnd();
		int position = offset;
		data.seek(offset);
		while (position < end) {
			int command = decoder.decodeUntil(data, end);
			position = data.getPosition();

			switch (command) {
				case 1: // hstem
				case 3: // vstem
				case 18: // hstemhm
				case 23: // vstemhm
					stemCount += stack.size() / 2;
					clearStack();
					break;

				case 4: // vmoveto
				case 5: // rlineto
				case 6: // hlineto
				case 7: // vlineto
				case 8: // rrcurveto
				case 21: // rmoveto
				case 22: // hmoveto
				case 24: // rcurveline
				case 25: // rlinecurve
				case 26: // vvcurveto
				case 27: // hhcurveto
				case 30: // vhcurveto
				case 31: // hvcurveto
				case 1000: // dotsection
				case 1034: // hflex
				case 1035: // flex
				case 1036: // hflex1
				case 1037: // flex1
					clearStack();
					break;

				case 10: { // callsubr
					int subrIndexPosition = data.getPosition();
					List<Character> subr = readSubr(globalSubrs, localSubrs, popSubrNumber(), false);
					if (subr != null) {
						if (result == null) {
							result = new ArrayList<>();
						}
						result.addAll(subr);
					}
					data.seek(subrIndexPosition);
					break;
				}

				case 11: // return
					return result;

				case 14: { // endchar
					int argCount = stack.size();
					if (argCount == 5 || argCount == 4) {
						// endchar with seac arguments: the last two operands are the base and the accent character
						char accentChar = (char) (int) stack.get(argCount - 1);
						char baseChar = (char) (int) stack.get(argCount - 2);
						if (result == null) {
							result = new ArrayList<>();
						}
						result.add(Character.valueOf(baseChar));
						result.add(Character.valueOf(accentChar));
					}
					clearStack();
					break;
				}

				case 19: // hintmask
				case 20: { // cntrmask
					stemCount += stack.size() / 2;
					// the mask holds one bit per stem
					int skipBytes = (stemCount - 1) / 8 + 1;
					data.skip(skipBytes);
					clearStack();
					break;
				}

				case 29: { // callgsubr
					int subrIndexPosition = data.getPosition();
					readSubr(globalSubrs, localSubrs, popSubrNumber(), true);
					data.seek(subrIndexPosition);
					break;
				}

				case 1003: // and
				case 1004: // or
				case 1010: // add
				case 1011: // sub
				case 1012: // div
				case 1015: // eq
				case 1018: // drop
				case 1024: // mul
					stack.pop();
					break;

				case 1005: // not
				case 1009: // abs
				case 1014: // neg
				case 1021: // get
				case 1026: // sqrt
				case 1028: // exch
				case 1029: // index
					break;

				case 1020: // put
				case 1030: // roll
					stack.discard(2);
					break;

				case 1022: // ifelse
					stack.discard(3);
					break;
				case 1023: // random
					stack.push(Math.random());
					break;
				case 1027: // dup
					stack.push(stack.peek());
					break;

				default:
					LogManager.getApplicationLogger().error(" Invalid command for code string: " + command);
					break;
			}
		}
		return result;
	}

	private List<Character> readSubr(LocalSubrIndex globalSubrs, LocalSubrIndex localSubrs, int subrIndexToRead, boolean global) throws EOFException {
		LocalSubrIndex subr;
		if (global) {
			subr = globalSubrs;
		} else {
			subr = localSubrs;
		}
		checkSubrEntry(subr, subrIndexToRead);
		if (subrDepth >= MAX_SUBR_DEPTH) {
			throw new EOFException("subroutine nesting too deep");
		}
		if (Type1Config.isModerate()) {
			subr.markIdUsed(subrIndexToRead + subr.getBias());
		}
		List<Character> subrChars;
		subrDepth++;
		try {
			subrChars = readHints(subr, subrIndexToRead, globalSubrs, localSubrs);
		} finally {
			subrDepth--;
		}
		if (Type1Config.isStrong()) {
			subr.markEntryUsed(subrIndexToRead);
		}
		return subrChars;
	}

	private void writeSubr(LocalSubrIndex globalSubrs, LocalSubrIndex localSubrs, MemoryStream out, int argsSize, int op, int subrToRead, boolean global) throws EOFException {
		LocalSubrIndex subr;
		if (global) {
			subr = globalSubrs;
		} else {
			subr = localSubrs;
		}
		checkSubrEntry(subr, subrToRead);
		if (subrDepth >= MAX_SUBR_DEPTH) {
			throw new EOFException("subroutine nesting too deep");
		}
		int id = subr.toLocalIndex(subrToRead);

		writeCommand(op, argsSize, id, out);

		MemoryStream os;
		subrDepth++;
		try {
			os = compressCharString(subr, subrToRead, globalSubrs, localSubrs);
		} finally {
			subrDepth--;
		}

		if (!subr.isCompressed(subrToRead)) {
			subr.addGlyph(os, id);
			subr.markCompressed(subrToRead);
		}
	}

	MemoryStream compressCharString(Index glyphIndexType, int glyphToRead, LocalSubrIndex globalSubrs, LocalSubrIndex localSubrs) throws EOFException {

		// get code of glyph
		DataBuffer2 data = glyphIndexType.getData();
		Span charStringEntry = glyphIndexType.getEntry(glyphToRead + glyphIndexType.getBias());
		boolean compressed = glyphIndexType.isCompressed(glyphToRead);

		MemoryStream os = new MemoryStream();

		int arguments = 0;

		int charStringStart = charStringEntry.getStart();
		int charStringEnd = charStringEntry.getEnd();
		data.seek(charStringStart);
		int position = charStringStart;
		while (position < charStringEnd) {
			boolean write = true;
			int offset = data.getPosition();

			arguments = stack.size();
			int command = decoder.decodeUntil(data, charStringEnd);
			position = data.getPosition();

			switch (command) {
				case 1: // hstem
				case 3: // vstem
				case 18: // hstemhm
				case 23: // vstemhm
					stemCount += stack.size() / 2;
					clearStack();
					break;

				case 4: // vmoveto
				case 5: // rlineto
				case 6: // hlineto
				case 7: // vlineto
				case 8: // rrcurveto
				case 14: // endchar
				case 21: // rmoveto
				case 22: // hmoveto
				case 24: // rcurveline
				case 25: // rlinecurve
				case 26: // vvcurveto
				case 27: // hhcurveto
				case 30: // vhcurveto
				case 31: // hvcurveto
				case 1000: // dotsection
				case 1034: // hflex
				case 1035: // flex
				case 1036: // hflex1
				case 1037: // flex1
					clearStack();
					break;

				case 10: { // callsubr
					write = false;
					int subrIndexPosition = data.getPosition();
					writeSubr(globalSubrs, localSubrs, os, arguments, command, popSubrNumber(), false);
					data.seek(subrIndexPosition);
					break;
				}

				case 11: // return
					if (!compressed) {
						// write data up to now
						int length = position - offset;
						os.write(data.getBuffer(), offset, length);
					}
					return os;

				case 19: // hintmask
				case 20: { // cntrmask
					stemCount += stack.size() / 2;
					// the mask holds one bit per stem
					int skipBytes = (stemCount - 1) / 8 + 1;
					data.skip(skipBytes);
					position += skipBytes;
					clearStack();
					break;
				}

				case 29: { // callgsubr
					write = false;
					int subrIndexPosition = data.getPosition();
					writeSubr(globalSubrs, localSubrs, os, arguments, command, popSubrNumber(), true);
					data.seek(subrIndexPosition);
					break;
				}

				case 1003: // and
				case 1004: // or
				case 1010: // add
				case 1011: // sub
				case 1012: // div
				case 1015: // eq
				case 1018: // drop
				case 1024: // mul
					stack.discard(1);
					break;

				case 1005: // not
				case 1009: // abs
				case 1014: // neg
				case 1021: // get
				case 1026: // sqrt
				case 1028: // exch
				case 1029: // index
					break;

				case 1020: // put
				case 1030: // roll
					stack.discard(2);
					break;
				case 1022: // ifelse
					stack.discard(3);
					break;
				case 1023: // random
					stack.push(Math.random());
					break;
				case 1027: // dup
					stack.push(stack.peek());
					break;

				default:
					LogManager.getApplicationLogger().error("TYPE1C CHARSTRING CMD IS " + command);
					break;
			}

			if (!compressed) {
				if (write) {
					// write data up to now
					int length = position - offset;
					os.write(data.getBuffer(), offset, length);
				}
			}
		}
		return os;
	}

}
