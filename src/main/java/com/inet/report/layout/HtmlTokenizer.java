/*
 * Splits an HTML string into tags, attributes, text runs and entities for a caller that drives it
 * step by step, all through one cursor, idx, into the held string. A caller typically calls
 * readTag at a '<', then loops over readAttributeName with readAttributeValue, skipAttributeValue
 * or a typed reader until 100 marks the tag's end, or calls skipToTagEnd, and uses readText for
 * the characters between tags. Tag names, attribute names, alignments, list shapes and types,
 * colour names and entity names are mapped to integers through static StringIntMap tables filled
 * once in the static block. The flags given to readText decide whether whitespace is collapsed or
 * kept. When readLineBreak is set, readTag reports literal line breaks as br tags, and the
 * pendingNewline flag carries that case over to skipToTagEnd.
 */
package com.inet.report.layout;

import com.inet.lib.list.StringIntMap;

/**
 * Tokenizer for HTML. It is used to parse the HTML.
 */
final class HtmlTokenizer {

    /**
     * The input is never modified; every method reads from it through idx.
     */
    private String html;
    /**
     * Cursor into html shared by every method. Each read leaves it just after what it consumed, or
     * on a '<', '>', '=' or line-break character that the next call must see.
     */
    int idx;
    /**
     * Scratch buffer reused for tag names, attribute names, values and text. Each method resets it
     * before use, so its content is valid only until the next read.
     */
    private StringBuilder textBuf = new StringBuilder();
    /**
     * Kept apart from textBuf so readQuotedChar can run in the middle of readText or
     * readAttributeValue without clobbering the text collected so far.
     */
    private StringBuilder entityBuf = new StringBuilder();

    private static final StringIntMap tagIds = new StringIntMap(0);
    private static final StringIntMap attrIds;
    private static final StringIntMap alignValues;
    private static final StringIntMap listStyles;
    private static final StringIntMap colorNames;
    private static final StringIntMap entityCodes;
    private static final StringIntMap listTypes;

