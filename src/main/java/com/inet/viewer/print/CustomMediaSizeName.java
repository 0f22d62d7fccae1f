package com.inet.viewer.print;

import java.util.ArrayList;

import javax.print.attribute.EnumSyntax;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;

/**
 * Helper class to add a custom MediaSsize to the into the MediaSizeName enum. 
 *
 */
public class CustomMediaSizeName extends MediaSizeName {
    /**
     * Both lists are indexed by enumeration value: the name and instance of value n sit at index
     * n.
     */
    private static ArrayList customNames = new ArrayList();
    private static ArrayList customValues = new ArrayList();
    
    private static MediaSizeName[] cachedSizes;

    
    /**
     * Add a custom {@link MediaSize} to the <tt>MediaSize</tt> enumeration.
     * 
     * @param width the width
     * @param height the height
     * @param units the units of width and height
     */
    public CustomMediaSizeName( float width, float height, int units ) {
        // create a new MediaSizeName
        super(customNames.size());
        // super received the list size before these adds, so value and index stay equal. Width 210
        // and height 297 give "Custom 210.0 x 297.0". The MediaSize built below links itself to
        // this name, so its result is not stored.
        customNames.add( "Custom "+width+" x "+height );
        customValues.add( this );
        
        // link the current MediaSize to this MediaSizeName
        new CustomMediaSize(width, height, units, this);
    }
    
    /**
     * Create a dummy for extracting the String and Enum table.
     */
    private CustomMediaSizeName() {
        // Uses value 0 without being added to the lists; it exists only to reach the inherited
        // table.
        super(0);
    }
    
    /**
     * Returns the names of all custom media sizes, indexed by their enumeration value.
     */
    @Override
    protected String[] getStringTable() {
      String[] temp = new String[customNames.size()];
      return (String[])customNames.toArray(temp);
    }

    /**
     * Returns all custom media size names, indexed by their enumeration value.
     */
    @Override
    protected EnumSyntax[] getEnumValueTable() {
      MediaSizeName[] temp = new MediaSizeName[customValues.size()];
      return (MediaSizeName[])customValues.toArray(temp);
    }

    /**
     * Get the {@link MediaSizeName} enumeration values supported by this JDK
     * implementation.
     * 
     * @return MediaSizeName[]
     */
    protected MediaSizeName[] getEnumValues() {
        // Calls the MediaSizeName implementation, so this returns the standard JDK names, not the
        // custom entries.
        return (MediaSizeName[])super.getEnumValueTable();
    }
    
    /**
     * Get the {@link MediaSizeName} enumeration values supported by this JDK
     * implementation. Each call of this method returns the same cached array.
     * 
     * @see #getEnumValues()
     * @return MediaSizeName[]
     */
    public static MediaSizeName[] getCustomSizes() {
        if(cachedSizes == null) {
            // Filled once. Every caller gets the same array, so a change by one caller is seen by
            // all later callers.
            cachedSizes = (new CustomMediaSizeName()).getEnumValues();
        }
        return cachedSizes;
    }

    /**
     * Helper for establish {@link CustomMediaSizeName} for different orientations.
     */
    static class CustomMediaSize extends MediaSize {

// Instance Variables ----------------------------------------------------

        /**
         * Flag indicating that the given X dimension was larger than the Y
         * dimension, so X and Y are swapped when returned.
         */
        private final boolean landscape;

// Constructors -----------------------------------------------------------

        /**
         * Construct a paper size object given the X and Y measurement and the
         * units on in which they are expressed.
         *
         * @param x the X dimension
         * @param y the Y dimension
         * @param units value used to convert X and Y dimensions to micrometers
         * @param mediaSizeName as name for the media size
         */
        public CustomMediaSize(float x, float y, int units, MediaSizeName mediaSizeName ) {
            // MediaSize rejects an x larger than y, so the smaller dimension goes first and
            // landscape restores the order. For example, 297 x 210 is stored as 210 x 297 with
            // landscape true, and getX then returns 297.
            super( Math.min(x, y), Math.max(x, y), units, mediaSizeName );
            this.landscape = x > y;
        }

// Accessor Methods -------------------------------------------------------
        

        /**
         * Returns the X dimension of this media with the given units.
         *
         * @param units value to be used to convert X value
         *              coordinates being returned from micrometers to another
         *              unit
         * @return X dimension in the given units
         */
        @Override
        public  float getX(int units) {
            if(landscape)
                return super.getY(units);
            return super.getX(units);
        }

        /**
         * Returns the Y dimension of this media with the given units.
         *
         * @param units value to be used to convert Y value
         *              coordinates being returned from micrometers to another
         *              unit
         *
         * @return Y dimension in the given units
         */
        @Override
        public float getY(int units) {
            if(landscape)
                return super.getX(units);
            return super.getY(units);
        }
        
        /*
         * (non-Javadoc)
         * @see javax.print.attribute.standard.MediaSize#equals(java.lang.Object)
         */
        @Override
        public boolean equals( Object object ) {
            // Sizes that differ only in orientation are not equal.
            return super.equals( object ) && object instanceof CustomMediaSize && ((CustomMediaSize)object).landscape == landscape;
        }
    }
}
