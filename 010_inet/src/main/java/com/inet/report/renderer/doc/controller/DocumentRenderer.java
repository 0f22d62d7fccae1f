/*
 * Turns the report engine's layout callbacks into a list of Operation objects and passes that list
 * to an OperationExecutor, which drives a format-specific DocumentWriter. The main context creates
 * the writer, executor, RenderTarget, image cache and cell distribution in initRendering.
 * Subreport contexts are made by the copy constructor; they reuse the parent's writer, executor,
 * cache and operation list and get only their own RenderTarget. Drawing callbacks either append
 * operations directly or delegate to the RenderTarget, which writes into the same list. A section
 * ends by appending a start marker and, unless deferred, executing the list; flushOperations
 * trims, replays held elements and runs the last batch.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.config.ConfigValue;
import com.inet.font.layout.FontInfo;
import com.inet.font.layout.LayoutFont;
import com.inet.graphics.buffered.BufferedGraphics2D;
import com.inet.graphics.buffered.PaintTransformingBufferedGraphics;
import com.inet.lib.list.ObjectList;
import com.inet.report.AbstractFontElement;
import com.inet.report.AbstractLineElement;
import com.inet.report.AbstractPictureElement;
import com.inet.report.BaseUtils;
import com.inet.report.BorderProperties;
import com.inet.report.Box;
import com.inet.report.Chart2;
import com.inet.report.CrossTab;
import com.inet.report.Element;
import com.inet.report.ElementEntry;
import com.inet.report.Field;
import com.inet.report.FormFieldElement;
import com.inet.report.FormulaChanges;
import com.inet.report.FormulaEvaluator;
import com.inet.report.Group;
import com.inet.report.InteractiveSorting;
import com.inet.report.JavaBean;
import com.inet.report.Line;
import com.inet.report.PictureUtil;
import com.inet.report.RDC;
import com.inet.report.RenderState;
import com.inet.report.ReportContext;
import com.inet.report.ReportException;
import com.inet.report.ReportKeyFactory;
import com.inet.report.ReportProperties;
import com.inet.report.ReportRenderState;
import com.inet.report.ReportStartup;
import com.inet.report.Section;
import com.inet.report.SignatureForm;
import com.inet.report.SignatureLayout;
import com.inet.report.Subreport;
import com.inet.report.Text;
import com.inet.report.certificate.CertificateInfoFactory;
import com.inet.config.ConfigKey;
import com.inet.report.encode.Decoder2;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.encode.ErrDecoder;
import com.inet.report.encode.GifJpegDecoder;
import com.inet.report.encode.ImageDecoder;
import com.inet.report.formula.FormulaContext;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.layout.LayoutBlock;
import com.inet.report.layout.TextLine;
import com.inet.report.renderer.BorderHelper;
import com.inet.report.renderer.FontHelper;
import com.inet.report.renderer.RenderingHelper;
import com.inet.report.renderer.base.CrossTabEntry;
import com.inet.report.renderer.base.ElementPosition;
import com.inet.report.renderer.base.ElementState;
import com.inet.report.renderer.base.FieldPosition;
import com.inet.report.renderer.base.Layouter;
import com.inet.report.renderer.base.LineEntry;
import com.inet.report.renderer.base.PicturePosition;
import com.inet.report.renderer.base.SortingPosition;
import com.inet.report.renderer.base.TextBlockPosition;
import com.inet.report.renderer.crosstab.CellCrossTabPainter;
import com.inet.report.renderer.crosstab.CrossTabOptions;
import com.inet.report.renderer.crosstab.CrossTabPainter;
import com.inet.report.renderer.crosstab.CrossTabRenderState;
import com.inet.report.renderer.crosstab.CrossTabRenderer;
import com.inet.report.renderer.crosstab.CrossTabRendererFactory;
import com.inet.report.renderer.crosstab.PositionCrossTabPainter;
import com.inet.report.renderer.doc.CellDistribution;
import com.inet.report.renderer.doc.CellStyle;
import com.inet.report.renderer.doc.DocumentCapabilities;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.doc.PositionedCrossTabs;
import com.inet.report.renderer.doc.SectionStyles;
import com.inet.report.renderer.doc.text.TextPainter;
import com.inet.report.renderer.txt.TextConverter;
import com.inet.shared.utils.MemoryStream;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base renderer for any file format. It controls the loop and the knowledge
 * about the different file formats.
 */
public class DocumentRenderer extends ReportContext implements CrossTabRendererFactory, TextPainter {

    /**
     * Format-specific factory for the writer, the executor and the render targets. Subreport
     * copies take the parent's instance, so every context in one renderer tree uses the same
     * format.
     */
    @Nonnull
    private final TableOperation tableOperation;

    /**
     * Shared by reference between the main context and all subreport contexts. Only the main
     * context's initRendering creates it, and only the main context cleans it after its run.
     */
    private transient DocumentWriter documentWriter;

    /**
     * Capabilities reported by the writer. They decide render mode, fonts, border offsets and
     * feature support, so any method that reads them must run after initRendering.
     */
    private transient DocumentCapabilities capabilities;

    /**
     * Executes batches of operations against the writer. Its supports checks decide whether
     * crosstabs are positioned and whether section style operations are queued.
     */
    private transient OperationExecutor operationExecutor;

    /**
     * Per-context target that most drawing callbacks delegate to. A subreport's target is created
     * with the parent's target. In the main context, flushOperations sets it to null after the
     * final execution.
     */
    private transient RenderTarget elementWriter;

    /**
     * holds operations for the current level
     */
    @Nullable
    private transient OperationStack elementList;

    /**
     * Graphics part made by the last createGraphics call. drawJavaBean attaches it to the bean's
     * element and then clears it.
     */
    private transient RenderPart graphicsElement;

    /**
     * Map from String ids to byte arrays. The main context creates it once, and every drawImage
     * call of every context in the tree receives it.
     */
    private transient HashMap<String, byte[]> imageCache;

    /**
     * Resolved in initRendering from the "celldistribution" user property, falling back to the
     * configured value. Subreport contexts copy the parent's value.
     */
    private transient CellDistribution cellDistribution;

    /**
     * Set by drawCell. Cleared by startSection, or by endSectionLayout once it has finished the
     * target's page.
     */
    private transient boolean sectionPending;

    private transient String baseUrl;

    private final static CellStyle defaultCellStyle = new CellStyle( -1 );

    /**
     * Reads the cell distribution from configuration. A value that is not the name of an enum
     * constant is logged and replaced by the constant named by the key's default value.
     */
    private final static ConfigValue<CellDistribution> cellDistributionConfig =
        new ConfigValue<CellDistribution>( ConfigKey.XLS_CELLDISTRIBUTION )
        {
            /**
             * {@inheritDoc}
             */
            @Override
            protected CellDistribution convert( @Nonnull String value ) throws IllegalArgumentException
            {
                try
                {
                    return CellDistribution.valueOf( value );
                }
                catch( Exception e )
                {
                    BaseUtils.error( e );
                    return CellDistribution.valueOf( ConfigKey.XLS_CELLDISTRIBUTION.getDefault() );
                }
            }
        };

