/*
 * Turns a Basic-syntax formula string into a list of typed tokens. A static initializer builds one
 * shared keyword trie (SEARCH_TREE) and a table from token type to display name. getTokens reads
 * the characters in a single pass and treats a fixed set of delimiter characters as token ends.
 * While inside a word it walks the trie letter by letter, so the word's type is already known when
 * the word ends. Strings, date literals, references and comments go to inherited helpers that
 * return where scanning resumes, and line breaks and ':' become statement separators before a
 * final EOF token.
 */
package com.inet.report.formula.parser;

import java.util.Hashtable;
import java.util.List;

/**
 * The lexer for the basic rules
 */
public class BasicLexer extends Lexer {

    /**
     * Maps token type codes to the names getTokenName reports; filled once in the static block and
     * shared by all instances.
     */
    private final static Hashtable<Integer, String> KEYWORDS = new Hashtable<Integer, String>( 337 );

    /**
     * Root of the keyword trie: siblings at one depth are chained through nextEntry, the following
     * letter is reached through nextLetter, and value holds the type stored for that node.
     */
    private final static SearchNode SEARCH_TREE = new SearchNode();

    static {
        // Fixed names for the token kinds that carry text rather than a single keyword.
        KEYWORDS.put( new Integer( 301 ), "<identifier>" );
        KEYWORDS.put( new Integer( 263 ), "<String>" );
        KEYWORDS.put( new Integer( 261 ), "<Number>" );
        KEYWORDS.put( new Integer( 264 ), "<Datetime>" );
        KEYWORDS.put( new Integer( 300 ), "<Reference>" );

        KEYWORDS.put( new Integer( 1000 ), "EOF" );

        // Each addKeyWord call receives both the trie and the name table; several words may share
        // one type, as these four do.
        addKeyWord( "YES", 260, SEARCH_TREE, KEYWORDS );
        addKeyWord( "NO", 260, SEARCH_TREE, KEYWORDS );
        addKeyWord( "TRUE", 260, SEARCH_TREE, KEYWORDS );
        addKeyWord( "FALSE", 260, SEARCH_TREE, KEYWORDS );
        // Put after the four boolean words so that type 260 is named "<Boolean>" whatever those
        // calls stored for it.
        KEYWORDS.put( new Integer( 260 ), "<Boolean>" );
        // ********************************* Conditions and Loops ****************************************
        addKeyWord( "IF", 400, SEARCH_TREE, KEYWORDS );
        addKeyWord( "THEN", 401, SEARCH_TREE, KEYWORDS );
        addKeyWord( "ELSE", 402, SEARCH_TREE, KEYWORDS );
        addKeyWord( "ELSEIF", 403, SEARCH_TREE, KEYWORDS );
        addKeyWord( "END", 404, SEARCH_TREE, KEYWORDS );

        addKeyWord( "SELECT", 410, SEARCH_TREE, KEYWORDS );
        addKeyWord( "CASE", 411, SEARCH_TREE, KEYWORDS );
        addKeyWord( "DEFAULT", 412, SEARCH_TREE, KEYWORDS );

        addKeyWord( "FOR", 420, SEARCH_TREE, KEYWORDS );
        addKeyWord( "STEP", 421, SEARCH_TREE, KEYWORDS );
        addKeyWord( "DO", 422, SEARCH_TREE, KEYWORDS );
        addKeyWord( "EXIT", 423, SEARCH_TREE, KEYWORDS );
        addKeyWord( "NEXT", 424, SEARCH_TREE, KEYWORDS );
        addKeyWord( "WHILE", 430, SEARCH_TREE, KEYWORDS );
        addKeyWord( "UNTIL", 431, SEARCH_TREE, KEYWORDS );
        addKeyWord( "LOOP", 432, SEARCH_TREE, KEYWORDS );
        addKeyWord( "WEND", 433, SEARCH_TREE, KEYWORDS );
        // ************************* Ranges
        addKeyWord( "TO", 500, SEARCH_TREE, KEYWORDS );
        addKeyWord( "_TO", 501, SEARCH_TREE, KEYWORDS );
        addKeyWord( "TO_", 502, SEARCH_TREE, KEYWORDS );
        addKeyWord( "_TO_", 503, SEARCH_TREE, KEYWORDS );
        addKeyWord( "UPTO", 504, SEARCH_TREE, KEYWORDS );
        addKeyWord( "UPTO_", 505, SEARCH_TREE, KEYWORDS );
        addKeyWord( "UPFROM", 506, SEARCH_TREE, KEYWORDS );
        addKeyWord( "UPFROM_", 507, SEARCH_TREE, KEYWORDS );
        //*********************************** Dim Types
        addKeyWord( "SHARED", 600, SEARCH_TREE, KEYWORDS );
        addKeyWord( "GLOBAL", 601, SEARCH_TREE, KEYWORDS );
        addKeyWord( "LOCAL", 602, SEARCH_TREE, KEYWORDS );
        addKeyWord( "DIM", 603, SEARCH_TREE, KEYWORDS );
        addKeyWord( "REDIM", 720, SEARCH_TREE, KEYWORDS );
        addKeyWord( "PRESERVE", 721, SEARCH_TREE, KEYWORDS );
        addKeyWord( "STRING", 610, SEARCH_TREE, KEYWORDS );
        addKeyWord( "NUMBER", 611, SEARCH_TREE, KEYWORDS );
        // Shares type 611 with NUMBER, so the two spellings yield the same token type.
        addKeyWord( "DOUBLE", 611, SEARCH_TREE, KEYWORDS );
        addKeyWord( "CURRENCY", 612, SEARCH_TREE, KEYWORDS );
        addKeyWord( "DATE", 613, SEARCH_TREE, KEYWORDS );
        addKeyWord( "TIME", 614, SEARCH_TREE, KEYWORDS );
        addKeyWord( "DATETIME", 615, SEARCH_TREE, KEYWORDS );
        addKeyWord( "BOOLEAN", 616, SEARCH_TREE, KEYWORDS );
        addKeyWord( "RANGE", 620, SEARCH_TREE, KEYWORDS );
        addKeyWord( "AS", 604, SEARCH_TREE, KEYWORDS );

        // Opreators
        addKeyWord( "STARTSWITH", 700, SEARCH_TREE, KEYWORDS );
        addKeyWord( "LIKE", 701, SEARCH_TREE, KEYWORDS );
        addKeyWord( "NOT", 702, SEARCH_TREE, KEYWORDS );
        addKeyWord( "OR", 704, SEARCH_TREE, KEYWORDS );
        addKeyWord( "AND", 703, SEARCH_TREE, KEYWORDS );
        addKeyWord( "XOR", 705, SEARCH_TREE, KEYWORDS );
        addKeyWord( "EQV", 706, SEARCH_TREE, KEYWORDS );
        addKeyWord( "IMP", 707, SEARCH_TREE, KEYWORDS );
        addKeyWord( "ASSIGN", 708, SEARCH_TREE, KEYWORDS );
        addKeyWord( "MOD", 712, SEARCH_TREE, KEYWORDS );
        addKeyWord( "IS", 713, SEARCH_TREE, KEYWORDS );
        addKeyWord( "IN", 714, SEARCH_TREE, KEYWORDS );
        addKeyWord( "LET", 715, SEARCH_TREE, KEYWORDS );
        addKeyWord( "OPTION", 730, SEARCH_TREE, KEYWORDS );
        // FUNCTION s
        addKeyWord( "FUNCTION", 350, SEARCH_TREE, KEYWORDS );
        addKeyWord( "OPTIONAL", 351, SEARCH_TREE, KEYWORDS );
        addKeyWord( "RECURSION", 352, SEARCH_TREE, KEYWORDS );
    }

