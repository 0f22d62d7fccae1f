/*
 * Turns formula text into a list of tokens in one left-to-right pass over its characters. Letters,
 * digits and other characters from '0' upward are collected into a pending word, while a static
 * keyword trie is walked one lowercased character at a time, so when the word ends its type is the
 * keyword value reached in the trie or 0. A delimiter character ends the pending word and then
 * either becomes its own token or hands the scan to base-class helpers for strings, date literals,
 * references and comments. Newlines and colons both become statement separators with the content
 * ";". The base class holds the token list and the line tracking, which initSource prepares before
 * the scan.
 */
package com.inet.report.formula.parser;

import java.util.Hashtable;
import java.util.List;

/**
 * The Lexer splits a formula text into a sequence of tokens.
 * <p>
 * The token contains the content and type as well as the position information.
 * </p>
 * 
 */
public class FormulaLexer extends LexerBase
{
    /**
     * Maps token type codes to the display names returned by getTokenName; each addKeyword call in
     * the static block also receives it.
     */
    private static final Hashtable<Integer, String> TOKEN_NAMES = new Hashtable<Integer, String>( 337 );

    /**
     * Shared by every lexer instance; it is filled once in the static block, and tokenize only
     * reads it.
     */
    private static final TrieNode keywordTrie = new TrieNode();

