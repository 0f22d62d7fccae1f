/*
 * Tokenizes an HTML-like string through one cursor, position, which every method reads and
 * advances. A caller alternates nextTag, which returns a tag id and sets a closing flag, with
 * attribute reads, tag skipping and readText for the text between tags. Tag, attribute, alignment,
 * list type, shape, color and entity names are mapped to integer ids by static IntMaps, and a name
 * missing from a map gives that map's default. Entities are decoded both in text and in attribute
 * values. The two StringBuffers are reused by every call, so one instance must not be used by
 * several threads at once.
 */
package com.inet.report.layout;

import com.inet.report.list.IntMap;

final class TextScanner {

	// the string to scan
	private String source;

	// the position in the string
	int position;

	// a temporary buffer for reading string data
	private StringBuffer textBuffer = new StringBuffer();

	// a temporary buffer for reading entity names
	private StringBuffer tagBuffer = new StringBuffer();

	// constant identifier numbers
	private static final IntMap tagNames = new IntMap(0);
	/**
	 * The IntMap constructor argument is the value returned for an unknown name: readEntity treats
	 * 0 as no entity and readColorAttribute treats -1 as no color name.
	 */
	private static final IntMap attrNames;
	private static final IntMap alignNames;
	private static final IntMap shapeNames;
	private static final IntMap listTypeNames;
	private static final IntMap colorNames;
	private static final IntMap entityNames;
	static {
		// Unknown tags give 0. The id 29 for br is also what nextTag returns for a bare line
		// break, and 62 for "!--" is matched early by nextTag so a comment is found even without a
		// following delimiter.
		tagNames.put("body", 1);
		tagNames.put("b", 2);
		tagNames.put("strong", 3);
		tagNames.put("i", 4);
		tagNames.put("u", 5);
		tagNames.put("s", 6);
		tagNames.put("strike", 7);
		tagNames.put("font", 8);
		tagNames.put("em", 9);
		tagNames.put("big", 10);
		tagNames.put("small", 11);
		tagNames.put("ins", 12);
		tagNames.put("del", 13);
		tagNames.put("code", 14);
		tagNames.put("kbd", 15);
		tagNames.put("samp", 16);
		tagNames.put("tt", 17);
		tagNames.put("var", 18);
		tagNames.put("pre", 19);
		tagNames.put("address", 20);
		tagNames.put("cite", 21);
		tagNames.put("dfn", 22);
		tagNames.put("p", 26);
		tagNames.put("span", 27);
		tagNames.put("div", 28);
		tagNames.put("br", 29);
		tagNames.put("ol", 30);
		tagNames.put("ul", 31);
		tagNames.put("dir", 32);
		tagNames.put("menu", 33);
		tagNames.put("dl", 34);
		tagNames.put("li", 35);
		tagNames.put("img", 40);
		tagNames.put("title", 60);
		tagNames.put("script", 61);
		tagNames.put("!--", 62);
		tagNames.put("h1", 101);
		tagNames.put("h2", 102);
		tagNames.put("h3", 103);
		tagNames.put("h4", 104);
		tagNames.put("h5", 105);
		tagNames.put("h6", 106);

		// Attribute ids start at 100; readAttributeName itself returns 100 when it meets '>' or
		// runs out of input.
		attrNames = new IntMap(0);
		attrNames.put(">", 100);
		attrNames.put("face", 101);
		attrNames.put("color", 102);
		attrNames.put("size", 103);
		attrNames.put("align", 104);
		attrNames.put("type", 105);
		attrNames.put("start", 106);
		attrNames.put("value", 107);
		attrNames.put("src", 108);
		attrNames.put("width", 109);
		attrNames.put("height", 110);

		// Unknown alignment and shape names give 0.
		alignNames = new IntMap(0);
		alignNames.put("left", 1);
		alignNames.put("center", 2);
		alignNames.put("right", 3);
		alignNames.put("justify", 4);

		shapeNames = new IntMap(0);
		shapeNames.put("square", 1);
		shapeNames.put("circle", 2);

		// Any type not listed gives 5.
		listTypeNames = new IntMap(5);
		listTypeNames.put("I", 6);
		listTypeNames.put("i", 7);
		listTypeNames.put("A", 8);
		listTypeNames.put("a", 9);

		// Stored in the same byte order that readColorAttribute produces when it swaps a parsed
		// hex value, so both paths return one format; unknown names give -1.
		colorNames = new IntMap(-1);
		colorNames.put("aqua", 0x00FFFF00);
		colorNames.put("black", 0x00000000);
		colorNames.put("blue", 0x00FF0000);
		colorNames.put("fuchsia", 0x00FF00FF);
		colorNames.put("gray", 0x00808080);
		colorNames.put("green", 0x00008000);
		colorNames.put("lime", 0x0000FF00);
		colorNames.put("maroon", 0x00000080);
		colorNames.put("navy", 0x00800000);
		colorNames.put("olive", 0x00008080);
		colorNames.put("purple", 0x00800080);
		colorNames.put("red", 0x000000FF);
		colorNames.put("silver", 0x00C0C0C0);
		colorNames.put("teal", 0x00808000);
		colorNames.put("white", 0x00FFFFFF);
		colorNames.put("yellow", 0x0000FFFF);
		colorNames.put("pink", 0x00CBC8FF);
		colorNames.put("brown", 0x002A2AA5);

		// Values are the Unicode code points of the characters, which readEntity casts to char.
		entityNames = new IntMap(0);
		entityNames.put("quot", 34);
		entityNames.put("amp", 38);
		entityNames.put("lt", 60);
		entityNames.put("gt", 62);
		entityNames.put("nbsp", 160);
		entityNames.put("iexcl", 161);
		entityNames.put("cent", 162);
		entityNames.put("pound", 163);
		entityNames.put("curren", 164);
		entityNames.put("yen", 165);
		entityNames.put("brvbar", 166);
		entityNames.put("sect", 167);
		entityNames.put("uml", 168);
		entityNames.put("copy", 169);
		entityNames.put("ordf", 170);
		entityNames.put("laquo", 171);
		entityNames.put("not", 172);
		entityNames.put("shy", 173);
		entityNames.put("reg", 174);
		entityNames.put("macr", 175);
		entityNames.put("deg", 176);
		entityNames.put("plusmn", 177);
		entityNames.put("sup2", 178);
		entityNames.put("sup3", 179);
		entityNames.put("acute", 180);
		entityNames.put("micro", 181);
		entityNames.put("para", 182);
		entityNames.put("middot", 183);
		entityNames.put("cedil", 184);
		entityNames.put("sup1", 185);
		entityNames.put("ordm", 186);
		entityNames.put("raquo", 187);
		entityNames.put("frac14", 188);
		entityNames.put("frac12", 189);
		entityNames.put("frac34", 190);
		entityNames.put("iquest", 191);
		entityNames.put("Agrave", 192);
		entityNames.put("Aacute", 193);
		entityNames.put("Acirc", 194);
		entityNames.put("Atilde", 195);
		entityNames.put("Auml", 196);
		entityNames.put("Aring", 197);
		entityNames.put("AElig", 198);
		entityNames.put("Ccedil", 199);
		entityNames.put("Egrave", 200);
		entityNames.put("Eacute", 201);
		entityNames.put("Ecirc", 202);
		entityNames.put("Euml", 203);
		entityNames.put("Igrave", 204);
		entityNames.put("Iacute", 205);
		entityNames.put("Icirc", 206);
		entityNames.put("Iuml", 207);
		entityNames.put("ETH", 208);
		entityNames.put("Ntilde", 209);
		entityNames.put("Ograve", 210);
		entityNames.put("Oacute", 211);
		entityNames.put("Ocirc", 212);
		entityNames.put("Otilde", 213);
		entityNames.put("Ouml", 214);
		entityNames.put("times", 215);
		entityNames.put("Oslash", 216);
		entityNames.put("Ugrave", 217);
		entityNames.put("Uacute", 218);
		entityNames.put("Ucirc", 219);
		entityNames.put("Uuml", 220);
		entityNames.put("Yacute", 221);
		entityNames.put("THORN", 222);
		entityNames.put("szlig", 223);
		entityNames.put("agrave", 224);
		entityNames.put("aacute", 225);
		entityNames.put("acirc", 226);
		entityNames.put("atilde", 227);
		entityNames.put("auml", 228);
		entityNames.put("aring", 229);
		entityNames.put("aelig", 230);
		entityNames.put("ccedil", 231);
		entityNames.put("egrave", 232);
		entityNames.put("eacute", 233);
		entityNames.put("ecirc", 234);
		entityNames.put("euml", 235);
		entityNames.put("igrave", 236);
		entityNames.put("iacute", 237);
		entityNames.put("icirc", 238);
		entityNames.put("iuml", 239);
		entityNames.put("eth", 240);
		entityNames.put("ntilde", 241);
		entityNames.put("ograve", 242);
		entityNames.put("oacute", 243);
		entityNames.put("ocirc", 244);
		entityNames.put("otilde", 245);
		entityNames.put("ouml", 246);
		entityNames.put("divide", 247);
		entityNames.put("oslash", 248);
		entityNames.put("ugrave", 249);
		entityNames.put("uacute", 250);
		entityNames.put("ucirc", 251);
		entityNames.put("uuml", 252);
		entityNames.put("yacute", 253);
		entityNames.put("thorn", 254);
		entityNames.put("yuml", 255);
		entityNames.put("Alpha", 913);
		entityNames.put("alpha", 945);
		entityNames.put("Beta", 914);
		entityNames.put("beta", 946);
		entityNames.put("Gamma", 915);
		entityNames.put("gamma", 947);
		entityNames.put("Delta", 916);
		entityNames.put("delta", 948);
		entityNames.put("Epsilon", 917);
		entityNames.put("epsilon", 949);
		entityNames.put("Zeta", 918);
		entityNames.put("zeta", 950);
		entityNames.put("Eta", 919);
		entityNames.put("eta", 951);
		entityNames.put("Theta", 920);
		entityNames.put("theta", 952);
		entityNames.put("Iota", 921);
		entityNames.put("iota", 953);
		entityNames.put("Kappa", 922);
		entityNames.put("kappa", 954);
		entityNames.put("Lambda", 923);
		entityNames.put("lambda", 955);
		entityNames.put("Mu", 924);
		entityNames.put("mu", 956);
		entityNames.put("Nu", 925);
		entityNames.put("nu", 957);
		entityNames.put("Xi", 926);
		entityNames.put("xi", 958);
		entityNames.put("Omicron", 927);
		entityNames.put("omicron", 959);
		entityNames.put("Pi", 928);
		entityNames.put("pi", 960);
		entityNames.put("Rho", 929);
		entityNames.put("rho", 961);
		entityNames.put("Sigma", 931);
		entityNames.put("sigmaf", 962);
		entityNames.put("sigma", 963);
		entityNames.put("Tau", 932);
		entityNames.put("tau", 964);
		entityNames.put("Upsilon", 933);
		entityNames.put("upsilon", 965);
		entityNames.put("Phi", 934);
		entityNames.put("phi", 966);
		entityNames.put("Chi", 935);
		entityNames.put("chi", 967);
		entityNames.put("Psi", 936);
		entityNames.put("psi", 968);
		entityNames.put("Omega", 937);
		entityNames.put("omega", 969);
		entityNames.put("thetasym", 977);
		entityNames.put("upsih", 978);
		entityNames.put("piv", 982);
		entityNames.put("forall", 8704);
		entityNames.put("part", 8706);
		entityNames.put("exist", 8707);
		entityNames.put("empty", 8709);
		entityNames.put("nabla", 8711);
		entityNames.put("isin", 8712);
		entityNames.put("notin", 8713);
		entityNames.put("ni", 8715);
		entityNames.put("prod", 8719);
		entityNames.put("sum", 8721);
		entityNames.put("minus", 8722);
		entityNames.put("lowast", 8727);
		entityNames.put("radic", 8730);
		entityNames.put("prop", 8733);
		entityNames.put("infin", 8734);
		entityNames.put("ang", 8736);
		entityNames.put("and", 8869);
		entityNames.put("or", 8870);
		entityNames.put("cap", 8745);
		entityNames.put("cup", 8746);
		entityNames.put("int", 8747);
		entityNames.put("there4", 8756);
		entityNames.put("sim", 8764);
		entityNames.put("cong", 8773);
		entityNames.put("asymp", 8776);
		entityNames.put("ne", 8800);
		entityNames.put("equiv", 8801);
		entityNames.put("le", 8804);
		entityNames.put("ge", 8805);
		entityNames.put("sub", 8834);
		entityNames.put("sup", 8835);
		entityNames.put("nsub", 8836);
		entityNames.put("sube", 8838);
		entityNames.put("supe", 8839);
		entityNames.put("oplus", 8853);
		entityNames.put("otimes", 8855);
		entityNames.put("perp", 8869);
		entityNames.put("sdot", 8901);
		entityNames.put("loz", 9674);
		entityNames.put("lceil", 8968);
		entityNames.put("rceil", 8969);
		entityNames.put("lfloor", 8970);
		entityNames.put("rfloor", 8971);
		entityNames.put("lang", 9001);
		entityNames.put("rang", 9002);
		entityNames.put("larr", 8592);
		entityNames.put("uarr", 8593);
		entityNames.put("rarr", 8594);
		entityNames.put("darr", 8595);
		entityNames.put("harr", 8596);
		entityNames.put("crarr", 8629);
		entityNames.put("lArr", 8656);
		entityNames.put("uArr", 8657);
		entityNames.put("rArr", 8658);
		entityNames.put("dArr", 8659);
		entityNames.put("hArr", 8660);
		entityNames.put("bull", 8226);
		entityNames.put("hellip", 8230);
		entityNames.put("prime", 8242);
		entityNames.put("oline", 8254);
		entityNames.put("frasl", 8260);
		entityNames.put("weierp", 8472);
		entityNames.put("image", 8465);
		entityNames.put("real", 8476);
		entityNames.put("trade", 8482);
		entityNames.put("euro", 8364);
		entityNames.put("alefsym", 8501);
		entityNames.put("spades", 9824);
		entityNames.put("clubs", 9827);
		entityNames.put("hearts", 9829);
		entityNames.put("diams", 9830);
		entityNames.put("ensp", 8194);
		entityNames.put("emsp", 8195);
		entityNames.put("thinsp", 8201);
		entityNames.put("zwnj", 8204);
		entityNames.put("zwj", 8205);
		entityNames.put("lrm", 8206);
		entityNames.put("rlm", 8207);
		entityNames.put("ndash", 8211);
		entityNames.put("mdash", 8212);
		entityNames.put("lsquo", 8216);
		entityNames.put("rsquo", 8217);
		entityNames.put("sbquo", 8218);
		entityNames.put("ldquo", 8220);
		entityNames.put("rdquo", 8221);
		entityNames.put("bdquo", 8222);
		entityNames.put("dagger", 8224);
		entityNames.put("Dagger", 8225);
		entityNames.put("permil", 8240);
		entityNames.put("lsaquo", 8249);
		entityNames.put("rsaquo", 8250);
	}

