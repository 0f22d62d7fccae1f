package com.inet.report.layout;

import com.inet.lib.list.StringIntMap;

/**
 * Parse a HTML text.
 */
final class HtmlParser {
	/**
	 * The input being parsed. pos indexes into it, and every reader checks pos against its length
	 * before calling charAt.
	 */
	private String text;

	/**
	 * This is the shared scratch buffer of readText, readTag, readAttributeName and
	 * readAttributeValue. Each call resets it and hands out a new String, so one call's result
	 * survives the next call. One instance must not be used from two threads at once.
	 */
	private StringBuffer buffer = new StringBuffer();

	/**
	 * This is kept apart from buffer because readEntity runs while readText or readAttributeValue
	 * is still filling buffer.
	 */
	private StringBuffer entityBuffer = new StringBuffer();

	/**
	 * Current parse position. This value could be changed from the outside.
	 */
	int pos;

	/**
	 * Maps lower-case tag names to TAG_* IDs. The constructor argument is what get returns for an
	 * unknown key, so 0 means an unknown tag and no TAG_* constant may be 0.
	 */
	static private final StringIntMap tagIds = new StringIntMap( 0 );

	/**
	 * Maps lower-case attribute names to ATTR_* IDs. An unknown name yields 0.
	 */
	static private final StringIntMap attrIds;

	static final short TAG_BODY = 1;

	static final short TAG_BOLD = 2;

	static final short TAG_STRONG = 3;

	static final short TAG_ITALICS = 4;

	static final short TAG_UNDERLINE = 5;

	static final short TAG_STRIKE = 6;

	static final short TAG_STRIKE2 = 7;

	static final short TAG_FONT = 8;

	static final short TAG_EMPHASIS = 9;

	static final short TAG_BIG = 10;

	static final short TAG_SMALL = 11;

	static final short TAG_INSERT = 12;

	static final short TAG_DELETE = 13;

	static final short TAG_CODE = 14;

	static final short TAG_KBD = 15;

	static final short TAG_SAMP = 16;

	static final short TAG_TT = 17; // fixed width font

	static final short TAG_VAR = 18;

	static final short TAG_PRE = 19;

	static final short TAG_ADDRESS = 20;

	static final short TAG_CITE = 21;

	static final short TAG_DFN = 22;

	static final short TAG_PARAGRAPH = 26;

	static final short TAG_SPAN = 27;

	static final short TAG_DIV = 28;

	static final short TAG_BREAK = 29;

	static final short TAG_ORDERELEMENT = 30;

	static final short TAG_UNORDERELEMENT = 31;

	static final short TAG_DIRECTORY = 32;

	static final short TAG_MENU = 33;

	static final short TAG_DEFLIST = 34;

	static final short TAG_LISTITEM = 35;

	static final short TAG_IMAGE = 40;

	static final short TAG_TITLE = 60;

	static final short TAG_SCRIPT = 61;

	static final short TAG_COMMENT = 62;

	/**
	 * Heading IDs are 100 plus the level, e.g. TAG_HEADER3 - 100 = 3. They share values with
	 * ATTR_* constants, which are a separate ID space.
	 */
	static final short TAG_HEADER1 = 101;

	static final short TAG_HEADER2 = 102;

	static final short TAG_HEADER3 = 103;

	static final short TAG_HEADER4 = 104;

	static final short TAG_HEADER5 = 105;

	static final short TAG_HEADER6 = 106;

	/**
	 * Attribute IDs start at 100, so none equals 0, the result for an unknown attribute name.
	 */
	static final short ATTR_END = 100;

	static final short ATTR_FACE = 101;

	static final short ATTR_COLOR = 102;

	static final short ATTR_SIZE = 103;

	static final short ATTR_ALIGN = 104;

	static final short ATTR_TYPE = 105;

	static final short ATTR_START = 106;

	static final short ATTR_VALUE = 107;

	static final short ATTR_SRC = 108;

	static final short ATTR_WIDTH = 109;

	static final short ATTR_HEIGHT = 110;

	/**
	 * alignIds returns 0 for an unknown value, so no ALIGN_* constant may be 0.
	 */
	static final int ALIGN_LEFT = 1;

	static final int ALIGN_CENTER = 2;

	static final int ALIGN_RIGHT = 3;

	static final int ALIGN_JUSTIFY = 4;

	/**
	 * bulletIds returns 0 for an unknown bullet type.
	 */
	static final int BULLET_SQUARE = 1;

	static final int BULLET_CIRCLE = 2;

	private static final StringIntMap alignIds = new StringIntMap( 0 );

	private static final StringIntMap bulletIds;

	/**
	 * olTypeIds returns 5 for any other type value, e.g. "1", so these constants must stay
	 * distinct from 5.
	 */
	final static int LIST_ALPHALOWER = 9;

	final static int LIST_ALPHAUPPER = 8;

	final static int LIST_ROMANLOWER = 7;

	final static int LIST_ROMANUPPER = 6;

	private static final StringIntMap olTypeIds;

	/**
	 * Colors are stored as 0x00BBGGRR, with blue in bits 16-23 and red in the low byte. This is
	 * the same layout readColorAttribute builds from "#RRGGBB"; e.g. "red" is 0x000000FF. Unknown
	 * names give NONCOLOR.
	 */
	private static final StringIntMap colorValues;

