package com.inet.report.formula.parser;

import com.inet.report.formula.FormulaParserException;
import com.inet.report.i18n.ErrorCode;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Abstract base class for formula tokenizers.
 */
public abstract class Tokenizer {

    /*
     * Keyword token values
     */
    static final int KEY_IF = 400;

    static final int KEY_THEN = 401;

    static final int KEY_ELSE = 402;

    static final int KEY_ELSEIF = 403;

    static final int KEY_END = 404;

    static final int KEY_SELECT = 410;

    static final int KEY_CASE = 411;

    static final int KEY_DEFAULT = 412;

    static final int KEY_FOR = 420;

    static final int KEY_STEP = 421;

    static final int KEY_DO = 422;

    static final int KEY_EXIT = 423;

    static final int KEY_WHILE = 430;

    static final int KEY_UNTIL = 431;

    static final int KEY_LOOP = 432;

    static final int KEY_WEND = 433;

    static final int KEY_TO = 500;

    static final int KEY__TO = 501;

    static final int KEY_TO_ = 502;

    static final int KEY__TO_ = 503;

    static final int KEY_UPTO = 504;

    static final int KEY_UPTO_ = 505;

    static final int KEY_UPFROM = 506;

    static final int KEY_UPFROM_ = 507;

    static final int KEY_SHARED = 600; // shared variable

    static final int KEY_GLOBAL = 601; // global variable

    static final int KEY_LOCAL = 602; // Local Variable

    static final int KEY_REDIM = 720;

    static final int KEY_PRESERVE = 721;

    static final int KEY_STRINGVAR = 610; // defines a StringVar

    static final int KEY_NUMBERVAR = 611; // defines a NumberVar

    static final int KEY_CURRENCYVAR = 612; // defines a CurrencyVar

    static final int KEY_DATEVAR = 613; // defines a DateVar

    static final int KEY_TIMEVAR = 614; // defines a TimeVar

    static final int KEY_DATETIMEVAR = 615; // defines a DateTimeVar

    static final int KEY_BOOLEANVAR = 616; // defines a BooleanVar

    static final int KEY_RANGE = 620; // for RangeVar

    static final int KEY_ARRAY = 621; // for ArrayVar

    static final int KEY_STARTSWITH = 700; // Operator StartWith

    static final int KEY_LIKE = 701; // Operator

    static final int KEY_NOT = 702; // Operator

    static final int KEY_OR = 704; // Operator

    static final int KEY_AND = 703; // Operator

    static final int KEY_XOR = 705; // Operator

    static final int KEY_EQV = 706; // Operator

    static final int KEY_IMP = 707; // Operator

    static final int EQUALASSIGN = 708; // :=

    static final int NOTEQUAL = 709; // <>

    static final int LESSEQUAL = 710; // <=

    static final int GREATEREQUAL = 711; // >=

    static final int KEY_MOD = 712;

    static final int KEY_IS = 713; // Operator

    static final int KEY_IN = 714; // Operator

    static final int KEY_OPTION = 730;

    // Functions Keywords
    static final int KEY_FUNCTION = 350;

    static final int KEY_OPTIONAL = 351;

    static final int KEY_RECURSION = 352;

    /**
     * Identifier token
     */
    static final int STRINGVALUE = 0x12D;

    /**
     * All keyword and constant values are 260 or higher. That keeps them above the
     * single-character tokens, which use the character code as value, e.g. ';' is 59.
     */
    static final int NUMBERCONST = 0x105; // number constant

    static final int STRINGCONST = 0x107; // string constant

    static final int DATETIMECONST = 0x108; // datetime constant

    static final int REFERENCECONST = 0x12C; // reference in curly braces

    static final int BOOLEANCONST = 0x104; // boolean constant

    /**
     * End of text
     */
    static final int EOF = 1000;

