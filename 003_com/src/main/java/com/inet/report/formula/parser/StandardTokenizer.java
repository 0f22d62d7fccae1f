/*
 * Splits formula text into tokens in one pass. Delimiter characters close the word being built and
 * may emit their own tokens. Word characters walk a static keyword trie, ignoring case. Strings,
 * datetimes, references and comments are read by base-class helpers, each of which returns the
 * index of the last character it consumed. The trie and the name table are built once in the
 * static block and shared by all instances. Tokens and line counts live in each instance and are
 * never reset, so every text needs a new tokenizer.
 */
package com.inet.report.formula.parser;

import com.inet.report.formula.FormulaParserException;

import java.util.Hashtable;
import java.util.List;

/**
 * Tokenizer for the standard formula syntax.
 */
public class StandardTokenizer extends Tokenizer {

    /**
     * Maps token values to display names, used by getTokenName and filled by addKeyword.
     */
    private static final Hashtable<Integer, String> keywordNames = new Hashtable<Integer, String>( 337 );

    /**
     * Root of the shared keyword trie; its character is set by the first addKeyword call.
     */
    private static final TrieNode keywordRoot = new TrieNode();

    static {
        // Token kinds with no fixed text get names in angle brackets so getTokenName can show
        // them.
        keywordNames.put( new Integer( STRINGVALUE ), "<identifier>" );
        keywordNames.put( new Integer( STRINGCONST ), "<String>" );
        keywordNames.put( new Integer( NUMBERCONST ), "<Number>" );
        keywordNames.put( new Integer( DATETIMECONST ), "<Datetime>" );
        keywordNames.put( new Integer( REFERENCECONST ), "<Reference>" );
        keywordNames.put( new Integer( EOF ), "EOF" );

        // These four words share one token value, and each addKeyword call overwrites its name
        // with the keyword text.
        addKeyword( "YES", BOOLEANCONST, keywordRoot, keywordNames );
        addKeyword( "NO", BOOLEANCONST, keywordRoot, keywordNames );
        addKeyword( "TRUE", BOOLEANCONST, keywordRoot, keywordNames );
        addKeyword( "FALSE", BOOLEANCONST, keywordRoot, keywordNames );
        // Must come after the four boolean keywords, since it replaces the "FALSE" name that the
        // last of them stored.
        keywordNames.put( new Integer( BOOLEANCONST ), "<Boolean>" );

        addKeyword( "IF", KEY_IF, keywordRoot, keywordNames );
        addKeyword( "THEN", KEY_THEN, keywordRoot, keywordNames );
        addKeyword( "ELSE", KEY_ELSE, keywordRoot, keywordNames );
        addKeyword( "ELSEIF", KEY_ELSEIF, keywordRoot, keywordNames );
        addKeyword( "END", KEY_END, keywordRoot, keywordNames );

        addKeyword( "SELECT", KEY_SELECT, keywordRoot, keywordNames );
        addKeyword( "CASE", KEY_CASE, keywordRoot, keywordNames );
        addKeyword( "DEFAULT", KEY_DEFAULT, keywordRoot, keywordNames );

        addKeyword( "FOR", KEY_FOR, keywordRoot, keywordNames );
        addKeyword( "STEP", KEY_STEP, keywordRoot, keywordNames );
        addKeyword( "DO", KEY_DO, keywordRoot, keywordNames );
        addKeyword( "EXIT", KEY_EXIT, keywordRoot, keywordNames );

        addKeyword( "WHILE", KEY_WHILE, keywordRoot, keywordNames );
        addKeyword( "UNTIL", KEY_UNTIL, keywordRoot, keywordNames );
        addKeyword( "LOOP", KEY_LOOP, keywordRoot, keywordNames );
        addKeyword( "WEND", KEY_WEND, keywordRoot, keywordNames );

        addKeyword( "TO", KEY_TO, keywordRoot, keywordNames );
        // The underscore is 0x5F and lowering turns it into 0x7F, both here and in tokenize, so
        // underscored keywords still match.
        addKeyword( "_TO", KEY__TO, keywordRoot, keywordNames );
        addKeyword( "TO_", KEY_TO_, keywordRoot, keywordNames );
        addKeyword( "_TO_", KEY__TO_, keywordRoot, keywordNames );

        addKeyword( "UPTO", KEY_UPTO, keywordRoot, keywordNames );
        addKeyword( "UPTO_", KEY_UPTO_, keywordRoot, keywordNames );

        addKeyword( "UPFROM", KEY_UPFROM, keywordRoot, keywordNames );
        addKeyword( "UPFROM_", KEY_UPFROM_, keywordRoot, keywordNames );

        addKeyword( "SHARED", KEY_SHARED, keywordRoot, keywordNames );
        addKeyword( "GLOBAL", KEY_GLOBAL, keywordRoot, keywordNames );
        addKeyword( "LOCAL", KEY_LOCAL, keywordRoot, keywordNames );
        addKeyword( "REDIM", KEY_REDIM, keywordRoot, keywordNames );
        addKeyword( "PRESERVE", KEY_PRESERVE, keywordRoot, keywordNames );

        addKeyword( "STRINGVAR", KEY_STRINGVAR, keywordRoot, keywordNames );
        addKeyword( "NUMBERVAR", KEY_NUMBERVAR, keywordRoot, keywordNames );
        addKeyword( "CURRENCYVAR", KEY_CURRENCYVAR, keywordRoot, keywordNames );
        addKeyword( "DATEVAR", KEY_DATEVAR, keywordRoot, keywordNames );
        addKeyword( "TIMEVAR", KEY_TIMEVAR, keywordRoot, keywordNames );
        addKeyword( "DATETIMEVAR", KEY_DATETIMEVAR, keywordRoot, keywordNames );
        addKeyword( "BOOLEANVAR", KEY_BOOLEANVAR, keywordRoot, keywordNames );

        addKeyword( "RANGE", KEY_RANGE, keywordRoot, keywordNames );
        addKeyword( "ARRAY", KEY_ARRAY, keywordRoot, keywordNames );

        addKeyword( "STARTSWITH", KEY_STARTSWITH, keywordRoot, keywordNames );
        addKeyword( "LIKE", KEY_LIKE, keywordRoot, keywordNames );
        addKeyword( "NOT", KEY_NOT, keywordRoot, keywordNames );
        addKeyword( "OR", KEY_OR, keywordRoot, keywordNames );
        addKeyword( "AND", KEY_AND, keywordRoot, keywordNames );
        addKeyword( "XOR", KEY_XOR, keywordRoot, keywordNames );
        addKeyword( "EQV", KEY_EQV, keywordRoot, keywordNames );
        addKeyword( "IMP", KEY_IMP, keywordRoot, keywordNames );
        // Shares the value of ":=", so getTokenName for that value returns "ASSIGN".
        addKeyword( "ASSIGN", EQUALASSIGN, keywordRoot, keywordNames );
        addKeyword( "MOD", KEY_MOD, keywordRoot, keywordNames );
        addKeyword( "IS", KEY_IS, keywordRoot, keywordNames );
        addKeyword( "IN", KEY_IN, keywordRoot, keywordNames );

        addKeyword( "OPTION", KEY_OPTION, keywordRoot, keywordNames );

        addKeyword( "FUNCTION", KEY_FUNCTION, keywordRoot, keywordNames );
        addKeyword( "OPTIONAL", KEY_OPTIONAL, keywordRoot, keywordNames );
        addKeyword( "RECURSION", KEY_RECURSION, keywordRoot, keywordNames );
    }

