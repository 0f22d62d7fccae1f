package com.inet.report.renderer.doc.layout;

import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * Helper for unboxing integer collections into primitive arrays.
 */
public class IntCollections {
    /**
     * Convert a {@link Collection} of {@link Integer} to the primitive {@code int[]}.
     * 
     * @param integerCollection is the collection with the {@link Integer} to convert
     * @return the primitive array
     */
    @Nonnull
    public static int[] toIntArray( @Nonnull Collection<Integer> integerCollection )
    {
        int[] result = new int[integerCollection.size()];
        int i = 0;
        // Unboxing a null element throws NullPointerException.
        for( final int integer : integerCollection )
        {
            result[i++] = integer;
        }
        return result;
    }
}
