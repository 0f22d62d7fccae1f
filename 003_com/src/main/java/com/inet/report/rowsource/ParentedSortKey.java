package com.inet.report.rowsource;

import com.inet.lib.list.ObjectList;

/**
 * This is a key of a group in importing a parented table.
 * After {@link #linkParents(ObjectList)} a key holds the chain of its ancestor entries, which is used for the
 * sorting order.
 */
public class ParentedSortKey extends SortKey {

    /**
     * The hash value for a sort key without value.
     */
    private static int emptyHash = new ParentedSortKey().hashCode();

    private Object value;

    /**
     * Holds the raw parent value until linkParents() finds a matching entry; from then on it holds
     * that entry, a ParentedSortKey.
     */
    private Object parent;

    /**
     * Non-null only for linked keys; after linkParents() it lists the ancestors, the top entry
     * first and the direct parent last.
     */
    private ObjectList children;

    /** {@inheritDoc} */
    @Override
    public Object getValue() {
        return value;
    }

    /**
     * Set the value of this key.
     *
     * @param value
     *            the new key value
     */
    public void setValue(final Object value) {
        this.value = value;
    }

    /**
     * Get the parent entry value.
     *
     * @return the parent value
     */
    public Object getParent() {
        return parent;
    }

    /**
     * Set the parent value of the key.
     *
     * @param parent
     *            the parent key value
     */
    public void setParent(final Object parent) {
        this.parent = parent;
    }

    /**
     * Compare this key with another key.
     * Keys without linked ancestors compare by their values.
     * Keys with linked ancestors compare their ancestor chains first; a key that is an ancestor of the other key
     * sorts before it.
     *
     * @param sortKey
     *            the second sort key
     * @return the compare result.
     */
    private int compareKey(final ParentedSortKey sortKey) {
        // Neither key is linked, so only their own values decide the order.
        if (!hasChildren() && !sortKey.hasChildren()) {
            return CollationComparator.compareValues(value, sortKey.getValue());
        }
        if (hasChildren() && sortKey.hasChildren()) {
            //compare the common part of the ancestor chains
            final int min = Math.min(children.size(), sortKey.children.size());
            for (int i = 0; i < min; i++) {
                final int result = CollationComparator.compareValues(((ParentedSortKey)children.elementAt(i)).getValue(),
                                                               ((ParentedSortKey)sortKey.children.elementAt(i)).getValue());
                if (result != 0) {
                    return result;
                }
            }

            // This chain is shorter, so the other key has an ancestor at this key's depth. If that
            // ancestor has this key's value, this key is that ancestor and sorts first.
            if (children.size() < sortKey.children.size()) {
                final int result = CollationComparator.compareValues(value, ((ParentedSortKey)sortKey.children.elementAt(min)).getValue());
                if (result == 0) {
                    return -1;
                }
                return result;
            }
            if (children.size() > sortKey.children.size()) {
                final int result = CollationComparator.compareValues(((ParentedSortKey)children.elementAt(min)).getValue(), sortKey
                                                                                                                              .getValue());
                if (result == 0) {
                    return 1;
                }
                return result;
            }
            return CollationComparator.compareValues(value, sortKey.getValue());
        } else if (hasChildren() && !sortKey.hasChildren()) {
            // The other key has no ancestors, so it is compared with this key's top entry; an
            // equal value means the other key is that top entry, which sorts before its
            // descendants.
            final int result = CollationComparator.compareValues(((ParentedSortKey)children.elementAt(0)).getValue(), sortKey.getValue());
            if (result == 0) {
                return 1;
            }
            return result;
        } else {
            final int result = CollationComparator.compareValues(value, ((ParentedSortKey)sortKey.children.elementAt(0)).getValue());
            if (result == 0) {
                return -1;
            }
            return result;
        }
    }

    /**
     * Check if this key was linked to a parent entry.
     *
     * @return true if this key has a list of linked entries
     */
    public boolean hasChildren() {
        return children != null;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof ParentedSortKey) {
            // Only the value counts here, matching hashCode(); two keys with different ancestor
            // chains can still be equal.
            return CollationComparator.equal(getValue(), ((ParentedSortKey)obj).getValue());
        }
        return false;
    }

    /**
     * Link the entries to their parents and collect the ancestor chain of each linked entry.
     * 
     * @param list the entries of the tree as flat list.
     */
    public static void linkParents(final ObjectList list) {
        for (int i = 0; i < list.size(); i++) {
            final ParentedSortKey n1 = (ParentedSortKey)list.elementAt(i);
            final Object parent = n1.getParent();
            for (int j = 0; j < list.size(); j++) {
                if (j != i) {
                    final ParentedSortKey n2 = (ParentedSortKey)list.elementAt(j);
                    Object value = n2.getValue();
                    //strip the key to have just the value
                    while (value instanceof SortKey) {
                        value = ((SortKey)value).getValue();
                    }
                    if (CollationComparator.equal(value, parent)) {
                        // Only the first entry whose value matches becomes the parent. Creating
                        // the list marks this key as linked.
                        n1.children = new ObjectList();
                        n1.setParent(list.elementAt(j));
                        break;
                    }
                }
            }
        }
        // The second pass runs after every parent is resolved, so each walk follows entry objects
        // and never raw values.
        for (int i = 0; i < list.size(); i++) {
            final ParentedSortKey n1 = (ParentedSortKey)list.elementAt(i);
            if (n1.hasChildren()) {
                ParentedSortKey parent = n1;
                while (true) {
                    parent = (ParentedSortKey)parent.getParent();
                    // Stops when the walk comes back to the starting key or to an entry already in the chain.
                    if (parent == n1 || containsEntry(n1.children, parent)) {
                        break;
                    }
                    // Inserting at 0 keeps the chain top-first. Example: C has parent B, B has
                    // parent A, and A is not linked; C's chain becomes [A, B].
                    n1.children.insertElementAt(parent, 0);
                    // An entry that is not linked has no parent entry, so it is the top of the
                    // chain.
                    if (!parent.hasChildren()) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Check if the list holds the given entry object.
     *
     * @param list the list to search
     * @param entry the entry to find
     * @return true if the entry is in the list
     */
    private static boolean containsEntry(final ObjectList list, final Object entry) {
        for (int i = 0; i < list.size(); i++) {
            if (list.elementAt(i) == entry) {
                return true;
            }
        }
        return false;
    }

    /**
     * How many linked entries this key has.
     * 
     * @return the count of linked entries.
     */
    public final int getChildCount() {
        if (children != null) {
            return children.size();
        }
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Every key without a value shares one hash, so equal keys (equal by value) get equal
        // hashes.
        if (value == null) {
            return emptyHash;
        }
        return value.hashCode();
    }

    /** {@inheritDoc} */
    @Override
    public int compareToValue(final Object sortKey) {
        if (sortKey instanceof ParentedSortKey) {
            return compareKey((ParentedSortKey)sortKey);
        }
        // Any other kind of key always makes this key sort first.
        return -1;
    }
}
