package com.inet.pdfc.results;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.generator.message.PageData;
import com.inet.pdfc.generator.message.ProgressState;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.MutableDiffGroup;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.textselection.TextInfo;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.util.Pair;
import com.inet.thread.SessionLocator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Provides a wrapper of the {@link ResultModelData} for the collapsed pages view.
 */
@InternalApi
public class CollapsePagesModelData extends ResultModelData implements Serializable {

    /**
     * Mark of the pages for the diffs. The <code>yes</code> indicates that the page has a diff, the <code>no</code>
     * indicates the page has no diff on this side and <code>undefined</code> defines an unhandled state.
     */
    private enum DiffState {
        undefined, yes, no
    }

    /**
     * Wrapper for result page. The state of this page is derivate by this wrapper.
     */
    @JsonData
    private class CollapsableResultPage extends ResultPage {

        private static final long serialVersionUID = 3494489928596369543L;

        /**
         * the base page that is wrapped. All data is taken from this page or is determinated by the {@link #hasDiffs}
         */
        private ResultPage original;

        /**
         * The is the y offset of the page
         */
        private int pageOffset;

        /**
         * mark to define whether this page has diffs for this and the counterpage side
         */
        private DiffState hasDiffs;

        private CollapsableResultPage previosPage;

        /**
         * Wrap a result page. The offset for this page is calculcated
         *
         * @param wrapped the wrapped page
         * @param pageOffset the y offset
         * @param previosPage the previous page
         */
        protected CollapsableResultPage(ResultPage wrapped, int pageOffset, CollapsableResultPage previosPage) {
            this.original = wrapped;
            // The offset passed in is used only for the first page; later pages start right where
            // the previous page ends, e.g. offset 100 plus height 35 gives 135.
            this.pageOffset = previosPage != null ? previosPage.getPageOffset() + previosPage.getHeight() : pageOffset;
            this.hasDiffs = DiffState.undefined;
            this.previosPage = previosPage;
        }

        /**
         * Returns if this side or the other side has any diffs.
         *
         * @return true if this page has any diffs
         */
        private boolean hasDiffs()
        {
            // An undefined state counts as having diffs, so pages stay full size until marking or
            // layout sets them to no.
            return hasDiffs != DiffState.no;
        }

        /**
         * @see com.inet.pdfc.results.ResultPage#isLeft()
         */
        @Override
        public boolean isLeft()
        {
            return original.isLeft();
        }

        /**
         * @see com.inet.pdfc.results.ResultPage#getHeight()
         */
        @Override
        public int getHeight()
        {
            // A page without diffs shows as a 35 pixel placeholder, and later pages in the same
            // diff-free run shrink to 0, so a run of three such pages takes 35 pixels in all.
            return hasDiffs() ? original.getHeight() : previosPage != null && !previosPage.hasDiffs() ? 0 : 35;
        }

        /**
         * @see com.inet.pdfc.results.ResultPage#getWidth()
         */
        @Override
        public int getWidth()
        {
            return original.getWidth();
        }

        /**
         * @see com.inet.pdfc.results.ResultPage#getSize()
         */
        @Override
        public Dimension getSize()
        {
            return hasDiffs() ? original.getSize() : new Dimension(getWidth(), getHeight());
        }

        /**
         * @see com.inet.pdfc.results.ResultPage#getHighlights()
         */
        @Override
        public List<HighlightData.Highlight> getHighlights()
        {
            return hasDiffs() ? original.getHighlights() : null;
        }

        /**
         * @see com.inet.pdfc.results.ResultPage#getPageIndex()
         */
        @Override
        public int getPageIndex()
        {
            return original.getPageIndex();
        }

        /**
         * @see com.inet.pdfc.results.ResultPage#getPageImage(double, double)
         */
        @Override
        public BufferedImage getPageImage( double scaleX, double scaleY )
        {
            if( hasDiffs() ) {
                return original.getPageImage( scaleX, scaleY );
            } else {
                // Placeholder images are drawn at the scaled placeholder size; a zero-height page
                // in a collapsed run gets no image and returns null.
                int width = (int)Math.round(getWidth() * scaleX);
                int height = (int)Math.round(getHeight() * scaleY);
                if (width > 0 && height > 0) {
                    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                    paint( image.createGraphics(), scaleX, scaleY );
                    return image;
                }
            }
            return null;
        }