    static {
        // Ids are grouped in ranges: inline styles 1 to 22, paragraph-level tags 26 to 29, list
        // tags 30 to 35, img 40, 60 to 63 for title, script, comment and style, and 101 to 106 for
        // h1 to h6.
        tagIds.put("body", 1);
        tagIds.put("b", 2);
        tagIds.put("strong", 3);
        tagIds.put("i", 4);
        tagIds.put("u", 5);
        tagIds.put("s", 6);
        tagIds.put("strike", 7);
        tagIds.put("font", 8);
        tagIds.put("em", 9);
        tagIds.put("big", 10);
        tagIds.put("small", 11);
        tagIds.put("ins", 12);
        tagIds.put("del", 13);
        tagIds.put("code", 14);
        tagIds.put("kbd", 15);
        tagIds.put("samp", 16);
        tagIds.put("tt", 17);
        tagIds.put("var", 18);
        tagIds.put("pre", 19);
        tagIds.put("address", 20);
        tagIds.put("cite", 21);
        tagIds.put("dfn", 22);

        tagIds.put("p", 26);
        tagIds.put("span", 27);
        tagIds.put("div", 28);
        // 29 doubles as the id readTag returns for a literal line break when readLineBreak is set.
        tagIds.put("br", 29);

        tagIds.put("ol", 30);
        tagIds.put("ul", 31);
        tagIds.put("dir", 32);
        tagIds.put("menu", 33);
        tagIds.put("dl", 34);
        tagIds.put("li", 35);

        tagIds.put("img", 40);

        tagIds.put("title", 60);
        tagIds.put("script", 61);
        // readTag matches "!--" as soon as its three characters are read, so a comment opens even
        // with no delimiter after it, as in "<!--text".
        tagIds.put("!--", 62);
        tagIds.put("style", 63);

        tagIds.put("h1", 101);
        tagIds.put("h2", 102);
        tagIds.put("h3", 103);
        tagIds.put("h4", 104);
        tagIds.put("h5", 105);
        tagIds.put("h6", 106);

        // 100 is also what readAttributeName returns when it reaches '>' or the end of input, so
        // callers loop until they see 100.
        attrIds = new StringIntMap(0);
        attrIds.put(">", 100);
        attrIds.put("face", 101);
        attrIds.put("color", 102);
        attrIds.put("size", 103);
        attrIds.put("align", 104);
        attrIds.put("type", 105);
        attrIds.put("start", 106);
        attrIds.put("value", 107);
        attrIds.put("src", 108);
        attrIds.put("width", 109);
        attrIds.put("height", 110);

        // Looked up by readAlignAttribute after the value has been lowercased.
        alignValues = new StringIntMap(0);
        alignValues.put("left", 1);
        alignValues.put("center", 2);
        alignValues.put("right", 3);
        alignValues.put("justify", 4);

        listStyles = new StringIntMap(0);
        listStyles.put("square", 1);
        listStyles.put("circle", 2);

        // Keys differ only in case, and readListTypeAttribute keeps the case, so "I" and "i", or
        // "A" and "a", get different ids.
        listTypes = new StringIntMap(5);
        listTypes.put("I", 6);
        listTypes.put("i", 7);
        listTypes.put("A", 8);
        listTypes.put("a", 9);

        // Colours are stored with red in the lowest byte and blue in the highest, the layout
        // readColorAttribute also produces for hex values; readColorAttribute treats -1 from this
        // table as no match.
        colorNames = new StringIntMap(-1);
        colorNames.put("aqua", 0xffff00);
        colorNames.put("black", 0x000000);
        colorNames.put("blue", 0xff0000);
        colorNames.put("fuchsia", 0xff00ff);
        colorNames.put("gray", 0x808080);
        colorNames.put("green", 0x8000);
        colorNames.put("lime", 0xff00);
        colorNames.put("maroon", 0x80);
        colorNames.put("navy", 0x800000);
        colorNames.put("olive", 0x8080);
        colorNames.put("purple", 0x800080);
        colorNames.put("red", 0xff);
        colorNames.put("silver", 0xc0c0c0);
        colorNames.put("teal", 0x808000);
        colorNames.put("white", 0xffffff);
        colorNames.put("yellow", 0xffff);
        colorNames.put("pink", 0xcbc8ff);
        colorNames.put("brown", 0x2a2aa5);

        // Maps an entity name to its UTF-16 code unit for readQuotedChar when there is no '#'; a
        // result of 0 is treated as unknown.
        entityCodes = new StringIntMap(0);
        entityCodes.put("quot", 34);
        entityCodes.put("amp", 38);
        entityCodes.put("lt", 60);
        entityCodes.put("gt", 62);
        entityCodes.put("nbsp", 160);
        entityCodes.put("iexcl", 161);
        entityCodes.put("cent", 162);
        entityCodes.put("pound", 163);
        entityCodes.put("curren", 164);
        entityCodes.put("yen", 165);
        entityCodes.put("brvbar", 166);
        entityCodes.put("sect", 167);
        entityCodes.put("uml", 168);
        entityCodes.put("copy", 169);
        entityCodes.put("ordf", 170);
        entityCodes.put("laquo", 171);
        entityCodes.put("not", 172);
        entityCodes.put("shy", 173);
        entityCodes.put("reg", 174);
        entityCodes.put("macr", 175);
        entityCodes.put("deg", 176);
        entityCodes.put("plusmn", 177);
        entityCodes.put("sup2", 178);
        entityCodes.put("sup3", 179);
        entityCodes.put("acute", 180);
        entityCodes.put("micro", 181);
        entityCodes.put("para", 182);
        entityCodes.put("middot", 183);
        entityCodes.put("cedil", 184);
        entityCodes.put("sup1", 185);
        entityCodes.put("ordm", 186);
        entityCodes.put("raquo", 187);
        entityCodes.put("frac14", 188);
        entityCodes.put("frac12", 189);
        entityCodes.put("frac34", 190);
        entityCodes.put("iquest", 191);
        entityCodes.put("Agrave", 192);
        entityCodes.put("Aacute", 193);
        entityCodes.put("Acirc", 194);
        entityCodes.put("Atilde", 195);
        entityCodes.put("Auml", 196);
        entityCodes.put("Aring", 197);
        entityCodes.put("AElig", 198);
        entityCodes.put("Ccedil", 199);
        entityCodes.put("Egrave", 200);
        entityCodes.put("Eacute", 201);
        entityCodes.put("Ecirc", 202);
        entityCodes.put("Euml", 203);
        entityCodes.put("Igrave", 204);
        entityCodes.put("Iacute", 205);
        entityCodes.put("Icirc", 206);
        entityCodes.put("Iuml", 207);
        entityCodes.put("ETH", 208);
        entityCodes.put("Ntilde", 209);
        entityCodes.put("Ograve", 210);
        entityCodes.put("Oacute", 211);
        entityCodes.put("Ocirc", 212);
        entityCodes.put("Otilde", 213);
        entityCodes.put("Ouml", 214);
        entityCodes.put("times", 215);
        entityCodes.put("Oslash", 216);
        entityCodes.put("Ugrave", 217);
        entityCodes.put("Uacute", 218);
        entityCodes.put("Ucirc", 219);
        entityCodes.put("Uuml", 220);
        entityCodes.put("Yacute", 221);
        entityCodes.put("THORN", 222);
        entityCodes.put("szlig", 223);
        entityCodes.put("agrave", 224);
        entityCodes.put("aacute", 225);
        entityCodes.put("acirc", 226);
        entityCodes.put("atilde", 227);
        entityCodes.put("auml", 228);
        entityCodes.put("aring", 229);
        entityCodes.put("aelig", 230);
        entityCodes.put("ccedil", 231);
        entityCodes.put("egrave", 232);
        entityCodes.put("eacute", 233);
        entityCodes.put("ecirc", 234);
        entityCodes.put("euml", 235);
        entityCodes.put("igrave", 236);
        entityCodes.put("iacute", 237);
        entityCodes.put("icirc", 238);
        entityCodes.put("iuml", 239);
        entityCodes.put("eth", 240);
        entityCodes.put("ntilde", 241);
        entityCodes.put("ograve", 242);
        entityCodes.put("oacute", 243);
        entityCodes.put("ocirc", 244);
        entityCodes.put("otilde", 245);
        entityCodes.put("ouml", 246);
        entityCodes.put("divide", 247);
        entityCodes.put("oslash", 248);
        entityCodes.put("ugrave", 249);
        entityCodes.put("uacute", 250);
        entityCodes.put("ucirc", 251);
        entityCodes.put("uuml", 252);
        entityCodes.put("yacute", 253);
        entityCodes.put("thorn", 254);
        entityCodes.put("yuml", 255);
        entityCodes.put("Alpha", 913);
        entityCodes.put("alpha", 945);
        entityCodes.put("Beta", 914);
        entityCodes.put("beta", 946);
        entityCodes.put("Gamma", 915);
        entityCodes.put("gamma", 947);
        entityCodes.put("Delta", 916);
        entityCodes.put("delta", 948);
        entityCodes.put("Epsilon", 917);
        entityCodes.put("epsilon", 949);
        entityCodes.put("Zeta", 918);
        entityCodes.put("zeta", 950);
        entityCodes.put("Eta", 919);
        entityCodes.put("eta", 951);
        entityCodes.put("Theta", 920);
        entityCodes.put("theta", 952);
        entityCodes.put("Iota", 921);
        entityCodes.put("iota", 953);
        entityCodes.put("Kappa", 922);
        entityCodes.put("kappa", 954);
        entityCodes.put("Lambda", 923);
        entityCodes.put("lambda", 955);
        entityCodes.put("Mu", 924);
        entityCodes.put("mu", 956);
        entityCodes.put("Nu", 925);
        entityCodes.put("nu", 957);
        entityCodes.put("Xi", 926);
        entityCodes.put("xi", 958);
        entityCodes.put("Omicron", 927);
        entityCodes.put("omicron", 959);
        entityCodes.put("Pi", 928);
        entityCodes.put("pi", 960);
        entityCodes.put("Rho", 929);
        entityCodes.put("rho", 961);
        entityCodes.put("Sigma", 931);
        entityCodes.put("sigmaf", 962);
        entityCodes.put("sigma", 963);
        entityCodes.put("Tau", 932);
        entityCodes.put("tau", 964);
        entityCodes.put("Upsilon", 933);
        entityCodes.put("upsilon", 965);
        entityCodes.put("Phi", 934);
        entityCodes.put("phi", 966);
        entityCodes.put("Chi", 935);
        entityCodes.put("chi", 967);
        entityCodes.put("Psi", 936);
        entityCodes.put("psi", 968);
        entityCodes.put("Omega", 937);
        entityCodes.put("omega", 969);
        entityCodes.put("thetasym", 977);
        entityCodes.put("upsih", 978);
        entityCodes.put("piv", 982);
        entityCodes.put("forall", 8704);
        entityCodes.put("part", 8706);
        entityCodes.put("exist", 8707);
        entityCodes.put("empty", 8709);
        entityCodes.put("nabla", 8711);
        entityCodes.put("isin", 8712);
        entityCodes.put("notin", 8713);
        entityCodes.put("ni", 8715);
        entityCodes.put("prod", 8719);
        entityCodes.put("sum", 8721);
        entityCodes.put("minus", 8722);
        entityCodes.put("lowast", 8727);
        entityCodes.put("radic", 8730);
        entityCodes.put("prop", 8733);
        entityCodes.put("infin", 8734);
        entityCodes.put("ang", 8736);
        entityCodes.put("and", 8869);
        entityCodes.put("or", 8870);
        entityCodes.put("cap", 8745);
        entityCodes.put("cup", 8746);
        entityCodes.put("int", 8747);
        entityCodes.put("there4", 8756);
        entityCodes.put("sim", 8764);
        entityCodes.put("cong", 8773);
        entityCodes.put("asymp", 8776);
        entityCodes.put("ne", 8800);
        entityCodes.put("equiv", 8801);
        entityCodes.put("le", 8804);
        entityCodes.put("ge", 8805);
        entityCodes.put("sub", 8834);
        entityCodes.put("sup", 8835);
        entityCodes.put("nsub", 8836);
        entityCodes.put("sube", 8838);
        entityCodes.put("supe", 8839);
        entityCodes.put("oplus", 8853);
        entityCodes.put("otimes", 8855);
        entityCodes.put("perp", 8869);
        entityCodes.put("sdot", 8901);
        entityCodes.put("loz", 9674);
        entityCodes.put("lceil", 8968);
        entityCodes.put("rceil", 8969);
        entityCodes.put("lfloor", 8970);
        entityCodes.put("rfloor", 8971);
        entityCodes.put("lang", 9001);
        entityCodes.put("rang", 9002);
        entityCodes.put("larr", 8592);
        entityCodes.put("uarr", 8593);
        entityCodes.put("rarr", 8594);
        entityCodes.put("darr", 8595);
        entityCodes.put("harr", 8596);
        entityCodes.put("crarr", 8629);
        entityCodes.put("lArr", 8656);
        entityCodes.put("uArr", 8657);
        entityCodes.put("rArr", 8658);
        entityCodes.put("dArr", 8659);
        entityCodes.put("hArr", 8660);
        entityCodes.put("bull", 8226);
        entityCodes.put("hellip", 8230);
        entityCodes.put("prime", 8242);
        entityCodes.put("oline", 8254);
        entityCodes.put("frasl", 8260);
        entityCodes.put("weierp", 8472);
        entityCodes.put("image", 8465);
        entityCodes.put("real", 8476);
        entityCodes.put("trade", 8482);
        entityCodes.put("euro", 8364);
        entityCodes.put("alefsym", 8501);
        entityCodes.put("spades", 9824);
        entityCodes.put("clubs", 9827);
        entityCodes.put("hearts", 9829);
        entityCodes.put("diams", 9830);
        entityCodes.put("ensp", 8194);
        entityCodes.put("emsp", 8195);
        entityCodes.put("thinsp", 8201);
        entityCodes.put("zwnj", 8204);
        entityCodes.put("zwj", 8205);
        entityCodes.put("lrm", 8206);
        entityCodes.put("rlm", 8207);
        entityCodes.put("ndash", 8211);
        entityCodes.put("mdash", 8212);
        entityCodes.put("lsquo", 8216);
        entityCodes.put("rsquo", 8217);
        entityCodes.put("sbquo", 8218);
        entityCodes.put("ldquo", 8220);
        entityCodes.put("rdquo", 8221);
        entityCodes.put("bdquo", 8222);
        entityCodes.put("dagger", 8224);
        entityCodes.put("Dagger", 8225);
        entityCodes.put("permil", 8240);
        entityCodes.put("lsaquo", 8249);
        entityCodes.put("rsaquo", 8250);
    }

