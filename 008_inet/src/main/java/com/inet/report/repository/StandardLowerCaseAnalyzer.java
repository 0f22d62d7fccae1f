package com.inet.report.repository;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardFilter;

/**
 * Analyzer that tokenizes paths, applies the standard filter and converts the tokens to lower case.
 */
public class StandardLowerCaseAnalyzer extends Analyzer {
    public TokenStream tokenStream( String fieldName, Reader reader )
    {
        // The order is tokenize, then apply the standard filter, then lower case, so path tokens
        // match in any case.
        TokenStream result = new PathTokenizer( reader );
        result = new StandardFilter( result );
        result = new LowerCaseFilter( result );
        return result;
    }
}