        /**
         * @see com.inet.pdfc.results.ResultPage#getPageOffset()
         */
        @Override
        public int getPageOffset()
        {
            return pageOffset;
        }

        /**
         * @see com.inet.pdfc.results.ResultPage#setPageOffset(int)
         */
        @Override
        protected void setPageOffset( int yOffset )
        {
            this.pageOffset = yOffset;
        }

        /**
         * @see com.inet.pdfc.results.ResultPage#hasPageImage()
         */
        @Override
        public boolean hasPageImage()
        {
            return original.hasPageImage();
        }

        /**
         * @see com.inet.pdfc.results.ResultPage#renderPage(double, java.awt.Graphics2D)
         */
        @Override
        public void renderPage( double scale, Graphics2D g2 )
        {
            if( hasDiffs() ) {
                original.renderPage( scale, g2 );
            } else {
                paint( g2, scale, scale );
            }
        }

        /**
         * @see com.inet.pdfc.results.ResultPage#getTextInfos()
         */
        @Override
        protected List<TextInfo> getTextInfos()
        {
            return hasDiffs() ? TextSelectionUtil.getTextInfos( original ) : new ArrayList<>();
        }

        /**
         * @see com.inet.pdfc.results.ResultPage#setData(com.inet.pdfc.generator.message.PageData)
         */
        @Override
        protected void setData( PageData data )
        {
            // Page data belongs to the wrapped page, so this wrapper cannot take new data.
            throw new UnsupportedOperationException();
        }

        /**
         * @see com.inet.pdfc.results.ResultPage#toString()
         */
        @Override
        public String toString()
        {
            return "CPage #" + getPageIndex() + ", diffs=" + hasDiffs + ", size=" + getWidth() + "x" + getHeight();
        }

