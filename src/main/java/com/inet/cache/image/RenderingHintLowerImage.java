package com.inet.cache.image;

import com.inet.annotations.InternalApi;

import java.awt.RenderingHints;

/**
 * Rendering hint for lowering images.
 */
@InternalApi
public class RenderingHintLowerImage extends RenderingHints.Key {

    /**
     * The hash code is fixed from a constant string so it stays the same across runs.
     */
    private static final int HASHCODE = "TextImageScale".hashCode();

    /**
     * The key to specify rendering hint lowering the image to nice to view values.
     */
    public final static RenderingHints.Key  KEY      = new RenderingHintLowerImage();

    /**
     * Default lowering.
     */
    public static final int  DEFAULT           = 0;

    /**
     * Improved lower scaling.
     */
    public static final int  IMPROVELOWERSCALING = 1;

    /**
     * Creates the single instance of this key.
     */
    private RenderingHintLowerImage() {
        // RenderingHints.Key identity is per instance; the private constructor keeps KEY the only
        // one.
        super(HASHCODE);
    }

    /**
     * {@inheritDoc} The values are either {@link #DEFAULT} or {@link #IMPROVELOWERSCALING}.
     */
    @Override
    public boolean isCompatibleValue(Object val) {
        if (val == null)
            return false;
        // Only Integer values equal to DEFAULT or IMPROVELOWERSCALING are accepted; other numbers
        // and types are rejected.
        if (val instanceof Integer) {
            int intValue = (Integer)val;
            return intValue == DEFAULT || intValue == IMPROVELOWERSCALING;
        }
        return false;
    }
}
