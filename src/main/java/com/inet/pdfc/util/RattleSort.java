package com.inet.pdfc.util;

import com.inet.annotations.InternalApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

/**
 * Clusters elements by a numerical value.<br>
 * You get a list of elements and a function getting a numerical value from the elements.
 * The algorithm finds a set of clusters based on the gaps between the values.
 *
 * @param <T> the class of elements to sort/correlate
 */
@InternalApi
public class RattleSort<T> {


    /**
     * Node in a doubly linked chain of adjacent buckets in value order. The TreeSet orders buckets
     * by their gap to the previous bucket, so any change to a centroid must happen while the
     * affected buckets are out of the set.
     */
    private class Bucket implements Comparable {

        private List<T> elements = new ArrayList<>();

        private double centroid;

        private Bucket previous;

        private Bucket next;

        private int position;


        /**
         * Links itself behind previous; the initial centroid is the element's own value.
         */
        public Bucket( T element, Bucket previous ) {
            this.elements.add( element );
            this.previous = previous;
            if( previous != null ) {
                previous.next = this;
                position = previous.position + 1;
            }
            centroid = valueFunction.getValue( element );
        }


        @Override
        public String toString() {
            return "Bucket @" + centroid + ", dist=" + gapToPrevious() + ", elements=" + elements.size() + " = " + elements;
        }


        /**
         * Merges this bucket into its predecessor and unlinks it from the chain. Requires a
         * predecessor. The weighted centroid of 1 element at 2 and 3 elements at 4 is (2 + 12) / 4
         * = 3.5.
         */
        public void mergeIntoPrevious() {
            int elementsSum = elements.size() + previous.elements.size();
            previous.centroid = (centroid * elements.size() + previous.centroid * previous.elements.size()) / elementsSum;
            previous.elements.addAll( elements );
            previous.next = next;
            if( next != null ) {
                next.previous = previous;
            }
        }


        /**
         * The first bucket reports Double.MAX_VALUE, so it sorts last and is never picked for a
         * merge while other buckets remain.
         */
        public double gapToPrevious() {
            if( previous != null ) {
                return centroid - previous.centroid;
            }
            return Double.MAX_VALUE;
        }


        public Sample<T> toSample() {
            return new Sample<>( elements, valueFunction );
        }


        /**
         * Calculate the compare result against another bucket
         * @param b the other bucket
         * @return the sign of the gap difference, or of the centroid difference if the gaps are equal, or of the chain position difference if both are equal
         */
        public int compareGap( Bucket b ) {
            // signum keeps small differences from being truncated to 0 by the int cast; a gap
            // difference of 0.3 would otherwise compare as equal.
            double gap = gapToPrevious() - b.gapToPrevious();
            if( gap != 0 ) {
                return (int)Math.signum( gap );
            }
            if( centroid != b.centroid ) {
                return (int)Math.signum( centroid - b.centroid );
            }
            return Integer.compare( position, b.position );
        }


        @Override
        public int compareTo( Object obj ) {
            return compareGap( (Bucket)obj );
        }
    }

    /**
     * group for same values.
     */
    private static class ValueGroup<T> {

        private int count;

        /**
         * The first element of a run of equal values; it stands for all count elements of that
         * run.
         */
        private T value;

        public ValueGroup( T value, int count ) {
            this.value = value;
            this.count = count;
        }
    }

    /**
     * Uses signum for the same reason as compareGap.
     */
    private class ValueComparator implements Comparator<T> {


        @Override
        public int compare( T o1, T o2 ) {
            return (int)Math.signum( valueFunction.getValue( o1 ) - valueFunction.getValue( o2 ) );
        }
    }


    private Sample.ValueFunction<T> valueFunction;


    public RattleSort( Sample.ValueFunction<T> locator ) {
        this.valueFunction = locator;
    }

    /**
     * Execute Rattle sort on the list of elements. The merging of buckets is terminated if the
     * distance between buckets exceeds the given value.
     *
     * @param list the list of elements, sorted by value afterwards
     * @param maxDeviationPerBucket the max distance between buckets that are merged
     * @return a list of buckets, sorted by value.
     */
    public List<Sample<T>> sort( List<T> list, double maxDeviationPerBucket ) {
        // A maxCounter of 0 leaves the gap distance as the only limit.
        return clusterBuckets( list, maxDeviationPerBucket, 0 );
    }

    /**
     * Execute Rattle sort on the list of elements. The merging of buckets is terminated if the
     * number of buckets is reached.
     *
     * @param list the list of elements, sorted by value afterwards
     * @param bucketCount the number of buckets to create
     * @return a list of buckets, sorted by value.
     */
    public List<Sample<T>> sort( List<T> list, int bucketCount ) {
        // Double.MAX_VALUE disables the gap limit, so only the bucket count ends the merging.
        return clusterBuckets( list, Double.MAX_VALUE, bucketCount );
    }

