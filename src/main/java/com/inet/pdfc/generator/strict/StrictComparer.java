/*
 * Compares two documents strictly page by page: addPage queues left and right pages, and
 * getDiffGroups pairs them in arrival order, runs every configured PageComparator on each pair and
 * sorts that pair's change groups by vertical position. When the input is done, a page with no
 * counterpart becomes one group covering the whole page. leftOffset and rightOffset add up page
 * heights, so group bounds use one running vertical coordinate per document. The optional margin
 * detector runs as the first comparer and restores margins afterward, and reset stops further
 * comparing.
 */
package com.inet.pdfc.generator.strict;

import com.inet.pdfc.config.CompareType;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.ConfigurableDataSource;
import com.inet.pdfc.generator.DataGeneratorListener;
import com.inet.pdfc.generator.DataSource;
import com.inet.pdfc.generator.PageCountListener;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.postcompare.AnnotationComparator;
import com.inet.pdfc.generator.postcompare.ControlElementComparator;
import com.inet.pdfc.generator.postcompare.ImageComparator;
import com.inet.pdfc.generator.postcompare.ShapeDiffComparator;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.generator.strict.compare.PageComparator;
import com.inet.pdfc.generator.strict.compare.annotation.AnnotationCompareForm;
import com.inet.pdfc.generator.strict.compare.forms.FormPageComparator;
import com.inet.pdfc.generator.strict.compare.forms.ImageCompareForm;
import com.inet.pdfc.generator.strict.compare.forms.LineCompareForm;
import com.inet.pdfc.generator.strict.compare.text.TextPageComparator;
import com.inet.pdfc.generator.strict.filter.MarginDetector;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.model.i18n.Messages;
import com.inet.pdfc.util.EnumParser;
import com.inet.pdfc.util.Pair;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * DataSource implementation for the strict comparison.
 */
public class StrictComparer implements ConfigurableDataSource<Page>
{
    /**
     * Stands for a whole page as a single element, so a page missing on one side can be reported
     * as one added or removed element.
     */
    private static class PageElement implements PagedElement
    {
        private final int pageIndex;

        private Rectangle outline;

        /**
         * @param outline the bounds of the page
         * @param pageIndex the index of the page
         */
        public PageElement( Rectangle outline, int pageIndex )
        {
            this.outline = outline;
            this.pageIndex = pageIndex;
        }

        @Override
        public String getLabel()
        {
            // The label comes from the ElementType.Page message with the page number counted from
            // 1.
            return Messages.getMsgOne( "ElementType." + getType(), Integer.toString( pageIndex + 1 ) );
        }

        @Override
        public int getPageIndex()
        {
            return pageIndex;
        }

        @Override
        public Rectangle2D getBounds()
        {
            return outline;
        }

        @Override
        public ElementType getType()
        {
            return ElementType.Page;
        }

        @Override
        public String toString()
        {
            return getLabel();
        }
    }

    /**
     * Pages waiting for a partner, in arrival order; each compare step takes the head of both
     * queues.
     */
    private LinkedList<Page> pendingLeftPages = new LinkedList<>();

    private LinkedList<Page> pendingRightPages = new LinkedList<>();

    /**
     * Running vertical offsets: the sum of the heights of pages already processed on each side,
     * passed to the page comparators and used for the bounds of single-side groups.
     */
    private float leftOffset = 0;

    private float rightOffset = 0;

    /**
     * Page indices of the last processed step, returned by getSyncOffsets.
     */
    private Pair<Integer> lastPageIndices = new Pair<>( 0, 0 );

    private MarginDetector marginDetector;

    /**
     * Run in list order on every page pair, with the margin detector first when present.
     */
    private transient List<PageComparator> comparers = new ArrayList<>();

    private transient boolean stopped = false;

    /**
     * Creates a new comparer
     *
     * @param config the actual configuration
     */
    public StrictComparer( IProfile config )
    {
        // A MARGIN entry in the FILTERS text enables the margin detector, which also serves as the
        // first comparer.
        if( config.getString( PDFCProperty.FILTERS ).contains( "MARGIN" ) )
        {
            marginDetector = new MarginDetector( config );
            comparers.add( marginDetector );
        }
        addComparers( config );
    }