    /**
     * The cursor starts at 0; every method calls html.length(), so html must not be null.
     */
    HtmlTokenizer(String html) {
        this.html = html;
    }

    /**
     * True once idx has reached or passed the end of the input.
     */
    final boolean eof() {
        return idx >= html.length();
    }

    /**
     * Reads a tag name at idx and returns its id, or -1 when input is exhausted or idx is not on
     * '<'; in the latter case idx is left unchanged. type[0] becomes true for a closing tag such
     * as "</b>". With readLineBreak, a '\n' or '\r' at idx is consumed and reported as a br (29)
     * with type[0] false. On return idx sits on the first delimiter after the name, ready for
     * readAttributeName or skipToTagEnd.
     */
    short readTag(boolean[] type, boolean readLineBreak) {
        char ch;
        if (idx >= html.length()) {
            return -1;
        }
        if ((ch = html.charAt(idx++)) != '<') {
            if (readLineBreak && (ch == '\n' || ch == '\r')) {
                // A "\r\n" pair counts as one break, so the '\n' is consumed as well.
                if (ch == '\r' && html.length() > idx + 1 && html.charAt(idx) == '\n') {
                    html.charAt(idx++);
                }
                // Lets skipToTagEnd know that this synthetic tag has no '>' to skip.
                pendingNewline = true;
                type[0] = false;
                return 29;
            }
            // Not a tag: step back so the character stays available to readText.
            idx--;
            return -1;
        }
        if (idx >= html.length()) {
            return -1;
        }
        // A '/' right after '<' marks an end tag and is not part of the name.
        type[0] = html.charAt(idx) == '/';
        if (type[0]) {
            idx++;
        }
        textBuf.setLength(0);
        char ch1;
        while (idx < html.length() && !isNameDelimiter(ch1 = html.charAt(idx))) {
            idx++;
            // OR-ing with 0x20 turns A to Z into a to z and leaves digits, '!' and '-' unchanged,
            // so "<H1>" and "<h1>" both give 101.
            textBuf.append((char)(ch1 | 0x20));
            // Returns right after "!--" so comment text glued to the opener is not read as part of
            // the name, and idx is left at the start of the comment body.
            if (textBuf.length() == 3 && textBuf.charAt(0) == '!' && 62 == tagIds.get(textBuf.toString())) {
                return 62;
            }
        }
        // Example: "<br/>" reads "br", stops at '/', and returns 29 with idx on '/'.
        return (short)tagIds.get(textBuf.toString());
    }

