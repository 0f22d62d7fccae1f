package com.inet.report.renderer.html;

/**
 * The section properties which are used for the style of a section
 */
public class SectionProps {

    private int width;
    private int minHeight;
    private int bgColorValue;
    private int hash;
    private String styleSelector;

    /**
     * Create Instance of section properties
     * @param width the width of the section
     * @param minHeight the minimum height of the section
     * @param bgColorValue the background color of the section
     */
    public SectionProps( int width, int minHeight, int bgColorValue ) {
        this.width = width;
        this.minHeight = minHeight;
        this.bgColorValue = bgColorValue;
    }
    
    
    @Override
    public boolean equals( Object obj ) {
        if( obj == this ) {
            return true;
        }
        
        if(!(obj instanceof SectionProps)) {
            return false;
        }
        
        SectionProps chObj = (SectionProps) obj;
        return this.width == chObj.width && this.minHeight == chObj.minHeight && this.bgColorValue == chObj.bgColorValue;
    }

    @Override
    public int hashCode() {
        // The hash is cached after first computation; fields are never changed after construction.
        // A computed value of 0 is recomputed each call, which gives the same result.
        if( hash == 0 ) {
            hash = width;
            hash = 31 * hash + minHeight;
            // no need to count for white bg color
            if( bgColorValue != -1 ) {
                hash = 31 * hash + bgColorValue;
            }
        }
        return hash;
    }
    
    /**
     * @return the style selector which contains the width, height and bg color for section div elements
     */
    public String getStyleSelector() {
        return styleSelector;
    }

    /**
     * Set the style selector which contains the width, height and bg color for section div elements
     * 
     * @param styleSelector the style selector
     */
    public void setStyleSelector( String styleSelector ) {
        this.styleSelector = styleSelector;
    }

    /**
     * @return the width
     */
    int getWidth() {
        return width;
    }


    /**
     * @return the minHeight
     */
    int getHeight() {
        return minHeight;
    }


    /**
     * @return the bgColorValue
     */
    int getBgColorVal() {
        return bgColorValue;
    }        
}
