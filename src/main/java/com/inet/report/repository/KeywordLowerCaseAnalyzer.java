/*
 * Lucene analyzer that keeps a whole field value as one token and lowercases it, so matching
 * ignores case but not spaces.
 */
package com.inet.report.repository;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordTokenizer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;

public class KeywordLowerCaseAnalyzer extends Analyzer {

    @Override
    public TokenStream tokenStream(String fieldName, Reader reader) {
        // Example: "Sales/Q1 Report" yields the single token "sales/q1 report", keeping its slash
        // and space.
        return new LowerCaseFilter( new KeywordTokenizer( reader ) );
    }

}
