/*
 * Runs a query string against a Lucene index of repository items and returns the "location" value
 * of each hit, in score order, with no duplicates. Each field gets its own analyzer, so path, name
 * and date fields are matched in different ways. A reader is opened on the directory for each
 * call, refreshed if stale, and closed before returning; if no index exists yet, the result is an
 * empty set.
 */
package com.inet.report.repository;

import java.util.LinkedHashSet;

import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.store.Directory;

/**
 * Searches a Lucene index of repository items and returns the locations of the matching items. Wildcards are
 * supported in the query.
 */
public class RepositoryIndexSearcher {

    private Directory directory;

    /**
     * RepositoryIndexSearcher constructor comment.
     * 
     * @param d the directory of this index
     */
    public RepositoryIndexSearcher( Directory d ) {
        super();
        directory = d;
    }

    public LinkedHashSet search( String querystr ) throws Exception {
        // Caps the number of hits taken from the index; matches beyond 20000 are dropped.
        int maxResultCount = 20000;
        // LinkedHashSet keeps the score order of the hits and adds a location only once.
        LinkedHashSet list = new LinkedHashSet( 100 );
        IndexReader reader = null;
        IndexSearcher searcher = null;
        try {
            new PerFieldAnalyzerWrapper( new StandardAnalyzer() );

            // determine which analyzer handles each field of indexed document
            PerFieldAnalyzerWrapper analyzerWrapper = new PerFieldAnalyzerWrapper( new StandardAnalyzer() );
            // "path" is split into path tokens and lower-cased; "name" is one whole lower-cased
            // token, while "location" and the three date fields are one exact, case-sensitive
            // token. Fields without an analyzer of their own, including the default "text", use
            // StandardAnalyzer.
            analyzerWrapper.addAnalyzer( "path",
                    new StandardLowerCaseAnalyzer() ); // standard analyzer and lowercase
            analyzerWrapper.addAnalyzer( "location",
                    new KeywordAnalyzer() ); // no analyzer and case-sensitive
            analyzerWrapper.addAnalyzer( "name",
                    new KeywordLowerCaseAnalyzer() ); // no analyzer and case-insensitive
            analyzerWrapper.addAnalyzer( "lastsaved",
                    new KeywordAnalyzer() ); // no analyzer and case-sensitive
            analyzerWrapper.addAnalyzer( "created", new KeywordAnalyzer() ); // no analyzer and case-sensitive
            analyzerWrapper.addAnalyzer( "lastmodified",
                    new KeywordAnalyzer() ); // no analyzer and case-sensitive

            // construct query parser
            QueryParser parser = new QueryParser( "text", analyzerWrapper );
            // Terms written without an operator must all match, e.g. "sales 2010" finds only items
            // that contain both words.
            parser.setDefaultOperator( QueryParser.AND_OPERATOR );
            // Wildcard and prefix terms are left in their case, so the case written in the query
            // must match the indexed token.
            parser.setLowercaseExpandedTerms( false );
            // Allows queries such as "*report" that begin with a wildcard.
            parser.setAllowLeadingWildcard( true );

            if( IndexReader.indexExists( directory ) ) {
                reader = IndexReader.open( directory );
                // A stale reader is reopened; the old one is closed only when reopen returned a
                // new instance, so a reader that is still in use is not closed.
                if( !reader.isCurrent() ) {
                    IndexReader br = reader.reopen();
                    if( br != reader ) {
                        reader.close();
                    }
                    reader = br;
                }
                searcher = new IndexSearcher( reader );
                Query query = parser.parse( querystr );
                // No filter is used, and at most maxResultCount hits are returned, best score
                // first.
                ScoreDoc[] hits = searcher.search( query, null, maxResultCount ).scoreDocs;
                for( int i = 0; i < hits.length; i++ ) {
                    Document doc = searcher.doc( hits[i].doc );
                    String n = doc.get( "location" );
                    list.add( n );
                }
            }
        } catch( Exception e ) {
            throw e;
        } finally {
            if( reader != null ) {
                try {
                    reader.close();
                } catch( Exception e ) {
                    // ignore
                }
            }
            if( searcher != null ) {
                try {
                    searcher.close();
                } catch( Exception e ) {
                    // ignore
                }
            }
        }
        return list;
    }
}
