/*
 * Turns report layout events into a stream of rendering operations and hands them to an output
 * renderer chosen by a RenderController. The base context creates the renderer, dispatcher,
 * callbacks and an OperationStack in createDocument; subreport contexts made through createCopy
 * reuse the base's renderer, dispatcher, render context and stack, and chain their own callbacks
 * to the base's. Layout hooks either append operations to the stack directly or forward to the
 * callbacks, which write into the same stack. At each page end the base context dispatches the
 * stack, or caches it by page index when rendering is deferred. At report end it drops operations
 * after the last page end, optionally appends an end-of-document operation, replays value markers
 * into the cached stacks and dispatches everything in page order. configure must be called before
 * run to suppress document initialisation or the document end.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.cache.CacheStrategy;
import com.inet.cache.StoreMap;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.graphics.buffered.BufferedGraphics2D;
import com.inet.graphics.buffered.PaintTransformingBufferedGraphics;
import com.inet.permissions.AccessDeniedException;
import com.inet.report.AbstractFontElement;
import com.inet.report.AbstractLineElement;
import com.inet.report.AbstractPictureElement;
import com.inet.report.BaseUtils;
import com.inet.report.BorderProperties;
import com.inet.report.Box;
import com.inet.report.Chart2;
import com.inet.report.CrossTab;
import com.inet.report.Element;
import com.inet.report.ElementAccessor;
import com.inet.report.FormFieldElement;
import com.inet.report.FormulaEvaluator;
import com.inet.report.Group;
import com.inet.report.GroupNode;
import com.inet.report.JavaBean;
import com.inet.report.Line;
import com.inet.report.PageLayout;
import com.inet.report.PictureRegistry;
import com.inet.report.PropertiesApplier;
import com.inet.report.RDC;
import com.inet.report.ReportContext2;
import com.inet.report.ReportException;
import com.inet.report.ReportKeyFactory;
import com.inet.report.ReportProperties;
import com.inet.report.Section;
import com.inet.report.SignatureFieldFactory;
import com.inet.report.SignatureForm;
import com.inet.report.SortElement;
import com.inet.report.Subreport;
import com.inet.report.Text;
import com.inet.report.ValueMarker;
import com.inet.report.cache.store.StoreFactory;
import com.inet.report.certificate.CertificateInfoFactory;
import com.inet.report.encode.Decoder;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.encode.ErrorDecoder;
import com.inet.report.encode.PictureRenderer;
import com.inet.report.encode.RasterDecoder;
import com.inet.report.formula.FormulaContext;
import com.inet.report.i18n.MessageBundle;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.layout.CellDroplet;
import com.inet.report.layout.TableDroplet;
import com.inet.report.renderer.base.BandContext;
import com.inet.report.renderer.base.CrossTabContext;
import com.inet.report.renderer.base.ElementContext;
import com.inet.report.renderer.base.LineContext;
import com.inet.report.renderer.base.PictureContext;
import com.inet.report.renderer.base.RenderState;
import com.inet.report.renderer.base.SortContext;
import com.inet.report.renderer.base.TextContext;
import com.inet.report.renderer.base.TextElementContext;
import com.inet.report.renderer.crosstab.CrossTabLayouter;
import com.inet.report.renderer.crosstab.CrossTabOverrides;
import com.inet.report.renderer.crosstab.CrossTabRenderer;
import com.inet.report.renderer.crosstab.CrossTabScaling;
import com.inet.report.renderer.crosstab.CrossTabTarget;
import com.inet.report.renderer.crosstab.DefaultCrossTabRenderer;
import com.inet.report.renderer.crosstab.ObjectCrossTabRenderer;
import com.inet.report.renderer.doc.BorderSettings;
import com.inet.report.renderer.doc.CellDistribution;
import com.inet.report.renderer.doc.DocumentFont;
import com.inet.report.renderer.doc.FullRenderer;
import com.inet.report.renderer.doc.ObjectRenderer;
import com.inet.report.renderer.doc.RenderContext;
import com.inet.report.renderer.doc.layout.report.CellLayoutBuilder;
import com.inet.report.renderer.doc.RunConsumer;
import com.inet.report.renderer.txt.TextLayoutPreparer;
import com.inet.shared.utils.MemoryStream;
import com.inet.thread.SessionLocal;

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
 * General report processor for the Viewer/Engine. This class calls the layout processor and reads out the layout. The read out operations are dependent on the selected report processor.
 */
public class DocumentController extends ReportContext2 implements CrossTabTarget, RunConsumer
{

    /**
     * the render controller that holds the configuration of this controller.
     */
    @Nonnull
    private final RenderController renderController;

    /**
     * the output renderer
     */
    private transient com.inet.report.renderer.doc.DocumentRenderer2 renderer;

    /**
     * The render context to get render information.
     */
    private transient RenderContext context;

    /**
     * the Dispatcher to select the output renderer
     */
    private transient OperationDispatcher dispatcher;

    /**
     * the callback interface to dispatch layout commands on context creation and usage
     */
    private transient RenderCallbacks callbacks;

    /**
     * the stack with all operations since the last page end
     */
    @Nullable
    private transient OperationStack operationStack;

    /**
     * the stored stacks for the next replay
     */
    private transient StoreMap<Integer, OperationStack> cachedStacks;

    /**
     * used for operation marker
     */
    private transient int elementCounter;

    /**
     * a stored PaintableGraphics for a JavaBeans
     */
    private transient PaintableGraphics pendingGraphics;

    /**
     * a per session map of byte content by key
     */
    static final SessionLocal<HashMap<String, byte[]>> sessionMaps = new SessionLocal<HashMap<String, byte[]>>();

    /**
     * Chosen once in the base context's createDocument, from the user property "celldistribution"
     * or else the configured default, and copied into every subreport context; prepareDocument
     * uses it to build the cell layout.
     */
    private transient CellDistribution cellDistribution;

    /**
     * True from startBand until endBand closes the cell through the callbacks; resetSection also
     * clears it, so endBand does not close a cell for a band that was reset.
     */
    private transient boolean cellOpen;

    /**
     * Built lazily by initBaseUrl and then reused; the value "no_base_url" marks that no link can
     * be built, and it is assigned from the same string literal that renderSortElement and
     * renderSubreport compare against by reference.
     */
    private transient String baseUrl;

    /**
     * Reads the configured cell distribution; parse never throws for a bad name, because it logs
     * the error and falls back to the enum constant named by the key's default value.
     */
    private final static ConfigValue<CellDistribution> cellDistributionDefault =
        new ConfigValue<CellDistribution>( ConfigKey.XLS_CELLDISTRIBUTION )
        {
            protected CellDistribution parse( @Nonnull String value ) throws IllegalArgumentException
            {
                try
                {
                    // valueOf throws IllegalArgumentException for a name that is not a constant,
                    // which the catch below turns into the fallback.
                    return CellDistribution.valueOf( value );
                }
                catch( Exception e )
                {
                    BaseUtils.error( e );
                }
                return CellDistribution.valueOf( ConfigKey.XLS_CELLDISTRIBUTION.getDefault() );
            }

            // Routes the generic conversion through parse so both paths yield a CellDistribution
            // with the same fallback.
            @Override
            protected Object convert( @Nonnull String value ) throws IllegalArgumentException
            {
                return parse( value );
            }
        };

    /**
     * Set by configure( false, ... ); when true the renderer receives no render data, user
     * properties or document info and startDocument is not called, while page format and operation
     * dispatch still take place.
     */
    private transient boolean replayOnly;

