package com.inet.report.formula.parser;

import java.util.Hashtable;
import java.util.List;

/**
 * The lexer of the Crystal formulas.
 */
public class CrystalLexer extends Lexer {

    /**
     * Type code to display name table, filled once in the static block and shared by all
     * instances.
     */
    private final static Hashtable<Integer, String> KEYWORDS = new Hashtable<Integer, String>( 337 );

    /**
     * Keyword trie kept apart from the Basic one, so words such as "STRINGVAR" are keywords only
     * here.
     */
    private final static SearchNode SEARCH_TREE = new SearchNode();

    static {
        KEYWORDS.put( new Integer( 301 ), "<identifier>" );
        KEYWORDS.put( new Integer( 263 ), "<String>" );
        KEYWORDS.put( new Integer( 261 ), "<Number>" );
        KEYWORDS.put( new Integer( 264 ), "<Datetime>" );
        KEYWORDS.put( new Integer( 300 ), "<Reference>" );

        KEYWORDS.put( new Integer( 1000 ), "EOF" );

        // Four words share type 260; the put that follows gives that type the single name
        // "<Boolean>".
        addKeyWord( "YES", 260, SEARCH_TREE, KEYWORDS );
        addKeyWord( "NO", 260, SEARCH_TREE, KEYWORDS );
        addKeyWord( "TRUE", 260, SEARCH_TREE, KEYWORDS );
        addKeyWord( "FALSE", 260, SEARCH_TREE, KEYWORDS );
        KEYWORDS.put( new Integer( 260 ), "<Boolean>" );
        // ********************************* Conditions Loops ****************************************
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
        addKeyWord( "REDIM", 720, SEARCH_TREE, KEYWORDS );
        addKeyWord( "PRESERVE", 721, SEARCH_TREE, KEYWORDS );
        // Variable type words carry a VAR suffix here but reuse the type codes 610 to 616 that the
        // Basic lexer gives its plain type words.
        addKeyWord( "STRINGVAR", 610, SEARCH_TREE, KEYWORDS );
        addKeyWord( "NUMBERVAR", 611, SEARCH_TREE, KEYWORDS );
        addKeyWord( "CURRENCYVAR", 612, SEARCH_TREE, KEYWORDS );
        addKeyWord( "DATEVAR", 613, SEARCH_TREE, KEYWORDS );
        addKeyWord( "TIMEVAR", 614, SEARCH_TREE, KEYWORDS );
        addKeyWord( "DATETIMEVAR", 615, SEARCH_TREE, KEYWORDS );
        addKeyWord( "BOOLEANVAR", 616, SEARCH_TREE, KEYWORDS );
        addKeyWord( "RANGE", 620, SEARCH_TREE, KEYWORDS );
        addKeyWord( "ARRAY", 621, SEARCH_TREE, KEYWORDS );

        // Opreators
        addKeyWord( "STARTSWITH", 700, SEARCH_TREE, KEYWORDS );
        addKeyWord( "LIKE", 701, SEARCH_TREE, KEYWORDS );
        addKeyWord( "NOT", 702, SEARCH_TREE, KEYWORDS );
        addKeyWord( "OR", 704, SEARCH_TREE, KEYWORDS );
        addKeyWord( "AND", 703, SEARCH_TREE, KEYWORDS );
        addKeyWord( "XOR", 705, SEARCH_TREE, KEYWORDS );
        addKeyWord( "EQV", 706, SEARCH_TREE, KEYWORDS );
        addKeyWord( "IMP", 707, SEARCH_TREE, KEYWORDS );
        // Shares type 708 with the ":=" operator recognized in getTokens.
        addKeyWord( "ASSIGN", 708, SEARCH_TREE, KEYWORDS );
        addKeyWord( "MOD", 712, SEARCH_TREE, KEYWORDS );
        addKeyWord( "IS", 713, SEARCH_TREE, KEYWORDS );
        addKeyWord( "IN", 714, SEARCH_TREE, KEYWORDS );
        addKeyWord( "OPTION", 730, SEARCH_TREE, KEYWORDS );
        // FUNCTION s
        addKeyWord( "FUNCTION", 350, SEARCH_TREE, KEYWORDS );
        addKeyWord( "OPTIONAL", 351, SEARCH_TREE, KEYWORDS );
        addKeyWord( "RECURSION", 352, SEARCH_TREE, KEYWORDS );
    }

    public CrystalLexer( boolean ignoreWhitespaces ) {
        super( ignoreWhitespaces );
    }

