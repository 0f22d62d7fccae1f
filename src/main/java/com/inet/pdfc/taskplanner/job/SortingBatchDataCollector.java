/*
 * Pairs two lists of storage entries by sorting both with the same order and matching them by
 * position, padding the shorter list with null. The constructor accepts only chronological,
 * alphabetical and alphanumeric modes. EntryComparator puts null entries last and newest entries
 * first in chronological mode. Alphabetical mode uses plain String order, and alphanumeric mode
 * splits names into digit and non-digit runs and compares digit runs as numbers.
 */
package com.inet.pdfc.taskplanner.job;

import com.inet.pdfc.util.Pair;
import com.inet.persistence.StorageEntry;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Matches the files by sorting them by different criteria. This sorting can ignore a specific subset of files.
 */
public class SortingBatchDataCollector extends FileMatcher
{
    private FileMatchMode sortingType;

    /**
     * Creates a new object of this class.
     *
     * @param type               the sorting type
     * @param ignoreSameFileName true if two files with the same file name should be ignored or false if not
     */
    public SortingBatchDataCollector( FileMatchMode type, boolean ignoreSameFileName )
    {
        super( ignoreSameFileName );

        sortingType = type;

        // Invalid modes fail at construction, before any list is sorted.
        switch( sortingType )
        {
            case chronological:
            case alphabetical:
            case alphanumeric:
                break;
            default:
                throw new IllegalArgumentException( "The SortingBatchDataCollector cannot process a sorting of type " + sortingType );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Pair<StorageEntry>> pairEntries( List<? extends StorageEntry> entries1, List<? extends StorageEntry> entries2 )
    {
        // Both lists are sorted in place, so the caller's lists are reordered and must be
        // modifiable.
        Collections.sort( entries1, new EntryComparator( sortingType ) );
        Collections.sort( entries2, new EntryComparator( sortingType ) );

        List<Pair<StorageEntry>> entries = new ArrayList<>();
        // For 3 and 1 entries this yields (a1, b1), (a2, null), (a3, null); two empty lists yield
        // an empty result.
        for( int i = 0; i < Math.max( entries1.size(), entries2.size() ); i++ )
        {
            StorageEntry file1 = i < entries1.size() ? entries1.get( i ) : null;
            StorageEntry file2 = i < entries2.size() ? entries2.get( i ) : null;
            entries.add( new Pair<>( file1, file2 ) );
        }

        return entries;
    }

    /**
     * Compares storage entries according to the given sorting type.
     */
    private static class EntryComparator implements Comparator<StorageEntry>
    {
        /**
         * Zero-width split at every digit/non-digit boundary, so "file10.pdf" becomes "file",
         * "10", ".pdf".
         */
        private static final Pattern SPLIT_PATTERN = Pattern.compile( "(?<=\\d)(?=\\D)|(?<=\\D)(?=\\d)" );

        private FileMatchMode sortingType;

        /**
         * Creates an object of this class.
         *
         * @param sortingType the sorting type
         */
        public EntryComparator( FileMatchMode sortingType )
        {
            this.sortingType = sortingType;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int compare( StorageEntry entry1, StorageEntry entry2 )
        {
            if( entry1 == null || entry2 == null )
            {
                // Null entries sort after all others; two nulls are equal.
                return entry1 == null ? (entry2 == null ? 0 : 1) : -1;
            }

            switch( sortingType )
            {
                case chronological:
                    // Comparing entry2 with entry1 puts the newest entry first; signum keeps the
                    // sign of the long difference, which a plain int cast could flip.
                    return (int)Math.signum( entry2.lastModified() - entry1.lastModified() );
                case alphabetical:
                    return entry1.getName().compareTo( entry2.getName() );
                case alphanumeric:
                    String[] elements1 = SPLIT_PATTERN.split( entry1.getName() );
                    String[] elements2 = SPLIT_PATTERN.split( entry2.getName() );

                    int maxLength = Math.min( elements1.length, elements2.length );
                    for( int i = 0; i < maxLength; i++ )
                    {
                        // A run's first character tells whether it is a digit run, since the split
                        // never mixes digits and non-digits in one element.
                        char ch1 = elements1[i].charAt( 0 );
                        char ch2 = elements2[i].charAt( 0 );

                        int compare = 0;
                        if( ch1 >= '0' && ch1 <= '9' && ch2 >= '0' && ch2 <= '9' )
                        {
                            // BigInteger compares digit runs of any length without overflow, so
                            // "file2" sorts before "file10" where plain String order would not.
                            compare = new BigInteger( elements1[i] ).compareTo( new BigInteger( elements2[i] ) );
                        }

                        if( compare == 0 )
                        {
                            // Breaks ties between runs of equal numeric value, so "007" sorts
                            // before "7", and compares non-digit runs as plain text.
                            compare = elements1[i].compareTo( elements2[i] );
                        }

                        if( compare != 0 )
                        {
                            return compare;
                        }
                    }
                    // With all shared runs equal, the name with fewer runs comes first, so "a"
                    // sorts before "a1".
                    return elements1.length - elements2.length;
                default:
                    throw new IllegalArgumentException( "The SortingBatchDataCollector cannot process a sorting of type " + sortingType );
            }
        }
    }
}
