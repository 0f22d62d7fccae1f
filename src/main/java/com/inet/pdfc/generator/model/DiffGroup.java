package com.inet.pdfc.generator.model;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.pdfc.config.ColorSetting;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.model.PagedElement;

import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * This class represents a diff group between two compared documents.<br>
 * It contains a list of modifications <br>
 */
@JsonData
@PublicApi
public abstract class DiffGroup implements Serializable {

    /**
     * This enum represents all kinds of difference groups.<br>
     * <br>
     * <b>Note:</b><br>
     * The type of the modification doesn't include the type of the elements that change.<br>
     * It defines if and how two groups of elements from both documents are compared.
     */
    @PublicApi
    public static enum GroupType implements ColorSetting {
        AddedOrRemoved( true ),
        Replaced( true ),
        Modified( true ),
        ValidationError( true ),
        MetadataChanged( true ),
        /**
         * Sync is the only type that is not painted, so valuesVisible leaves it out.
         */
        Sync( false );

        /**
         * Computed once when the class loads, keeping the order in which the constants are
         * declared.
         */
        private static final GroupType[] visibleTypes = Arrays.asList( values() ).stream().filter( ( v ) -> v.painted ).collect( Collectors.toList() ).toArray( new GroupType[0] );

        private boolean painted;
        
        private GroupType( boolean type ) {
            this.painted = type;
        }
        /**
         * Returns true, if that group should be shown and marked in the view area.<br>
         * All groups that definitely don't produce any output to the user should return false.
         */
        public boolean isTypePainted() {
            return painted;
        }

        /**
         * @return all types that are of {@link #isTypePainted()} true.
         */
        public static GroupType[] valuesVisible() {
            return visibleTypes;
        }

        public String getLocalizedName() {
            return Msg.getMsg( "Settings." + getTranslationKey() );
        }

        @Override
        public String getTyp() {
            return "GroupType";
        }

    }

    /**
     * Returns the list of removed elements
     */
    public abstract List<PagedElement> getRemovedElements();
    /**
     * Returns the list of added elements
     */
    public abstract List<PagedElement> getAddedElements();

    public abstract Rectangle getBounds( boolean first );

    public abstract int getDifferencesCount();

    public abstract IDiffGroupBounds getBoundingElements();

    @Override
    public String toString() {
        // A group with no type is shown as "Equal".
        return ( getType() != null ? getType().name() : "Equal" ) + ": " + getRemovedElements() + " -> " + getAddedElements();
    }

    public abstract List<Modification> getModifications();

    public abstract GroupType getType();


    /**
     * Page numbers are returned one-based; null means there are no modifications or no page could
     * be worked out.
     */
    public DifferencePages getDifferencePages( boolean first ) {
        List<Modification> modis = getModifications();
        if ( modis.size() > 0 ) {
            int minpage = -1;
            int maxpage = -1;
            for ( Modification m : modis ) {
                DifferencePages d = m.getDifferencePages( first );
                if( d == null ) {
                    continue;
                }
                // The first modification that has pages sets both limits; -1 means no page has
                // been found yet.
                if ( minpage == -1 ) {
                    minpage = d.getStartPage();
                    maxpage = d.getEndPage();
                }
                if ( d.getStartPage() < minpage ) {
                    minpage = d.getStartPage();
                }
                if ( d.getEndPage() > maxpage ) {
                    maxpage = d.getEndPage();
                }
            }
            // For example, with the element before the group on index 2 and the one after on index
            // 4, the result is pages 3 to 5; with only one neighbour known, its page is used for
            // both limits.
            if ( minpage == -1 ) {
                // no modification has pages, so use the elements around the group
                IDiffGroupBounds b = getBoundingElements();
                PagedElement before = first ? b.getBeforeFirst() : b.getBeforeSecond();
                PagedElement after = first ? b.getAfterFirst() : b.getAfterSecond();
                if ( before != null ) {
                    if ( after != null ) {
                        minpage = before.getPageIndex() + 1;
                        maxpage = after.getPageIndex() + 1;
                    } else {
                        minpage = before.getPageIndex() + 1;
                        maxpage = before.getPageIndex() + 1;
                    }
                } else if ( after != null ) {
                    minpage = after.getPageIndex() + 1;
                    maxpage = after.getPageIndex() + 1;
                } else {
                    return null; // we cant guess a page for that group
                }
            }
            if( minpage == -1 ) {
                return null;
            }
            return new DifferencePages( minpage, maxpage );
        } else {
            return null;
        }
    }

    /**
     * Returns true, if the group should be painted in the viewer.<br>
     * @return true if the group has any visibility on the document in the viewer
     */
    public abstract boolean isVisible();

}
