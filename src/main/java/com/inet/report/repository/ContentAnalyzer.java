package com.inet.report.repository;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardFilter;

/**
 * Analyzer for indexing resources with full text search. This class defines the processing of the content of a resource document, i.e. how its content is tokenized.
 */
public class ContentAnalyzer extends Analyzer
{

    /**
     * The method that returns the TokenStream.
     * 
     * @see org.apache.lucene.analysis.Analyzer#tokenStream (java.lang.String, java.io.Reader)
     */
    @Override
    public TokenStream tokenStream( String fieldName, Reader reader )
    {
        // Tokens are split only at slashes and backslashes, so path segments keep spaces and dots;
        // StandardFilter and lower-casing apply to each segment.
        TokenStream result = new PathTokenizer( reader );

        result = new StandardFilter( result );

        result = new LowerCaseFilter( result );

        return result;
    }
}