    /**
     * Same numbers as FormulaParser2.SYNTAX_STANDARD and SYNTAX_FORMULALEXER.
     */
    static final int SYNTAX_STANDARD = 1001;

    static final int SYNTAX_FORMULALEXER = 1002;

    /**
     * Find tokenizer by syntax ID
     * @param syntaxVersion syntax ID
     * @return Tokenizer
     * @see #SYNTAX_STANDARD
     * @see #SYNTAX_FORMULALEXER
     */
    public static Tokenizer create( int syntaxVersion ) {
        // Always strict: unclosed strings, references, datetimes and block comments throw.
        return createWithStrictness( syntaxVersion, false );
    }

    /**
     * Find tokenizer by syntax ID and allows to recreate incomplete syntax according to allowIncomplete param.
     * @param syntaxVersion syntax ID
     * @param allowIncomplete true: allow incomplete syntax
     * @return Tokenizer
     * @see #SYNTAX_STANDARD
     * @see #SYNTAX_FORMULALEXER
     */
    public static Tokenizer createWithStrictness( int syntaxVersion, boolean allowIncomplete ) {
        // Each call returns a new instance, which matters because a tokenizer keeps its tokens.
        switch( syntaxVersion ) {
            case SYNTAX_STANDARD:
                return new StandardTokenizer( allowIncomplete );
            case SYNTAX_FORMULALEXER:
                return new FormulaLexer( allowIncomplete );
            default:
                throw new IllegalArgumentException( "Syntax:" + syntaxVersion );
        }
    }

    /**
     * Add a token text to a trie, registering the token value
     * @param text the token text
     * @param tokenValue token value
     * @param rootNode root node of trie
     * @param tokenNameMap map for registering token name 
     */
    protected static void addKeyword( String text, int tokenValue, TrieNode rootNode,
            Hashtable<Integer, String> tokenNameMap ) {
        // A later keyword with the same value replaces this name.
        tokenNameMap.put( new Integer( tokenValue ), text );
        char[] array = text.toCharArray();
        // text must not be empty. The root node is pre-allocated, so the first keyword ever added
        // writes its first character into it instead of creating a sibling.
        if( rootNode.ch == '\0' ) {
            rootNode.ch = (char)(array[0] | 0x20); // ToLower Local Mode US-ASCII letters only
        }
        TrieNode lastNode = null;
        TrieNode node = rootNode;
        // True while a new node must hang off lastNode.sibling after walking a sibling list; false
        // once the walk descended and the node must become lastNode.child.
        boolean firstSibling = true;
        for( int i = 0; i < array.length; i++ ) {
            char ch = array[i];
            ch |= 0x20; // ToLower Local Mode US-ASCII letters only
            // Sibling lists are unordered, and a new character is appended after the last sibling
            // visited.
            while( node != null && node.ch != ch ) {
                lastNode = node;
                node = node.sibling;
                firstSibling = true;
            }
            if( node == null ) {
                node = new TrieNode();
                node.ch = ch;
                if( firstSibling ) {
                    lastNode.sibling = node;
                } else {
                    lastNode.child = node;
                }
                firstSibling = false;
                lastNode = node;
                // Once a node was created, all further characters of this keyword become new
                // children.
                node = null;
            } else {
                lastNode = node;
                node = node.child;
                firstSibling = false;
            }
        }
        // A keyword that is a prefix of another, e.g. "TO" of "TO_", gets its value on an inner
        // node. Adding the same text twice keeps the later value.
        lastNode.value = tokenValue;
    }

    private final boolean allowIncomplete;

    /**
     * Tokens accumulate for the whole lifetime of the instance and are never cleared, so one
     * instance serves one text.
     */
    private List<ParserToken> tokens = new ArrayList<ParserToken>();

    /**
     * Zero-based line counter. lineStart is the index of the first character of the current line.
     */
    private int lineNumber = 0;

    private int lineStart = 0;

    private String source;