	TextScanner(String source) {
		this.source = source;
	}

	final boolean atEnd() {
		if (position >= source.length()) {
			return true;
		}
		return false;
	}

	/**
	 * Decodes an entity whose '&' was already consumed, reading up to ';' or the end of the
	 * string. "&lt;" gives '<', and both "&#65;" and "&#x41;" give 'A'. An unknown name, a bad
	 * number or an "&#X41;" form returns '&' and puts position back just after the '&', so the
	 * following characters are read again as text. The scan does not stop at spaces or '<', so a
	 * bare '&' reads ahead to the next ';' before giving up.
	 */
	private final char readEntity() {
		// Saved so that a failed decode can rewind to just after the '&'.
		int oldPos = position;
		char ch = '&';
		// Mode 0 reads a name, 1 a decimal number after '#', and 2 a hex number after "#x".
		int mode = 0;
		tagBuffer.setLength(0);
		try {
			scan: while (true) {
				if (position >= source.length()) {
					break;
				}
				switch (ch = source.charAt(position++)) {
					case '#':
						// '#' switches to decimal only as the first character; anywhere else it
						// falls through into the name.
						if (mode == 0 && tagBuffer.length() == 0) {
							mode = 1;
							break;
						}
					default:
						tagBuffer.append(ch);
						break;
					case 'x':
						// Only an 'x' directly after '#' selects hex; any other 'x' becomes part
						// of the name or number.
						if (mode == 1 && tagBuffer.length() == 0) {
							mode = 2;
							break;
						}
						tagBuffer.append(ch);
						break;
					case ';':
						break scan;
				}
			}
			String name = tagBuffer.toString();
			switch (mode) {
				case 0: {
					// Reaching the end of the string without ';' still decodes, so "&lt" as the
					// last characters gives '<'.
					if ((ch = (char) entityNames.get(name)) != 0) {
						return ch;
					}
					break; // return '&'
				}
				case 1: {
					// The cast keeps only the low 16 bits; an empty number such as "&#;" throws
					// and falls back to '&'.
					return (char) Integer.parseInt(name);
				}
				case 2: {
					return (char) Integer.parseInt(name, 16);
				}
				default:
					break; // return '&'
			}
		} catch (Throwable th) { // any exception, return '&'
		}
		position = oldPos;
		return '&';
	}

