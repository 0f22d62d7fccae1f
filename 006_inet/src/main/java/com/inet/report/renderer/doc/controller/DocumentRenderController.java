/*
 * Turns the report engine's layout callbacks into document output. The root engine creates a
 * renderer, its capabilities, a page store and an element writer in onDataReady. Child engines
 * reuse the root's renderer, store and item list, and get their own writer chained to the
 * parent's. During layout, DocItem objects are appended to the shared `elements` list, either by
 * the writer or directly. writePage hands each finished list to the page store, or caches it by
 * page index when a total page count is needed. finishEngine then splices chunk-job output into
 * the ChunkMarker placeholders and stores the final page. Calls must come in the order
 * onDataReady, prepareRendering, page callbacks, finishEngine, because `capabilities` and
 * `elements` stay null until onDataReady runs.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.cache.CacheStrategy;
import com.inet.cache.StoreMap;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.font.layout.FontInfo;
import com.inet.font.layout.FontLayout;
import com.inet.graphics.buffered.BufferedGraphics2D;
import com.inet.graphics.buffered.PaintTransformingBufferedGraphics;
import com.inet.permissions.AccessDeniedException;
import com.inet.report.AbstractFontElement;
import com.inet.report.AbstractLineElement;
import com.inet.report.AbstractPictureElement;
import com.inet.report.AbstractReportEngine;
import com.inet.report.BaseUtils;
import com.inet.report.BorderProperties;
import com.inet.report.Box;
import com.inet.report.Chart2;
import com.inet.report.ChartPainter;
import com.inet.report.ChunkJob;
import com.inet.report.CrossTab;
import com.inet.report.Element;
import com.inet.report.Field;
import com.inet.report.FormFieldElement;
import com.inet.report.FormulaFormatter;
import com.inet.report.Group;
import com.inet.report.GroupState;
import com.inet.report.InteractiveSorting;
import com.inet.report.JavaBean;
import com.inet.report.Line;
import com.inet.report.PictureRenderState;
import com.inet.report.PictureUtils;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.ReportKeyFactory;
import com.inet.report.ReportProperties;
import com.inet.report.Section;
import com.inet.report.SectionsRef;
import com.inet.report.SignatureForm;
import com.inet.report.SignatureTextBuilder;
import com.inet.report.Subreport;
import com.inet.report.Text;
import com.inet.report.cache.store.CacheStoreType;
import com.inet.report.certificate.CertificateInfoFactory;
import com.inet.report.encode.Decoder2;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.encode.ErrDecoder;
import com.inet.report.encode.GifJpegDecoder;
import com.inet.report.encode.ImageDecoder;
import com.inet.report.formula.FormulaJob;
import com.inet.report.i18n.Msg;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.layout.LayoutChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.BorderUtils;
import com.inet.report.renderer.FontUtils;
import com.inet.report.renderer.RendererUtils;
import com.inet.report.renderer.base.CrossTabWrapper;
import com.inet.report.renderer.base.ElementWrapper;
import com.inet.report.renderer.base.FrameWrapper;
import com.inet.report.renderer.base.LayoutSection;
import com.inet.report.renderer.base.LineContainer;
import com.inet.report.renderer.base.PageTransaction;
import com.inet.report.renderer.base.PictureWrapper;
import com.inet.report.renderer.base.SortingWrapper;
import com.inet.report.renderer.base.TextWrapper;
import com.inet.report.renderer.crosstab.BlockCrossTabLayouter;
import com.inet.report.renderer.crosstab.CellGridCrossTabLayouter;
import com.inet.report.renderer.crosstab.CrossTabContext;
import com.inet.report.renderer.crosstab.CrossTabLayouter;
import com.inet.report.renderer.crosstab.CrossTabLayouterFactory;
import com.inet.report.renderer.crosstab.CrossTabRenderOptions;
import com.inet.report.renderer.crosstab.CrossTabRenderer;
import com.inet.report.renderer.doc.BorderInfo;
import com.inet.report.renderer.doc.CellDistribution;
import com.inet.report.renderer.doc.CellGridHandler;
import com.inet.report.renderer.doc.DocCapabilities;
import com.inet.report.renderer.doc.DocFontInfo;
import com.inet.report.renderer.doc.Document2;
import com.inet.report.renderer.doc.DocumentRenderer;
import com.inet.report.renderer.doc.PageNumberHandler;
import com.inet.report.renderer.doc.layout.report.ColumnWidthCalculator;
import com.inet.report.renderer.txt.TextSectionConverter;
import com.inet.shared.utils.MemoryStream;
import com.inet.thread.SessionLocal;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The controller to render Reports.
 */
public class DocumentRenderController extends AbstractReportEngine implements CrossTabLayouterFactory, Document2.RenderCallback
{
    /**
     * The child constructor copies this from the parent engine, so every engine in one tree shares
     * a single DocumentContext and therefore one output format.
     */
    @Nonnull
    private final DocumentContext context;

    /**
     * The renderer that writes the output document.
     */
    private transient DocumentRenderer documentOutput;

    /**
     * The rendering capabilities of the output format.
     */
    private transient DocCapabilities capabilities;

    /**
     * The store of this controller
     */
    private transient PageStore pageStore;

    /**
     * The writer that translates the output to elements for the {@link #pageStore}.
     */
    private transient ElementWriter outputWriter;

    /**
     * The current elements of the rendered page.
     */
    @Nullable
    private transient ItemList elements;

    /**
     * the pages that are already rendered.
     */
    private transient StoreMap<Integer, ItemList> cachedPages;

    /**
     * Counter for the block indices.
     */
    private transient int blockCounter;

    /**
     * Private member that contains the box for the current low level graphics operation.
     */
    private transient GraphicsItem pendingBox;

    /**
     * Cache for the session.
     */
    static final SessionLocal<HashMap<String, byte[]>> sessionCache = new SessionLocal<>();

    /**
     * The position for cell distribution.
     */
    private transient CellDistribution cellDistribution;

    /**
     * Set to true by startSection after the writer opens a section, and cleared by onSectionStart.
     * finishPage checks it to close the writer's open break and to prune group items.
     */
    private transient boolean pendingBreak;

    /**
     * Computed lazily by initBaseUrl. Null means it has not been computed yet. The literal
     * "no_base_url" means no link can be built. Any other value is a URL prefix that ends with the
     * relevant request parameters.
     */
    private transient String baseUrl;

    /**
     * Supplies the configured cell distribution. onDataReady falls back to it only when the user
     * properties give no valid "celldistribution" value.
     */
    private static final ConfigValue<CellDistribution> cellDistributionConfig =
        new ConfigValue<CellDistribution>( ConfigKey.XLS_CELLDISTRIBUTION )
        {
            // valueOf needs the exact constant name, so any value that is not a constant name
            // throws here. It is logged and replaced by the constant named by the key's default.
            protected CellDistribution parse( @Nonnull String value ) throws IllegalArgumentException
            {
                try
                {
                    return CellDistribution.valueOf( value );
                }
                catch( Exception e )
                {
                    BaseUtils.error( e );
                    // use the default
                    return CellDistribution.valueOf( ConfigKey.XLS_CELLDISTRIBUTION.getDefault() );
                }
            }

            // Both conversion paths go through parse so that they share the logging fallback.
            @Override
            protected CellDistribution convert( @Nonnull String value ) throws IllegalArgumentException
            {
                return parse( value );
            }
        };

