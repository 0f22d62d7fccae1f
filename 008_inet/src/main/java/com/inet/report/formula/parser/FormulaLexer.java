/*
 * Splits formula text into a token list in one pass, cutting words at separator characters. Each
 * word character is matched against a static keyword search tree, so a finished word carries the
 * type of the last node reached, or 0 once it left the tree. A separator first flushes the open
 * word through addCharToken. It is then dropped as whitespace, emitted as its own token, or handed
 * to readString, readDatetime, readComment, skipToLineEnd or readReference, whose returned index
 * the loop treats as consumed. tokenName maps codes back to names through the same keywords table.
 */
package com.inet.report.formula.parser;

import com.inet.report.formula.FormulaParserException;

import java.util.Hashtable;
import java.util.List;

/**
 * The tokenizer for the Formula language.
 */
public class FormulaLexer extends Tokenizer {

    /**
     * Token code to display name table used by tokenName; filled once by the static block and
     * shared by every instance of this lexer.
     */
    private static final Hashtable keywords = new Hashtable( 337 );

    /**
     * Root of the keyword tree: a node holds one character, its siblings via next, its
     * continuation via child, and the type for the prefix ending there. Both fields sit above the
     * static block because static initializers run in textual order, so they exist when addKeyword
     * runs.
     */
    private final static Tokenizer.SearchNode root = new Tokenizer.SearchNode();
    static {

        // Names for codes that no keyword word supplies, so tokenName can render them.
        keywords.put( new Integer( 301 ), "<identifier>" );
        keywords.put( new Integer( 263 ), "<String>" );
        keywords.put( new Integer( 261 ), "<Number>" );
        keywords.put( new Integer( 264 ), "<Datetime>" );
        keywords.put( new Integer( 300 ), "<Reference>" );
        keywords.put( new Integer( 1000 ), "EOF" );

        addKeyword( "YES", 260, root, keywords );
        addKeyword( "NO", 260, root, keywords );
        addKeyword( "TRUE", 260, root, keywords );
        addKeyword( "FALSE", 260, root, keywords );
        // All four boolean words share 260. This put runs after them, so tokenName shows
        // '<Boolean>' for 260 whatever addKeyword stored.
        keywords.put( new Integer( 260 ), "<Boolean>" );

        addKeyword( "IF", 400, root, keywords );
        addKeyword( "THEN", 401, root, keywords );
        addKeyword( "ELSE", 402, root, keywords );
        addKeyword( "ELSEIF", 403, root, keywords );
        addKeyword( "END", 404, root, keywords );
        addKeyword( "SELECT", 410, root, keywords );
        addKeyword( "CASE", 411, root, keywords );
        addKeyword( "DEFAULT", 412, root, keywords );
        addKeyword( "FOR", 420, root, keywords );
        addKeyword( "STEP", 421, root, keywords );
        addKeyword( "DO", 422, root, keywords );
        addKeyword( "EXIT", 423, root, keywords );
        addKeyword( "WHILE", 430, root, keywords );
        addKeyword( "UNTIL", 431, root, keywords );
        addKeyword( "LOOP", 432, root, keywords );
        addKeyword( "WEND", 433, root, keywords );

        addKeyword( "TO", 500, root, keywords );
        addKeyword( "_TO", 501, root, keywords );
        addKeyword( "TO_", 502, root, keywords );
        addKeyword( "_TO_", 503, root, keywords );
        addKeyword( "UPTO", 504, root, keywords );
        addKeyword( "UPTO_", 505, root, keywords );
        addKeyword( "UPFROM", 506, root, keywords );
        addKeyword( "UPFROM_", 507, root, keywords );

        addKeyword( "SHARED", 600, root, keywords );
        addKeyword( "GLOBAL", 601, root, keywords );
        addKeyword( "LOCAL", 602, root, keywords );

        addKeyword( "REDIM", 720, root, keywords );
        addKeyword( "PRESERVE", 721, root, keywords );

        addKeyword( "STRINGVAR", 610, root, keywords );
        addKeyword( "NUMBERVAR", 611, root, keywords );
        addKeyword( "CURRENCYVAR", 612, root, keywords );
        addKeyword( "DATEVAR", 613, root, keywords );
        addKeyword( "TIMEVAR", 614, root, keywords );
        addKeyword( "DATETIMEVAR", 615, root, keywords );
        addKeyword( "BOOLEANVAR", 616, root, keywords );
        addKeyword( "RANGE", 620, root, keywords );
        addKeyword( "ARRAY", 621, root, keywords );

        addKeyword( "STARTSWITH", 700, root, keywords );
        addKeyword( "LIKE", 701, root, keywords );
        addKeyword( "NOT", 702, root, keywords );
        addKeyword( "OR", 704, root, keywords );
        addKeyword( "AND", 703, root, keywords );
        addKeyword( "XOR", 705, root, keywords );
        addKeyword( "EQV", 706, root, keywords );
        addKeyword( "IMP", 707, root, keywords );
        addKeyword( "ASSIGN", 708, root, keywords );
        addKeyword( "MOD", 712, root, keywords );
        addKeyword( "IS", 713, root, keywords );
        addKeyword( "IN", 714, root, keywords );

    }


    /**
     * @see com.inet.report.formula.parser.Tokenizer#tokenName(int)
     */
    @Override
    public String tokenName( int token ) {
        // Table names win. Otherwise a code below 0xFF is a single-character token typed by its
        // own character, so 40 gives "(". Larger codes give, for example, "Token-709".
        String name = (String)keywords.get( new Integer( token ) );
        if( name == null ) {
            if( token < 0xFF ) {
                return "" + (char)token;
            }
            return "Token-" + token;
        }
        return name;
    }


