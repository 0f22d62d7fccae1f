package com.inet.report.layout;

import java.lang.ref.SoftReference;

/**
 * A hash based cache for fonts which are held by soft references.
 */
public final class FontCache {
	/*
	 * The structure of the hash table. Long lists use a key->next field so each
	 * Entry is actually a linked list.
	 */
	private Entry[] buckets;
	private int count;

	/*
	 * The remaining fields control the counting and rehashing of the hash table
	 */
	private int threshold;

	public FontCache() {
		// Starts with 15 buckets; the threshold of 11 is about 0.75 of 15.
		this.buckets = new Entry[15];
		this.threshold = 11;
	}

	/**
	 * Interns the given font. Returns the cached equal font, or null if there
	 * was none.
	 */
	public final synchronized LayoutFont intern(LayoutFont fk) {
		Entry[] tab = buckets;
		int hash = fk.hashCode();
		// Masking the sign bit keeps the index non-negative, e.g. hash -1 becomes 2147483647, and
		// 2147483647 % 15 = 7.
		int index = (hash & 0x7FFFFFFF) % tab.length;

		/*
		 * Before we add a new entry to the hash table, check if it is already
		 * present. A chained entry whose font has been gc'ed is replaced.
		 */
		Entry e = tab[index];
		Entry ePrev = e;
		while (e != null) {
			if ((e.hash == hash)) {
				LayoutFont existingFk = e.getFont();

				if (existingFk == null || existingFk.equals(fk)) {
					if (ePrev == e) {
						tab[index] = new Entry(hash, fk, e.next);
					} else {
						ePrev.next = new Entry(hash, fk, e.next);
					}
					return existingFk;
				}
			}
			ePrev = e; // move one step
			e = e.next;
		}

		/*
		 * If we reach this there wasn't an existing entry, we need to add it.
		 * First we rehash (if needed) then update our position pointer (index) and
		 * put the font in it.
		 */
		if (count >= threshold) {
			// Rehash
			rehash();
			tab = buckets;
			index = (hash & 0x7FFFFFFF) % tab.length;
		}

		// Create a new entry and add it to the (new or unchanged) pocket.
		tab[index] = new Entry(hash, fk, tab[index]);
		count++; // we added a new entry so inc the counter.

		return null;
	}

	/**
	 * Returns the cached font matching the given range of the text. The
	 * offsets are needed since we often test a string which is a part of a
	 * larger string.
	 * 
	 * Returns null if nothing is found; in this case nothing is interned or
	 * created.
	 */
	public final synchronized LayoutFont find(String text, int start, int end) {
		Entry[] tab = buckets;
		// Fonts are stored under hashCode() but looked up with computeHash over the text range, so
		// both must yield the same value for the same font or find never matches.
		int hash = LayoutFont.computeHash(text, start, end);
		int index = (hash & 0x7FFFFFFF) % tab.length;

		for (Entry e = tab[index]; e != null; e = e.next) {
			if (e.hash == hash) {
				LayoutFont returnedFont = e.getFont();
				if (returnedFont != null && returnedFont.matches(text, start, end)) {
					return returnedFont;
				}
			}
		}

		// all failed -> return null
		return null;
	}

	/**
	 * Like find but also make sure the found font has the given tag
	 * 
	 * @param text
	 * @param start
	 * @param end
	 * @param tag
	 * @return Font
	 */
	public final synchronized LayoutFont findSized(String text, int start, int end, long tag) {
		Entry[] tab = buckets;
		int hash = LayoutFont.computeHash(text, start, end);
		int index = (hash & 0x7FFFFFFF) % tab.length;

		for (Entry e = tab[index]; e != null; e = e.next) {
			if (e.hash == hash) {
				LayoutFont returnedFont = e.getFont();
				// Any font matching here must be a MetricsFont, or the cast throws
				// ClassCastException.
				if (returnedFont != null && returnedFont.matches(text, start, end) && ((MetricsFont) returnedFont).getTag() == tag) {
					return returnedFont;
				}
			}
		}

		// all failed -> return null
		return null;
	}

	/**
	 * Rehashes the contents of the table into a bigger table. Entries whose
	 * font has been gc'ed are dropped.
	 */
	private final void rehash() {
		int oldCapacity = buckets.length;
		Entry[] oldMap = buckets;

		// Allocate table of twice size.
		int newCapacity = oldCapacity * 2 + 1;
		Entry[] newMap = new Entry[newCapacity];

		threshold = (int) (newCapacity * 0.75); // Compute new threshold
		buckets = newMap;

		for (int i = (oldCapacity - 1); i >= 0; i--) {
			Entry old = oldMap[i];
			while (old != null) {
				Entry e = old;
				old = old.next;

				// Entries whose font was collected are dropped here, so count then holds only the
				// entries kept.
				if (e.getFont() == null) {
					/* From GC */
					count--;
				} else {

					int index = (e.hash & 0x7FFFFFFF) % newCapacity;
					e.next = newMap[index];
					newMap[index] = e;
				}
			}
		}
	}

	/**
	 * Soft reference to a cached font together with its hash value, chained
	 * with the other entries of the same bucket.
	 */
	static final class Entry extends SoftReference {
		final int hash;
		Entry next;

		Entry(int hash, LayoutFont key, Entry next) {
			super(key);
			this.hash = hash;
			this.next = next;
		}

		LayoutFont getFont() {
			return (LayoutFont) super.get();
		}
	}

}
