package com.inet.report.repository;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordTokenizer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;

/**
 * an analyzer that returns down as one Token one lowercase keyword
 * 
 */
public class LowercaseKeywordAnalyzer extends Analyzer
{
    /**
     * {@inheritDoc}
     */
    @Override
    public TokenStream tokenStream( String fieldName, Reader reader )
    {
        KeywordTokenizer keyWordTkzr = new KeywordTokenizer( reader );
        // The whole input stays a single token and is only lowercased, so "My Report" is indexed
        // and searched as "my report".
        return new LowerCaseFilter( keyWordTkzr );
    }
}
