package com.inet.search.command;

import javax.annotation.Nonnull;

/**
 * Splits a search phrase into tokens for the {@link TextSearchCommandBuilder}. The token types are
 * <li>{@link #END} the end of the phrase was reached
 * <li>{@link #TAG} a text that was followed by a colon, for example "free text due date" in "free text due date:today".
 * The tag name is at its end, free text may stand in front of it.
 * <li>{@link #TEXT} a text up to the next tag, quote or the end
 * <li>{@link #PHRASE} a text in double or single quotes, without the quotes
 */
class SearchPhraseTokenizer
{

    /** no more tokens */
    static final int END = 0;

    /** text followed by a colon */
    static final int TAG = 1;

    /** plain text */
    static final int TEXT = 2;

    /** quoted text */
    static final int PHRASE = 3;

    private final String phrase;

    private int pos;

    private String value;

    /**
     * Create a tokenizer.
     *
     * @param phrase the search phrase
     */
    SearchPhraseTokenizer( @Nonnull String phrase )
    {
        this.phrase = phrase;
    }

    /**
     * Read the next token. Leading white space is skipped, so a text token is never blank. A quote starts a phrase only
     * at the beginning of a token, so a quote inside a word like "o'neil" is part of the word. A missing closing quote
     * ends the phrase at the end of the search phrase.
     *
     * @return the type of the token: {@link #END}, {@link #TAG}, {@link #TEXT} or {@link #PHRASE}
     */
    int nextToken()
    {
        int length = phrase.length();
token:
        while( true )
        {
            while( pos < length && Character.isWhitespace( phrase.charAt( pos ) ) )
            {
                pos++;
            }
            if( pos >= length )
            {
                value = null;
                return END;
            }
            char chr = phrase.charAt( pos );
            if( chr == '"' || chr == '\'' )
            {
                int end = phrase.indexOf( chr, pos + 1 );
                if( end < 0 )
                {
                    end = length;
                }
                value = phrase.substring( pos + 1, end );
                pos = Math.min( end + 1, length );
                return PHRASE;
            }
            int start = pos;
            while( pos < length )
            {
                chr = phrase.charAt( pos );
                if( chr == ':' )
                {
                    value = phrase.substring( start, pos ).trim();
                    pos++;
                    if( value.isEmpty() )
                    {
                        // a colon without a name in front of it is skipped
                        continue token;
                    }
                    return TAG;
                }
                if( (chr == '"' || chr == '\'') && Character.isWhitespace( phrase.charAt( pos - 1 ) ) )
                {
                    // a quote after a white space starts a new phrase token
                    value = phrase.substring( start, pos ).trim();
                    return TEXT;
                }
                pos++;
            }
            value = phrase.substring( start ).trim();
            return TEXT;
        }
    }

    /**
     * Get the value of the last token read by {@link #nextToken()}.
     *
     * @return the value, null after the end
     */
    String getValue()
    {
        return value;
    }
}
