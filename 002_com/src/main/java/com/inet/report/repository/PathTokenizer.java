/*
 * Splits text read from a Reader into Lucene tokens at each '/' or '\' character, so each path
 * segment becomes a separate token.
 */
package com.inet.report.repository;

import java.io.Reader;

import org.apache.lucene.analysis.CharTokenizer;

/**
 * Tokenizing on the path separators / and \
 * 
 */
public class PathTokenizer extends CharTokenizer
{

    public PathTokenizer( Reader reader )
    {
        super( reader );
    }

    protected boolean isTokenChar( char c )
    {
        if( '/' == c || '\\' == c )
        {
            return false;
        }
        return true;
    }

}
