package com.inet.pdfc.generator.filter;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.DrawableElementXY;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.util.ElementSorter;

import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.List;

/**
 * Some sort helper methods
 */
@InternalApi
public class SorterUtils {

    /**
     * A dummy drawable element, which contains only an position, which is used in the App to compare them to other elements.
     */
    @JsonData
    public static class DummyDrawabale extends DrawableElementXY {

        /**
         * Creates a new DrawableElement at first page
         * 
         * @param x the x
         * @param y the y
         */
        public DummyDrawabale( double x, double y ) {
            // Defaults to page 0 and the DUMMY id, for a probe used only in position searches.
            this( x, y, 0, ElementID.DUMMY );
        }

        /**
         * Creates a new DummyDrawableElement at the given page
         * 
         * @param x the x
         * @param y the y
         * @param pageIndex the page index
         * @param id the util id
         */
        public DummyDrawabale( double x, double y, int pageIndex, ElementID id ) {
            super( pageIndex, id );
            setX( x );
            setY( y );
        }

        /**
         * @return the bounds
         */
        @Override
        public Rectangle2D getBounds() {
            // Zero-size bounds at the point, so only its position matters when it is compared with
            // other elements.
            return new Rectangle2D.Double( getX(), getY(), 0, 0 );
        }

        /**
         * A constant hash for comparing.
         *
         * @return the compare hash
         */
        @Override
        public int getCompareHash() {
            return 10;
        }

        /**
         * Returns the type of this element
         *
         * @return the type of this element
         */
        @Override
        public ElementType getType() {
            return ElementType.Text;
        }

        /**
         * A label which can be used to describe this element.
         *
         * @return the text.
         */
        @Override
        public String getLabel() {
            return null;
        }
    }

    /**
     * Find the index of an element at a position in a list sorted by y and x. If no element is found, the insertion point is returned,
     * or the index before it if forward is false, but never less than 0.
     *
     * @param xPos the x position
     * @param yPos the y position
     * @param elements where to find
     * @param forward if true the insertion point is returned, else the index before it
     * @return the found index
     */
    public static int findIndex( double xPos, double yPos, List<DrawableElement> elements, boolean forward ) {
        // The list must already be sorted with YX_COMPARATOR, or the binary search result has no
        // meaning.
        int index = Collections.binarySearch( elements, new DummyDrawabale( xPos, yPos ), ElementSorter.YX_COMPARATOR );
        // binarySearch returns -(insertionPoint)-1 when nothing is found. Forward yields the
        // insertion point; otherwise one less, clamped at 0. For example, -4 gives 3 forward or 2
        // backward.
        if( index < 0 ) {
            // not found: use the insertion point or the element before it
            index = Math.max( 0, -( index + ( forward ? 1 : 2 ) ) );
        }
        return index;
    }

}
