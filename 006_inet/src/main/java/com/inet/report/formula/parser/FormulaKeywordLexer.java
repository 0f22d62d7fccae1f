package com.inet.report.formula.parser;

import java.util.Hashtable;
import java.util.List;

/**
 * Lexer for formula strings. It splits a formula into tokens. Tokens can be keywords like IF, END, DIM, TO,
 * identifiers, operators like +, -, *, / and values like 3.14, "asdf", TRUE, FALSE.
 * <p>
 * A line break ends a statement except when it is preceded by " _". Keywords and identifiers are not case sensitive.
 */
public class FormulaKeywordLexer extends ParserFactory {

    /**
     * Names of all tokens. The tokens for single character (not alphabetic or numeric characters) are mapped directly
     * through the decimal value of the character
     */
    private final static Hashtable<Integer, String> keywordNames = new Hashtable<>( 337 );

    /**
     * Root for all keywords.
     */
    private final static KeywordNode keywordRoot = new KeywordNode();

    static {
        // Named types are 256 or higher, so they cannot clash with single-character tokens, whose
        // type is the character code.
        keywordNames.put( 301, "<identifier>" ); // And for any identifiers
        keywordNames.put( 263, "<String>" ); // And for any String values
        keywordNames.put( 261, "<Number>" ); // And for any numeric values
        keywordNames.put( 264, "<Datetime>" );
        keywordNames.put( 300, "<Reference>" );

        // Mock EOF token
        keywordNames.put( 1000, "EOF" );

        // boolean
        addKeyword( "YES", 260, keywordRoot, keywordNames );
        // All four boolean words share type 260. Likewise NUMBER and DOUBLE share 611 below.
        addKeyword( "NO", 260, keywordRoot, keywordNames );
        addKeyword( "TRUE", 260, keywordRoot, keywordNames );
        addKeyword( "FALSE", 260, keywordRoot, keywordNames );
        keywordNames.put( 260, "<Boolean>" ); // boolean value "YES/NO/TRUE/FALSE"

        // Flow statements
        addKeyword( "IF", 400, keywordRoot, keywordNames );
        addKeyword( "THEN", 401, keywordRoot, keywordNames );
        addKeyword( "ELSE", 402, keywordRoot, keywordNames );
        addKeyword( "ELSEIF", 403, keywordRoot, keywordNames );
        addKeyword( "END", 404, keywordRoot, keywordNames );
        addKeyword( "SELECT", 410, keywordRoot, keywordNames );
        addKeyword( "CASE", 411, keywordRoot, keywordNames );
        addKeyword( "DEFAULT", 412, keywordRoot, keywordNames );
        addKeyword( "FOR", 420, keywordRoot, keywordNames );
        addKeyword( "STEP", 421, keywordRoot, keywordNames );
        addKeyword( "DO", 422, keywordRoot, keywordNames );
        addKeyword( "EXIT", 423, keywordRoot, keywordNames );
        addKeyword( "NEXT", 424, keywordRoot, keywordNames );
        addKeyword( "WHILE", 430, keywordRoot, keywordNames );
        addKeyword( "UNTIL", 431, keywordRoot, keywordNames );
        addKeyword( "LOOP", 432, keywordRoot, keywordNames );
        addKeyword( "WEND", 433, keywordRoot, keywordNames );

        //special braces for range definition
        addKeyword( "TO", 500, keywordRoot, keywordNames );
        addKeyword( "_TO", 501, keywordRoot, keywordNames );
        addKeyword( "TO_", 502, keywordRoot, keywordNames );
        addKeyword( "_TO_", 503, keywordRoot, keywordNames );
        addKeyword( "UPTO", 504, keywordRoot, keywordNames );
        addKeyword( "UPTO_", 505, keywordRoot, keywordNames );
        addKeyword( "UPFROM", 506, keywordRoot, keywordNames );
        addKeyword( "UPFROM_", 507, keywordRoot, keywordNames );

        // Scope statements
        addKeyword( "SHARED", 600, keywordRoot, keywordNames );
        addKeyword( "GLOBAL", 601, keywordRoot, keywordNames );
        addKeyword( "LOCAL", 602, keywordRoot, keywordNames );
        addKeyword( "DIM", 603, keywordRoot, keywordNames );
        addKeyword( "REDIM", 720, keywordRoot, keywordNames );
        addKeyword( "PRESERVE", 721, keywordRoot, keywordNames );

        // Types
        addKeyword( "STRING", 610, keywordRoot, keywordNames );
        addKeyword( "NUMBER", 611, keywordRoot, keywordNames );
        addKeyword( "DOUBLE", 611, keywordRoot, keywordNames );
        addKeyword( "CURRENCY", 612, keywordRoot, keywordNames );
        addKeyword( "DATE", 613, keywordRoot, keywordNames );
        addKeyword( "TIME", 614, keywordRoot, keywordNames );
        addKeyword( "DATETIME", 615, keywordRoot, keywordNames );
        addKeyword( "BOOLEAN", 616, keywordRoot, keywordNames );
        addKeyword( "RANGE", 620, keywordRoot, keywordNames );

        // As
        addKeyword( "AS", 604, keywordRoot, keywordNames );

        // Operator
        addKeyword( "STARTSWITH", 700, keywordRoot, keywordNames );
        addKeyword( "LIKE", 701, keywordRoot, keywordNames );
        addKeyword( "NOT", 702, keywordRoot, keywordNames );
        addKeyword( "OR", 704, keywordRoot, keywordNames );
        addKeyword( "AND", 703, keywordRoot, keywordNames );
        addKeyword( "XOR", 705, keywordRoot, keywordNames );
        addKeyword( "EQV", 706, keywordRoot, keywordNames );
        addKeyword( "IMP", 707, keywordRoot, keywordNames );
        addKeyword( "ASSIGN", 708, keywordRoot, keywordNames );
        addKeyword( "MOD", 712, keywordRoot, keywordNames );
        addKeyword( "IS", 713, keywordRoot, keywordNames );
        addKeyword( "IN", 714, keywordRoot, keywordNames );
        addKeyword( "LET", 715, keywordRoot, keywordNames );

        // Options
        addKeyword( "OPTION", 730, keywordRoot, keywordNames );

        // Functions
        addKeyword( "FUNCTION", 350, keywordRoot, keywordNames );
        addKeyword( "OPTIONAL", 351, keywordRoot, keywordNames );
        addKeyword( "RECURSION", 352, keywordRoot, keywordNames );
    }

