/*
 * Stores pairs in insertion order and skips any pair already present, so each (first, second)
 * combination is kept once. Two hash indexes map each first value and each second value to the
 * sorted positions where it occurs. contains intersects those two position sets, and get reads the
 * position list directly.
 */
package com.inet.lib.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class PairList<E, F> {

	public class Pair<E, F> {

		private E first;

		private F second;

		private Pair(E first, F second) {
			this.first = first;
			this.second = second;
		}

		public E getFirst() {
			return first;
		}

		public F getSecond() {
			return second;
		}

	}

	private Map<E, SortedSet<Integer>> firstIndex = new HashMap<E, SortedSet<Integer>>();

	private Map<F, SortedSet<Integer>> secondIndex = new HashMap<F, SortedSet<Integer>>();

	private List<Pair<E, F>> pairs = new ArrayList<Pair<E, F>>();

	/**
	 * Number of stored pairs, which is also the position the next added pair takes in both indexes
	 * and in pairs.
	 */
	private int count = 0;

	public void add(E first, F second) {
		if (contains(first, second)) {
			return;
		}
		if (firstIndex.containsKey(first)) {
			firstIndex.get(first).add(count);
		} else {
			SortedSet<Integer> s = new TreeSet<Integer>();
			s.add(count);
			firstIndex.put(first, s);
		}
		if (secondIndex.containsKey(second)) {
			secondIndex.get(second).add(count);
		} else {
			SortedSet<Integer> s = new TreeSet<Integer>();
			s.add(count);
			secondIndex.put(second, s);
		}
		pairs.add(new Pair<E, F>(first, second));
		count++;
	}

	public boolean contains(E first, F second) {
		if (!firstIndex.containsKey(first) || !secondIndex.containsKey(second)) {
			return false;
		}
		SortedSet<Integer> firstSet = firstIndex.get(first);
		SortedSet<Integer> secondSet = secondIndex.get(second);
		// A pair exists only when one position is in both sets: after add(a,x) at 0 and add(b,y)
		// at 1, contains(a,y) compares {0} with {1} and returns false.
		for (Integer i : firstSet) {
			if (secondSet.contains(i)) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return count;
	}

	public Pair<E, F> get(int index) {
		return pairs.get(index);
	}
}
