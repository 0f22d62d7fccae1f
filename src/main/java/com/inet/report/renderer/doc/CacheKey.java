package com.inet.report.renderer.doc;

/**
 * A class that acts as key to the image cache.
 */
public class CacheKey {
    private int sourceId;
    private int sourceSlot;
    private ImageParams params;
    private int hash;
    private String label;

    /**
     * Creates a new CacheKey with the given parameters.
     *
     * @param sourceId
     * @param sourceSlot
     * @param params
     */
    public CacheKey( int sourceId, int sourceSlot, ImageParams params ) {
        this.sourceId = sourceId;
        this.sourceSlot = sourceSlot;
        this.params = params;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // A hash of 0 means "not yet computed". A key whose real hash is 0 is recomputed on every
        // call, with the same result.
        if( hash == 0 ) {
            // A colour depth of 0 leaves params out of the hash. This is consistent with equals,
            // which ignores params in that case.
            if( params.getColorDepth() != 0 ) {
                hash = params.hashCode();
            }
            hash = 59 * hash + this.sourceSlot;
            hash = 59 * hash + this.sourceId;
        }
        return hash;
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
        if( !( obj instanceof CacheKey ) ) {
            return false;
        }
        CacheKey key = ( CacheKey )obj;

        if( key.sourceId != sourceId || key.sourceSlot != sourceSlot ) {
            return false;
        }
        int colorDepth = params.getColorDepth();
        if( colorDepth != key.params.getColorDepth() ) {
            return false;
        }

        // With colour depth 0 only source id and slot identify the image, and the rest of params
        // is ignored.
        if( colorDepth == 0 ) {
            return true;
        }
        // ImageParams.equals compares all eight values, including the margins and the transparent
        // flag. The label is not compared.
        return params.equals( key.params );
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
     * @return debuglable
     */
    public String getLabel() {
        return label;
    }

    /**
     * @return ReportElemnet id
     */
    public int getSourceId() {
        return sourceId;
    }

    /**
     * @return slot or index of the the picture in the list
     */
    public int getSourceSlot() {
        return sourceSlot;
    }

    /**
     * @return image colour depth
     */
    public int getColorDepth() {
        return params.getColorDepth();
    }

    /**
     * @return image width
     */
    public int getWidth() {
        return params.getWidth();
    }

    /**
     * @return image height
     */
    public int getHeight() {
        return params.getHeight();
    }

    /**
     * @return left margin
     */
    public int getMarginLeft() {
        return params.getMarginLeft();
    }

    /**
     * @return right margin
     */
    public int getMarginRight() {
        return params.getMarginRight();
    }

    /**
     * @return top margin
     */
    public int getMarginTop() {
        return params.getMarginTop();
    }

    /**
     * @return bottom margin
     */
    public int getMarginBottom() {
        return params.getMarginBottom();
    }
}
