package com.inet.report.formula.parser;

import com.inet.report.formula.FormulaParserException;

import java.util.Hashtable;
import java.util.List;

/**
 * the tokenizer for the Script language.
 *
 */
public class ScriptLexer extends Tokenizer {

    /**
     * This lexer's own code-to-name table, filled once by the static block and read by tokenName.
     */
    private static final Hashtable keywords = new Hashtable(337);
    
    /**
     * Root of this lexer's keyword tree; declared above the static block so it exists when
     * addKeyword runs.
     */
    private final static Tokenizer.SearchNode root = new Tokenizer.SearchNode();

    static {
    
        keywords.put(new Integer(301), "<identifier>");
        keywords.put(new Integer(263), "<String>");
        keywords.put(new Integer(261), "<Number>");
        keywords.put(new Integer(264), "<Datetime>");
        keywords.put(new Integer(300), "<Reference>");
        keywords.put(new Integer(1000), "EOF");

        addKeyword("YES", 260, root, keywords);
        addKeyword("NO", 260, root, keywords);
        addKeyword("TRUE", 260, root, keywords);
        addKeyword("FALSE", 260, root, keywords);
        // Put after the four boolean words, so tokenName reports '<Boolean>' for the shared code
        // 260.
        keywords.put(new Integer(260), "<Boolean>");

        addKeyword("IF", 400, root, keywords);
        addKeyword("THEN", 401, root, keywords);
        addKeyword("ELSE", 402, root, keywords);
        addKeyword("ELSEIF", 403, root, keywords);
        addKeyword("END", 404, root, keywords);
        addKeyword("SELECT", 410, root, keywords);
        addKeyword("CASE", 411, root, keywords);
        addKeyword("DEFAULT", 412, root, keywords);
        addKeyword("FOR", 420, root, keywords);
        addKeyword("STEP", 421, root, keywords);
        addKeyword("DO", 422, root, keywords);
        addKeyword("EXIT", 423, root, keywords);
        addKeyword("NEXT", 424, root, keywords);
        addKeyword("WHILE", 430, root, keywords);
        addKeyword("UNTIL", 431, root, keywords);
        addKeyword("LOOP", 432, root, keywords);
        addKeyword("WEND", 433, root, keywords);

        addKeyword("TO", 500, root, keywords);
        addKeyword("_TO", 501, root, keywords);
        addKeyword("TO_", 502, root, keywords);
        addKeyword("_TO_", 503, root, keywords);
        addKeyword("UPTO", 504, root, keywords);
        addKeyword("UPTO_", 505, root, keywords);
        addKeyword("UPFROM", 506, root, keywords);
        addKeyword("UPFROM_", 507, root, keywords);

        addKeyword("SHARED", 600, root, keywords);
        addKeyword("GLOBAL", 601, root, keywords);
        addKeyword("LOCAL", 602, root, keywords);
        addKeyword("DIM", 603, root, keywords);

        addKeyword("REDIM", 720, root, keywords);
        addKeyword("PRESERVE", 721, root, keywords);

        // The type words take codes 610 to 616, the same codes the formula lexer gives STRINGVAR
        // through BOOLEANVAR.
        addKeyword("STRING", 610, root, keywords);
        addKeyword("NUMBER", 611, root, keywords);
        addKeyword("CURRENCY", 612, root, keywords);
        addKeyword("DATE", 613, root, keywords);
        addKeyword("TIME", 614, root, keywords);
        addKeyword("DATETIME", 615, root, keywords);
        addKeyword("BOOLEAN", 616, root, keywords);
        addKeyword("RANGE", 620, root, keywords);
        addKeyword("AS", 604, root, keywords);

        addKeyword("STARTSWITH", 700, root, keywords);
        addKeyword("LIKE", 701, root, keywords);
        addKeyword("NOT", 702, root, keywords);
        addKeyword("OR", 704, root, keywords);
        addKeyword("AND", 703, root, keywords);
        addKeyword("XOR", 705, root, keywords);
        addKeyword("EQV", 706, root, keywords);
        addKeyword("IMP", 707, root, keywords);
        addKeyword("ASSIGN", 708, root, keywords);
        addKeyword("MOD", 712, root, keywords);
        addKeyword("IS", 713, root, keywords);
        addKeyword("IN", 714, root, keywords);
        addKeyword("LET", 715, root, keywords);
        
    }


