package com.inet.report.formula.parser;

import com.inet.report.i18n.ReportErrorCode;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Tokenizer base implementation.
 */
public abstract class ParserFactory {
    /**
     * Tokens accumulate for the lifetime of the instance and nothing clears them. Row and line
     * start are not reset either, so each instance should tokenize a single source.
     */
    private List<Token> tokens = new ArrayList<>(); //Destination for the next token
    private int row = 0;
    /**
     * Index just after the last '\n'. Columns are measured from here.
     */
    private int lineStart = 0;
    private String source;
    private final boolean lenient; //The parser should try to handle fatal errors

    /**
     * A node in the trie.
     */
    static class TrieNode {
        /**
         * A nonzero id on an inner node lets a keyword be a prefix of a longer one, as with ELSE
         * and ELSEIF.
         */
        int keywordId; //0 if the current node does not end a keyword, otherwise the keyword id
        char ch;
        /**
         * First node of the next character level. Its alternatives hang off its sibling chain.
         */
        TrieNode child; //Next child element
        /**
         * Siblings form a linked list scanned linearly, so lookup cost grows with the number of
         * distinct characters at a level.
         */
        TrieNode sibling; //Next sibling node with another character
    }
    
    /**
     * @param lenient The tokenizer should try to handle fatal errors.
     */
    public ParserFactory(boolean lenient) {
        this.lenient = lenient;
    }

    /**
     * @param identifier A tokenizer DEFINITION for a syntax
     * @return A tokenizer for the syntax
     */
    public static ParserFactory forSyntax(int identifier) {
        // Always non-lenient.
        return create(identifier, false);
    }

    /**
     * @param identifier A tokenizer DEFINITION for a syntax
     * @param lenient The tokenizer should not stop on fatal errors.
     * @return A tokenizer for the syntax
     */
    public static ParserFactory create(int identifier, boolean lenient) {
        // Only 1001 and 1002 are known. Any other id throws.
        switch (identifier) {
            case 1001:
                return new FormulaTokenizer(lenient);
            case 1002:
                return new FormulaKeywordLexer(lenient);
        }
        throw new IllegalArgumentException("Syntax:" + identifier);
    }

    /**
     * Registers a keyword in the name table and in the trie.
     * @param arg
     *            The keyword.
     * @param id
     *            The token id of the keyword.
     * @param keywordRoot
     *            The root of the trie.
     * @param keywordNames
     *            The names of the token ids.
     */
    protected static void addKeyword(String arg, int id, TrieNode keywordRoot, Hashtable<Integer, String> keywordNames) {
        // A later keyword with the same id replaces this name.
        keywordNames.put(Integer.valueOf(id), arg);

        boolean firstWasChild = false;
        char[] tmp = arg.toCharArray();
        // The root is itself the first node of the top-level sibling list. It takes the first
        // character of the first keyword added. arg must not be empty, because tmp[0] is read.
        if (keywordRoot.ch == 0) {
            keywordRoot.ch = (char)(tmp[0] | 0x20);
        }
        TrieNode lastNode = null;
        TrieNode node = keywordRoot;
        // For each character, the sibling list at the current level is scanned. A missing
        // character is appended as a sibling when the scan moved past other nodes, or as the first
        // child otherwise. Once a node is created, node becomes null, so each remaining character
        // creates a new child chain.
        for (int i = 0; i < tmp.length; i++) {
            // Must use the same fold as tokenize, or keywords will no longer match.
            final char ch = (char)(tmp[i] | 0x20);
            while (node != null && node.ch != ch) {
                lastNode = node;
                node = node.sibling;
                firstWasChild = true;
            }
            if (node == null) {
                node = new TrieNode();
                node.ch = ch;
                if (firstWasChild) {
                    lastNode.sibling = node;
                } else {
                    lastNode.child = node;
                }
                firstWasChild = false;
                lastNode = node;
                node = null;
            } else {
                lastNode = node;
                node = node.child;
                firstWasChild = false;
            }
        }
        // Marks the node that ends the keyword. Adding the same keyword again overwrites its id.
        lastNode.keywordId = id;
    }

    /**
     * @param id
     *            The id.
     * @return The name of the token with {@code id} or the character for the id.
     */
    public abstract String tokenName(int id);