    /**
     * Set by configure( ..., false ); when true run skips finishDocument, onReportEnd adds no
     * EndDocumentOperation and closeReport is called with false.
     */
    private transient boolean noDocumentEnd;

    /**
     * Constructor
     *
     * @param format the requested format.
     */
    public DocumentController( String format )
    {
        // Uses a fresh RenderController for the format and no formula context.
        this( new RenderController( format ), null );
    }

    /**
     * Constructor
     *
     * @param renderController the controller with settings for this controller
     * @param formulaContext the formula context
     */
    public DocumentController( @Nonnull RenderController renderController, FormulaContext formulaContext )
    {
        super( formulaContext );
        this.renderController = renderController;
    }

    private DocumentController( @Nonnull DocumentController contr )
    {
        super( contr );
        // The render controller is taken from the base context rather than from contr, so every
        // copy in a chain of subreport contexts shares the base's configuration.
        renderController = ( (DocumentController)getBaseContext() ).renderController;
    }

    @Nonnull
    @Override
    protected ReportContext2 createCopy()
    {
        // Called by the superclass to create the context for a subreport; createDocument then
        // makes the copy share the base's renderer and stack.
        return new DocumentController( this );
    }

    /**
     * Return the RenderController
     *
     * @return the controller
     */
    @Nonnull
    public RenderController getRenderController()
    {
        return renderController;
    }

    @Override
    public synchronized void run()
    {
        // The document is finished only by the base context, only after the superclass run has
        // completed all layout, and only when createDocument produced a renderer and the document
        // end is not suppressed.
        super.run();
        if( isBaseContext() && renderer != null && !noDocumentEnd )
        {
            renderer.finishDocument();
        }
    }

