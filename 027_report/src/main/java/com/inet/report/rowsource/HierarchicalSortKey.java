/*
 * Sort key whose ordering follows chains of linked keys. linkHierarchy must run over the whole key
 * list first: it turns each key's next value into a reference to the key holding that value, and
 * fills children with the chain reached from there, farthest key first. compareTo2 then compares
 * the children lists position by position before falling back to the keys' own values, while
 * equals and hashCode use the value alone.
 */
package com.inet.report.rowsource;

import com.inet.report.list.ObjectList;

public final class HierarchicalSortKey extends SortKey
{
    private static int emptyHash;
    private Object value;
    /**
     * Holds a raw value until linkHierarchy matches it, after which it refers to the matching key
     * in the same list.
     */
    private Object next;
    /**
     * Stays null for keys whose next matched no other key; hasChildren and every branch of
     * compareHierarchy depend on that null.
     */
    private ObjectList children;
    
    public final Object getValue() {
        return this.value;
    }
    
    public final void setValue(final Object value) {
        this.value = value;
    }
    
    public final void setNext(final Object next) {
        this.next = next;
    }
    
    private boolean hasChildren() {
        if (this.children != null) {
            return true;
        }
        return false;
    }
    
    /**
     * Example: this with children [C, B] against other with children [C] compares C with C, then,
     * being longer, compares this key's B with the other key's own value; a tie there returns 1,
     * so the key with the shorter chain sorts first.
     */
    private int compareHierarchy(final HierarchicalSortKey otherKey) {
        if (!this.hasChildren() && !otherKey.hasChildren()) {
            return ValueComparator.compareValues(this.value, otherKey.getValue());
        }
        if (this.hasChildren() && otherKey.hasChildren()) {
            final int min = Math.min(this.children.size(), otherKey.children.size());
            for (int i = 0; i < min; ++i) {
                final int result;
                if ((result = ValueComparator.compareValues(((HierarchicalSortKey)this.children.get(i)).getValue(), ((HierarchicalSortKey)otherKey.children.get(i)).getValue())) != 0) {
                    return result;
                }
            }
            if (this.children.size() < otherKey.children.size()) {
                final int result;
                if ((result = ValueComparator.compareValues(this.value, ((HierarchicalSortKey)otherKey.children.get(min)).getValue())) == 0) {
                    return -1;
                }
                return result;
            }
            else if (this.children.size() > otherKey.children.size()) {
                final int result;
                if ((result = ValueComparator.compareValues(((HierarchicalSortKey)this.children.get(min)).getValue(), otherKey.getValue())) == 0) {
                    return 1;
                }
                return result;
            }
            return ValueComparator.compareValues(this.value, otherKey.getValue());
        }
        // A key with children is compared through its first child; on a tie the childless key
        // sorts first.
        if (this.hasChildren() && !otherKey.hasChildren()) {
            final int result;
            if ((result = ValueComparator.compareValues(((HierarchicalSortKey)this.children.get(0)).getValue(), otherKey.getValue())) == 0) {
                return 1;
            }
            return result;
        }
        else {
            final int result;
            if ((result = ValueComparator.compareValues(this.value, ((HierarchicalSortKey)otherKey.children.get(0)).getValue())) == 0) {
                return -1;
            }
            return result;
        }
    }
    
    /**
     * Only the value counts, so keys with different chains can still be equal.
     */
    public final boolean equals(final Object o) {
        if (o instanceof HierarchicalSortKey) {
            return ValueComparator.valuesEqual(this.getValue(), ((HierarchicalSortKey)o).getValue());
        }
        return false;
    }
    
    public final int hashCode() {
        if (this.value == null) {
            return HierarchicalSortKey.emptyHash;
        }
        return this.value.hashCode();
    }
    
    /**
     * Needs next set on each key beforehand; a key's first match in list order wins, and a key
     * never matches itself.
     */
    public static void linkHierarchy(final ObjectList list) {
        for (int i = 0; i < list.size(); ++i) {
            final HierarchicalSortKey key = (HierarchicalSortKey)list.get(i);
            final Object next = key.next;
            for (int j = 0; j < list.size(); ++j) {
                if (j != i) {
                    Object obj;
                    // unwrap nested sort keys down to the plain value
                    for (obj = ((HierarchicalSortKey)list.get(j)).getValue(); obj instanceof SortKey; obj = ((SortKey)obj).getValue()) {}
                    if (ValueComparator.valuesEqual(obj, next)) {
                        // A fresh empty list marks the key as linked; the second pass fills it.
                        key.children = new ObjectList();
                        key.setNext(list.get(j));
                        break;
                    }
                }
            }
        }
        // Second pass walks each next chain, inserting at the front so the farthest key ends up
        // first; the walk stops on returning to the start key or an already visited key, or on
        // reaching a key with no children.
        for (int k = 0; k < list.size(); ++k) {
            final HierarchicalSortKey key;
            // Example: A.next matched B, B.next matched C and C matched nothing; A gets [C, B], B
            // gets [C], and C keeps null children.
            if ((key = (HierarchicalSortKey)list.get(k)).hasChildren()) {
                HierarchicalSortKey current = key;
                do {
                    // The containsKey check ends a cycle that does not pass through the start key,
                    // such as A to B to C and back to B, which would otherwise loop forever.
                    if ((current = (HierarchicalSortKey)current.next) == key || containsKey(key.children, current)) {
                        break;
                    }
                    key.children.insert(current, 0);
                } while (current.hasChildren());
            }
        }
    }
    
    /**
     * Uses identity, so two distinct keys with equal values are both kept.
     */
    private static boolean containsKey(final ObjectList list, final Object key) {
        for (int i = 0; i < list.size(); ++i) {
            if (list.get(i) == key) {
                return true;
            }
        }
        return false;
    }
    
    public final int size() {
        if (this.children != null) {
            return this.children.size();
        }
        return 0;
    }
    
    public final int compareTo2(final Object o) {
        if (o instanceof HierarchicalSortKey) {
            return this.compareHierarchy((HierarchicalSortKey)o);
        }
        return -1;
    }
    
    static {
        HierarchicalSortKey.emptyHash = new HierarchicalSortKey().hashCode();
    }
}