	/**
	 * Value for an unknown color name.
	 */
	final static int NONCOLOR = -1;

	/**
	 * Maps entity names to character codes, where 0 means unknown. Lookups are case sensitive, so
	 * "Auml" and "auml" are separate entries.
	 */
	static private final StringIntMap entityCodes;

	static {
		// Keys must be lower case because readTag lowers each name character with | 0x20. "!--"
		// passes through that unchanged, since '!' and '-' already have bit 0x20 set.
		tagIds.put( "body", TAG_BODY );
		tagIds.put( "b", TAG_BOLD );
		tagIds.put( "strong", TAG_STRONG );
		tagIds.put( "i", TAG_ITALICS );
		tagIds.put( "u", TAG_UNDERLINE );
		tagIds.put( "s", TAG_STRIKE );
		tagIds.put( "strike", TAG_STRIKE2 );
		tagIds.put( "font", TAG_FONT );
		tagIds.put( "em", TAG_EMPHASIS );
		tagIds.put( "big", TAG_BIG );
		tagIds.put( "small", TAG_SMALL );
		tagIds.put( "ins", TAG_INSERT );
		tagIds.put( "del", TAG_DELETE );
		tagIds.put( "code", TAG_CODE );
		tagIds.put( "kbd", TAG_KBD );
		tagIds.put( "samp", TAG_SAMP );
		tagIds.put( "tt", TAG_TT );
		tagIds.put( "var", TAG_VAR );
		tagIds.put( "pre", TAG_PRE );
		tagIds.put( "address", TAG_ADDRESS );
		tagIds.put( "cite", TAG_CITE );
		tagIds.put( "dfn", TAG_DFN );
		tagIds.put( "p", TAG_PARAGRAPH );
		tagIds.put( "span", TAG_SPAN );
		tagIds.put( "div", TAG_DIV );
		tagIds.put( "br", TAG_BREAK );
		tagIds.put( "ol", TAG_ORDERELEMENT );
		tagIds.put( "ul", TAG_UNORDERELEMENT );
		tagIds.put( "dir", TAG_DIRECTORY );
		tagIds.put( "menu", TAG_MENU );
		tagIds.put( "dl", TAG_DEFLIST );
		tagIds.put( "li", TAG_LISTITEM );
		tagIds.put( "img", TAG_IMAGE );
		tagIds.put( "title", TAG_TITLE );
		tagIds.put( "script", TAG_SCRIPT );
		tagIds.put( "!--", TAG_COMMENT );
		tagIds.put( "h1", TAG_HEADER1 );
		tagIds.put( "h2", TAG_HEADER2 );
		tagIds.put( "h3", TAG_HEADER3 );
		tagIds.put( "h4", TAG_HEADER4 );
		tagIds.put( "h5", TAG_HEADER5 );
		tagIds.put( "h6", TAG_HEADER6 );

		attrIds = new StringIntMap( 0 );
		attrIds.put( ">", ATTR_END );
		attrIds.put( "face", ATTR_FACE );
		attrIds.put( "color", ATTR_COLOR );
		attrIds.put( "size", ATTR_SIZE );
		attrIds.put( "align", ATTR_ALIGN );
		attrIds.put( "type", ATTR_TYPE );
		attrIds.put( "start", ATTR_START );
		attrIds.put( "value", ATTR_VALUE );
		attrIds.put( "src", ATTR_SRC );
		attrIds.put( "width", ATTR_WIDTH );
		attrIds.put( "height", ATTR_HEIGHT );

		alignIds.put( "left", ALIGN_LEFT );
		alignIds.put( "center", ALIGN_CENTER );
		alignIds.put( "right", ALIGN_RIGHT );
		alignIds.put( "justify", ALIGN_JUSTIFY );

		bulletIds = new StringIntMap( 0 );
		bulletIds.put( "square", BULLET_SQUARE );
		bulletIds.put( "circle", BULLET_CIRCLE );

		// Keys keep their case because readListTypeAttribute does not lower the value, so "I" and
		// "i" give different styles.
		olTypeIds = new StringIntMap( 5 );
		olTypeIds.put( "I", LIST_ROMANUPPER );
		olTypeIds.put( "i", LIST_ROMANLOWER );
		olTypeIds.put( "A", LIST_ALPHAUPPER );
		olTypeIds.put( "a", LIST_ALPHALOWER );

		colorValues = new StringIntMap( NONCOLOR );
		colorValues.put( "aqua", 0x00FFFF00 );
		colorValues.put( "black", 0x00000000 );
		colorValues.put( "blue", 0x00FF0000 );
		colorValues.put( "fuchsia", 0x00FF00FF ); // magenta
		colorValues.put( "gray", 0x00808080 );
		colorValues.put( "green", 0x00008000 );
		colorValues.put( "lime", 0x0000FF00 );
		colorValues.put( "maroon", 0x00000080 );
		colorValues.put( "navy", 0x00800000 );
		colorValues.put( "olive", 0x00008080 );
		colorValues.put( "purple", 0x00800080 );
		colorValues.put( "red", 0x000000FF );
		colorValues.put( "silver", 0x00C0C0C0 );
		colorValues.put( "teal", 0x00808000 );
		colorValues.put( "white", 0x00FFFFFF );
		colorValues.put( "yellow", 0x0000FFFF );
		colorValues.put( "pink", 0x00CBC8FF );
		colorValues.put( "brown", 0x002A2AA5 );

		entityCodes = new StringIntMap( 0 );
		entityCodes.put( "quot", 34 ); // quotation mark
		entityCodes.put( "amp", 38 ); // (ampersand) 
		entityCodes.put( "lt", 60 ); // <
		entityCodes.put( "gt", 62 ); // >
		entityCodes.put( "nbsp", 160 ); // non-breaking space
		entityCodes.put( "iexcl", 161 ); // inverted exclamation mark
		entityCodes.put( "cent", 162 ); // cent sign
		entityCodes.put( "pound", 163 ); // pound sterling sign
		entityCodes.put( "curren", 164 ); // general currency sign
		entityCodes.put( "yen", 165 ); // yen sign
		entityCodes.put( "brvbar", 166 ); // broken vertical bar
		entityCodes.put( "sect", 167 ); // section sign
		entityCodes.put( "uml", 168 ); // umplaut 
		entityCodes.put( "copy", 169 ); // copyright sign
		entityCodes.put( "ordf", 170 ); // feminine ordinal indicator
		entityCodes.put( "laquo", 171 ); // left guillemet (angle quotes)
		entityCodes.put( "not", 172 ); // not sign
		entityCodes.put( "shy", 173 ); // soft hypen
		entityCodes.put( "reg", 174 ); // registered trademark
		entityCodes.put( "macr", 175 ); // macron
		entityCodes.put( "deg", 176 ); // degree sign
		entityCodes.put( "plusmn", 177 ); // plus-or-minus sign
		entityCodes.put( "sup2", 178 ); // superscript 2
		entityCodes.put( "sup3", 179 ); // superscript 3
		entityCodes.put( "acute", 180 ); // acute accent
		entityCodes.put( "micro", 181 ); // micro sign
		entityCodes.put( "para", 182 ); // paragraph sign
		entityCodes.put( "middot", 183 ); // middle dot
		entityCodes.put( "cedil", 184 ); // Cedilla
		entityCodes.put( "sup1", 185 ); // superscript 1
		entityCodes.put( "ordm", 186 ); // masculine ordinal indicator
		entityCodes.put( "raquo", 187 ); // right guillemet (angle quotes)
		entityCodes.put( "frac14", 188 ); // fraction one-fourth
		entityCodes.put( "frac12", 189 ); // fraction one-half
		entityCodes.put( "frac34", 190 ); // fraction three-fourths
		entityCodes.put( "iquest", 191 ); // inverted question mark
		entityCodes.put( "Agrave", 192 ); // capital A, grave accent
		entityCodes.put( "Aacute", 193 ); // capital A, acute accent
		entityCodes.put( "Acirc", 194 ); // capital A, circumflex accent
		entityCodes.put( "Atilde", 195 ); // capital A, tilde
		entityCodes.put( "Auml", 196 ); // capital A, umlaut
		entityCodes.put( "Aring", 197 ); // capital A, ring
		entityCodes.put( "AElig", 198 ); // capital AE diphthong (ligature)
		entityCodes.put( "Ccedil", 199 ); // capital C, cedilla
		entityCodes.put( "Egrave", 200 ); // capital E, grave accent
		entityCodes.put( "Eacute", 201 ); // capital E, acute accent
		entityCodes.put( "Ecirc", 202 ); // capital E, circumflex accent
		entityCodes.put( "Euml", 203 ); // capital E, umlaut
		entityCodes.put( "Igrave", 204 ); // capital I, grave accent
		entityCodes.put( "Iacute", 205 ); // capital I, acute accent
		entityCodes.put( "Icirc", 206 ); // capital I, circumflex accent
		entityCodes.put( "Iuml", 207 ); // capital I, umlaut
		entityCodes.put( "ETH", 208 ); // capital Eth, Icelandic
		entityCodes.put( "Ntilde", 209 ); // capital N, tilde
		entityCodes.put( "Ograve", 210 ); // capital O, grave accent
		entityCodes.put( "Oacute", 211 ); // capital O, acute accent
		entityCodes.put( "Ocirc", 212 ); // capital O, circumflex accent
		entityCodes.put( "Otilde", 213 ); // capital O, tilde
		entityCodes.put( "Ouml", 214 ); // capital O, umlaut
		entityCodes.put( "times", 215 ); // multiply sign
		entityCodes.put( "Oslash", 216 ); // capital O, slash
		entityCodes.put( "Ugrave", 217 ); // capital U, grave accent
		entityCodes.put( "Uacute", 218 ); // capital U, acute accent
		entityCodes.put( "Ucirc", 219 ); // capital U, circumflex accent
		entityCodes.put( "Uuml", 220 ); // capital U, umlaut
		entityCodes.put( "Yacute", 221 ); // capital Y, acute accent
		entityCodes.put( "THORN", 222 ); // capital Thorn, Icelandic
		entityCodes.put( "szlig", 223 ); // small sharp s, German (sz ligature)
		entityCodes.put( "agrave", 224 ); // small a, grave accent
		entityCodes.put( "aacute", 225 ); // small a, acute accent
		entityCodes.put( "acirc", 226 ); // small a, circumflex accent
		entityCodes.put( "atilde", 227 ); // small a, tilde
		entityCodes.put( "auml", 228 ); // small a, umlaut
		entityCodes.put( "aring", 229 ); // small a, ring
		entityCodes.put( "aelig", 230 ); // small ae diphthong (ligature)
		entityCodes.put( "ccedil", 231 ); // small c, cedilla
		entityCodes.put( "egrave", 232 ); // small e, grave accent
		entityCodes.put( "eacute", 233 ); // small e, acute accent
		entityCodes.put( "ecirc", 234 ); // small e, circumflex accent
		entityCodes.put( "euml", 235 ); // small e, umlaut
		entityCodes.put( "igrave", 236 ); // small i, grave accent
		entityCodes.put( "iacute", 237 ); // small i, acute accent
		entityCodes.put( "icirc", 238 ); // small i, circumflex accent
		entityCodes.put( "iuml", 239 ); // small i, umlaut
		entityCodes.put( "eth", 240 ); // small eth, Icelandic
		entityCodes.put( "ntilde", 241 ); // small n, tilde
		entityCodes.put( "ograve", 242 ); // small o, grave accent
		entityCodes.put( "oacute", 243 ); // small o, acute accent
		entityCodes.put( "ocirc", 244 ); // small o, circumflex accent
		entityCodes.put( "otilde", 245 ); // small o, tilde
		entityCodes.put( "ouml", 246 ); // small o, umlaut
		entityCodes.put( "divide", 247 ); // divide sign
		entityCodes.put( "oslash", 248 ); // small o, slash
		entityCodes.put( "ugrave", 249 ); // small u, grave accent
		entityCodes.put( "uacute", 250 ); // small u, acute accent
		entityCodes.put( "ucirc", 251 ); // small u, circumflex accent
		entityCodes.put( "uuml", 252 ); // small u, umlaut
		entityCodes.put( "yacute", 253 ); // small y, acute accent
		entityCodes.put( "thorn", 254 ); // small thorn, Icelandic
		entityCodes.put( "yuml", 255 ); // small y, umlaut
		entityCodes.put( "Alpha", 913 ); // Greek
		entityCodes.put( "alpha", 945 );
		entityCodes.put( "Beta", 914 );
		entityCodes.put( "beta", 946 );
		entityCodes.put( "Gamma", 915 );
		entityCodes.put( "gamma", 947 );
		entityCodes.put( "Delta", 916 );
		entityCodes.put( "delta", 948 );
		entityCodes.put( "Epsilon", 917 );
		entityCodes.put( "epsilon", 949 );
		entityCodes.put( "Zeta", 918 );
		entityCodes.put( "zeta", 950 );
		entityCodes.put( "Eta", 919 );
		entityCodes.put( "eta", 951 );
		entityCodes.put( "Theta", 920 );
		entityCodes.put( "theta", 952 );
		entityCodes.put( "Iota", 921 );
		entityCodes.put( "iota", 953 );
		entityCodes.put( "Kappa", 922 );
		entityCodes.put( "kappa", 954 );
		entityCodes.put( "Lambda", 923 );
		entityCodes.put( "lambda", 955 );
		entityCodes.put( "Mu", 924 );
		entityCodes.put( "mu", 956 );
		entityCodes.put( "Nu", 925 );
		entityCodes.put( "nu", 957 );
		entityCodes.put( "Xi", 926 );
		entityCodes.put( "xi", 958 );
		entityCodes.put( "Omicron", 927 );
		entityCodes.put( "omicron", 959 );
		entityCodes.put( "Pi", 928 );
		entityCodes.put( "pi", 960 );
		entityCodes.put( "Rho", 929 );
		entityCodes.put( "rho", 961 );
		entityCodes.put( "Sigma", 931 );
		entityCodes.put( "sigmaf", 962 ); // final sigma
		entityCodes.put( "sigma", 963 );
		entityCodes.put( "Tau", 932 );
		entityCodes.put( "tau", 964 );
		entityCodes.put( "Upsilon", 933 );
		entityCodes.put( "upsilon", 965 );
		entityCodes.put( "Phi", 934 );
		entityCodes.put( "phi", 966 );
		entityCodes.put( "Chi", 935 );
		entityCodes.put( "chi", 967 );
		entityCodes.put( "Psi", 936 );
		entityCodes.put( "psi", 968 );
		entityCodes.put( "Omega", 937 );
		entityCodes.put( "omega", 969 );
		entityCodes.put( "thetasym", 977 ); // theta symbol
		entityCodes.put( "upsih", 978 ); // Greek upsilon with hook
		entityCodes.put( "piv", 982 ); // pi symbol
		entityCodes.put( "forall", 8704 ); // for all
		entityCodes.put( "part", 8706 ); // partial differential
		entityCodes.put( "exist", 8707 ); // there exists
		entityCodes.put( "empty", 8709 ); // empty set, null set
		entityCodes.put( "nabla", 8711 ); // Hamilton operator, del
		entityCodes.put( "isin", 8712 ); // element of
		entityCodes.put( "notin", 8713 ); // not an element of
		entityCodes.put( "ni", 8715 ); // contains as member
		entityCodes.put( "prod", 8719 ); // n-ary product, product sign
		entityCodes.put( "sum", 8721 ); // n-ary summation
		entityCodes.put( "minus", 8722 );
		entityCodes.put( "lowast", 8727 ); // asterisk operator
		entityCodes.put( "radic", 8730 ); // square root, radical sign
		entityCodes.put( "prop", 8733 ); // proportional to
		entityCodes.put( "infin", 8734 ); // infinity sign
		entityCodes.put( "ang", 8736 ); // angle
		entityCodes.put( "and", 8869 ); // logical and, wedge
		entityCodes.put( "or", 8870 ); // logical or, vee
		entityCodes.put( "cap", 8745 ); // intersection, cap
		entityCodes.put( "cup", 8746 ); // union, cup
		entityCodes.put( "int", 8747 ); // integral
		entityCodes.put( "there4", 8756 ); // therefore sign
		entityCodes.put( "sim", 8764 ); // tilde operator, varies with,
		entityCodes.put( "cong", 8773 ); // approximately equal to
		entityCodes.put( "asymp", 8776 ); // almost equal to, asymptotic
		entityCodes.put( "ne", 8800 ); // not equal to
		entityCodes.put( "equiv", 8801 ); // identical to
		entityCodes.put( "le", 8804 ); // less than or equal to
		entityCodes.put( "ge", 8805 ); // greater than or equal to
		entityCodes.put( "sub", 8834 ); // subset of
		entityCodes.put( "sup", 8835 ); // superset of
		entityCodes.put( "nsub", 8836 ); // not a subset of
		entityCodes.put( "sube", 8838 ); // subset of or equal to
		entityCodes.put( "supe", 8839 ); // superset of or equal to
		entityCodes.put( "oplus", 8853 ); // circled plus, direct sum
		entityCodes.put( "otimes", 8855 ); // circled times, vector product
		entityCodes.put( "perp", 8869 ); // up tack, orthogonal to,
		entityCodes.put( "sdot", 8901 ); // dot operator
		entityCodes.put( "loz", 9674 ); // lozenge
		entityCodes.put( "lceil", 8968 ); // left ceiling, APL upstile
		entityCodes.put( "rceil", 8969 ); // right ceiling
		entityCodes.put( "lfloor", 8970 ); // left floor, APL downstile
		entityCodes.put( "rfloor", 8971 ); // right floor
		entityCodes.put( "lang", 9001 ); // left-pointing angle bracket
		entityCodes.put( "rang", 9002 ); // right-pointing angle bracket
		entityCodes.put( "larr", 8592 ); // leftwards arrow
		entityCodes.put( "uarr", 8593 ); // upwards arrow
		entityCodes.put( "rarr", 8594 ); // rightwards arrow
		entityCodes.put( "darr", 8595 ); // downwards arrow
		entityCodes.put( "harr", 8596 ); // left right arrow
		entityCodes.put( "crarr", 8629 ); // carriage return arrow
		entityCodes.put( "lArr", 8656 ); // leftwards double arrow
		entityCodes.put( "uArr", 8657 ); // upwards double arrow
		entityCodes.put( "rArr", 8658 ); // rightwards double arrow
		entityCodes.put( "dArr", 8659 ); // downwards double arrow
		entityCodes.put( "hArr", 8660 ); // left right double arrow
		entityCodes.put( "bull", 8226 ); // bullet
		entityCodes.put( "hellip", 8230 ); // horizontal ellipsis
		entityCodes.put( "prime", 8242 ); // prime (minutes)
		entityCodes.put( "oline", 8254 ); // overline
		entityCodes.put( "frasl", 8260 ); // fraction slash
		entityCodes.put( "weierp", 8472 ); // script capital P, power
		entityCodes.put( "image", 8465 ); // blackletter capital I
		entityCodes.put( "real", 8476 ); // blackletter capital R
		entityCodes.put( "trade", 8482 ); // trademark sign
		entityCodes.put( "euro", 8364 ); // Euro currency symbol
		entityCodes.put( "alefsym", 8501 ); // alef symbol
		entityCodes.put( "spades", 9824 ); // spade suit
		entityCodes.put( "clubs", 9827 ); // club suit
		entityCodes.put( "hearts", 9829 ); // heart suit
		entityCodes.put( "diams", 9830 ); // diamond suit
		entityCodes.put( "ensp", 8194 ); // en space
		entityCodes.put( "emsp", 8195 ); // em space
		entityCodes.put( "thinsp", 8201 ); // thin space
		entityCodes.put( "zwnj", 8204 ); // zero width non-joiner
		entityCodes.put( "zwj", 8205 ); // zero width joiner
		entityCodes.put( "lrm", 8206 ); // left-to-right mark
		entityCodes.put( "rlm", 8207 ); // right-to-left mark
		entityCodes.put( "ndash", 8211 ); // en dash
		entityCodes.put( "mdash", 8212 ); // em dash
		entityCodes.put( "lsquo", 8216 ); // left single quotation mark
		entityCodes.put( "rsquo", 8217 ); // right single quotation mark
		entityCodes.put( "sbquo", 8218 ); // single low-9 quotation mark
		entityCodes.put( "ldquo", 8220 ); // left double quotation mark
		entityCodes.put( "rdquo", 8221 ); // right double quotation mark
		entityCodes.put( "bdquo", 8222 ); // double low-9 quotation mark
		entityCodes.put( "dagger", 8224 ); // dagger
		entityCodes.put( "Dagger", 8225 ); // double dagger
		entityCodes.put( "permil", 8240 ); // per mille sign
		entityCodes.put( "lsaquo", 8249 ); // single left-pointing angle quotation mark
		entityCodes.put( "rsaquo", 8250 ); // single right-pointing angle quotation mark
	}

