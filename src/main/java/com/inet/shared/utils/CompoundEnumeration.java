/*
 * Presents several enumerations in the order given as one sequence, skipping null and exhausted
 * ones. A shared index marks the current source: hasMoreElements moves it forward past empty
 * entries, and nextElement depends on that call to position it first.
 */
package com.inet.shared.utils;

import com.inet.annotations.InternalApi;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;

/**
 * Compound the elements of several enumerations to one.
 *
 */
@InternalApi
public class CompoundEnumeration<E> implements Enumeration<E> {
    private Enumeration<E>[] enumerations;
    /**
     * Only grows, so a source once passed over is never consulted again, even if it gains elements
     * later.
     */
    private int currentIndex = 0;

    /**
     * Creates a new {@link CompoundEnumeration}.
     * @param enums the enumerations to concatenate
     */
    @SafeVarargs
    public CompoundEnumeration(@Nonnull Enumeration<E>... enums) {
        this.enumerations = enums;
    }

    @Override
    public boolean hasMoreElements() {
        while (currentIndex < enumerations.length) {
            // A null entry counts as empty, so the array may hold nulls; an empty array reports no
            // elements at all.
            if (enumerations[currentIndex] == null || !enumerations[currentIndex].hasMoreElements()) {
                currentIndex++;
            } else {
                return true;
            }
        }
        return false;
    }

    @Override
    public E nextElement() {
        if (!hasMoreElements()) {
            throw new NoSuchElementException();
        }
        // Safe to index here because hasMoreElements just left currentIndex on a source that has
        // an element.
        return enumerations[currentIndex].nextElement();
    }

}
