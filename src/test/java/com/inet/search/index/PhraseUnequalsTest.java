/*
 * Builds an index search engine over three in-memory entries with a single text tag, "name". It
 * runs one phrase twice, once with Equals and once with Unequals, and compares the ids found. The
 * helper method collects the ids of each search result.
 */
package com.inet.search.index;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.inet.search.SearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.command.PhraseSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.tokenizers.TextSearchTokenizer;

/**
 * A phrase with Unequals finds the entries with a value that do not contain the phrase (as the ad hoc users data
 * source filters with "not equal").
 */
public class PhraseUnequalsTest {

    @Test
    public void unequalsPhraseKeepsEntriesWithoutThePhrase() throws Exception {
        // A TreeMap makes the cache iterate the ids in key order: a, b, c.
        Map<String, Map<String, Object>> entries = new TreeMap<>();
        entries.put( "a", Map.of( "name", "John Smith" ) );
        entries.put( "b", Map.of( "name", "Jane Smith" ) );
        // Entry "c" holds both words of the phrase, but in reverse order.
        entries.put( "c", Map.of( "name", "Smith John" ) );
        IndexSearchEngine<String> engine = new IndexSearchEngine<>();
        engine.addTag( new SearchTag( "name", TextSearchTokenizer.DEFAULT, 50 ) );
        // The cache only answers lookups by id and walks the map's keys. The listener methods do
        // nothing because the data never changes during the test.
        engine.setData( new SearchDataCache<String>() {
            @Override
            public Map<String, Object> getCacheEntry( String id ) {
                return entries.get( id );
            }

            @Override
            public Iterator<String> iterator() {
                return entries.keySet().iterator();
            }

            @Override
            public void addChangeListener( SearchDataCacheChangeListener<String> listener ) {
            }

            @Override
            public void removeChangeListener( SearchDataCacheChangeListener<String> listener ) {
            }
        } );

        Set<String> tokens = Set.of( "john", "smith" );
        // Only "a" has both tokens adjacent and in the phrase's order; "c" has the tokens but not
        // the phrase.
        assertEquals( Set.of( "a" ), ids( engine, new PhraseSearchExpression( "name", SearchTermOperator.Equals, "John Smith", tokens ) ) );
        // "b" lacks "john" and "c" has the words reversed, so Unequals keeps both and drops only
        // "a".
        assertEquals( Set.of( "b", "c" ), ids( engine, new PhraseSearchExpression( "name", SearchTermOperator.Unequals, "John Smith", tokens ) ) );
    }

    private static Set<String> ids( IndexSearchEngine<String> engine, PhraseSearchExpression expression ) {
        // The set drops any id that appears in more than one result entry.
        Set<String> ids = new TreeSet<>();
        for( SearchResultEntry<String> entry : engine.search( new SearchCommand( expression ) ).getEntries() ) {
            ids.add( entry.getId() );
        }
        return ids;
    }
}
