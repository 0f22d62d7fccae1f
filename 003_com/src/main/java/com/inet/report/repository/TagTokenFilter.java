package com.inet.report.repository;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;

/**
 * Breaks resource tags into pieces resulting in one token per part.
 * 
 * Each tag is split at whitespace and then at every character that is neither a letter nor a digit. Unless the original
 * parts are kept out, a whitespace separated part that was split further is also returned as a whole.
 */
public class TagTokenFilter extends TokenFilter
{

    // Token list storing the current part of the token list.
    private ArrayList<String> toks = new ArrayList<String>();

    private boolean keepOriginal = false;

    /**
     * @param in
     *            The underlying input stream.
     */
    protected TagTokenFilter( TokenStream in )
    {
        super( in );
    }


    /**
     * Returns the next token and splits it into parts.
     * 
     * @param reusableToken
     *            the last token part.
     * @see org.apache.lucene.analysis.TokenFilter#next (org.apache.lucene.analysis.Token)
     */
    @Override
    public Token next( final Token reusableToken ) throws IOException
    {
        // New input is read only after all queued parts of the previous tag have been returned, so
        // one input token can yield several output tokens over successive calls.
        if( toks.size() == 0 )
        {
            Token nextToken = input.next( reusableToken );
            if( nextToken != null )
            {
                splitTerms( nextToken.term() );
            }
        }
        if( toks.size() > 0 )
        {
            reusableToken.setTermBuffer( toks.remove( 0 ) );
            return reusableToken;
        }
        return null;
    }
    
    /**
     * Scans the string containing the term(s) and splits them into smaller parts.
     * 
     * @param s
     *            the string to scan for terms.
     */
    private void splitTerms( String s )
    {
        if( s != null )
        {
            ArrayList<String> originals = new ArrayList<String>();
            // Splits on whitespace and also on the character U+0160.
            String[] splitParts = s.split( "[\\s\u0160]" );
            for( String splitPart : splitParts )
            {
                // Every part of a compound word is then split at non-letter, non-digit characters;
                // "a-b c" gives parts "a", "b" and "c".
                String[] parts = splitPart.split( "[^\\p{L}\\p{N}]" );
                for( String part : parts )
                {
                    if( part.length() != 0 )
                    {
                        toks.add( part );
                        if( part.length() != splitPart.length() )
                        {
                            // A part shorter than its whole word is added a second time, so "a-b"
                            // queues "a", "a", "b", "b" before the original.
                            toks.add( part );
                            if( !keepOriginal && !originals.contains( splitPart ) )
                            {
                                originals.add( splitPart );
                            }
                        }
                    }
                }
            }
            if( !keepOriginal )
            {
                // Originals go after all parts and each appears once; "a-b a-b" ends with a single
                // "a-b".
                toks.addAll( originals );
            }
        }
    }

    /**
     * @param b
     *            the keepOriginal to set
     */
    void setKeepOriginal( boolean b )
    {
        keepOriginal = b;
    }
}