	/**
	 * 
	 * @param text HTML text
	 */
	HtmlParser( String text ) {
		// text must not be null, because every reader calls text.length().
		this.text = text;
	}

	/**
	 * True if parse position is at end.
	 * 
	 * @return true at end
	 */
	final boolean isAtEnd() {
		// This is also true when pos was moved past the end from the outside.
		return pos >= text.length();
	}

	/**
	 * Parse an entity.
	 * 
	 * @return entity character
	 */
	private final char readEntity() {
		// Called with pos just after '&'. It accepts &name;, &#digits; and &#xhex;, reading up to
		// the next ';' or the end of the text, spaces included. On an unknown name or an
		// unparsable number, pos goes back to just after '&' and '&' is returned, so the following
		// characters are read again as plain text.
		int start = pos;
		entityBuffer.setLength( 0 );
		int type = 0; // 0 - name, 1 - number, 2 - hex
		try {
			while( pos < text.length() ) {
				char c = text.charAt( pos++ );
				if( c == ';' ) {
					break;
				}
				switch( c ) {
					case '#':
						// '#' switches to a decimal number only as the first character; later it
						// becomes part of the name.
						if( type == 0 && entityBuffer.length() == 0 ) {
							type = 1;
							continue;
						}
						break;
					case 'x':
						// Only a lower-case 'x' right after '#' selects hex, so "&#X41;" fails to
						// parse and yields '&'.
						if( type == 1 && entityBuffer.length() == 0 ) {
							type = 2;
							continue;
						}
						break;
				}
				entityBuffer.append( c );
			}
			String name = entityBuffer.toString();
			switch( type ) {
				case 0:
					char c = (char)entityCodes.get( name );
					// A map result of 0 means the name is unknown.
					if( c != 0 ) {
						return c;
					}
					break;
				case 1:
					// The cast keeps the low 16 bits: "&#65601;" gives (char)65601 = 'A' (65601 -
					// 65536 = 65). Empty or non-digit text throws NumberFormatException, which is
					// caught below.
					return (char)Integer.parseInt( name );
				case 2:
					return (char)Integer.parseInt( name, 16 );
			}
		} catch( Throwable t ) {
			// return & for invalid content
		}
		// Reached for an unknown name or for any exception while parsing.
		pos = start;
		return '&';
	}

