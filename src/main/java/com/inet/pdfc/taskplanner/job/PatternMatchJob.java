/*
 * Pairs documents from two lists by name. Both lists are copied and sorted by path. Each left name
 * must fully match namePattern; its captured groups are put into the replacement to build a
 * pattern for right names. A single matching right entry is paired directly, and among several the
 * one with the smallest positional character distance wins. A paired right entry is removed so it
 * cannot be used again. The result lists matched pairs first, then left entries with a null
 * partner, then leftover right entries with a null left side.
 */
package com.inet.pdfc.taskplanner.job;

import com.inet.pdfc.util.Pair;
import com.inet.persistence.StorageEntry;

import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * Compare all files from document 1 with those from document 2 that match a naming pattern.
 */
public class PatternMatchJob extends FileMatcher
{

    /**
     * Replacements of this kind are allowed in the replacement pattern: $1 for group one.
     */
    private static final Pattern GROUP_REF_PATTERN = Pattern.compile( "\\$(\\d+)" );

    /**
     * Gives a fixed order for the entries, so ties and the order of the result do not depend on
     * the order of the input lists.
     */
    private static final Comparator<StorageEntry> PATH_ORDER = new PathComparator();

    /**
     * With the default pattern "(.*)" and replacement "$1", the whole left name is quoted, so a
     * right name must equal it exactly, e.g. "report.pdf" pairs only with "report.pdf".
     */
    private String namePattern = "(.*)";

    private String replacement = "$1";