    /**
     * When true, initRendering sets no output stream and no user properties on the writer, and
     * startRendering skips the metadata and startDocument. It is set through configureOutput and
     * must be set before initRendering runs to have an effect there.
     */
    private transient boolean outputDisabled;

    /**
     * When true, flushOperations leaves out the final SectionEndOperation and endReport always
     * passes false to the superclass.
     */
    private transient boolean suppressEnd;

    /**
     * @param format The file format.
     */
    public DocumentRenderer( String format )
    {
        // Creates a main renderer with a new TableOperation for the given format and no formula
        // context.
        this( new TableOperation( format ), null );
    }

    /**
     * Main Constructor
     */
    public DocumentRenderer( @Nonnull TableOperation tableOperation, FormulaContext table )
    {
        // The formula context goes to ReportContext; the table operation supplies every
        // format-specific object created later.
        super( table );
        this.tableOperation = tableOperation;
    }

    /**
     * Copy Constructor
     * @param parent copy from
     */
    private DocumentRenderer( @Nonnull DocumentRenderer parent )
    {
        super( parent );
        // Reads the table operation through getParentContext, so the copy shares its parent's
        // format objects instead of creating new ones.
        this.tableOperation = ( (DocumentRenderer)getParentContext() ).tableOperation;
    }

    @Override
    @Nonnull
    protected ReportContext createCopy()
    {
        // Each copy shares the table operation at once; the remaining shared state (writer,
        // executor, cache, list) is taken from the parent in initRendering.
        return new DocumentRenderer( this );
    }

    /**
     * Return the table operation of this renderer.
     *
     * @return The table operation.
     */
    @Nonnull
    public TableOperation getContext()
    {
        return tableOperation;
    }

    @Override
    public synchronized void run()
    {
        super.run();

        // Only the main context cleans the shared writer, and only after the whole superclass run
        // has returned. Subreport contexts leave it alone because the main context still uses it.
        if( isMainContext() )
        {
            if( documentWriter != null )
            {
                documentWriter.clean();
            }
        }
    }

    @Override
    protected void initRendering() throws ReportException
    {
        if( isMainContext() )
        {
            // create the document writer
            this.documentWriter = tableOperation.createWriter();
            // With output disabled the writer gets neither the output stream nor the engine's user
            // properties, but the rest of the setup still runs.
            if( !outputDisabled )
            {
                this.documentWriter.setOutput( getOutput() );
                this.documentWriter.setUserProperties( getEngine().getUserProperties() );
            }
            this.capabilities = documentWriter.getCapabilities();
            this.operationExecutor = tableOperation.createExecutor( documentWriter );
            // Order matters here: the capabilities and the executor derive from the writer just
            // created. The fresh list must exist before it is pushed onto the target, which is
            // created with no parent target.
            this.elementWriter = tableOperation.createTarget( this, documentWriter, null );
            this.imageCache = new HashMap<String, byte[]>();
            this.elementList = new OperationStack();
            elementWriter.pushOperation( elementList );

            // The user property takes precedence. A value that is not a CellDistribution constant
            // name throws inside valueOf, is swallowed, and leaves the field null. Example: a
            // missing or misspelled "celldistribution" both lead to the ConfigValue below
            // supplying the mode.
            Properties up = getEngine().getUserProperties();
            if( up != null )
            {
                try
                {
                    String cellDistr = up.getProperty( "celldistribution" );
                    if( cellDistr != null )
                    {
                        this.cellDistribution = CellDistribution.valueOf( cellDistr );
                    }
                }
                catch( Exception e )
                {
                    // no cell distribution from UserProperties
                }
            }

            if( this.cellDistribution == null )
            {
                this.cellDistribution = cellDistributionConfig.get();
            }
        }
        else
        {
            // A subreport context reuses the parent's writer, executor, cache, current list,
            // distribution and capabilities. Its target is chained to the parent's target and
            // pushed so that it writes into the shared list.
            DocumentRenderer parent = (DocumentRenderer)getParentContext();
            this.documentWriter = parent.documentWriter;
            this.operationExecutor = parent.operationExecutor;
            this.imageCache = parent.imageCache;
            this.elementList = parent.elementList;
            this.cellDistribution = parent.cellDistribution;
            this.capabilities = parent.capabilities;
            this.elementWriter = tableOperation.createTarget( this, documentWriter, parent.elementWriter );
            this.elementWriter.pushOperation( elementList );
        }
        // Runs for the main context and for every subreport context, each on its own report data.
        // Depending on the writer's render mode it aligns sections, sets every group's indentation
        // to zero, converts the report content to text, or enables printing. Other modes change
        // nothing.
        switch( this.capabilities.getRenderMode() )
        {
            case Pixel:
                SectionAligner.alignSections( this );
                break;
            case ResetGroupIndentation:
                Group[] groups = getGroups();
                if( groups != null )
                {
                    for( int i = 0; i < groups.length; i++ )
                    {
                        groups[i].setIndentation( 0 );
                    }
                }
                break;
            case Text:
                TextConverter converter = new TextConverter( documentWriter );
                converter.convert( getReportContent() );
                break;
            case EnablePrinting:
                getReportProperties().setPrintingEnabled( true );
                break;
        }
    }

    @Override
    protected void startRendering() throws ReportException
    {
        if( isMainContext() )
        {
            // Only the main context starts the document. The page layout is always passed to the
            // writer, even with output disabled, while the metadata and startDocument are skipped
            // in that case.
            if( !outputDisabled )
            {
                documentWriter.setMetaData( new RenderMetaData( this, cellDistribution, tableOperation.getFormat() ) );
            }
            ReportProperties properties = getReportProperties();
            // The orientation argument is true only when the paper orientation value equals 2. The
            // margins follow in top, left, bottom, right order.
            this.documentWriter.setPageLayout( properties.getPaperWidth(), properties.getPaperHeight(),
                properties.getPaperOrient() == 2, properties.getMarginTop(), properties.getMarginLeft(),
                properties.getMarginBottom(), properties.getMarginRight() );
            if( !outputDisabled )
            {
                this.documentWriter.startDocument();
            }
        }
    }

    @Override
    protected boolean forceWordWrap()
    {
        return capabilities.isWordWrapForced();
    }

    @Override
    protected void initOperations() throws ReportException
    {
        // The main list starts with the default summary field operation. A subreport context
        // rebinds to the parent's current list, which endSection may have replaced since
        // initRendering, and pushes that list onto its own target again.
        if( isMainContext() )
        {
            elementList.add( DefaultSummaryField.INSTANCE );
        }
        else
        {
            elementList = ( (DocumentRenderer)getParentContext() ).elementList;
            elementWriter.pushOperation( this.elementList );
        }
    }

    @Override
    protected void endSection( boolean continues ) throws ReportException
    {
        // The target's current list is popped in both branches. The main context then appends a
        // section start marker. When not deferred, it executes the whole list and replaces it with
        // a new empty list pushed onto the target, so later callbacks write into the new list. A
        // subreport context instead moves its current section to the bottom Y.
        this.elementWriter.popOperation();
        if( isMainContext() )
        {
            this.elementList.add( SectionStartOperation.INSTANCE );
            if( !isDeferred() )
            {
                this.operationExecutor.execute( this.elementList );
                this.elementList = new OperationStack();
                this.elementWriter.pushOperation( this.elementList );
            }
        }
        else
        {
            moveSection( currentSection, getBottomY() );
        }
    }