    /**
     * disables output in {@link #onDataReady()} and {@link #prepareRendering()}. This flag is false per default and may be set to true by {@link #setOutputFlags(boolean, boolean)}.
     */
    private transient boolean outputDisabled;

    /**
     * disables the finalize calls like {@link DocumentRenderer#clean()} . This flag is false per default and may be set to true by {@link #setOutputFlags(boolean, boolean)}.
     */
    private transient boolean finalizeDisabled;

    /**
     * Create a new instance for the given format.
     * 
     * @param format the format
     */
    public DocumentRenderController( String format )
    {
        // Convenience constructor: builds a new context for the format and passes no formula job.
        this(new DocumentContext( format ), null );
    }

    /**
     * Create a new instance and set the provided context and formula job.
     * 
     * @param contextFactory the factory
     * @param job the formula job
     */
    public DocumentRenderController( @Nonnull DocumentContext contextFactory, FormulaJob job )
    {
        super( job );
        this.context = contextFactory;
    }

    /**
     * Used only by createChildEngine. The context is read back from the parent engine instead of
     * being passed in, so a child can never get a different context from its parent.
     */
    private DocumentRenderController( @Nonnull DocumentRenderController parent )
    {
        super( parent );
        this.context = ((DocumentRenderController)getParent2()).context;
    }

    @Override
    @Nonnull
    protected AbstractReportEngine createChildEngine()
    {
        // Every child engine is a DocumentRenderController. The casts of getParent2() in
        // onDataReady, onPageStart, createChunkPlaceholder, mergeCachedPages and embedSubreport
        // rely on this.
        return new DocumentRenderController( this );
    }

    @Nonnull
    public DocumentContext getContext()
    {
        return this.context;
    }

    /**
     * Cleans the renderer after the base run finishes. Only the root engine cleans it, because
     * child engines share the same renderer instance. setOutputFlags can suppress the clean-up.
     */
    @Override
    public synchronized void run()
    {
        super.run();
        if( isRootEngine() && documentOutput != null && !finalizeDisabled )
        {
            documentOutput.clean();
        }
    }

    /**
     * The root builds the output pipeline. A child instead takes the parent's renderer, page
     * store, item list, capabilities and cell distribution. Both then apply the format's
     * preparation mode to their own sections.
     */
    @Override
    protected void onDataReady() throws ReportException
    {
        if( isRootEngine() )
        {
            documentOutput = this.context.createRenderer();
            // Even with output disabled the renderer is still created, because capabilities, the
            // page store and the writer all depend on it. Only the binding to the engine output
            // and the user properties is skipped.
            if( !outputDisabled )
            {
                documentOutput.setOutput( getOutput() );
                documentOutput.setUserProperties( getEngine().getUserProperties() );
            }
            // From here on, capabilities is non-null. isOnDemandPaging, supportsGraphics and most
            // render methods dereference it.
            capabilities = documentOutput.getCapabilities();
            pageStore = this.context.createPageStore( documentOutput );
            // The root writer gets null as its parent writer; child writers get the parent's
            // writer instead.
            outputWriter = this.context.createElementWriter( this, documentOutput, null );
            // Gives the current session a new empty byte cache for this render run; only the root
            // engine does this.
            sessionCache.set( new HashMap<String, byte[]>() );
            elements = new ItemList();
            outputWriter.setElements( elements );

            // The user property "celldistribution" takes priority over the configuration. Any
            // invalid name is ignored silently, so cellDistribution stays null and the configured
            // value is used instead.
            Properties props = getEngine().getUserProperties();
            if( props != null )
            {
                try
                {
                    String position = props.getProperty( "celldistribution" );
                    if( position != null )
                    {
                        cellDistribution = CellDistribution.valueOf( position );
                    }
                }
                catch( Exception e )
                {
                    // ignore invalid values
                }
            }
            if( cellDistribution == null )
            {
                cellDistribution = cellDistributionConfig.get();
            }
        }
        else
        {
            DocumentRenderController parent = (DocumentRenderController)getParent2();
            documentOutput = parent.documentOutput;
            pageStore = parent.pageStore;
            elements = parent.elements;
            cellDistribution = parent.cellDistribution;
            capabilities = parent.capabilities;
            // The child has its own writer chained to the parent's writer, but writes into the
            // same item list as the parent.
            outputWriter = this.context.createElementWriter( this, documentOutput, parent.outputWriter );
            outputWriter.setElements( elements );
        }

        // This runs for root and child engines alike, so each subreport's sections are also
        // prepared for the format. A mode that matches no case leaves the report unchanged.
        switch( capabilities.getPreparationMode() )
        {
            case Pixel:
                PixelAligner.align( this );
                break;
            case ResetGroupIndentation:
                Group[] groupArray = getGroups();
                if( groupArray != null )
                {
                    // ResetGroupIndentation sets the indentation of every group to 0.
                    // prepareRendering later computes column widths for this same mode.
                    for( int i = 0; i < groupArray.length; i++ )
                    {
                        Group group = groupArray[i];
                        group.setIndentation( 0 );
                    }
                }
                break;
            case Text:
                new TextSectionConverter( documentOutput ).convert( getAllSections() );
                break;
            // Image mode turns printing on in the report properties and removes every element
            // whose type code is 72 from every section.
            case Image:
                getReportProperties().setPrintingEnabled( true );
                for( Section section : getAllSections() )
                {
                    // The loop runs backwards so that removing an element does not shift the
                    // indices of elements not yet visited.
                    for( int i = section.getReportElementsCount() - 1; i >= 0; i-- )
                    {
                        Element element = section.getReportElement( i );
                        if( element.getType() == 72 )
                        {
                            section.remove( element );
                        }
                    }
                }

            break;
        }
    }

    /**
     * Column widths are computed only for the ResetGroupIndentation mode and only on the root
     * engine. The root then sets the metadata and starts the document, unless output is disabled.
     * The page layout is set even when output is disabled.
     */
    @Override
    protected void prepareRendering() throws ReportException
    {
        switch( capabilities.getPreparationMode() )
        {
            case ResetGroupIndentation:
                if( isRootEngine() )
                {
                    ColumnWidthCalculator calculator = new ColumnWidthCalculator( cellDistribution );
                    documentOutput.setColumnWidths( calculator.calculate( this ) );
                }
                break;
            default:
        }
        if( isRootEngine() )
        {
            if( !outputDisabled )
            {
                documentOutput.setMetaData( new DocumentMetaData( this, this.context.getFormat() ) );
            }
            ReportProperties props = getReportProperties();
            // The boolean orientation argument is true only when getPaperOrient() returns 2. The
            // margins follow in the order top, left, bottom, right.
            documentOutput.setPageLayout( props.getPaperWidth(), props.getPaperHeight(),
                                          props.getPaperOrient() == 2,
                                          props.getMarginTop(), props.getMarginLeft(), props.getMarginBottom(), props.getMarginRight() );
            if( !outputDisabled )
            {
                documentOutput.startDocument();
            }
        }
    }

    @Override
    protected boolean isOnDemandPaging()
    {
        // Delegates to the capabilities, which exist only after onDataReady.
        return capabilities.isOnDemandPaging();
    }

    /**
     * The root marks the start of a new page. A child re-reads the parent's current list, because
     * the root replaces its list after each written page; a stale reference would write into a
     * page that is already stored.
     */
    @Override
    protected void onPageStart() throws ReportException
    {
        if( isRootEngine() )
        {
            elements.add( PageStartItem.INSTANCE );
        }
        else
        {
            elements = ((DocumentRenderController)getParent2()).elements;
            outputWriter.setElements( elements );
        }
    }

