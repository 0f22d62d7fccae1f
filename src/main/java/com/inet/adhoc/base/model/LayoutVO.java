package com.inet.adhoc.base.model;

import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Value Object for Layout of report
 */
public class LayoutVO extends VO {
    /**
     * the minimum proportions as result of the ruler segments
     */
    public static final int MIN_PROPORTION = 5;

    private int pageWidth,
            leftMargin,
            rightMargin,
            leftGap,
            rightGap,
            minWidth;

    private List<Integer> listOfPositions = new ArrayList<Integer>();

    private boolean active = true;

    /**
     * Creates a new instance of LayoutVO with default layout and active
     */
    public LayoutVO() {
        // Defaults are in 1/1440 inch: a page width of 11907, and 75 for both margins, both gaps
        // and the minimum width. The layout starts with no markers and is active.
        this( 11907, 75, 75, 75, 75, 75 );
    }

    /**
     *
     * @param pageWidth the width of page in 1/1440 inch
     * @param leftMargin the left margin in 1/1440 inch
     * @param leftGap the left gap in 1/1440 inch
     * @param rightGap the right gap in 1/1440 inch
     * @param rightMargin the right margin in 1/1440 inch
     * @param minWidth the minimum width
     */
    public LayoutVO( int pageWidth, int leftMargin, int rightMargin, int leftGap, int rightGap, int minWidth ) {
        this.pageWidth = pageWidth;
        this.leftMargin = leftMargin;
        this.rightMargin = rightMargin;
        this.leftGap = leftGap;
        this.rightGap = rightGap;
        this.minWidth = minWidth;
    }

    /**
     *
     * @return the width of page in 1/1440 inch
     */
    public int getPageWidth() {
        return pageWidth;
    }

    /**
     *
     * @return the left margin in 1/1440 inch
     */
    public int getLeftMargin() {
        return leftMargin;
    }

    /**
     *
     * @return the right margin in 1/1440 inch
     */
    public int getRightMargin() {
        return rightMargin;
    }

    /**
     *
     * @return the left gap in 1/1440 inch
     */
    public int getLeftGap() {
        return leftGap;
    }

    /**
     *
     * @return the right gap in 1/1440 inch
     */
    public int getRightGap() {
        return rightGap;
    }

    /**
     *
     * @return the minimum width
     */
    public int getMinWidth() {
        return minWidth;
    }

    /**
     *
     * @return a list of Integer which containing all marker positions in range from 0 to pageWidth
     */
    public List<Integer> getListOfPositions() {
        // Returns the live list, not a copy, so changes a caller makes to it change this layout
        // directly.
        return listOfPositions;
    }

    /**
     * Returns a list of Integers which containing all marker positions that
     * should be visible in the report documenter.
     *
     * @return a list of Integers with all visible marker positions in range from 0 to pageWidth
     */
    public List<Integer> getVisibleListOfPositions() {
        // Markers are only visible left of pageWidth - rightMargin - 2*leftGap - minWidth. With
        // the defaults that is 11907 - 75 - 150 - 75 = 11607.
        int widthOfUsedArea = this.pageWidth - this.rightMargin - 2 * this.leftGap - this.minWidth;
        List<Integer> v = new ArrayList<Integer>( listOfPositions.size() );
        Iterator<Integer> markers = listOfPositions.iterator();
        while (markers.hasNext()) {
            Integer marker = markers.next();
            // The loop stops at the first marker outside the area, so it relies on markers being
            // sorted in ascending order. A later marker that is smaller would still be dropped.
            if( marker.intValue() < widthOfUsedArea ) {
                v.add( marker );
            } else {
                break;
            }
        }

        return v;
    }

    /**
     * sets a list of Integer which containing all separator positions in range from 0 to pageWidth
     *
     * @param list a list of Integer which containing all separator positions in range from 0 to pageWidth
     */
    public void setListOfPositions( List<Integer> list ) {
        // Copies the elements into the list this object owns, so later changes to the caller's
        // list do not reach this layout. A null argument leaves the list empty.
        this.listOfPositions.clear();
        if( list != null ) {
            this.listOfPositions.addAll( list );
        }
    }

    /**
     * @see com.inet.adhoc.base.model.VO#copy()
     */
    public LayoutVO copy() {
        LayoutVO vo = new LayoutVO();
        vo.pageWidth = this.pageWidth;
        vo.leftMargin = this.leftMargin;
        vo.rightMargin = this.rightMargin;
        vo.leftGap = this.leftGap;
        vo.rightGap = this.rightGap;
        vo.minWidth = this.minWidth;
        vo.active = this.active;
        // A shallow clone is enough because Integer is immutable. The cast relies on
        // listOfPositions always being an ArrayList, which every assignment in this class ensures.
        vo.listOfPositions = (List<Integer>) ( (ArrayList<Integer>) this.listOfPositions ).clone();
        return vo;
    }

