/*
 * Lucene token filter that breaks each incoming token at whitespace and at any character that is
 * neither a letter nor a digit. It queues the pieces and, for words that were split, the whole
 * word, then hands them out one per call to next. pendingTerms is the queue that next and
 * splitIntoTerms share, and next refills it from the wrapped stream only when it is empty.
 */
package com.inet.report.repository;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;

/**
 * This class will split all {@link Token} into Terms for better search.<br>
 * All {@link Token} will be split if they contain Non-Alphanumeric Characters.
 * 
 * 
 */
public class WordSplitFilter extends TokenFilter
{

    /**
     * Queue of terms still to emit: next removes from index 0 and splitIntoTerms appends to the
     * end.
     */
    private ArrayList<String> pendingTerms = new ArrayList<String>();

    private boolean indexWholeTerms = false;

    /**
     * @param in the token stream to filter
     */
    protected WordSplitFilter( TokenStream in )
    {
        super( in );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Token next( Token reusableToken ) throws IOException
    {
        // Loops because a token may yield no terms, such as one made only of punctuation; if the
        // input ends with the queue still empty, null is returned and the stream ends.
        while( pendingTerms.size() == 0 )
        {
            Token token = input.next( reusableToken );
            if( token == null )
            {
                break;
            }
            splitIntoTerms( token.term() );
        }
        if( pendingTerms.size() > 0 )
        {
            // The reusable token's text is overwritten with the next queued term.
            reusableToken.setTermBuffer( pendingTerms.remove( 0 ) );
            return reusableToken;
        }
        return null;
    }

    private void splitIntoTerms( String token )
    {
        if( token != null )
        {
            ArrayList<String> concatTerms = new ArrayList<String>();
            String terms[] = token.split( "[\\s\u0160]" );
            for( String term : terms )
            {
                // split if the term contains non-alphanumeric characters
                String subTerms[] = term.split( "[^\\p{L}\\p{N}]" );
                for( String subTerm : subTerms )
                {
                    if( subTerm.length() != 0 )
                    {
                        pendingTerms.add( subTerm );
                        // Example: "foo-bar" queues foo, foo, bar, bar and finally foo-bar, while
                        // "foo" with no separators is queued once and not added again as a whole
                        // term.
                        if( subTerm.length() != term.length() )
                        {
                            pendingTerms.add( subTerm );
                            // concatTerms keeps each whole term once per token, even when it
                            // splits into several parts.
                            if( !indexWholeTerms && !concatTerms.contains( term ) )
                            {
                                concatTerms.add( term );
                            }
                        }
                    }
                }
            }
            if( !indexWholeTerms )
            {
                pendingTerms.addAll( concatTerms );
            }
        }
    }
}
