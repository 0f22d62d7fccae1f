package com.inet.report.renderer.doc;

/**
 * Immutable data container for image parameters. !!! These need to be immutable, when used inside a CacheKey !
 */
public class ImageParams {
    private int width;

    private int height;

    private int marginLeft;

    private int marginTop;

    private int marginRight;

    private int marginBottom;

    private int colorDepth;

    private boolean transparent;

    private int hash;

    private String label;

    private int[] values;

    /**
     * Creates a container with the given image parameters.
     *
     * @param width
     * @param height
     * @param colorDepth
     * @param marginLeft
     * @param marginTop
     * @param marginRight
     * @param marginBottom
     * @param transparent True, if image will not use the background color
     */
    public ImageParams( int width, int height, int colorDepth, int marginLeft, int marginTop, int marginRight,
            int marginBottom, boolean transparent ) {
        this.width = width;
        this.height = height;
        this.colorDepth = colorDepth;
        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        this.marginRight = marginRight;
        this.marginBottom = marginBottom;
        this.transparent = transparent;
        // The values array is built once here. Fields must not change afterwards, because hashCode
        // and equals read this array, not the fields.
        this.values = buildValues();
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object obj ) {
        if( obj == this ) {
            return true;
        }
        if( !( obj instanceof ImageParams ) ) {
            return false;
        }
        ImageParams id = ( ImageParams )obj;

        // values is always set by the constructor, so buildValues just returns it. Both arrays
        // have length 8, so indexing by this.values.length is in range.
        int[] values2 = id.buildValues();
        for( int i = 0; i < values.length; i++ ) {
            if( values2[i] != values[i] ) {
                return false;
            }
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Cached lazily. If the computed hash is 0 it is recomputed each call, which is harmless
        // because the inputs never change.
        if( hash == 0 ) {
            for( int i = 0; i < values.length; i++ ) {
                int j = values[i];
                hash = 31 * hash + j;
            }
        }
        return hash;
    }

    /*
     * Stores and buffers multiple primtive types into a single array.
     */
    private int[] buildValues() {
        // The null check makes this a no-op after the first call, so equals can call it on the
        // other instance without rebuilding.
        if( values == null ) {
            values = new int[8];

            values[0] = this.width;
            values[1] = this.height;
            values[2] = this.colorDepth;
            values[3] = this.marginLeft;
            values[4] = this.marginTop;
            values[5] = this.marginRight;
            values[6] = this.marginBottom;
            // The boolean is stored as 1 or 0 so that equals and hashCode can treat every
            // parameter as an int. The label is left out on purpose, so keys differing only in
            // their debug label are equal.
            values[7] = transparent ? 1 : 0;
        }
        return values;
    }

    /**
     * @return width of the image.
     */
    public int getWidth() {
        return width;
    }

    /**
     * @return height of the image
     */
    public int getHeight() {
        return height;
    }

    /**
     * @return color depth
     */
    public int getColorDepth() {
        return colorDepth;
    }

    /**
     * @return margin left
     */
    public int getMarginLeft() {
        return marginLeft;
    }

    /**
     * @return margin top
     */
    public int getMarginTop() {
        return marginTop;
    }

    /**
     * @return margin right
     */
    public int getMarginRight() {
        return marginRight;
    }

    /**
     * @return margin bottom
     */
    public int getMarginBottom() {
        return marginBottom;
    }

    /**
     * @return The debug label.
     */
    public String getLabel() {
        return label;
    }

    /**
     * Sets the debug lable.
     *
     * @param label
     */
    public void setLabel( String label ) {
        this.label = label;
    }

    /**
     * @return True, if this image is transparent
     */
    public boolean isTransparent() {
        return transparent;
    }
}