	/**
	 * With stopAtNewline, spaces are kept one by one and the text ends at a line break, leaving
	 * the '\n' or a lone '\r' for nextTag. Without it, each run of spaces, tabs and line breaks
	 * collapses to one space and '\r' is dropped. skipLeadingSpace drops whitespace while nothing
	 * is collected yet, and passing skipInnerSpace as true also suppresses it in collapse mode.
	 * Returns null when nothing was collected.
	 */
	final String readText(boolean stopAtNewline, boolean skipLeadingSpace, boolean skipInnerSpace) {
		char ch;
		textBuffer.setLength(0);
		boolean newlineDetected = false;
		while (position < source.length()) {
			ch = source.charAt(position++);
			if (newlineDetected && ch != '\n') {
				// a '\r' without a following '\n' ends the text; step back to the '\r'
				position -= 2;
				return textBuffer.length() > 0 ? textBuffer.toString() : null;
			}
			switch (ch) {
				case '\r':
					if (stopAtNewline) {
						newlineDetected = true;
					}
					continue;
				case '\n':
					if (stopAtNewline) {
						position--;
						return textBuffer.length() > 0 ? textBuffer.toString() : null;
					}
				case '\t':
					// With stopAtNewline the tab is kept and control falls into the space case,
					// which then appends a space too, because the buffer is no longer empty.
					if (stopAtNewline) {
						textBuffer.append(ch);
					}
						case ' ':
					// Example with all flags false: "a \n b</p>" gives "a b"; the first space is
					// kept, the newline and the second space are skipped because skipInnerSpace is
					// now true, and 'b' resets it.
					if (skipInnerSpace && !stopAtNewline || skipLeadingSpace && textBuffer.length() == 0) {
						continue;
					}
					textBuffer.append(' ');
					skipInnerSpace = true;
					continue;
					
				// The decoded character is appended as a non-space, so "&nbsp;" or "&#32;" is kept
				// and never collapsed.
				case '&':
					ch = readEntity();
					// falltrough
				default:
					textBuffer.append(ch);
					skipInnerSpace = false;
					break;
				case '<':
					// '<' is literal text when it is the last character or is followed by a
					// delimiter other than '/', as in "1 < 2". Before a letter, '!' or '/' the
					// text ends and the '<' is left for nextTag.
					if (position >= source.length() || isDelimiter(source.charAt(position)) && source.charAt(position) != '/') {
						textBuffer.append(ch);
						skipInnerSpace = false;
					} else {
						position--;
						return textBuffer.length() > 0 ? textBuffer.toString() : null;
					}
					break;
			}
		}
		return textBuffer.length() > 0 ? textBuffer.toString() : null;
	}

