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
 * This class is a wrapper for the Indexer class used for a search on the index.
 */
public class RepositorySearcher
{
    /**
     * The maxium amount of search results.
     */
    private static final int MAX_SEARCH_RESULTS = 20000;

    /**
     * The index that is used for a search.
     */
    private final Indexer index;

    /**
     * This is the default constructor of the class. To use the implementation
     * the index instance needs to be passed to the constructor.
     *
     * @param index the index to search on
     */
    public RepositorySearcher(Indexer index)
    {
        this.index = index;
    }

    /**
     * This call searches in the index for the passed search term. The result of
     * the search is a LinkedHashSet that contains the locations of the
     * documents matching the search. The search term uses the Lucene Query
     * Parser syntax; the specific fields of the documents use special
     * analyzers.
     *
     * @param pattern the search term
     *
     * @return the locations of the matching documents
     *
     * @throws Exception if the search term is not valid or the index can not
     *             be read
     */
    public LinkedHashSet<String> search(String pattern) throws Exception
    {
        // A LinkedHashSet keeps the hit order and drops duplicate locations.
        LinkedHashSet<String> results = new LinkedHashSet<String>(100);
        IndexReader reader = null;
        IndexSearcher searcher = null;

        try
        {
            // default search field is "text"
            PerFieldAnalyzerWrapper pfaw = new PerFieldAnalyzerWrapper(new TagAnalyzer());
            pfaw.addAnalyzer("path", new ContentAnalyzer());
            pfaw.addAnalyzer("location", new KeywordAnalyzer());
            pfaw.addAnalyzer("name", new KeywordAnalyzer2());
            pfaw.addAnalyzer("lastsaved", new KeywordAnalyzer());
            pfaw.addAnalyzer("created", new KeywordAnalyzer());
            pfaw.addAnalyzer("lastmodified", new KeywordAnalyzer());
            // tags are separated by comma
            pfaw.addAnalyzer("tags", new CommaSeparatedAnalyzer());

            QueryParser qp = new QueryParser("text", pfaw);
            // AND is the default operator, so each unqualified term must match.
            qp.setDefaultOperator(QueryParser.AND_OPERATOR);
            qp.setLowercaseExpandedTerms(false);
            // Leading wildcards are allowed so that patterns like "*name" work, at the cost of
            // scanning many terms.
            qp.setAllowLeadingWildcard(true);

            // no index available
            if (index == null)
            {
                return results;
            }

            // initialize the index if not done yet
            if (index.getDirectory() == null)
            {
                index.init();
            }

            // If init leaves no directory, the error is only logged; the indexExists call below
            // then decides what happens.
            if (index.getDirectory() == null && BaseUtils.isError())
            {
                BaseUtils.error("Error while executing a search at the current index. Directory is not initialized correctly.");
            }

            // the default max clause count of a BooleanQuery is too small
            // for searches in large indexes
            BooleanQuery.setMaxClauseCount(Integer.MAX_VALUE);

            if (!IndexReader.indexExists(index.getDirectory()))
            {
                return results;
            }

            reader = IndexReader.open(index.getDirectory());

            // use reopen to always get the newest index state if it was changed
            if (!reader.isCurrent())
            {
                IndexReader newReader = reader.reopen();
                // reopen may return the same reader; that reader is closed only if a new one
                // replaces it.
                if (newReader != reader)
                {
                    reader.close();
                }
                reader = newReader;
            }

            searcher = new IndexSearcher(reader);

            // Every quote is escaped so the parser reads it as a literal, but a quote right after
            // '(' or right before ')' is restored, so grouped phrases like ("a b") still parse as
            // phrases.
            String processedPattern = pattern.replace("\"", "\\\"").replace("(\\\"", "(\"").replace("\\\")", "\")");
            Query query = qp.parse(processedPattern);

            TopDocs hits = null;
            try
            {
                // At most 20000 hits are returned; any beyond that are dropped.
                hits = searcher.search(query, null, MAX_SEARCH_RESULTS);
            }
            catch (BooleanQuery.TooManyClauses e)
            {
                // retry without the text part of the query
                processedPattern = processedPattern.replaceFirst("\\(text.*?\\)\\)", "").trim();
                if (processedPattern.startsWith("AND "))
                {
                    processedPattern = processedPattern.substring("AND ".length());
                }
                if (processedPattern.startsWith("OR "))
                {
                    processedPattern = processedPattern.substring("OR ".length());
                }
                query = qp.parse(processedPattern);

                hits = searcher.search(query, null, MAX_SEARCH_RESULTS);
            }

            ScoreDoc[] scoreDocs = hits.scoreDocs;

            for (int i = 0; i < scoreDocs.length; i++)
            {
                int docId = scoreDocs[i].doc;

                Document doc = searcher.doc(docId);

                String loc = doc.get("location");
                results.add(loc);
            }
        }
        catch (Exception ex)
        {
            // The exception is rethrown unchanged; the finally block still closes the reader and
            // searcher.
            throw ex;
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (Exception e)
                {
                    // ignore
                }
            }
            if (searcher != null)
            {
                try
                {
                    searcher.close();
                }
                catch (Exception e)
                {
                    // ignore
                }
            }
        }
        return results;
    }
}