    /**
     * Tokenize the specified string.
     * 
     * @param source
     *            the string to tokenize
     * @return List of tokens in source.
     * @throws FormulaParserException
     *             if the lexical analysis was not possible
     */
    public abstract List<Token> tokenize(String source) throws FormulaParserException;

    /**
     * Rows are zero-based. For "a\nbc", the '\n' at index 1 sets lineStart to 2, so 'c' at index 3
     * gets row 1 and column 1.
     */
    protected final void newLine(int i) {
        row++;
        lineStart = i + 1;
    }

    protected int column(int i) {
        return i - lineStart;
    }

    protected final void addToken(int tokenType, int startIndex, int endIndex) {
        //A token without id is a number or an identifier
        if (tokenType == 0) {
            // An untyped token is classified by its first character. A digit or '.' gives 261
            // (<Number>), anything else gives 301 (<identifier>). For example, "3abc" becomes a
            // number.
            char ch = source.charAt(startIndex);
            if ((ch >= '0' && ch <= '9') || ch == '.') {
                tokenType = 261;
            } else {
                tokenType = 301;
            }
        }
        final int length = endIndex - startIndex;
        // A token that began on an earlier line, such as a lenient multi-line comment, would get a
        // negative column. The column is clamped to 0, and the row is that of its last line.
        final int column = column(startIndex);
        tokens.add(new Token(tokenType, startIndex, length, source, row, column < 0 ? 0 : column));
    }
    
    protected final void addFinalToken(int tokenType, int startIndex, int endIndex) {
        //A token without id is a number or an identifier
        if (tokenType == 0) {
            char ch = source.charAt(startIndex);
            if ((ch >= '0' && ch <= '9') || ch == '.') {
                tokenType = 261;
            } else {
                tokenType = 301;
            }
        }
        final int length = endIndex - startIndex;
        final int column = column(startIndex);
        tokens.add(new Token(tokenType, startIndex, length, source, row, column < 0 ? 0 : column));
    }

    /**
     * EOF gets id 1000 and length 0. It is placed directly after the last token, or at 0,0 when
     * there are no tokens.
     */
    protected final void addEndToken() {
        Token lastToken;
        if (tokens.size() > 0) {
            final Token lc =  tokens.get(tokens.size() - 1);
            lastToken = new Token(1000, lc.getStartIndex() + lc.getLength(), 0, source, lc.getRow(), lc.getColumn()
                    + lc.getLength());
        } else {
            lastToken = new Token(1000, 0, 0, source, 0, 0);
        }
        tokens.add(lastToken);
    }

    /**
     * Carries the decoded text, such as a string without quotes or a trimmed reference, besides
     * the raw span.
     */
    protected final void addTokenWithText(int tokenType, int startIndex, int endIndex, String text) {
        final Token token = new Token(tokenType, startIndex, endIndex - startIndex, source, row, column(startIndex), text);
        tokens.add(token);
    }

    protected final int readString(char[] chars, int index) throws FormulaParserException {
        final char begin = chars[index];
        StringBuilder sb = new StringBuilder();
        for (int i2 = index + 1; i2 < chars.length; i2++) {
            char c = chars[i2];
            // A doubled quote of the same kind stands for one quote character. For example,
            // 'it''s' yields it's. The other quote kind needs no escaping.
            if (begin == c) {
                //Skip the second ' or " and treat it as a single character
                if (i2 + 1 < chars.length && chars[i2 + 1] == begin) {
                    c = begin;
                    i2++;
                } else {
                    // Returns the index of the closing quote. The token spans both quotes.
                    addTokenWithText(263, index, i2 + 1, sb.toString());
                    return i2;
                }
            }
            // Line breaks inside a string still advance the row for later tokens.
            if (c == '\n') {
                newLine(i2);
            }
            sb.append(c);
        }
        //Open literal
        if (lenient) {
            // Lenient mode takes the rest of the source as the string. Returning chars.length ends
            // the tokenize loop.
            addTokenWithText(263, index, chars.length, sb.toString());
            return chars.length;
        }
        // Builds a positioned token only for the exception and removes it again, so the list is
        // left unchanged. A nonzero type skips the classification in addToken.
        addToken(1, index, chars.length);
        Token errorToken = tokens.remove(tokens.size() - 1);
        throw FormulaParserException.create(ReportErrorCode.OpenString, false, errorToken);
    }

