/*
 * Acts as a page comparator that measures the content margin of both pages, stores the pair under
 * the before page's index, and shifts both pages' elements so that content starts at the origin.
 * When the margins differ by more than the left-corner tolerance on either axis, it reports one
 * MetadataChanged group built from two page-standing elements. restoreMargins must be called later
 * with the same page index to move diff-group elements back, using the before margin for removed
 * elements and the after margin for added ones.
 */
package com.inet.pdfc.generator.strict.filter;

import com.inet.annotations.JsonData;
import com.inet.logging.Logger;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.diff.PageMarginDiff;
import com.inet.pdfc.generator.strict.compare.PageComparator;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.model.i18n.Messages;
import com.inet.pdfc.util.CollectionUtils;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MarginDetector implements PageComparator, Serializable
{
    private static final Logger logger = PDFCCore.LOGGER_COMPARE;

    private MarginCalculator finder = new MarginCalculator();

    /**
     * Keyed by the before page's index, not by the pageId argument; a later call for the same
     * index overwrites the pair.
     */
    private Map<Integer, MarginPair> marginsByPage = new HashMap<>();

    /**
     * Compared per axis with a strict greater-than, so a difference equal to the tolerance is not
     * reported.
     */
    private int leftCornerTolerance;

    public MarginDetector( IProfile profile )
    {
        leftCornerTolerance = profile.getInt( PDFCProperty.TOLERANCE_PAGE_LEFTCORNER );
    }

    @Override
    public List<CompareDiffGroup> comparePages( Page beforePage, Page afterPage, int pageId, int pagePairs )
    {
        // Margins are measured on visible elements only, yet the shift below applies to the full
        // element list, invisible elements included.
        Point page1Margin = finder.computeMargin( beforePage.getElementList().getListOfVisibleElements() );
        Point page2Margin = finder.computeMargin( afterPage.getElementList().getListOfVisibleElements() );

        MarginPair marginPair = new MarginPair( page1Margin, page2Margin );
        int pageIndex = beforePage.getPageIndex();
        marginsByPage.put( pageIndex, marginPair );

        finder.shiftElements( beforePage.getElementList().getList(), page1Margin );
        finder.shiftElements( afterPage.getElementList().getList(), page2Margin );

        if( logger.isDebug() )
        {
            if( !page1Margin.equals( page2Margin ) )
            {
                logger.debug( "Detected margin difference: " + (page2Margin.x - page1Margin.x) + ", "
                                  + (page2Margin.y - page1Margin.y) + " from old to new page." );
            }
        }

        // Example: margins (40,50) and (43,50) with tolerance 2 differ by 3 in x and produce the
        // group; with tolerance 3 nothing is reported.
        if( Math.abs( page1Margin.x - page2Margin.x ) > leftCornerTolerance
            || Math.abs( page1Margin.y - page2Margin.y ) > leftCornerTolerance )
        {
            List details = new ArrayList<>();
            details.add( new PageMarginDiff( page1Margin, page2Margin ) );
            // Each impostor spans from the origin to that page's margin point and carries the
            // before page's index.
            PageImpostor backgroundModif1 = new PageImpostor( new Rectangle( 0, 0, page1Margin.x, page1Margin.y ), pageIndex );
            PageImpostor backgroundModif2 = new PageImpostor( new Rectangle( 0, 0, page2Margin.x, page2Margin.y ), pageIndex );
            Modification mod = new Modification( DiffGroup.GroupType.MetadataChanged, backgroundModif1, backgroundModif2, details );
            return CollectionUtils.toList( new CompareDiffGroup[] { new CompareDiffGroup( mod, DiffGroup.GroupType.MetadataChanged ) } );
        }

        // Within tolerance the result is null, not an empty list.
        return null;
    }

    public void restoreMargins( int pageIndex, List<CompareDiffGroup> diffGroups )
    {
        // comparePages must already have run for this page index; otherwise marginPair is null and
        // the next line throws.
        MarginPair marginPair = marginsByPage.get( pageIndex );

        finder.shiftDiffGroups( pageIndex, true, diffGroups, marginPair.beforeMargin );
        finder.shiftDiffGroups( pageIndex, false, diffGroups, marginPair.afterMargin );
    }

    @JsonData
    private static class PageImpostor extends DrawableElement
    {

        private final int pageIndex;

        private Rectangle outline;

        public PageImpostor( Rectangle outline, int pageIndex )
        {
            super( pageIndex, new ElementID( false, pageIndex, outline.x, outline.y, outline.width, outline.height ) );
            this.outline = outline;
            this.pageIndex = pageIndex;
        }

        @Override
        public Rectangle2D getBounds()
        {
            return outline;
        }

        @Override
        public String getLabel()
        {
            // The page number in the label is one-based: page index 0 is shown as 1.
            return Messages.getMsgOne( "ElementType." + getType(), Integer.toString( pageIndex + 1 ) );
        }

        @Override
        public String toString()
        {
            return getLabel();
        }

        @Override
        public ElementType getType()
        {
            return ElementType.Page;
        }

        @Override
        public void setX( double x )
        {
            // the outline is not moved
        }

        @Override
        public void setY( double y )
        {
            // the outline is not moved
        }

        @Override
        public double getX()
        {
            return getBounds().getX();
        }

        @Override
        public double getY()
        {
            return getBounds().getY();
        }

        @Override
        public int getCompareHash()
        {
            return -1;
        }
    }

    /**
     * Holds the margins of the before and after page measured in one comparePages call.
     */
    private static class MarginPair implements Serializable
    {
        private Point beforeMargin;

        private Point afterMargin;

        public MarginPair( Point beforeMargin, Point afterMargin )
        {
            this.beforeMargin = beforeMargin;
            this.afterMargin = afterMargin;
        }
    }
}
