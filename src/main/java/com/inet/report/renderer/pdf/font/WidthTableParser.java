package com.inet.report.renderer.pdf.font;

import java.util.Arrays;

/**
 * Parses a PDF width table string. 
 */
public class WidthTableParser {
	
	/**
	 * A simple PDF width table tokenizer. The result is either an int value or one of the 
	 * token type constants listed below.
	 */
	private static class Tokenizer {
		
		private String string;
		private int pos;
		private StringBuilder buffer = new StringBuilder();
		
		public Tokenizer(String string) {
			this.string = string;
			this.pos = 0;
		}
		
		public int next() {
			// Callers must check isAtEnd first, because reading past the end throws.
			char c = string.charAt(pos++);
			switch (c) {
			case ' ': return SPACE; 
			case '[': return OPEN_BRACKET; 
			case ']': return CLOSE_BRACKET; 
			default:
				buffer.setLength(0);
				buffer.append(c);
				while (pos < string.length()) {
					c = string.charAt(pos);
					if ((c == ' ') || (c == '[') || (c == ']')) {
						// The delimiter is left unread, so the next call returns it as its own
						// token.
						return Integer.parseInt(buffer.toString());
					}
					buffer.append(c);
					pos++;
				}
				// A non-numeric token makes parseInt throw NumberFormatException, and a negative
				// number would collide with the token constants.
				return Integer.parseInt(buffer.toString());
			}
		}
		
		public boolean isAtEnd() {
			return pos == string.length();
		}

		@Override
		public String toString() {
			return "pos=" + pos + " at:" + string.substring(pos, Math.min(string.length(), pos + 10));
		}
	}
	
	
	/**
	 * Token type constants
	 */
	private static final int SPACE = -1;
	private static final int OPEN_BRACKET = -2;
	private static final int CLOSE_BRACKET = -3;
	
	/**
	 *  Parses a width table in PDF font designs. In PDF there are two formats for widths:
	 *  Either a range of charcodes gets a single width like 'c1 c2 w' or a sequence of widths
	 *  is specified starting with a charcode like 'c [n0 n1 ...]'. In the last case code c
	 *  gets width n0, code c+1 gets width n1 and so on.
	 *  
	 *  <br>The PDF format allows multiple occurrences of charcode ranges with conflicting widths.
	 *  The last occurrence wins in this case.
	 *   
	 * @return a short array with 0xFFFF entries. Missing entries have the default width.
	 */
	public static short[] parseWidthTable(String widthsText, short defaultWidth) {
		// one entry for each 16 bit charcode
		short[] widths = new short[0xFFFF];
		// The array has 0xFFFF entries, so charcode 0xFFFF itself is out of bounds and throws
		// ArrayIndexOutOfBoundsException.
		Arrays.fill(widths, defaultWidth);

		Tokenizer tok = new Tokenizer(widthsText);
		int n = tok.next();
		if (n != OPEN_BRACKET) {
			throw new IllegalStateException("Open bracket expected " + tok);
		}
		
		while(!tok.isAtEnd()) {
			n = tok.next(); // first int
			// The closing bracket ends the table only as the very last char; a trailing space
			// after it gives "Integer expected".
			if (n == CLOSE_BRACKET && tok.isAtEnd()) {
				// end of table
				break;
			}
			if (n < 0) {
				throw new IllegalStateException("Integer expected " + tok);
			}
			int charcode = n;
			int n2 = tok.next();  // second int or bracket
			switch(n2) {
			case OPEN_BRACKET:
				// now read a sequence until the next token is not a space
				do {
					int cw = tok.next(); // width
					// The sequence must use single spaces; the index grows with each width, so a
					// run past the array end throws.
					widths[charcode++] = (short) cw;
					n2 = tok.next();  // space or closing bracket
					if (n2 != SPACE) {
						break;
					}
				}  while(true);
				if (!tok.isAtEnd() && tok.string.charAt(tok.pos) == ' ') {
					tok.next(); // space before the next entry
				}
				break;
			case SPACE:
				// (first charcode) (last charcode) (width to set)
				int last = tok.next();
				n2 = tok.next();
				if (n2 != SPACE) {
					throw new IllegalStateException("Space expected " + tok);
				}
				int width = tok.next();
				n2 = tok.next();
				// The width token may end the string without a following space, so a range can be
				// the last entry without a closing bracket.
				if (n2 != SPACE && !tok.isAtEnd()) {
					throw new IllegalStateException("Space expected " + tok);
				}
				// If last is less than charcode, nothing is set.
				for(int c = charcode; c <= last; c++) {
					widths[c] = (short) width;
				}
				break;
			default:
				throw new IllegalStateException("Space or opening bracket expected " + tok);
			}
		} 
		return widths;
	}
}