    /**
     * Cluster the elements to 2 clusters. Like rattle sort, but to only 2 buckets and generating a big massive center
     * region
     *
     * @param list the elements.
     * @param removeBorders if true then it is tried to remove border regions from the cluster creation
     * @return the pair of two clusters. The first cluster contains the lower values. Null if no split is possible
     */
    public Pair<Sample<T>> cluster2( List<T> list, boolean removeBorders ) {
        if( list.size() < 2 ) {
            return null;
        }
        // Works on a sorted copy, so the caller's list keeps its order.
        List<T> workForGroups = new ArrayList<>( list );
        Collections.sort( workForGroups, ( o1, o2 ) -> Double.compare( valueFunction.getValue( o1 ), valueFunction.getValue( o2 ) ) );
        List<ValueGroup<T>> groups = buildValueGroups( workForGroups );
        // Fewer than two groups means all values are equal, so no split exists.
        if( groups.size() < 2 ) {
            // one big value group. Cannot really work here
            return null;
        }
        if( removeBorders ) {
            // The trim counts elements, not groups: with 50 elements only indices 5 to 45 are
            // kept. Trimmed elements appear in neither result sample. Trimming only happens with
            // ten or more groups.
            if( groups.size() >= 10 ) {
                // remove values below and above do lots of cases. Hard cut of 10% of elements
                groups = buildValueGroups( workForGroups.subList( Math.round( list.size() / 10 ), Math.round( list.size() * 9 / 10 ) + 1 ) );
            }
            if( groups.size() < 2 ) {
                // invalid range
                return null;
            }
        }
        double lowestScore = Double.MAX_VALUE;
        int lowestIndex = groups.size() / 2;
        // for each index we calculate the cost of that index. The cost is the distance to each side in the range.
        // so the algorithm will find a spot in a cluster
        for( int i = 1; i < groups.size(); i++ ) {
            // Index i splits before group i, so running i from 1 to size-1 leaves both sides
            // non-empty. With equal costs, the <= keeps the later index.
            double sumOfDist = splitCost( groups, i );
            if( sumOfDist <= lowestScore ) {
                lowestScore = sumOfDist;
                lowestIndex = i;
            }
        }
        // for the indexes near the minimum, extend on the preferred direction
        double refGap = gapBefore( groups, lowestIndex );
        double refGapNext = gapBefore( groups, lowestIndex + 1 );
        double refGapPrev = gapBefore( groups, lowestIndex - 1 );
        // If a neighbouring gap is wider than the gap at the chosen split, the split walks toward
        // the wider neighbour. It continues while each gap stays wider than the original refGap,
        // which is not updated.
        if( refGapNext > refGap || refGapPrev > refGap ) {
            int incr;
            if( refGapNext > refGapPrev ) {
                // larger gap to the next group. go up
                incr = 1;
            } else {
                // larger gap to the last group. go down
                incr = -1;
            }
            int i = lowestIndex + incr;
            double gap = gapBefore( groups, i );
            // gapBefore returns 0 at both ends, and sorted values give no negative gaps. The walk
            // therefore stops before index 0 and before groups.size(), and both samples stay
            // non-empty.
            while( gap > refGap ) {
                lowestIndex = i;
                i = lowestIndex + incr;

                gap = gapBefore( groups, i );
            }
        }

        return splitPair( groups, lowestIndex );
    }


    /**
     * Expects values sorted ascending. Each run of equal values becomes one group holding its
     * first element and the run length. The NaN start value and the null check force a new group
     * for the first element. A NaN value never equals itself, so each one gets its own group.
     */
    private List<ValueGroup<T>> buildValueGroups( List<T> list ) {
        // sorted values from low to high.
        List<ValueGroup<T>> valueGroups = new ArrayList<>();
        double lastValue = Double.NaN;
        ValueGroup<T> group = null;
        for( T o : list ) {
            double currentValue = valueFunction.getValue( o );
            if( currentValue != lastValue || group == null ) {
                group = new ValueGroup<>( o, 0 );
                valueGroups.add( group );
                lastValue = currentValue;
            }
            group.count++;
        }
        return valueGroups;
    }