    /**
     * Create a Tokenizer
     * @param allowIncomplete true: allow tokenize or read incomplete syntax elements (strings, comments, reference)
     */
    public Tokenizer( boolean allowIncomplete ) {
        this.allowIncomplete = allowIncomplete;
    }

    /**
     * Get the name of a token
     * @param tokenValue token value
     * @return name of token. If the name wasn't found and the value is below 255, the character of the value itself
     *         will be returned. For values of 255 and above "Token-" + value will be returned.
     */
    public abstract String getTokenName( int tokenValue );

    /**
     * Tokenize text
     * @param formulaText text
     * @return list of parser tokens
     * @throws FormulaParserException occurs when an illegal character appears.
     */
    public abstract List<ParserToken> tokenize( String formulaText )
            throws FormulaParserException;

    /**
     * firstNlPos is the index of '\n'. '\r' is never counted, so "\r\n" advances one line.
     */
    protected final void newLine( int firstNlPos ) {
        lineNumber++;
        lineStart = firstNlPos + 1;
    }

    /**
     * Get The current column of a position within a line in the source text
     * @param absolutePosition absolutePosition position in source text
     * @return The current column of the position
     */
    protected int columnOf( int absolutePosition ) {
        // In "a\nbc", lineStart is 2 after the break, so index 3 is column 1. The result is
        // negative for a position before the current line start, such as the start of a string
        // spanning lines; addToken clamps that to 0.
        return absolutePosition - lineStart;
    }

    /**
     * A value of 0 means no keyword and is resolved from the first character: a digit or '.' gives
     * NUMBERCONST (".5", "12"), anything else STRINGVALUE ("x1"). The row is the line current when
     * the token is added.
     */
    protected final void addToken( int tokenValue, int tokenBegin, int tokenEnd ) {
        if( tokenValue == 0 ) {
            char ch = source.charAt( tokenBegin );
            if( (ch >= '0' && ch <= '9') || ch == '.' ) {
                tokenValue = NUMBERCONST;
            } else {
                tokenValue = STRINGVALUE;
            }
        }
        int length = tokenEnd - tokenBegin;
        int col = columnOf( tokenBegin );
        tokens.add( new ParserToken( tokenValue, tokenBegin, length, source, lineNumber, col < 0 ? 0 : col ) );
    }

    /**
     * Same classification as addToken, used for the word that ends with the text.
     */
    protected final void addFinalToken( int tokenValue, int tokenBegin, int tokenEnd ) {
        if( tokenValue == 0 ) {
            char ch = source.charAt( tokenBegin );
            if( (ch >= '0' && ch <= '9') || ch == '.' ) {
                tokenValue = NUMBERCONST;
            } else {
                tokenValue = STRINGVALUE;
            }
        }
        int length = tokenEnd - tokenBegin;
        int col = columnOf( tokenBegin );
        tokens.add( new ParserToken( tokenValue, tokenBegin, length, source, lineNumber, col < 0 ? 0 : col ) );
    }

    /**
     * EOF has length 0 and sits right after the last token on its row, even if spaces follow. A
     * last token at index 4 with length 3 puts EOF at 7, and with no tokens it is at 0.
     */
    protected final void addEofToken() {
        ParserToken eof = null;
        if( tokens.size() > 0 ) {
            ParserToken lastToken = tokens.get( tokens.size() - 1 );
            eof = new ParserToken( EOF, lastToken.getIndex() + lastToken.getLength(), 0, source, lastToken.getRow(),
                lastToken.getColumn() + lastToken.getLength() );
        } else {
            eof = new ParserToken( EOF, 0, 0, source, 0, 0 );
        }
        tokens.add( eof );
    }

    /**
     * Keeps the decoded value apart from the source span, e.g. a string's text without its quotes.
     */
    protected final void addValueToken( int tokenValue, int tokenBegin, int tokenEnd, String value ) {
        tokens.add( new ParserToken( tokenValue, tokenBegin, tokenEnd - tokenBegin, source, lineNumber,
            columnOf( tokenBegin ), value ) );
    }

