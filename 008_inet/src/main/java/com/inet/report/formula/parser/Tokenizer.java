package com.inet.report.formula.parser;

import com.inet.report.formula.FormulaParserException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Helperclass to do the basic lexical analysis shared by tokenizers.
 *
 */
public abstract class Tokenizer
{
    /**
     * A node of the keyword search tree. Child continues the word with the next character, sibling
     * holds another character at the same position, and token is the keyword id where a word ends.
     */
    static class SearchNode
    {
        int token;

        char ch;

        SearchNode child;

        SearchNode sibling;
    }

    /**
     * After scanning the current line number is <code>lineNumber + 1</code>.
     */
    private int lineNumber = 0;

    private int lineStart = 0;

    private List tokens = new ArrayList();

    private String text;

    public static Tokenizer create( int syntax )
    {
        switch( syntax )
        {
            case 1001 :
                return new FormulaLexer();
            case 1002 :
                return new ScriptLexer();
        }
        throw new IllegalArgumentException( "Syntax:" + syntax );
    }

    /**
     * Recognize the given String as a potential keyword.
     * @param word String representation of the keyword
     * @param lexid Integer of the corresponding token id for this keyword
     */
    protected static void addKeyword( String word, int lexid, SearchNode root, Hashtable kmap )
    {
        kmap.put( new Integer( lexid ), word );

        char[] chars = word.toCharArray();
        if( root.ch == 0 )
        {
            // Keywords are stored lower-cased by OR-ing 0x20, which makes matching
            // case-insensitive for ASCII letters.
            root.ch = (char)( chars[0] | 0x20 );
        }

        SearchNode curnode = root;
        SearchNode parent = null;
        SearchNode termnode = null;
        char token_ch = 0;
        boolean rsibblg = true;
        for( int l = 0; l < chars.length; l++ )
        {
            token_ch = (char)( chars[l] | 0x20 );
            // Walks the siblings to find the current character and appends a new node when it is
            // missing. rsibblg tells whether the new node hangs off a sibling or a child link.
            while( curnode != null && curnode.ch != token_ch )
            {
                parent = curnode;
                curnode = curnode.sibling;
                rsibblg = true;
            }
            if( curnode == null )
            {
                termnode = new SearchNode();
                termnode.ch = token_ch;
                if( rsibblg )
                {
                    parent.sibling = termnode;
                }
                else
                {
                    parent.child = termnode;
                }
                rsibblg = false;
                parent = termnode;
                termnode = null;
                curnode = null;
            }
            else
            {
                parent = curnode;
                curnode = curnode.child;
                rsibblg = false;
            }
        }
        // The node of the last character carries the keyword id.
        parent.token = lexid;
    }

    /**
     * Loops through the raw text and creates a list of tokens.
     * @param rawText to tokenize
     * @return a list, not <code>null</code>
     * @throws FormulaParserException if any invalid token or unclosed string exists.
     */
    public abstract List tokenize( String rawText ) throws FormulaParserException;

    /**
     * @return the tokenName
     */
    public abstract String tokenName( int token );

    /**
     * Adds a new line for the lexer, must call before parsing next line.
     */
    protected final void advanceLine( int at )
    {
        lineNumber++;
        lineStart = at + 1;
    }
    
    /**
     * @return the column relative to the current line for the current scanning position.
     */
    protected int columnOf( int at )
    {
        return at - lineStart;
    }

    /**
     * Addes a token with the given type <code>type</code> which starts at <code>from</code>
     * and ends at <code>to</code> to the token list. If <code>type == 0</code> the token
     * type will be determined by the given information.
     * 
     * @param type The type of this token.
     * @param from the start position
     * @param to the end position
     */
    protected final void addCharToken( int type, int from, int to )
    {
        if( type == 0 )
        {
            char first = text.charAt( from );
            // A token of type 0 is classified by its first character: a digit or '.' gives number
            // type 261, anything else gives type 301.
            if( ( first >= '0' && first <= '9' ) || first == '.' )
            {
                type = 261;
            }
            else
            {
                type = 301;
            }
        }
        int length = to - from;
        int column = columnOf( from );
        // Negative columns are clamped to 0.
        tokens.add( new Token( type, from, length, text, lineNumber, column<0?0:column ) );
    }

    protected final void addTypedToken( int type, int from, int to )
    {
        if( type == 0 )
        {
            char first = text.charAt( from );
            if( ( first >= '0' && first <= '9' ) || first == '.' )
            {
                type = 261;
            }
            else
            {
                type = 301;
            }
        }
        int length = to - from;
        int column = columnOf( from );
        tokens.add( new Token( type, from, length, text, lineNumber, column<0?0:column ) );
    }