    /**
     * @see com.inet.adhoc.base.model.VO#getXMLElement(Document, Locale)
     */
    public Element getXMLElement( Document xml, Locale lang ) {
        Element layout = xml.createElement( AdHocXmlTag.Layout.name() );
        AdHocXmlAttribute.setAttribute( layout, AdHocXmlAttribute.pageWidth, String.valueOf( pageWidth ) );
        AdHocXmlAttribute.setAttribute( layout, AdHocXmlAttribute.marginLeft, String.valueOf( leftMargin ) );
        AdHocXmlAttribute.setAttribute( layout, AdHocXmlAttribute.marginRight, String.valueOf( rightMargin ) );
        AdHocXmlAttribute.setAttribute( layout, AdHocXmlAttribute.gapLeft, String.valueOf( leftGap ) );
        AdHocXmlAttribute.setAttribute( layout, AdHocXmlAttribute.gapRight, String.valueOf( rightGap ) );
        AdHocXmlAttribute.setAttribute( layout, AdHocXmlAttribute.minWidth, String.valueOf( minWidth ) );
        AdHocXmlAttribute.setAttribute( layout, AdHocXmlAttribute.active, String.valueOf( active ) );
        // With no markers the value attribute is left out entirely. readXMLElement treats a
        // missing or empty value as "no positions to read".
        if( !listOfPositions.isEmpty() ) {
            StringBuilder value = new StringBuilder();
            for( int i = 0; i < listOfPositions.size(); i++ ) {
                if( i != 0 ) {
                    value.append( ";" );
                }
                value.append( listOfPositions.get( i ) );
            }

            AdHocXmlAttribute.setAttribute( layout, AdHocXmlAttribute.value, value.toString() );
        }

        return layout;
    }

    /**
     * @see com.inet.adhoc.base.model.VO#readXMLElement(Element)
     */
    public void readXMLElement( Element xmlElement ) {
        pageWidth = Integer.parseInt( AdHocXmlAttribute.getAttribute( xmlElement, AdHocXmlAttribute.pageWidth ) );
        leftMargin = Integer.parseInt( AdHocXmlAttribute.getAttribute( xmlElement, AdHocXmlAttribute.marginLeft ) );
        rightMargin = Integer.parseInt( AdHocXmlAttribute.getAttribute( xmlElement, AdHocXmlAttribute.marginRight ) );
        leftGap = Integer.parseInt( AdHocXmlAttribute.getAttribute( xmlElement, AdHocXmlAttribute.gapLeft ) );
        rightGap = Integer.parseInt( AdHocXmlAttribute.getAttribute( xmlElement, AdHocXmlAttribute.gapRight ) );
        minWidth = Integer.parseInt( AdHocXmlAttribute.getAttribute( xmlElement, AdHocXmlAttribute.minWidth ) );
        active = Boolean.parseBoolean( AdHocXmlAttribute.getAttribute( xmlElement, AdHocXmlAttribute.active ) );
        String value = AdHocXmlAttribute.getAttribute( xmlElement, AdHocXmlAttribute.value );
        // The marker list is replaced only when the value is non-empty. Otherwise the positions
        // already held stay as they were.
        if( value.length() > 0 ) {
            this.listOfPositions = new ArrayList<Integer>();
            // Parses the ';'-joined form written by getXMLElement. A non-numeric entry throws
            // NumberFormatException.
            for( String element : value.split( ";" ) ) {
                listOfPositions.add( Integer.valueOf( element ) );
            }
        }
    }