    /**
     * Read a string. If the last character of the string is not found and incomplete syntax is allowed, reading
     * continues to character array length.
     * @param array tokenized char array
     * @param firstIndex start char index
     * @return offset index. The index must be incremented, so the the index for the next char after the string is
     *         represented.
     * @throws FormulaParserException if the end of a string can not be found and incomplete syntax is not allowed
     */
    protected final int readString( char[] array, int firstIndex ) throws FormulaParserException {
        // Only the opening quote character, '"' or '\'', closes the string, and its index is
        // returned. A doubled quote is kept once, so 'it''s' yields it's.
        char stringEnd = array[firstIndex];
        StringBuffer valueStr = new StringBuffer();
        for( int i = firstIndex + 1; i < array.length; i++ ) {
            char ch = array[i];
            if( stringEnd == ch ) {
                if( i + 1 < array.length && array[i + 1] == stringEnd ) {
                    i++;
                } else {
                    addValueToken( STRINGCONST, firstIndex, i + 1, valueStr.toString() );
                    return i;
                }
            }
            if( ch == '\n' ) {
                newLine( i );
            }
            valueStr.append( ch );
        }
        if( allowIncomplete ) {
            // The token covers the rest of the text, and returning the array length ends the
            // caller's loop.
            addValueToken( STRINGCONST, firstIndex, array.length, valueStr.toString() );
            return array.length;
        }
        // The token is built only for its position and removed again, so the list holds no token
        // for the failed string.
        addToken( 1, firstIndex, array.length );
        ParserToken token = tokens.remove( tokens.size() - 1 );
        throw FormulaParserException.create( ErrorCode.OpenString, false, token );
    }

    /**
     * Read a Reference. If the last character '}' of a field is not found and incomplete syntax is allowed, reading
     * will continue to end of the character array. Any new line characters will increase the line counter. Returns an
     * approbate token.
     * @param array char array
     * @param firstIndex start char index
     * @return offset index
     * @throws FormulaParserException if the reference is not closed and incomplete syntax is not allowed
     */
    protected final int readReference( char[] array, int firstIndex ) throws FormulaParserException {
        // Line breaks inside the braces are counted. The value is the trimmed text between the
        // braces, so "{ a.b }" gives "a.b".
        for( int i = firstIndex + 1; i < array.length; i++ ) {
            switch( array[i] ) {
                case '\n':
                    newLine( i );
                    break;
                case '}':
                    addValueToken( REFERENCECONST, firstIndex, i + 1,
                        new String( array, firstIndex + 1, i - firstIndex - 1 ).trim() );
                    return i;
            }
        }
        if( allowIncomplete ) {
            String content = new String( array, firstIndex + 1, array.length - firstIndex - 1 ).trim();
            addValueToken( REFERENCECONST, firstIndex, array.length, content );
            return array.length;
        }
        addToken( 1, firstIndex, array.length );
        ParserToken token = tokens.remove( tokens.size() - 1 );
        throw FormulaParserException.create( ErrorCode.ReferenceOpen, false, token );
    }

    /**
     * Read a datetime field. If the last character '#' of a datetime is not found and incomplete syntax is allowed,
     * reading will continue to end of the character array. Returns an approbate token.
     * @param array char array
     * @param firstIndex start char index
     * @return offset index
     * @throws FormulaParserException if the text ends before the datetime end is reached and incomplete syntax is not
     *             enabled
     */
    protected final int readDatetime( char[] array, int firstIndex ) throws FormulaParserException {
        int maxLen = array.length;
        // The value is the trimmed text between the two '#', and the index of the closing '#' is
        // returned.
        for( int i = firstIndex + 1; i < maxLen; i++ ) {
            switch( array[i] ) {
                case '#':
                    addValueToken( DATETIMECONST, firstIndex, i + 1,
                        new String( array, firstIndex + 1, i - firstIndex - 1 ).trim() );
                    return i;
            }
        }
        if( allowIncomplete ) {
            String content = new String( array, firstIndex + 1, array.length - firstIndex - 1 ).trim();
            addValueToken( DATETIMECONST, firstIndex, array.length, content );
            return array.length;
        }
        addToken( 1, firstIndex, array.length );
        ParserToken token = tokens.remove( tokens.size() - 1 );
        throw FormulaParserException.create( ErrorCode.DatetimeOpen, false, token );
    }