    /**
     * Create a new instance.
     * 
     * @param recursive true, if all files from all sub-folders should be collected
     */
    public PatternMatchJob( boolean recursive )
    {
        super( recursive );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    protected List<Pair<StorageEntry>> pairEntries( @Nonnull List<? extends StorageEntry> leftDocuments,
                                                    @Nonnull List<? extends StorageEntry> rightDocuments )
    {
        // Sorting and removing matched entries work on these copies, so the caller's lists stay
        // untouched.
        List<StorageEntry> left = new ArrayList<>( leftDocuments );
        List<StorageEntry> right = new ArrayList<>( rightDocuments );

        Collections.sort( left, PATH_ORDER );
        Collections.sort( right, PATH_ORDER );

        Pattern leftPattern = Pattern.compile( namePattern );

        List<Pair<StorageEntry>> result = new ArrayList<>();

        List<StorageEntry> resolvedLeft = new ArrayList<>();

        for( StorageEntry entry : left )
        {
            String name = entry.getName();
            Matcher matcher = leftPattern.matcher( name );
            // matches() needs the whole name to fit the pattern, not just a part of it.
            if( !matcher.matches() )
            {
                // failure from left pattern
                resolvedLeft.add( entry );
                continue;
            }

            // replacement?
            String rightPatternString = expandReplacement( matcher, replacement );
            Pattern rightPattern = Pattern.compile( rightPatternString );

            // check match
            List<StorageEntry> possibleMatches = new ArrayList<>();
            for( StorageEntry candidate : right )
            {
                if( rightPattern.matcher( candidate.getName() ).matches() )
                {
                    possibleMatches.add( candidate );
                }
            }

            if( possibleMatches.size() == 0 )
            {
                resolvedLeft.add( entry );
                continue;
            }
            if( possibleMatches.size() == 1 )
            {
                StorageEntry found = possibleMatches.get( 0 );
                result.add( new Pair<>( entry, found ) );
                // Each right entry can be paired at most once. A later left entry that would also
                // have matched it gets another candidate or none.
                right.remove( found );
                continue;
            }
            // take the closest
            int smallestEditDistance = Integer.MAX_VALUE;
            StorageEntry closest = null;
            for( StorageEntry candidate : possibleMatches )
            {
                // Because the check below uses strict less-than, on a tie the earlier candidate in
                // path order is kept.
                int editDistance = editDistance( name, candidate.getName() );
                if( editDistance < smallestEditDistance )
                {
                    smallestEditDistance = editDistance;
                    closest = candidate;
                }
            }

            result.add( new Pair<>( entry, closest ) );
            right.remove( closest );
        }

        // append the remaining entries from both sides
        resolvedLeft.forEach( e -> result.add( new Pair<>( e, null ) ) );
        // By now right holds only the entries that were never paired.
        right.forEach( e -> result.add( new Pair<>( null, e ) ) );

        return result;
    }

    /**
     * Calculates the weak adaption of the edit distance.
     * 
     * @param left first string
     * @param right second string
     * @return edit distance
     */
    private int editDistance( @Nonnull String left,
                              @Nonnull String right )
    {
        // Counts the difference in length plus the positions that differ within the shorter
        // length, e.g. "abc" vs "abxd" gives 1 + 1 = 2. Inserted characters are not aligned, so
        // "xabc" vs "abc" gives 1 + 3 = 4.
        int dist = Math.abs( left.length() - right.length() );
        int minLen = Math.min( left.length(), right.length() );
        for( int i = 0; i < minLen; i++ )
        {
            char c1 = left.charAt( i );
            char c2 = right.charAt( i );
            if( c1 != c2 )
            {
                dist++;
            }
        }
        return dist;
    }

    /**
     * Expand all $ patterns.
     * 
     * @param matcher from the original expression
     * @param expression group replacement, like $1
     * @return the new expression with no $
     */
    @Nonnull
    private String expandReplacement( @Nonnull Matcher matcher,
                                      @Nonnull String expression )
    {
        if( matcher.groupCount() <= 0 )
        {
            // When the name pattern has no groups, the expression is used as literal text,
            // including any "$" in it.
            return Pattern.quote( expression );
        }

        if( expression.equals( "$1" ) )
        {
            // The common "$1" case needs no scanning. The captured text is quoted, so characters
            // such as "." are matched literally.
            return Pattern.quote( matcher.group( 1 ) );
        }

        Matcher replPatternMatcher = GROUP_REF_PATTERN.matcher( expression );
        StringBuffer sb = new StringBuffer();

        while( replPatternMatcher.find() )
        {
            int groupIdx = -1;
            try
            {
                // The digits can be too long for an int. Then parseInt throws and groupIdx stays
                // -1, so the reference text is kept as it is.
                groupIdx = Integer.parseInt( replPatternMatcher.group( 1 ) );
            }
            catch( Exception ex )
            {
                // skip
            }

            String replacement = replPatternMatcher.group();
            // Group 0 is the whole left name. Only indices within the left pattern's group count
            // are replaced.
            if( groupIdx >= 0 && groupIdx <= matcher.groupCount() )
            {
                replacement = matcher.group( groupIdx );
            }
            replacement = replacement.replace( ".", "\\." ).replace( "*", "\\*" ).replace( "?", "\\?" ).replace( "(", "\\(" );
            replacement = replacement.replace( "[", "\\[" ).replace( "]", "\\]" ).replace( ")", "\\)" ).replace( "{", "\\{" );
            replacement = replacement.replace( "}", "\\}" );

            // Copies the text between references unchanged into sb, followed by the replacement
            // for the current reference.
            replPatternMatcher.appendReplacement( sb, replacement );
        }
        replPatternMatcher.appendTail( sb );
        return sb.toString();
    }

    private static class PathComparator implements Comparator
    {

        private Collator collator;

        /**
         * Create a new instance
         */
        public PathComparator()
        {
            // At PRIMARY strength, paths that differ only in case or accents compare as equal,
            // e.g. "a.pdf" and "A.pdf".
            collator = RuleBasedCollator.getInstance();
            // In PrimaryStrength mode, sorting will be 1, a, b, c...
            // In tertiary mode, sorting will be a, A, æ, Æ
            collator.setStrength( Collator.PRIMARY );
        }

        public int compareByPath( StorageEntry o1, StorageEntry o2 )
        {
            String p1 = o1.getPath();
            String p2 = o2.getPath();

            int result = collator.compare( p1, p2 );
            if( result != 0 )
            {
                return result;
            }

            // Breaks collator ties with plain String order, so different paths that differ only in
            // case or accents still get a consistent order.
            return p1.compareTo( p2 );
        }

        @Override
        public int compare( Object a, Object b )
        {
            return compareByPath( (StorageEntry)a, (StorageEntry)b );
        }
    }
}