    /**
     * @see com.inet.adhoc.base.model.VO#equals(Object)
     */
    public boolean equals( Object obj ) {
        // The active flag does not take part in equality; only the geometry and the marker
        // positions do.
        if( !( obj instanceof LayoutVO ) ) {
            return false;
        }
        final LayoutVO layoutVO = (LayoutVO)obj;
        if( pageWidth != layoutVO.pageWidth ) {
            return false;
        }
        if( leftMargin != layoutVO.leftMargin ) {
            return false;
        }
        if( rightMargin != layoutVO.rightMargin ) {
            return false;
        }
        if( leftGap != layoutVO.leftGap ) {
            return false;
        }
        if( rightGap != layoutVO.rightGap ) {
            return false;
        }
        if( minWidth != layoutVO.minWidth ) {
            return false;
        }
        //Check if the Marker-Lists, which are integers, are equal
        if( listOfPositions.size() != layoutVO.listOfPositions.size() ) {
            return false;
        }
        for( int i = 0; i < listOfPositions.size(); i++ ) {
            if( !listOfPositions.get( i ).equals( layoutVO.listOfPositions.get( i ) ) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * changes the positions of the separators to fit with other specified layout
     *
     * @param newLayout the specified layout
     */
    public void changeLayout( LayoutVO newLayout ) {
        int counter = listOfPositions.size() + 1;
        // Nothing changes unless at least one geometry value differs. The widths must be read by
        // getMarkerWidth before the fields below are overwritten, because it measures them against
        // this layout's current page width and margins.
        if( pageWidth != newLayout.pageWidth || leftMargin != newLayout.leftMargin || rightMargin != newLayout.rightMargin || minWidth != newLayout.minWidth || leftGap != newLayout.leftGap || rightGap != newLayout.rightGap ) {
            if( counter > 0 ) {
                int availableWidth = newLayout.pageWidth - newLayout.leftMargin - newLayout.rightMargin;
                List<Integer> width = getMarkerWidth();
                // scaleWidth is called on newLayout, so the gaps of the new layout decide each
                // column's minimum and maximum.
                width = newLayout.scaleWidth( width, newLayout.minWidth, availableWidth );
                setMarkerAsWidth( width );
            }
            pageWidth = newLayout.pageWidth;
            leftMargin = newLayout.leftMargin;
            rightMargin = newLayout.rightMargin;
            minWidth = newLayout.minWidth;
            leftGap = newLayout.leftGap;
            rightGap = newLayout.rightGap;
        }
    }

    /**
     * Strecht the given Column width list so that all columns use the maximum width
     *
     * @param width a list of Integers with unscaled widths
     * @param minW the given minimum columns width as Integer
     * @param maxWidth the width of area which occupated by the complete marker
     * @return a list of Integers with scaled width
     */
    public List<Integer> scaleWidth( List<Integer> width, int minW, int maxWidth ) {
        // Builds one minimum per column, all equal to minW, and hands them to the list-based
        // overload.
        List<Integer> minWidth = new ArrayList<Integer>( width.size() );
        for( int i = 0; i < width.size(); i++ ) {
            minWidth.add( new Integer( minW ) );
        }
        return scaleWidth( width, minWidth, maxWidth );
    }

    /**
     * Strecht the given width so that all sub lists in marker use the maximum width
     *
     * @param list a list of Integers
     * @param minWPerColumnList the minimum width per column
     * @param availableWidth the avaliable width
     * @return the given list of Integers with scaled width
     */
    public List<Integer> scaleWidth( List<Integer> list, List<Integer> minWPerColumnList, int availableWidth ) {
        int origWidth = 0;
        int scaledWidth = 0;
        int i = 0;
        //if the space is too small we allocate the minimum layout, and distribute the space between all cells
        for( i = 0; i < list.size(); i++ ) {
            int colWidth = list.get( i );
            // Each column is bounded by minW + gaps at the low end and MIN_PROPORTION * minW +
            // gaps at the high end. For example, with minW 75 and both gaps 75 the bounds are 225
            // and 525.
            int maxColWidth = MIN_PROPORTION * minWPerColumnList.get( i ) + leftGap + rightGap;
            int minColWidth = minWPerColumnList.get( i ) + leftGap + rightGap;
            int tmpWidth = colWidth;
            if( colWidth > maxColWidth ) {
                tmpWidth = maxColWidth;
            } else if( colWidth < minColWidth ) {
                tmpWidth = minColWidth;
            }
            // Stops at the first column whose clamped width no longer fits. After the loop, i is
            // the number of columns that fit, and the columns from i onward are handled by the
            // final loop. If not even the first column fits, origWidth stays 0 and the double
            // division below yields Infinity.
            if( scaledWidth + tmpWidth > availableWidth ) {
                break;
            }
            scaledWidth += tmpWidth;
            origWidth += colWidth;
        }
        double changeFactor = (double)availableWidth / (double)origWidth;
        int remainSize = availableWidth;
        // Widening case. Columns that would still stay under their minimum after scaling are
        // pinned to it and marked null in the copy. The remaining space is then shared among the
        // other columns in proportion to their size. Example: available 1000, widths 100 and 400,
        // minimum 225. The factor is 2, and 200 < 225, so the first column is pinned to 225. That
        // leaves 775 for 400 original, so the second column becomes 775.
        if( changeFactor >= 1 ) {
            List<Integer> copy = new ArrayList<Integer>( list );
            for( int j = 0; j < i; j++ ) {
                int colWidth = copy.get( j );
                int minColWidth = minWPerColumnList.get( j ) + leftGap + rightGap;
                if( colWidth * changeFactor < minColWidth ) {
                    list.set( j, new Integer( minColWidth ) );
                    copy.set( j, null );
                    // Together with the next two lines this nets origWidth -= colWidth, which
                    // removes the pinned column from the original total.
                    origWidth += minColWidth - colWidth;
                    remainSize -= minColWidth;
                    origWidth -= minColWidth;
                }
            }
            // If the unpinned columns already fill the space exactly, no further scaling is
            // needed.
            if( origWidth == availableWidth ) {
                return list;
            }
            //columnWidth broader
            changeFactor = (double)remainSize / (double)origWidth;
            for( int j = 0; j < i; j++ ) {
                Integer colWidth = copy.get( j );
                if( colWidth != null ) {
                    list.set( j, new Integer( (int)Math.round( colWidth * changeFactor ) ) );
                }
            }
        } else {
            //columnWidth small
            int sizeToChange = 0;
            for( int j = 0; j < i; j++ ) {
                int colWidth = list.get( j );
                int maxColWidth = MIN_PROPORTION * minWPerColumnList.get( j ) + leftGap + rightGap;
                int minColWidth = minWPerColumnList.get( j ) + leftGap + rightGap;
                int tmpWidth = colWidth;
                if( colWidth < minColWidth ) {
                    tmpWidth = minColWidth;
                    remainSize -= tmpWidth;
                } else if( colWidth > maxColWidth ) {
                    if( colWidth * changeFactor <= maxColWidth ) {
                        tmpWidth = maxColWidth;
                        remainSize -= tmpWidth;
                    } else {
                        sizeToChange += colWidth;
                    }
                } else {
                    remainSize -= colWidth;
                }
                list.set( j, new Integer( tmpWidth ) );
            }
            // Only the columns that are still above their maximum are scaled below. Those columns
            // are exactly the ones counted in sizeToChange.
            changeFactor = (double)remainSize / (double)sizeToChange;
            for( int j = 0; j < i; j++ ) {
                int size = list.get( j );
                //if size is smaller or equal the maxColWidth, so it is already correct
                if( size > MIN_PROPORTION * minWPerColumnList.get( j ) + leftGap + rightGap ) {
                    list.set( j, new Integer( (int)Math.round( size * changeFactor ) ) );
                }
            }
        }
        // Columns that did not fit are scaled by the last factor. They never end up below
        // MIN_PROPORTION * minimum + gaps.
        for( int j = i; j < list.size(); j++ ) {
            int size = (int)Math.round( list.get( j ) * changeFactor );
            int min = MIN_PROPORTION * minWPerColumnList.get( j ) + leftGap + rightGap;
            if( size < min ) {
                size = min;
            }
            list.set( j, new Integer( size ) );
        }
        return list;
    }

    /**
     * Return a list of Integers with all marker widths
     *
     * @return a list of Integers with all marker widths
     */
    public List<Integer> getMarkerWidth() {
        // The first width is measured from leftMargin to the first marker, and each following
        // width from one marker to the next. The last width is pageWidth - rightMargin -
        // lastMarker. Example with the defaults and one marker at 4000: the widths
        // are 3925 and 7832.
        List<Integer> width = new ArrayList<Integer>( listOfPositions.size() + 1 );
        int tmp = leftMargin;
        for( int i = 0; i < listOfPositions.size(); i++ ) {
            int pos = listOfPositions.get( i );
            width.add( new Integer( pos - tmp ) );
            tmp = pos;
        }
        width.add( new Integer( pageWidth - rightMargin - tmp ) );
        return width;
    }

    /**
     * Set the given widths as separator positions
     *
     * @param width a list of Integers with all widths
     *
     */
    public void setMarkerAsWidth( List<Integer> width ) {
        listOfPositions.clear();
        // n widths give n - 1 markers, so fewer than two widths leave no markers. A null argument
        // still clears the list.
        if( width == null || width.size() < 2 ) {
            return;
        }
        int pos = 0;
        for( int i = 0; i < width.size() - 1; i++ ) {
            pos += width.get( i );
            // Markers are running sums shifted by leftMargin. For widths 300, 500 and 200 with
            // leftMargin 75 they are 375 and 875; the last width sets no marker.
            listOfPositions.add( new Integer( pos + leftMargin ) );
        }
    }

    /**
     * returns true if all columns are visible, otherwise false
     * @return true if all columns are visible, otherwise false
     */
    public boolean isCompletelyVisible() {
        if( this.listOfPositions.size() == 0 ) {
            return true;
        }
        int lastMarker = this.listOfPositions.get( this.listOfPositions.size() - 1 ).intValue();
        // Uses the same bound as getVisibleListOfPositions (leftGap << 1 is 2 * leftGap). Only the
        // last marker is checked, which assumes the markers are in ascending order.
        return lastMarker <= this.pageWidth - this.rightMargin - this.minWidth - ( this.leftGap << 1 );
    }

    /**
     * @return see title
     */
    public boolean isActive() {
        return this.active;
    }

    /**
     * sets the active state
     * @param active the new active state
     */
    public void setActive( boolean active ) {
        this.active = active;
    }
}
