package com.inet.report.formula;

import com.inet.report.ReportException;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

/**
 * Map for Variables.
 * 
 */
public class VariableMap implements Serializable {

    /**
     * The table, resized as necessary.
     */
    private Entry[] table = new Entry[15];

    /**
     * The number of key-value mappings contained in this map.
     * @serial
     */
    private int size;

    /**
     * The next size value at which to resize (capacity * load factor).
     * @serial
     */
    private int threshold = 11;

    // Views

    private Values values;

    /**
     * Removes all of the mappings from this map.
     * The map will be empty after this call returns.
     */
    public final void clear2() {
        // Only the buckets are nulled; the table keeps its current length and threshold, so a
        // cleared map does not shrink back to 15 slots.
        Entry[] tab = table;
        for( int i = 0; i < tab.length; i++ ) {
            tab[i] = null;
        }
        size = 0;
    }

    /**
     * Returns the <code>Variable</code> object with this name, or null if this map contains no
     * mapping for the key.
     * @param key
     * @return The <code>Variable</code> for that name
     */
    public Variable getVariable( String key ) {
        int hash = key.hashCode();
        // Masking to the low 15 bits keeps the index non-negative even for negative hash codes;
        // e.g. hash -1 gives 0x7FFF = 32767, and 32767 % 15 = 7.
        int i = ( hash & 0x7FFF ) % table.length;
        Entry e = table[i];
        while( true ) {
            if( e == null ) {
                return null;
            }
            // The cached hash is compared first so the string comparison runs only for likely
            // matches; the name of the stored Variable serves as the key.
            if( e.hash == hash && key.equals( e.value.getName() ) ) {
                return e.value;
            }
            e = e.next;
        }
    }

    /**
     * Associates the given <code>Variable</code> object to it's name in this map. If the map
     * previously contained a mapping for the key, the old value is replaced.
     * @return previous value associated with specified key, or <tt>null</tt> if there was no
     *         mapping for key.
     */
    public Object put( Variable value ) {
        final String key = value.getName();
        int hash = key.hashCode();
        int i = ( hash & 0x7FFF ) % table.length;
        Entry e = table[i];
        while( e != null ) {
            // A name that is already present replaces the Variable in place, so size does not
            // change and no resize is triggered.
            if( e.hash == hash && key.equals( e.value.getName() ) ) {
                Variable oldValue = e.value;
                e.value = value;
                return oldValue;
            }
            e = e.next;
        }

        // New entries go to the head of the bucket chain, so the most recently added variable of a
        // bucket is found first.
        table[i] = new Entry( hash, value, table[i] );
        // The post-increment compares the old size, so the resize happens once size goes past the
        // threshold; with 15 slots and threshold 11, the 12th put grows the table to 30.
        if( size++ >= threshold ) {
            resize( 2 * table.length );
        }
        return null;
    }

    /**
     * Rehashes the contents of this map into a new array with a larger capacity.
     */
    private final void resize( int newCapacity ) {
        Entry[] newTable = new Entry[newCapacity];
        transfer( newTable );
        table = newTable;
        // With the 0.75 factor, 30 slots give a threshold of 22 and 60 slots give 45.
        threshold = (int)( newCapacity * 0.75 );
    }

    /**
     * Transfers all entries from current table to newTable.
     */
    private final void transfer( Entry[] newTable ) {
        Entry[] src = table;
        final int newCapacity = newTable.length;
        for( int j = 0; j < src.length; j++ ) {
            Entry e = src[j];
            if( e != null ) {
                // The old bucket is cleared as it is drained, so the source array holds no entries
                // once the transfer ends.
                src[j] = null;
                do {
                    Entry next = e.next;
                    // The bucket index is recomputed from the stored hash with the same 15-bit
                    // mask used by lookups, so entries stay reachable after the table grows.
                    int i = ( e.hash & 0x7FFF ) % newCapacity;
                    // Relinking at the head reverses the order of a chain within each new bucket,
                    // which is why iteration order may change after a resize.
                    e.next = newTable[i];
                    newTable[i] = e;
                    e = next;
                } while( e != null );
            }
        }
    }

    /**
     * Removes the variable from the map.
     * @param key
     * @return The variable associated with the key or null, if no variable for the key exist.
     */
    public final Object remove2( String key ) {
        int hash = key.hashCode();
        int i = ( hash & 0x7FFF ) % table.length;
        Entry prev = table[i];
        Entry e = prev;

        while( e != null ) {
            Entry next = e.next;
            if( e.hash == hash && key.equals( e.value.getName() ) ) {
                size--;
                // prev starts equal to the head, so a match on the first entry unlinks it from the
                // table slot, not from a predecessor.
                if( prev == e ) {
                    table[i] = next;
                } else {
                    prev.next = next;
                }
                return e.value;
            }
            prev = e;
            e = next;
        }

        return null;
    }

    /**
     * Returns a collection view of the values contained in this map. The collection is backed by
     * the map, so changes to the map are reflected in the collection, and vice-versa. The
     * collection supports element removal, which removes the corresponding mapping from the map,
     * via the <tt>Iterator.remove</tt>, <tt>Collection.remove</tt> and bulk operations.
     * @return a collection view of the values contained in this map.
     */
    public final Collection getValues() {
        // The view is created lazily and then reused, so every call returns the same live
        // collection.
        return values != null ? values : (values = new Values());
    }