	/**
	 * Read the next text chunk. White space is collapsed to a single space.
	 * 
	 * @param newlineToSpace true to stop the reading at a new line and to keep tabs
	 * @param trimLeading trim the leading white spaces
	 * @param addStart true if the previous text ends with a white space
	 * @return the next text chunk or null if empty
	 */
	String readText( boolean newlineToSpace, boolean trimLeading, boolean addStart ) {
		// Reads text until a '<' that starts a tag, or until the end. Without newlineToSpace,
		// '\n', '\t' and ' ' count as white space and runs collapse to one space; '\r' is always
		// dropped. With newlineToSpace, reading stops before a line break so readTag can report
		// it, tabs are kept and spaces are not merged. Returns null when nothing was collected.
		buffer.setLength( 0 );
		boolean newlineUsed = false;
		readLoop: while( pos < text.length() ) {
			char c = text.charAt( pos++ );
			// A '\r' was just seen. A following '\n' is handled below; anything else rewinds onto
			// the '\r' itself so readTag reports the lone '\r' as the line break.
			if( newlineUsed && c != '\n' ) { // not a second newline -> finish the reading
				pos--;
				pos--;
				break;
			}
			switch( c ) {
				// Without newlineToSpace, this falls through to the tab case and ends up as white
				// space.
				case '\n':
					if( newlineToSpace ) { // stop before the newline
						pos--;
						break readLoop;
					}
				case '\t':
					if( newlineToSpace ) { // keep the tab
						buffer.append( c );
					}
					break;
				case '\r':
					if( newlineToSpace ) {
						newlineUsed = true;
					}
					continue; // don't append
				case ' ':
					break;
				// Falls through into default, so the decoded character is appended as text. "&lt;"
				// therefore never starts a tag, and "&nbsp;" is not collapsed as white space.
				case '&':
					c = readEntity();
				default:
					buffer.append( c );
					addStart = false;
					continue;
				// This ends the chunk only if a tag name character or '/' follows, e.g. "<b", "</"
				// or "<!". "a < b" and a trailing '<' stay text.
				case '<':
					if( pos < text.length() && (!isTagDelimiter( text.charAt( pos ) ) || text.charAt( pos ) == '/') ) {
						pos--;
						break readLoop;
					}
					buffer.append( c );
					addStart = false;
					continue;
			}
			// white space
			if( (trimLeading && buffer.length() == 0) || (addStart && !newlineToSpace) ) {
				// Leading white space is dropped when trimLeading is set. In collapsing mode, a
				// space after a space, or after a chunk that ended with one (addStart), is dropped
				// too.
				continue;
			}
			buffer.append( ' ' );
			addStart = true;
		}
		if( buffer.length() == 0 ) {
			return null;
		}
		return buffer.toString();
	}