    /**
     * The writer closes its page first, so its pending items land before the end marker. A child
     * engine has no list of its own to store, so it records empty page data together with its page
     * count.
     */
    @Override
    protected void writePage( boolean isStart ) throws ReportException
    {
        outputWriter.endPage();
        if( isRootEngine() )
        {
            elements.add( PageEndItem.INSTANCE );
            if( isUsingTotalPage() )
            {
                // If no cache store is available, the method returns without storing or replacing
                // the list, so the next page's items keep accumulating in the same list.
                if( !ensurePageCache() )
                {
                    return;
                }
                // The key is zero-based. For example, with pageNumber 3 the finished page is
                // stored under key 2. mergeCachedPages reads the keys back from 0 upward.
                cachedPages.put( Integer.valueOf( pageNumber - 1 ), elements );
            }
            else
            {
                pageStore.addPage( elements );
            }
            elements = new ItemList();
            outputWriter.setElements( elements );
        }
        else
        {
            addPageData( EMPTY_BYTES, getPageCount() );
        }
    }

    /**
     * Creates the store map once. When CacheStoreType.getType() returns 0, no map is created and
     * false is returned, and every later call checks again.
     */
    private boolean ensurePageCache()
    {
        if( cachedPages != null )
        {
            return true;
        }
        if( CacheStoreType.getType() != 0 )
        {
            cachedPages = CacheStoreType.createStoreMap( CacheStrategy.FrequentlyChanged );
            return true;
        }
        return false;
    }

    @Override
    protected void storeErrorData( boolean isStart )
    {
        // The isStart argument is ignored. The base class gets true unless finalize calls were
        // disabled through setOutputFlags.
        super.storeErrorData( !finalizeDisabled );
    }

    /**
     * The root drops the items after the last page end, adds the document end marker unless
     * finalize is disabled, merges the chunk output and stores the rest as the final page. The
     * finally block clears `elements` and the writer even if storing fails, so later calls see
     * null and do nothing. A child only merges.
     */
    @Override
    protected void finishEngine() throws ReportException
    {
        if( elements != null )
        {
            if( isRootEngine() )
            {
                trimAfterMarker();
                if( !finalizeDisabled )
                {
                    elements.add( DocumentEndItem.INSTANCE );
                }
                mergeCachedPages();
                try
                {
                    pageStore.addPage( elements );
                }
                finally
                {
                    elements = null;
                    outputWriter = null;
                }
            }
            else
            {
                mergeCachedPages();
            }
        }
    }

    /**
     * Trim the {@link #elements} after the last {@link PageEndItem} object.
     */
    private void trimAfterMarker()
    {
        // remove all after the last page marker
        int marker = elements.lastIndexOf( PageEndItem.INSTANCE );
        // If there is no page end marker at all, the whole list is dropped. For example, with 10
        // items and the last PageEndItem at index 6, the items at indices 9, 8 and 7 are removed.
        if( marker < 0 )
        {
            elements.clear();
        }
        else
        {
            int i = elements.size() - 1;
            if( marker >= 0 )
            {
                while( i > marker )
                {
                    elements.remove( i-- );
                }
            }
        }
    }

    /**
     * Merge all cached pages in {@link #cachedPages} with {@link #elements}.
     *
     * @throws ReportException
     */
    private void mergeCachedPages() throws ReportException
    {
        // Each chunk job writes into a temporarily empty `elements` list, and that output replaces
        // the job's ChunkMarker in the matching page. Cached pages are visited forward only and
        // flushed to the page store as they are passed. Returns immediately when there are neither
        // jobs nor cached pages.
        ArrayList<ChunkJob> jobs = getChunkJobs();
        if( jobs == null && cachedPages == null )
        {
            return;
        }
        setMerging( true );
        // Number of pages produced so far relative to the first page number. It is handed to each
        // job's write call.
        int absPageNumberOffset = pageNumber - firstPageNumber;
        // toms keeps the live list, while `elements` and the writer are redirected to a new list
        // that collects each job's output. Both are restored at the end.
        ItemList toms = elements;
        elements = new ItemList();
        outputWriter.setElements( elements );
        int currentToMsPage = 0;
        int lastIndex = 0;
        ItemList currentToms = null;
        int jobSize;
        jobSize = jobs == null ? 0 : jobs.size();
        try
        {
            // A job whose element is null produced nothing and keeps its marker.
            jobLoop: for( int i = 0; i < jobSize; i++ )
            {
                ChunkJob job = jobs.get( i );
                if( job.getElement() == null )
                {
                    continue; // skip empty chunks
                }

                // find the cached page of the job
                while( cachedPages != null && job.getPage() > currentToMsPage )
                {
                    // go to next page
                    if( currentToms != null )
                    {
                        pageStore.addPage( currentToms );
                    }
                    Integer currentPage = Integer.valueOf( currentToMsPage++ );
                    currentToms = cachedPages.get( currentPage );
                    lastIndex = 0;
                    cachedPages.remove( currentPage );
                }
                // When no cached page has been loaded, the live list of the current page is
                // searched instead.
                ItemList tomsToUse = currentToms == null ? toms : currentToms;
                // The search starts at lastIndex, so further markers on the same page are found
                // after the previous job's position and not before it.
                int pos = tomsToUse.indexOfMarker( job.getMarker(), lastIndex );
                if( pos < 0 )
                {
                    // A marker that cannot be found is skipped, and that job's output is not
                    // written. A child engine first tries the parent's cached page for the job's
                    // parent page, using key parentPage-1.
                    if( isRootEngine() )
                    {
                        continue;
                    }

                    // try to find the position on the cached page of the parent engine
                    StoreMap<Integer, ItemList> $$tom = ((DocumentRenderController)getParent2()).cachedPages;
                    if( $$tom == null )
                    {
                        continue;
                    }
                    tomsToUse = $$tom.get( Integer.valueOf( job.getParentPage() - 1 ) );
                    pos = tomsToUse.indexOfMarker( job.getMarker(), lastIndex );
                    if( pos < 0 )
                    {
                        continue;
                    }
                }
                lastIndex = pos;

                // replace the marker item with the new objects
                job.write( absPageNumberOffset );
                tomsToUse.remove( pos );
                tomsToUse.addAll( pos, elements );
                elements.clear();
                // After the splice, pos points at the first inserted item, or at the item after
                // the marker if nothing was inserted. The walk goes back from there to the nearest
                // StatefulItem and resets it. If it reaches the start without finding one, the
                // loop moves on to the next job.
                if( capabilities.needsStateReset() )
                {
                    // reset the nearest preceding stateful item
                    DocItem item;
                    do
                    {
                        if( pos < 0 )
                        {
                            continue jobLoop;
                        }
                        item = tomsToUse.get( pos-- );
                    }
                    while( !(item instanceof StatefulItem) );
                    ((StatefulItem)item).reset();
                }
            }
        }
        catch( ArrayIndexOutOfBoundsException e )
        {
            // ignore
        }

        // clean all rest pages
        while( currentToms != null || (cachedPages != null && !cachedPages.isEmpty()) )
        {
            if( currentToms != null )
            {
                pageStore.addPage( currentToms );
            }
            Integer currentPage = Integer.valueOf( currentToMsPage++ );
            currentToms = cachedPages.get( currentPage );
            cachedPages.remove( currentPage );
        }

        elements = toms;
        outputWriter.setElements( elements );
        setMerging( false );
    }