    /**
     * Several keywords share one code (YES, NO, TRUE and FALSE all use 260), so later stages
     * cannot tell them apart; "<Boolean>" is put after those four calls, so it is the name held
     * for 260 afterwards.
     */
    static
    {

        // Special tokens
        TOKEN_NAMES.put( 301, "<identifier>" );
        // These codes name token kinds that have no keyword text of their own.
        TOKEN_NAMES.put( 263, "<String>" );
        TOKEN_NAMES.put( 261, "<Number>" );
        TOKEN_NAMES.put( 264, "<Datetime>" );
        TOKEN_NAMES.put( 300, "<Reference>" );
        TOKEN_NAMES.put( 1000, "EOF" );

        // Boolean constants
        addKeyword( "YES", 260, keywordTrie, TOKEN_NAMES );
        addKeyword( "NO", 260, keywordTrie, TOKEN_NAMES );
        addKeyword( "TRUE", 260, keywordTrie, TOKEN_NAMES );
        addKeyword( "FALSE", 260, keywordTrie, TOKEN_NAMES );
        TOKEN_NAMES.put( 260, "<Boolean>" );

        // Statements
        addKeyword( "IF", 400, keywordTrie, TOKEN_NAMES );
        addKeyword( "THEN", 401, keywordTrie, TOKEN_NAMES );
        addKeyword( "ELSE", 402, keywordTrie, TOKEN_NAMES );
        addKeyword( "ELSEIF", 403, keywordTrie, TOKEN_NAMES );
        addKeyword( "END", 404, keywordTrie, TOKEN_NAMES );

        // Statements
        addKeyword( "SELECT", 410, keywordTrie, TOKEN_NAMES );
        addKeyword( "CASE", 411, keywordTrie, TOKEN_NAMES );
        addKeyword( "DEFAULT", 412, keywordTrie, TOKEN_NAMES );

        // Loops
        addKeyword( "FOR", 420, keywordTrie, TOKEN_NAMES );
        addKeyword( "STEP", 421, keywordTrie, TOKEN_NAMES );
        addKeyword( "DO", 422, keywordTrie, TOKEN_NAMES );
        addKeyword( "EXIT", 423, keywordTrie, TOKEN_NAMES );
        addKeyword( "NEXT", 424, keywordTrie, TOKEN_NAMES );
        addKeyword( "WHILE", 430, keywordTrie, TOKEN_NAMES );
        addKeyword( "UNTIL", 431, keywordTrie, TOKEN_NAMES );
        addKeyword( "LOOP", 432, keywordTrie, TOKEN_NAMES );
        addKeyword( "WEND", 433, keywordTrie, TOKEN_NAMES );

        // Array, Range
        addKeyword( "TO", 500, keywordTrie, TOKEN_NAMES );
        // An underscore is an ordinary word character in tokenize, so each of these spellings is
        // read as a single word.
        addKeyword( "_TO", 501, keywordTrie, TOKEN_NAMES );
        addKeyword( "TO_", 502, keywordTrie, TOKEN_NAMES );
        addKeyword( "_TO_", 503, keywordTrie, TOKEN_NAMES );

        addKeyword( "UPTO", 504, keywordTrie, TOKEN_NAMES );
        addKeyword( "UPTO_", 505, keywordTrie, TOKEN_NAMES );

        addKeyword( "UPFROM", 506, keywordTrie, TOKEN_NAMES );
        addKeyword( "UPFROM_", 507, keywordTrie, TOKEN_NAMES );

        // scoping keywords
        addKeyword( "SHARED", 600, keywordTrie, TOKEN_NAMES );
        addKeyword( "GLOBAL", 601, keywordTrie, TOKEN_NAMES );
        addKeyword( "LOCAL", 602, keywordTrie, TOKEN_NAMES );
        addKeyword( "DIM", 603, keywordTrie, TOKEN_NAMES );
        addKeyword( "REDIM", 720, keywordTrie, TOKEN_NAMES );
        addKeyword( "PRESERVE", 721, keywordTrie, TOKEN_NAMES );

        // Datatypes
        addKeyword( "STRING", 610, keywordTrie, TOKEN_NAMES );
        addKeyword( "NUMBER", 611, keywordTrie, TOKEN_NAMES );
        // DOUBLE reuses the code of NUMBER, so both spellings produce the same token type.
        addKeyword( "DOUBLE", 611, keywordTrie, TOKEN_NAMES );
        addKeyword( "CURRENCY", 612, keywordTrie, TOKEN_NAMES );
        addKeyword( "DATE", 613, keywordTrie, TOKEN_NAMES );
        addKeyword( "TIME", 614, keywordTrie, TOKEN_NAMES );
        addKeyword( "DATETIME", 615, keywordTrie, TOKEN_NAMES );
        addKeyword( "BOOLEAN", 616, keywordTrie, TOKEN_NAMES );
        addKeyword( "RANGE", 620, keywordTrie, TOKEN_NAMES );

        addKeyword( "AS", 604, keywordTrie, TOKEN_NAMES );

        // Binary operators
        addKeyword( "STARTSWITH", 700, keywordTrie, TOKEN_NAMES );
        addKeyword( "LIKE", 701, keywordTrie, TOKEN_NAMES );

        // Boolean operators
        addKeyword( "NOT", 702, keywordTrie, TOKEN_NAMES );
        addKeyword( "OR", 704, keywordTrie, TOKEN_NAMES );
        addKeyword( "AND", 703, keywordTrie, TOKEN_NAMES );
        addKeyword( "XOR", 705, keywordTrie, TOKEN_NAMES );
        addKeyword( "EQV", 706, keywordTrie, TOKEN_NAMES );
        addKeyword( "IMP", 707, keywordTrie, TOKEN_NAMES );
        addKeyword( "ASSIGN", 708, keywordTrie, TOKEN_NAMES );

        // Arithmetic operators
        addKeyword( "MOD", 712, keywordTrie, TOKEN_NAMES );
        addKeyword( "IS", 713, keywordTrie, TOKEN_NAMES );
        addKeyword( "IN", 714, keywordTrie, TOKEN_NAMES );
        addKeyword( "LET", 715, keywordTrie, TOKEN_NAMES );

        // Formula options
        addKeyword( "OPTION", 730, keywordTrie, TOKEN_NAMES );

        // Functions
        addKeyword( "FUNCTION", 350, keywordTrie, TOKEN_NAMES );
        addKeyword( "OPTIONAL", 351, keywordTrie, TOKEN_NAMES );

        addKeyword( "RECURSION", 352, keywordTrie, TOKEN_NAMES );
    }