    /**
     * This method overwrites the {@link ReportContext2#createDocument()}.
     *
     * @throws ReportException if the creation failed
     */
    @Override
    protected void createDocument() throws ReportException
    {
        // Only the base context creates the shared output objects; subreport contexts take them
        // from the base in the else branch.
        if( isBaseContext() )
        {
            renderer = renderController.createRenderer();
            if( !replayOnly )
            {
                renderer.setRenderData( getRenderData() );
                renderer.setUserProperties( getEngine().getUserProperties() );
            }
            // The layout render context answers every layout question below (layout mode, page
            // breaks, paint filter, font settings), so it must be set before the switch at the end
            // of this method.
            context = renderer.getLayoutRenderer();

            dispatcher = renderController.createDispatcher( renderer );
            callbacks = renderController.createCallbacks( this, renderer, null );
            // Each base document starts with an empty per-session byte map, replacing whatever the
            // session held before.
            sessionMaps.set( new HashMap<>() );
            operationStack = new OperationStack();
            // The callbacks write into this stack; whenever the stack is replaced,
            // setOperationStack has to be called again or callback output would go to a stale
            // stack.
            callbacks.setOperationStack( operationStack );
            Properties userProperties = getEngine().getUserProperties();
            if( userProperties != null )
            {
                try
                {
                    // An unknown name makes valueOf throw; the exception is swallowed and the
                    // configured default below is used instead.
                    String str = userProperties.getProperty( "celldistribution" );
                    if( str != null )
                    {
                        cellDistribution = CellDistribution.valueOf( str );
                    }
                }
                catch( Exception e )
                {
                    //ignore
                }
            }
            if( cellDistribution == null )
            {
                cellDistribution = cellDistributionDefault.get();
            }
        }
        else
        {
            // A subreport context shares the base's renderer, dispatcher, stack, cell distribution
            // and render context, but gets its own callbacks chained to the base callbacks.
            DocumentController base = (DocumentController)getBaseContext();
            renderer = base.renderer;
            dispatcher = base.dispatcher;
            operationStack = base.operationStack;
            cellDistribution = base.cellDistribution;
            context = base.context;
            callbacks = renderController.createCallbacks( this, renderer, base.callbacks );
            callbacks.setOperationStack( operationStack );
        }
        // Mode-specific preparation of the report model; it runs for the base context and for each
        // subreport context, since each has its own sections and groups.
        switch( context.getLayoutMode() )
        {
            case Text:
                new TextLayoutPreparer( renderer ).prepare( getSections() );
                break;
            case ResetGroupIndentation:
                Group[] groups = getGroups();
                if( groups != null )
                {
                    for( int i = 0; i < groups.length; i++ )
                    {
                        // Every group of this report is set to indentation 0; a null group array
                        // leaves nothing to do.
                        groups[i].setIndentation( 0 );
                    }
                }
                break;
            case Image:
                // Printing is enabled, and elements whose type is 72 are removed from every
                // section.
                getReportProperties().setPrintingEnabled( true );
                for( Section section : getSections() )
                {
                    // Walking backwards means removing element i does not shift the indexes still
                    // to be visited.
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
            case Pixel:
                PixelAdjuster.adjust( this );
                break;
            default:
                break;
        }
    }

    @Override
    protected void prepareDocument() throws ReportException
    {
        switch( context.getLayoutMode() )
        {
            case ResetGroupIndentation:
                // Only the base context builds the cell layout, from its whole report and the
                // chosen cell distribution; subreport contexts fall through to the shared break.
                if (isBaseContext()) {
                    CellLayoutBuilder builder = new CellLayoutBuilder(cellDistribution);
                    renderer.setCellLayout(builder.build(this));
                    break;
                }
                break;
            default:
                break;
        }

        if( isBaseContext() )
        {
            if( !replayOnly )
            {
                // DocumentInfo is created from this context and the requested format and is sent
                // only when the document is initialised.
                renderer.setDocumentInfo( new DocumentInfo( this, renderController.getFormat() ) );
            }
            ReportProperties properties = getReportProperties();
            // Page size and margins come from the report properties; the orientation argument is
            // true when getPaperOrient() returns 2.
            renderer.setPageFormat( properties.getPaperWidth(), properties.getPaperHeight(), properties.getPaperOrient() == 2,
                        properties.getMarginTop(), properties.getMarginLeft(), properties.getMarginBottom(),
                        properties.getMarginRight() );
            if( !replayOnly )
            {
                // startDocument runs after the page format has been set, so the renderer knows the
                // format when the document starts.
                renderer.startDocument();
            }
        }
    }

    @Override
    protected boolean hasNoPageBreaks()
    {
        return context.hasNoPageBreaks();
    }

    @Override
    protected void onNewPage() throws ReportException
    {
        // Only the base context marks a page start; a subreport context instead picks up the
        // base's current stack, because the base replaces its stack object at every page end.
        if( isBaseContext() )
        {
            operationStack.add( NewPageOperation.INSTANCE );
        }
        else
        {
            operationStack = ( (DocumentController)getBaseContext() ).operationStack;
            callbacks.setOperationStack( operationStack );
        }
    }

    @Override
    protected void onPageEnd( boolean cleanOverlappedData ) throws ReportException
    {
        // The callbacks finish the page first, so their pending output lands in the stack before
        // the EndPageOperation is added.
        callbacks.endPage();
        if( isBaseContext() )
        {
            operationStack.add( EndPageOperation.INSTANCE );
            // Without deferral the finished page is dispatched at once; with deferral it is kept
            // in cachedStacks under key currentPage - 1, so that pages can be patched by
            // replayPendingStacks at report end.
            if( !isDeferred() )
            {
                dispatcher.dispatch( operationStack );
            }
            else
            {
                if( !ensureCachedStacks() )
                {
                    // With no cache available the stack is neither dispatched nor replaced, so the
                    // next page's operations keep accumulating in the same stack until report end.
                    return;
                }
                cachedStacks.put( currentPage - 1, operationStack );
            }
            // A fresh stack starts the next page and the callbacks are repointed to it.
            operationStack = new OperationStack();
            callbacks.setOperationStack( operationStack );
        }
        else
        {
            // A subreport context does not dispatch; it only resets its page state to the first
            // page.
            resetState( pageState, getFirstPage() );
        }
    }

    /**
     * Creates the page cache on first use; returns false when the StoreFactory cache size is 0, in
     * which case no cache is created.
     */
    private boolean ensureCachedStacks()
    {
        if( cachedStacks != null )
        {
            return true;
        }
        if( StoreFactory.getCacheSize() != 0 )
        {
            cachedStacks = StoreFactory.createStoreMap( CacheStrategy.FrequentlyChanged );
            return true;
        }
        return false;
    }

    @Override
    protected void closeReport( boolean cleanOverlappedData )
    {
        // The argument is ignored: overlapped data is cleaned unless the document end is
        // suppressed.
        super.closeReport( !noDocumentEnd );
    }

    @Override
    protected void onReportEnd() throws ReportException
    {
        // A null stack means the base context has already finished this report, so a repeated call
        // does nothing.
        if( operationStack != null )
        {
            if( isBaseContext() )
            {
                // Operations after the last page end belong to no finished page and are dropped
                // before the document end is appended.
                trimAfterLastEnd();
                if( !noDocumentEnd )
                {
                    operationStack.add( EndDocumentOperation.INSTANCE );
                }
                // Markers are replayed before the final dispatch so the cached pages go out first
                // and in order, followed by this remaining stack.
                replayPendingStacks();
                try
                {
                    dispatcher.dispatch( operationStack );
                }
                finally
                {
                    // Cleared in finally so the controller is marked as done even when dispatching
                    // fails.
                    operationStack = null; //mark this controller as done
                    callbacks = null;
                }
            }
            else
            {
                // A subreport context only replays its own markers; the base context performs the
                // final dispatch.
                replayPendingStacks();
            }
        }
    }

    /**
     * Keeps everything up to and including the last EndPageOperation; for example [NewPage, A,
     * EndPage, NewPage, B] has its last end page at index 2, so indexes 4 and 3 are removed,
     * leaving [NewPage, A, EndPage]; a stack without any EndPageOperation is cleared completely.
     */
    private void trimAfterLastEnd()
    {
        int endPage = operationStack.lastIndexOf( EndPageOperation.INSTANCE );
        if( endPage < 0 )
        {
            operationStack.clear();
        }
        else
        {
            int idx = operationStack.size() - 1;
            if( endPage >= 0 )
            {
                while( idx > endPage )
                {
                    operationStack.remove( idx-- );
                }
            }
        }
    }

    /**
     * Fills in value markers whose values are known only at report end and releases the cached
     * pages in page order; each marker writes its operations through the callbacks into a
     * temporary stack, which then replaces the marker's placeholder ElementMarkOperation in the
     * stack that holds it.
     */
    private void replayPendingStacks() throws ReportException
    {
        final ArrayList<ValueMarker> pencilMarks = getMarkers();
        if( pencilMarks == null && cachedStacks == null )
        {
            return;
        }
        // The replaying flag is set for the whole replay and cleared only at the end of this
        // method.
        setReplaying( true );
        // The page difference passed to each marker; with firstPage 1 and currentPage 5 the
        // markers are written with 4.
        final int valueFactor = currentPage - firstPage;
        OperationStack origStack = operationStack;
        // A temporary stack collects each marker's output, while origStack keeps the operations of
        // the open, not yet dispatched page.
        operationStack = new OperationStack();
        callbacks.setOperationStack( operationStack );
        int cachedPage = 0;
        int startPosition = 0;
        OperationStack cachedStack = null;
        final int pencilCount = pencilMarks == null ? 0 : pencilMarks.size();
        try
        {
            for( int i = 0; i < pencilCount; i++ )
            {
                //set the new value and end the previous one
                final ValueMarker marker = pencilMarks.get( i );
                Element el = marker.getElement();
                if( el != null )
                {
                    // Cached pages are loaded in key order up to the marker's page, and each page
                    // passed over is dispatched; for a marker on page 2 with cachedPage 0, key 0
                    // is loaded, then key 0 is dispatched and key 1 is loaded, and cachedPage
                    // stops at 2.
                    while( cachedStacks != null && marker.getPage() > cachedPage )
                    {
                        if( cachedStack != null )
                        {
                            dispatcher.dispatch( cachedStack );
                        }
                        Integer pageNum = cachedPage++;
                        cachedStack = cachedStacks.get( pageNum );
                        // The search position restarts at 0 for each newly loaded page; within one
                        // page it only moves forward, so markers must come in stack order.
                        startPosition = 0;
                        cachedStacks.remove( pageNum );
                    }
                    // Without a cached page the marker's placeholder is looked up in the page that
                    // is still open.
                    OperationStack searchStack = cachedStack == null ? origStack : cachedStack;
                    int startIdx = searchStack.indexOfFrom( marker.getOperation(), startPosition );
                    if( startIdx < 0 )
                    {
                        // The base context skips a marker whose placeholder is not found; a
                        // subreport context retries in the base controller's page cache under the
                        // marker's cache page minus one.
                        if( isBaseContext() )
                        {
                            continue;
                        }
                        StoreMap<Integer, OperationStack> oldCache = ( (DocumentController)getBaseContext() ).cachedStacks;
                        if( oldCache == null )
                        {
                            continue;
                        }
                        searchStack = oldCache.get( marker.getCachePage() - 1 );
                        if( searchStack == null )
                        {
                            continue;
                        }
                        startIdx = searchStack.indexOfFrom( marker.getOperation(), startPosition );
                        if( startIdx < 0 )
                        {
                            continue;
                        }
                    }
                    startPosition = startIdx;
                    // The marker writes through the callbacks into the temporary operationStack,
                    // whose contents then take the place of the placeholder at the same index.
                    marker.write( valueFactor );
                    searchStack.remove( startIdx );
                    searchStack.addAll( startIdx, operationStack );
                    // The temporary stack is cleared so the next marker starts with an empty one.
                    operationStack.clear();
                    // When the render context needs it, the nearest ResettableOperation at or
                    // before the first inserted operation is searched backwards and only that one
                    // is reset.
                    if( context.isResetNeeded() )
                    {
                        // looks for this element in the stack and call reset for it's first operation
                        while( startIdx >= 0 )
                        {
                            //only reset the first instance
                            Operation op = searchStack.get( startIdx-- );
                            if( op instanceof ResettableOperation )
                            {
                                ( (ResettableOperation)op ).reset();
                                break;
                            }
                        }
                    }
                }
            }
        }
        catch( ArrayIndexOutOfBoundsException ignore )
        {
            // stop replaying the markers
        }
        // Dispatches the page loaded last and then every remaining cached page by increasing key
        // until the cache is empty; this also runs after an ArrayIndexOutOfBoundsException has
        // stopped the marker loop.
        while( cachedStack != null || cachedStacks != null && !cachedStacks.isEmpty() )
        {
            if( cachedStack != null )
            {
                dispatcher.dispatch( cachedStack );
            }
            Integer pageNum = cachedPage++;
            cachedStack = cachedStacks.get( pageNum );
            cachedStacks.remove( pageNum );
        }
        // The open page's stack is restored and the callbacks are repointed to it so onReportEnd
        // can dispatch it.
        operationStack = origStack;
        callbacks.setOperationStack( operationStack );
        setReplaying( false );
    }

    /**
     * Leaves a placeholder ElementMarkOperation at the current stack position and stores it in the
     * marker, so replayPendingStacks can later find it and replace it with the marker's output.
     */
    @Override
    protected Object addMarker( Element element, ValueMarker marker ) throws ReportException
    {
        int id;
        if( isBaseContext() )
        {
            // Ids come from the base controller's counter in both branches, so markers of
            // subreports never share an id with those of the main report.
            id = elementCounter++;
        }
        else
        {
            //increment in base controller and use it to avoid collisions
            id = ( (DocumentController)getBaseContext() ).elementCounter++;
        }
        ElementMarkOperation op = new ElementMarkOperation( id );
        operationStack.add( op );
        marker.setOperation( op );
        return null;
    }

    /**
     * Rendering states are StackState objects, which is what saveState and restoreState cast them
     * to.
     */
    @Override
    protected RenderState createState()
    {
        return new StackState();
    }

    @Override
    protected boolean supportsState()
    {
        return true;
    }

    /**
     * Saves the stack and the callback state together, so a restore rolls both back to the same
     * point.
     */
    @Override
    protected void saveState( RenderState rr )
    {
        StackState rrs = (StackState)rr;
        rrs.save( operationStack );
        callbacks.saveState( rrs );
    }

    @Override
    protected void restoreState( RenderState rr )
    {
        StackState rrs = (StackState)rr;
        rrs.restore( operationStack );
        callbacks.restoreState( rrs );
    }

    /**
     * After the superclass has ended the band, a cell opened by startBand is closed; on a group
     * change, group markers of the changed group and of deeper groups are removed from the stack.
     */
    @Override
    protected void endBand( BandContext sec, boolean lastDetail, GroupNode groupNode ) throws ReportException
    {
        super.endBand( sec, lastDetail, groupNode );
        if( cellOpen )
        {
            callbacks.closeCell();
            cellOpen = false;
            if( groupNode != null )
            {
                // Each visited GroupOperation with a level at or above the node's level is
                // removed, and the scan stops at the first one whose level is at or below it; for
                // node level 2 and markers of levels 3 then 2, both are removed and the scan stops
                // at the level-2 marker.
                int idx = operationStack.indexOfType( GroupOperation.class );
                while( idx >= 0 )
                {
                    GroupOperation op = (GroupOperation)operationStack.get( idx );
                    if( op.getLevel() >= groupNode.getLevel() )
                    {
                        operationStack.remove( idx );
                    }
                    if( op.getLevel() <= groupNode.getLevel() )
                    {
                        // items of outer groups are not closed by a group change of a inner group
                        break;
                    }
                    idx = operationStack.nextIndexOfType( GroupOperation.class, idx );
                }
            }
        }
    }

    @Override
    protected void resetSection( Section section )
    {
        super.resetSection( section );
        cellOpen = false;
    }

    @Override
    protected void endBandRow( BandContext row ) throws ReportException
    {
        // The callbacks end the row before the superclass processing of the row end.
        callbacks.endRow();
        super.endBandRow( row );
    }

    @Override
    protected void startBand( BandContext droplet, int pageIndex ) throws AccessDeniedException
    {
        // The superclass starts the band first; the callbacks then open the band output and a cell
        // is considered open until endBand or resetSection.
        super.startBand( droplet, pageIndex );
        callbacks.startBand( droplet, pageIndex );
        cellOpen = true;
    }

    @Override
    protected void setBandRange( BandContext droplet, int startY, int endY ) throws ReportException
    {
        // Band range, band height and table cells are passed straight to the callbacks, which
        // record them in the shared stack.
        callbacks.setBandRange( droplet, startY, endY );
    }

    @Override
    protected void setTableCell( int tableIndex, int row, int col )
    {
        callbacks.setTableCell( tableIndex, row, col );
    }

    @Override
    protected void finishTable()
    {
        callbacks.finishTable();
    }

    @Override
    protected void setBandHeight( BandContext droplet, int height )
    {
        callbacks.setBandHeight( droplet, height );
    }

    @Override
    protected void addTableDroplet( TableDroplet droplet, int tableIndex, int row, int col )
    {
        callbacks.addTableDroplet( droplet, tableIndex, row, col );
    }

    @Override
    public void addCell( CellDroplet droplet, int group, int row, int col )
    {
        // The cell goes into the stack directly as an operation rather than through the callbacks.
        operationStack.add( new LayoutCellOperation( droplet, group, row, col ) );
    }

    @Override
    protected void drawLineElement( int left, int width, int totalWidth, int begin, AbstractLineElement element, boolean withMargins ) throws ReportException
    {
        callbacks.drawLineElement( left, width, totalWidth, begin, element, withMargins );
    }

    /**
     * Column lines go to the callbacks; the superclass default drawing stays reachable through
     * drawLineInColumnDefault.
     */
    @Override
    protected void drawLineInColumn( @Nonnull LineContext detail, int page, int startY, int endY, int columnIdx, @Nonnull AbstractLineElement element ) throws ReportException
    {
        callbacks.drawLineInColumn( detail, page, startY, endY, columnIdx, element );
    }

    /**
     * Charts are first recorded as vector drawing commands in a BufferedGraphics2D; if that fails
     * for any reason the error is recorded on the engine and the chart is painted into a raster
     * image instead, at one pixel per 15 units, so a 4500 by 3000 chart becomes a 300 by 200
     * image.
     */
    @Override
    protected int renderChart(Chart2 chart) {
        BorderSettings border = cellBorder(chart);

        // prepare hyperlink and tooltip
        String hyperlink = com.inet.report.renderer.GeneralRenderer.getHyperlink(chart);
        String toolTip = com.inet.report.renderer.GeneralRenderer.getToolTipsText(chart);
        try {
            BufferedGraphics2D g2 = new BufferedGraphics2D(context);
            PropertiesApplier.paint(chart, g2);
            callbacks.addGraphics(chart.getX(), chart.getY(), chart.getWidth(), chart.getHeight(), border, g2, hyperlink, toolTip);
        } catch (Throwable e) {
            getEngine().setErrorMsg(e.getMessage());
            BaseUtils.printStackTrace(e);

            // paint the chart as image if printing is not possible
            try {
                BufferedImage bi = new BufferedImage(chart.getWidth() / 15, chart.getHeight() / 15, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2 = bi.createGraphics();
                PropertiesApplier.paint(chart, g2);
                g2.dispose();

                Rectangle innerRect = new Rectangle(chart.getX(), chart.getY(), chart.getWidth(), chart.getHeight());
                callbacks.addImage(bi, null, null, innerRect, innerRect, border, hyperlink, toolTip);
            } catch (ReportException e2) {
                BaseUtils.printStackTrace(e2);
            }

        }
        // The returned bottom includes the extra height that the render context assigns to the
        // chart's bottom border and drop shadow.
        return elementBottom(chart);
    }

    @Override
    protected int renderCrossTab( CrossTabContext sec, int pageRemainingHeight ) throws ReportException
    {
        // Only the base context reports the crosstab background color, and only when it is not -1.
        if( isBaseContext() )
        {
            // report a crosstab bg color
            int bgColor = sec.getElement().getBackColor();
            if( bgColor != -1 )
            {
                callbacks.setCrossTabBackColor( bgColor );
            }
        }
        callbacks.startCrossTab();
        // Without page breaks the crosstab is allowed to wrap.
        if( context.hasNoPageBreaks() )
        {
            sec.getElement().getOptions().setWrapEnabled( true );
        }
        // This local variable hides the dispatcher field, which is why the anonymous scaling below
        // reaches the field through DocumentController.this.
        CrossTabLayouter dispatcher = new CrossTabLayouter();
        int res = dispatcher.render( sec, pageRemainingHeight, this, this, new CrossTabScaling()
        {
            @Override
            public boolean isFixedLayout()
            {
                return context.isFixedLayout();
            }

            @Override
            public boolean isObjectRendering()
            {
                // Object rendering is chosen when the output dispatcher contains an
                // ObjectRenderer; createCrossTabRenderer makes the same check.
                return DocumentController.this.dispatcher.hasRenderer( ObjectRenderer.class );
            }

            @Override
            public int adjustHeight( int height, boolean lastSection )
            {
                return context.adjustHeight( height, lastSection );
            }
        } );
        callbacks.endCrossTab();
        return res;
    }

    @Override
    public CrossTabRenderer createCrossTabRenderer( CrossTab crossTab, CrossTabOverrides overrides, CrossTabScaling math )
    {
        // With an ObjectRenderer in the dispatcher the crosstab is rendered as objects through a
        // handler that also receives the scaling; otherwise the default renderer with a plain
        // handler is used.
        if( dispatcher.hasRenderer( ObjectRenderer.class ) )
        {
            return new ObjectCrossTabRenderer( crossTab, overrides, new ObjectCrossTabHandler( this, math ));
        }
        return new DefaultCrossTabRenderer( crossTab, overrides, new CrossTabHandler( this ));
    }

    @Override
    protected int renderSignature( ElementContext sec ) throws IllegalStateException, ReportException
    {
        // Signatures are emitted only when the render context supports them; otherwise nothing is
        // added and 0 is returned.
        if( context.supportsSignatures() )
        {
            SignatureForm form = (SignatureForm)sec.getElement();
            BorderSettings border = cellBorder( form );
            CertificateInfoFactory factory = RDC.getCertificateFactory();
            // Without a certificate factory an error is logged and the signature is skipped with 0
            // as result.
            if( factory == null )
            {
                BaseUtils.error( "There is no certificate in configuration or the configured certificate is invalid." );
                return 0;
            }
            operationStack.add( new SignatureOperation( form.getX(), form.getY(), form.getWidth(), form.getHeight(), border, factory.getCertificateInfo( getEngine() ) ) );
            // The signature's text fields are built from the form, prepared and rendered through
            // the callbacks after the SignatureOperation.
            for( TextContext item : SignatureFieldFactory.createFields( form, this ) )
            {
                Element e = item.getElement();
                SignatureFieldFactory.prepareField( e, this );
                callbacks.renderTextElement( item, e.getHeight(), null );
            }
            // A StartPageOperation is appended after the signature fields.
            operationStack.add( StartPageOperation.INSTANCE );
            return form.getY() + form.getHeight();
        }
        return 0;
    }

    @Override
    protected int renderFormField( ElementContext sec ) throws ReportException
    {
        // Form fields are emitted only when the render context supports them; otherwise 0 is
        // returned and nothing is added.
        if( context.supportsFormFields() )
        {
            FormFieldElement formField = (FormFieldElement)sec.getElement();
            BorderSettings border = cellBorder( formField );
            List<String> value = formField.getSelectValues();
            String[] selectValues = value == null ? null : value.toArray( new String[value.size()] );
            // The value formula is evaluated with the select values as input; the result is
            // normalised to a String array below.
            Object listValueObj = FormulaEvaluator.evaluateObject( formField.getValueFormula(), selectValues, null );
            String[] list;
            // A null result or a String array is used as is; another array is converted element by
            // element with null elements kept as null, and a single value is wrapped, so an
            // Integer 5 becomes { "5" }.
            if( listValueObj != null && !( listValueObj instanceof String[] ) )
            {
                if( listValueObj.getClass().isArray() )
                {
                    Object[] objectList = (Object[])listValueObj;
                    int num = objectList.length;
                    list = new String[num];
                    for( int i = 0; i < num; i++ )
                    {
                        list[i] = toStringOrNull( objectList[i] );
                    }
                }
                else
                {
                    list = new String[] { toStringOrNull( listValueObj ) };
                }
            }
            else
            {
                list = (String[])listValueObj;
            }
            boolean growable = com.inet.report.renderer.GeneralRenderer.canGrow( formField );
            int height = formField.getHeight();
            int type = formField.getFieldType();
            FontContext typeContext = getFontContext( sec, "" );
            // A growable field takes the height the render context computes for its type and
            // entries; a fixed field keeps its own height, and the returned bottom uses the chosen
            // height.
            if( growable )
            {
                height = context.getFormFieldHeight( height, type, list, typeContext );
            }
            FormFieldOperation field = new FormFieldOperation( formField.getX(), formField.getY(), formField.getWidth(), height, border, type, list, typeContext, formField.getName() );
            operationStack.add( field );
            return formField.getY() + height;
        }
        return 0;
    }

    @Nullable
    private String toStringOrNull( Object obj )
    {
        return obj == null ? null : obj.toString();
    }

    @Override
    protected int renderSortElement( SortContext fignore ) throws ReportException
    {
        // The link target needs the viewer base URL; without one nothing is emitted and 0 is
        // returned.
        initBaseUrl();
        if( baseUrl == "no_base_url" )
        {
            return 0;
        }
        // The reorder parameter is appended to the base URL, which initBaseUrl builds without any
        // existing reorder property so the parameter occurs only once.
        String url = baseUrl + "&reorder=" + fignore.getReorderParameter( this );
        SortElement ele = fignore.getElement();
        BorderSettings border = cellBorder( ele );
        String toolTip = com.inet.report.renderer.GeneralRenderer.getToolTipsText(ele);
        SortLinkOperation fi = new SortLinkOperation( ele.getX(), ele.getY(), ele.getWidth(), ele.getHeight(), border, url, toolTip, fignore.getColumn(), fignore.getDirection() );
        operationStack.add( fi );
        return ele.getY() + ele.getHeight();
    }

    private int elementBottom( Element element )
    {
        return bottomWithBorder( element, element.getY(), element.getHeight() );
    }

    /**
     * Bottom of an element: top plus height plus the extra height the render context assigns to
     * the bottom border style and drop shadow.
     */
    int bottomWithBorder( BorderProperties element, int top, int height )
    {
        int bottom = top + height + context.adjustHeight( com.inet.report.renderer.BorderRenderer.getBottomLineStyle( element ), com.inet.report.renderer.BorderRenderer.hasDropShadow( element ) );
        return bottom;
    }

    @Nonnull
    BorderSettings cellBorder( @Nonnull BorderProperties element )
    {
        // A full cell border with both top and bottom edges.
        return createBorder(element, true, true);
    }

    /**
     * Builds border settings for an element, leaving out the top or bottom edge style when the
     * flag is false; boxes also receive their corner sizes, an edge mask and a drop shadow code
     * adjusted to the edges that are drawn.
     */
    @Nonnull
    BorderSettings createBorder( @Nonnull BorderProperties element, boolean top, boolean bottom )
    {
        int lineStyleTop = top ? com.inet.report.renderer.BorderRenderer.getTopLineStyle( element ) : 0;
        int lineStyleBottom = bottom ? com.inet.report.renderer.BorderRenderer.getBottomLineStyle( element ) : 0;
        int lineStyleLeft = com.inet.report.renderer.BorderRenderer.getLeftLineStyle( element );
        int lineStyleRight = com.inet.report.renderer.BorderRenderer.getRightLineStyle( element );

        int lineColor = com.inet.report.renderer.BorderRenderer.getForeColor( element );
        int lineWidth = com.inet.report.renderer.BorderRenderer.getLineWidth2( element );
        int backgroundColor = com.inet.report.renderer.BorderRenderer.getBackColor( element );
        int drawDropShadow = com.inet.report.renderer.BorderRenderer.hasDropShadow( element ) ? 1 : 0;
        int drawEdges = 0;
        int cornerWidth = 0;
        int cornerHeight = 0;
        if( element instanceof Box )
        {
            final Box box = (Box)element;
            cornerWidth = box.getCornerEllipseWidth();
            cornerHeight = box.getCornerEllipseHeight();
            // The edge mask adds 1 for the top and 2 for the bottom, so both edges give 3.
            drawEdges = ( top ? 1 : 0 ) + ( bottom ? 2 : 0 );
            // With a drop shadow, the code stays 1 when both edges are drawn, becomes 5 with only
            // the top edge, 7 with only the bottom edge and 6 with neither; for example top false
            // and bottom true gives 7.
            if( drawDropShadow == 1 )
            {
                if( top )
                {
                    if( !bottom )
                    {
                        drawDropShadow = 5;
                    }
                }
                else
                {
                    if( bottom )
                    {
                        drawDropShadow = 7;
                    }
                    else
                    {
                        drawDropShadow = 6;
                    }
                }
            }
        }
        BorderSettings border = new BorderSettings( lineStyleTop, lineStyleLeft, lineStyleBottom, lineStyleRight, lineColor, lineWidth,
                                                                backgroundColor, drawDropShadow, cornerWidth, cornerHeight, drawEdges );
        return border;
    }

    /**
     * Like renderElement but passes a height limit to the callbacks; renderTextElementUntil does
     * the same for text, and a null limit means no limit.
     */
    int renderElementUntil( ElementContext<? extends Element> values, int pageRemainingHeight, HeightLimit stopAtHeight ) throws ReportException
    {
        return callbacks.renderElement( values, pageRemainingHeight, stopAtHeight );
    }

    @Override
    protected int renderTextElement( TextElementContext detail, int pageIndex ) throws ReportException
    {
        return renderTextElementUntil( detail, pageIndex, null );
    }

    int renderTextElementUntil( TextElementContext detail, int pageIndex, HeightLimit stopAtHeight ) throws ReportException
    {
        return callbacks.renderTextElement( detail, pageIndex, stopAtHeight );
    }

    @Override
    public void addHyperlink( int width, int height, int left, int top, String hyperlink, String toolTip )
    {
        callbacks.addHyperlink( width, height, left, top, com.inet.report.renderer.GeneralRenderer.normalizeUrl( hyperlink ), toolTip );
    }

    /**
     * The font context is cached on the element context; the first call builds it from the
     * element's font name, size, size in twips and the given sample text, and later calls return
     * the cached one whatever text they pass.
     */
    @Nonnull
    FontContext getFontContext( ElementContext sec, String text ) throws ReportException
    {
        FontContext fontcontext = sec.getFontContext();
        if( fontcontext == null )
        {
            AbstractFontElement element = (AbstractFontElement)sec.getElement();
            int saveFontSize = com.inet.report.renderer.FontRenderer.getFontSize( element );
            DocumentFont font =
                context.createFontSettings( com.inet.report.renderer.FontRenderer.getFontName( element ), saveFontSize, com.inet.report.renderer.FontRenderer.getFontSizeInTwips( element ), text );
            fontcontext = new FontContext( font, com.inet.report.renderer.FontRenderer.getFontColor( element ), saveFontSize );
            sec.setFontContext( fontcontext );
        }
        return fontcontext;
    }

    @Override
    protected int renderText( TextContext detail, int clip ) throws ReportException
    {
        return renderTextElementUntil( detail, clip, null );
    }

    @Override
    protected void drawLine( int x, int top, int width, int lineHeight, Line element, boolean absolute )
    {
        callbacks.drawLine( x, top, width, lineHeight, element, absolute );
    }

    @Override
    protected int renderDatabasePicture( PictureContext picture, int clip ) throws ReportException
    {
        final AbstractPictureElement picElement = picture.getElement();
        Decoder decoder = picture.getDecoder();
        // A decoder left in the picture context from an earlier unfinished call is reused;
        // otherwise one is created from the field value, and a failed value lookup leaves the
        // value null for the factory.
        if( decoder == null )
        {
            Object value = null;
            try
            {
                value = getValuesManager().getValue( false, picElement.getField() );
            }
            catch( ReportException e )
            {
                // no value, the decoder handles null
            }
            decoder = DecoderFactory.getDecoder( value );
            // Without a decoder the picture is skipped and 0 is returned.
            if( decoder == null )
            {
                return 0;
            }
        }
        if( decoder instanceof PictureRenderer )
        {
            return renderPaintedPicture( picture, clip, picElement, (PictureRenderer)decoder );
        }

        // The image is requested at one pixel per 15 units of the element size, and the error
        // image below uses the same size.
        Image decodedImage = decoder.getImage( picElement.getWidth() / 15, picElement.getHeight() / 15 );
        // if there was a backend error return error image
        if( decodedImage == null )
        {
            String message = MessageBundle.getMessage( ReportErrorCode.UnknownBlobData.name() );
            decodedImage = DecoderFactory.getErrorImage( message, picElement.getWidth() / 15, picElement.getHeight() / 15 );
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( message );
            }
        }
        return renderImage( picture, decodedImage, decoder, false );
    }

    /**
     * This method renders the PictureContext to a BufferedGraphics2D.
     *
     * @param picture the picture context to render
     * @param screenHeight the remaining height of the page
     * @param picElement the element to render
     * @param pr the picture renderer to get the image for rendering
     * @return the next top position
     */
    private int renderPaintedPicture( PictureContext picture, int screenHeight, final AbstractPictureElement picElement, PictureRenderer pr )
    {
        // Paints the picture slice by slice until the renderer is finished, a slice has no height,
        // or a slice no longer fits into the remaining height; each slice is clipped to the
        // element size and recorded as graphics at the advancing top position.
        BorderSettings cellBorder = cellBorder( picElement );
        int x = picElement.getX();
        int top = picElement.getY();
        int width = picElement.getWidth();
        int height = picElement.getHeight();
        int originalWidth = 0;
        int originalHeight = 0;
        boolean finished;

        // prepare hyperlink and tooltip
        String hyperlink = com.inet.report.renderer.GeneralRenderer.getHyperlink(picElement);
        String toolTip = com.inet.report.renderer.GeneralRenderer.getToolTipsText(picElement);

        do
        {
            BufferedGraphics2D img = createGraphics();
            img.setDeviceClip( new Rectangle( width, height ) );
            Section section = ( (Section)picElement.getParent() );
            int sectionWidth = section.getWidth();
            // The renderer paints with the width from x to the section's right edge and the
            // remaining page height, and returns the size it used.
            Point size = pr.paint( img, picElement, section.getWidth() - x, screenHeight );
            originalWidth = size.x;
            originalHeight = size.y;
            // Slices with no width or no height are not recorded, but their height still moves top
            // and the remaining height.
            if( originalWidth > 0 && originalHeight > 0 )
            {
                img.dispose();
                callbacks.addGraphics( x, top, originalWidth, originalHeight, cellBorder, img, hyperlink, toolTip );
            }
            top += originalHeight;
            screenHeight -= originalHeight;
            finished = pr.isFinished();
        }
        while( !finished && originalHeight > 0 && originalHeight < screenHeight );
        // An unfinished picture is hidden on this page and its renderer is kept in the context, so
        // the next call continues where painting stopped; a finished one has its decoder cleared
        // and its renderer reset.
        ElementAccessor.setElementVisible( picElement, finished );
        if( finished )
        {
            picture.setDecoder( null );
            pr.reset();
        }
        else
        {
            picture.setDecoder( pr );
        }
        return top;
    }

    @Override
    protected int renderPicture( PictureContext picture, int screenHeight ) throws ReportException
    {
        final AbstractPictureElement picElement = picture.getElement();
        Decoder decoder = picture.getDecoder();
        // A decoder left from an earlier call is reused; otherwise the context creates one, and if
        // that fails an error decoder for an unknown image takes its place.
        if( decoder == null )
        {
            decoder = picture.createDecoder();
        }
        if( decoder == null )
        {
            if( BaseUtils.isWarning() )
            {
                BaseUtils.warning( "Could not create decoder for picture " + picture.getElement() );
            }
            decoder = new ErrorDecoder( null, 0, 0, ReportErrorCode.UnknownImage );
        }
        if( decoder instanceof PictureRenderer )
        {
            return renderPaintedPicture( picture, screenHeight, picElement, (PictureRenderer)decoder );
        }
        return renderImage( picture, PictureRegistry.decodeImage( decoder, picElement.getWidth(), picElement.getHeight() ), decoder, picture.isDataSkipped() );
    }

    /**
     * The parameter named context is the picture context and hides the render context field within
     * this method; its decoder is set for the duration and cleared again before returning.
     */
    private int renderImage( PictureContext context, Image picElement, Decoder decoder, boolean skipData ) throws ReportException
    {
        AbstractPictureElement element = context.getElement();
        context.setDecoder( decoder );
        Image originalImage = picElement;
        Rectangle outerRect = new Rectangle( element.getX(), element.getY(), element.getWidth(), element.getHeight() );
        picElement = PictureRegistry.prepareImage( picElement, element );
        Rectangle zoomedRect = PictureRegistry.zoomBounds( context, picElement, outerRect );
        // keep the zoomed bounds inside the element bounds before cropping
        zoomedRect.x = Math.max( zoomedRect.x, outerRect.x );
        zoomedRect.y = Math.max( zoomedRect.y, outerRect.y );
        zoomedRect.width = Math.min( zoomedRect.width, outerRect.width );
        zoomedRect.height = Math.min( zoomedRect.height, outerRect.height );
        picElement = cropImage( picElement, outerRect, zoomedRect );

        BorderSettings border = cellBorder( element );

        // prepare hyperlink and tooltip
        String hyperlink = com.inet.report.renderer.GeneralRenderer.getHyperlink(element);
        String toolTip = com.inet.report.renderer.GeneralRenderer.getToolTipsText(element);

        // only images of at least one pixel are reported
        if( picElement != null && outerRect.width >= 15 && outerRect.height >= 15 )
        {
            // Images whose scaling option is neither 0 nor 6 and which cannot grow are scaled to
            // their final pixel size here; a 3000 unit width with a width rendering factor of 1.0
            // gives 200 pixels.
            boolean preSizedCompressedImage = element.getScalingOption() != 0 && element.getScalingOption() != 6
                && !com.inet.report.renderer.GeneralRenderer.canGrow( element );
            if( preSizedCompressedImage )
            {
                picElement = PictureRegistry.scaleImage( picElement, (int)Math.round( outerRect.width / context.getWidthRenderingFactor() / 15.0 ),
                                                (int)Math.round( outerRect.height / context.getHeightRenderingFactor() / 15.0 ), com.inet.report.renderer.GeneralRenderer.getHorAlign( element ),
                                                PictureRegistry.getScalingHint( element ) );
            }
            // the original data can only be sent if the image was not changed
            final byte[] originalBytes;
            // The original encoded bytes are passed only for raster images whose Image object is
            // still the decoded one after preparing, cropping and scaling, and whose data is not
            // skipped; in all other cases the renderer gets only the Image.
            if( decoder instanceof RasterDecoder && picElement == originalImage && !skipData )
            {
                originalBytes = decoder.getData();
            }
            else
            {
                originalBytes = null;
            }
            String pictureType = PictureRegistry.getPictureType( element );
            callbacks.addImage( picElement, originalBytes, pictureType, outerRect, zoomedRect, border, hyperlink, toolTip );
        }
        else
        {
            // An image below 15 by 15 units, or one that is null, is still emitted when both the
            // back color and the line color of its border are not -1.
            if( border.getBackColor() != -1 && border.getLineColor() != -1 )
            {
                callbacks.addImage( picElement, null, null, outerRect, zoomedRect, border, hyperlink, toolTip );
            }
        }
        context.setDecoder( null );
        // The bottom is measured with the zoomed height rather than the element height.
        return bottomWithBorder( element, element.getY(), zoomedRect.height );
    }

    @Override
    protected Graphics2D getBeanGraphics()
    {
        // With painting disabled beans get no graphics and nothing is added to the stack.
        if( !isPaintEnabled() )
        {
            return null;
        }
        BufferedGraphics2D tmp = createGraphics();
        // The graphics are placed in the stack with -1 bounds at the point of request so their
        // position matches the paint order; renderJavaBean later hands the same object to the
        // callbacks.
        pendingGraphics = new PaintableGraphics( -1, -1, -1, -1, null, tmp, null, null );
        operationStack.add( pendingGraphics );
        return tmp;
    }

    private BufferedGraphics2D createGraphics()
    {
        // With a paint filter from the render context the graphics transform paints through that
        // filter; without one plain buffered graphics are used.
        final Set filter = context.getPaintFilter();
        final BufferedGraphics2D tmp;
        if( filter == null )
        {
            tmp = new BufferedGraphics2D( context );
        }
        else
        {
            tmp = new PaintTransformingBufferedGraphics( context, filter );
        }
        return tmp;
    }

    @Override
    public Graphics2D getGraphics( Element element, int top )
    {
        // The element and top are not used; every request gets new bean graphics from
        // getBeanGraphics.
        return getBeanGraphics();
    }

    @Override
    protected boolean isPaintEnabled()
    {
        return context.isPaintEnabled();
    }

    protected void startSubreportContext( DocumentController rc, Subreport subreport )
    {
        // The superclass starts the subreport before the callbacks are told, so the callbacks see
        // the subreport context already set up.
        super.startSubreport( rc, subreport );
        callbacks.startSubreport( subreport );
    }

    @Override
    protected void renderSubreport( ReportContext2 rc, Subreport subreport, int pageIndex, boolean reuseBand, byte[] lastDataBytes ) throws ReportException
    {
        // An on-demand subreport is shown as a text link built by d, and its content is not
        // rendered here; other subreports are only reported to the callbacks as skipped at this
        // page index.
        if(subreport.isOnDemand())
        {
            Text t = d( subreport );

            initBaseUrl();

            // without a base url only a hint is shown instead of the link
            if( baseUrl == "no_base_url")
            {
                t.setHyperlinkUrl( null );
                t.setToolTipsText( MessageBundle.getMessage( "NoSubReportLink" ) );
            }
            else
            {
                String tabLabel = "";
                if(subreport.getOnDemandTabLabel() != null)
                {
                    // The tab label formula adds a tabname parameter only when it yields a
                    // non-empty string; otherwise the parameter is left out.
                    tabLabel = FormulaEvaluator.evaluateString( subreport.getOnDemandTabLabel(), null, null );
                    if( tabLabel != null && !tabLabel.isEmpty())
                    {
                        tabLabel = "&tabname=" + tabLabel;
                    }
                    else
                    {
                        tabLabel = "";
                    }
                }
                String url = baseUrl + "&subreport_ondemand=" + subreport.getHyperlinkUrl() + tabLabel;
                t.setHyperlinkUrl( url );
                t.setToolTipsText( com.inet.report.renderer.GeneralRenderer.getToolTipsText( subreport ) );
            }
            // The link text is rendered like ordinary text, with the subreport height as clip.
            renderText( new TextContext( null, t ), subreport.getHeight() );
        }
        else
        {
            callbacks.skipSubreport( pageIndex );
        }
    }

    /**
     * Builds the base URL once: no user properties or an export command give "no_base_url"; an
     * absolute URL needs the server port property, followed by the application context and context
     * path with "/" as default, while a relative URL starts empty; then "?init=", the format and
     * the relevant request parameters are appended.
     */
    private void initBaseUrl() throws ReportException
    {
        if( baseUrl == null )
        {
            Properties properties = getEngine().getUserProperties();
            if( properties != null )
            {
                String port = properties.getProperty( "http_server_port" );
                // if we run as exporter ignore all related requirements that we have as viewer
                if( "export".equals( properties.get( "cmd" ) ) )
                {
                    baseUrl = "no_base_url";
                    return;
                }

                // This uses the render context field; the local variable named context declared
                // below only hides the field inside this branch.
                if( context.needsAbsoluteUrl() )
                {
                    if( port == null )
                    {
                        baseUrl = "no_base_url";
                        return;
                    }
                    String context = properties.getProperty( "application_context", "" ) + properties.getProperty( "context", "/" );
                    baseUrl = port + context;
                }
                else
                {
                    // try to get a relative link
                    baseUrl = "";
                }
                // The properties are cloned so removing the export format and the reorder
                // parameter does not change the engine's user properties.
                Properties props = (Properties)properties.clone();
                props.remove( "export_fmt" );
                props.remove( "reorder" );
                String urlParams = ReportKeyFactory.getRelevantParamsNoSort( props );
                baseUrl += "?init=" + renderController.getFormat() + "&" + urlParams;
            }
            else
            {
                baseUrl = "no_base_url";
            }
        }
    }

    @Override
    protected void endSubreport( ReportContext2 rc, Subreport subreport )
    {
        // Ending a subreport only finishes its callbacks; the shared stack stays with the base
        // context.
        callbacks.finish();
    }

    @Override
    protected void renderJavaBean( JavaBean element )
    {
        if( !isPaintEnabled() )
        {
            return;
        }
        // pendingGraphics holds the graphics that getBeanGraphics registered while the superclass
        // rendered the bean and is cleared afterwards so it is not handed out twice.
        super.renderJavaBean( element );
        callbacks.addJavaBean( pendingGraphics, element, element.getHeight() );
        pendingGraphics = null;
    }

    @Override
    protected boolean isPagedLayout()
    {
        // The layout counts as paged unless the dispatcher reports a value layout.
        return !dispatcher.isValueLayout();
    }

    @Override
    public boolean isItalic()
    {
        return context.isItalic();
    }

    @Override
    protected void addGroupMarker( GroupNode node )
    {
        // Group markers added here are removed again by endBand when their group changes.
        operationStack.add( new GroupOperation( node ) );
    }

    @Override
    protected void markFooter()
    {
        // The footer mark is inserted in front of a trailing EndPageOperation so it stays inside
        // the page; with 10 operations ending in an end page it goes to index 9, otherwise at the
        // end.
        int size = operationStack.size();
        if( size > 0 && operationStack.get( size - 1 ) == EndPageOperation.INSTANCE )
        {
            size--;
        }
        operationStack.add( size, FooterMarkOperation.INSTANCE );
    }

    @Nullable
    public CellDistribution getCellDistribution()
    {
        return cellDistribution;
    }

    /**
     * Lets helpers in this package append operations to the current stack.
     */
    void addOperation( Operation op )
    {
        operationStack.add( op );
    }

    @Override
    protected void storePrefixData( MemoryStream ms ) throws ReportException
    {
        // Exactly one of storePrefixData and storeSuffixData stores the superclass suffix data,
        // the prefix hook when the render context reports strikethrough and the suffix hook
        // otherwise.
        if( context.isStrikethrough() )
        {
            super.storeSuffixData( ms );
        }
    }

    @Override
    protected void storeSuffixData( MemoryStream ms ) throws ReportException
    {
        if( !context.isStrikethrough() )
        {
            super.storeSuffixData( ms );
        }
    }

    @Override
    public FontLayout createFontLayout( String fontname, int fontsize, int characterSpacing, String sampleText ) throws ReportException
    {
        // The character spacing goes into the same argument that getFontContext fills with the
        // font size in twips.
        return context.createFontSettings( fontname, fontsize, characterSpacing, sampleText );
    }

    @Override
    public boolean isSuppressed()
    {
        return context.isSuppressed();
    }

    RenderContext getRenderContext()
    {
        return context;
    }

    @Override
    protected void updateProgress( int items2, int max, boolean canLower ) throws ReportException
    {
        super.updateProgress( items2, max, canLower );
        // Progress operations are recorded only when the dispatcher contains a FullRenderer.
        if( dispatcher.hasRenderer( FullRenderer.class ) )
        {
            operationStack.add( new ProgressOperation() );
        }
    }

    @Override
    protected int getCurrentPage()
    {
        return super.getCurrentPage();
    }

    @Override
    protected int getFirstPage()
    {
        return super.getFirstPage();
    }

    @Override
    protected void setRemainingHeight( int height )
    {
        super.setRemainingHeight( height );
    }

    @Override
    protected PageLayout getPageLayout()
    {
        return super.getPageLayout();
    }

    /**
     * Gives access to the superclass column line drawing, which the drawLineInColumn override
     * above replaces with a call to the callbacks.
     */
    protected void drawLineInColumnDefault( @Nonnull LineContext detail, int startY, int endY, int parentHeight, int clip, @Nonnull AbstractLineElement element ) throws ReportException
    {
        super.drawLineInColumn( detail, startY, endY, parentHeight, clip, element );
    }

    /**
     * Set the replay config
     *
     * @param replay false to only replay without initializing the document
     * @param documentEnd false to not finish the document at the end
     */
    public void configure( boolean replay, boolean documentEnd )
    {
        // Both flags are read by createDocument, prepareDocument, run, closeReport and
        // onReportEnd, so this must be called before the report runs.
        replayOnly = !replay;
        noDocumentEnd = !documentEnd;
    }

    @Override
    protected void startSubreport( ReportContext2 rc, Subreport subreport )
    {
        // The context must be a DocumentController, since the subreport start goes through
        // startSubreportContext.
        startSubreportContext( (DocumentController)rc, subreport );
    }
}
