package com.inet.report.formula;

import com.inet.report.ReportException;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Hash table of variable declarations keyed by name, with chained buckets. It starts at capacity
 * 15 and doubles whenever the number of entries passes the threshold.
 */
public class LocalVariableTable implements Serializable {

    private static final long serialVersionUID = 803151875858009895L;

    /**
     * Container for the entries in the hash table. This is similar to the Entry class used in {@link java.util.Map}s.
     */
    private static class Entry implements Serializable {

        private static final long serialVersionUID = 989413836311631254L;

        /**
         * Full String hashCode of the name, not the masked value. Lookups compare it before
         * calling equals, and rehash reuses it without reading the name again.
         */
        private final int hash;

        private VariableDeclaration variable;

        private Entry next;

        private Entry( int hash, VariableDeclaration variable, Entry next ) {
            this.variable = variable;
            this.next = next;
            this.hash = hash;
        }
    }

    /**
     * This is an abstract class of an interator over the hash table.
     */
    private abstract class HashIterator implements Serializable, Iterator<VariableDeclaration> {

        private Entry next; // next entry to return

        /** the remaining part of the table to return */
        private int index;

        private Entry lastReturned; // last current returned entry

        /**
         * Scans from the highest bucket down, so iteration runs in falling bucket order and newest
         * entry first within a bucket, because put prepends. An empty table skips the scan and
         * leaves next null.
         */
        private HashIterator() {
            Entry[] localTable = table;
            int i = localTable.length;
            Entry n = null;
            if( size != 0 ) { // advance to first entry
                while( i > 0 ) {
                    n = localTable[--i];
                    if( n != null ) {
                        break;
                    }
                }
            }
            next = n;
            this.index = i;
        }

        @Override
        public boolean hasNext() {
            return next != null;
        }

        /**
         * Follows the current chain first, then moves down to lower buckets. The index field
         * always holds the next bucket still to scan. Throws NoSuchElementException once next is
         * null.
         */
        Entry nextEntry() {
            Entry e = next;
            if( e == null ) {
                throw new NoSuchElementException();
            }

            Entry n = e.next;
            Entry[] t = table;
            int i = index;
            while( n == null && i > 0 ) {
                n = t[--i];
            }
            this.index = i;
            next = n;
            return lastReturned = e;
        }

        /**
         * Removal goes through the outer remove by name. The pending next entry is already past
         * the removed one, so iteration continues unaffected. Clearing lastReturned makes a second
         * call throw IllegalStateException.
         */
        @Override
        public void remove() {
            if( lastReturned == null ) {
                throw new IllegalStateException();
            }
            String name = lastReturned.variable.getName();
            lastReturned = null;
            LocalVariableTable.this.remove( name );
        }

    }

    /**
     * add is not overridden, so AbstractCollection rejects it. size and clear act on the live
     * table.
     */
    private class ValueCollection extends AbstractCollection<VariableDeclaration> implements Serializable {

        private static final long serialVersionUID = 7814074170553963966L;

        @Override
        public Iterator<VariableDeclaration> iterator() {
            return new ValueIterator();
        }

        @Override
        public int size() {
            return size;
        }

        @Override
        public void clear() {
            LocalVariableTable.this.clear();
        }
    }

    private class ValueIterator extends HashIterator {

        private static final long serialVersionUID = 186335720840237090L;

        @Override
        public VariableDeclaration next() {
            return nextEntry().variable;
        }

    }

    private Entry[] table;

    /**
     * Number of mappings in this hash table.
     */
    private int size;

    /**
     * Equals (int)(capacity * 0.75). For the initial 15 that gives 11.
     */
    private int threshold;// value = [capacity*load factor]

    /**
     * The view of the values contained in this hash table.
     */
    private ValueCollection valuesView;

    public LocalVariableTable() {
        table = new Entry[15];
        threshold = 11;
    }

    /**
     * Removes all mappings from this hash table, leaving it empty.
     */
    public void clear() {
        // Keeps the current array length and threshold, so a grown table stays grown.
        Entry[] tab = table;
        for( int i = 0; i < tab.length; i++ ) {
            tab[i] = null;
        }
        size = 0;
    }

    /**
     * The name must not be null. Masking with 0x7fff keeps the low 15 bits, so the index is never
     * negative. Example: hash -1 gives 32767, and 32767 % 15 = 7. Returns null when no entry
     * matches.
     */
    public VariableDeclaration find( String name ) {
        int hash = name.hashCode();
        int length = table.length;
        int index = (hash & 0x7fff) % length;
        Entry n = table[index];
        while( n != null ) {
            if( n.hash == hash && name.equals( n.variable.getName() ) ) {
                return n.variable;
            }
            n = n.next;
        }
        return null;
    }