    /**
     * Creates a new lexer.
     * 
     * @param include the flag passed to the base lexer.
     */
    public FormulaLexer( boolean include )
    {
        // The flag is passed on unchanged.
        super( include );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTokenName( int type )
    {
        // Named types come from the table first; the fallbacks below cover codes that were never
        // registered.
        String name = TOKEN_NAMES.get( new Integer( type ) );
        if( name == null )
        {
            // Single-character tokens use the character code as their type, so 40 gives "(" and
            // the separator type 59 gives ";".
            if( type < 255 )
            {
                name = "" + (char)type;
            }
            else
            {
                // Any other unknown code is shown by its number, e.g. 999 gives "Token-999".
                name = "Token-" + type;
            }
        }
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings( "fallthrough" )
    public List<Token> tokenize( String content ) throws FormulaParserException
    {
        // The current trie node for the word being collected; it is reset to the root when a new
        // word starts.
        TrieNode p = getKeywordTrie();
        initSource( content );
        char[] candidate = content.toCharArray();
        List<Token> lexerTokens = getTokenList();
        // The keyword type of the word read so far, or 0 once the word cannot be a keyword.
        int tokenType = 0;
        int tokenstart = 0;
        // true if currently no word is collected
        boolean noWord = true;

        // Helpers below return the index of the last character they consumed, and the loop
        // increment then moves past it.
        for( int i = 0; i < candidate.length; i++ )
        {
            char c = candidate[i];
            switch( c )
            {
                case '+':
                case '-':
                    // the sign of an exponent or a sign directly after '$' belongs to the current word
                    if( !noWord )
                    {
                        char first = candidate[tokenstart];
                        char previous = candidate[i - 1];
                        // In a number such as "1e-5", the '-' follows an 'e' inside a word that
                        // starts with a digit, so the break keeps the sign in the word instead of
                        // splitting it off.
                        if( ( ( first >= '0' && first <= '9' ) || first == '.' ) && ( previous == 'e' || previous == 'E' )
                            || first == '$' && tokenstart + 1 == i )
                        {
                            break;
                        }
                    }
                    // fall through
                case '\t':
                // Each of these characters ends the pending word before it is handled on its own.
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
                {
                    // if there is a word in buffer, store it.
                    if( !noWord )
                    {
                        // "rem" at the start of a statement starts a comment
                        if( i - tokenstart == 3
                            && ( lexerTokens.size() == 0 || lexerTokens.get( lexerTokens.size() - 1 ).getType() == 59 || lexerTokens.get( lexerTokens.size() - 1 ).getType() == 58 )
                            && ( candidate[tokenstart] | 32 ) == 'r' && ( candidate[tokenstart + 1] | 32 ) == 'e' && ( candidate[tokenstart + 2] | 32 ) == 'm' )
                        {
                            // A three-letter word "rem" in any letter case counts only when it is
                            // the first token or directly follows a separator of type 59 or 58;
                            // skipComment then skips the rest, and the delimiter that ended the
                            // word gets no token.
                            i = skipComment( candidate, i );
                            noWord = true;
                            tokenstart = i + 1;
                            break;
                        }
                        // The word runs from tokenstart up to, but not including, i; for "IF ("
                        // the trie reaches 400 after "if", and the space adds a 400 token over
                        // characters 0 to 2.
                        addToken( tokenType, tokenstart, i );
                        tokenType = 0;
                    }
                    switch( c )
                    {
                        case '\t':
                        case '\r':
                            // A carriage return gives no token, so "\r\n" yields just one
                            // separator from the '\n'.
                            break;

                        case '\n':
                            // A newline ends a statement like a colon does, and startNewLine keeps
                            // the row and column of later tokens correct.
                            addTokenWithContent( 59, i, i + 1, ";" );
                            startNewLine( i );
                            break;

                        case ' ':
                            // line continuation with " _"
                            if( i + 2 < candidate.length && candidate[i + 1] == '_' && candidate[i + 2] == '\n' )
                            {
                                i += 2;
                                startNewLine( i );
                                break;
                            }
                            // The same continuation for "\r\n" line endings consumes one more
                            // character.
                            if( i + 3 < candidate.length && candidate[i + 1] == '_' && candidate[i + 2] == '\r' && candidate[i + 3] == '\n' )
                            {
                                i += 3;
                                startNewLine( i );
                            }
                            break;

                        case '"':
                            i = readString( candidate, i );
                            break;

                        case '#':
                            i = readDateTime( candidate, i );
                            break;

                        case '\'':
                            i = skipComment( candidate, i );
                            break;

                        case ':':
                            // A colon separates statements on one line; it gets its own type, 58,
                            // but the same ";" content as a newline separator.
                            addTokenWithContent( 58, i, i + 1, ";" );
                            break;

                        case '<':
                            if( i + 1 < candidate.length && candidate[i + 1] == '>' )
                            {
                                // "<>" is one two-character token; the i++ keeps the '>' from
                                // being read again.
                                addToken( 709, i, i + 2 );
                                i++;
                            }
                            else if( i + 1 < candidate.length && candidate[i + 1] == '=' )
                            {
                                addToken( 710, i, i + 2 );
                                i++;
                            }
                            else
                            {
                                // A lone '<' uses its character code as its type.
                                addToken( c, i, i + 1 );
                            }
                            break;

                        case '>':
                            if( i + 1 < candidate.length && candidate[i + 1] == '=' )
                            {
                                // Only ">=" is combined; '=' is always a single token, so "=>" and
                                // "=<" stay two tokens.
                                addToken( 711, i, i + 2 );
                                i++;
                            }
                            else
                            {
                                addToken( c, i, i + 1 );
                            }
                            break;

                        case '{':
                            // Braces only start references here; a lone '}' anywhere else is
                            // rejected.
                            i = readReference( candidate, i );
                            break;

                        default:
                            // The remaining delimiters, such as '(' or '+', each become a
                            // one-character token typed by their character code.
                            addToken( c, i, i + 1 );
                            break;
                    }
                    noWord = true;
                    // The next word can start no earlier than the character after the delimiter or
                    // after whatever a helper consumed.
                    tokenstart = i + 1;
                    break;
                }
                case '.':
                {
                    // A point is accepted only inside a word made of digits and '-', so "3.14"
                    // stays one word while "a.b" and the second point of "1.2.3" throw.
                    int k = tokenstart;
                    if( k != i )
                    {
                        // a point is allowed only inside a number
                        for( ; k < i; k++ )
                        {
                            char cc = candidate[k];
                            if( ( cc < '0' || cc > '9' ) && cc != '-' )
                            {
                                break;
                            }
                        }
                        // k reaching i means every earlier character was a digit or a sign, so the
                        // point joins the word.
                        if( k >= i )
                        {
                            break;
                        }
                    }
                    else if( candidate.length > k + 1 )
                    {
                        // With no pending word, a point is accepted only when a digit follows, as
                        // in ".5"; tokenstart already points at the point, so the word includes
                        // it.
                        char cc = candidate[k + 1];
                        if( cc >= '0' && cc <= '9' )
                        {
                            // a real prefixed with a . so break without exception.
                            break;
                        }
                    }
                    throw unexpectedChar( i );
                }

                case '}':
                    throw unexpectedChar( i );

                default:
                {
                    // Characters below '0' that were not handled above are rejected, while
                    // unlisted ones from '0' upward, such as ';' or '[', become part of a word.
                    if( c < '0' )
                    {
                        throw unexpectedChar( i );
                    }
                    if( noWord )
                    {
                        p = getKeywordTrie();
                    }
                    else if( p == null )
                    {
                        // the word can no longer be a keyword
                        tokenType = 0;
                        noWord = false;
                        break;
                    }
                    // OR-ing 32 lowercases ASCII letters and leaves digits unchanged, which makes
                    // keyword matching case-insensitive.
                    char cc = (char)( c | 32 );
                    // Children of a node form a sibling chain that is searched one node at a time.
                    while( p != null && p.character != cc )
                    {
                        p = p.sibling;
                    }
                    if( p != null )
                    {
                        // The type is the value of the node just matched, and p moves to its
                        // children for the next character.
                        tokenType = p.value;
                        p = p.child;
                    }
                    else
                    {
                        // p is now null, so later characters of this word skip the trie and the
                        // word stays type 0; "IFX" is read as a plain word, not IF.
                        tokenType = 0;
                    }
                    noWord = false;
                    break;
                }
            }
        }
        if( !noWord )
        {
            // A word that runs to the end of the text has no delimiter after it, so it is stored
            // here with the text length as its end.
            addLastToken( tokenType, tokenstart, candidate.length );
        }
        // The end-of-file token is added after the scan, even when the content is empty.
        addEofToken();
        return lexerTokens;
    }

    /**
     * Returns the trie to parse the keywords character by character.
     * 
     * @return the root node of the keyword trie
     */
    protected static TrieNode getKeywordTrie()
    {
        // Returns the single static trie, so all lexer instances use the same keyword set.
        return keywordTrie;
    }

}
