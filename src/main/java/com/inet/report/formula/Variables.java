/*
 * Keeps Variable objects in a chained hash table keyed by variable name, with its own get, put and
 * remove, and a live values view. storeAll copies each variable's name, type and value into a
 * linked chain of VariablesStore nodes. restoreAll writes that chain back into the variables found
 * by name, so a caller can save variable state and roll it back later. initAll calls init on the
 * variables of one scope.
 */
package com.inet.report.formula;

import com.inet.report.ReportException;
import com.inet.report.formula.ast.Variable;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Variable storage.
 */
public class Variables implements Serializable {
	private static final long		serialVersionUID	= 803151875858009895L;

	/**
	 * Starts with 15 buckets; with a threshold of 11 the load factor is about 0.75.
	 */
	private Entry[] table = new Entry[15];

	private int size;

	private int threshold = 11;

	public Variables() {
	}

	/**
	 * The buckets are emptied in place, so the table keeps its current length and the threshold
	 * stays as it was.
	 */
	public void clear() {
		Entry[] tab = table;
		for (int i = 0; i < tab.length; i++) {
			tab[i] = null;
		}
		size = 0;
	}

	public Variable get(String name) {
		int hash = name.hashCode();
		// Only the low 15 bits of the hash are used, which also makes the index non-negative. For
		// example, hash 0x12345 keeps 0x2345 (9029), and 9029 % 15 gives bucket 14.
		int idx = (hash & 0x7FFF) % table.length;
		Entry e = table[idx];
		while (e != null) {
			// The stored full hash is compared first, and the name is compared only when the
			// hashes match.
			if (e.hash == hash && name.equals(e.value.getName())) {
				return e.value;
			}
			e = e.next;
		}
		return null;
	}

	public Object put(Variable value) {
		String name = value.getName();
		int hash = value.getName().hashCode();
		int idx = (hash & 0x7FFF) % table.length;
		// A name that is already present is replaced in its existing entry; the old Variable is
		// returned and size does not change.
		for (Entry e = table[idx]; e != null; e = e.next) {
			if (e.hash == hash && name.equals(e.value.getName())) {
				Variable old = e.value;
				e.value = value;
				return old;
			}
		}

		table[idx] = new Entry(hash, value, table[idx]);
		// The compare uses size before the increment. With threshold 11, the twelfth new name
		// grows the table to 30 buckets, and the new threshold is 22.
		if (size++ >= threshold) {
			resize(2 * table.length);
		}
		return null;
	}

	private final void resize(int newCapacity) {
		Entry[] newTable = new Entry[newCapacity];
		transfer(newTable);
		table = newTable;
		threshold = (int) (newCapacity * 0.75);
	}

	/**
	 * Entries are relinked, not copied. Each goes to the head of its new bucket, so entries that
	 * land in the same bucket come out in reverse order.
	 */
	private final void transfer(Entry[] newTable) {
		Entry[] src = table;
		int newCapacity = newTable.length;
		for (int j = 0; j < src.length; j++) {
			Entry e = src[j];
			if (e != null) {
				src[j] = null;
				do {
					Entry next = e.next;
					// Uses the cached hash, so names are not hashed again.
					int idx = (e.hash & 0x7FFF) % newCapacity;
					e.next = newTable[idx];
					newTable[idx] = e;
					e = next;
				} while (e != null);
			}
		}
	}

	/**
	 * before trails e so the entry can be unlinked from the bucket head or from the middle of the
	 * chain.
	 */
	public Object remove(String name) {
		int hash = name.hashCode();
		int idx = (hash & 0x7FFF) % table.length;
		Entry before = table[idx];
		Entry e = before;
		while (e != null) {
			Entry next = e.next;
			if (e.hash == hash && name.equals(e.value.getName())) {
				size--;
				if (before == e) {
					table[idx] = next;
				} else {
					before.next = next;
				}
				return e.value;
			}
			before = e;
			e = next;
		}
		return null;
	}

	/**
	 * Created on first use and then reused; it reads the table directly, so it always shows the
	 * current contents.
	 */
	private Values values;

	public Collection<Variable> values() {
		return values != null ? values : (values = new Values());
	}

