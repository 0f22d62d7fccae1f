package com.inet.report.repository;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordTokenizer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;

/**
 * Analyzer that expects the string to be a single token, converted to lower case.
 */
public class KeywordAnalyzer2 extends Analyzer
{

    /**
     * The method that returns the TokenStream.
     * 
     * @see org.apache.lucene.analysis.Analyzer#tokenStream (java.lang.String, java.io.Reader)
     */
    @Override
    public TokenStream tokenStream( String fieldName, Reader reader )
    {
        // The whole input becomes one lower-cased token, so lookups must match the complete value,
        // ignoring only case.
        TokenStream result = new KeywordTokenizer( reader );

        result = new LowerCaseFilter( result );

        return result;
    }
}