    /**
     * Chunk indices come from the root's counter, or from the direct parent's counter in a child,
     * so markers share one sequence with the parent. The marker is placed in the current list and
     * later replaced in mergeCachedPages. Returns null.
     */
    @Override
    protected Object createChunkPlaceholder( Element element, ChunkJob runnable ) throws ReportException
    {
        // write a chunk index to the page output
        // calculate a unique number of this chunk
        int chunkIndex;
        if( isRootEngine() )
        {
            chunkIndex = blockCounter++;
        }
        else
        {
            DocumentRenderController parent = (DocumentRenderController)getParent2();
            chunkIndex = parent.blockCounter++;
        }
        ChunkMarker marker = new ChunkMarker( chunkIndex );
        elements.add( marker );
        runnable.setMarker( marker );
        return null;
    }

    @Override
    protected PageTransaction createPageTransaction()
    {
        return new TransactionState();
    }

    @Override
    protected boolean canRestore()
    {
        // Restoring is supported because a TransactionState can roll back both the item list and
        // the writer state.
        return true;
    }

    @Override
    protected void applyTransaction( PageTransaction restorePoint )
    {
        // Rolls the item list and the writer back to the same restore point. Both must change
        // together, or the writer's state would no longer match the items.
        TransactionState transaction = (TransactionState)restorePoint;
        transaction.restore( elements );
        outputWriter.restoreState( transaction );
    }

    @Override
    protected void writeTransaction( PageTransaction restorePoint )
    {
        // Saves the item list and the writer state into the same transaction object, which
        // applyTransaction later restores.
        TransactionState transaction = (TransactionState)restorePoint;
        transaction.store( elements );
        outputWriter.storeState( transaction );
    }