    public FormulaKeywordLexer( boolean useMarker ) {
        super( useMarker );
    }

    /**
     * Returns the token name for a given token type.
     *
     * @param token token type to get the name for
     * @return the name of the token type
     */
    @Override
    public String tokenName( int token ) {
        String stringToken = keywordNames.get( new Integer( token ) );

        if( stringToken == null ) {
            // An unnamed type below 255 is shown as its character, so 43 gives "+". Others give
            // "Token-" plus the number.
            stringToken = token < 255 ? "" + (char)token : "Token-" + token;
        }

        return stringToken;
    }

    @Override
    public List<Token> tokenize( String formula ) throws FormulaParserException {

        // Current node in the keyword tree, if null no keywords are possible for this current substring
        KeywordNode currentNode = getKeywordRoot();

        resetInput( formula );

        char[] ca = formula.toCharArray();
        List<Token> tokens = getTokens();
        int currentType = 0;
        int cstart = 0; // start index of actual processed token

        // true if no identifier, keyword or number is currently in progress
        boolean skippedPotentialTokenPartChar = true;

        for( int i = 0; i < ca.length; i++ ) {
            char c = ca[ i ];

            switch( c ) {
            case '+':
            case '-':
                // A sign inside a number exponent stays in the current token. For example, "1E-2"
                // is one token, because the token starts with a digit or '.' and the previous
                // character is 'e' or 'E'.
                if( !skippedPotentialTokenPartChar ) {
                    char prev0 = ca[ cstart ];
                    char prev1 = ca[ i - 1 ];

                    // its a number expression like "1E-2" or a currency value like "$+42"
                    if( ( prev0 >= '0' && prev0 <= '9' || prev0 == '.' ) && ( prev1 == 'e' || prev1 == 'E' )
                        || prev0 == '$' && cstart + 1 == i ) {
                        break;
                    }
                }
                // fall through, it is an operator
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
                // Flush string
                if( !skippedPotentialTokenPartChar ) {
                    // A "rem" at the start of a statement starts a comment
                    if( i - cstart == 3 && ( tokens.size() == 0 || tokens.get( tokens.size() - 1 ).getType() == 59
                        || tokens.get( tokens.size() - 1 ).getType() == 58 )
                        && ( ca[ cstart ] | 0x20 ) == 'r' && ( ca[ cstart + 1 ] | 0x20 ) == 'e'
                        && ( ca[ cstart + 2 ] | 0x20 ) == 'm' ) {
                        i = skipComment( ca, i );
                        skippedPotentialTokenPartChar = true;
                        cstart = i + 1;
                        break;
                    }

                    addToken( currentType, cstart, i );
                    currentType = 0;
                }

                switch( c ) {
                // White spaces
                case '\t':
                case '\r':
                    // Skip
                    break;
                case '\n':
                    // A newline and ':' both yield ";" tokens, with types 59 and 58 respectively.
                    addTokenWithText( 59, i, i + 1, ";" ); // Line end, treat as ";"
                    markLineBreak( i );
                    break;
                case ' ':
                    // handle line breaks with " _"
                    if( i + 2 < ca.length && ca[ i + 1 ] == '_' && ca[ i + 2 ] == '\n' ) {
                        i += 2;
                        markLineBreak( i );
                        break;
                    }
                    if( i + 3 < ca.length && ca[ i + 1 ] == '_' && ca[ i + 2 ] == '\r' && ca[ i + 3 ] == '\n' ) {
                        i += 3;
                        markLineBreak( i );
                    }
                    break;
                case '"':
                    i = readString( ca, i );
                    break;
                case '#':
                    i = readDatetime( ca, i );
                    break;
                case '\'':
                    // a single "'" starts a comment
                    i = skipComment( ca, i );
                    break;
                case ':':
                    addTokenWithText( 58, i, i + 1, ";" ); // ":" is a ";" token
                    break;
                case '<':
                    // The two-character operators are "<>" (709), "<=" (710) and ">=" (711). i++
                    // consumes their second character.
                    if( i + 1 < ca.length && ca[ i + 1 ] == '>' ) {
                        addToken( 709, i, i + 2 );
                        i++;
                        break;
                    }
                    if( i + 1 < ca.length && ca[ i + 1 ] == '=' ) {
                        addToken( 710, i, i + 2 );
                        i++;
                        break;
                    }
                    addToken( c, i, i + 1 );
                    break;
                case '>':
                    if( i + 1 < ca.length && ca[ i + 1 ] == '=' ) {
                        addToken( 711, i, i + 2 );
                        i++;
                        break;
                    }
                    addToken( c, i, i + 1 );
                    break;
                case '{':
                    // Guid
                    i = readGuid( ca, i );
                    break;
                default:
                    addToken( c, i, i + 1 ); // Token type for character token of type c
                    break;
                }

                skippedPotentialTokenPartChar = true;
                // readString, readDatetime, readGuid and skipComment return the last consumed
                // index, so the next token starts after it.
                cstart = i + 1; // Reset for new token
                break;

            // A dot is accepted only inside a token made of digits or '-', as in "12.5", or as a
            // leading dot before a digit, as in ".5". Anything else, such as "a.b", throws.
            case '.': {
                int dotIndex = cstart;
                if( dotIndex != i ) {
                    // Numbers special case, only digits and '-' before the dot
                    for( ; dotIndex < i; dotIndex++ ) {
                        char prev = ca[ dotIndex ];
                        if( prev != '-' && prev < '0' || prev > '9' ) {
                            break;
                        }
                    }
                    if( dotIndex >= i ) {
                        break;
                    }
                } else if( ca.length > dotIndex + 1 ) {
                    char next = ca[ dotIndex + 1 ];
                    // its a starting decimal point like .123
                    if( next >= '0' && next <= '9' ) {
                        break;
                    }
                }
                throw unexpectedChar( i );
            }
            case '}':
                // A '}' is always an error here, because readGuid consumes the matching closing
                // brace.
                throw unexpectedChar( i );
            default:
                // Error handling for characters that cant be part of formulas
                if( c < '0' ) {
                    throw unexpectedChar( i );
                }

                // Some character, this might be the first character of a new string token
                if( skippedPotentialTokenPartChar ) {
                    // Start a search at the root nodes
                    currentNode = getKeywordRoot();
                } else if( currentNode == null ) {
                    // No keyword possible anymore
                    currentType = 0;
                    skippedPotentialTokenPartChar = false;
                    break;
                }

                // Generate a lower case character
                char cc = (char)( c | 0x20 );

                // Try to find a possible branch for the keyword, ask the keyword structure for the child node with the
                // same character as cc...
                while( currentNode != null && currentNode.key != cc ) {
                    // Look for more into sibling nodes
                    currentNode = currentNode.sibling;
                }

                if( currentNode != null ) {
                    // There might be a match with some children, descend into them next time
                    currentType = currentNode.tokenType;
                    currentNode = currentNode.child;
                } else {
                    // This reaches the end of the sibling chain
                    currentType = 0;
                }

                skippedPotentialTokenPartChar = false;
                break;
            }
        }

        // Flush remaining string
        if( !skippedPotentialTokenPartChar ) {
            // A token that reaches the end of the text has no delimiter after it, so it is flushed
            // here.
            flushToken( currentType, cstart, ca.length );
        }

        finishTokens();

        return tokens;
    }

    /**
     * The root for all keyword tokens.
     *
     * @return the keyword node root.
     */
    protected static KeywordNode getKeywordRoot() {
        return keywordRoot;
    }

}
