package com.inet.report.formula.parser;

import com.inet.report.i18n.ErrorCode;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Base class for lexical analysis.
 *
 */
public abstract class Lexer
{
    /**
     * get the correct Lexer implementation
     *
     * @param syntax the syntax
     * @return the correct Lexer implementation
     */
    public static Lexer getLexer( int syntax )
    {
        return getLexer(syntax, false);
    }

    /**
     * get the correct Lexer implementation
     *
     * @param syntax the syntax
     * @param commentTokens if true, comment tokens are added to the token list
     * @return the correct Lexer implementation
     */
    public static Lexer getLexer( int syntax, boolean commentTokens )
    {
        // Only 1001 (CrystalLexer) and 1002 (BasicLexer) are supported; any other value throws
        // IllegalArgumentException.
        switch( syntax ) {
        case 1001 :
            return new CrystalLexer( commentTokens );
        case 1002 :
            return new BasicLexer( commentTokens );
        default :
            throw new IllegalArgumentException( "Syntax:" + syntax );
        }
    }

    private final boolean commentTokens;

    /**
     * @param commentTokens if the CommentTokens should be added to the token
     *                      list.
     */
    public Lexer(boolean commentTokens) {
        this.commentTokens = commentTokens;
    }

    /**
     * internal Tokenlist
     */
    private List<Token> tokens = new ArrayList<Token>();

    /**
     * row of current characters (0-based)
     */
    private int rowCount = 0;

    /**
     * Index of current row offset (0-based)
     */
    private int colOffset = 0;

    /**
     * The formula string
     */
    private String formulaString;

    public abstract String getTokenName( int key );

    /**
     * Search structure for keywords in given syntax
     */
    static class SearchNode {
        /**
         * index of the keyword
         */
        int value;

        /**
         * The letter that this node consumes
         */
        char letter;

        /**
         * next internal node in the tree with the compared character
         */
        SearchNode nextLetter;

        /**
         * 1st node in the tree that is not compared with this char
         */
        SearchNode nextEntry;
    }

    /**
     * add a new keyword to the search tree
     *
     * @param keyWord the word to be added
     * @param value the index for the Keyword
     * @param root the root node of the search tree
     * @param keywordStrings the table of index and Strings to be used for display or debugging
     */
    protected static void addKeyWord(String keyWord, int value,
                                    SearchNode root, Hashtable<Integer, String> keywordStrings)
    {
        keywordStrings.put(new Integer(value), keyWord);
        char[] keyarr = keyWord.toCharArray();
        // An empty root, with letter 0, takes the first letter of the first keyword added.
        if( root.letter == 0 ) {
            // OR-ing with 0x20 lower-cases ASCII letters, so keyword matching ignores case; for
            // example 'A' (0x41) becomes 'a' (0x61).
            root.letter = (char)( keyarr[0] | 0x20 );
        }
        SearchNode last = null;
        SearchNode cur = root;
        boolean nextCompare = true;
        for( int i = 0; i < keyarr.length; i++ ) {
            char chr = (char)(keyarr[i] | 0x20);
            // This walks the sibling chain (nextEntry) for a node with the same letter,
            // remembering the previous node; any step sideways marks the link to set as nextEntry.
            for(; cur != null   // search for node with the same char.
                    && cur.letter != chr; last = cur, cur = cur.nextEntry, nextCompare = true )
                ;
            if( cur == null ) { // not found, so we create a node
                cur = new SearchNode();
                cur.letter = chr;
                // A new node is linked as a sibling after a sideways search, otherwise as the
                // first child (nextLetter) of the previous matched letter.
                if( nextCompare )
                    last.nextEntry = cur;
                else
                    last.nextLetter = cur;
                nextCompare = false;
                last = cur;
                // After creating a node there are no children yet, so the rest of the word is
                // appended as a straight chain of new nodes.
                cur = null;
            } else {
                last = cur;
                cur = cur.nextLetter;
                nextCompare = false;
            }
        }
        // The value is stored on the node of the word's last letter; adding the same word again
        // overwrites the value.
        last.value = value;
    }

    /**
     * main method for token group, defined by subclasses
     *
     * @param string formula string to analyse
     * @return the token list
     * @throws FormulaParserException if a invalid token was found
     */
    public abstract List<Token> getTokens( String string ) throws FormulaParserException;