    /**
     * Delimiters are characters below '0' other than '!' and '-' (space, '/', quotes and the like)
     * and the range ':' through '@', which includes '=' and '>'. Letters, digits, '!' and '-'
     * continue a name.
     */
    private boolean isNameDelimiter(char ch) {
        return (ch < '0' && ch != '!' && ch != '-') || (ch > '9' && ch < 'A');
    }

    /**
     * Set by readTag when it reports a line break as a tag, and cleared by the next skipToTagEnd.
     */
    private boolean pendingNewline = false;

    /**
     * Moves idx just past the next '>', or to the end if there is none. After a synthetic
     * line-break tag it consumes nothing, because that tag has no closing '>'.
     */
    final void skipToTagEnd() {
        if (pendingNewline) {
            pendingNewline = false;
            return;
        }
        while (idx < html.length()) {
            if (html.charAt(idx++) == '>') {
                return;
            }
        }
    }

    /**
     * Leaves idx on the next '<' so readTag can read it, or at the end when there is none.
     */
    final void skipToTagStart() {
        while (idx < html.length()) {
            if (html.charAt(idx++) == '<') {
                idx--;
                return;
            }
        }
    }

    /**
     * Skips every character up to and including space, which covers tabs, line breaks and other
     * control characters.
     */
    private final void trim() {
        while (idx < html.length()) {
            if (html.charAt(idx) > ' ') {
                return;
            }
            idx++;
        }
    }