    /**
     * Check the gap/distance between the value at the given index and the index before
     *
     * @param valueGroups the sorted list of distinct values with count.
     * @param index the index
     * @return the distance (gap), 0 if the index is out of range
     */
    private double gapBefore( List<ValueGroup<T>> valueGroups, int index ) {
        // Out-of-range indexes, including 0, report a gap of 0.
        if( index <= 0 || index >= valueGroups.size() ) {
            return 0;
        }
        return valueFunction.getValue( valueGroups.get( index ).value ) - valueFunction.getValue( valueGroups.get( index - 1 ).value );
    }


    /**
     * Groups before lowestIndex form the lower sample and the rest form the upper one.
     */
    private Pair<Sample<T>> splitPair( List<ValueGroup<T>> groups, int lowestIndex ) {
        Sample<T> sample1 = new Sample<>( expandGroups( groups.subList( 0, lowestIndex ) ), valueFunction );
        Sample<T> sample2 = new Sample<>( expandGroups( groups.subList( lowestIndex, groups.size() ) ), valueFunction );
        return new Pair<>( sample1, sample2 );
    }


    /**
     * Each group's first element is repeated count times, so the samples hold copies of that
     * element in place of the other equal-valued elements.
     */
    private List<T> expandGroups( List<ValueGroup<T>> groups ) {
        List<T> list = new ArrayList<>( groups.size() );
        for( ValueGroup<T> g : groups ) {
            for( int i = 0; i < g.count; i++ ) {
                list.add( g.value );
            }
        }
        return list;
    }


    /**
     * Calculate that cost of the split of the two groups that are then formed.
     *
     * @param groups the value groups
     * @param index the split index
     * @return the sum of the distances
     */
    private double splitCost( List<ValueGroup<T>> groups, int index ) {

        return groupCost( groups.subList( 0, index ) ) + groupCost( groups.subList( index, groups.size() ) );
    }


    /**
     * Calculate the cost of one of the two groups that has been created by the current split.<br>
     * The cost of the split is the sum of the distances from the elements to their avg in the whole group. So tight
     * groups gets lower cost
     *
     * @param subList the sublist
     * @return the score of the group
     */
    private double groupCost( List<ValueGroup<T>> subList ) {

        // Sum of absolute deviations from the count-weighted mean: values 1, 1 and 4 give mean 2
        // and cost 1 + 1 + 2 = 4.
        int count = subList.stream().mapToInt( e -> e.count ).sum();
        // first calculate the average value in the group. For each group calculate it.
        double avg = subList.stream().mapToDouble( e -> valueFunction.getValue( e.value ) * e.count ).sum() / count;
        return subList.stream().mapToDouble( e -> Math.abs( avg - valueFunction.getValue( e.value ) ) * e.count ).sum();
    }

    /**
     * Create the buckets from the elements.<br>
     * Bucketing is executed while
     * <ul>
     * <li>the smallest distance between buckets is not greater than the distance
     * <li>the number of buckets is greater than the max counter
     * </ul>
     *
     * @return the sorted list of clusters
     */
    private List<Sample<T>> clusterBuckets( List<T> list, double distance, int maxCounter ) {

        if( list.size() == 0 ) {
            return new ArrayList<>();
        }

        // Sorts the caller's list in place.
        Collections.sort( list, new ValueComparator() );

        // compareTo decides membership in the TreeSet, so ordering is by gap first and centroid
        // second.
        TreeSet<Bucket> buckets = new TreeSet<>();
        Bucket last = null;
        for( T e : list ) {
            Bucket b = new Bucket( e, last );
            buckets.add( b );
            last = b;
        }

        // merge the bucket with the smallest gap into its previous bucket until the limits are reached
        do {
            // smallest delta on first places
            Bucket b = buckets.pollFirst();
            if( b == null ) {
                break;
            }
            // Even the smallest gap exceeds the limit. b goes back into the set so it is part of
            // the result.
            if( b.gapToPrevious() > distance ) {
                // all done
                buckets.add( b );
                break;
            }
            Bucket previous = b.previous;
            // Only the first bucket has no predecessor, and it is polled only when no other bucket
            // is left in the set.
            if( previous == null ) {
                break;
            }
            // the neighbours change their sort position by the merge, so remove them from the set while merging
            buckets.remove( previous );
            Bucket next = b.next;
            if( next != null ) {
                buckets.remove( next );
            }
            // b is not added back, because after the merge it is no longer in the chain.
            b.mergeIntoPrevious();
            buckets.add( previous );
            if( next != null ) {
                buckets.add( next );
            }
        } while( buckets.size() > maxCounter );
        // The set is ordered by gap, so the samples are re-sorted by mean.
        List<Sample<T>> result = new ArrayList<>( buckets.size() );
        for( Bucket b : buckets ) {
            result.add( b.toSample() );
        }
        Collections.sort( result, Sample.SORT_BY_VALUE );
        return result;
    }
}