	/**
	 * True if a new line was parsed instead of a tag.
	 */
	private boolean newlinePending = false;

	/**
	 * Read a tag name.
	 * 
	 * @param closingTag a boolean array for the result. The length is 1.
	 * @param newlineAsTag true to return new lines as a break tag
	 * @return the tag ID or -1 if there is no tag
	 */
	short readTag( boolean[] closingTag, boolean newlineAsTag ) {
		// Expects pos at '<'. Returns -1 without a tag, 0 for an unknown name, or else a TAG_* ID,
		// and leaves pos after the name so attributes can be read next. With newlineAsTag, a '\n',
		// '\r' or "\r\n" is consumed and reported as TAG_BREAK.
		if( pos >= text.length() ) {
			return -1;
		}
		char c = text.charAt( pos++ );
		if( c != '<' ) {
			if( newlineAsTag && (c == '\n' || c == '\r') ) { // return a new line tag
				if( c == '\r' && text.length() > pos && text.charAt( pos ) == '\n' ) {
					c = text.charAt( pos++ ); // skip also newline if it follows the return
				}
				// There is no '>' to skip for this break, so the following skipTag must return at
				// once.
				newlinePending = true;
				closingTag[0] = false;
				return TAG_BREAK;
			}
			pos--;
			return -1;
		}
		// A '<' at the very end yields -1 with pos already past it.
		if( pos >= text.length() ) {
			return -1;
		}
		closingTag[0] = text.charAt( pos ) == '/';
		if( closingTag[0] ) { // check for closing tag
			pos++;
		}
		buffer.setLength( 0 );
		while( pos < text.length() ) {
			c = text.charAt( pos );
			if( isTagDelimiter( c ) ) {
				break;
			}
			pos++;
			// This maps 'A'-'Z' to 'a'-'z', e.g. 'H' (0x48) | 0x20 = 'h' (0x68). Digits, '!' and
			// '-' already have that bit.
			buffer.append( (char)(c | 0x20) ); // faster toLower
			// A comment is recognised as soon as "!--" is read, so "<!--text" needs no delimiter
			// after the dashes.
			if( buffer.length() == 3 && buffer.charAt( 0 ) == '!' && TAG_COMMENT == tagIds.get( buffer.toString() ) ) {
				return TAG_COMMENT;
			}
		}
		return (short)tagIds.get( buffer.toString() );
	}