	/**
	 * Set when nextTag reports a bare line break as tag 29; skipToTagEnd then consumes nothing,
	 * since no '>' belongs to that break.
	 */
	private boolean pendingNewline = false;
	
	/**
	 * Returns -1 at the end of input, or when the next character is not '<', leaving position
	 * unchanged. With newLineDetector, a line break is consumed instead and reported as tag 29
	 * with isClosing false.
	 */
	final short nextTag(boolean[] isClosing, boolean newLineDetector) {
		if (position >= source.length()) {
			return -1;
		}
		char ch;
		if ((ch = source.charAt(position++)) != '<') {
			if (newLineDetector && (ch == '\n' || ch == '\r')) {
				if (ch == '\r' && source.length() > position+1 && source.charAt(position) == '\n') {
					ch = source.charAt(position++);
				}
				pendingNewline = true;
				isClosing[0] = false;
				return 29;
			}
			position--;
			return -1;
		}
		// A '<' that is the last character is consumed and reported as -1.
		if (position >= source.length()) {
			return -1;
		}
		isClosing[0] = source.charAt(position) == '/';
		if (isClosing[0]) {
			position++;
		}
		textBuffer.setLength(0);
		while (position < source.length() && !isDelimiter(ch = source.charAt(position))) {
			position++;
			// Setting bit 5 lowercases ASCII letters and leaves digits, '!' and '-' unchanged, so
			// "<B>" and "<b>" both give 2.
			ch |= (char) 32;
			textBuffer.append(ch);
			// "!--" is returned as soon as its three characters are read, because the comment body
			// may follow with no delimiter, as in "<!--x".
			if (textBuffer.length() == 3 && textBuffer.charAt(0) == '!' && 62 == tagNames.get(textBuffer.toString())) {
				return 62;
			}
		}
		// Unknown or empty names give 0; position is left on the delimiter, e.g. on the space in
		// "<font size=2>".
		return (short) tagNames.get(textBuffer.toString());
	}