    protected final void addEndToken()
    {
        Token lastToken = null;
        if( tokens.size() > 0 )
        {
            lastToken = ( (Token)tokens.get( tokens.size() - 1 ) );
            // The end token has type 1000, length 0, and is placed just after the last token.
            // Empty input gets it at position 0.
            lastToken = new Token( 1000, lastToken.getOffset() + lastToken.getLength(), 0, text, lastToken.getLine(),
                                   lastToken.getColumn() + lastToken.getLength() );
        }
        else
        {
            lastToken = new Token( 1000, 0, 0, text, 0, 0 );
        }
        tokens.add( lastToken );
    }

    protected final void addStringToken( int type, int from, int to, String text )
    {
        tokens.add( new Token( type, from, to - from, this.text, lineNumber, columnOf( from ), text ) );
    }

    protected final int readString( char[] text, int offset ) throws FormulaParserException
    {
        char quote = text[offset];
        StringBuffer buf = new StringBuffer();
        for( int l = offset + 1; l < text.length; l++ )
        {
            char nc = text[l];
            // escape quote
            if( quote == nc )
            {
                // A doubled quote character stands for one quote inside the string. A single quote
                // ends the string.
                if( l + 1 < text.length && text[l + 1] == quote )
                {
                    // and skip
                    l++;
                }
                else
                {
                    addStringToken( 263, offset, l + 1, buf.toString() );
                    return l;
                }
            }
            // still in string
            if( nc == '\n' )
            {
                advanceLine( l );
            }
            buf.append( nc );
        }
        // An unclosed string, reference or datetime is recorded as an error token from its start
        // to the end of the text. That token is then taken off the list and used for the exception
        // position.
        addCharToken( 1, offset, text.length );
        throw FormulaParserException.create( "OpenString", false, (Token)tokens.remove( tokens.size() - 1 ),new Object[0] );
    }

    protected final int readReference( char[] text, int offset ) throws FormulaParserException
    {
        for( int l = offset + 1; l < text.length; l++ )
        {
            switch( text[l] )
            {
                case '\n' :
                    advanceLine( offset );
                    break;
                case '}' :
                    addStringToken( 300, offset, l + 1, new String( text, offset + 1, l - offset - 1 )
                        .trim() );
                    return l;
            }
        }
        addCharToken( 1, offset, text.length );
        throw FormulaParserException.create( "ReferenceOpen", false, (Token)tokens.remove( tokens.size() - 1 ),new Object[0] );
    }

    protected final int readDatetime( char[] text, int offset ) throws FormulaParserException
    {
        for( int l = offset + 1; l < text.length; l++ )
        {
            switch( text[l] )
            {
                case '#' :
                    addStringToken( 264, offset, l + 1,
                                    new String( text, offset + 1, l - offset - 1 ).trim() );
                    return l;
            }
        }
        addCharToken( 1, offset, text.length );
        throw FormulaParserException.create( "DatetimeOpen", false, (Token)tokens.remove( tokens.size() - 1 ),new Object[0] );
    }

    protected final int skipToLineEnd( char[] text, int offset )
    {
        int l = offset;
        for( ; l < text.length; l++ )
        {
            switch( text[l] )
            {
                case '\r' :
                case '\n' :
                    // Returns the index before the line break, so the caller's next step lands on
                    // the break.
                    return l - 1;
            }
        }
        return l;
    }

    protected final int readComment( char[] text, int offset ) throws FormulaParserException
    {
        int tokenpos = offset;
        boolean prev_star = false;
        int l = offset;
        for( ; l < text.length; l++ )
        {
            char nc = text[l];
            switch( nc )
            {
                case '\n' :
                    advanceLine( l );
                    break;
                case '/' :
                    if( prev_star )
                    {
                        return l;
                    }
                    break;
            }
            prev_star = nc == '*';
        }
        addCharToken( 0, tokenpos, text.length );
        throw FormulaParserException.create( "OpenComment", false, (Token)tokens.remove( tokens.size() - 1 ),new Object[0] );
    }

    /**
     * Annotates the token at offset as invalid and returns the correpsonding exception.
     * @param offset
     * @return new instance of {@link FormulaParserException}.
     */
    protected FormulaParserException invalidChar( int offset )
    {
        addCharToken( 1, offset, offset + 1 );
        return FormulaParserException.create( "InvalidChar", false, (Token)tokens.remove( tokens.size() - 1 ), new Object[0] );
    }
    
    /**
     * @return The tokens.
     */
    protected List getTokens()
    {
        return tokens;
    }

    protected void setText( String text )
    {
        this.text = text;
    }

}