    @Override
    public String getTokenName( int i ) {
        // Unknown codes below 255 are one-char tokens typed by their char code and print as that
        // char; other unknown codes print as "Token-" plus the number.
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
        // Trie cursor, restarted at every token start and null once the current word cannot be a
        // keyword.
        SearchNode searchTree = getSearchTree();
        setFormulaString( formula );
        char[] export = formula.toCharArray();

        // isAtBeginning is true while no token is open, start indexes the open token's first char,
        // and support holds the type of the last trie node matched, or 0.
        boolean isAtBeginning = true;
        int support = 0;
        int start = 0;
        for( int i = 0; i < export.length; i++ ) {
            char c = export[i];
            switch( c ) {
                case '+':
                case '-':
                    // Inside a number such as "2E+5", the '+' at index 2 sees first '2' and
                    // previous 'E' and stays in the token; otherwise it falls through and becomes
                    // an operator.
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
                case ' ':
                case '\t':
                case '\r':
                case '\n':
                case '[':
                case ']':
                case '(':
                case ')':
                case ';':
                case ':':
                case ',':
                case '*':
                case '/':
                case '^':
                case '%':
                case '=':
                case '<':
                case '>':
                case '{':
                case '#':
                case '$':
                case '&':
                case '\"':
                case '\'':
                case '\\': // *** A balnk was found ***
                    // support is passed along so the keyword match found while reading the word is
                    // kept with it.
                    if( !isAtBeginning ) { // add a public token (variable)
                        addToken( support, start, i );
                        support = 0;
                    }
                    switch( c ) { // *** A legal element was found	***
                        case '\r':
                        case '\t':
                        case ' ':
                            break;
                        // Line breaks only advance the row counter; statements are separated by
                        // ';', which reaches the default branch below.
                        case '\n':
                            incRow( i );
                            break;
                        case '"':
                        // Both quote chars open a string; the helper returns the index from which
                        // the loop's i++ resumes.
                        case '\'':// string
                            i = addQuoteToken( export, i );
                            break;
                        case '#':
                            i = addDateTimeLiteralToken( export, i );
                            break;
                        case ':':
                            // ":=" gets the same type as the ASSIGN keyword; i++ skips the '='.
                            if( i + 1 < export.length && export[i + 1] == '=' ) {
                                addToken( 708, i, i + 2 );
                                i++;
                                break;
                            }
                            // falls through
                        case '<':
                            // The two-char comparisons "<>" and "<=" are tried before the char
                            // falls through toward the single-char case.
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
                            // falls through
                        case '>':
                            if( i + 1 < export.length && export[i + 1] == '=' ) {
                                addToken( 711, i, i + 2 );
                                i++;
                                break;
                            }
                            // falls through
                        case '/': // /*BLOCKCOMMENT*/ or //LINECOMMENT
                            if( i + 1 < export.length ) {
                                if( export[i + 1] == '*' ) {
                                    i = skipBlockComment( export, i );
                                    isAtBeginning = true;
                                    start = i + 1;
                                    break;
                                }
                                if( export[i + 1] == '/' ) {
                                    i = skipLineComment( export, i );
                                    isAtBeginning = true;
                                    start = i + 1;
                                    break;
                                }
                            }
                            // A '/' that starts no comment, and chars that fell through from
                            // above, become one-char tokens typed by c.
                            addToken( c, i, i + 1 );
                            break;
                        case '{':
                            i = addReferenceToken( export, i );
                            break;
                        default:
                            // Brackets, parentheses, ';', ',' and the other listed delimiters
                            // become one-char tokens typed by their own char code.
                            addToken( c, i, i + 1 );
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
                // A closing brace is only valid inside a reference literal consumed by
                // addReferenceToken.
                case '}':
                    throw createInvalidChar( i );
                default:
                    // Chars below '0' that are not delimiters, such as '!', are rejected.
                    if( c < '0' ) {
                        throw createInvalidChar( i );
                    }
                    // Once the walk has left the trie, the rest of the word only keeps support at
                    // 0, so "ifx" is not the keyword IF.
                    if( isAtBeginning ) {
                        // beginning of a token => get subtree or stay there
                        searchTree = getSearchTree();
                    } else if( searchTree == null ) {
                        support = 0;
                        isAtBeginning = false;
                        break;
                    }
                    // NB: all the keys are lower case. We can make the search temporary case insensitive by making this char lower case too
                    c |= 32;
                    // Walks the siblings at the current depth looking for this lowercased char;
                    // digits are unchanged by the | 32, and no keyword here contains one, so they
                    // leave support at 0.
                    while( searchTree != null && searchTree.letter != c ) {
                        searchTree = searchTree.nextEntry;
                    }// NB: this handles numbers too, as they are not searched for
                    if( searchTree != null ) {
                        // When the word ends here, support is this node's keyword type; the cursor
                        // then descends for the next char.
                        support = searchTree.value;
                        searchTree = searchTree.nextLetter;
                    } else {
                        support = 0;
                    }
                    isAtBeginning = false;
                    break;// we have a token in search tree at least => we have not found its end yet. c must have been valid
            }
        }
        // Without this, a word ending the input, such as "x" in "1 + x", would never be added.
        if( !isAtBeginning ) { // process an open token
            addLastToken( support, start, export.length );
        }
        addEOFtoken();
        return getTokenList();
    }

    /**
     * @return the search tree.
     */
    static protected SearchNode getSearchTree() {
        // Static, so getTokens always reaches this class's own trie.
        return SEARCH_TREE;
    }
}