    /**
     * Reads the next attribute name, lowercased, and returns its id from attrIds, or 100 once the
     * tag's '>' is consumed or input runs out. The name ends at whitespace or '=' after at least
     * one character has been collected. Trailing whitespace is skipped, so idx sits on '=' when a
     * value follows. Example: on ` color="red">` it returns 102 with idx on '='.
     */
    final short readAttributeName() {
        if (idx >= html.length()) {
            return 100;
        }
        trim();
        textBuf.setLength(0);
        char ch;
        while (idx < html.length()) {
            ch = html.charAt(idx);
            if ((ch <= ' ' || ch == '=') && textBuf.length() > 0) {
                break;
            }
            idx++;
            // '>' ends the attribute list even in the middle of a name, so at "/>" this consumes
            // the '>' and returns 100.
            if (ch == '>') {
                return 100;
            }
            textBuf.append((char)(ch | 0x20));
        }
        trim();
        return (short)attrIds.get(textBuf.toString());
    }

    /**
     * Reads the value after '=' and returns null when idx is not on '=', fewer than two characters
     * remain, or the value is empty. A value may be quoted with ' or " (the other kind of quote is
     * kept literally inside) or bare, in which case whitespace ends it. '>' ends it in either case
     * and is left unread for readAttributeName. Entities are decoded. Characters are OR-ed with
     * 0x20 only when lowerCase is false; with true they are kept as written.
     */
    String readAttributeValue(boolean lowerCase) {
        char startQuote = 0;
        if (idx + 2 > html.length()) {
            return null;
        }
        if (html.charAt(idx) != '=') {
            return null;
        }
        idx++;
        trim();
        textBuf.setLength(0);
        while (idx < html.length()) {
            char ch = html.charAt(idx++);
            switch (ch) {
                case '>':
                    idx--;
                    // idx goes back onto '>' so the next readAttributeName returns 100.
                    return (textBuf.length() != 0 ? textBuf.toString() : null);
                case '"':
                case '\'':
                    if (startQuote == ch) {
                        return (textBuf.length() != 0 ? textBuf.toString() : null);
                    }
                    // A quote opens a quoted value only as the first character; any later quote of
                    // the other kind, or any quote inside a bare value, is literal text.
                    if (startQuote == 0 && textBuf.length() == 0) {
                        startQuote = ch;
                    } else {
                        textBuf.append(ch);
                    }
                    break;
                case '&':
                    textBuf.append(readQuotedChar());
                    break;
                default:
                    // Whitespace ends a bare value but is kept inside quotes.
                    if (ch <= ' ' && startQuote == 0) {
                        return (textBuf.length() != 0 ? textBuf.toString() : null);
                    }
                    if (!lowerCase) {
                        ch |= 0x20;
                    }
                    textBuf.append(ch);
                    break;
            }
        }
        return (textBuf.length() != 0 ? textBuf.toString() : null);
    }