	private static boolean isDelimiter(char ch) {
		// Delimiters are characters below '0' other than '!' and '-', plus ':' through '@';
		// letters, digits and everything from 'A' upward continue a name.
		return ch < '0' && ch != '!' && ch != '-' || ch > '9' && ch < 'A';
	}

	final void skipToTagEnd() {
		// After a bare line break from nextTag there is no '>' to skip.
		if(pendingNewline) {
			pendingNewline = false;
			return;
		}
		// Consumes through the next '>', or to the end if there is none.
		while (position < source.length()) {
			if (source.charAt(position++) == '>') {
				return;
			}
		}
	}

	final void skipToTag() {
		// Stops on the next '<' without consuming it, or at the end of input.
		while (position < source.length()) {
			if (source.charAt(position++) == '<') {
				position--;
				return;
			}
		}
	}

	private final void skipWhitespace() {
		// Every character up to and including ' ' counts as whitespace, control characters
		// included.
		while (position < source.length() && source.charAt(position) <= ' ') {
			position++;
		}
	}

	/**
	 * Returns 100 when '>' is met (and consumed) or the input is exhausted, and otherwise the id
	 * of the lowercased name; e.g. ' color="red">' gives 102 and leaves position on '='.
	 */
	final short readAttributeName() {
		if (position >= source.length()) {
			return 100; // end of input acts like the end of the tag
		}
		skipWhitespace();
		textBuffer.setLength(0);
		char ch;
		// The name ends at whitespace or '=', but its first character is always taken, so the name
		// is not empty while input remains.
		while (position < source.length() && ((ch = source.charAt(position)) > ' ' && ch != '=' || textBuffer.length() <= 0)) {
			position++;
			if (ch == '>') {
				return 100;
			}
			ch |= (char) 32;
			textBuffer.append(ch);
		}
		// Trailing whitespace is skipped so that readAttributeValue finds the '=' in "size = 3".
		skipWhitespace();
		return (short) attrNames.get(textBuffer.toString());
	}