	/**
	 * Writes one node per variable into the chain, reusing existing nodes and adding nodes as
	 * needed. The node after the last written one marks the end, its name is set to null. Array
	 * values are cloned shallowly, so later element writes do not alter the
	 * snapshot.
	 */
	final void storeAll(VariablesStore store) {
		Entry[] tab = table;
		Entry e = null;
		for (int i = 0; i < tab.length; i++) {
			e = tab[i];
			while (e != null) {
				Variable var = e.value;
				store.setName(var.getName());
				store.setValueType(var.getValueType(null));
				if (var.isArray() && var.getValue(null) != null) {
					Object clone = ((Object[]) var.getValue(null)).clone();
					store.setValue(clone);
				} else {
					store.setValue(var.getValue(null));
				}
				e = e.next;
				if (store.getNext() == null) {
					store.setNext(new VariablesStore());
				}
				store = store.getNext();
			}
		}
		store.setName(null);
		// Dropping the link after the end marker cuts off any nodes left over from an earlier,
		// longer save.
		store.setNext(null);
	}

	final void restoreAll(VariablesStore store) {
		// Every name in the chain must still exist in this collection, because the Variable
		// returned by get is used without a null check.
		while (store.getName() != null) {
			Variable var = get(store.getName());
			var.setValueType(store.getValueType(), null);
			var.setValue(store.getValue(), null);
			store = store.getNext();
		}
	}

	final void initAll(IFormulaRunner runner, int varScope) throws ReportException {
		if (size > 0) {
			Entry[] tab = table;
			Entry e = null;
			for (int i = 0; i < tab.length; i++) {
				e = tab[i];
				while (e != null) {
					Variable var = e.value;
					// Only variables of the requested scope whose type is not -1 are initialized.
					if (var.getScope() == varScope && var.getValueType(runner) != -1) {
						var.init(runner);
					}
					e = e.next;
				}
			}
		}
	}

	private static class Entry implements Serializable {
		private static final long	serialVersionUID	= 989413836311631254L;

		private Variable			value;

		private final int			hash;

		private Entry				next;

		private Entry(int hash, Variable value, Entry next) {
			this.value = value;
			this.next = next;
			this.hash = hash;
		}
	}

	/**
	 * Walks the buckets from the highest index down to 0 and each chain from head to tail, so the
	 * order does not follow insertion order.
	 */
	private abstract class HashIterator implements Serializable, Iterator<Variable> {
		private Entry	next;

		private int		index;

		private Entry	current;

		private HashIterator() {
			Entry[] t = table;
			int i = t.length;
			Entry n = null;
			if (size != 0) { // advance to first entry
				while (i > 0) {
					n = t[--i];
					if (n != null) {
						break;
					}
				}
			}
			next = n;
			index = i;
		}

		public boolean hasNext() {
			return next != null;
		}

		Entry nextEntry() {
			Entry e = next;
			if (e == null) {
				throw new NoSuchElementException();
			}

			Entry n = e.next;
			Entry[] t = table;
			int i = index;
			// Moves to the next non-empty lower bucket when the current chain ends.
			while (n == null && i > 0) {
				n = t[--i];
			}
			index = i;
			next = n;
			return current = e;
		}

		/**
		 * Removes by name through the outer remove, so size stays correct. Clearing current makes
		 * a second remove without a new next throw IllegalStateException.
		 */
		public void remove() {
			if (current == null) {
				throw new IllegalStateException();
			}

			String tempName = current.value.getName();
			current = null;
			Variables.this.remove(tempName);
		}
	}

	private class ValueIterator extends HashIterator {
		private static final long	serialVersionUID	= 186335720840237090L;

		public Variable next() {
			return nextEntry().value;
		}
	}

	private class Values extends AbstractCollection<Variable> implements Serializable {
		private static final long	serialVersionUID	= 7814074170553963966L;

		public Iterator<Variable> iterator() {
			return new ValueIterator();
		}

		/**
		 * Reports the outer table's live count.
		 */
		public int size() {
			return size;
		}

		public void clear() {
			Variables.this.clear();
		}
	}
}