    /**
     * A single chain link holding a Variable, the hash of its name and the next entry in the same
     * bucket.
     */
    static class Entry implements Serializable {

        Variable value;

        final int hash;

        Entry next;

        /**
         * Creates new entry.
         */
        Entry( int h, Variable v, Entry n ) {
            value = v;
            next = n;
            hash = h;
        }
    }

    /**
     * Walks the buckets from the highest index down to 0 and follows each chain, so the order
     * depends on the hash layout.
     */
    private abstract class HashIterator implements Serializable, Iterator {

        Entry nextEntry;

        int index;

        Entry current;

        HashIterator() {
            Entry[] t = table;
            int i = t.length;
            Entry n = null;
            // On an empty map the scan is skipped and nextEntry stays null, so hasNext is false
            // right away.
            if( size != 0 ) { // advance to first entry
                while( i > 0 && ( n = t[--i] ) == null ) {

                }
            }
            nextEntry = n;
            index = i;
        }

        /**
         * @return true if there is a next entry
         * @see java.util.Iterator#hasNext()
         */
        public boolean hasNext() {
            return nextEntry != null;
        }

        Entry advance() {
            Entry e = nextEntry;
            if( e == null ) {
                throw new java.util.NoSuchElementException();
            }

            Entry n = e.next;
            Entry[] t = table;
            int i = index;
            // When the current chain ends, the walk continues downward to the next non-empty
            // bucket; index is left at the bucket that supplied the next entry.
            while( n == null && i > 0 ) {
                n = t[--i];
            }
            index = i;
            nextEntry = n;
            return current = e;
        }

        /**
         * {@inheritDoc}
         * @see java.util.Iterator#remove()
         */
        public void remove() {
            if( current == null ) {
                throw new IllegalStateException();
            }
            // current is cleared before the removal, so a second remove without a next call throws
            // IllegalStateException.
            String k = current.value.getName();
            current = null;
            VariableMap.this.remove2( k );
        }

    }

    private class ValueIterator extends HashIterator {

        /**
         * {@inheritDoc}
         * @see java.util.Iterator#next()
         */
        public Variable next() {
            return advance().value;
        }
    }

    /**
     * Live value view: size and clear go straight to the map, and removal works through
     * HashIterator.remove.
     */
    private class Values extends AbstractCollection implements Serializable {

        public Iterator iterator() {
            return new ValueIterator();
        }

        /**
         * {@inheritDoc}
         * @see java.util.Collection#size()
         */
        public int size() {
            return size;
        }

        /**
         * {@inheritDoc}
         * @see java.util.Collection#clear()
         */
        public void clear() {
            VariableMap.this.clear2();
        }

    }

    /**
     * Stores the value to the valueStream
     * @param vs the stream for the map
     */
    final void writeTo( ValueStream vs ) {
        // Writes one stream node per variable and reuses any nodes already chained from vs, so a
        // stream can be written repeatedly without reallocating it.
        Entry[] tab = table;
        for( int i = 0; i < tab.length; i++ ) {
            Entry entry = tab[i];
            while( entry != null ) {
                Variable var = entry.value;
                vs.setName( var.getName() );
                vs.setType( var.getType() );
                // Array values are copied shallowly so that later writes to the array of the
                // variable do not change the stored snapshot; the elements themselves are still
                // shared.
                if( var.isArray() && var.getValue() != null ) {
                    vs.setValue( ( (Object[])var.getValue() ).clone() ); // make a shallow clone
                } else {
                    vs.setValue( var.getValue() );
                }
                entry = entry.next;
                if( vs.getNext() == null ) {
                    vs.setNext( new ValueStream() );
                }
                vs = vs.getNext();
            }
        }
        // The node that follows the last variable is left empty and its link is cut, which ends
        // the chain for readFrom.
        vs.setName( null );
        vs.setNext( null );
    }

    /**
     * Sets values from the stream to the variables in the map.
     * @param vs the content
     */
    final void readFrom( ValueStream vs ) {
        // Reading stops at the first node without a name. Every stored name must still be present
        // in this map, otherwise getVariable returns null and setType fails.
        while( vs.getName() != null ) {
            Variable var = getVariable( vs.getName() );
            var.setType( vs.getType() );
            var.setValue( vs.getValue() );
            vs = vs.getNext();
        }
    }

    /**
     * Initializes the variables of the given scope.
     * @param context the {@link EvalContext}
     * @param type the scope of the variables to initialize
     * @throws ReportException
     */
    final void updateByType( EvalContext context, int type ) throws ReportException {
        if( size > 0 ) {
            Entry[] tab = table;
            for( int i = 0; i < tab.length; i++ ) {
                for( Entry entry = tab[i]; entry != null; entry = entry.next ) {
                    Variable var = entry.value;
                    // Variables whose type is -1 are skipped, even when their scope matches.
                    if( var.getScope() == type && var.getType() != -1 ) {
                        var.initialize( context );
                    }
                }
            }
        }
    }
}
