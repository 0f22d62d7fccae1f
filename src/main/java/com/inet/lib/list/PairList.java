/*
 * Keeps a list of distinct (first, second) pairs in insertion order, addressed by position. Two
 * hash maps record, for each first value and each second value, the sorted positions where it
 * occurs. contains intersects those two position sets, and add uses contains to drop duplicates.
 * Nothing is ever removed, so positions stay valid and count always equals the number of stored
 * pairs.
 */
package com.inet.lib.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class PairList<E, F> {
    public static class Pair<E, F> {
        private E first;
        private F second;

        private Pair( E v1, F v2 ) {
            first = v1;
            second = v2;
        }

        public E getFirst() {
            return first;
        }
        public F getSecond() {
            return second;
        }
    }

    private Map<E, SortedSet<Integer>> indexByFirst = new HashMap<>();
    private Map<F, SortedSet<Integer>> indexBySecond = new HashMap<>();
    private List<Pair<E, F>> pairs = new ArrayList<>();

    /**
     * The position the next added pair will get.
     */
    private int count = 0;

    public void add( E v1, F v2 ) {
        if( contains( v1, v2 ) ) {
            return;
        }
        if( indexByFirst.containsKey( v1 ) ) {
            indexByFirst.get( v1 ).add( count );
        } else {
            SortedSet<Integer> l = new TreeSet<>();
            l.add( count );
            indexByFirst.put( v1, l );
        }

        if( indexBySecond.containsKey( v2 ) ) {
            indexBySecond.get( v2 ).add( count );
        }
        else {
            SortedSet<Integer> l = new TreeSet<>();
            l.add( count );
            indexBySecond.put( v2, l );
        }
        pairs.add( new Pair<>( v1, v2 ) );
        count++;
    }

    public boolean contains( E v1, F v2 ) {
        if( indexByFirst.containsKey( v1 ) && indexBySecond.containsKey( v2 ) ) {
            SortedSet<Integer> s1 = indexByFirst.get( v1 );
            SortedSet<Integer> s2 = indexBySecond.get( v2 );
            // Walks the positions of v1 and looks each one up in the set for v2. For example,
            // after add(a,x) and add(a,y), contains(a,y) finds position 1 in both sets.
            for( Integer n : s1 ) {
                if( s2.contains( n ) ) {
                    return true;
                }
            }
        }
        return false;
    }

    public int size() {
        return count;
    }

    public Pair<E, F> get( int index ) {
        // Delegates to the ArrayList, so an index outside 0 to size()-1 throws.
        return pairs.get( index );
    }
}
