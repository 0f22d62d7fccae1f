/*
 * Runs a Lucene query string against the directory of a RepositoryIndexer and collects the
 * "location" field of each hit. The indexer is initialized on demand when it has no directory yet.
 * No indexer, or no index in the directory, yields an empty set. Quotes are escaped before parsing
 * with per-field analyzers, and a search that exceeds the clause limit is retried once without its
 * first text clause. The reader and searcher opened per call are closed before returning.
 */
package com.inet.report.repository;

import com.inet.report.BaseUtils;

import java.util.LinkedHashSet;

import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;

/**
 * Searches the given index and returns a collection of the file names that match the query.
 */
public class RepositorySearcher
{
    /**
     * May be null; search then returns an empty set without opening anything in Lucene.
     */
    private final RepositoryIndexer index;


    /**
     * Creates a new instance that searches  in the give index
     * @param index the index where the search
     */
    public RepositorySearcher( RepositoryIndexer index )
    {
        this.index = index;
    }

    /**
     * Searches the index with the given query.
     * @param searchTerm the query
     * @return the locations of the matching documents
     * @throws Exception if the search fails
     */
    public LinkedHashSet<String> search( String searchTerm ) throws Exception
    {
        // Insertion order keeps the score order of the hits, and a location found in several
        // documents appears only once.
        LinkedHashSet<String> result = new LinkedHashSet<String>( 100 );

        IndexReader indexReader = null;
        IndexSearcher indexSearcher = null;
        Query q = null;

        try
        {
            // Fields not listed here, including the default "text" field, are analyzed with
            // KeywordLowerCaseAnalyzer.
            PerFieldAnalyzerWrapper anlayzer = new PerFieldAnalyzerWrapper( new KeywordLowerCaseAnalyzer() );
            anlayzer.addAnalyzer( "path", new StandardLowerCaseAnalyzer() );
            anlayzer.addAnalyzer( "location", new KeywordAnalyzer() );
            anlayzer.addAnalyzer( "name", new LowercaseKeywordAnalyzer() );
            anlayzer.addAnalyzer( "lastsaved", new KeywordAnalyzer() );
            anlayzer.addAnalyzer( "created", new KeywordAnalyzer() );
            anlayzer.addAnalyzer( "lastmodified", new KeywordAnalyzer() );
            anlayzer.addAnalyzer( "tags", new TagsAnalyzer() );

            QueryParser queryParser = new QueryParser( "text", anlayzer );
            // Unqualified terms are ANDed, so "foo bar" matches only documents that contain both
            // terms.
            queryParser.setDefaultOperator( QueryParser.AND_OPERATOR );
            // Wildcard and prefix terms are passed on without being lowercased by the parser.
            queryParser.setLowercaseExpandedTerms( false );
            queryParser.setAllowLeadingWildcard( true );

            if( index == null )
            {
                //no search possible
                return result;
            }

            // The index is initialized lazily on the first search; if the directory is still null
            // afterwards, the problem is only logged and the search goes on.
            if( index.getDirectory() == null )
            {
                index.init();
            }

            if( index.getDirectory() == null && BaseUtils.isError() )
            {
                BaseUtils.error( "Error while executing a search at the current index. Directory is not initialized correctly." );
            }

            //increase the maxClauseCount in BooleanQueries
            BooleanQuery.setMaxClauseCount( Integer.MAX_VALUE );

            // With no index in the directory nothing is searched and the empty set is returned.
            if( IndexReader.indexExists( index.getDirectory() ) )
            {
                indexReader = IndexReader.open( index.getDirectory() );
                // When the index changed since opening, reopen yields a different reader; only
                // then is the old one closed and replaced.
                if( !indexReader.isCurrent() )
                {
                    IndexReader newReader = indexReader.reopen();
                    if( newReader != indexReader )
                    {
                        indexReader.close();
                        indexReader = newReader;
                    }
                }

                indexSearcher = new IndexSearcher( indexReader );

                /*
                 * escape quotation marks so that they are not interpreted by the QueryParser,
                 * except directly after an opening or before a closing parenthesis
                 */
                searchTerm = searchTerm.replace( "\"", "\\\"" );
                // Example: ("a b") first becomes (\"a b\") and these two lines turn it back into
                // ("a b"), so the parser still sees a phrase, while name:"x" stays name:\"x\".
                searchTerm = searchTerm.replace( "(\\\"", "(\"" );
                searchTerm = searchTerm.replace( "\\\")", "\")" );

                q = queryParser.parse( searchTerm );

                TopDocs topdocs = null;
                // At most 20000 top-scoring documents are returned, so larger result sets are cut
                // off.
                final int maxNumberHits = 20000;
                try
                {
                    topdocs = indexSearcher.search( q, null, maxNumberHits );
                }
                catch( BooleanQuery.TooManyClauses e )
                {
                    /*
                     * retry without the first clause on the text field
                     */
                    searchTerm = searchTerm.replaceFirst( "\\(text.*?\\)\\)", "" ).trim();
                    // Example: "(text:(a* b*)) AND tags:x" loses its first text clause and becomes
                    // "AND tags:x", then the leading operator is stripped to give "tags:x"; a
                    // second TooManyClauses on the retry is not caught.
                    if( searchTerm.startsWith( "AND " ) )
                    {
                        searchTerm = searchTerm.substring( "AND ".length() );
                    }
                    if( searchTerm.startsWith( "OR " ) )
                    {
                        searchTerm = searchTerm.substring( "OR ".length() );
                    }
                    topdocs = indexSearcher.search( queryParser.parse( searchTerm ), null, maxNumberHits );
                }

                ScoreDoc[] hits = topdocs.scoreDocs;
                for( int i = 0; i < hits.length; i++ )
                {
                    // Each hit's stored "location" field is the value collected.
                    Document doc = indexSearcher.doc( hits[i].doc );
                    String location = doc.get( "location" );

                    result.add( location );
                }
            }
        }
        catch( Exception e )
        {
            // Exceptions are rethrown unchanged; the finally block still closes the reader and the
            // searcher.
            throw e;
        }
        finally
        {
            // Close failures are swallowed so they cannot replace the result or an earlier
            // exception.
            if( indexReader != null )
            {
                try
                {
                    indexReader.close();
                }
                catch( Exception e )
                {
                    /*ignore*/
                }
            }
            if( indexSearcher != null )
            {
                try
                {
                    indexSearcher.close();
                }
                catch( Exception e )
                {
                    /*ignore*/
                }
            }
        }
        return result;
    }
}
