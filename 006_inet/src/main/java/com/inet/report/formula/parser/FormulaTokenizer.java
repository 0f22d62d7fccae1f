/*
 * Splits formula source text into a list of Token objects, using one static, case-insensitive
 * keyword trie and a table of token names that every instance shares. tokenize walks the
 * characters once. Delimiter characters end the pending word and usually become tokens themselves.
 * Quotes, braces, '#' and comments are handed to the inherited readers, which append their own
 * tokens and return the index at which scanning resumes. Other characters are matched against the
 * trie to tell keywords from identifiers and numbers. Tokens, row and column tracking, and the
 * source live in the inherited ParserFactory state, so setSource must run before any token is
 * added.
 */
package com.inet.report.formula.parser;

import java.util.Hashtable;
import java.util.List;

/**
 * A tokenizer for the formula language.
 */
public class FormulaTokenizer extends ParserFactory {

    /**
     * Maps token ids to printable names for tokenName: keyword ids map to their words, and literal
     * classes map to placeholder names.
     */
    private static final Hashtable<Integer, String> keywordNames = new Hashtable<>(337);

    /**
     * Root of the keyword trie, built once by the static block. Each node's sibling chain holds
     * the alternative characters at one depth, and its child leads to the next character.
     */
    private static final TrieNode keywordRoot = new TrieNode();

    static {

        // Token classes that are not keywords get readable names here, so messages can refer to
        // them.
        keywordNames.put(Integer.valueOf(301), "<identifier>");
        keywordNames.put(Integer.valueOf(263), "<String>");
        keywordNames.put(Integer.valueOf(261), "<Number>");
        keywordNames.put(Integer.valueOf(264), "<Datetime>");
        keywordNames.put(Integer.valueOf(300), "<Reference>");
        keywordNames.put(Integer.valueOf(1000), "EOF");

        //
        // Literal
        //
        addKeyword("YES", 260, keywordRoot, keywordNames);
        addKeyword("NO", 260, keywordRoot, keywordNames);
        addKeyword("TRUE", 260, keywordRoot, keywordNames);
        addKeyword("FALSE", 260, keywordRoot, keywordNames);
        // This has to follow the four calls above, because each addKeyword call stored its own
        // word under the shared id 260, leaving "FALSE" there.
        keywordNames.put(Integer.valueOf(260), "<Boolean>");

        //
        // Conditional Branching
        //
        addKeyword("IF", 400, keywordRoot, keywordNames);
        addKeyword("THEN", 401, keywordRoot, keywordNames);
        addKeyword("ELSE", 402, keywordRoot, keywordNames);
        // ELSEIF extends the trie path of ELSE, so the 'e' node for ELSE carries 402 and its
        // descendants lead on to 403.
        addKeyword("ELSEIF", 403, keywordRoot, keywordNames);
        addKeyword("END", 404, keywordRoot, keywordNames);
        addKeyword("SELECT", 410, keywordRoot, keywordNames);
        addKeyword("CASE", 411, keywordRoot, keywordNames);
        addKeyword("DEFAULT", 412, keywordRoot, keywordNames);
        addKeyword("FOR", 420, keywordRoot, keywordNames);
        addKeyword("STEP", 421, keywordRoot, keywordNames);
        addKeyword("DO", 422, keywordRoot, keywordNames);
        addKeyword("EXIT", 423, keywordRoot, keywordNames);
        addKeyword("WHILE", 430, keywordRoot, keywordNames);
        addKeyword("UNTIL", 431, keywordRoot, keywordNames);
        addKeyword("LOOP", 432, keywordRoot, keywordNames);
        addKeyword("WEND", 433, keywordRoot, keywordNames);

        //
        // Conditional TO
        //
        addKeyword("TO", 500, keywordRoot, keywordNames);
        // The fold by OR 0x20 turns '_' into 0x7F, both here and during lookup in tokenize, so
        // underscored keywords still match.
        addKeyword("_TO", 501, keywordRoot, keywordNames);
        addKeyword("TO_", 502, keywordRoot, keywordNames);
        addKeyword("_TO_", 503, keywordRoot, keywordNames);
        addKeyword("UPTO", 504, keywordRoot, keywordNames);
        addKeyword("UPTO_", 505, keywordRoot, keywordNames);
        addKeyword("UPFROM", 506, keywordRoot, keywordNames);
        addKeyword("UPFROM_", 507, keywordRoot, keywordNames);

        //
        // Variable Declaration
        //
        addKeyword("SHARED", 600, keywordRoot, keywordNames);
        addKeyword("GLOBAL", 601, keywordRoot, keywordNames);
        addKeyword("LOCAL", 602, keywordRoot, keywordNames);
        addKeyword("REDIM", 720, keywordRoot, keywordNames);
        addKeyword("PRESERVE", 721, keywordRoot, keywordNames);

        //
        // Variable Types
        //
        addKeyword("STRINGVAR", 610, keywordRoot, keywordNames);
        addKeyword("NUMBERVAR", 611, keywordRoot, keywordNames);
        addKeyword("CURRENCYVAR", 612, keywordRoot, keywordNames);
        addKeyword("DATEVAR", 613, keywordRoot, keywordNames);
        addKeyword("TIMEVAR", 614, keywordRoot, keywordNames);
        addKeyword("DATETIMEVAR", 615, keywordRoot, keywordNames);
        addKeyword("BOOLEANVAR", 616, keywordRoot, keywordNames);

        //
        // Compound Types
        //
        addKeyword("RANGE", 620, keywordRoot, keywordNames);
        addKeyword("ARRAY", 621, keywordRoot, keywordNames);

        //
        // Conditions
        //
        addKeyword("STARTSWITH", 700, keywordRoot, keywordNames);
        addKeyword("LIKE", 701, keywordRoot, keywordNames);
        addKeyword("NOT", 702, keywordRoot, keywordNames);
        addKeyword("OR", 704, keywordRoot, keywordNames);
        addKeyword("AND", 703, keywordRoot, keywordNames);
        addKeyword("XOR", 705, keywordRoot, keywordNames);
        addKeyword("EQV", 706, keywordRoot, keywordNames);
        addKeyword("IMP", 707, keywordRoot, keywordNames);
        // Uses the same id, 708, that tokenize assigns to the ":=" operator.
        addKeyword("ASSIGN", 708, keywordRoot, keywordNames);

        //
        // Binary Operators
        //
        addKeyword("MOD", 712, keywordRoot, keywordNames);
        addKeyword("IS", 713, keywordRoot, keywordNames);
        addKeyword("IN", 714, keywordRoot, keywordNames);
        
        //
        // Options
        //
        addKeyword("OPTION", 730, keywordRoot, keywordNames);
        
        //
        // Function declaration
        //
        addKeyword("FUNCTION", 350, keywordRoot, keywordNames);
        // Shares a path with OPTION: after o-p-t-i-o-n the node holds 730, and the following a-l
        // reaches 351.
        addKeyword("OPTIONAL", 351, keywordRoot, keywordNames);
        addKeyword("RECURSION", 352, keywordRoot, keywordNames);
    }