	/**
	 * True for a delimiter between a tag and name.
	 * 
	 * @param c character to check
	 * @return true if c is a delimiter
	 */
	private boolean isTagDelimiter( char c ) {
		// Name characters are digits, '!', '-' and everything from 'A' up. Space, '/', '>', '=',
		// quotes and ':' to '@' end a name, so "<br/>" reads the name "br".
		return (c < '0' && c != '!' && c != '-') || (c > '9' && c < 'A');
	}

	/**
	 * Skip until the closing of the current tag.
	 */
	final void skipTag() {
		// After a newline reported as TAG_BREAK, pos is already past it and there is no '>' to
		// consume.
		if( newlinePending ) {
			newlinePending = false;
			return;
		}
		// Consumes through the next '>', or to the end if there is none.
		while( pos < text.length() ) {
			if( text.charAt( pos++ ) == '>' ) {
				break;
			}
		}
	}

	/**
	 * Skip until <.
	 */
	final void skipToTag() {
		// Leaves pos on the '<', or at the end of the text.
		while( pos < text.length() ) {
			if( text.charAt( pos++ ) == '<' ) {
				pos--;
				break;
			}
		}
	}

	/**
	 * Skip white space in the input text.
	 */
	private final void skipWhitespace() {
		while( pos < text.length() ) {
			// Every character up to ' ', control characters included, counts as white space.
			if( text.charAt( pos ) > ' ' ) {
				break;
			}
			pos++;
		}
	}

