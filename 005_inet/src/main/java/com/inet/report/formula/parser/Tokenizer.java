package com.inet.report.formula.parser;

import com.inet.report.i18n.ReportErrorCode;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Tokenizer for basic parsing, it parsing all specific content and create tokens for that. The structure will be not check here.
 */
public abstract class Tokenizer {

    /**
     * Keyword trie: child leads to the first node of the next character level, and next links
     * sibling alternatives on the same level. A nonzero tokenId marks the end of a keyword.
     */
    static class TrieNode {
        int tokenId;
        char character;
        TrieNode child;
        TrieNode next;
    }

    private final boolean allowUnterminated;

    private int lineStart, lineNumber;

    private List<ParseContext2> tokens;

    private String source;

    /**
     * @param allowUnterminated if unterminated is allowed. If true then a unterminated string is not an error.
     */
    public Tokenizer(boolean allowUnterminated) {
        tokens = new ArrayList<ParseContext2>();
        lineNumber = 0;
        lineStart = 0;
        this.allowUnterminated = allowUnterminated;
    }

    /**
     * The name of the token will set by his id.
     *
     * @param id token id
     * @return the name of the token
     */
    public abstract String nameOf(int id);

    /**
     * Parse the specified source code to tokens.
     *
     * @param source the source
     * @return list of tokens
     * @throws ParseErrors if tokens could not parsed because code is broken
     */
    public abstract List<ParseContext2> tokenize(String source) throws ParseErrors;

    /**
     * Method to get tokenizer for special formula syntax. This method is dependent from the formula syntax.
     *
     * @param syntax formula syntax
     * @return Tokenizer tokenizer for that syntax
     */
    public static Tokenizer ofSyntax(int syntax)
    {
        // Unterminated strings, references, datetimes and comments are errors for tokenizers made
        // here.
        return create(syntax, false);
    }

    /**
     * Method to get tokenizer for special formula syntax. This method is dependent from the formula syntax.
     *
     * @param syntax formula syntax
     * @param unterminated allow unterminated strings
     * @return Tokenizer tokenizer for that syntax
     */
    public static Tokenizer create(int syntax, boolean unterminated)
    {
        // Syntax 1001 and 1002 are the only accepted ids. Any other id throws
        // IllegalArgumentException.
        switch( syntax )
        {
            case 1001:
                return new BasicTokenizer(unterminated);
            case 1002:
                return new CSharpTokenizer(unterminated);
        }
        throw new IllegalArgumentException("Syntax:"+syntax);
    }

    /**
     * Case-insensitive insertion: every character is or-ed with 32, so 'A' (65) becomes 'a' (97).
     * Digits and lowercase letters already have that bit set and stay unchanged. An empty word
     * throws, because characters[0] is read.
     */
    protected static void addKeyword( String word, int token, TrieNode trie, Hashtable<Integer, String> tokenList )
    {
        tokenList.put( new Integer( token ), word );
        char[] characters = word.toCharArray();

        // The first keyword added gives the empty root its character. Later words reuse or extend
        // from it.
        if( trie.character == 0 )
        {
            // convert char to lowercase for comparison
            trie.character = (char)( characters[0] | 32 );
        }

        TrieNode parent = null;
        TrieNode node = trie;
        boolean child = true;

        for( int i = 0; i < characters.length; i++ )
        {
            char c = (char)( characters[i] | 32 );
            // Walk the sibling chain of the current level until the character is found or the
            // chain ends.
            while( node != null && node.character != c )
            {
                parent = node;
                node = node.next;
                child = true;
            }
            if( node == null )
            {
                node = new TrieNode();
                node.character = c;

                // When the flag child is true, the new node hangs off parent.next as a sibling.
                // Otherwise it becomes parent.child, one level down.
                if( child )
                    parent.next = node;
                else
                    parent.child = node;
                child = false;
                parent = node;
                // Every later character of this word then also misses and is appended as a further
                // child of the new node.
                node = null; // because we just added the node as child, we have to fall back
            }
            else
            {
                parent = node;
                node = node.child;
                child = false;
            }
        }

        //Mark end of leaf
        parent.tokenId = token;
    }

    /** Called if the reader was on a new line. You must call this and count the lines. */
    protected final void newLine( int currPos )
    {
        // The caller must call this for every '\n' it passes, or the row and column of all later
        // tokens are off.
        lineNumber++;
        // The character after the line break is column 0. For "a\nb", newLine(1) sets lineStart to
        // 2, so 'b' gets column 0.
        lineStart = currPos + 1;
    }