    private void addComparers( IProfile config )
    {
        // Adds one comparer per configured compare type, except LINE, which adds one for lines,
        // curves and shapes and one for form controls, both using the line form.
        for( CompareType type : EnumParser.getConfiguredValues( config, PDFCProperty.COMPARE_TYPES, CompareType.class ) )
        {
            switch( type )
            {
                case IMAGE:
                    comparers.add( new FormPageComparator( new ImageComparator( config ), new ImageCompareForm( config ) ) );
                    break;
                case LINE:
                    comparers.add( new FormPageComparator( new ShapeDiffComparator( config ), new LineCompareForm( config ), ElementType.Line,
                            ElementType.LineHorizontal, ElementType.LineVertical, ElementType.Curve, ElementType.Shape ) );
                    comparers.add( new FormPageComparator( new ControlElementComparator(), new LineCompareForm( config ), ElementType.ControlCheckBox,
                            ElementType.ControlList, ElementType.ControlSignature, ElementType.ControlText ) );
                    break;
                case TEXT:
                    comparers.add( new TextPageComparator( config ) );
                    break;
                case ANNOTATION:
                    comparers.add( new FormPageComparator( new AnnotationComparator( config ), new AnnotationCompareForm() ) );
                    break;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void addPage( Page aPage, boolean left )
    {
        // Null pages are ignored; pages are only queued here, and comparing waits for
        // getDiffGroups.
        if( aPage != null )
        {
            if( left )
            {
                pendingLeftPages.add( aPage );
            }
            else
            {
                pendingRightPages.add( aPage );
            }
        }
    }

    @Override
    public DataSource.SourceState getState()
    {
        if( pendingLeftPages.isEmpty() )
        {
            if( pendingRightPages.isEmpty() )
            {
                return DataSource.SourceState.starvingBoth;
            }
            else
            {
                return DataSource.SourceState.starvingLeft;
            }
        }
        else
        {
            if( pendingRightPages.isEmpty() )
            {
                return DataSource.SourceState.starvingRight;
            }
            else
            {
                return DataSource.SourceState.canCompare;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getStartIndex( boolean left )
    {
        // Index of the next page to compare on that side, or -1 when its queue is empty.
        Page page = ( left ? pendingLeftPages : pendingRightPages ).peek();
        if( page != null )
        {
            // Reported index is the next pending page's index.
            return page.getPageIndex();
        }
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getWindowSize( boolean left )
    {
        // One page at a time is compared, so the window is 1 while a page waits and -1 otherwise.
        if( ( left && pendingLeftPages.isEmpty() ) || ( !left && pendingRightPages.isEmpty() ) )
        {
            return -1;
        }
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTotalPages( int leftCount, int rightCount )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<CompareDiffGroup> getDiffGroups( boolean done )
    {
        // Before the end, a step needs a page on each side; with done, the minimum drops to 0, so
        // leftover pages of the longer document are drained as single-side groups.
        return compareAvailable( done ? 0 : 1 );
    }

    private List<CompareDiffGroup> compareAvailable( int minStartPages )
    {
        final List<CompareDiffGroup> diffGroups = new ArrayList<>();

        while( pendingLeftPages.size() >= minStartPages && pendingRightPages.size() >= minStartPages )
        {
            if( pendingLeftPages.isEmpty() && pendingRightPages.isEmpty() )
            {
                // Left and right are done: end all group analysis
                break;
            }
            // After reset, the groups found so far are returned and the rest of the pages stay
            // queued.
            if( stopped )
            {
                return diffGroups;
            }
            Page leftPage = pendingLeftPages.poll();
            Page rightPage = pendingRightPages.poll();
            if( leftPage == null && rightPage == null )
            {
                break;
            }
            int leftPageIndex = 0;
            int rightPageIndex = 0;
            // Left page missing: the right page becomes one added group, its left bounds are
            // placed 2 units above the current left offset, and only the right offset advances.
            if( leftPage == null )
            {
                leftPageIndex = rightPage.getPageIndex();
                CompareDiffGroup group = createSingleSideGroup( rightPage, true );
                group.getBounds( true ).y = (int)( leftOffset - 2f );
                diffGroups.add( group );
                rightOffset += rightPage.getHeight();
            }
            else if( rightPage == null )
            {
                // Right page missing: the left page becomes one removed group, its right bounds
                // sit 2 units above the right offset, and only the left offset advances.
                rightPageIndex = leftPage.getPageIndex();
                CompareDiffGroup group = createSingleSideGroup( leftPage, false );
                group.getBounds( false ).y = (int)( rightOffset - 2f );
                diffGroups.add( group );
                leftOffset += leftPage.getHeight();
            }
            else
            {
                leftPageIndex = leftPage.getPageIndex();
                rightPageIndex = rightPage.getPageIndex();
                diffGroups.addAll( comparePages( leftPage, rightPage ) );
                // Both offsets advance by the floored taller height so they stay in step; a left
                // page 842.5 high next to a right page 792 high adds 842 to both.
                float pageHeight = (float)Math.floor( Math.max( leftPage.getHeight(), rightPage.getHeight() ) );
                leftOffset += pageHeight;
                rightOffset += pageHeight;
            }
            lastPageIndices = new Pair<>( leftPageIndex, rightPageIndex );
        }
        return diffGroups;
    }

    private List<CompareDiffGroup> comparePages( Page leftPage, Page rightPage )
    {
        List<CompareDiffGroup> result = new ArrayList<>();
        for( PageComparator comparer : comparers )
        {
            // Offsets are cut to int for the comparers, and a comparer returning null adds
            // nothing.
            final List<CompareDiffGroup> pageDiffGroups = comparer.comparePages( leftPage, rightPage, (int)leftOffset, (int)rightOffset );
            if( pageDiffGroups != null )
            {
                result.addAll( pageDiffGroups );
            }
        }
        if( marginDetector != null )
        {
            // Margins are restored on the joined result of all comparers, keyed by the left page
            // index.
            marginDetector.restoreMargins( leftPage.getPageIndex(), result );
        }
        // Sorting is per page pair, so groups of different pages keep their page order.
        Collections.sort( result, new GroupYComparator() );
        return result;
    }

    /**
     * A new page was added without a corresponding other side
     *
     * @param aPage the page without a counterpart
     * @param aLeft true if the left side is missing and the page is added
     */
    protected CompareDiffGroup createSingleSideGroup( Page aPage, boolean aLeft )
    {
        // aLeft true puts the page in the added list, otherwise in the removed list; the side
        // without a page gets an empty rectangle at its current offset, while the page side gets
        // the page bounds moved down by its own offset.
        PageElement element = new PageElement( aPage.getBounds().getBounds(), aPage.getPageIndex() );

        List<PagedElement> added = new ArrayList<>();
        List<PagedElement> removed = new ArrayList<>();
        if( aLeft )
        {
            added.add( element );
        }
        else
        {
            removed.add( element );
        }
        final CompareDiffGroup group = new CompareDiffGroup( removed, added, null, null, null, null, DiffGroup.GroupType.AddedOrRemoved );
        final Rectangle bounds = aPage.getBounds().getBounds();
        if( aLeft )
        {
            bounds.y += rightOffset;
            group.setBounds( new Rectangle( 0, (int)leftOffset, 0, 0 ), true );
            group.setBounds( bounds, false );
        }
        else
        {
            bounds.y += leftOffset;
            group.setBounds( bounds, true );
            group.setBounds( new Rectangle( 0, (int)rightOffset, 0, 0 ), false );
        }
        return group;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Pair<Integer> getSyncOffsets()
    {
        return lastPageIndices;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFinished( boolean aIsFinished )
    {
    }

    @Override
    public void initialize( DataGeneratorListener listener, IProfile initConfig, PageCountListener pageCountListener, PdfcRenderCache storeMap )
    {
        // Rebuilds the comparers from the given profile but keeps the margin detector made in the
        // constructor, so the first profile's MARGIN setting still decides whether it runs.
        comparers = new ArrayList<>();
        if( marginDetector != null )
        {
            comparers.add( marginDetector );
        }
        addComparers( initConfig );
    }

    @Override
    public void reset()
    {
        // Only raises the stop flag, which compareAvailable checks before each page pair.
        stopped = true;
    }

    /**
     * Orders groups by the top of their first removed element, of their first added element, or
     * the integer average of both: removed at Y 100 and added at Y 131 give key 115, and a group
     * with neither gets Integer.MIN_VALUE and sorts first.
     */
    private static class GroupYComparator implements Comparator<DiffGroup>
    {
        public int compareGroups( DiffGroup aObj1, DiffGroup aObj2 )
        {
            int height1 = sortKey( aObj1 );
            int height2 = sortKey( aObj2 );
            return height1 < height2 ? -1 : height1 == height2 ? 0 : 1;
        }

        private int sortKey( DiffGroup group )
        {
            int height = Integer.MIN_VALUE;
            if( group.getRemovedElements().size() > 0 )
            {
                height = (int)group.getRemovedElements().get( 0 ).getBounds().getMinY();
            }
            if( group.getAddedElements().size() > 0 )
            {
                int newHeight = (int)group.getAddedElements().get( 0 ).getBounds().getMinY();
                height = height == Integer.MIN_VALUE ? newHeight : ( height + newHeight ) / 2;
            }
            return height;
        }

        @Override
        public int compare( DiffGroup aO1, DiffGroup aO2 )
        {
            return compareGroups( aO1, aO2 );
        }
    }

}