    protected final int readReference(char[] chars, int index) throws FormulaParserException {
        int i2 = index + 1;
        for (; i2 < chars.length; i2++) {
            switch (chars[i2]) {
                case '\n':
                    newLine(i2);
                    break;
                case '}': {
                    // The text between the braces is trimmed. For example, "{ Table.Field }" gives
                    // "Table.Field".
                    String refId = new String(chars, index + 1, i2 - index - 1).trim();
                    addTokenWithText(300, index, i2 + 1, refId);
                    return i2;
                }
            }
        }
        //Open literal
        if (lenient) {
            String refId = new String(chars, index + 1, chars.length - index - 1).trim();
            addTokenWithText(300, index, chars.length, refId);
            return chars.length;
        }
        addToken(1, index, chars.length);
        Token errorToken = tokens.remove(tokens.size() - 1);
        throw FormulaParserException.create(ReportErrorCode.ReferenceOpen, false, errorToken);
    }

    protected final int readDatetime(char[] chars, int index) throws FormulaParserException {
        int i2 = index + 1;
        for (; i2 < chars.length; i2++) {
            switch (chars[i2]) {
                case '#': {
                    // The text between the two '#' is trimmed. Line breaks inside are not counted
                    // as new rows.
                    String refId = new String(chars, index + 1, i2 - index - 1).trim();
                    addTokenWithText(264, index, i2 + 1, refId);
                    return i2;
                }
            }
        }
        //Open literal
        if (lenient) {
            String refId = new String(chars, index + 1, chars.length - index - 1).trim();
            addTokenWithText(264, index, chars.length, refId);
            return chars.length;
        }
        addToken(1, index, chars.length);
        Token errorToken = tokens.remove(tokens.size() - 1);
        throw FormulaParserException.create(ReportErrorCode.DatetimeOpen, false, errorToken);
    }

    /**
     * Reads a one line comment staring with "//"
     * 
     * @param chars
     *            The characters to read
     * @param index
     *            The index with the first "/"
     * @return The index of the last character
     */
    protected final int readLineComment(char[] chars, int index) {
        int commentStart = index;
        for (; index < chars.length; index++) {
            switch (chars[index]) {
                case '\r':
                case '\n':
                    // Comment tokens (2000) are only kept in lenient mode.
                    if (lenient) {
                        addToken(2000, commentStart, index);
                    }
                    // Leaves the line break for the caller, so it is counted by newLine.
                    return index - 1;
            }
        }
        if (lenient) {
            addToken(2000, commentStart, index);
        }
        return index;
    }

    protected final int readBlockComment(char[] chars, int index) throws FormulaParserException {
        final int commendStart = index;
        boolean lastWasStar = false;
        for (; index < chars.length; index++) {
            char c = chars[index];
            switch (c) {
                case '/':
                    if (lastWasStar) {
                        if (lenient) {
                            addToken(2000, commendStart, index + 1);
                        }
                        return index;
                    }
                    break;
                case '\n':
                    newLine(index);
                    break;
            }
            lastWasStar = c == '*';
        }
        // Lenient mode closes the comment at the end of the source instead of throwing.
        if (lenient) {
            addToken(2000, commendStart, chars.length);
            return chars.length;
        }
        addToken(0, commendStart, chars.length);
        Token errorToken = tokens.remove(tokens.size() - 1);
        throw FormulaParserException.create(ReportErrorCode.OpenComment, false, errorToken);
    }

    /**
     * Returns rather than throws, so callers write `throw invalidChar(i)` and the compiler sees
     * the branch end.
     */
    protected FormulaParserException invalidChar(int i) {
        addToken(1, i, i + 1);
        Token errorToken = tokens.remove(tokens.size() - 1);
        return FormulaParserException.create(ReportErrorCode.InvalidChar, false, errorToken);
    }

    /**
     * @return Token which are the result of calling {@link #tokenize(String)}
     */
    public List<Token> getTokens() {
        // Returns the live list, not a copy. After tokenize, its last element is the EOF token.
        return tokens;
    }

    /**
     * Subclasses have to set the source
     * @param source the source to tokenize
     */
    protected void setSource(String source) {
        this.source = source;
    }

}
