package com.inet.report.renderer.doc.layout;

import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * Static helpers shared by the layout passes.
 */
public class ReportLayoutHelper {
    /**
     * Convert a collection of {@link Integer} into an {@code int} array.
     *
     * @param collection The collection which does not contain any {@code null} element.
     * @return An array with the integer values of the given collection. Never a {@code null}.
     */
    @Nonnull
    public static int[] toIntArray( @Nonnull Collection<Integer> collection ) {
        int[] array = new int[collection.size()];
        int pos = 0;
        // Unboxing throws NullPointerException if the collection holds a null.
        for ( int i : collection ) {
            array[pos++] = i;
        }
        return array;
    }
}
