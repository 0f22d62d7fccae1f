package com.inet.report.repository;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardFilter;

/**
 * Analyzer that tokenizes with a {@link PathTokenizer}, applies the StandardFilter and converts to lower case
 * 
 */
public class StandardLowerCaseAnalyzer extends Analyzer
{

    /**
     * {@inheritDoc}
     */
    @Override
    public TokenStream tokenStream( String fieldName, Reader reader )
    {
        // The tokens are passed through the StandardFilter and then lowercased, so the index holds
        // only lowercase terms.
        PathTokenizer tokenizer = new PathTokenizer( reader );
        StandardFilter filter = new StandardFilter( tokenizer );
        return new LowerCaseFilter( filter );
    }

}