	/**
	 * Needs '=' at position plus at least one more character, otherwise returns null without
	 * moving. A quote met before any text becomes the closing quote, and the other quote kind is
	 * kept as text. An unquoted value ends at whitespace, and '>' ends any value and is left in
	 * place. caseSensitive false lowercases ASCII letters but not characters decoded from
	 * entities; e.g. "='Arial Bold'" gives "arial bold". Empty values give null.
	 */
	final String readAttributeValue(boolean caseSensitive) {
		if (position + 2 > source.length() || source.charAt(position) != '=') {
			return null;
		}
		position++;
		skipWhitespace();
		char ch, endChar = 0;
		textBuffer.setLength(0);
		scan: while (position < source.length()) {
			switch (ch = source.charAt(position++)) {
				case '&':
					textBuffer.append(readEntity());
					break;
				case '"':
				case '\'':
					if (endChar == ch) {
						break scan;
					} else if (endChar == 0 && textBuffer.length() == 0) {
						endChar = ch;
					} else {
						textBuffer.append(ch);
					}
					break;
				case '>': // missed to close the string
					position--;
					break scan;
				default:
					if (ch <= ' ' && endChar == 0) {
						break scan;
					}
					if (!caseSensitive) {
						ch |= 32;
					}
					textBuffer.append(ch);
					break;
			}
		}
		return textBuffer.length() > 0 ? textBuffer.toString() : null;
	}

