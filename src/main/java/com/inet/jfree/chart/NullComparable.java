package com.inet.jfree.chart;

import java.io.Serializable;

/**
 * Stands for a null group value, so that null values can be grouped, used as a dataset key and
 * compared. It sorts before every other value, and all instances are equal. Its label is empty.
 */
public class NullComparable implements Comparable<Object>, Serializable {

    /** The shared instance. */
    public static final NullComparable INSTANCE = new NullComparable();

    /**
     * Creates a null value; all instances are equal to {@link #INSTANCE}.
     */
    public NullComparable() {
    }

    /**
     * Compares with another value: null values are equal to each other and less than any other
     * value.
     *
     * @param other the other value
     * @return 0 for a null value, else -1
     */
    @Override
    public int compareTo(Object other) {
        if(other == null || other instanceof NullComparable) {
            return 0;
        }
        return -1;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof NullComparable;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    /**
     * Returns the empty label of a null value.
     *
     * @return an empty string
     */
    @Override
    public String toString() {
        return "";
    }
}