    /**
     * Advances past an attribute value by the same quoting and ending rules as readAttributeValue,
     * without building or decoding it, and leaves idx on a closing '>'.
     */
    final void skipAttributeValue() {
        char startQuote = 0;
        if (idx + 2 > html.length()) {
            return;
        }
        if (html.charAt(idx) != '=') {
            return;
        }
        idx++;
        trim();
        while (idx < html.length()) {
            char ch = html.charAt(idx++);
            switch (ch) {
                case '>':
                    idx--;
                    return;
                case '"':
                case '\'':
                    if (startQuote == ch) {
                        return;
                    }
                    if (startQuote == 0) {
                        startQuote = ch;
                    }
                    break;
                default:
                    if (ch <= ' ' && startQuote == 0) {
                        return;
                    }
                    break;
            }
        }
    }

    /**
     * A missing or non-numeric value makes Integer.parseInt throw NumberFormatException, which
     * reaches the caller.
     */
    int readIntAttribute() {
        return Integer.parseInt(readAttributeValue(true));
    }

    /**
     * Accepts "#rrggbb", a name from colorNames, or bare hex digits, with the value lowercased
     * first. Hex is parsed and then red and blue are swapped to match colorNames. Example:
     * "#FF0000" becomes "#ff0000", parses as 0xff0000 and is returned as 0xff, the same value as
     * "red". A value that is neither a known name nor hex throws NumberFormatException.
     */
    int readColorAttribute() {
        String s = readAttributeValue(false).trim();
        if (s.charAt(0) == '#') {
            s = s.substring(1);
        } else {
            // Names are tried only without '#'. On a miss the text is still parsed as hex, so
            // "ff0000" works too.
            int i = colorNames.get(s);
            if (i != -1) {
                return i;
            }
        }
        int i = Integer.parseInt(s, 16);
        // swap the red and blue bytes
        return ((i & 0xff) << 16) + (i & 0xff00) + ((i & 0xff0000) >> 16);
    }