    @Override
    protected void endReport( boolean trueEnd )
    {
        // With suppressEnd set, the superclass never receives a true end, whatever trueEnd says.
        super.endReport( trueEnd && !suppressEnd );
    }

    @Override
    protected void flushOperations() throws ReportException
    {
        // A null list means the main context has already flushed, so a second call does nothing.
        // The main context trims the list after the last section marker, appends the end marker
        // unless suppressed, replays held elements and executes once. The finally block nulls the
        // list and the target even when execution throws. Subreport contexts only replay their
        // held elements into the shared list.
        if( elementList != null )
        {
            if( isMainContext() )
            {
                trimAfterLastMarker();
                if( !suppressEnd )
                {
                    // indicates the real end of the renderer tree
                    elementList.add( SectionEndOperation.INSTANCE );
                }

                flushPending();

                try
                {
                    this.operationExecutor.execute( this.elementList );
                }
                finally
                {
                    this.elementList = null;
                    this.elementWriter = null;
                }
            }
            else
            {
                flushPending();
            }
        }
    }

    /**
     * Remove all trailing operations after the last {@link SectionStartOperation#INSTANCE}.
     */
    private void trimAfterLastMarker()
    {
        // Example: with S as the section start marker, the list [A, S, B, C] becomes [A, S]. A
        // list without any marker is emptied completely.
        int startIndex = elementList.lastIndexOf( SectionStartOperation.INSTANCE );
        if( startIndex < 0 )
        {
            elementList.clear();
            return;
        }
        int i = elementList.size() - 1;
        if( startIndex >= 0 )
        {
            while( i > startIndex )
            {
                elementList.remove( i-- );
            }
        }
    }

