/*
 * Finds the top-left corner of a page's content and moves elements so that this corner becomes the
 * origin, and later moves diff-group elements back. computeMargin takes the smallest x and the
 * smallest y of the qualifying elements, shiftElements subtracts that point from every element,
 * and shiftDiffGroups adds it back to the bounding and changed elements of diff groups on one
 * page.
 */
package com.inet.pdfc.generator.strict.filter;

import com.inet.logging.Logger;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.IDiffGroupBounds;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.util.LocationUtils;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.List;

public class MarginCalculator implements Serializable
{
    private static final Logger logger = PDFCCore.LOGGER_COMPARE;

    /**
     * The x and y minima are taken independently, so they can come from different elements:
     * elements at (50,300) and (80,40) give the margin (50,40). A null or empty list gives (0,0).
     */
    public Point computeMargin( List<DrawableElement> guessedElements )
    {
        if( guessedElements == null || guessedElements.size() == 0 )
        {
            return new Point( 0, 0 );
        }

        int leftMost = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        for( DrawableElement e : guessedElements )
        {
            Rectangle bounds = LocationUtils.getBounds( e );
            // Only elements with both width and height zero are skipped; a vertical line with zero
            // width still counts.
            if( bounds.width == 0 && bounds.height == 0 )
            {
                continue; // skip elements without extent
            }
            double xValue = e.getX();
            double yValue = e.getY();

            // Written as a negated check so that NaN coordinates are rejected as well as negative
            // ones.
            if( !(xValue >= 0 && yValue >= 0) )
            {
                if( logger.isDebug() )
                {
                    logger.debug( "found element with negative coordinates, ignoring for margin computation: " + xValue
                                      + ", " + yValue );
                }
                continue;
            }
            // The cast truncates, so an x of 12.7 contributes 12.
            leftMost = (int)Math.min( leftMost, xValue );
            minY = (int)Math.min( minY, yValue );
        }

        // Both values are always updated together, so both still being MAX_VALUE means no element
        // qualified.
        if( leftMost == Integer.MAX_VALUE && minY == Integer.MAX_VALUE )
        {
            return new Point( 0, 0 ); // no element with extent and non-negative coordinates
        }
        return new Point( leftMost, minY );
    }

    /**
     * Moves all elements by the negative margin, so that the margin becomes the origin of the page.
     *
     * @param elements complete list of elements for one page.
     * @param margin the margin to remove
     */
    public void shiftElements( List<DrawableElement> elements, Point margin )
    {
        if( elements == null )
        {
            return;
        }

        for( DrawableElement e : elements )
        {
            // Elements are changed in place; shiftDiffGroups later reverses exactly this
            // subtraction.
            e.setX( e.getX() - margin.x );
            e.setY( e.getY() - margin.y );
        }
    }

    /**
     * Moves the elements of the given diff groups that lie on the given page back by the margin.
     */
    public void shiftDiffGroups( int pageIndex, boolean first, List<CompareDiffGroup> diffGroups, Point margin )
    {
        if( (margin.x == 0 && margin.y == 0) || diffGroups == null || diffGroups.size() == 0 )
        {
            return;
        }

        // lastShifted and afterAngle carry identity across consecutive groups so that a boundary
        // element shared by neighbors is shifted only once: a group's before-bound is skipped if
        // it was the previous group's last diff element, and the previous after-bound is skipped
        // if it is this group's first diff element.
        PagedElement lastShifted = null;
        PagedElement afterAngle = null;
        for( DiffGroup group : diffGroups )
        {
            IDiffGroupBounds angles = group.getBoundingElements();
            PagedElement beforeAngle = first ? angles.getBeforeFirst() : angles.getBeforeSecond();
            if( beforeAngle != lastShifted )
            {
                shiftElement( beforeAngle, margin, pageIndex );
            }
            List<? extends PagedElement> diffList = first ? group.getRemovedElements() : group.getAddedElements();
            for( PagedElement element : diffList )
            {
                shiftElement( element, margin, pageIndex );
            }
            if( diffList.size() > 0 )
            {
                lastShifted = diffList.get( diffList.size() - 1 );
                if( afterAngle != diffList.get( 0 ) )
                {
                    shiftElement( afterAngle, margin, pageIndex );
                }
            }
            else
            {
                shiftElement( afterAngle, margin, pageIndex );
            }
            afterAngle = first ? angles.getAfterFirst() : angles.getAfterSecond();
        }
        // The after-bound of the last group has not been handled inside the loop yet.
        shiftElement( afterAngle, margin, pageIndex );
    }

    /**
     * Adds the margin back; null elements, elements on other pages and elements that are not
     * DrawableElement are left alone.
     */
    private void shiftElement( PagedElement element, Point margin, int pageIndex )
    {
        if( element == null || element.getPageIndex() != pageIndex )
        {
            return;
        }

        if( element instanceof DrawableElement )
        {
            DrawableElement drawable = (DrawableElement)element;
            drawable.setX( drawable.getX() + margin.x );
            drawable.setY( drawable.getY() + margin.y );
        }
    }
}
