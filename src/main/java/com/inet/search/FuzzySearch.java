package com.inet.search;

import com.inet.annotations.InternalApi;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.tokenizers.TextSearchTokenizerWithoutNormalize;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Implements Fuzzy-search algorithm to get most relevant ranked results, using {@link IndexSearchEngine} for term
 * searches.
 *
 * @param <ID> the type of the id
 */
@InternalApi
public class FuzzySearch<ID>
{
    /**
     * Tags searched for each token; every tag that matches adds its own candidate.
     */
    private IndexSearchEngine<ID> engine;

    private String[] tags;

    public FuzzySearch( IndexSearchEngine<ID> engine, String... tags )
    {
        this.engine = engine;
        this.tags = tags;
    }

    /**
     * @param phrase to be searched
     * @return an ordered list of the items, beginning with matches with highest score.
     */
    @Nonnull
    public List<ID> search( @Nonnull String phrase )
    {
        return scoreResults( buildCandidates( phrase ) )
                                                        .stream()
                                                        .map( id -> id.id )
                                                        .collect( Collectors.toList() );
    }

    /**
     * Gets the words from a phrase and executes a search-command on the engine: if the result of that command isn't
     * empty, the result is added as a {@link ScoredToken}. Words consisting of less than two character are ignored.
     * The search-command will be executed as equals-term for words of two to four characters, otherwise as
     * starts-with-term.
     *
     * @param phrase the text
     * @return the {@link ScoredToken ScoredTokens}, ordered ascending by number of results.
     */
    @Nonnull
    private ArrayList<ScoredToken> buildCandidates( @Nonnull String phrase )
    {
        ArrayList<ScoredToken> tokenCandidates = new ArrayList<>();
        // Tokens with fewer than two characters are dropped by the switch below.
        Set<String> tokens = TextSearchTokenizerWithoutNormalize.DEFAULT.tokens( phrase, 1 );
        for( String token : tokens )
        {
            SearchCondition.SearchTermOperator op;
            // Short tokens must match exactly, because a prefix search on two to four characters
            // would match too broadly; longer tokens match as prefixes.
            switch( token.length() )
            {
                case 0:
                case 1:
                    continue;
                case 2:
                case 3:
                case 4:
                    op = SearchCondition.SearchTermOperator.Equals;
                    break;
                default:
                    op = SearchCondition.SearchTermOperator.StartsWith;
            }

            for( String tag : tags )
            {
                SearchCommand cond = new SearchCommand( tag, op, token );
                Set<ID> simpleSearch = engine.simpleSearch( cond );
                // Tokens without hits are left out, which also keeps the later score division from
                // dividing by zero.
                if( simpleSearch.size() > 0 )
                {
                    tokenCandidates.add( new ScoredToken( token, simpleSearch.size(), cond ) );
                }
            }
        }
        // Natural order sorts ascending by match count, so the rarest and most specific tokens are
        // scored first. This matters when the loop in scoreResults stops early.
        tokenCandidates.sort( null );
        return tokenCandidates;
    }

    /**
     * Sums the scores of all tokens per id and returns the ids sorted by score, highest first.
     */
    ArrayList<ScoredId<ID>> scoreResults( ArrayList<ScoredToken> tokenCandidates )
    {
        Map<ID, ScoredId<ID>> resultScores = new HashMap<>();
        for( int i = 0; i < tokenCandidates.size(); i++ )
        {
            ScoredToken token = tokenCandidates.get( i );
            // The search runs again here instead of reusing the count, so the set size may differ
            // from matchCount if the index changed in the meantime.
            Set<ID> scoringWords = engine.simpleSearch( token.command );
            // Score is length divided by the square of the hit count, so rare tokens dominate.
            // Example: a 6-character token with 3 hits gives 6/3/3 ≈ 0.67; with 30 hits it gives
            // about 0.0067.
            float score = (float)token.token.length() / scoringWords.size() / scoringWords.size();
            for( ID id : scoringWords )
            {
                ScoredId<ID> temp = resultScores.get( id );
                if( temp == null )
                {
                    temp = new ScoredId<>( id );
                    resultScores.put( id, temp );
                }
                temp.addScore( score );
            }
            //here is where we have to decide where to draw the line.
            if( i > 10 && resultScores.size() > 1000 )
            {
                break;
            }
        }
        //now sort by score to get the elements with highest score first
        ArrayList<ScoredId<ID>> scoredMasks = new ArrayList<>( resultScores.values() );
        // Reverse natural order puts the highest score first. Ids with equal scores end up in no
        // defined order.
        scoredMasks.sort( Comparator.reverseOrder() );
        return scoredMasks;
    }

    /**
     * Get {@link SearchCommand} as command and store it with number of results an the term itself: Simple, short data
     * elements to calculate and return in the end the result-items with their scores.
     */
    private static class ScoredToken implements Comparable
    {
        private final String token;

        private final int matchCount;

        private final SearchCommand command;

        ScoredToken( String t, int m, SearchCommand cmd )
        {
            token = t;
            matchCount = m;
            command = cmd;
        }

        public int compareCount( @Nonnull ScoredToken that )
        {
            return Integer.compare( matchCount, that.matchCount );
        }

        @Override
        public int compareTo( @Nonnull Object that )
        {
            return compareCount( (ScoredToken)that );
        }
    }

    /**
     * Hold the total score of each result-item, for sorting and determining the end result.
     * 
     * @param <ID> the type of the id
     */
    private static class ScoredId<ID> implements Comparable
    {
        private float score;

        private ID id;

        ScoredId( ID id )
        {
            this.id = id;
        }

        void addScore( float points )
        {
            score += points;
        }

        public int compareScore( @Nonnull ScoredId<ID> that )
        {
            return Float.compare( score, that.score );
        }

        @Override
        public int compareTo( @Nonnull Object that )
        {
            return compareScore( (ScoredId<ID>)that );
        }
    }
}