    /**
     * Read a line comment
     * @param array char array
     * @param firstIndex start char index
     * @return offset index (index before the line break, or the array length)
     */
    protected final int readLineComment( char[] array, int firstIndex ) {
        int maxLen = array.length;
        int tokenBegin = firstIndex;
        int i = firstIndex;
        // Starts on the first '/' of "//". Comment tokens are only emitted when incomplete syntax
        // is allowed, so strict token lists hold no comments.
        while( i < maxLen ) {
            switch( array[i] ) {
                case '\r':
                case '\n':
                    if( allowIncomplete ) {
                        addToken( 2000, tokenBegin, i );
                    }
                    // Stops before '\r' or '\n' so the caller's loop sees the break and counts the
                    // line.
                    return i - 1;
            }
            i++;
        }
        if( allowIncomplete ) {
            addToken( 2000, tokenBegin, i );
        }
        return i;
    }

    /**
     * Read a block comment. If the terminating charaters are not found, reading continues to the end of the array.
     * @param array char array
     * @param firstIndex start char index
     * @return offset index at block end
     * @throws FormulaParserException if the block comment is not closed and incomplete syntax is not allowed
     */
    protected final int readBlockComment( char[] array, int firstIndex ) throws FormulaParserException {
        int i = firstIndex;
        int tokenBegin = firstIndex;
        boolean lastAsteriks = false;
        while( i < array.length ) {
            char ch = array[i];
            switch( ch ) {
                case '/':
                    if( lastAsteriks ) {
                        if( allowIncomplete ) {
                            addToken( 2000, tokenBegin, i + 1 );
                        }
                        return i;
                    }
                    break;
                case '\n':
                    newLine( i );
                    break;
            }
            lastAsteriks = ch == '*';
            i++;
        }
        if( allowIncomplete ) {
            addToken( 2000, tokenBegin, array.length );
            return array.length;
        }
        // In strict mode the token only gives the error its position and is removed again.
        addToken( 0, tokenBegin, array.length );
        ParserToken token = tokens.remove( tokens.size() - 1 );
        throw FormulaParserException.create( ErrorCode.OpenComment, false, token );
    }

    /**
     * Returns rather than throws, so callers write throw invalidCharError(i). The one-character
     * token at the index only carries the position and is removed from the list.
     */
    protected FormulaParserException invalidCharError( int firstNlPos ) {
        addToken( 1, firstNlPos, firstNlPos + 1 );
        ParserToken token = tokens.remove( tokens.size() - 1 );
        return FormulaParserException.create( ErrorCode.InvalidChar, false, token );
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<ParserToken> getTokens() {
        return tokens;
    }

    /**
     * Must be called before any token is added, since addToken reads characters from source.
     */
    protected void setSource( String formulaText ) {
        this.source = formulaText;
    }

    /**
     * Node of a keyword trie. A "sibling" is an alternative character at the same position, the "child" holds the
     * next character of a keyword. The value is the token value of the keyword ending at this node.
     */
    static class TrieNode {

        /**
         * Token value of the keyword ending at this node, or 0 if none ends here.
         */
        int value;

        /**
         * Stored lower-cased with | 0x20. '\0' marks a root that holds no keyword yet.
         */
        char ch;

        TrieNode child;

        TrieNode sibling;
    }
}