    /**
     * Column of the token on that line.
     *
     * @param currPos the column of the position
     * @return column on the current line
     */
    protected int columnOf( int currPos )
    {
        return currPos - lineStart;
    }

    /**
     * Add a token to the token List. The type 0 will be resolved from the first character of the token.
     *
     * @param currContext the type of the token
     * @param start the position where the the token start
     * @param currPos the current position at source
     */
    protected final void addToken( int currContext, int start, int currPos )
    {
        // Type 0 means: resolve from the first character. A digit or '.' gives 261, anything else
        // gives 301.
        if( currContext == 0 )
        {
            char ch = source.charAt( start );
            if( ch >= '0' && ch <= '9' || ch == '.' )
            {
                currContext = 261;
            }
            else
            {
                currContext = 301;
            }
        }
        int length = currPos - start;
        int column = columnOf( start );
        // The column can be negative when newLine was called inside this token, as in a multi-line
        // string. It is clamped to 0.
        tokens.add( new ParseContext2( currContext, start, length, source, lineNumber, column < 0 ? 0 : column ) );
    }

    /**
     * Find the correct literal type (Number, Identifier...).
     *
     * @param currContext the type of the token, 0 to resolve it from the first character
     * @param start the position where the the token start
     * @param currPos the current position
     */
    protected final void addLiteralToken( int currContext, int start, int currPos )
    {
        if( currContext == 0 )
        {
            char ch = source.charAt( start );
            if( ch >= '0' && ch <= '9' || ch == '.' )
            {
                currContext = 261;
            }
            else
            {
                currContext = 301;
            }
        }
        int length = currPos - start;
        int column = columnOf( start );
        tokens.add( new ParseContext2( currContext, start, length, source, lineNumber, column < 0 ? 0 : column ) );
    }

    protected final void addEndToken()
    {
        ParseContext2 token;
        if( tokens.size() > 0 )
        {
            ParseContext2 start = tokens.get( tokens.size() - 1 );
            // The end token has length 0 and sits directly after the last token. If the last token
            // starts at 5 with length 3, it gets start 8 on the same row.
            token = new ParseContext2( 1000, start.getStart() + start.getLength(), 0, source, start.getRow(), start.getColumn() + start.getLength() );
        }
        else
        {
            token = new ParseContext2( 1000, 0, 0, source, 0, 0 );
        }
        tokens.add( token );
    }

    /**
     * Add a token with text. This will used for String Constants and References.
     *
     * @param type type of the token
     * @param start start position of the token
     * @param currPos end of the token
     * @param value text of the token. In this case it is the value of the literal.
     */
    protected final void addTokenWithText( int type, int start, int currPos, String value )
    {
        tokens.add( new ParseContext2( type, start, currPos - start, source, lineNumber, columnOf( start ), value ) );
    }

    /**
     * read the string.
     *
     * @param source char array of the source
     * @param start position where to start reading.
     *
     * @return the new Position of the reader.
     * @throws ParseErrors if the next TokenValue is invalid
     */
    protected final int readString( char[] source, int start ) throws ParseErrors
    {
        // The opening character is the delimiter. Two delimiters in a row stand for one literal
        // delimiter, so "a""b" yields a"b.
        char ch = source[start];
        StringBuilder strVal = new StringBuilder();
        for( int i = start + 1; i < source.length; i++ )
        {
            char p = source[i];
            if( ch == p )
            {
                if( i + 1 < source.length && source[i + 1] == ch )
                {
                    i++;
                }
                else
                {
                    // The token spans both delimiters. The returned value is the index of the
                    // closing delimiter, not the position after it.
                    addTokenWithText( 263, start, i + 1, strVal.toString() );
                    return i;
                }
            }
            if( p == '\n' )
            {
                // Line breaks inside the string still count as lines so later tokens keep correct
                // rows.
                newLine( i );
            }
            strVal.append( p );
        }
        if( allowUnterminated )
        {
            addTokenWithText( 263, start, source.length, strVal.toString() );
            return source.length;
        }
        // A token is added and removed again only to compute its position for the error; it never
        // stays in the list.
        addToken( 1, start, source.length );
        ParseContext2 context = tokens.remove( tokens.size() - 1 );
        throw ParseErrors.fromErrorCode( ReportErrorCode.OpenString, false, context );
    }

