package com.inet.report.repository;

import java.io.Reader;

import org.apache.lucene.analysis.CharTokenizer;

/**
 * Tokenizes strings at commas.
 * 
 */
public class CommaTokenizer extends CharTokenizer
{
    /**
     * Constructor for a given {@link Reader}.
     *
     * @param in the {@link Reader}
     */
    public CommaTokenizer( Reader in )
    {
        super( in );
    }

    /**
     * Only the comma separates tokens; spaces stay inside, so "a, b" gives "a" and " b".
     */
    @Override
    protected boolean isTokenChar( char c )
    {
        if( ',' == c )
        {
            return false;
        }
        return true;
    }

}
