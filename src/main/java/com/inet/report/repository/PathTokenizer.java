package com.inet.report.repository;

import java.io.Reader;

import org.apache.lucene.analysis.CharTokenizer;

/**
 * The Tokenizer for paths. i.e. split the path where slashes are.
 */
public class PathTokenizer extends CharTokenizer
{

    /**
     * Constructor from the generic Reader class.
     * 
     * @param reader
     *            the file from which we want to filter the words.
     */
    public PathTokenizer( Reader reader )
    {
        super( reader );
    }

    /**
     * Method from CharTokenizer -> called to check if a character belongs to a token.
     */
    protected boolean isTokenChar( char c )
    {
        // Both separator styles end a token, so "reports\\sales/q1.rpt" yields "reports", "sales"
        // and "q1.rpt".
        if( '/' == c || '\\' == c )
        {
            return false;
        }
        return true;
    }
}