    /**
     * @see com.inet.report.formula.parser.Tokenizer#tokenName(int)
     */
    @Override
    public String tokenName(int token) {
        // Unknown codes below 0xFF print as their character, others as "Token-" plus the code.
        String name = (String)keywords.get(new Integer(token));
        if (name == null) {
            if (token < 0xFF) {
                return "" + (char)token;
            }
            return "Token-"+token;
        }
        return name;
    }


    /**
     * @see com.inet.report.formula.parser.Tokenizer#tokenize(java.lang.String)
     */
    @Override
    public List tokenize(String text) throws FormulaParserException {
        Tokenizer.SearchNode node = rootNode();
        int type;
        int startPos = 0;
        boolean afterSeparator = true;

        setText(text);
        final char[] chars = text.toCharArray();
        // Kept for the REM check, which inspects the last token emitted, and returned at the end.
        List tokens = getTokens();
        type = 0;
        char ch;
        for (int i = 0; i < chars.length; i++) {
            ch = chars[i];
            switch (ch) {
                // Reached for any character no case lists. ';', '[' and ']' are not separators
                // here, so they continue a word like letters. Other unlisted characters below '0'
                // throw.
                default:
                    if (ch < '0') {
                        throw invalidChar(i);
                    }
                    if (afterSeparator) {
                        node = rootNode();
                    }
                    else if (node == null) {
                        type = 0;
                        break;
                    }
                    // Folding with bit 5 lets "Rem" and "REM" walk the same tree nodes.
                    ch |= 32;
                    while (node != null && node.character != ch) {
                        node = node.next;
                    }
                    if (node != null) {
                        type = node.type;
                        node = node.child;
                    }
                    else {
                        type = 0;
                        node = null;
                    }
                    afterSeparator = false;
                    break;
                // A dot stays inside the word only as a decimal point: at a word start before a
                // digit (".5"), or after digits and '-' ("-3.25" scans '-' and '3' until s == i).
                // "x.y" throws.
                case '.':
                    // either ignore decimal-dot or else throw error
                    boolean madeSpace = false;
                    int s = startPos;
                    if (s == i) {
                        if (chars.length > s+1 && chars[s+1] >= '0' && chars[s+1] <= '9') {
                            madeSpace = true;
                        }
                    }
                    else {
                        for (;s < i;s++) {
                            char c = chars[s];
                            if (c == '-' || c >= '0' && c <= '9') {
                                continue;
                            }
                            break;
                        }
                        if (s >= i) {
                            madeSpace = true;
                        }
                    }
                    if (!madeSpace) {
                        throw invalidChar(i);
                    }
                    break;
                // '}' is valid only inside a reference, which readReference consumes.
                case '}':
                    throw invalidChar(i);
                case '(':
                case ')':
                case ',':
                case '*':
                case '+':
                case '-':
                case '/':
                case ':':
                case '<':
                case '>':
                case '=':
                case '\\':
                case '^':
                case ' ':
                case '\t':
                case '\r':
                case '\n':
                case '"':
                case '\'':
                case '{':
                case '&':
                case '%':
                case '#':
                case '$':
                    if (!afterSeparator) {
                        if (ch == '-' || ch == '+') {
                            // don't split at plus/minus if it is in number / currency
                            char last = chars[i - 1];
                            if (((chars[startPos] >= '0' && chars[startPos] <= '9') || chars[startPos] == '.')
                                && (last == 'e' || last == 'E')) {
                                break;
                            }
                            if (chars[startPos] == '$' && startPos + 1 == i) {
                                break;
                            }
                        }
                        // a REM word at the start of a statement comments out the rest of the line
                        if (i - startPos == 3) {
                            // A statement starts when no token exists yet or the last one has type
                            // 59 or 58, the codes emitted below for newline and ':'. Tokens added
                            // since the list was fetched are visible only if getTokens returns the
                            // list the add methods append to.
                            if (tokens.size() == 0 || ((Token)tokens.get(tokens.size() - 1)).getType() == 59
                                || ((Token)tokens.get(tokens.size() - 1)).getType() == 58) {
                                char first = (char)(chars[startPos] | 32);
                                char second = (char)(chars[startPos + 1] | 32);
                                char third = (char)(chars[startPos + 2] | 32);
                                if (first == 'r' && second == 'e' && third == 'm') {
                                    // The break leaves the outer case, so neither REM nor the
                                    // separator after it becomes a token.
                                    i = skipToLineEnd(chars, i);
                                    afterSeparator = true;
                                    startPos = i + 1;
                                    break;
                                }
                            }
                        }
                        addCharToken(type, startPos, i);
                        type = 0;
                    }
                    switch (ch) {
                        case ' ':
                            // ' _' then LF or CR LF continues the line. i moves onto the '\n' and
                            // only the line count advances, so no statement end is emitted. In "a
                            // _\r\nb", i goes from 1 to 4 and the next word starts at 5.
                            if (i + 2 < chars.length && chars[i + 1] == '_' && chars[i + 2] == '\n') {
                                i += 2;
                                advanceLine(i);
                            }
                            else if (i + 3 < chars.length && chars[i + 1] == '_' && chars[i + 2] == '\r' && chars[i + 3] == '\n') {
                                i += 3;
                                advanceLine(i);
                            }
                            break;
                        case '\n':
                            // Type 59 is the code of ';' and the text is ";". ':' below uses type
                            // 58 with the same text, so both end statements while the REM check
                            // can still tell them apart.
                            addStringToken(59, i, i + 1, ";");
                            advanceLine(i);
                            break;
                        case '\r':
                        case '\t':
                            break;
                        case ':':
                            addStringToken(58, i, i + 1, ";");
                            break;
                        case '<':
                            // There is no fall-through here: "<>" is 709, "<=" 710 and ">=" 711,
                            // each spanning two characters with i left on the second.
                            if (i + 1 < chars.length && chars[i + 1] == '>') {
                                addCharToken(709, i++, i + 1);
                            }
                            else if (i + 1 < chars.length && chars[i + 1] == '=') {
                                addCharToken(710, i++, i + 1);
                            }
                            else {
                                addCharToken(ch, i, i + 1);
                            }
                            break;
                        case '>':
                            if (i + 1 < chars.length && chars[i + 1] == '=') {
                                addCharToken(711, i++, i + 1);
                            }
                            else {
                                addCharToken(ch, i, i + 1);
                            }
                            break;
                        case '"':
                            i = readString(chars, i);
                            break;
                        // A single quote starts a comment to the line end rather than a string.
                        case '\'':
                            i = skipToLineEnd(chars, i);
                            break;
                        case '#':
                            i = readDatetime(chars, i);
                            break;
                        case '{':
                            i = readReference(chars, i);
                            break;
                        default:
                            addCharToken(ch, i, i + 1);
                            break;
                    }
                    afterSeparator = true;
                    startPos = i + 1;
                    break;
            }
        }
        // A word still open at the end of the text has no separator to flush it, so it is emitted
        // here; a trailing "rem" is therefore an ordinary word.
        if (!afterSeparator) {
            addTypedToken(type, startPos, chars.length);
        }
        // The end token closes the list, even for empty text.
        addEndToken();
        return tokens;
    }

    /**
     * Shared tree root from which every word walk in tokenize starts.
     */
    protected static SearchNode rootNode() {
        return root;
    }    

}