    @Override
    protected void finishPage( LayoutSection ls, boolean isGrouping, GroupState groupState ) throws ReportException
    {
        super.finishPage( ls, isGrouping, groupState );
        if( pendingBreak )
        {
            outputWriter.endBreak();
            pendingBreak = false;
            // Removes GroupItems starting from the first one. Items with a level at or above the
            // given group's level are removed, and the loop stops at the first item whose level is
            // at or below it. For example, with group level 2: a level-3 item is removed and the
            // loop goes on, a level-2 item is removed and the loop stops, a level-1 item is kept
            // and the loop stops.
            if( groupState != null )
            {
                // remove the group items down to the level of the given group
                int groupIndex;
                for( groupIndex = elements.findFirst( GroupItem.class ); groupIndex >= 0; groupIndex = elements.findNext( GroupItem.class, groupIndex ) )
                {
                    GroupItem cachedGroup = (GroupItem)elements.get( groupIndex );
                    if( cachedGroup.getLevel() >= groupState.getLevel() )
                    {
                        elements.remove( groupIndex );
                    }
                    if( cachedGroup.getLevel() <= groupState.getLevel() )
                    {
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onSectionStart( Section section )
    {
        super.onSectionStart( section );
        // Runs before startSection sets the flag, so a break left open by an earlier section is
        // not carried into this one.
        pendingBreak = false;
    }

    @Override
    protected void onSectionEnd( LayoutSection ls ) throws ReportException
    {
        // The writer closes its section before the base class finishes the section.
        outputWriter.endSection();
        super.onSectionEnd( ls );
    }

    @Override
    protected void startSection( LayoutSection ls, int shift ) throws AccessDeniedException, ReportException
    {
        super.startSection( ls, shift );
        outputWriter.startSection( ls, shift );
        pendingBreak = true;
    }

    @Override
    protected void setSectionLevel( LayoutSection ls, int level, int index ) throws ReportException
    {
        outputWriter.setSectionLevel( ls, level, index );
    }

    @Override
    protected void addColumn( int x, int y, int width )
    {
        outputWriter.addColumn( x, y, width );
    }

    @Override
    protected void onColumnBreak()
    {
        outputWriter.columnBreak();
    }

    @Override
    protected void setIndentLevel( LayoutSection ls, int indentLevel )
    {
        outputWriter.setIndentLevel( ls, indentLevel );
    }

    @Override
    protected void addLayoutChunk( LayoutChunk chunk, int x, int y, int width )
    {
        outputWriter.addLayoutChunk( chunk, x, y, width );
    }

    @Override
    public void addTextChunk( TextChunk text, int offset, int x, int width )
    {
        // Text chunks skip the writer and go straight into the current item list.
        elements.add( new TextChunkItem( text, offset, x, width ) );
    }

    @Override
    protected void drawBorder( int x1, int y1, int x2, int y2, AbstractLineElement border, boolean onlyText )
        throws ReportException
    {
        outputWriter.addBorder( x1, y1, x2, y2, border, onlyText );
    }

    @Override
    protected void drawLine( @Nonnull LineContainer element, int x1, int y1, int x2, int y2, @Nonnull AbstractLineElement border )
        throws ReportException
    {
        outputWriter.addLine( element, x1, y1, x2, y2, border );
    }

    /**
     * Paints the chart into recorded vector graphics. On any failure it records the error message
     * and falls back to painting into a raster image whose size is the chart size divided by 15;
     * for example, a width of 3000 gives 200. Returns the chart bottom including its bottom
     * padding.
     */
    @Override
    protected int renderChart( Chart2 chart )
    {
        BorderInfo borderInfo = createDefaultBorderInfo( chart );
        String hyperlinkUrl = RendererUtils.getHyperlinkUrl( chart );
        String toolTip = RendererUtils.getToolTip( chart );
        try
        {
            BufferedGraphics2D vGraphics = new BufferedGraphics2D( capabilities );
            ChartPainter.paint( chart, vGraphics );
            outputWriter.addGraphics( chart.getX(), chart.getY(), chart.getWidth(), chart.getHeight(), borderInfo, vGraphics, hyperlinkUrl,
                            toolTip );
        }
        catch( Throwable aE )
        {
            getEngine().setErrorMsg( aE.getMessage() );
            BaseUtils.printStackTrace( aE );
            try
            {
                BufferedImage image = new BufferedImage( chart.getWidth() / 15, chart.getHeight() / 15, BufferedImage.TYPE_INT_ARGB );
                Graphics2D g = image.createGraphics();
                ChartPainter.paint( chart, g );
                g.dispose();
                Rectangle bounds = new Rectangle( chart.getX(), chart.getY(), chart.getWidth(), chart.getHeight() );
                outputWriter.addImage( image, null, null, bounds, bounds, borderInfo, hyperlinkUrl, toolTip );
            }
            catch( ReportException aE2 )
            {
                BaseUtils.printStackTrace( aE2 );
            }
        }
        return getElementBottom( chart );
    }

    @Override
    protected int renderCrossTab( CrossTabWrapper crossTab, int yPos ) throws ReportException
    {
        // Only the root engine passes a crosstab background that is not white to the writer.
        if( isRootEngine() )
        {
            int backColor = crossTab.getElement().getBackColor();
            if( backColor != Color.white.getRGB() )
            {
                outputWriter.setBackColor( backColor );
            }
        }
        outputWriter.startCrossTab();
        if( capabilities.isOnDemandPaging() )
        {
            // enable the wrap property to avoid that the cells are to high
            crossTab.getElement().getOptions().setWrapEnabled( true );
        }
        // The options forward merge support, cell grid presence and size adjustment to the
        // capabilities and the page store. This object is passed as the layouter factory, so
        // createLayouter below decides the layout style.
        int size = new CrossTabRenderer().render( crossTab, yPos, this, this, new CrossTabRenderOptions()
        {
            @Override
            public boolean supportsCellMerge()
            {
                return capabilities.supportsCellMerge();
            }

            @Override
            public boolean hasCellGrid()
            {
                return pageStore.hasHandler( CellGridHandler.class );
            }

            @Override
            public int adjustSize( int width, boolean isColumWidth )
            {
                return capabilities.adjustSize( width, isColumWidth );
            }
        } );

        outputWriter.endCrossTab();
        return size;
    }

    @Override
    public CrossTabLayouter createLayouter( CrossTab crossTab, CrossTabContext context, CrossTabRenderOptions options )
    {
        // A page store with a cell grid handler gets the grid layouter; every other store gets the
        // block layouter.
        if( pageStore.hasHandler( CellGridHandler.class ) )
        {
            return new CellGridCrossTabLayouter( crossTab, context, new CellGridCrossTabWriter( this, options ) );
        }
        return new BlockCrossTabLayouter( crossTab, context, new CrossTabWriter( this ) );
    }

    /**
     * Returns 0 when the format has no signature forms or no certificate factory is available; the
     * latter case is logged. Otherwise the signature's texts are written between the SignatureItem
     * and SignatureEndItem, and the form's bottom y is returned.
     */
    @Override
    protected int renderSignatureForm( ElementWrapper wrapper ) throws IllegalStateException, ReportException
    {
        int height = 0;
        if( capabilities.supportsSignatureForms() )
        {
            SignatureForm form = (SignatureForm)wrapper.getElement();
            BorderInfo border = createDefaultBorderInfo( form );
            CertificateInfoFactory certificateFactory = RDC.getCertificateFactory();
            if( certificateFactory == null )
            {
                BaseUtils.error( "There is no certificate in configuration or the configured certificate is invalid." );
                return 0;
            }
            elements.add( new SignatureItem( form.getX(), form.getY(), form.getWidth(), form.getHeight(), border,
                                  certificateFactory.getCertificateInfo( getEngine() ) ) );
            for( TextWrapper textWrapper : SignatureTextBuilder.createTextWrappers( form, this ) )
            {
                Element element = textWrapper.getElement();
                SignatureTextBuilder.prepareText( element, this );
                outputWriter.layoutElement( textWrapper, element.getHeight(), null );
            }
            elements.add( SignatureEndItem.INSTANCE );
            height = form.getY() + form.getHeight();
        }
        return height;
    }

    @Override
    protected int renderFormField( ElementWrapper wrapper ) throws ReportException
    {
        int height = 0;
        if( capabilities.supportsFormFields() )
        {
            FormFieldElement formFieldElement = (FormFieldElement)wrapper.getElement();
            BorderInfo border = createDefaultBorderInfo( formFieldElement );
            List<String> labels = formFieldElement.getItemLabels();
            String[] staticItemLabels = labels == null ? null : labels.toArray( new String[labels.size()] );
            // The formula result is turned into a String array. Null or a String array is used as
            // it is. Any other array is converted element by element with toString, with null
            // staying null. A single value is wrapped; for example, Integer 5 becomes {"5"}.
            Object computedItemLabels =
                            FormulaFormatter.evaluateArray( formFieldElement.getItemLabelsFormula(), staticItemLabels, null );
            final String[] itemLabels;
            if( computedItemLabels == null || computedItemLabels instanceof String[] )
            {
                itemLabels = (String[])computedItemLabels;
            }
            else
            {
                if( computedItemLabels.getClass().isArray() )
                {
                    Object[] computedItemLabelsArray = (Object[])computedItemLabels;
                    int length = computedItemLabelsArray.length;
                    itemLabels = new String[length];
                    for( int i = 0; i < length; i++ )
                    {
                        itemLabels[i] = toLabelString( computedItemLabelsArray[i] );
                    }
                }
                else
                {
                    itemLabels = new String[] { toLabelString( computedItemLabels ) };
                }
            }

            // Only a form field that can grow gets its height from the capabilities, based on its
            // type, labels and font. The return value is the element's y plus that height.
            boolean canGrow = RendererUtils.canGrow( formFieldElement );
            height = formFieldElement.getHeight();
            int type = formFieldElement.getFormFieldType();
            FontLayout font = getFontLayout( wrapper, "" );
            if( canGrow )
            {
                height = capabilities.getFormFieldHeight( height, type, itemLabels, font );
            }
            elements.add( new FormFieldItem( formFieldElement.getX(), formFieldElement.getY(),
                                                        formFieldElement.getWidth(), height, border, type, itemLabels,
                                                        font, formFieldElement.getName() ) );
            height += formFieldElement.getY();
        }
        return height;
    }

    @Nullable
    private String toLabelString( Object o )
    {
        return o == null ? null : o.toString();
    }

    @Override
    protected int renderInteractiveSorting( SortingWrapper wrapper ) throws ReportException
    {
        // Returns 0, with no link, when no base URL can be built.
        initBaseUrl();
        // The comparison is by reference. It matches because every assignment of the sentinel uses
        // the same string literal, and Java interns identical literals.
        if( baseUrl == "no_base_url" )
        {
            return 0;
        }
        // For example, sort index 2 gives "&reorder=2", which is appended to the base URL.
        String reorderArg = "&reorder=" + wrapper.getSortIndex( this );
        InteractiveSorting sort = wrapper.getElement();
        BorderInfo border = createDefaultBorderInfo( sort );
        String toolTip = RendererUtils.getToolTip( sort );
        SortingLinkItem link = new SortingLinkItem( sort.getX(), sort.getY(), sort.getWidth(), sort.getHeight(), border,
                                                  baseUrl + reorderArg, toolTip, wrapper.getSortOrder(), wrapper.getSortGroup() );
        elements.add( link );
        return sort.getY() + sort.getHeight();
    }

    /**
     * The element must implement BorderProperties, or the cast fails.
     */
    private int getElementBottom( Element part )
    {
        return computeBottom( (BorderProperties)part, part.getY(), part.getHeight() );
    }

    /**
     * For example, with y 100, height 200 and bottom padding 30, the result is 300 plus
     * capabilities.adjustSize(30, alignedWithText).
     */
    int computeBottom( BorderProperties part, int y, int height )
    {
        int base = y + height;
        return base + capabilities.adjustSize( BorderUtils.getBottomPadding( part ),
                                                BorderUtils.isAlignedWithText( part ) );
    }

    @Nonnull
    BorderInfo createDefaultBorderInfo( @Nonnull BorderProperties part )
    {
        return createBorderInfo( part, true, true );
    }

    /**
     * applyTop and applyBottom set the top and bottom paddings to zero when they are false. The
     * BorderInfo arguments are the paddings in the order top, left, bottom, right, then the top,
     * left and right border colors; no bottom color is passed.
     */
    @Nonnull
    BorderInfo createBorderInfo( @Nonnull BorderProperties part, boolean applyTop, boolean applyBottom )
    {
        int topPadding = applyTop ? BorderUtils.getTopPadding( part ) : 0;
        int bottomPadding = applyBottom ? BorderUtils.getBottomPadding( part ) : 0;
        int leftPadding = BorderUtils.getLeftPadding( part );
        int rightPadding = BorderUtils.getRightPadding( part );
        int topBorderColor = BorderUtils.getTopBorderColor( part );
        final int LeftBorderColor = BorderUtils.getLeftBorderColor( part );
        int rightBorderColor = BorderUtils.getRightBorderColor( part );
        boolean alignWithText = BorderUtils.isAlignedWithText( part );
        int applyDraw = alignWithText ? 1 : 0;
        int drawTop;
        int cornerEllipseY;
        int cornerEllipseX;
        // For a Box, drawTop holds 1 for the top and 2 for the bottom. For example, applyTop true
        // and applyBottom false gives 1, and when the box is aligned with text, applyDraw becomes
        // 5. Elements that are not boxes get no corner ellipse and a drawTop of 0.
        if( part instanceof Box )
        {
            cornerEllipseX = ((Box)part).getCornerEllipseWidth();
            cornerEllipseY = ((Box)part).getCornerEllipseHeight();
            drawTop = (applyTop ? 0x1 : 0x0) + (applyBottom ? 0x2 : 0x0);
            if( alignWithText )
            {
                if( applyTop )
                {
                    if( !applyBottom )
                    {
                        applyDraw = 5;
                    }
                }
                else
                {
                    if( applyBottom )
                    {
                        applyDraw = 7;
                    }
                    else
                    {
                        applyDraw = 6;
                    }
                }
            }
        }
        else
        {
            drawTop = 0;
            cornerEllipseY = cornerEllipseX = 0;
        }
        return new BorderInfo( topPadding, leftPadding, bottomPadding, rightPadding, topBorderColor,
                                                      LeftBorderColor, rightBorderColor, applyDraw, cornerEllipseX,
                                                      cornerEllipseY, drawTop );
    }

    /**
     * Shared entry point for laying out wrapped elements through the writer; the shifter may be
     * null, as in renderText.
     */
    int layoutElement( ElementWrapper<? extends Element> wrapper, int yPos, ElementShifter shifter )
        throws ReportException
    {
        return outputWriter.layoutElement( wrapper, yPos, shifter );
    }

    @Override
    protected int renderFrame( FrameWrapper wrapper, int yPos ) throws ReportException
    {
        return layoutFrame( wrapper, yPos, null );
    }

    int layoutFrame( FrameWrapper wrapper, int yPos, ElementShifter shifter ) throws ReportException
    {
        return outputWriter.layoutFrame( wrapper, yPos, shifter );
    }

    @Override
    public void addLink( int x, int y, int width, int height, String linkRefId, String tooltip )
    {
        // The link ID is converted to a link target before it reaches the writer.
        outputWriter.addLink( x, y, width, height, RendererUtils.toLinkTarget( linkRefId ), tooltip );
    }

    /**
     * Returns the {@code FontLayout} that is used to render {@code wrapper}.
     *
     * @param wrapper The element to return the font for.
     * @param text The text to be rendered with the font.
     * @return The {@code FontLayout} object.
     * @throws ReportException
     */
    @Nonnull
    FontLayout getFontLayout( ElementWrapper wrapper, final String text ) throws ReportException
    {
        // The computed layout is stored on the wrapper, so the text argument only affects the
        // first call for that wrapper. Later calls return the cached layout.
        FontLayout fontLayout = wrapper.getFontLayout();

        // ensure that there is a font needed for this element
        if( fontLayout == null )
        {
            final AbstractFontElement element = (AbstractFontElement)wrapper.getElement();

            final int fontFlag = FontUtils.getFontStyle( element );
            DocFontInfo f = capabilities.getFont(
                FontUtils.getFontName( element ), fontFlag, FontUtils.getFontSize( element ), text );
            fontLayout = new FontLayout( f, FontUtils.getTextColor( element ), fontFlag );
            wrapper.setFontLayout( fontLayout );
        }
        return fontLayout;
    }

    @Override
    protected int renderText( TextWrapper wrapper, int yPos ) throws ReportException
    {
        return layoutElement( wrapper, yPos, null );
    }

    @Override
    protected void renderLine( int x1, int y1, int x2, int y2, Line line, boolean onlyText )
    {
        outputWriter.addLineElement( x1, y1, x2, y2, line, onlyText );
    }

    @Override
    protected int renderDatabasePicture( PictureWrapper wrapper, int yPos ) throws ReportException
    {
        AbstractPictureElement element = wrapper.getElement();
        ImageDecoder decoder = wrapper.getDecoder();
        // A decoder already on the wrapper continues a picture that was only partly drawn.
        // Otherwise the field value is read, and a failed read leaves it null. When no decoder can
        // be made, the picture is skipped and 0 is returned.
        if( decoder == null )
        {
            Object pictureData = null;
            try
            {
                pictureData = getDataEngine().getFieldValue( false, element.getField() );
            }
            catch( ReportException exc )
            {
                // ignored, the picture is skipped if there is no decoder
            }
            decoder = DecoderFactory.getDecoder( pictureData );
            if( decoder == null )
            {
                return 0;
            }
        }

        if( decoder instanceof Decoder2 )
        {
            return renderStreamingPicture( wrapper, yPos, element, (Decoder2)decoder );
        }

        // get the image
        Image image = decoder.getImage( element.getWidth() / 15, element.getHeight() / 15 );
        if( image == null )
        {
            // if the image is unknown -> use error image
            String errorType = ReportErrorCode.UnknownBlobData.name();
            String description = Msg.getMsg( errorType );
            image = DecoderFactory.getErrorImage(
                description, element.getWidth() / 15, element.getHeight() / 15 );
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( description );
            }
        }
        return renderImage( wrapper, image, decoder, false );
    }

    /**
     * Draws the picture in blocks, each clipped to the element box and added as graphics at the
     * current startY, with yPos shrinking by each block's height. It stops when the decoder
     * finishes, a block has no height, or the block is not smaller than the remaining yPos. For
     * example, with yPos 1000 and blocks of 300, it draws at 0, 300 and 600 and returns 900.
     */
    private int renderStreamingPicture( PictureWrapper wrapper, int yPos, AbstractPictureElement element, Decoder2 decoder )
    {
        BorderInfo border = createDefaultBorderInfo( element );
        int startX = element.getX();
        int startY = element.getY();
        int width = element.getWidth();
        int heightAvailable = element.getHeight();
        String hyperlinkUrl = RendererUtils.getHyperlinkUrl( element );
        String toolTip = RendererUtils.getToolTip( element );

        int height;
        boolean fullyDrawn;
        do
        {
            // Render single block
            BufferedGraphics2D vGraphics = createBufferedGraphics();
            Rectangle bounds = new Rectangle( width, heightAvailable );
            vGraphics.setDeviceClip( bounds );
            ((Section)element.getParent()).getWidth();
            // The width available to the decoder is the parent section's width minus the element's
            // x.
            Point dim = decoder.draw( vGraphics, element, ((Section)element.getParent()).getWidth() - startX,
                                      yPos );
            int bWidth = dim.x;
            height = dim.y;
            if( bWidth > 0 && height > 0 )
            {
                // The recording is disposed before it is handed to the writer.
                vGraphics.dispose();
                outputWriter.addGraphics( startX, startY, bWidth, height, border, vGraphics, hyperlinkUrl, toolTip );
            }

            // Prepare next block
            startY += height;
            yPos -= height;
            fullyDrawn = decoder.isFinished();
        }
        while( !fullyDrawn && height > 0 && height < yPos );

        PictureRenderState.setFinished( element, fullyDrawn );

        // When finished, the decoder is reset and taken off the wrapper. When unfinished, it stays
        // on the wrapper so the next call continues from where this one stopped.
        if( fullyDrawn )
        {
            wrapper.setDecoder( null );
            decoder.reset();
        }
        else
        {
            wrapper.setDecoder( decoder );
        }
        return startY;
    }

    @Override
    protected int renderPicture( PictureWrapper wrapper, int yPos ) throws ReportException
    {
        AbstractPictureElement element = wrapper.getElement();
        ImageDecoder decoder = wrapper.getDecoder();
        if( decoder == null )
        {
            decoder = wrapper.createDecoder();
        }

        if( decoder == null )
        {
            if( BaseUtils.isWarning() )
            {
                BaseUtils.warning( "Could not create decoder for picture " + wrapper.getElement() );
            }
            // With no decoder available, an error decoder for UnknownImage is used so that an
            // error picture is produced instead of nothing.
            decoder = new ErrDecoder( null, 0, 0, ReportErrorCode.UnknownImage );
        }

        if( decoder instanceof Decoder2 )
        {
            return renderStreamingPicture( wrapper, yPos, element, (Decoder2)decoder );
        }

        // draw the picture into the image
        return renderImage( wrapper,
                                PictureUtils.getImage( decoder, element.getWidth(), element.getHeight() ), decoder,
                                wrapper.hasLongImage() );
    }

    /**
     * Resizes the image, then computes the picture bounds and limits them: the origin may not lie
     * before the element's origin, and the size may not exceed the element's size. Returns the
     * element's bottom using the picture height rather than the element height.
     */
    private int renderImage( PictureWrapper wrapper, Image image, ImageDecoder decoder, boolean hasLongImage )
            throws ReportException
    {
        AbstractPictureElement element = wrapper.getElement();
        wrapper.setDecoder( decoder );
        Rectangle elementBounds =
            new Rectangle( element.getX(), element.getY(), element.getWidth(), element.getHeight() );
        Image fullImage = PictureUtils.resize( image, element );

        Rectangle pictureBounds = PictureUtils.getPictureBounds( wrapper, fullImage, elementBounds );
        pictureBounds.x = Math.max( pictureBounds.x, elementBounds.x );
        pictureBounds.y = Math.max( pictureBounds.y, elementBounds.y );
        pictureBounds.width = Math.min( pictureBounds.width, elementBounds.width );
        pictureBounds.height = Math.min( pictureBounds.height, elementBounds.height );

        // only draw the intersection of object an rect
        Image renderImage = clipImage( fullImage, elementBounds, pictureBounds );
        BorderInfo border = createDefaultBorderInfo( element );
        String hyperlinkUrl = RendererUtils.getHyperlinkUrl( element );
        String toolTip = RendererUtils.getToolTip( element );
        // Elements smaller than 15 in width or height draw no image. Then an image call is made
        // only when both the back color and the border color are not white.
        if( renderImage != null && elementBounds.width >= 15 && elementBounds.height >= 15 )
        {
            boolean needsScaling =
                element.getScalingOption() != 0
                && element.getScalingOption() != 6
                && !RendererUtils.canGrow( element );

            if( needsScaling )
            {
                // The target pixel size is the element size divided by the rendering factor and by
                // 15. For example, a width of 3000 with a factor of 1.0 gives 200 pixels.
                renderImage = PictureUtils.scale( renderImage,
                                                      (int)Math.round( elementBounds.width / wrapper.getWidthRenderingFactor() / 15.0 ),
                                                      (int)Math.round( elementBounds.height / wrapper.getHeightRenderingFactor() / 15.0 ),
                                                      RendererUtils.getScaleQuality( element ), PictureUtils.getScalingHint( element ) );
            }
            byte[] buffer;
            // The decoder's compressed bytes are reused only when the picture is GIF or JPEG, the
            // image is the unchanged original and it is not a long image. In every other case,
            // null is passed so the writer works from the image itself.
            if( decoder instanceof GifJpegDecoder // already compressed
                && renderImage == image // contains original data
                && !hasLongImage )
            {
                buffer = decoder.getBuffer();
            }
            else
            {
                buffer = null;
            }
            String format = PictureUtils.getImageFormat( element );

            outputWriter.addImage( renderImage, buffer, format, elementBounds, pictureBounds, border, hyperlinkUrl, toolTip );
        }
        else if( border.getBackColor() != Color.white.getRGB() && border.getBorderColor() != Color.white.getRGB() )
        {
            outputWriter.addImage( renderImage, null, null, elementBounds, pictureBounds, border, hyperlinkUrl, toolTip );
        }
        wrapper.setDecoder( null );
        return computeBottom( element, element.getY(), pictureBounds.height );
    }

    /**
     * Returns null when the format has no graphics support. Otherwise a GraphicsItem with bounds
     * of -1 is added to the list now and remembered in pendingBox, and renderJavaBean later hands
     * it to the writer together with the bean.
     */
    @Override
    protected Graphics2D createGraphics()
    {
        if( !supportsGraphics() )
        {
            return null;
        }
        BufferedGraphics2D vGraphics = createBufferedGraphics();
        // the drawing is stored as a graphics item in the data structure
        pendingBox = new GraphicsItem( -1, -1, -1, -1, null, vGraphics, null, null );
        elements.add( pendingBox );
        return vGraphics;
    }

    private BufferedGraphics2D createBufferedGraphics()
    {
        BufferedGraphics2D vGraphics;
        // When the capabilities list shade colors, a paint-transforming variant is used; otherwise
        // plain buffered graphics.
        Set createShadeColors = capabilities.getShadeColors();
        if( createShadeColors == null )
        {
            vGraphics = new BufferedGraphics2D( capabilities );
        }
        else
        {
            vGraphics = new PaintTransformingBufferedGraphics( capabilities, createShadeColors );
        }
        return vGraphics;
    }

    @Override
    public Graphics2D createElementGraphics( Element element, int height )
    {
        // The element and height are ignored; this behaves exactly like createGraphics, including
        // adding the placeholder item.
        return createGraphics();
    }

    @Override
    protected boolean supportsGraphics()
    {
        return capabilities.supportsGraphics();
    }

    /**
     * Render a subreport using this engine.
     *
     * @param se the engine of the subreport
     * @param subreport the subreport element
     */
    protected void renderSubreport( DocumentRenderController se, Subreport subreport )
    {
        // The base class embeds the subreport before the writer opens it. finishSubreport closes
        // it again.
        super.embedSubreport( se, subreport );
        outputWriter.startSubreport( subreport );
    }

    @Override
    protected void layoutSubreport( AbstractReportEngine se, Subreport subreport, int minHeight, boolean isBlockShifted,
                      byte[] prepage ) throws ReportException
    {
        // An on-demand subreport is drawn as a link text instead of its content. Without a base
        // URL, the link is removed and the tooltip shows the localized NoSubReportLink message. A
        // subreport that is not on demand only reserves its minimum height.
        if( subreport.isOnDemand() )
        {
            Text text = createSubreportLink( subreport );
            initBaseUrl();
            if( baseUrl == "no_base_url" )
            {
                text.setHyperlinkUrl( null );
                text.setToolTipsText( Msg.getMsg( "NoSubReportLink" ) );
            }
            else
            {
                // The tab label parameter is added only when the evaluated label is not empty. For
                // example, the label Details gives baseUrl + "&subreport_ondemand=" + the
                // subreport URL + "&tabname=Details".
                String tabLabel;
                if( subreport.getOnDemandTabLabel() != null )
                {
                    String label = FormulaFormatter.evaluateString( subreport.getOnDemandTabLabel(), (String)null,
                                                                  (Field)null );
                    if( label != null && !label.isEmpty() )
                    {
                        tabLabel = "&tabname=" + label;
                    }
                    else
                    {
                        tabLabel = "";
                    }
                }
                else
                {
                    tabLabel = "";
                }
                text.setHyperlinkUrl( baseUrl + "&subreport_ondemand=" + subreport.getHyperlinkUrl() + tabLabel );
                text.setToolTipsText( RendererUtils.getToolTip( subreport ) );
            }
            // The link text is laid out through renderText, with the subreport's height as the y
            // position.
            renderText( new TextWrapper( null, text), subreport.getHeight() );
        }
        else
        {
            outputWriter.addSubreportSpace( minHeight );
        }
    }

    /**
     * Builds the base URL once. It uses the sentinel when there are no user properties, when cmd
     * is "export", or when absolute URLs are needed but http_server_port is missing. With absolute
     * URLs it joins the port value, application_context (default empty) and context (default "/");
     * otherwise the prefix is empty. Then "?init=" + the format + "&" + the relevant parameters is
     * appended.
     */
    private void initBaseUrl() throws ReportException
    {
        if( baseUrl == null )
        {
            Properties userProps = getEngine().getUserProperties();
            if( userProps != null )
            {
                String port = userProps.getProperty( "http_server_port" );
                if( "export".equals( userProps.get( "cmd" ) ) )
                {
                    baseUrl = "no_base_url"; //$NON-NLS-1$
                    return;
                }
                if( capabilities.needsAbsoluteUrls() )
                {
                    if( port == null )
                    {
                        baseUrl = "no_base_url"; //$NON-NLS-1$
                        return;
                    }
                    // calculate path without filename:
                    baseUrl = port + userProps.getProperty( "application_context", "" ) //$NON-NLS-1$ //$NON-NLS-2$
                              + userProps.getProperty( "context", "/" ); //$NON-NLS-1$ //$NON-NLS-2$
                }
                else
                {
                    baseUrl = "";
                }
                // remove export format name:
                Properties outputProperties = (Properties)userProps.clone();
                outputProperties.remove( "export_fmt" ); //$NON-NLS-1$
                outputProperties.remove( "reorder" ); //$NON-NLS-1$
                baseUrl += "?init=" + context.getFormat() + "&" //$NON-NLS-1$ //$NON-NLS-2$
                    + ReportKeyFactory.getRelevantParamsNoSort( outputProperties );
            }
            else
            {
                baseUrl = "no_base_url"; //$NON-NLS-1$
            }
        }
    }

    @Override
    protected void finishSubreport( AbstractReportEngine se, Subreport subreport )
    {
        outputWriter.endSubreport();
    }

    @Override
    protected void renderJavaBean( JavaBean bean )
    {
        // Skipped when the format has no graphics support, since createGraphics would then return
        // null and set no pendingBox.
        if( !supportsGraphics() )
        {
            return;
        }
        super.renderJavaBean( bean );

        // Hands the placeholder recorded by createGraphics to the writer with the bean's height,
        // then clears it so it cannot be used again.
        outputWriter.addJavaBean( pendingBox, bean, bean.getHeight() );
        pendingBox = null;
    }

    @Override
    protected boolean hasDataFields()
    {
        // Reports data fields as soon as the page store holds any content.
        return !pageStore.isEmpty();
    }

    @Override
    public boolean isExactLayout()
    {
        return capabilities.isExactLayout();
    }

    @Override
    protected void addGroupState( GroupState groupState )
    {
        elements.add( new GroupItem( groupState ) );
    }

    @Override
    protected void onGroupTreeNode()
    {
        // The tree node goes before a trailing page end marker so it stays inside its page. For
        // example, with 5 items where the last one is PageEndItem, the node is inserted at index
        // 4.
        int idx = elements.size();
        if( idx > 0 && elements.get( idx - 1 ) == PageEndItem.INSTANCE )
        {
            idx--;
        }
        elements.add( idx, GroupTreeItem.INSTANCE );
    }

    /**
     * Get the distribution the user use for cells.
     *
     * @return Current cell distribution or null.
     */
    @Nullable
    public CellDistribution getCellDistribution()
    {
        return cellDistribution;
    }

    /**
     * Appends an item directly to the current list, bypassing the writer.
     */
    void addItem( DocItem item )
    {
        elements.add( item );
    }

    @Override
    protected void prepareValues( MemoryStream values ) throws ReportException
    {
        // Values are written exactly once: here when the format writes values early, otherwise in
        // writeValues below.
        if( capabilities.writesValuesEarly() )
        {
            super.writeValues( values );
        }
    }

    @Override
    protected void writeValues( MemoryStream values ) throws ReportException
    {
        if( !capabilities.writesValuesEarly() )
        {
            super.writeValues( values );
        }
    }

    /**
     * Get the layout for the given settings.
     *
     * @param name the font name
     * @param style the font style, bold italic, ...
     * @param size the size
     * @param content the text that must be rendered
     * @return the layout information
     * @throws ReportException
     */
    @Override
    public FontInfo getFontInfo( String name, int style, int size, String content )
        throws ReportException
    {
        return capabilities.getFont( name, style, size, content );
    }

    @Override
    public boolean usesDocumentFonts()
    {
        return capabilities.usesDocumentFonts();
    }

    /**
     * Get the capabilities of the renderer.
     *
     * @return the capabilities of the renderer
     */
    DocCapabilities getCapabilities()
    {
        return capabilities;
    }

    @Override
    protected void notifyPage( int pageNumber, int timeout, boolean delayed ) throws ReportException
    {
        // After the base notification, a page number item is added only when the page store has a
        // PageNumberHandler.
        super.notifyPage( pageNumber, timeout, delayed );
        if( pageStore.hasHandler( PageNumberHandler.class ) )
        {
            elements.add( new PageNumberItem() );
        }
    }

    /**
     * These overrides only delegate to the base class. As protected members of this class, they
     * can also be reached by other classes in this package.
     */
    @Override
    protected int getTotalPageCount()
    {
        return super.getTotalPageCount();
    }

    @Override
    protected int getPageCount()
    {
        return super.getPageCount();
    }

    @Override
    protected void setPageCount( int pageCount )
    {
        super.setPageCount( pageCount );
    }

    @Override
    protected SectionsRef getSectionsRef()
    {
        return super.getSectionsRef();
    }

    /**
     * Gives callers the base class drawing of a line, bypassing this class's override, which sends
     * lines to the writer.
     */
    protected void delegateLine( @Nonnull LineContainer element, int x1, int y1, int x2, int y2, @Nonnull AbstractLineElement border )
        throws ReportException
    {
        super.drawLine( element, x1, y1, x2, y2, border );
    }

    /**
     * Set the values of the fields {@link #outputDisabled} and {@link #finalizeDisabled}.
     * For documentation of these fields please see their javadoc.
     * 
     * @param outputEnabled false to set {@link #outputDisabled}
     * @param finalizeEnabled false to set {@link #finalizeDisabled}
     */
    public void setOutputFlags( boolean outputEnabled, boolean finalizeEnabled )
    {
        // The flags are stored inverted, so passing false for either argument disables output or
        // finalize calls.
        this.outputDisabled = !outputEnabled;
        this.finalizeDisabled = !finalizeEnabled;
    }

    @Override
    protected void embedSubreport( AbstractReportEngine se, Subreport subreport )
    {
        // Every engine reaching here comes from createChildEngine, so the cast holds.
        // renderSubreport embeds the subreport first and then opens it in the writer.
        renderSubreport( (DocumentRenderController)se, subreport );
    }
}