    /**
     * Replays elements that were held back, shifted down by currentY minus heldY; for example,
     * currentY 5000 and heldY 4200 give a shift of 800. Each entry writes into a temporary empty
     * list, and the result is spliced into the real list in place of the entry's start operation.
     * Entries whose start operation is no longer in the list are skipped.
     */
    private void flushPending() throws ReportException
    {
        ObjectList heldElements = getHeldElements();
        if( heldElements == null )
        {
            return;
        }
        // The held-writing flag brackets the replay. It is set back to false after the loop,
        // including when an ArrayIndexOutOfBoundsException ends the loop early, because that
        // exception is caught before the restore steps.
        setWritingHeld( true );
        int positionShift = this.currentY - this.heldY;
        OperationStack tmpList = elementList;
        // The temporary list is pushed onto the target, so operations produced by info.write land
        // there and not in the real list.
        this.elementList = new OperationStack();
        this.elementWriter.pushOperation( this.elementList );
        int size = heldElements.size();
        try
        {
            for( int index = 0; index < size; index++ )
            {
                ElementEntry info = (ElementEntry)getHeldElements().elementAt( index );
                if( info.getElement() != null )
                {
                    int listIndex = tmpList.indexOf( info.getStartOperation() );
                    if( listIndex >= 0 )
                    {
                        info.write( positionShift );
                        // elementList will contain any newly created operations
                        // after rendering the held elements. move them to the correct
                        // position in tmpList and clear the list
                        tmpList.remove( listIndex );
                        tmpList.addAll( listIndex, this.elementList );
                        this.elementList.clear();
                        if( capabilities.needsOperationReset() )
                        {
                            // reset the nearest resettable operation at or before the inserted operations
                            while( listIndex >= 0 )
                            {
                                Operation op = tmpList.get( listIndex-- );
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
        }
        catch( ArrayIndexOutOfBoundsException ex )
        {
            // ignored
        }
        // The real list is restored and pushed onto the target again, so later callbacks write
        // where they did before the replay.
        this.elementList = tmpList;
        this.elementWriter.pushOperation( this.elementList );
        setWritingHeld( false );
    }

    @Override
    protected Object startElement( Element element, ElementEntry elementEntry ) throws ReportException
    {
        // The empty start operation marks the element's place in the list. If the element is held,
        // flushPending later finds this operation through the entry and replaces it with the
        // element's operations. The method returns null.
        ElementStartOperation startOp = new ElementStartOperation();
        elementList.add( startOp );
        elementEntry.setStartOperation( startOp );
        return null;
    }

    @Override
    protected ElementState createElementState()
    {
        // Every element gets a RenderElementRef, so elementStarted and elementEnded can record
        // where its operations begin and end in the list.
        return new RenderElementRef();
    }

    @Override
    protected boolean hasElementState()
    {
        return true;
    }

    @Override
    protected void elementStarted( ElementState state )
    {
        // The start position is recorded before the target sees the element. elementEnded records
        // the end position, so the ref spans the operations produced in between.
        RenderElementRef x = (RenderElementRef)state;
        x.markStart( elementList );
        this.elementWriter.addElement( x );
    }

    @Override
    protected void elementEnded( ElementState state )
    {
        RenderElementRef x = (RenderElementRef)state;
        x.markEnd( elementList );
        this.elementWriter.appendElement( x );
    }

    @Override
    protected void endSectionLayout( Layouter currentCell, boolean singleRun, FormulaChanges changedFormulae ) throws ReportException
    {
        // After a cell was drawn in this section, the target finishes its page. Formula change
        // operations are then walked from the back: each one at the changed level or deeper is
        // removed, and the walk stops after the first one at that level or shallower. Example:
        // changes at level 2 with list levels [1, 2, 3] remove 3, then remove 2 and stop, leaving
        // [1].
        super.endSectionLayout( currentCell, singleRun, changedFormulae );
        if( sectionPending )
        {
            this.elementWriter.finishPage();
            sectionPending = false;
            if( changedFormulae != null )
            {
                int index = elementList.lastIndexOfOperation( FormulaChangeOperation.class );
                while( index >= 0 )
                {
                    FormulaChangeOperation formulaOperation = (FormulaChangeOperation)elementList.get( index );
                    FormulaChanges localChanges = formulaOperation.getFormulaChanges();
                    if( localChanges.getLevel() >= changedFormulae.getLevel() )
                    {
                        elementList.remove( index );
                    }
                    if( localChanges.getLevel() <= changedFormulae.getLevel() )
                    {
                        break;
                    }
                    index = elementList.indexOfOperationBefore( FormulaChangeOperation.class, index );
                }
            }
        }
    }

    @Override
    protected void startSection( Section sect )
    {
        super.startSection( sect );
        // A new section starts with no pending cell.
        sectionPending = false;
    }

    @Override
    protected void startLayout( Layouter currentLayout ) throws ReportException
    {
        // The target completes its current layout before the superclass starts the next one.
        this.elementWriter.finishLayout();
        super.startLayout( currentLayout );
    }

    @Override
    protected void drawCell( Layouter layouter, int oldMaxY )
    {
        super.drawCell( layouter, oldMaxY );
        this.elementWriter.drawCell( layouter, oldMaxY );
        // Marks the section, so endSectionLayout will finish the target's page and prune formula
        // changes.
        sectionPending = true;
    }

    @Override
    protected void drawCellRange( Layouter layouter, int pageHeight, int nextPos ) throws ReportException
    {
        // Cell ranges, spans, rows and flushing are handled by the target alone; unlike drawCell,
        // these overrides do not call the superclass.
        this.elementWriter.drawCellRange( layouter, pageHeight, nextPos );
    }

    @Override
    protected void drawSpan( int yStart, int yEnd, int regionHeight )
    {
        this.elementWriter.drawSpan( yStart, yEnd, regionHeight );
    }

    @Override
    protected void flush()
    {
        this.elementWriter.flush();
    }

    @Override
    protected void drawRow( Layouter layouter, int oldMaxY )
    {
        this.elementWriter.drawRow( layouter, oldMaxY );
    }

    /**
     * Render a layout block
     *
     * @param pos the layout block
     */
    @Override
    protected void drawLayout( LayoutBlock pos, int minRow, int minCol, int maxRow )
    {
        // Layout blocks go to the target's drawChart with their row and column range.
        this.elementWriter.drawChart( pos, minRow, minCol, maxRow );
    }

    @Override
    public void drawTextLine( TextLine text, int top, int xpos, int w )
    {
        // Text lines are queued straight into the list with their top, x position and width,
        // without passing through the target.
        elementList.add( new TextOperation( text, top, xpos, w ) );
    }

    @Override
    protected void drawLineElement( int left, int top, int width, int height, AbstractLineElement element,
                      boolean endOfLineLeft ) throws ReportException
    {
        this.elementWriter.drawLineElement( left, top, width, height, element, endOfLineLeft );
    }

    @Override
    protected void drawLineEntry( @Nonnull LineEntry currentLine, int minRol, int minCol, int maxRow, int maxCol, @Nonnull AbstractLineElement element ) throws ReportException
    {
        this.elementWriter.drawAbstractLine( currentLine, minRol, minCol, maxRow, maxCol, element );
    }

    // chart

    /**
     * Renders a chart.
     *
     * @param chart The chart component.
     * @return the bottom of the element.
     */
    @Override
    protected int drawChart( com.inet.report.Chart2 chart )
    {
        // The chart is first painted into a buffered graphics built from the capabilities and
        // handed to the target as a graphics part. If that throws, the message is stored on the
        // engine. The chart is then repainted into an ARGB bitmap one fifteenth of its size in
        // each direction (3000 by 1500 gives 200 by 100 pixels) and drawn as an image covering the
        // full element bounds.
        CellStyle cellStyle = getCellStyle( chart );
        String color = RenderingHelper.getColor( chart );
        String toolTipsText = RenderingHelper.getToolTip( chart );
        try
        {
            BufferedGraphics2D graphics = new BufferedGraphics2D( capabilities );
            ReportStartup.paintChart( chart, graphics );
            this.elementWriter.createGraphicsPart( chart.getX(), chart.getY(), chart.getWidth(), chart.getHeight(),
                cellStyle, graphics, color, toolTipsText );
        }
        catch( Throwable ex )
        {
            getEngine().setErrorMsg( ex.getMessage() );
            BaseUtils.printStackTrace( ex );
            try
            {
                BufferedImage paintImage = new BufferedImage( chart.getWidth() / 15, chart.getHeight() / 15,
                    BufferedImage.TYPE_INT_ARGB );
                Graphics2D g2 = paintImage.createGraphics();

                ReportStartup.paintChart( chart, g2 );
                g2.dispose();
                Rectangle bounds = new Rectangle( chart.getX(), chart.getY(), chart.getWidth(), chart.getHeight() );
                this.elementWriter.drawImage( paintImage, null, null, imageCache, bounds, bounds, cellStyle, color,
                    toolTipsText );
            }
            catch( ReportException e )
            {
                BaseUtils.printStackTrace( e );
            }
        }
        return computeBottom( chart );
    }

    @Override
    protected int drawCrossTab( CrossTabEntry pos, int requiredWidth ) throws ReportException
    {
        // The crosstab is framed by beginPage before and beginLayout after on the target. When
        // word wrap is forced, the crosstab's own options are changed, so the setting stays on the
        // element after this call.
        this.elementWriter.beginPage();
        if( capabilities.isWordWrapForced() )
        {
            pos.getElement().getOptions().setWrapEnabled( true );
        }

        CrossTabRenderer renderer = new CrossTabRenderer();

        // The anonymous options query the capabilities and the executor each time they are called.
        // This renderer acts as both the painter factory and the text painter.
        int result = renderer.render( pos, requiredWidth, this, this, new CrossTabOptions()
        {
            public boolean useMergedCells()
            {
                return DocumentRenderer.this.capabilities.supportsMergedCells();
            }

            public boolean usePositions()
            {
                return DocumentRenderer.this.operationExecutor.supports( PositionedCrossTabs.class );
            }

            public int getBorderOffset( int fieldObjectId, boolean summary )
            {
                return DocumentRenderer.this.capabilities.getBorderOffset( fieldObjectId, summary );
            }
        } );
        this.elementWriter.beginLayout();
        return result;
    }

    @Override
    public CrossTabPainter createCrossTabPainter( CrossTab crossTab, CrossTabRenderState renderState, CrossTabOptions options )
    {
        // Executors that support positioned crosstabs get a painter working with positions. All
        // others get the cell-based painter.
        if( this.operationExecutor.supports( PositionedCrossTabs.class ) )
        {
            PositionCrossTabPainter crossTabPositionRenderer =
                new PositionCrossTabPainter( crossTab, renderState, new PositionCrossTabCallback( this, options ) );
            return crossTabPositionRenderer;
        }
        return new CellCrossTabPainter( crossTab, renderState, new CellCrossTabCallback( this ) );
    }

    @Override
    protected int drawSignature( ElementPosition pos ) throws IllegalStateException, ReportException
    {
        // Returns 0 when the format has no signature support or no certificate factory is
        // configured. Otherwise it queues, in this order, the signature operation, the laid-out
        // parts and an end page marker, and returns the field's y plus height.
        if( this.capabilities.supportsSignatures() )
        {
            SignatureForm field = (SignatureForm)pos.getElement();
            CellStyle cellStyle = getCellStyle( field );

            CertificateInfoFactory factory = RDC.getCertificateFactory();
            if( factory == null )
            {
                BaseUtils.error( "There is no certificate in configuration or the configured certificate is invalid." );
                return 0;
            }
            else
            {
                elementList.add(
                    new SignatureOperation( field.getX(), field.getY(), field.getWidth(), field.getHeight(), cellStyle,
                        factory.getCertificateInfo( getEngine() ) ) );
                // Each part element is prepared before layout and laid out with its own height as
                // the limit.
                for( FieldPosition part : SignatureLayout.getParts( field, this ) )
                {
                    Element el = part.getElement();
                    SignatureLayout.prepare( el, this );
                    this.elementWriter.layoutElement( part, el.getHeight(), null );
                }
                elementList.add( EndPageOperation.INSTANCE );
            }

            return field.getY() + field.getHeight();
        }

        return 0;
    }

    @Override
    protected int drawFormField( ElementPosition pos ) throws ReportException
    {
        if( capabilities.supportsFormFields() )
        {
            FormFieldElement formField = (FormFieldElement)pos.getElement();
            CellStyle cellStyle = getCellStyle( formField );

            List itemLabels = formField.getItemLabels();
            String[] itemLabelsArr = null;
            if( itemLabels != null )
            {
                itemLabelsArr = (String[])itemLabels.toArray( new String[itemLabels.size()] );
            }

            Object itemLabelsFormula =
                FormulaEvaluator.evaluate( formField.getItemLabelsFormula(), itemLabelsArr, null );
            // The formula result replaces the element's labels. A String[] is used as it is. Any
            // other array is converted element by element, keeping nulls, and a single value
            // becomes a one-element array. A null result clears the labels. Example: an Object
            // array {1, null} becomes {"1", null}.
            if( itemLabelsFormula != null )
            {
                if( !( itemLabelsFormula instanceof String[] ) )
                {
                    if( itemLabelsFormula.getClass().isArray() )
                    {
                        // Convert array to String[]
                        Object[] in = (Object[])itemLabelsFormula;
                        itemLabelsArr = new String[in.length];
                        for( int i = 0; i < itemLabelsArr.length; ++i )
                        {
                            itemLabelsArr[i] = toStringOrNull( in[i] );
                        }
                    }
                    else
                    {
                        itemLabelsArr = new String[]{toStringOrNull( itemLabelsFormula )};
                    }
                }
                else
                {
                    itemLabelsArr = (String[])itemLabelsFormula;
                }
            }
            else
            {
                itemLabelsArr = null;
            }
            // With size-to-content, the capabilities compute the height from the field type,
            // labels and font. Otherwise the element's height is kept. The queued operation and
            // the returned bottom both use the chosen height.
            boolean sizeToContent = RenderingHelper.isSizeToContent( formField );
            int height = formField.getHeight();
            int formFieldType = formField.getFormFieldType();
            FontInfo info = getFontInfo( pos, "" );
            if( sizeToContent )
            {
                height = this.capabilities.getFormFieldHeight( height, formFieldType, itemLabelsArr, info );
            }

            elementList.add( new FormFieldOperation( formField.getX(), formField.getY(), formField.getWidth(),
                height, cellStyle, formFieldType, itemLabelsArr, info, formField.getName() ) );

            return formField.getY() + height;
        }

        return 0;
    }

    /**
     * Get the String representation of given object
     *
     * @param object Any Object or null
     * @return the String representation of input. Null if the input was null
     */
    @Nullable
    private String toStringOrNull( Object object )
    {
        if( object == null )
        {
            return null;
        }
        return object.toString();
    }

    @Override
    protected int drawSorting( SortingPosition pos ) throws ReportException
    {
        // Without a base URL nothing is drawn and 0 is returned. Otherwise the link is the base
        // URL plus the reorder parameter from the sort position, queued with the sort direction
        // and state. The result is the element's y plus height.
        initBaseUrl();
        if( baseUrl == "no_base_url" )
        {
            // interactive sorting not enabled when using export app, etc..
            return 0;
        }
        else
        {
            String url = baseUrl + "&reorder=" + pos.getSortParameter( this );

            InteractiveSorting sortEl = pos.getElement();
            CellStyle cellStyle = getCellStyle( sortEl );
            String toolTipsText = RenderingHelper.getToolTip( sortEl );
            InteractiveOperation interactive = new InteractiveOperation( sortEl.getX(), sortEl.getY(),
                sortEl.getWidth(), sortEl.getHeight(), cellStyle, url, toolTipsText, pos.getSortDirection(), pos.getSortState() );

            elementList.add( interactive );
            return sortEl.getY() + sortEl.getHeight();
        }
    }

    /**
     * Compute the bottom position of the given element.
     *
     * @param el the element to consider.
     * @return the bottom position of given element.
     */
    private int computeBottom( com.inet.report.Element el )
    {
        // Adds the capability border offset to the element's own y plus height.
        return getBottom( el, el.getY(), el.getHeight() );
    }

    int getBottom( com.inet.report.BorderProperties prop, int y, int height )
    {
        // Example: y 1000, height 500 and an offset of 30 for the top line style and shadow give
        // 1530. drawImage calls this with the clipped content height instead of the element
        // height.
        return y + height + this.capabilities.getBorderOffset( BorderHelper.getTopLineStyle( prop ), BorderHelper.hasDropShadow( prop ) );
    }

    @Nonnull
    CellStyle getCellStyle( @Nonnull BorderProperties prop )
    {
        // Both left and top borders are applied.
        return buildCellStyle( prop, true, true );
    }

    @Nonnull
    CellStyle buildCellStyle( @Nonnull BorderProperties prop, boolean applyLeftAndTopForeMiniBorders, boolean applyLeftAndTopForBorderSpacing )
    {
        // The left border is dropped unless the first flag is set, and the top border unless the
        // second one is. The right and bottom borders always apply.
        int lBorder = applyLeftAndTopForeMiniBorders ? BorderHelper.getLeftLineStyle( prop ) : 0;
        int tBorder = applyLeftAndTopForBorderSpacing ? BorderHelper.getTopLineStyle( prop ) : 0;

        int rBorder = BorderHelper.getRightLineStyle( prop );
        int bBorder = BorderHelper.getBottomLineStyle( prop );

        int bColor = BorderHelper.getBackColor( prop );
        int lColor = BorderHelper.getLeftLineColor( prop );
        int tColor = BorderHelper.getTopLineColor( prop );
        int shadowMode = BorderHelper.hasDropShadow( prop ) ? 1 : 0;

        int angleWidth = 0;
        int angleHeight = 0;
        int angleMode = 0;
        // Only boxes carry corner ellipse sizes. angleMode packs the flags as bits, 1 for the
        // first and 2 for the second, so both true gives 3. With a shadow, the flags pick the
        // shadow mode: both true keeps 1, only the first gives 5, only the second gives 7, neither
        // gives 6. Other elements keep shadow 0 or 1 and no corners.
        if( prop instanceof Box )
        {
            angleWidth = ( (Box)prop ).getCornerEllipseWidth();
            angleHeight = ( (Box)prop ).getCornerEllipseHeight();
            angleMode = ( applyLeftAndTopForeMiniBorders ? 1 : 0 ) + ( applyLeftAndTopForBorderSpacing ? 2 : 0 );
            if( shadowMode == 1 )
            {
                if( applyLeftAndTopForeMiniBorders )
                {
                    if( !applyLeftAndTopForBorderSpacing )
                    {
                        shadowMode = 5;
                    }
                }
                else
                {
                    if( applyLeftAndTopForBorderSpacing )
                    {
                        shadowMode = 7;
                    }
                    else
                    {
                        shadowMode = 6;
                    }
                }
            }
        }

        return new CellStyle( lBorder, rBorder, tBorder, bBorder, bColor, lColor, tColor, shadowMode, angleWidth,
            angleHeight, angleMode );
    }

    int layoutField( ElementPosition<? extends Element> pos, int maxRow, LayoutCell rtfCell )
        throws ReportException
    {
        // Package entry point for layout with an optional cell, which is forwarded unchanged.
        // drawField and drawTextBlock pass null.
        return this.elementWriter.layoutElement( pos, maxRow, rtfCell );
    }

    @Override
    protected int drawTextBlock( TextBlockPosition pos, int lineHeight ) throws ReportException
    {
        return layoutTextBlock( pos, lineHeight, null );
    }

    int layoutTextBlock( TextBlockPosition pos, int lineHeight, LayoutCell rtfCell ) throws ReportException
    {
        return this.elementWriter.layoutBlock( pos, lineHeight, rtfCell );
    }

    @Override
    public void drawPlainText( int left, int top, int width, int height, String text, String mode )
    {
        // The text is normalized by RenderingHelper before the target draws it.
        text = RenderingHelper.normalizeText( text );
        this.elementWriter.drawText( left, top, width, height, text, mode );
    }

    @Nonnull
    FontInfo getFontInfo( ElementPosition pos, String text )
        throws ReportException
    {
        // The font info is built once per position and stored on it, so later calls return the
        // stored value whatever text they pass. The first call needs the position's element to be
        // an AbstractFontElement.
        FontInfo info = pos.getFontInfo();
        if( info == null )
        {
            AbstractFontElement font = (AbstractFontElement)pos.getElement();
            int style = FontHelper.getFontStyle( font );
            LayoutFont af =
                this.capabilities.getFont( FontHelper.getFontName( font ), style, FontHelper.getFontSize( font ),
                    text );
            info = new FontInfo( af, FontHelper.getFontColor( font ), style );
            pos.setFontInfo( info );
        }
        return info;
    }

    @Override
    protected int drawField( FieldPosition fieldPos, int lineHeight ) throws ReportException
    {
        return layoutField( fieldPos, lineHeight, null );
    }

    @Override
    protected void drawLine( int left, int top, int width, int height, Line lineEl, boolean lineLeftEl )
    {
        this.elementWriter.drawLine( left, top, width, height, lineEl, lineLeftEl );
    }

    @Override
    protected int drawDatabasePicture( PicturePosition currentImage, int lineHeight ) throws ReportException
    {
        AbstractPictureElement imageEl = currentImage.getElement();

        // A decoder left on the position by an unfinished earlier slice is reused. Otherwise one
        // is built from the field value; a read error leaves the data null. When no decoder
        // results, nothing is drawn and 0 is returned.
        ImageDecoder theDecoder = currentImage.getDecoder();
        if( theDecoder == null )
        {
            Object data = null;
            try
            {
                data = getFieldProvider().getValue( false, imageEl.getField() );
            }
            catch( ReportException e )
            {
                // ignore
            }
            theDecoder = DecoderFactory.getDecoder( data );
            if( theDecoder == null )
            {
                return 0;
            }
        }

        // Slicing Decoder2 decoders are drawn piece by piece. Other decoders produce an image one
        // fifteenth of the element's size. If that image is null, an error image with the unknown
        // blob data message is used.
        if( theDecoder instanceof Decoder2 )
        {
            return drawDecodedPicture( currentImage, lineHeight, imageEl, (Decoder2)theDecoder );
        }
        else
        {
            Image image = theDecoder.getImage( imageEl.getWidth() / 15, imageEl.getHeight() / 15 );
            if( image == null )
            {
                String errorMsg = Msg.getMsg( ErrorCode.UnknownBlobData.name() );
                image =
                    DecoderFactory.getErrorImage( errorMsg, imageEl.getWidth() / 15, imageEl.getHeight() / 15 );
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( errorMsg );
                }
            }
            return drawImage( currentImage, image, theDecoder, false );
        }
    }

    /**
     * Draws the picture in successive slices. Each slice goes into a new buffered graphics clipped
     * to the element size, with the section width minus x as the available width. Each non-empty
     * slice becomes a graphics part at the running y. The loop stops when the decoder finishes,
     * when a slice is empty, or when a slice is not smaller than the height still left.
     */
    private int drawDecodedPicture( PicturePosition currentImage, int lineHeight, AbstractPictureElement imageEl, Decoder2 decoder )
    {
        CellStyle cellStyle = getCellStyle( imageEl );

        int x = imageEl.getX();
        int y = imageEl.getY();
        int width = imageEl.getWidth();
        int height = imageEl.getHeight();

        String color = RenderingHelper.getColor( imageEl );
        String toolTipsText = RenderingHelper.getToolTip( imageEl );

        int sliceHeight;
        boolean finished;
        do
        {
            BufferedGraphics2D g2d = newBufferedGraphics();
            g2d.setDeviceClip( new Rectangle( width, height ) );
            int secWidth = ( (Section)imageEl.getParent() ).getWidth();
            Point dim = decoder.draw( g2d, imageEl, secWidth - x, lineHeight );
            int sliceWidth = dim.x;
            sliceHeight = dim.y;

            if( sliceWidth > 0 && sliceHeight > 0 )
            {
                g2d.dispose();
                this.elementWriter.createGraphicsPart( x, y, sliceWidth, sliceHeight, cellStyle, g2d, color,
                    toolTipsText );
            }
            // Example: lineHeight 1000 and slices of 400. After the first slice, y grows by 400
            // and 600 is left; 400 < 600, so another slice follows. After the second slice, 200 is
            // left and the loop stops.
            y += sliceHeight;
            lineHeight -= sliceHeight;
            finished = decoder.isFinished();
        }
        while( !finished && sliceHeight > 0 && sliceHeight < lineHeight );

        ReportRenderState.markFinished( imageEl, finished );

        // An unfinished decoder stays on the position, so the next call continues where this one
        // stopped. A finished decoder is reset and removed. The return value is the y below the
        // last slice.
        if( finished )
        {
            currentImage.setDecoder( null );
            decoder.reset();
        }
        else
        {
            currentImage.setDecoder( decoder );
        }

        return y;
    }

    @Override
    protected int drawPicture( PicturePosition resulImage, int lineCheight ) throws ReportException
    {
        AbstractPictureElement imageEl = resulImage.getElement();

        // A missing decoder is logged as a warning and replaced by an error decoder for an unknown
        // image, so drawing continues rather than returning early.
        ImageDecoder theDecoder = resulImage.getImageDecoder();
        if( theDecoder == null )
        {
            if( BaseUtils.isWarning() )
            {
                BaseUtils.warning( "Could not create decoder for picture " + resulImage.getElement() );
            }
            theDecoder = new ErrDecoder( null, 0, 0, ErrorCode.UnknownImage );
        }

        if( theDecoder instanceof Decoder2 )
        {
            return drawDecodedPicture( resulImage, lineCheight, imageEl, (Decoder2)theDecoder );
        }
        else
        {
            // Other decoders are decoded at the element's full size and drawn with the position's
            // single line spacing flag.
            Image theImage = PictureUtil.decodeImage( theDecoder, imageEl.getWidth(), imageEl.getHeight() );
            return drawImage( resulImage, theImage, theDecoder, resulImage.isSingleLineSpacing() );
        }
    }

    /**
     * @param resulImage the resulting image for this picture. It should be
     *            stored in the state for multi-page rendering
     * @param theImage the resulting image to print. May be a scaled image does
     *            not match with the size of the image element.
     * @param theDecoder the image decoder
     * @return the new maxY after the picture rendering.
     */
    private int drawImage( PicturePosition resulImage, Image theImage, ImageDecoder theDecoder,
                             boolean isSingleLineSpacing )
        throws ReportException
    {
        AbstractPictureElement imageEl = resulImage.getElement();

        // info for possible renderState
        resulImage.setDecoder( theDecoder );

        Rectangle bounds = new Rectangle( imageEl.getX(), imageEl.getY(), imageEl.getWidth(), imageEl.getHeight() );
        Image paintImage = PictureUtil.transformImage( theImage, imageEl );
        Rectangle tempBounds = PictureUtil.getContentBounds( resulImage, paintImage, bounds );
        // Range check content bounds within cell bounds.
        tempBounds.x = Math.max( tempBounds.x, bounds.x );
        // Example: content at x 900 with width 4000 inside an element at x 1000 with width 3000
        // becomes x 1000 with width 3000.
        tempBounds.y = Math.max( tempBounds.y, bounds.y );
        tempBounds.width = Math.min( tempBounds.width, bounds.width );
        tempBounds.height = Math.min( tempBounds.height, bounds.height );

        // prepare the image for the final bounds
        Image preparedImage = prepareImage( paintImage, bounds, tempBounds );

        CellStyle cellStyle = getCellStyle( imageEl );

        String color = RenderingHelper.getColor( imageEl );
        String toolTipsText = RenderingHelper.getToolTip( imageEl );

        // With no prepared image, or bounds less than 15 wide or high, an image call is made only
        // when both the background and the line color are set, and it passes the possibly null
        // image.
        if( preparedImage == null || ( bounds.width < 15 || bounds.height < 15 ) )
        {
            if( cellStyle.getBackColor() != -1 && cellStyle.getLineColor() != -1 )
            {
                this.elementWriter.drawImage( preparedImage, null, null, this.imageCache, bounds, tempBounds,
                    cellStyle, color, toolTipsText );
            }
        }
        else
        {
            boolean scaleImage = false;
            // Scaling applies only for scaling options other than 0 and 6, and only when the
            // element is not size-to-content. The target size is the bounds divided by the
            // rendering factor and by 15, rounded; width 3000 with factor 1.0 gives 200.
            if( imageEl.getScalingOption() != 0 && imageEl.getScalingOption() != 6 )
            {
                scaleImage = !RenderingHelper.isSizeToContent( imageEl );
            }
            if( scaleImage )
            {
                preparedImage =
                    PictureUtil.scaleImage( preparedImage,
                        (int)Math.round( bounds.width / resulImage.getWidthRenderingFactor() / 15.0 ),
                        (int)Math.round( bounds.height / resulImage.getHeightRenderingFactor() / 15.0 ),
                        RenderingHelper.isSmoothScaling( imageEl ), PictureUtil.getScaleMode( imageEl ) );

            }
            // The decoder's raw buffer is passed only for GIF/JPEG decoders whose image reached
            // this point unchanged and when single line spacing is off. In every other case
            // rawData stays null.
            byte[] rawData = null;
            if( theDecoder instanceof GifJpegDecoder && preparedImage == theImage
                && !isSingleLineSpacing )
            {
                rawData = theDecoder.getBuffer();
            }
            String cacheId = PictureUtil.getCacheId( imageEl );
            this.elementWriter.drawImage( preparedImage, rawData, cacheId, this.imageCache, bounds,
                tempBounds, cellStyle, color, toolTipsText );
        }

        // The decoder set at the start is removed from the position once the image has been handed
        // to the target.
        resulImage.setDecoder( null );

        // The bottom uses the clipped content height, not the element height.
        return getBottom( imageEl, imageEl.getY(), tempBounds.height );
    }

    // GRAPHICS APIS

    @Override
    protected Graphics2D createGraphics()
    {
        // Returns null for formats without graphics support. Otherwise a new buffer is wrapped in
        // a RenderPart with unset bounds (-1) and queued at once. It is also kept in
        // graphicsElement, so drawJavaBean can record it with the bean afterwards.
        if( !supportsGraphics() )
        {
            return null;
        }

        BufferedGraphics2D buffer = newBufferedGraphics();

        // Add new graphics operation to operation list.
        graphicsElement = new RenderPart( -1, -1, -1, -1, null, buffer, null, null );

        elementList.add( graphicsElement );

        return buffer;
    }

    private BufferedGraphics2D newBufferedGraphics()
    {
        // Formats that report paint transforms get a buffer that applies them; a null set gives a
        // plain buffer.
        Set imageOperations = this.capabilities.getPaintTransforms();
        BufferedGraphics2D buffer;
        if( imageOperations == null )
        {
            buffer = new BufferedGraphics2D( this.capabilities );
        }
        else
        {
            buffer = new PaintTransformingBufferedGraphics( this.capabilities, imageOperations );
        }
        return buffer;
    }

    @Override
    public Graphics2D getGraphics( Element element, int minRow )
    {
        // Every call queues a new graphics part; the element and row arguments are not used.
        return createGraphics();
    }

    @Override
    protected boolean supportsGraphics()
    {
        return capabilities.supportsGraphics();
    }

    // SUBREPORT APIs

    /**
     * Finish a sub report
     *
     * @param subContext the renderer of the subreport
     * @param pos the subreport
     */
    protected void finishDocumentSubreport( DocumentRenderer subContext, Subreport pos )
    {
        // The superclass finishes the subreport before the target draws it.
        super.finishSubreport( subContext, pos );
        this.elementWriter.drawSubreport( pos );
    }

    @Override
    protected void drawSubreport( ReportContext subContext, Subreport pos, int heightToProcess, boolean startedInNewPage,
                      byte[] params ) throws ReportException
    {
        // An on-demand subreport becomes a linked text field drawn at the subreport's height.
        // Without a base URL, the link is removed and the tooltip shows the no-subreport-link
        // message. Otherwise the URL is the base URL, then the subreport_ondemand parameter, then
        // "&tabname=" with the evaluated tab label, added only when that label is non-empty. Other
        // subreports only make the target skip the given height.
        if( pos.isOnDemand() )
        {
            // create a linked text with the tooltip that should be displayed
            Text link = createOnDemandLink( pos );
            initBaseUrl();
            if( baseUrl == "no_base_url" )
            {
                link.setHyperlinkUrl( null );
                link.setToolTipsText( Msg.getMsg( "NoSubReportLink" ) );
            }
            else
            {
                String tabName = "";
                if( pos.getOnDemandTabLabel() != null )
                {
                    String tabNameTmp = FormulaEvaluator.evaluate( pos.getOnDemandTabLabel(), (String)null, (Field)null );
                    if( tabNameTmp != null && !tabNameTmp.isEmpty() )
                    {
                        tabName = "&tabname=" + tabNameTmp;
                    }
                }
                link.setHyperlinkUrl( baseUrl + "&subreport_ondemand=" + pos.getHyperlinkUrl() + tabName );
                link.setToolTipsText( RenderingHelper.getToolTip( pos ) );
            }
            FieldPosition textPos = new FieldPosition( null, link );
            drawField( textPos, pos.getHeight() );
        }
        else
        {
            this.elementWriter.skipHeight( heightToProcess );
        }
    }

    /* init baseUrl before use! */
    private void initBaseUrl() throws ReportException
    {
        // Computed once and kept in the field. The "no_base_url" value is chosen when there are no
        // user properties, when cmd is "export", or when absolute URLs are needed and
        // http_server_port is unset. Absolute URLs start with the server, the application context
        // and the context (default "/"); relative ones start empty. Both continue with "?init=",
        // the format, "&" and the relevant non-sort parameters.
        if( baseUrl == null ) //  only once
        {
            Properties srvlParameters = getEngine().getUserProperties();
            if( srvlParameters != null )
            {
                String server = srvlParameters.getProperty( "http_server_port" );
                if( "export".equals( srvlParameters.get( "cmd" ) ) )
                {
                    // no base url when exporting
                    baseUrl = "no_base_url";
                    return;
                }
                if( this.capabilities.needsAbsoluteUrls() )
                {
                    if( server == null )
                    {
                        baseUrl = "no_base_url";
                        return;
                    }
                    baseUrl =
                        server + srvlParameters.getProperty( "application_context", "" )
                            + srvlParameters.getProperty( "context", "/" );
                }
                else
                {
                    baseUrl = "";
                }
                // Working on a clone leaves the engine's properties unchanged while export_fmt and
                // reorder are left out of the link parameters.
                Properties subProperties = (Properties)srvlParameters.clone();
                subProperties.remove( "export_fmt" );
                subProperties.remove( "reorder" );
                baseUrl +=
                    "?init=" + tableOperation.getFormat() + "&"
                        + ReportKeyFactory.getRelevantParamsNoSort( subProperties );
            }
            else
            {
                baseUrl = "no_base_url";
            }
        }
    }

    @Override
    protected void closeSubreport( ReportContext subContext, Subreport pos )
    {
        // Closing a subreport ends the target's current table.
        this.elementWriter.endTable();
    }

    @Override
    protected void drawJavaBean( JavaBean el )
    {
        // Without graphics support the bean is skipped entirely. Otherwise the superclass paints
        // it, and the part last created by createGraphics is recorded with the bean and its height
        // before the field is cleared.
        if( !supportsGraphics() )
        {
            return;
        }

        super.drawJavaBean( el );
        // Save the boundings of the current graphics together with the graphics
        // part.
        this.elementWriter.addElementPart( graphicsElement, el, el.getHeight() );
        graphicsElement = null;
    }

    @Override
    protected boolean hasPendingOutput()
    {
        // Pending output means the executor still holds operations.
        return !this.operationExecutor.isEmpty();
    }

    @Override
    public boolean isPageBased()
    {
        return this.capabilities.isPageBased();
    }

    @Override
    protected void addFormulaChanges( FormulaChanges evaluator )
    {
        // Formula changes are queued as operations; endSectionLayout removes them again by level
        // once a cell has been drawn.
        elementList.add( new FormulaChangeOperation( evaluator ) );
    }

    @Override
    protected void forcePageBreak()
    {
        // If there is section marker, place page operation before it. Otherwise append.
        int size = elementList.size();
        // Example: with S as the marker, [A, S] becomes [A, P, S], while [A] becomes [A, P].
        if( size > 0 && elementList.get( size - 1 ) == SectionStartOperation.INSTANCE )
        {
            size--;
        }
        elementList.add( size, PageStartOperation.INSTANCE );
    }

    /**
     * Get the current cell distribution mode
     *
     * @return the the current cell distribution mode. Can be <code>null</code> if the format did not support cell layout
     */
    @Nullable
    public CellDistribution getCellDistribution()
    {
        return cellDistribution;
    }

    /**
     * Adds the given Operation to the DocumentRenderer's operation stack
     *
     * @param item the operation to be added
     */
    void addElement( Operation item )
    {
        // Package entry point for helpers that queue operations into the current list.
        // Precondition: initOperations has run and the main flush has not yet cleared the list.
        elementList.add( item );
    }

    @Override
    protected void addForeignResource( MemoryStream resource ) throws ReportException
    {
        // Foreign resources are kept only when the format accepts them, and ordinary resources
        // only when it does not. Both routes end in the superclass's addResource.
        if( capabilities.acceptsForeignResources() )
        {
            super.addResource( resource );
        }
    }

    @Override
    protected void addResource( MemoryStream resource ) throws ReportException
    {
        // The reverse condition of addForeignResource: ordinary resources are stored only for
        // formats that refuse foreign ones.
        if( !capabilities.acceptsForeignResources() )
        {
            super.addResource( resource );
        }
    }

    @Override
    public LayoutFont getFont( String fontName, int size, int style, String text )
        throws ReportException
    {
        return capabilities.getFont( fontName, size, style, text );
    }

    @Override
    public boolean supportsVectorGraphics()
    {
        return capabilities.supportsVectorGraphics();
    }

    DocumentCapabilities getCapabilities()
    {
        return this.capabilities;
    }

    @Override
    protected void beginSection( int sectionKey, int maxY, boolean continues ) throws ReportException
    {
        super.beginSection( sectionKey, maxY, continues );
        // A styled start operation is queued at each section start only when the executor supports
        // section styles.
        if( this.operationExecutor.supports( SectionStyles.class ) )
        {
            this.elementList.add( new StyledStartOperation() );
        }
    }

    @Override
    protected int getTopY()
    {
        // These overrides only forward to the superclass. Declaring them in this class makes them
        // reachable from other classes in this package.
        return super.getTopY();
    }

    @Override
    protected int getBottomY()
    {
        return super.getBottomY();
    }

    @Override
    protected void setBottomY( int max )
    {
        super.setBottomY( max );
    }

    @Override
    protected RenderState getRenderState()
    {
        return super.getRenderState();
    }

    protected void drawLineEntryDefault( @Nonnull LineEntry lineEntry, int lineHeight, int minCol, int maxRow, int maxCol, @Nonnull AbstractLineElement el ) throws ReportException
    {
        // Runs the superclass line drawing and so bypasses the target-based drawLineEntry override
        // above.
        super.drawLineEntry( lineEntry, lineHeight, minCol, maxRow, maxCol, el );
    }

    /**
     * Helper to indicate that this renderer variation will create partial documents.
     * <p>
     * for that case:
     * <ul>
     * <li>we will not include final start/end document markers</li>
     * </ul>
     */
    public void configureOutput( boolean outputDisabled, boolean suppressEnd )
    {
        // Each flag is stored as given: passing true for outputDisabled disables output, and
        // passing true for suppressEnd drops the closing section end marker.
        this.outputDisabled = outputDisabled;
        // Stored as given like outputDisabled; flushOperations and endReport read this field, not
        // the argument.
        this.suppressEnd = suppressEnd;
    }

    @Override
    protected void finishSubreport( ReportContext subContext, Subreport pos )
    {
        // Every subreport finish goes through finishDocumentSubreport; the sub context must
        // therefore be a DocumentRenderer.
        this.finishDocumentSubreport( (DocumentRenderer)subContext, pos );
    }

}
