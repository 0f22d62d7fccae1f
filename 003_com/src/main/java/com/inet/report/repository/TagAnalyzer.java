/*
 * Builds the tag-indexing chain: whole input as one token, lowercased, then split by
 * TagTokenFilter.
 */
package com.inet.report.repository;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordTokenizer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;

/**
 * Analyzer for indexing resources by tags.
 */
class TagAnalyzer extends Analyzer
{

    /**
     * @see org.apache.lucene.analysis.Analyzer#tokenStream(String, java.io.Reader)
     */
    @Override
    public TokenStream tokenStream( String fieldName, Reader reader )
    {
        // One token holds the entire input, spaces included.
        TokenStream result = new KeywordTokenizer( reader );
        result = new LowerCaseFilter( result );

        // Lowercasing first means every part TagTokenFilter emits, including unsplit pieces, is
        // already lowercase.
        return new TagTokenFilter( result );
    }
}