	/**
	 * Walks the same value syntax as readAttributeValue but keeps nothing and decodes no entities,
	 * so an unknown attribute can be passed over.
	 */
	final void skipAttributeValue() {
		if (position + 2 > source.length() || source.charAt(position) != '=') {
			return;
		}
		position++;
		skipWhitespace();
		char ch, endChar = 0;
		while (position < source.length()) {
			switch (ch = source.charAt(position++)) {
				case '"':
				case '\'':
					if (endChar == ch) {
						return;
					}
					if (endChar == 0) {
						endChar = ch;
					}
					break;
				case '>': // missed to close the string
					position--;
					return;
				default:
					if (ch <= ' ' && endChar == 0) {
						return;
					}
					break;
			}
		}
	}

	final int readIntAttribute() {
		// A missing value gives null, which Integer.parseInt rejects with NumberFormatException,
		// as it does any non-decimal text.
		return Integer.parseInt(readAttributeValue(true));
	}

	final int readColorAttribute() {
		String argb;
		// Read lowercased so color names match in any case; a missing value makes trim throw.
		int argbInt = colorNames.get((argb = readAttributeValue(false).trim()));
		if (argbInt != -1) {
			return argbInt;
		}
		// A value that is not a color name is parsed as hex, with or without a leading '#'.
		if (argb.charAt(0) == '#') {
			argb = argb.substring(1);
		}
		int rgb;
		// For "#112233" the parse gives 0x112233, and the swap below returns 0x332211.
		rgb = Integer.parseInt(argb, 16);
		// swap the red and blue bytes
		return ((rgb & 0xff) << 16) + (rgb & 0xff00) + ((rgb & 0xff0000) >> 16);
	}

	final int readAlignAttribute() {
		// Lowercased before lookup; a missing value makes trim throw.
		String align = readAttributeValue(false).trim();
		return alignNames.get(align);
	}

	final int readListTypeAttribute() {
		// Case-sensitive so that "I" stays apart from "i" and "A" from "a"; a missing value makes
		// trim throw.
		String type = readAttributeValue(true).trim();
		return listTypeNames.get(type);
	}

	final int readShapeAttribute() {
		// Lowercased before lookup; unknown shapes give 0.
		String type = readAttributeValue(false).trim();
		return shapeNames.get(type);
	}

	final void skipComment() {
		// Looks for "-->" and leaves position just after it; if there is none, the loop stops two
		// characters short of the end.
		while (position + 2 < source.length()) {
			if ('-' == source.charAt(position) && '-' == source.charAt(position + 1) && '>' == source.charAt(position + 2)) {
				position += 3;
				return;
			}
			position++;
		}
	}

	final void skipScriptEnd() {
		// Matches only the lowercase "</script>" and leaves position just after it; the loop needs
		// at least nine characters left, which is the length of that tag.
		while (position + 8 < source.length()) {
			if ('<' == source.charAt(position++) && '/' == source.charAt(position++) && 's' == source.charAt(position++) && 'c' == source.charAt(position++) && 'r' == source.charAt(position++) && 'i' == source.charAt(position++) && 'p' == source.charAt(position++) && 't' == source.charAt(position++) && '>' == source.charAt(position++)) {
				return;
			}
		}
	}
}