    /**
     * helper method to create tokens.
     *
     * @param tokenIndex index of token
     * @param start the position before token
     * @param pos the position after token
     */
    protected final void addToken(int tokenIndex, int start, int pos) {
        // Type 0 means untyped: a leading digit or '.' makes it a number (261), anything else an
        // identifier (301).
        if (tokenIndex == 0) {
            // untyped token: a number if it starts with a digit or '.', otherwise an identifier
            char firstChar = formulaString.charAt(start);
            if ((firstChar >= '0' && firstChar <= '9') || firstChar == '.') {
                tokenIndex = 261;
            } else {
                tokenIndex = 301;
            }
        }
        int length = pos - start;
        // The column is relative to the start of the current row; a negative value, which can
        // happen after a newline inside a multi-line token, is clamped to 0.
        int column = getColumn(start);
        tokens.add(new Token(tokenIndex, start, length, formulaString, rowCount, column < 0 ? 0 : column));
    }

    /**
     * helper method to create last tokens.
     *
     * @param tokenIndex index of token
     * @param start the position before token
     * @param pos the position after token
     */
    protected final void addLastToken(int tokenIndex, int start, int pos) {
        if (tokenIndex == 0) {
            char firstChar = formulaString.charAt(start);
            if ((firstChar >= '0' && firstChar <= '9') || firstChar == '.') {
                tokenIndex = 261;
            } else {
                tokenIndex = 301;
            }
        }
        int length = pos - start;
        int column = getColumn(start);
        tokens.add(new Token(tokenIndex, start, length, formulaString, rowCount, column < 0 ? 0 : column));

    }

    /**
     * End of file token
     */
    protected final void addEOFtoken() {
        Token skip = null;
        Token eof;
        if (tokens.size() > 0) {
            Token last = tokens.get(tokens.size() - 1);
            // EOF (1000) is a zero-length token placed right after the last token, on that token's
            // row; with no tokens it sits at 0,0.
            eof = new Token(1000, last.getIndex() + last.getLength(), 0, formulaString,
                   last.getRow(), last.getRowCol() + last.getLength());
        } else {
            eof = new Token(1000, 0, 0, formulaString, 0, 0);
        }
        tokens.add(eof);
    }

    /**
     * helper method to create tokens with translated content.
     *
     * @param tokenIndex index of token
     * @param start the position before token
     * @param pos the position after token
     * @param subStr translated content of token
     */
    protected final void addToken(int tokenIndex, int start, int pos, String subStr) {
        tokens.add(new Token(tokenIndex, start, pos - start, formulaString, rowCount, getColumn(start), subStr));
    }

    /**
     * add a 1 char quote token
     *
     * @param source character array of formula string
     * @param start the starting position
     * @return the position after quote
     * @throws FormulaParserException if formula has errors
     */
    protected final int addQuoteToken( char[] source, int start ) throws FormulaParserException {
        char quoteChar = source[start];
        StringBuilder sb = new StringBuilder();
        // A doubled quote character inside the string counts as one literal quote; for example
        // 'it''s' gives the content it's.
        for( int k = start + 1; k < source.length; k++ ) {
            char subChar = source[k];
            if( quoteChar == subChar ) {
                if(k+1 < source.length && source[k+1] == quoteChar ) {
                    k++;
                } else {
                    // The returned index is the closing quote, not the position after it; the
                    // caller is expected to step past it.
                    addToken(263, start, k + 1, sb.toString());
                    return k;
                }
            }
            if( subChar == '\n' ) {
                incRow( k );
            }
            sb.append( subChar );
        }
        // In comment-token mode an open string is accepted up to the end of the input instead of
        // raising an error.
        if(commentTokens){
            addToken(263, start, source.length, sb.toString());
            return source.length;
        }else{
            // The token is only added and removed again to build a positioned Token for the error;
            // the token list does not keep it.
            addToken(1, start, source.length);
            Token failed = tokens.remove( tokens.size()-1 );
            throw FormulaParserException.create( ErrorCode.OpenString, false, failed );
        }
    }