    /**
     * ignoreWhitespaces is only passed on to Lexer; nothing in this class reads it.
     */
    public BasicLexer( boolean ignoreWhitespaces ) {
        super( ignoreWhitespaces );
    }

    @Override
    public String getTokenName( int i ) {
        String name = KEYWORDS.get( new Integer( i ) );
        if( name == null ) {
            if( i < 255 ) {
                return "" + (char)i;
            }
            return "Token-" + i;
        }
        return name;
    }

    @Override
    public List<Token> getTokens( String formula ) throws FormulaParserException {
        // Trie cursor, reset to the root at each token start and null once the current word can no
        // longer be a keyword.
        SearchNode searchTree = getSearchTree();
        setFormulaString( formula );
        char[] export = formula.toCharArray();
        List<Token> tokens = getTokenList();
        // support holds the type of the trie node matched by the token's latest char, or 0; start
        // indexes the token's first char; isAtBeginning is true while no token is open.
        int support = 0;
        int start = 0;
        boolean isAtBeginning = true;
        for( int i = 0; i < export.length; i++ ) {
            char myChar = export[i];
            switch( myChar ) {
                case '+':
                case '-':
                    // With no open token a sign is always its own operator; inside one it may
                    // continue a number, e.g. in "1.5e-3" the '-' at index 4 sees first '1' and
                    // previous 'e' and stays in the token.
                    if( !isAtBeginning ) {
                        char first = export[start];
                        char previous = export[i - 1];
                        // the sign of an exponent or a sign directly after a leading '$' belongs to the current token
                        if( ((first >= '0' && first <= '9') || first == '.') && (previous == 'e' || previous == 'E')
                            || (first == '$' && start + 1 == i) ) {
                            break;
                        }
                    }
                    // falls through
                case '\t':
                case '\n':
                case '\r':
                case ' ':
                case '"':
                case '#':
                case '$':
                case '%':
                case '&':
                case '\'':
                case '(':
                case ')':
                case '*':
                case ',':
                case '/':
                case ':':
                case '<':
                case '=':
                case '>':
                case '\\':
                case '^':
                case '{':
                    // Reaching here with an open token ends it at i, before the delimiter itself
                    // is handled.
                    if( !isAtBeginning ) {
                        // a "rem" at the beginning of a statement starts a line comment
                        if( i - start == 3
                            && (tokens.size() == 0 || tokens.get( tokens.size() - 1 ).getType() == 59
                                || tokens.get( tokens.size() - 1 ).getType() == 58)
                            && (export[start] | 0x20) == 'r' && (export[start + 1] | 0x20) == 'e' && (export[start + 2] | 0x20) == 'm' ) {
                            // The rem word itself is never added; the rest of the line is skipped
                            // and a new token starts after the returned index.
                            i = skipLineComment( export, i );
                            isAtBeginning = true;
                            start = i + 1;
                            break;
                        }
                        addToken( support, start, i ); // add a public token (identifier)
                        support = 0;
                    }
                    switch( myChar ) { // *** A legal element was found	***
                        case '\t':
                        case '\r':
                            break;
                        case '\n':
                            // A line break acts as a statement separator token and advances the
                            // row counter used for positions.
                            addToken( 59, i, i + 1, ";" );
                            incRow( i );
                            break;
                        case ' ':
                            // line continuation " _" followed by a line break
                            if( i + 2 < export.length && export[i + 1] == '_' && export[i + 2] == '\n' ) {
                                i += 2;
                                incRow( i );
                                break;
                            }
                            // Same continuation for a "\r\n" line ending, which needs one more
                            // char of lookahead.
                            if( i + 3 < export.length && export[i + 1] == '_' && export[i + 2] == '\r' && export[i + 3] == '\n' ) {
                                i += 3;
                                incRow( i );
                            }
                            break;
                        case '\"':
                            // The helper consumes the whole literal and returns the index from
                            // which the loop's i++ resumes; start is then set just after it.
                            i = addQuoteToken( export, i );
                            break;
                        case '#':
                            i = addDateTimeLiteralToken( export, i );
                            break;
                        case '\'':
                            // An apostrophe starts a comment running to the line end; like rem, it
                            // leaves no token.
                            i = skipLineComment( export, i );
                            isAtBeginning = true;
                            start = i + 1;
                            break;
                        case ':':
                            // Gives ':' its own type but the same ";" text as a line break, so
                            // both separate statements.
                            addToken( 58, i, i + 1, ";" );
                            break;
                        case '<':
                            // The two-char comparisons are checked before the single '<'; i++
                            // skips their second char.
                            if( i + 1 < export.length && export[i + 1] == '>' ) {
                                addToken( 709, i, i + 2 );
                                i++;
                                break;
                            }
                            if( i + 1 < export.length && export[i + 1] == '=' ) {
                                addToken( 710, i, i + 2 );
                                i++;
                                break;
                            }
                            addToken( myChar, i, i + 1 );
                            break;
                        case '>':
                            if( i + 1 < export.length && export[i + 1] == '=' ) {
                                addToken( 711, i, i + 2 );
                                i++;
                                break;
                            }
                            addToken( myChar, i, i + 1 );
                            break;
                        case '{':
                            i = addReferenceToken( export, i );
                            break;
                        default:
                            // Every other delimiter becomes a one-char token typed by its own char
                            // code.
                            addToken( myChar, i, i + 1 );
                            break;
                    }
                    // Any delimiter closes the current token, so the next word char opens a new
                    // one.
                    isAtBeginning = true;
                    start = i + 1;
                    break;
                case '.': {
                    // a dot is only allowed within a number
                    int pos = start;
                    if( pos != i ) {
                        for( ; pos < i; pos++ ) {
                            char digit = export[pos];
                            if( (digit != '-' && digit < '0') || digit > '9' ) {
                                break;
                            }
                        }
                        if( pos >= i ) {
                            break;
                        }
                    } else if( export.length > pos + 1 ) {
                        char next = export[pos + 1];
                        if( next >= '0' && next <= '9' ) {
                            break;
                        }
                    }
                    throw createInvalidChar( i );
                }
                // A closing brace outside a reference literal is rejected.
                case '}':
                    throw createInvalidChar( i );
                default:
                    // Any char below '0' that is not a listed delimiter, such as '!', cannot be
                    // part of a word.
                    if( myChar < '0' ) {
                        throw createInvalidChar( i );
                    }
                    // Once the trie walk has failed, the rest of the word only keeps support at 0,
                    // so a word such as "ifx" does not end as the keyword IF.
                    if( isAtBeginning ) {
                        // beginning of a token => get subtree or stay there
                        searchTree = getSearchTree();
                    } else if( searchTree == null ) {
                        support = 0;
                        isAtBeginning = false;
                        break;
                    }
                    // NB: all the keys are lower case. We can make the search temporary case insensitive by making this char lower case too
                    myChar |= 32;
                    // Scans the sibling letters at this depth; for "if", 'i' is found among the
                    // root's entries, then 'f' among the children of that 'i'.
                    while( searchTree != null && searchTree.letter != myChar ) {
                        searchTree = searchTree.nextEntry;
                    }
                    // NB: this handles numbers too, as they are not searched for
                    if( searchTree != null ) {
                        // support takes the type stored on this char's node, so when the word ends
                        // here it carries the keyword's type; the cursor then descends to the
                        // children for the next char.
                        support = searchTree.value;
                        searchTree = searchTree.nextLetter;
                    } else {
                        // The word has left the trie; the null cursor sends later chars of it
                        // through the early branch above.
                        support = 0;
                    }
                    isAtBeginning = false;
                    break;
            }
        }
        // A token still open at the end of the input has no delimiter to close it, so it is added
        // here.
        if( !isAtBeginning ) {
            addLastToken( support, start, export.length );
        }
        // The EOF token is appended after all others so the parser finds an end marker.
        addEOFtoken();
        return tokens;
    }

    /**
     * @return the search tree.
     */
    protected static SearchNode getSearchTree() {
        // Returns the class-wide trie; getTokens calls it at each token start to restart the walk.
        return SEARCH_TREE;
    }
}