    /**
     * @see com.inet.report.formula.parser.Tokenizer#tokenize(java.lang.String)
     */
    @Override
    public List tokenize( String text ) throws FormulaParserException {
        Tokenizer.SearchNode node = rootNode();
        int type;
        int startPos = 0;
        // True while no word is open; startPos then marks where the next word begins.
        boolean afterSeparator = true;

        setText( text );
        final char[] chars = text.toCharArray();
        type = 0;
        char ch;
        for( int i = 0; i < chars.length; i++ ) {
            ch = chars[i];
            switch( ch ) {
                // A dot leaves the word open and the search node unmoved, and it is accepted only
                // as a decimal point. ".5" passes because a digit follows a word-opening dot.
                // "12.5" passes because s runs over '1' and '2' up to i == 2. "a.b" stops at 'a'
                // with s < i and throws.
                case '.':
                    // either ignore decimal-dot or else throw error
                    boolean madeSpace = false;
                    int s = startPos;
                    if( s == i ) {
                        if( chars.length > s + 1 && chars[s + 1] >= '0' && chars[s + 1] <= '9' ) {
                            madeSpace = true;
                        }
                    } else {
                        for( ; s < i; s++ ) {
                            char c = chars[s];
                            if( c == '-' || c >= '0' && c <= '9' ) {
                                continue;
                            }
                            break;
                        }
                        if( s >= i ) {
                            madeSpace = true;
                        }
                    }
                    if( !madeSpace ) {
                        throw invalidChar( i );
                    }
                    break;
                // A closing brace is valid only inside a reference, which readReference consumes,
                // so one reached here is an error.
                case '}':
                    throw invalidChar( i );
                // Java takes this default only when no case matches, wherever it sits. Unlisted
                // characters below '0', such as '!', throw; the rest extend the current word.
                default:
                    if( ch < '0' ) {
                        throw invalidChar( i );
                    }
                    // A new word restarts at the root; once a word has left the tree its type
                    // stays 0 and its remaining characters are passed over.
                    if( afterSeparator ) {
                        node = rootNode();
                    } else if( node == null ) {
                        type = 0;
                        break;
                    }
                    // Setting bit 5 makes 'I' (0x49) compare as 'i' (0x69); digits already have
                    // that bit.
                    ch = (char)( ch | 32 );
                    while( node != null && node.character != ch ) {
                        node = node.next;
                    }
                    if( node != null ) {
                        type = node.type;
                        node = node.child;
                    } else {
                        type = 0;
                        node = null;
                    }
                    afterSeparator = false;
                    break;
                case '*':
                case '/':
                case ':':
                case ';':
                case '<':
                case '>':
                case ',':
                case '(':
                case ')':
                case '[':
                case ']':
                case '=':
                case '-':
                case '+':
                case '^':
                case '\\':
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
                    if( !afterSeparator ) {
                        if( ch == '-' || ch == '+' ) {
                            // don't split at plus/minus if it is in number / currency
                            char last = chars[i - 1];
                            // A sign after 'e' or 'E' in a word starting with a digit or dot is an
                            // exponent, as in "1e-5". The break leaves the word open so the sign
                            // joins it.
                            if( ( ( chars[startPos] >= '0' && chars[startPos] <= '9' ) || chars[startPos] == '.' )
                                && ( last == 'e' || last == 'E' ) ) {
                                break;
                            }
                            if( chars[startPos] == '$' && startPos + 1 == i ) {
                                break;
                            }
                        }
                        addCharToken( type, startPos, i );
                        type = 0;
                    }
                    // Whitespace is dropped, and a newline only advances line tracking.
                    switch( ch ) {
                        case ' ':
                        case '\r':
                        case '\t':
                            break;
                        case '\n':
                            advanceLine( i );
                            break;
                        case '"':
                        case '\'':
                            i = readString( chars, i );
                            break;
                        case '#':
                            i = readDatetime( chars, i );
                            break;
                        case ':':
                            // ':=' gets 708, the ASSIGN keyword's code. Arguments evaluate left to
                            // right, so for ':=' at 4 the range is 4 to 6 and i ends on '='.
                            if( i + 1 < chars.length && chars[i + 1] == '=' ) {
                                addCharToken( 708, i++, i + 1 );
                                break;
                            }
                            // fall through
                        case '<':
                            // A ':' without '=' runs through these checks too: "<>" gives 709 and
                            // "<=" gives 710.
                            if( i + 1 < chars.length && chars[i + 1] == '>' ) {
                                addCharToken( 709, i++, i + 1 );
                                break;
                            }
                            if( i + 1 < chars.length && chars[i + 1] == '=' ) {
                                addCharToken( 710, i++, i + 1 );
                                break;
                            }
                            // fall through
                        case '>':
                            if( i + 1 < chars.length && chars[i + 1] == '=' ) {
                                addCharToken( 711, i++, i + 1 );
                                break;
                            }
                            // fall through
                        case '/':
                            if( i + 1 < chars.length ) {
                                if( chars[i + 1] == '*' ) {
                                    i = readComment( chars, i );
                                    break;
                                } else if( chars[i + 1] == '/' ) {
                                    i = skipToLineEnd( chars, i );
                                    break;
                                }
                            }
                            addCharToken( ch, i, i + 1 );
                            break;
                        case '{':
                            i = readReference( chars, i );
                            break;
                        default:
                            addCharToken( ch, i, i + 1 );
                            break;
                    }
                    afterSeparator = true;
                    startPos = i + 1;
                    break;
            }
        }
        // Text ending inside a word has no separator to flush it, so the word is emitted here up
        // to the text length.
        if( !afterSeparator ) {
            addTypedToken( type, startPos, chars.length );
        }
        // The end token follows all others, even for empty text.
        addEndToken();
        return getTokens();
    }

    protected static SearchNode rootNode() {
        return root;
    }

}