    /**
     * add a reference token (can have several lines)
     *
     * @param source character array of formula string
     * @param start the starting position
     * @return the position after quote
     * @throws FormulaParserException if formula has errors
     */
    protected final int addReferenceToken( char[] source, int start ) throws FormulaParserException {
        for( int k = start + 1; k < source.length; k++ ) {
            switch( source[k] ) {
            case '\n':
                // Unlike addQuoteToken, the column offset is based on start, not on the newline
                // index, so columns of later tokens count from the reference's start.
                incRow( start );
                break;
            case '}':
                // The content between the braces is trimmed; for example "{ Table.Field }" gives
                // "Table.Field".
                String ref = new String( source, start + 1, k - start-1 ).trim();
                addToken(300, start, k+1, ref);
                return k;
            }
        }
        if(commentTokens){
            // In this unclosed case the text after the brace up to the end is trimmed and used.
            String ref = new String( source, start + 1, source.length - start - 1 ).trim();
            addToken(300, start, source.length, ref);
            return source.length;
        }else{
            addToken(1, start, source.length);
            Token failed = tokens.remove( tokens.size()-1 );
            throw FormulaParserException.create(ErrorCode.ReferenceOpen, false, failed);
        }
    }

    /**
     * add a date time literal token
     *
     * @param source character array of formula string
     * @param start the starting position
     * @return the position after quote
     * @throws FormulaParserException if formula has errors
     */
    protected final int addDateTimeLiteralToken( char[] source, int start ) throws FormulaParserException {
        for( int k = start + 1; k < source.length; k++ ) {
            switch( source[k] ) {
            case '#':
                String ref = new String( source, start + 1, k - start-1 ).trim();
                // The content between the two '#' signs is trimmed and stored as a date-time
                // literal (264); the returned index is the closing '#'.
                addToken(264, start, k+1, ref);
                return k;
            }
        }
        if(commentTokens){
            String ref = new String( source, start + 1, source.length - start - 1 ).trim();
            addToken(264, start, source.length, ref);
            return source.length;
        }else{
            addToken(1, start, source.length);
            Token failed = tokens.remove( tokens.size()-1 );
            throw FormulaParserException.create(ErrorCode.DatetimeOpen, false, failed);
        }
    }

    /**
     * ignore a comment till end of line
     * (end of line is not included in comment)
     *
     * @param source character array of formula string
     * @param start the starting position
     * @return the position after comment
     */
    protected final int skipLineComment( char[] source, int start ) {
        int commentStart = start;
        for( ; start < source.length; start++ ) {
            switch( source[start] ) {
            case '\r':
                //"maybe" linebreak
            case '\n':
                if(commentTokens){
                    addToken(2000, commentStart, start);
                }
                // It returns the index before the line break so that the caller's loop increment
                // reaches the break itself and counts the row.
                return start - 1;
            }
        }
        if(commentTokens){
            // At end of input start equals source.length, so the comment token ends at the input
            // length.
            addToken(2000, commentStart, start);
        }
        return start;
    }

    /**
     * ignore a block comment till '* /'
     * With error check for end of file
     *
     * @param source character array of formula string
     * @param start the starting position
     * @return the position of the closing '/' of the comment
     * @throws FormulaParserException if block comment is not closed
     */
    protected final int skipBlockComment( char[] source, int start ) throws FormulaParserException {
        boolean prevStar = false;
        int commentStart = start;
        for( ; start < source.length; start++ ) {
            final char ch = source[start];
            switch( ch ) {
            case '/':
                if( prevStar ) {
                    if(commentTokens){
                        addToken(2000, commentStart, start + 1);
                    }
                    return start;
                }break;
            case '\n':
                incRow( start );
                break;
            }
            prevStar = ch == '*';
        }
        if(commentTokens){
            addToken(2000, commentStart, source.length);
            return source.length;
        }else{
            addToken(0, commentStart, source.length);
            Token failed = tokens.remove( tokens.size()-1 );
            throw FormulaParserException.create(ErrorCode.OpenComment, false, failed);
        }
    }

    /**
     * create a invalid char FormulaException
     *
     * @param pos the position of the invalid char
     * @return the FormulaParserException
     */
    protected FormulaParserException createInvalidChar( int pos ) {
        // Like the open-literal errors, a one-character token is built only to carry the position
        // and is taken off the list again.
        addToken(1, pos, pos+1);
        Token failed = tokens.remove( tokens.size()-1 );
        return FormulaParserException.create( ErrorCode.InvalidChar, false, failed);
    }

    /**
     * increment the line position
     *
     * @param newColOffset offset of next line
     */
    protected final void incRow( int newColOffset )
    {
        rowCount++;
        // The column offset points just past the newline, so getColumn gives 0 for the first
        // character of the new line.
        colOffset = newColOffset + 1;
    }

    protected int getColumn( int pos )
    {
        return pos - colOffset;
    }

    public List<Token> getTokenList()
    {
        return tokens;
    }

    protected void setFormulaString( String formula )
    {
        this.formulaString = formula;
    }
}
