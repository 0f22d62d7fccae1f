package com.inet.report.repository;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardFilter;

/**
 * This class defines a tag analyzer. It splits the text at commas with a
 * CommaTokenizer and applies a StandardFilter and a LowerCaseFilter.
 */
public class CommaSeparatedAnalyzer extends Analyzer
{
    /**
     * The default tokenstream implementation.
     *
     * @param fieldName field name string
     * @param reader the reader used
     * @return the first entry of the token stream
     */
    public TokenStream tokenStream(String fieldName, Reader reader)
    {
        // Tags are split at commas and then lowercased, so "Sales,EU" gives "sales" and "eu".
        return new LowerCaseFilter(new StandardFilter(new CommaTokenizer(reader)));
    }
}
