/*
 * Keeps a hash table of FontMetricsBase objects held through soft references, so the collector may
 * reclaim them while callers can still reuse an equal instance. intern stores an object and
 * returns any referent it displaced. find and findWithValue look entries up by a text range
 * instead of by an object. rehash grows the array when intern needs room.
 */
package com.inet.report.layout;

import java.lang.ref.SoftReference;

public final class SoftInternTable {

	static final class Entry extends SoftReference {
		final int hash;

		Entry next;

		Entry(int hash, FontMetricsBase value, Entry next) {
			super(value);
			this.hash = hash;
			this.next = next;
		}

		FontMetricsBase getReferent() {
			return (FontMetricsBase) super.get();
		}
	}

	private Entry[] table = new Entry[15];

	private int count, threshold = 11;

	/**
	 * On a hash match whose referent is cleared or equal to o, a fresh entry holding o replaces
	 * that node and the old referent is returned, so null means a cleared slot or a new insert.
	 */
	public final synchronized FontMetricsBase intern(FontMetricsBase o) {

		Entry tab[] = table;
		int hash = o.hashCode();
		int idx = (hash & 0x7FFFFFFF) % tab.length;

		Entry e = tab[idx];
		Entry stale_entry = null;
		FontMetricsBase val = null;

		while (e != null) {

			if (e.hash == hash) {
				val = e.getReferent();
				if (val == null || val.equals(o)) {
					if (stale_entry == null) {
						tab[idx] = new Entry(hash, o, e.next);
					} else {
						stale_entry.next = new Entry(hash, o, e.next);
					}


					return val;
				}
			}
			stale_entry = e;
			e = e.next;
		}

		// With 15 buckets and threshold 11, the twelfth insert grows the table to 31 buckets with
		// threshold 23.
		if (count >= threshold) {
			rehash();
			tab = table;
			idx = (hash & 0x7FFFFFFF) % tab.length;
		}

		tab[idx] = new Entry(hash, o, tab[idx]);
		count++;

		return null;
	}
	
	/**
	 * Succeeds only when computeHash gives the value hashCode gave at intern time; matches
	 * confirms the candidate.
	 */
	public final synchronized FontMetricsBase find(String o,int offset,int length) {

		Entry tab[] = table;
		int hash = FontMetricsBase.computeHash(o, offset, length);

		int idx = (hash & 0x7FFFFFFF) % tab.length;

		Entry e = tab[idx];
		FontMetricsBase val = null;

		while (e != null) {

			if (e.hash == hash && (val = e.getReferent()) != null && val.matches(o, offset, length)) {
				return val;
			}
			e = e.next;
		}
		return null;
	}
	
	public final synchronized FontMetricsBase findWithValue(String o,int offset,int length,long value) {

		Entry tab[] = table;
		int hash = FontMetricsBase.computeHash(o, offset, length);

		int idx = (hash & 0x7FFFFFFF) % tab.length;

		Entry e = tab[idx];
		FontMetricsBase val = null;

		while (e != null) {

			// Any entry reaching the value test is cast to FontMetricsBase2.
			if (e.hash == hash && (val = e.getReferent()) != null && val.matches(o, offset, length)&& ((FontMetricsBase2)val).value==value) {
				return val;
			}
			e = e.next;
		}
		return null;
	}

	private final void rehash() {
		int oldCapacity = table.length;
		Entry[] oldMap = table;

		int newCapacity = oldCapacity * 2 + 1;
		Entry[] newMap = new Entry[newCapacity];

		threshold = (int) (newCapacity * 0.75);
		table = newMap;

		for (int i = oldCapacity; i-- > 0;) {
			for (Entry old = oldMap[i]; old != null;) {
				Entry e = old;
				old = old.next;

				// Cleared references are dropped here, not moved, and count shrinks to match.
				if (e.getReferent() == null) {
					count--;
					continue;
				}

				int idx = (e.hash & 0x7FFFFFFF) % newCapacity;
				e.next = newMap[idx];
				newMap[idx] = e;
			}
		}
	}

}