    /**
     * An existing entry with the same name gets its declaration replaced and the old one returned,
     * and size is unchanged. size++ compares the old size: with threshold 11, the 12th new entry
     * triggers growth to 30 with threshold 22.
     */
    public Object put( VariableDeclaration variable ) {
        final String name = variable.getName();
        final int hash = variable.getName().hashCode();
        int length = table.length;
        int index = (hash & 0x7fff) % length;
        Entry n = table[index];
        while( n != null ) {
            if( n.hash == hash && name.equals( n.variable.getName() ) ) {
                VariableDeclaration temp = n.variable;
                n.variable = variable;
                return temp;
            }
            n = n.next;
        }
        table[index] = new Entry( hash, variable, table[index] );
        if( size++ >= threshold ) {
            //Rehash
            resize( 2 * table.length );
        }
        return null;
    }

    /**
     * Rehashes the contents of this map into a new array with a larger capacity. This method is called automatically
     * when the number of keys in this map exceeds its threshold.
     * 
     * @param newCapacity the new capacity
     */
    private final void resize( int newCapacity ) {
        Entry[] newTable = new Entry[newCapacity];
        rehash( newTable );
        table = newTable;
        threshold = (int)(newCapacity * 0.75);
    }

    /**
     * Transfers all entries of current table to <tt>newTable</tt>.
     */
    private final void rehash( Entry[] newTable ) {
        Entry[] oldTable = table;
        int newCapacity = newTable.length;
        for( int j = 0; j < oldTable.length; j++ ) {
            Entry e = oldTable[j];
            if( e != null ) {
                oldTable[j] = null;
                do {
                    Entry next = e.next;
                    int i = (e.hash & 0x7fff) % newCapacity;
                    e.next = newTable[i];
                    newTable[i] = e;
                    e = next;
                } while( e != null );
            }
        }
    }

    /**
     * Returns the removed declaration, or null. prev starts equal to the head, so prev == e marks
     * the case where the head of the bucket is unlinked.
     */
    public Object remove( String name ) {
        int hash = name.hashCode();
        int length = table.length;
        int index = (hash & 0x7fff) % length;
        Entry e = table[index];
        Entry prev = e;
        while( e != null ) {
            Entry next = e.next;
            if( e.hash == hash && name.equals( e.variable.getName() ) ) {
                --size;
                if( prev == e ) {
                    table[index] = next;
                } else {
                    prev.next = next;
                }
                return e.variable;
            }
            prev = e;
            e = next;
        }

        return null;
    }

    /**
     * Returns a collection view of the values contained in this hash table. The collection is backed by the hash table, so changes to
     * the hash table are reflected in the collection, and vice-versa. The collection supports element removal, which removes the
     * corresponding mapping from this hash table, via the <tt>Iterator.remove</tt>, <tt>Collection.remove</tt>, <tt>removeAll</tt>,
     * <tt>retainAll</tt> and <tt>clear</tt> methods. It does not support the <tt>add</tt> or <tt>addAll</tt> methods.
     */
    public Collection<VariableDeclaration> values() {
        // Created on first call and cached, so every call returns the same view.
        ValueCollection vc = valuesView;
        return (vc != null ? vc : (valuesView = new ValueCollection()));
    }

    /**
     * Writes one variable per node starting at current, reusing existing nodes and appending new
     * ones where the chain ends. Array values are cloned so the node does not share the top-level
     * array. The final setNext(null) cuts off any older nodes beyond the node after the last one
     * written.
     */
    final void exportTo( VariableNode current ) {
        Entry[] tab = table;
        for( int i = 0; i < tab.length; i++ ) {
            Entry n = tab[i];
            while( n != null ) {
                VariableDeclaration variable = n.variable;
                current.setName( variable.getName() );
                current.setValueType( variable.getValueType( null ) );
                if( variable.isArray() && variable.getValue( null ) != null ) {
                    current.setValue( ((Object[])variable.getValue( null )).clone() );
                } else {
                    current.setValue( variable.getValue( null ) );
                }
                n = n.next;
                if( current.getNext() == null ) {
                    current.setNext( new VariableNode() );
                }
                current = current.getNext();
            }
        }
        current.setName( null );
        current.setNext( null );
    }

    final void importFrom( VariableNode current ) {
        // Stops at the first node with a null name. Every name before it must exist in this table,
        // because a missing one makes find return null.
        while( current.getName() != null ) {
            VariableDeclaration variable = find( current.getName() );
            variable.setValueType( current.getValueType(), null );
            variable.setValue( current.getValue(), null );
            current = current.getNext();
        }
    }

    final void updateScopeVariables( EvalContext context, int scope ) throws ReportException {
        // Resets only variables of the given scope whose value type is not -1. An empty table
        // skips the bucket scan.
        if( size > 0 ) {
            Entry[] tab = table;
            for( int i = 0; i < tab.length; i++ ) {
                Entry n = tab[i];
                while( n != null ) {
                    final VariableDeclaration variable = n.variable;
                    if( variable.getScope() == scope && variable.getValueType( context ) != -1 ) {
                        variable.resetValue( context );
                    }
                    n = n.next;
                }
            }
        }
    }
}