    /**
     * The lowercased value is looked up in alignValues, so "Center" gives 2.
     */
    int readAlignAttribute() {
        String s = readAttributeValue(false).trim();
        return alignValues.get(s);
    }

    /**
     * Case is kept because listTypes distinguishes upper- and lower-case keys.
     */
    int readListTypeAttribute() {
        String s = readAttributeValue(true).trim();
        return listTypes.get(s);
    }

    /**
     * The lowercased value is looked up in listStyles, so "Square" gives 1.
     */
    int readShapeAttribute() {
        String s = readAttributeValue(false).trim();
        return listStyles.get(s);
    }

    /**
     * Decodes an entity whose '&' has already been consumed, reading up to ';' or the end of
     * input. "&#NN;" is decimal, "&#xNN;" is hex (lowercase x only), and anything else is looked
     * up as a name in entityCodes. On an unknown name or a bad number, idx is restored to just
     * after '&' and '&' is returned, so the following characters are read again as plain text.
     */
    private final char readQuotedChar() {
        int start = idx;
        entityBuf.setLength(0);
        char ch;
        int mode = 0;
        try {
            read:
            while (idx < html.length()) {
                ch = html.charAt(idx++);
                switch (ch) {
                    case ';':
                        break read;
                    case '#':
                        // '#' counts as the numeric marker only as the first character; anywhere
                        // else it becomes part of the name.
                        if (mode == 0 && entityBuf.length() == 0) {
                            mode = 1;
                        } else {
                            entityBuf.append(ch);
                        }
                        break;
                    case 'x':
                        // Example: "&#x41;" switches to mode 2 here, and "41" is then parsed as
                        // hex, giving 'A'.
                        if (mode == 1 && entityBuf.length() == 0) {
                            mode = 2;
                        } else {
                            entityBuf.append(ch);
                        }
                        break;
                    default:
                        entityBuf.append(ch);
                        break;
                }
            }
            String s = entityBuf.toString();
            switch (mode) {
                case 0:
                    ch = (char)entityCodes.get(s);
                    if (ch != 0) {
                        return ch;
                    }
                    break;
                case 1:
                    // Integer.parseInt throws on empty or non-digit text, and the catch below
                    // turns that into a literal '&'. The (char) cast keeps only the low 16 bits of
                    // a larger number.
                    return (char)Integer.parseInt(s);
                case 2:
                    return (char)Integer.parseInt(s, 16);
            }
        } catch (Throwable err) {
            // invalid number, keep the ampersand
        }
        // Example: "AT&T rocks" has no ';', so "T rocks" is looked up, the lookup fails, and idx
        // returns to the 'T' after '&'.
        idx = start;
        return '&';
    }

