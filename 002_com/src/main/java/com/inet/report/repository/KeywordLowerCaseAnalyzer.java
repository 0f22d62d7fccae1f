package com.inet.report.repository;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordTokenizer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;

/**
 * Analyzer that uses the KeywordTokenizer, converts to lower case and splits the terms with a {@link WordSplitFilter}
 *
 */
class KeywordLowerCaseAnalyzer extends Analyzer
{

    /**
     * {@inheritDoc}
     */
    @Override
    public TokenStream tokenStream( String fieldName, Reader reader )
    {
        // The whole input becomes one token, which is lowercased before splitting, so every split
        // term is lowercase too.
        KeywordTokenizer tokenizer = new KeywordTokenizer( reader );
        LowerCaseFilter filter = new LowerCaseFilter( tokenizer );
        WordSplitFilter splitFilter = new WordSplitFilter( filter );
        return splitFilter;
    }
}