        /**
         * Paint this page.
         *
         * @param g the graphics
         * @param scaleX the page scale in x direction
         * @param scaleY the page scale in y direction
         */
        private void paint( Graphics2D g, double scaleX, double scaleY )
        {
            int height = getHeight();
            // Pages hidden inside a collapsed run have height 0 and draw nothing; only the first
            // page of the run draws the label.
            if( height < 1 ) {
                return;
            }
            int width = getWidth();
            int endPageIndex = getPageIndex();
            // Extends the label over every following diff-free page so one placeholder names the
            // whole range, e.g. pages 3 to 7.
            for (int i = getPageIndex() + 1; i < getPageCount( original.isLeft() ); i++) {
                if( getPage( i, original.isLeft() ).hasDiffs() ) {
                    break;
                }
                endPageIndex = i;
            }

            g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF );
            g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
            g.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON );
            g.scale( scaleX, scaleY );
            g.setColor( Color.white );
            g.fillRect( 0, 0, width, height );
            g.setColor( Color.black );
            Font f = labelFont;
            g.setFont( f );
            String pageLabel;
            if (endPageIndex > getPageIndex()) {
                pageLabel = Msg.getMsg("Settings.onlypageswithdiffs.pageLabel.multi", getPageIndex()+1, endPageIndex+1);
            } else {
                pageLabel = Msg.getMsg("Settings.onlypageswithdiffs.pageLabel", getPageIndex()+1);
            }
            Rectangle2D bounds = f.getStringBounds( pageLabel, g.getFontRenderContext() );
            // Centres the label; the ascent is added because drawString takes the baseline, not
            // the top edge.
            g.drawString( pageLabel, (float)((width - bounds.getWidth()) / 2), (float)((height - Math.abs(bounds.getHeight())) / 2) + g.getFontMetrics().getAscent() );
        }

    }

    private static final Font labelFont = new Font( "Arial", Font.PLAIN, 20 );

    /**
     * the origin data
     */
    private ResultModelData originalData;

    /**
     * The last page with a diff
     */
    private Pair<Integer> lastDiffIndex = new Pair<>(0, 0);

    /**
     * Creates a new instance.
     *
     * @param rawData the origin data
     */
    public CollapsePagesModelData(ResultModelData rawData) {
        this.originalData = rawData;
        // Pages and diffs are copied from the original data in initialize, so the wrapper starts
        // in step with it.
        initialize();
    }

    /**
     * Initialize the pages
     */
    void initialize()
    {
        super.setInfo( originalData.getInfo() );
        super.setPageImageCache( originalData.getPageImageCache() );
        // add pages
        CollapsableResultPage previous = null;
        for (int i = 0; i < originalData .getPageCount( true ); i++) {
            ResultPage original = originalData.getPage( i, true );
            // Each page is chained to its predecessor so its offset and collapsed height follow
            // from the page before it.
            super.addPage( previous = new CollapsableResultPage( original, original.getPageOffset(), previous ), true );
        }
        // The left side is a separate chain and must not link back to the last right page.
        previous = null;
        for (int i = 0; i < originalData.getPageCount( false ); i++) {
            ResultPage original = originalData.getPage( i, false );
            super.addPage( previous = new CollapsableResultPage( original, original.getPageOffset(), previous ), false );
        }
        super.addDiffs( (List<? extends MutableDiffGroup>)(List)originalData.getDiffs( true, true ) );
        // Layout only runs once the comparison is finished; before then finish triggers it.
        if( originalData.getProgress().getId() == State.FINISHED) {
            layoutPages();
        }
        if( PdfcSession.hasSession() ) {
            ((PdfcSession)SessionLocator.getCurrent()).resetFontRegistration();
        }
    }

    /**
     * Returns the original data
     *
     * @return the originalResultModelData
     */
    public ResultModelData getOriginalData()
    {
        return originalData;
    }

    /**
     * @see com.inet.pdfc.results.ResultModelData#addDiffs(java.util.List)
     */
    @Override
    public List<? extends MutableDiffGroup> addDiffs( List<? extends MutableDiffGroup> diffs )
    {
        // The original is updated too so both views keep the same diffs.
        originalData.addDiffs(diffs);
        return super.addDiffs( diffs );
    }

    /**
     * @see com.inet.pdfc.results.ResultModelData#setDifferencesLimit(int)
     */
    @Override
    boolean setDifferencesLimit( int differencesLimit )
    {
        boolean changed = originalData.setDifferencesLimit( differencesLimit );
        if( changed ) {
            // Changing the limit rebuilds the diff list: pages are reset to no diffs, then the
            // diffs from the original are added and their pages marked again.
            clearDiffs();
            super.setDifferencesLimit( differencesLimit );
            super.addDiffs( (List<? extends MutableDiffGroup>)(List)originalData.getDiffs( true, true ) );
            updateDiffBounds( (List<? extends MutableDiffGroup>)(List)getDiffs( true, true ) );
            if( originalData.getProgress().getId() == State.FINISHED) {
                layoutPages();
            }
        }
        return changed;
    }

    /**
     * @see com.inet.pdfc.results.ResultModelData#clearDiffs()
     */
    @Override
    protected void clearDiffs()
    {
        super.clearDiffs();
        for( int i = 0; i < getPageCount( true ); i++ ) {
            // Every page is set to no so only pages reached by the newly added diffs come back as
            // yes.
            getPage( i, true ).hasDiffs = DiffState.no;
        }
        for( int i = 0; i < getPageCount( false ); i++ ) {
            getPage( i, false ).hasDiffs = DiffState.no;
        }
        lastDiffIndex.set(true, 0);
        lastDiffIndex.set(false, 0);
    }

    /**
     * @see com.inet.pdfc.results.ResultModelData#setVisibleModTypes(java.util.Set)
     */
    @Override
    boolean setVisibleModTypes( Set<Modification.ModificationType> types )
    {
        // The rebuild runs even when nothing changed; only the return value reports the change.
        boolean changed = originalData.setVisibleModTypes( types );
        clearDiffs();
        super.setVisibleModTypes( types );
        super.addDiffs( (List<? extends MutableDiffGroup>)(List)originalData.getDiffs( true, true ) );
        if( originalData.getProgress().getId() == State.FINISHED) {
            layoutPages();
        }
        return changed;
    }

    /**
     * @see com.inet.pdfc.results.ResultModelData#updateDiffBounds(java.util.List)
     */
    @Override
    public List<? extends MutableDiffGroup> updateDiffBounds( List<? extends MutableDiffGroup> diffs )
    {
        Set<Integer> affectedRightPages = new HashSet<>();
        Set<Integer> affectedLeftPages = new HashSet<>();
        List<MutableDiffGroup> result = new ArrayList<>();
        for( DiffGroup diffGroup : diffs ) {
            BoundedDiffGroup boundedDiffGroup;
            if( diffGroup instanceof BoundedDiffGroup ) {
                boundedDiffGroup = (BoundedDiffGroup)diffGroup;
            } else {
                // Plain diff groups are wrapped so their bounds follow the collapsed page heights
                // instead of the original ones.
                boundedDiffGroup = new BoundedDiffGroup( (CompareDiffGroup)diffGroup, originalData, this );
            }
            result.add( boundedDiffGroup );
            // Sync groups are kept in the result but mark no pages.
            if( diffGroup.getType() == DiffGroup.GroupType.Sync ) {
                continue;
            }

            collectDiffPages( boundedDiffGroup, affectedRightPages, true );
            collectDiffPages( boundedDiffGroup, affectedLeftPages, false );
        }

        // Marking must come before the offset update, because offsets depend on the heights that
        // the marks decide.
        markVisiblePages( affectedRightPages, true );
        markVisiblePages( affectedLeftPages, false );
        updateOffsets( affectedRightPages, true );
        updateOffsets( affectedLeftPages, false );

        return result;
    }

    /**
     * Collect pages with diffs
     *
     * @param boundedDiffGroup the current {@link DiffGroup}
     * @param affectedPages all affected pages
     * @param right true if the collect whether right or left pages
     */
    private void collectDiffPages( BoundedDiffGroup boundedDiffGroup, Set<Integer> affectedPages, boolean right )
    {
        // No bounds on this side means the group touches no page here.
        if( boundedDiffGroup.getUpdatedBounds( right ) == null ) {
            return;
        }
        int startPageIndex = boundedDiffGroup.getStartPageIndex( right );
        affectedPages.add( startPageIndex );
        int endPageIndex = boundedDiffGroup.getEndPageIndex( right );
        if (endPageIndex == startPageIndex) {
            return;
        }

        // A diff over two adjacent pages marks just those two; longer ones also mark the inner
        // pages that hold affected elements, so pages in between with no elements can still
        // collapse.
        if (endPageIndex == startPageIndex + 1)  {
            affectedPages.add( endPageIndex );
            return;
        }

        affectedPages.add( endPageIndex );
        for( Modification modification : boundedDiffGroup.getModifications() ) {
            List<? extends PagedElement> affectedElements = modification.getAffectedElements( right );
            if( affectedElements == null || affectedElements.size() == 0 ) {
                continue;
            }
            for( PagedElement paged : affectedElements ) {
                if( paged.getPageIndex() > startPageIndex ) {
                    startPageIndex = paged.getPageIndex();
                    // Stops once the end page is reached; it was added before the loop.
                    if( startPageIndex >= endPageIndex ) {
                        return;
                    }
                    affectedPages.add( startPageIndex );
                }
            }
        }
    }

    /**
     * Mark all pages with a diff
     *
     * @param affectedPages all affected pages
     * @param right true if the collect whether right or left pages
     */
    private void markVisiblePages( Set<Integer> affectedPages, boolean right )
    {
        // find start page
        int startPage = affectedPages.stream().min( Integer::compare ).orElse( lastDiffIndex.get(right) );
        // Undefined pages before the first new diff can no longer get one and are marked as having
        // none.
        for (int i = 0; i < Math.min(startPage, getPageCount( right )); i++) {
            CollapsableResultPage resultPage = getPage( i, right );
            if (resultPage.hasDiffs == DiffState.undefined) {
                resultPage.hasDiffs =  DiffState.no;
            }
        }
        // no new diffs
        if( startPage >= getPageCount( right ) ) {
            return;
        }
        // handle strict mode
        int pageCount = getPageCount( right );
        // In strict continuous compare a diff on one side also shows the page at the same index on
        // the other side, keeping both sides aligned.
        boolean strict = "STRICT".equalsIgnoreCase(originalData.getInfo().getProfile().getString(PDFCProperty.CONTINUOUS_COMPARE));
        for( int i = 0; i < pageCount; i++ ) {
            CollapsableResultPage page = getPage( i, right );
            if( !affectedPages.contains( page.getPageIndex() ) ) {
                continue;
            }
            page.hasDiffs = DiffState.yes;
            if( strict ) {
                CollapsableResultPage counterPage = getPage( i, !right );
                if( counterPage != null ) {
                    counterPage.hasDiffs = DiffState.yes;
                }
            }
        }
    }

    /**
     * Set the each page offset
     *
     * @param affectedPages all affected pages
     * @param right true if the collect whether right or left pages
     */
    private void updateOffsets( Set<Integer> affectedPages, boolean right )
    {
        // find start page
        int startPage = affectedPages.stream().min( Integer::compare ).orElse(lastDiffIndex.get(right));

        if( startPage >= getPageCount( right ) ) {
            return;
        }

        int pageCount = getPageCount( right );
        boolean strict = "STRICT".equalsIgnoreCase( originalData.getInfo().getProfile().getString( PDFCProperty.CONTINUOUS_COMPARE ) );
        int offset = 0;
        // Only remembers the last yes page when one exists, so an update with no diffs keeps the
        // earlier value.
        int lastDiffPage = -1;
        for( int i = 0; i < pageCount; i++ ) {
            CollapsableResultPage page = getPage( i, right );
            if (page.hasDiffs == DiffState.yes) {
                lastDiffPage = i;
            }
            page.pageOffset = offset;
            if( strict ) {
                CollapsableResultPage counterPage = getPage( i, !right );
                if( counterPage != null ) {
                    // In strict mode both sides move forward by the taller of the two pages so
                    // matching pages stay on the same row.
                    offset += Math.max( page.getHeight(), counterPage.getHeight() );
                } else {
                    offset += page.getHeight();
                }
            } else {
                offset += page.getHeight();
            }
        }
        if (lastDiffPage >= 0) {
            lastDiffIndex.set(right, lastDiffPage);
        }
    }

    /**
     * @see com.inet.pdfc.results.ResultModelData#addPage(com.inet.pdfc.results.ResultPage, boolean)
     */
    @Override
    public synchronized void addPage( ResultPage page, boolean right )
    {
        originalData.addPage( page, right );
        // For page index 0 this asks for index -1; the wrapper is then created without a previous
        // page.
        CollapsableResultPage previous = getPage( page.getPageIndex() - 1, right );
        super.addPage( new CollapsableResultPage( page, page.getPageOffset(), previous ), right );
    }

    @Override
    public void addHighlight( String matcher, HighlightData chunk )
    {
        originalData.addHighlight( matcher, chunk );
    }

    @Override
    public LinkedHashMap<String, HighlightData> getHighlights()
    {
        return originalData.getHighlights();
    }

    /**
     * @see com.inet.pdfc.results.ResultModelData#updateOffset(com.inet.pdfc.results.ResultPage)
     */
    @Override
    protected void updateOffset( ResultPage page )
    {
        // offsets are set by the page layout of this wrapper
    }

    /**
     * @see com.inet.pdfc.results.ResultModelData#clear(boolean)
     */
    @Override
    public void clear( boolean fullReset )
    {
        super.clear( fullReset );
        originalData.clear( fullReset );
        lastDiffIndex.set(true, 0);
        lastDiffIndex.set(false, 0);
    }

    /**
     * @see com.inet.pdfc.results.ResultModelData#setInfo(com.inet.pdfc.generator.message.InfoData)
     */
    @Override
    public void setInfo( InfoData info )
    {
        super.setInfo( info );
        originalData.setInfo( info );
    }

    /**
     * @see com.inet.pdfc.results.ResultModelData#setProgress(com.inet.pdfc.generator.message.ProgressState)
     */
    @Override
    public void setProgress( ProgressState progress )
    {
        super.setProgress( progress );
        originalData.setProgress( progress );
    }

    /**
     * @see com.inet.pdfc.results.ResultModelData#getComparisonID()
     */
    @Override
    public GUID getComparisonID()
    {
        return originalData.getComparisonID();
    }

    /**
     * @see com.inet.pdfc.results.ResultModelData#finish()
     */
    @Override
    void finish()
    {
        layoutPages();
    }

    /**
     * mark and layout all pages
     */
    private void layoutPages()
    {
        layoutSide( true );
        layoutSide( false );
    }

    /**
     * mark and layout the side pages
     *
     * @param right true if the collect whether right or left pages
     */
    private void layoutSide( boolean right )
    {
        int offset = 0;
        boolean strict = "STRICT".equalsIgnoreCase( originalData.getInfo().getProfile().getString( PDFCProperty.CONTINUOUS_COMPARE ) );
        for (int i = 0; i < getPageCount( right ); i++) {
            CollapsableResultPage page = getPage( i, right );
            page.pageOffset = offset;
            CollapsableResultPage counterPage;
            // Strict mode marks both pages yes when either one has a diff, and no otherwise, so
            // undefined pages are resolved too.
            if( strict && (counterPage = getPage( i, !right )) != null ) {
                if( counterPage.hasDiffs == DiffState.yes || page.hasDiffs == DiffState.yes ) {
                    page.hasDiffs = counterPage.hasDiffs = DiffState.yes;
                } else {
                    page.hasDiffs = counterPage.hasDiffs = DiffState.no;
                }
                offset += Math.max( page.getHeight(), counterPage.getHeight() );
            } else {
                // no diffs than hide page
                if (page.hasDiffs == DiffState.undefined) {
                    page.hasDiffs = DiffState.no;
                }
                offset += page.getHeight();
            }
        }
    }

    /**
     * @see com.inet.pdfc.results.ResultModelData#setPageImageCache(com.inet.pdfc.generator.rendercache.PdfcRenderCache)
     */
    @Override
    void setPageImageCache( PdfcRenderCache pageImageCache )
    {
        super.setPageImageCache( pageImageCache );
        originalData.setPageImageCache( pageImageCache );
    }

    /**
     * @see com.inet.pdfc.results.ResultModelData#setModel(com.inet.pdfc.results.ResultModel)
     */
    @Override
    public void setModel( ResultModel resultModel )
    {
        super.setModel( resultModel );
        originalData.setModel( resultModel );
    }

    /**
     * @see com.inet.pdfc.results.ResultModelData#getPage(int, boolean)
     */
    @Override
    public CollapsableResultPage getPage( int pageIndex, boolean right )
    {
        ResultPage page = super.getPage( pageIndex, right );
        // A plain page added straight to the base model is wrapped the first time it is read, so
        // callers always get a CollapsableResultPage.
        if( page != null && !(page instanceof CollapsableResultPage) ) {
            addPage( page, right );
            page = super.getPage( pageIndex, right );
        }
        return (CollapsableResultPage)page;
    }

    /**
     * Check if a page is generated and has a use and should be rendered.
     *
     * @param page the page top check
     * @return true if the page is real
     */
    public static boolean isRealPage( ResultPage page )
    {
        if( page instanceof CollapsableResultPage ) {
            return ((CollapsableResultPage)page).hasDiffs();
        } else {
            // A page that is not a wrapper counts as real whenever it exists.
            return page != null;
        }
    }

    /**
     * The diff group with new bounds that follow the changed size of {@link CollapsableResultPage}
     */
    private static class BoundedDiffGroup extends CompareDiffGroup {

        public BoundedDiffGroup(CompareDiffGroup diffGroup, ResultModelData originalData, ResultModelData collapsedData) {
            super( diffGroup.getModifications(), diffGroup.getBeforeFirst(), diffGroup.getBeforeSecond(), diffGroup.getAfterFirst(),
                   diffGroup.getAfterSecond(), diffGroup.getType() );
            // super call since the own setBounds is not supported
            super.setBounds( diffGroup.getBounds( true ) != null ? new PageBounds( diffGroup.getBounds( true ), originalData, collapsedData, true ) : null, true );
            super.setBounds( diffGroup.getBounds( false ) != null ? new PageBounds( diffGroup.getBounds( false ), originalData, collapsedData, false ) : null, false );
        }

        public PageBounds getUpdatedBounds(boolean right)
        {
            PageBounds pageBounds = (PageBounds)super.getBounds( right );
            if( pageBounds != null ) {
                pageBounds.update();
            }
            return pageBounds;
        }

        /**
         * @see com.inet.pdfc.generator.model.CompareDiffGroup#setBounds(Rectangle, boolean)
         * @throws IllegalStateException not callable
         */
        @Override
        public void setBounds( Rectangle bounds, boolean right )
        {
            // Bounds come from the collapsed page layout and cannot be set from outside.
            throw new IllegalStateException();
        }

        private int getStartPageIndex(boolean right)
        {
            return ((PageBounds)super.getBounds( right )).startPage.getPageIndex();
        }

        private int getEndPageIndex(boolean right)
        {
            return ((PageBounds)super.getBounds( right )).endPage.getPageIndex();
        }

        /**
         * @see com.inet.pdfc.generator.model.CompareDiffGroup#getBounds(boolean)
         */
        @Override
        public Rectangle getBounds( boolean first )
        {
            // Each read recomputes the rectangle from the current page offsets and heights.
            return getUpdatedBounds( first );
        }
    }

    /**
     * Rectangle bounds that is in the collapsed context of the pages.
     */
    private static class PageBounds extends Rectangle {

        /**
         * first page of the diff
         */
        private ResultPage startPage;

        /**
         * last page of the diff
         */
        private ResultPage endPage;

        /**
         * The y start offset in the {@link #startPage}
         */
        private int startOffset;

        /**
         * The y end offset in the {@link #endPage}
         */
        private int endOffset;

        /**
         * Creates a new instance.
         *
         * @param bounds the bounds in the origin
         * @param originalData the original results
         * @param collapsedData the collapsed results
         * @param right true for the right or first side, false for left or second
         */
        public PageBounds(Rectangle bounds, ResultModelData originalData, ResultModelData collapsedData, boolean right) {
            super( bounds );
            ResultPage origStartPage = originalData.getPageAt( bounds.y, right );
            if( origStartPage == null ) {
                // A start above the document uses the first page; one past the end uses the last
                // page.
                if( bounds.y < 0 ) {
                    origStartPage = originalData.getPage( 0, right );
                } else {
                    origStartPage = originalData.getPage( originalData.getPageCount( right ) - 1, right );
                }
            }

            ResultPage origEndPage = originalData.getPageAt( bounds.y + bounds.height - 1, right );
            if (origEndPage == null) {
              origEndPage = originalData.getPage( originalData.getPageCount( right ) - 1, right );
            }
            // Offsets are stored relative to the pages, so update can move the rectangle onto the
            // collapsed layout.
            this.startOffset = bounds.y - origStartPage.getPageOffset();
            this.endOffset = bounds.y + bounds.height - origEndPage.getPageOffset();

            this.startPage = collapsedData.getPage( origStartPage.getPageIndex(), right );
            this.endPage = collapsedData.getPage( origEndPage.getPageIndex(), right );
            update();
        }

        /**
         * update the bound to the height and offset of the current pages
         */
        private void update() {
            // Clamping to the page height keeps a diff inside a collapsed page within its
            // placeholder, e.g. offset 400 on a 35 pixel page becomes 35.
            y = Math.min(startPage.getHeight(), startOffset) + startPage.getPageOffset();
            height = Math.min(endOffset, endPage.getHeight()) + endPage.getPageOffset() - y;
        }

    }

}