    /**
     * Tokenizer for the formula language.
     * 
     * @param lenient
     *            If true the tokenizer will try to handle errors.
     */
    public FormulaTokenizer(boolean lenient) {
        // The lenient flag decides whether unterminated strings, references, datetimes and block
        // comments become tokens or raise an exception in the inherited readers.
        super(lenient);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String tokenName(int id) {
        String name = keywordNames.get(Integer.valueOf(id));
        if (name == null) {
            // Single-character tokens are added with the character itself as their id, so an id of
            // 40 prints as "(".
            if (id < 255) {
                return "" + (char)id;
            }
            // Ids with no name fall back to this form. For example, 709 from "<>" yields
            // "Token-709".
            return "Token-" + id;
        }
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Token> tokenize(String source) throws FormulaParserException {
        final TrieNode keyword = getKeywordRoot();
        int tokenType = 0; // Token id of the current token or 0 if the current token is unknown.
        boolean afterToken = true; // true if the previous char was the last character of a token
        int startIndex = 0; // The index the current token starts
        // Current position in the trie for the word being read. It is null once the word has left
        // every keyword path.
        TrieNode nextKey = keyword;

        // Must come before any addToken call, because addToken reads characters from the source.
        setSource(source);

        final char[] chars = source.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            final char ch = chars[i];
            switch (ch) {
                case '+':
                case '-':
                    //This might be a valid character inside a number. e.g. 3.47E+5
                    if (!afterToken && (chars[startIndex] >= '0' && chars[startIndex] <= '9' || chars[startIndex] == '.')
                            && (chars[i - 1] == 'e' || chars[i - 1] == 'E')) {
                        break;
                    }
                    //A sign directly after a leading '$'
                    if (!afterToken && (chars[startIndex] == '$' && startIndex + 1 == i)) {
                        break;
                    }
                // Any other sign falls through and is treated as a delimiter and a
                // single-character token.
                case ' ':
                case '\r':
                case '\t':
                case '\n':
                case '(':
                case ')':
                case ']':
                case '{':
                case '\\':
                case '^':
                case '<':
                case '>':
                case '=':
                case '*':
                case '[':
                case '/':
                case ':':
                case ';':
                case '$':
                case '#':
                case '%':
                case ',':
                case '&':
                case '"':
                case '\'':
                    // Flushes the pending word. A tokenType of 0 lets addToken classify it as a
                    // number (261) or an identifier (301) from its first character.
                    if (!afterToken) {
                        addToken(tokenType, startIndex, i);
                        tokenType = 0;
                    }
                    switch (ch) {
                        case '\r':
                        case ' ':
                        case '\t':
                            //Whitespace
                            break;
                        case '\n':
                            // Moves lineStart past the newline so column() restarts at 0. Because
                            // '\r' is ignored, a CRLF counts as one line.
                            newLine(i);
                            break;
                        case '/':
                            if (i + 1 < chars.length) {
                                if (chars[i + 1] == '*') {
                                    //Multi-Line comment
                                    i = readBlockComment(chars, i);
                                    afterToken = true;
                                    startIndex = i + 1;
                                    break;
                                }
                                if (chars[i + 1] == '/') {
                                    //Single-line comment
                                    i = readLineComment(chars, i);
                                    afterToken = true;
                                    startIndex = i + 1;
                                    break;
                                }
                            }
                            addToken(ch, i, i + 1);
                            break;
                        case '"':
                        case '\'':
                            //String
                            i = readString(chars, i);
                            break;
                        case '{':
                            //Reference
                            i = readReference(chars, i);
                            break;
                        case '#':
                            //Datetime
                            i = readDatetime(chars, i);
                            break;
                        case ':':
                            if (i + 1 < chars.length && chars[i + 1] == '=') {
                                // ":=" gets the ASSIGN id.
                                addToken(708, i, i + 2); // :=
                                i++;
                            } else {
                                addToken(ch, i, i + 1);
                            }
                            break;
                        case '<':
                            // The two-character forms are checked first, so "<=" becomes one token
                            // with id 710 rather than '<' followed by '='.
                            if (i + 1 < chars.length && chars[i + 1] == '>') {
                                addToken(709, i, i + 2); // <>
                                i++;
                            } else if (i + 1 < chars.length && chars[i + 1] == '=') {
                                addToken(710, i, i + 2); // <=
                                i++;
                            } else {
                                addToken(ch, i, i + 1);
                            }
                            break;
                        case '>':
                            if (i + 1 < chars.length && chars[i + 1] == '=') {
                                addToken(711, i, i + 2); // >=
                                i++;
                            } else {
                                addToken(ch, i, i + 1);
                            }
                            break;
                        default:
                            //Single char token.
                            addToken(ch, i, i + 1);
                    }
                    afterToken = true;
                    // The next non-delimiter character starts a new token at this index.
                    startIndex = i + 1;
                    break;
                case '.':
                    // Decides whether the dot belongs to a number. For "12.5" the pending "12"
                    // contains only digits, so the scan reaches i and the dot stays in the token.
                    // For "a.b" the scan stops at 'a' and control falls through to invalidChar.
                    int numStart = startIndex;
                    if (numStart != i) {
                        for (; numStart < i; numStart++) {
                            final char ch2 = chars[numStart];
                            if (ch2 != '-' && ch2 < '0' || ch2 > '9') {
                                break;
                            }
                        }
                        if (numStart >= i) {
                            break;
                        }
                    } else {
                        // A dot with no pending token is kept only if a digit follows. For ".5",
                        // startIndex stays on the dot, and addToken later classifies the token as
                        // a number.
                        if (chars.length > numStart + 1) {
                            final char ch2 = chars[numStart + 1];
                            if (ch2 >= '0' && ch2 <= '9') {
                                break;
                            }
                        }
                    }
                case '}':
                    // A '}' outside a reference, or a dot that does not belong to a number, ends
                    // tokenizing with an error token at i.
                    throw invalidChar(i);
                default:
                    // Characters below '0' that were not handled above are rejected.
                    if (ch < '0') {
                        throw invalidChar(i);
                    }
                    if (afterToken) {
                        // A new word restarts the trie walk. Once the walk has failed, the rest of
                        // the word stays tokenType 0 without further lookups.
                        nextKey = getKeywordRoot();
                    } else if (nextKey == null) {
                        tokenType = 0;
                        afterToken = false;
                        break;
                    }
                    //At this point we should be inside a keyword
                    final char lc = (char)(ch | 0x20);
                    while (nextKey != null) {
                        if (nextKey.ch == lc) {
                            break;
                        }
                        nextKey = nextKey.sibling;
                    }
                    if (nextKey != null) {
                        // tokenType becomes the id of the prefix read so far. "ELSE" gives 402,
                        // "ELS" gives 0 and so becomes an identifier, and "IFX" fails at 'X' and
                        // resets to 0.
                        tokenType = nextKey.keywordId;
                        nextKey = nextKey.child;
                    } else {
                        tokenType = 0;
                    }
                    afterToken = false;
            }
        }
        if (!afterToken) {
            // Emits the word or number still pending when the input ends.
            addFinalToken(tokenType, startIndex, chars.length);
        }
        // Appends an EOF token with id 1000 right after the last token, or at index 0 when there
        // are no tokens.
        addEndToken();
        return getTokens();
    }

    /**
     * @return The trie for the keywords
     */
    protected static TrieNode getKeywordRoot() {
        return keywordRoot;
    }
}