    /**
     * read a reference.
     *
     * @param source char array of the source
     * @param start position where to start reading.
     *
     * @return the new Position of the reader.
     * @throws ParseErrors if the next TokenValue is invalid
     */
    protected final int readReference( char[] source, int start ) throws ParseErrors
    {
        for( int i = start + 1; i < source.length; i++ )
        {
            char p = source[i];
            switch( p )
            {
                case '\n':
                    newLine( start );
                    break;
                case '}':
                    // The value is the text between the braces, with surrounding whitespace
                    // trimmed.
                    String value = new String( source, start + 1, i - start - 1 ).trim();
                    addTokenWithText( 300, start, i + 1, value );
                    return i;
            }
        }
        if( allowUnterminated )
        {
            String value = new String( source, start + 1, source.length - start - 1 ).trim();
            addTokenWithText( 300, start, source.length, value );
            return source.length;
        }
        addToken( 1, start, source.length );
        ParseContext2 context = tokens.remove( tokens.size() - 1 );
        throw ParseErrors.fromErrorCode( ReportErrorCode.ReferenceOpen, false, context );
    }

    /**
     * Read the Datetime value.
     *
     * @param source char array of the source
     * @param start position where to start reading.
     *
     * @return the new Position of the reader.
     * @throws ParseErrors if the next TokenValue is invalid
     */
    protected final int readDatetime( char[] source, int start ) throws ParseErrors
    {
        for( int i = start + 1; i < source.length; i++ )
        {
            char p = source[i];
            switch( p )
            {
                case '#':
                    // The value between the two '#' characters is trimmed, and the returned value
                    // is the index of the closing '#'.
                    String value = new String( source, start + 1, i - start - 1 ).trim();
                    addTokenWithText( 264, start, i + 1, value );
                    return i;
            }
        }
        if( allowUnterminated )
        {
            String value = new String( source, start + 1, source.length - start - 1 ).trim();
            addTokenWithText( 264, start, source.length, value );
            return source.length;
        }
        addToken( 1, start, source.length );
        ParseContext2 context = tokens.remove( tokens.size() - 1 );
        throw ParseErrors.fromErrorCode( ReportErrorCode.DatetimeOpen, false, context );
    }

    /**
     * Read the comment to the end of the row
     *
     * @param source char array of the source
     * @param start position where to start reading.
     * @return the new Position of the reader.
     */
    protected final int readToLineEnd( char[] source, int start )
    {
        int i = start;
        for( ; i < source.length; i++ )
        {
            char p = source[i];
            switch( p )
            {
                // The comment ends before the line break. The break itself is not consumed, and
                // the returned value is the last comment character.
                case '\n':
                case '\r':
                    // Comment tokens of type 2000 are recorded only when unterminated input is
                    // allowed. Otherwise comments leave no token.
                    if( allowUnterminated ) addToken( 2000, start, i );
                    return i - 1;
            }
        }
        if( allowUnterminated ) addToken( 2000, start, i );
        return i;
    }

    /**
     * Read comment
     *
     * @param source char array of the source
     * @param start position where to start reading.
     * @return the new Position of the reader.
     * @throws ParseErrors if the comment is not closed
     */
    protected final int readBlockComment( char[] source, int start ) throws ParseErrors
    {
        boolean lastWasStar = false;
        for( int i = start; i < source.length; i++ )
        {
            char p = source[i];
            switch( p )
            {
                case '\n':
                    newLine( i );
                    break;
                case '/':
                    if( lastWasStar )
                    {
                        if( allowUnterminated ) addToken( 2000, start, i + 1 );
                        return i;
                    }
                    break;
            }
            // A '/' closes the comment only when the character directly before it was '*'.
            lastWasStar = p == '*';
        }
        if( allowUnterminated )
        {
            addToken( 2000, start, source.length );
            return source.length;
        }
        addToken( 0, start, source.length );
        ParseContext2 token = tokens.remove( tokens.size() - 1 );
        throw ParseErrors.fromErrorCode( ReportErrorCode.OpenComment, false, token );
    }

    /**
     * The error is returned, not thrown. It marks exactly the one character at position.
     */
    protected ParseErrors invalidChar( int position )
    {
        addToken( 1, position, position + 1 );
        ParseContext2 context = tokens.remove( tokens.size() - 1 );
        return ParseErrors.fromErrorCode( ReportErrorCode.InvalidChar, false, context );
    }

    /**
     * The tokens.
     *
     * @return a list of named ParseContext2.
     */
    public List<ParseContext2> getTokens()
    {
        return tokens;
    }

    protected void setSource( String source )
    {
        this.source = source;
    }
}
