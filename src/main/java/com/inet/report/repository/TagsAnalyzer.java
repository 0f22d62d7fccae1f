package com.inet.report.repository;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardFilter;

/**
 * {@link Analyzer} used for indexing and searching file tags.
 * 
 */
public class TagsAnalyzer extends Analyzer
{

    /**
     * Creates a {@link CommaTokenizer} followed by a {@link StandardFilter} and a
     * {@link LowerCaseFilter}
     * 
     */
    @Override
    public TokenStream tokenStream( String field, Reader reader )
    {
        // Tags are split only at commas, so "sales report" stays one tag, and the lowercase filter
        // makes matching case-insensitive.
        TokenStream tokenStream = new CommaTokenizer( reader );
        tokenStream = new StandardFilter( tokenStream );
        tokenStream = new LowerCaseFilter( tokenStream );
        return tokenStream;
    }
}