	/**
	 * Read the parameter name.
	 * 
	 * @return the parameter name
	 */
	final short readAttributeName() {
		// Returns ATTR_END at '>' or at the end of the text, and 0 for an unknown name. Otherwise
		// pos is left on '=' after white space, ready for readAttributeValue or
		// skipAttributeValue. A '>' ends the tag even directly after a name, so "<p align>" drops
		// "align", and "/>" also gives ATTR_END.
		if( pos >= text.length() ) {
			return ATTR_END;
		}
		skipWhitespace();
		buffer.setLength( 0 );
		while( pos < text.length() ) {
			char c = text.charAt( pos );
			if( c <= ' ' || c == '=' ) {
				if( buffer.length() > 0 ) {
					break;
				}
			}
			pos++;
			if( c == '>' ) {
				return ATTR_END;
			}
			buffer.append( (char)(c | 0x20) ); // faster toLower
		}
		skipWhitespace();
		return (short)attrIds.get( buffer.toString() );
	}

	/**
	 * Read the parameter value.
	 * 
	 * @param formatID true to keep the case of the value, false to convert it to lower case
	 * @return the value of the next attribute or null for an malformed input
	 */
	String readAttributeValue( boolean formatID ) {
		// Needs pos on '=' with at least one character after it; otherwise this returns null and
		// pos stays. An opening quote counts only as the first character, and only the same quote
		// closes it. Unquoted values end at white space. A '>' ends the value even inside quotes
		// and is left for readAttributeName. An empty value such as "" gives null.
		if( pos + 2 > text.length() ) {
			return null;
		}
		if( text.charAt( pos ) != '=' ) {
			return null;
		}
		pos++;
		skipWhitespace();
		buffer.setLength( 0 );
		char quote = 0;
		while( pos < text.length() ) {
			char c = text.charAt( pos++ );
			switch( c ) {
				case '&': // special character
					buffer.append( readEntity() );
					continue;
				case '"':
				case '\'':
					if( quote == c ) {
						break;
					}
					if( quote == 0 && buffer.length() == 0 ) {
						quote = c;
					} else {
						buffer.append( c );
					}
					continue;
				default:
					if( c <= ' ' && quote == 0 ) {
						break;
					}
					// Only A-Z change under | 0x20; digits, '#' and '-' keep their value. Decoded
					// entities are never lowered.
					if( !formatID ) {
						c |= 0x20; // faster toLower
					}
					buffer.append( c );
					continue;
				case '>':
					pos--;
			}
			break;
		}
		if( buffer.length() == 0 ) {
			return null;
		}
		return buffer.toString();
	}

