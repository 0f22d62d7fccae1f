package com.inet.shared.search;

import java.util.Comparator;

/**
 * Compare two PositiveIntRange-Objects by their right-values.
 *
 */
public class IntRangeRightValueComparator implements Comparator<PositiveIntRange> {

    /**
     * Returns positive if {@code o2.getRight() > o1.getRight()}<br>
     * Returns negative if {@code o2.getRight() < o1.getRight()}<br>
     * Returning 0 if {@code o2.getRight() == o1.getRight()}
     */
    @Override
    public int compare(PositiveIntRange o1, PositiveIntRange o2) {
        return o2.getRight() - o1.getRight();
    }

}