    /**
     * Collects text from idx up to the next tag start and returns it, or null if nothing was
     * collected. A '<' counts as a tag start only when a name character or '/' follows, so "a < b"
     * keeps its '<'. Entities are decoded. Outside preformatted text, spaces, tabs and line feeds
     * collapse into single spaces and carriage returns are dropped. trimLeft true drops leading
     * whitespace, and ignoreWhiteSpace drops whitespace while the buffer is still empty.
     */
    String readText(boolean preformatted, boolean ignoreWhiteSpace, boolean trimLeft) {
        char ch;
        textBuf.setLength(0);
        boolean newLine = false;
        while (idx < html.length()) {
            ch = html.charAt(idx++);
            // A preformatted '\r' not followed by '\n' ends the text. idx backs up two steps onto
            // the '\r' so readTag with readLineBreak reports it as a break. Example: "ab\rcd"
            // returns "ab" with idx on '\r'.
            if (newLine && ch != '\n') {
                idx--;
                idx--;
                break;
            }
            switch (ch) {
                case '<':
                    if (idx < html.length() && (!isNameDelimiter(html.charAt(idx)) || html.charAt(idx) == '/')) {
                        idx--;
                        if (textBuf.length() == 0) {
                            return null;
                        }
                        return textBuf.toString();
                    } else {
                        textBuf.append(ch);
                        trimLeft = false;
                    }
                    break;
                case '&':
                    ch = readQuotedChar();
                    textBuf.append(ch);
                    trimLeft = false;
                    break;
                case '\n':
                    // In preformatted text a line feed ends the run and is left at idx for readTag
                    // to turn into a break. A "\r\n" pair also ends here, because the '\r' was
                    // skipped.
                    if (preformatted) {
                        idx--;
                        if (textBuf.length() == 0) {
                            return null;
                        }
                        return textBuf.toString();
                    }
                    //$FALL-THROUGH$
                case '\t':
                    if (preformatted) {
                        textBuf.append(ch);
                    }
                    //$FALL-THROUGH$
                case ' ':
                    if ((ignoreWhiteSpace && textBuf.length() == 0) || (trimLeft && !preformatted)) {
                        break;
                    }
                    // After a space trimLeft is true, so outside preformatted text further
                    // whitespace is skipped: "a \t\n b" becomes "a b".
                    textBuf.append(' ');
                    trimLeft = true;
                    break;
                case '\r':
                    // Outside preformatted text a '\r' is dropped entirely.
                    if (preformatted) {
                        newLine = true;
                    }
                    break;
                default:
                    textBuf.append(ch);
                    trimLeft = false;
                    break;
            }
        }
        if (textBuf.length() == 0) {
            return null;
        }
        return textBuf.toString();
    }

    /**
     * Skips to just past the next "-->", or to near the end of the input. A failed compare
     * advances idx by one character only.
     */
    final void skipComment() {
        // The loop bound keeps the three-character compare inside the string; with no "-->"
        // present, idx stops two characters before the end.
        while (idx + 2 < html.length()) {
            if ('-' == html.charAt(idx) && '-' == html.charAt(idx + 1) && '>' == html.charAt(idx + 2)) {
                idx += 3;
                break;
            }
            idx++;
        }
    }

    /**
     * Advances idx past the next lowercase "</script>". A mismatching character is consumed and
     * the search restarts after it. The loop runs only while at least nine characters remain from
     * idx, so every read in one pass stays in range; with no match, idx ends within eight
     * characters of the end.
     */
    final void skipScript() {
        while (idx + 8 < html.length()) {
            if ('<' != html.charAt(idx++)) {
                continue;
            }
            if ('/' != html.charAt(idx++)) {
                continue;
            }
            if ('s' != html.charAt(idx++)) {
                continue;
            }
            if ('c' != html.charAt(idx++)) {
                continue;
            }
            if ('r' != html.charAt(idx++)) {
                continue;
            }
            if ('i' != html.charAt(idx++)) {
                continue;
            }
            if ('p' != html.charAt(idx++)) {
                continue;
            }
            if ('t' != html.charAt(idx++)) {
                continue;
            }
            if ('>' != html.charAt(idx++)) {
                continue;
            }
            break;
        }
    }

    /**
     * Same scan for a lowercase "</style>", under the same condition that at least nine characters
     * remain from idx at the start of each pass.
     */
    final void skipStyle() {
        while (idx + 8 < html.length()) {
            if ('<' != html.charAt(idx++)) {
                continue;
            }
            if ('/' != html.charAt(idx++)) {
                continue;
            }
            if ('s' != html.charAt(idx++)) {
                continue;
            }
            if ('t' != html.charAt(idx++)) {
                continue;
            }
            if ('y' != html.charAt(idx++)) {
                continue;
            }
            if ('l' != html.charAt(idx++)) {
                continue;
            }
            if ('e' != html.charAt(idx++)) {
                continue;
            }
            if ('>' != html.charAt(idx++)) {
                continue;
            }
            break;
        }
    }
}