    /**
     * Create a standard tokenizer
     * @param allowIncomplete true: allow incomplete syntax
     */
    public StandardTokenizer( boolean allowIncomplete ) {
        super( allowIncomplete );
    }

    @Override
    public String getTokenName( int tokenValue ) {
        // Example: 40 has no entry and is below 255, so it yields "("; 500 yields "TO"; comment
        // tokens of value 2000 yield "Token-2000".
        String tokenName = keywordNames.get( new Integer( tokenValue ) );
        if( tokenName == null ) {
            if( tokenValue < 255 ) {
                return "" + (char)tokenValue;
            }
            return "Token-" + tokenValue;
        }
        return tokenName;
    }

    @Override
    public List<ParserToken> tokenize( String text ) throws FormulaParserException {
        TrieNode node = getRootNode();
        setSource( text );
        char[] array = text.toCharArray();
        // word holds the value of the last matched trie node; 0 means no keyword, and addToken
        // then picks a number constant or an identifier from the first character.
        int word = 0;
        int start = 0;
        // newWord is true while no word is in progress, and start is then the index where the next
        // word would begin.
        boolean newWord = true;
        for( int i = 0; i < array.length; i++ ) {
            char ch = array[i];
            switch( ch ) {
                case '+':
                case '-':
                    if( !newWord ) {
                        char first = array[start];
                        char prev = array[i - 1];
                        // sign of a number exponent or directly after a leading '$' stays within the word
                        if( ((first >= '0' && first <= '9') || first == '.') && (prev == 'e' || prev == 'E')
                            || first == '$' && start + 1 == i ) {
                            break;
                        }
                    }
                    // fall through
                case ' ':
                case '\t':
                case '\r':
                case '[':
                case ']':
                case '{':        // reference start
                case '#':        // datetime start
                case '\"':       // string
                case '\'':       // string
                case ';':
                case ':':
                case ',':
                case '\n':
                case '/':
                case '*':
                case '%':
                case '<':
                case '>':
                case '=':
                case '^':
                case '(':
                case ')':
                case '\\':
                case '&':
                case '$':
                    // end of a word
                    if( !newWord ) {
                        addToken( word, start, i );
                        word = 0;
                    }
                    switch( ch ) {
                        case ' ':
                        case '\t':
                        case '\r':
                            break;
                        case '\n':
                            newLine( i );
                            break;
                        case '"':
                        case '\'':
                            // readString returns the index of the closing quote, so the loop's
                            // increment moves past it.
                            i = readString( array, i );
                            break;
                        case '#':
                            i = readDatetime( array, i );
                            break;
                        // Without a following '=', the colon falls through the '<', '>' and '/'
                        // checks and, when none match, becomes a single-character token.
                        case ':':
                            if( i + 1 < array.length && array[i + 1] == '=' ) {
                                addToken( EQUALASSIGN, i, i + 2 );
                                i += 1;
                                break;
                            }
                        case '<':
                            if( i + 1 < array.length && array[i + 1] == '>' ) {
                                addToken( NOTEQUAL, i, i + 2 );
                                i += 1;
                                break;
                            } else if( i + 1 < array.length && array[i + 1] == '=' ) {
                                addToken( LESSEQUAL, i, i + 2 );
                                i += 1;
                                break;
                            }
                        case '>':
                            if( i + 1 < array.length && array[i + 1] == '=' ) {
                                addToken( GREATEREQUAL, i, i + 2 );
                                i += 1;
                                break;
                            }
                        case '/':
                            if( i + 1 < array.length ) {
                                if( array[i + 1] == '*' ) {
                                    i = readBlockComment( array, i );
                                    break;
                                } else if( array[i + 1] == '/' ) {
                                    // Returns the index before the line break, so the loop still
                                    // sees the '\n' and counts the new line.
                                    i = readLineComment( array, i );
                                    break;
                                }
                            }
                            addToken( ch, i, i + 1 );
                            break;
                        case '{':
                            // Returns the index of the closing '}', or the text length when an
                            // open reference is allowed, which ends the loop.
                            i = readReference( array, i );
                            break;
                        default:
                            addToken( ch, i, i + 1 );
                    }
                    newWord = true;
                    // After a helper reader, i is its last consumed index, so the next word starts
                    // just past the string, comment or reference.
                    start = i + 1;
                    break;
                case '.':
                    // a dot is only allowed within a number
                    int k = start;
                    if( k != i ) {
                        while( k < i ) {
                            char cc = array[k];
                            if( (cc == '-') || (cc >= '0' && cc <= '9') ) {
                                k++;
                            } else {
                                break;
                            }
                        }
                        if( k >= i ) {
                            break;
                        }
                    } else if( array.length > k + 1 ) {
                        char nc = array[k + 1];
                        if( nc >= '0' && nc <= '9' ) {
                            break;
                        }
                    }
                    throw invalidCharError( i );
                // A closing brace is only valid inside a reference, and readReference consumes it
                // there.
                case '}':
                    throw invalidCharError( i );
                default:
                    // Characters below '0' that are not listed above, such as '!', cannot appear
                    // in a word.
                    if( ch < '0' ) {
                        throw invalidCharError( i );
                    }
                    // start already points here, set after the last delimiter, so only the trie
                    // walk needs resetting.
                    if( newWord ) {
                        node = getRootNode();
                    } else if( node == null ) {
                        word = 0;
                        newWord = false;
                        break;
                    }
                    // Keywords are stored lowered the same way, so "If", "if" and "IF" match
                    // alike; digits already have the 0x20 bit set and stay unchanged.
                    ch |= 0x20; // ToLower Local Mode US-ASCII letters only
                    // Siblings are the alternative characters at this position; running out of
                    // them means the word is no keyword.
                    while( node != null && node.ch != ch ) {
                        node = node.sibling;
                    }
                    if( node != null ) {
                        // node.value is 0 unless a keyword ends at this node; moving to the child
                        // prepares for the next character.
                        word = node.value;
                        node = node.child;
                    } else {
                        word = 0;
                    }
                    newWord = false;
            }
        }
        // A word that runs to the end of the text has no delimiter to close it.
        if( !newWord ) {
            addFinalToken( word, start, array.length );
        }
        // The EOF token is placed just after the last token, or at position 0 for empty text.
        addEofToken();
        return getTokens();
    }

    /**
     * Gives subclasses the shared trie root.
     */
    protected static TrieNode getRootNode() {
        return keywordRoot;
    }

}
