package com.inet.pdfc.results.painter;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.DiffGroup.GroupType;

import java.awt.Rectangle;
import java.util.List;
import java.util.Set;

/**
 * Implements a controller interface for the result UI.
 */
@InternalApi
public interface ScrollController {

    /**
     * Refreshes all layers.
     * 
     * @param left Defines whether the left hand components should be updated as well.
     * @param right Defines whether the right hand components should be updated as well.
     */
    public void updateLayers( boolean left, boolean right );

    /**
     * @return The total scroll height. Maybe zoomed or distorted.
     */
    public int getTotalScrollHeight();

    /**
     * Gets the scroll position for a requested document draw position.
     * 
     * @param drawPosition The document draw position
     * @param column {@link Column} to be tested.
     * @return the scroll position for a the {@link Column}
     */
    public int getScrollPositionForDrawPosition( int drawPosition, Column column );

    /**
     * Gets the height of the whole document for the requested {@link Column}.
     * 
     * @param column {@link Column} to be tested.
     * @return the height of the whole document for the requested {@link Column}.
     */
    public int getTotalDrawHeight( Column column );

    /**
     * Calculates the scroll area for a {@link DiffGroup}.
     * 
     * @param diffGroup that relevant {@link DiffGroup}.
     * @param startOffset An offset defining a an y offset at the top.
     * @return the area.
     */
    public Rectangle getScrollAreaForDiffGroup( DiffGroup diffGroup, int startOffset );

    /**
     * A column can be {@link Column#info}, {@link Column#first} or {@link Column#second}.
     */
    @InternalApi
    public enum Column {

        /**
         * The order of the constants sets their ordinal values.
         */
        first,
        second,
        info;

        /**
         * @return A column for the parameter.
         * @param isFirst A flag for the requested column.
         */
        public static Column get( boolean isFirst ) {
            // There is no boolean form for info; a false argument always gives second.
            return isFirst ? first : second;
        }
    }

    /**
     * ScrollRange contains information about a section of the scrolling controller and related {@link DiffGroup}s.
     */
    @InternalApi
    public class ScrollRange implements Comparable<Integer> {

        private int startScrollPosition;

        private int endScrollPosition;

        private List<DiffGroup> groups;

        /**
         * This field is never set here; hasType depends on it having been filled.
         */
        private Set<GroupType> types;

        /**
         * @param type
         * @return <code>true</code> if a the provided {@link GroupType} is found within all {@link DiffGroup}s.
         */
        public boolean hasType( GroupType type ) {
            return types.contains( type );
        }

        /**
         * @return The contained {@link DiffGroup}s.
         */
        public List<DiffGroup> getGroups() {
            return groups;
        }

        @Override
        public int compareTo( Integer o ) {
            int y = o.intValue();
            if( y < startScrollPosition ) {
                return 1;
            }
            if( y >= getEndScrollPosition() ) {
                return -1;
            }
            return 0;
        }

        @Override
        public String toString() {
            // The trailing number is the count of groups, not an id.
            return "Range " + startScrollPosition + " -> " + getEndScrollPosition() + " for " + ( groups == null ? 0 : groups.size() );
        }

        /**
         * @return The scroll position drawing from.
         */
        public int getStartScrollPosition() {
            return startScrollPosition;
        }

        /**
         * @return The scroll position drawing to.
         */
        public int getEndScrollPosition() {
            return endScrollPosition;
        }

    }
}