	/**
	 * Skip the parameter value.
	 */
	final void skipAttributeValue() {
		// Same stop rules as readAttributeValue, without collecting the characters.
		if( pos + 2 > text.length() ) {
			return;
		}
		if( text.charAt( pos ) != '=' ) {
			return;
		}
		pos++;
		skipWhitespace();
		char quote = 0;
		while( pos < text.length() ) {
			char c = text.charAt( pos++ );
			switch( c ) {
				case '"':
				case '\'':
					if( quote == c ) {
						break;
					}
					if( quote == 0 ) {
						quote = c;
					}
					continue;
				case '>':
					pos--;
					break;
				default:
					if( c <= ' ' && quote == 0 ) {
						break;
					}
					continue;
			}
			break;
		}
	}

	/**
	 * Read a integer attribute.
	 * 
	 * @return integer value
	 */
	int readIntAttribute() {
		// Throws NumberFormatException for a missing value (null) or for non-numeric text.
		return Integer.parseInt( readAttributeValue( true ) );
	}

	/**
	 * Read a color attribute.
	 * 
	 * @return color value
	 */
	int readColorAttribute() {
		// The value must be present and non-empty after trimming, or this throws. Names are
		// lowered before the lookup. A value that is neither "#..." nor a known name is parsed as
		// hex too, e.g. "ff0000".
		String s = readAttributeValue( false ).trim();
		if( s.charAt( 0 ) == '#' ) {
			s = s.substring( 1 );
		} else {
			int pos = colorValues.get( s );
			if( pos != -1 ) {
				return pos;
			}
		}
		// For example, "#FF8000" gives 0xFF8000, which is returned as 0x0080FF, the 0x00BBGGRR
		// layout of colorValues. Non-hex text throws NumberFormatException.
		int color = Integer.parseInt( s, 16 );
		// swap red and blue
		return ((color & 0xff) << 16) + (color & 0xff00) + ((color & 0xff0000) >> 16);
	}

	/**
	 * Read an align attribute.
	 * 
	 * @return align ID
	 */
	int readAlignAttribute() {
		// Lowered before the lookup; an unknown value gives 0.
		String align = readAttributeValue( false ).trim();
		return alignIds.get( align );
	}

	/**
	 * Read attribute "type" for "OL".
	 * 
	 * @return "type"
	 */
	int readListTypeAttribute() {
		// Case is kept because "I"/"i" and "A"/"a" are different types. Any other value gives 5.
		String align = readAttributeValue( true ).trim();
		return olTypeIds.get( align );
	}

	/**
	 * Read attribute "type" for "UL".
	 * 
	 * @return "type"
	 */
	int readBulletAttribute() {
		// Lowered before the lookup; an unknown value gives 0.
		String align = readAttributeValue( false ).trim();
		return bulletIds.get( align );
	}

	/**
	 * Skip the comment.
	 */
	final void skipComment() {
		// Expects pos after "<!--" and consumes through "-->". If none is found, it stops with at
		// most two characters unread.
		while( pos + 2 < text.length() ) {
			if( '-' == text.charAt( pos ) && '-' == text.charAt( pos + 1 ) && '>' == text.charAt( pos + 2 ) ) {
				pos += 3;
				break;
			}
			pos++;
		}
	}

	/**
	 * Skip until the end of the script.
	 */
	final void skipScript() {
		// Matches only the exact lower-case "</script>" (nine characters, hence pos + 8) and
		// consumes it. If none is found, at most eight characters remain unread.
		while( pos + 8 < text.length() ) {
			if( '<' == text.charAt( pos++ ) && '/' == text.charAt( pos++ ) && 's' == text.charAt( pos++ )
					&& 'c' == text.charAt( pos++ ) && 'r' == text.charAt( pos++ ) && 'i' == text.charAt( pos++ )
					&& 'p' == text.charAt( pos++ ) && 't' == text.charAt( pos++ ) && '>' == text.charAt( pos++ ) ) {
				break;
			}
		}
	}
}
