/*
 * Turns the renderer's report output into a flat, ordered OperationList of document operations for
 * a writer that places content at fixed positions. The operations include sections, bands,
 * multi-column blocks, subreports, text boxes, cells, typed values, lines, boxes, chunks, images
 * and graphics. The writer's capabilities decide what extra structure is added. Bands are opened
 * only for the main renderer when row heights are needed. When MSO is not supported, virtual
 * filler sections close vertical gaps so multi-section lines and boxes are drawn piece by piece
 * per section. The current section start, open band and maxYOffset are shared state; save points
 * carry maxYOffset and the section start. setOperationList must be called before any write method.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.lib.util.ColorUtils;
import com.inet.report.AbstractLineElement;
import com.inet.report.BorderProperties;
import com.inet.report.Element;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.Hack;
import com.inet.report.Line;
import com.inet.report.PaintLater;
import com.inet.report.PropertiesUtils;
import com.inet.report.ReportException;
import com.inet.report.RichTextLayouter;
import com.inet.report.Section;
import com.inet.report.Subreport;
import com.inet.report.TextInterpretationPropertiesUtils;
import com.inet.report.TextProperties;
import com.inet.report.TextPropertiesUtils;
import com.inet.report.TotalPageException;
import com.inet.report.XYLayoutLineProcessor;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.FontContext;
import com.inet.report.layout.TextChunk;
import com.inet.report.permissions.ReportAccessDeniedException;
import com.inet.report.renderer.GeneralPropertiesUtils;
import com.inet.report.renderer.ValuePropertiesUtils;
import com.inet.report.renderer.base.ElementState;
import com.inet.report.renderer.base.FieldElementState;
import com.inet.report.renderer.base.PaintLaterState;
import com.inet.report.renderer.base.SectionState;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.BooleanValueFormat;
import com.inet.report.renderer.doc.BufferedGraphics2D;
import com.inet.report.renderer.doc.HtmlLayout;
import com.inet.report.renderer.doc.Layout;
import com.inet.report.renderer.doc.NumberValueFormat;
import com.inet.report.renderer.doc.StyledLayout;
import com.inet.report.renderer.doc.TextChunkSplitter;
import com.inet.report.renderer.doc.ValueLayout;
import com.inet.report.renderer.doc.WriterCapabilities;

import java.awt.Image;
import java.awt.Rectangle;
import java.sql.Time;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Intermediate layouter between the renderer and the writer
 * <p>
 * This Class takes an {@link StyledLayout} and converts it into
 * {@link com.inet.report.renderer.doc.controller.DocumentOperation}s
 */
class FixedLayoutStrategy extends LayoutStrategy { // NOSONAR

    /**
     * Shared adornment built with -1; it is given to hyperlink-only text boxes and to cells that
     * are suppressed or end up with no content.
     */
    private static final Adornment BLANK_ADORNMENT = new Adornment(-1);

    private final RendererDocument renderer;

    private final WriterCapabilities capabilities;

    /**
     * Strategy of the enclosing layout, or null for the root. The root creates the text layouter
     * and chunk splitter and children reuse them. writePaintLater reads the parent's open
     * subreport start to know where its scan begins.
     */
    @Nullable
    private final FixedLayoutStrategy parent;

    /**
     * The three layout flags are fixed at construction. The styled flag enables multi-column
     * operations, the HTML flag enables DrawHtml output, and the value flag enables typed value
     * operations in writeField.
     */
    private final boolean isStyledLayout;

    private final boolean isHtmlLayout;

    private final boolean isValueLayout;

    /**
     * Target of every add and remove in this class; null until setOperationList runs.
     */
    @Nullable
    private OperationList operations;

    /**
     * Most recently opened StartSection, real or virtual. Box and line coordinates are made
     * relative to its position, and virtual sections are placed below it.
     */
    private StartSection sectionStart;

    /**
     * Filler section that writeSectionImpl inserted in front of the current section, or null.
     * resetSectionImpl removes operations starting from it, so the filler is dropped together with
     * the section.
     */
    private StartSection sectionStartVirtual;

    /**
     * Largest section bottom written on the current page. It is raised in writeSectionFooter and
     * set back to 0 in finishPageImpl. Band creation and multi-column filler sections use it as
     * their lower bound.
     */
    private int maxYOffset;

    /**
     * Open band, or null. It is closed by endBand before a new band starts and at the end of a
     * page.
     */
    private StartBand bandStart;

    /**
     * Last emitted StartMultiColumn. It is kept so that a later multi column at the same x offset
     * adds the same instance again.
     */
    private StartMultiColumn multiColumn;

    /**
     * True only between startMultiColumnHook and endMultiColumnHook in a styled layout. While it
     * is set, createBandIfNeeded opens bands only when forced.
     */
    private boolean isMultiColumn;

    private StartSubReport subReportStart;

    /**
     * Cleared by handleSuppressSection and set again whenever a section is opened. While it is
     * false, insertVirtualSectionIfNeeded always tries to add a filler section.
     */
    private boolean sectionVisible;

    /**
     * Section start that was current before the latest writeSectionImpl; resetSectionImpl makes it
     * current again.
     */
    private StartSection resetSection;

    /**
     * Set when the last text box was rotated by 180. drawChunk then moves each text chunk right by
     * its own width.
     */
    private boolean rotationHack;

    private RichTextLayouter textElementLayouter;

    private TextChunkSplitter chunkSplitter;

    /**
     * @param renderer the renderer
     * @param capabilities the capabilities of the writer
     * @param parent static layout of parent or null if it this the root layout
     * @param layout the layout algorithm
     */
    FixedLayoutStrategy( RendererDocument renderer, WriterCapabilities capabilities, FixedLayoutStrategy parent, Layout layout ) {
        this.renderer = renderer;
        this.capabilities = capabilities;
        isStyledLayout = layout instanceof StyledLayout;
        isHtmlLayout = layout instanceof HtmlLayout;
        isValueLayout = layout instanceof ValueLayout;

        this.parent = parent;
        // Only the root builds the layouter and splitter, so all nested strategies write text
        // through the same objects.
        if( parent == null ) {
            // The line processor is told whether the writer handles right-aligned text from the
            // right edge.
            textElementLayouter = RichTextLayouter.create( renderer, new XYLayoutLineProcessor( capabilities.processRightAlignedFromRight(), false ) );
            chunkSplitter = capabilities.createTextChunkSplitter();
        } else {
            // use the same working objects as the parent
            textElementLayouter = parent.textElementLayouter;
            chunkSplitter = parent.chunkSplitter;
        }
    }

    @Override
    void setOperationList( @Nonnull OperationList operations ) {
        this.operations = operations;
    }

    /**
     * Only the main renderer owns bands, so only it closes the open band. maxYOffset restarts at 0
     * so the next page's band and filler checks begin from the top.
     */
    @Override
    void finishPageImpl() {
        if( renderer.isMain() ) {
            endBand();
        }
        maxYOffset = 0;
    }

    /**
     * Only maxYOffset and the section start come back from a save point; band, multi-column and
     * subreport state are left as they are.
     */
    @Override
    void restoreSavePointImpl( RendererDocumentSavePoint savePoint ) {
        maxYOffset = savePoint.maxYOffset;
        sectionStart = savePoint.sectionStart;
    }

    @Override
    void updateSavePointImpl( RendererDocumentSavePoint savePoint ) {
        savePoint.maxYOffset = maxYOffset;
        savePoint.sectionStart = sectionStart;
    }

    /**
     * Removes everything from the filler section if one precedes the current section, otherwise
     * from the section start itself. Clearing the filler reference keeps a later reset from
     * removing from an operation that is no longer in the list.
     */
    @Override
    void resetSectionImpl() {
        operations.removeAllOperationsFrom( sectionStartVirtual != null ? sectionStartVirtual : sectionStart );
        sectionStartVirtual = null;
        sectionStart = resetSection;
    }

    /**
     * Opens a new band when none is open. It also opens one when the y offset has reached
     * maxYOffset and the open band already holds operations after it. Example: maxYOffset 500, y
     * offset 600. The 100 gap gets a virtual section under sectionStart, the band is closed, and a
     * new band starts at 600. force bypasses only the multi-column check.
     */
    private void createBandIfNeeded( boolean force ) {
        if( renderer.isMain() && capabilities.needRowHeights() ) {
            if( force || !isMultiColumn ) { // do not create new bands in multi column
                if( bandStart == null || renderer.getYOffset() >= maxYOffset && !operations.isLastOperation( bandStart ) ) {
                    if( renderer.getYOffset() > maxYOffset ) {
                        // createVirtualSection returns the given index when no filler is needed,
                        // so sectionStart then stays the same object.
                        int virtualIndex = createVirtualSection( sectionStart, renderer.getYOffset(), operations.lastIndexOf( sectionStart ) );
                        sectionStart = (StartSection)operations.get( virtualIndex );
                    }
                    endBand();
                    bandStart = new StartBand( renderer.getYOffset(), operations, renderer.getCellDistribution() );
                    operations.add( bandStart );
                }
            }
        }
    }

    /**
     * Closing a band moves the renderer's y offset down to the band's bottom when it is still
     * above it. Example: band at 1000 with height 300 and y offset 1200 gives a y offset of 1300,
     * so the next content starts under the band.
     */
    private void endBand() {
        if( bandStart != null ) {
            operations.add( EndBand.INSTANCE );
            int bandBottom = bandStart.calcHeight() + bandStart.getYOffset();
            if( renderer.getYOffset() < bandBottom ) {
                renderer.setYOffset( bandBottom );
            }
            bandStart = null;
        }
    }

    /**
     * Calculate the correct top and height for the multi section PaintLater elements that cross the given section and
     * write them to drawOperations.
     * <p>
     * There are different cases:<br>
     * 1.) The Paintlater was started in this section <br>
     * 2.) The Paintlater was started in a section before <br>
     */
    private void insertMultiSectionLines( StartSection rowStart, List<DocumentOperation> drawOperations, @Nullable Section mainSection ) {
        if( capabilities.supportMSO() ) {
            return;
        }
        int lastBoxIndex = -1;
        int horizontalOffset = renderer.getReportProperties().getHorizontal();
        PaintLater paintLaterList = renderer.getPaintLater();
        int size = paintLaterList.size();
        for( int i = 0; i < size; ++i ) { // NOSONAR
            PaintLaterState paintLater = paintLaterList.get( i );
            AbstractLineElement lineLike = paintLater.getElement();
            if( lineLike.getEndSection() != mainSection && lineLike.isMultiSectionElement() ) {
                if( !paintLater.fromHighLevelToLow() ) {
                    // section types 1 and 0
                    if( mainSection != null && mainSection.getType() == 1 ) {
                        int type = ((Section)lineLike.getParent()).getType();
                        if( type != 1 && type != 0 ) {
                            continue;
                        }
                    }
                    int x = lineLike.getX();
                    int y = paintLater.getLastY();
                    int width = lineLike.getX2() - x;
                    if( y >= 0 && paintLater.getLastY2() >= 0 ) {
                        // Offset x of the parent
                        int subreportXOffset = ((Section)lineLike.getParent()).getX() - rowStart.getX();
                        x += subreportXOffset;
                        if( x >= 0 && x <= rowStart.getWidth() + horizontalOffset ) {
                            int top;
                            int height;
                            boolean extendOverLowerSectionBorder;
                            // Example for case 1: a row at y 1000 with height 400 and lastY 1150
                            // gives top 150 and height 250, down to the row bottom. Case 2 covers
                            // the whole row from top 0.
                            if( y >= rowStart.getY() ) {
                                // Case1
                                height = rowStart.getY() + rowStart.getHeight() - y;
                                top = y - rowStart.getY();
                                extendOverLowerSectionBorder = true;
                            } else {
                                // Case2
                                top = 0;
                                height = rowStart.getHeight();
                                extendOverLowerSectionBorder = false;
                            }

                            // And write the paintlater element
                            if( lineLike.getType() == 37 ) {
                                // create line
                                Adornment adornment = renderer.createAdornment( lineLike );
                                // Lines whose border color is fully transparent produce no
                                // operation.
                                if( ColorUtils.getAlpha( adornment.getBorderColor() ) != 0 ) {
                                    drawOperations.add( new DrawLine( x, top, width, height, adornment ) );
                                }
                            } else if( lineLike.getType() == 38 ) {
                                // create box
                                Adornment adornment = renderer.createAdornment( lineLike, extendOverLowerSectionBorder, false );
                                String hyperlink = GeneralPropertiesUtils.evalHyperlinkURL( lineLike );
                                String toolTip = GeneralPropertiesUtils.evalToolTip( lineLike );

                                DrawBox start = new DrawBox( x, top, width, height, adornment, hyperlink, toolTip, true );
                                // The piece is recorded as the element's last start box so
                                // writePaintLater can later give it the bottom border.
                                paintLater.setLastStartBox( start );

                                // boxes are inserted directly after the section start
                                if( lastBoxIndex < 0 ) {
                                    lastBoxIndex = drawOperations.lastIndexOf( rowStart );
                                }
                                lastBoxIndex++;
                                drawOperations.add( lastBoxIndex, start );
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    void handleSuppressSection() {
        sectionVisible = false;
    }

    @Override
    void writeSectionImpl( SectionState sectionState, int numBoxEndSection ) {
        sectionStartVirtual = null;
        if( !capabilities.supportMSO() && sectionStart != null ) {
            int virtualTop = sectionStart.getY() + sectionStart.getHeight();
            Section section = sectionState.getModel();
            if( virtualTop < section.getY() && sectionStart.getX() == section.getX() ) {
                // create a virtual section to get a correct painting of paintlater elements
                sectionStartVirtual = new StartSection();
                sectionStartVirtual.setHeader( sectionStart.getX(), virtualTop, -1, false );
                sectionStartVirtual.setSize( sectionStart.getWidth(), section.getY() - virtualTop );
                operations.add( sectionStartVirtual );
                insertMultiSectionLines( sectionStartVirtual, operations, null );
                operations.add( EndSection.INSTANCE );
            }
        }
        createBandIfNeeded( false );
        // Remembered so that resetSectionImpl can return to the section that was current before
        // this one.
        resetSection = sectionStart;
        sectionStart = new StartSection();
        Section section = sectionState.getModel();
        sectionStart.setHeader( section.getX(), section.getY(), sectionState.evalColor(), sectionState.evalUnderlayFollow() );
        operations.add( sectionStart );
        sectionVisible = true;
    }

    @Override
    void writeSectionHeader( SectionState sectionState, int width, int height ) {
        sectionStart.setSize( width, height );
        // The section size is known only here, so pieces of elements crossing the section are
        // clipped now. Elements whose end section is this section are left out by the filter.
        insertMultiSectionLines( sectionStart, operations, sectionState.getModel() );
    }

    @Override
    void startMultiColumnHook( int width, int externGap, int columnCount ) {
        // The x offset is read before createBandIfNeeded, which may move the renderer's y offset.
        // Only a styled layout emits a multi-column start; otherwise isMultiColumn stays false and
        // endMultiColumnHook returns at once.
        int xOffset = renderer.getXOffset();
        createBandIfNeeded( true );
        if( isStyledLayout ) {
            if( multiColumn == null || multiColumn.getOffset() != xOffset ) {
                multiColumn = new StartMultiColumn( xOffset, width, externGap, columnCount, renderer.getReportProperties().isAcrossThenDown() );
            }
            operations.add( multiColumn );
            isMultiColumn = true;
        }
    }

    @Override
    void endMultiColumnHook() {
        if( !isMultiColumn ) {
            return;
        }
        // A multi column that received no operations is removed again instead of being closed.
        if( operations.isLastOperation( multiColumn ) ) {
            operations.remove( operations.size() - 1 );
        } else {
            // Gap fillers are needed only when the writer lacks MSO and paint-later elements are
            // pending.
            if( !capabilities.supportMSO() && renderer.getPaintLater().size() > 0 ) {
                insertMultiColumnVirtualSections();
            }
            operations.add( EndMultiColumn.INSTANCE );
            // update virtual y only if in a top level layout
            createBandIfNeeded( true );
        }
        isMultiColumn = false;
    }

    /**
     * insert section between startMultiColumn and endMultiColumn
     */
    private void insertMultiColumnVirtualSections() { // NOPMD
        if( renderer.getReportProperties().isAcrossThenDown() ) {
            // this case occur if no elements are added in the last part of a across multi column
            while( sectionStart.getX() < multiColumn.lastX() ) {
                StartSection newVirtualSection = new StartSection();
                newVirtualSection.setHeader( sectionStart.getX() + multiColumn.getWidth(), sectionStart.getY(), -1, false );
                newVirtualSection.setSize( sectionStart.getWidth(), sectionStart.getHeight() );
                sectionStart = newVirtualSection;
                operations.add( newVirtualSection );
                insertMultiSectionLines( newVirtualSection, operations, null );
                operations.add( EndSection.INSTANCE );
            }
        } else {
            // find all sections inside this multi column
            // and add a virtual section for sections between these
            // this is necessary, because for multi section elements,
            // the gap between the sections has to be filled
            StartSection lastStartSection = null;
            int lastStartSectionIndex = operations.lastIndexOf( multiColumn );
            int index = lastStartSectionIndex + 1;
            while( index < operations.size() ) {
                // The class is compared exactly, so only StartSection instances match and
                // subclasses do not.
                if( operations.get( index ).getClass() == StartSection.class ) {
                    StartSection startSection = (StartSection)operations.get( index );
                    if( lastStartSection != null && startSection.getX() > lastStartSection.getX() ) {
                        int sectionLowerBound;
                        sectionLowerBound = maxYOffset;
                        // The scan continues from the index returned, so it steps past an inserted
                        // filler.
                        index = createVirtualSection( lastStartSection, sectionLowerBound, index );
                    }
                    lastStartSection = startSection;
                }
                index++;
            }
            // handle last section
            int virtualSectionIndex = createVirtualSection( sectionStart,
                                                            maxYOffset,
                                                            index - 1 );
            // The index changes only when a filler was inserted; that filler then becomes the
            // current section.
            if( virtualSectionIndex != (index - 1) ) {
                sectionStart = (StartSection)operations.get( virtualSectionIndex );
            }
        }
    }

    /**
     * Create virtual section if startSection does not stretch to the bottom
     *
     * @param startSection section that is probably need to create a virtual section
     * @param bottom bottom of a following element
     * @param atIndex index, the new virtual section should be added
     * @return the original index (if nothing changes) or the index of the just added virtual section
     */
    private int createVirtualSection( StartSection startSection, int bottom, int atIndex ) {
        int top;
        top = startSection.getY() + startSection.getHeight();
        if( top < bottom ) {
            // the height of the originalSection does not stretch bottom, so create a virtual section
            StartSection section = new StartSection();
            section.setHeader( startSection.getX(), top, -1, false );
            section.setSize( startSection.getWidth(), bottom - top );
            // the virtual section is inserted after the next EndSection
            int end = this.operations.subList( atIndex, this.operations.size() ).indexOf( EndSection.INSTANCE );
            if( end < 0 ) {
                return atIndex;
            }
            end += atIndex;
            this.operations.add( ++end, section );
            this.operations.add( ++end, EndSection.INSTANCE );
            // insert the parts of the multi section elements into the virtual section
            insertMultiSectionLines( section, this.operations.subList( end - 1, end ), null );
            return end - 1;
        }
        return atIndex;

    }

    @Override
    void writeSectionFooter( SectionState sectionState, int positionYHeight ) {
        // Example: a section at y 1000 with height 250 raises maxYOffset to at least 1250.
        operations.add( EndSection.INSTANCE );

        int height = positionYHeight;
        maxYOffset = Math.max( maxYOffset, sectionStart.getY() + height );
    }

    @Override
    void writeBox( int left, int top, int right, int bottom, AbstractLineElement parent, boolean borderInChar ) {
        int sectPosYHeight = sectionStart == null ? 0 : sectionStart.getY();
        int sectPosXWidth = sectionStart == null ? 0 : sectionStart.getX() - renderer.getXOffset();
        int x = left - sectPosXWidth;
        int y;
        int yBottom;
        int width = right - left;
        boolean multiSection = parent.isMultiSectionElement();
        int insertionPoint;
        if( multiSection || parent.isExtendToBottomOfSectionWhenPrinting() ) {
            insertionPoint = operations.lastIndexOfClassSkipSubreports( StartSection.class );
            if( insertionPoint < 0 ) {
                return;
            }
            // when we are dealing with a multi section element, always
            // insert the box at the end of the box movement for the section
            insertionPoint += ((StartSection)operations.get( insertionPoint )).incrementAndGetMultiSectionBoxCount();
        } else {
            insertionPoint = operations.size();
        }
        Adornment adornment;
        // Example with the section at 1000, top 1200 and bottom 1500. A plain box gets y 200 and
        // height 300. A multi-section piece without MSO gets y 0 and height 500, from the section
        // top down to the box bottom.
        if( capabilities.supportMSO() || !multiSection ) {
            y = top - sectPosYHeight;
            yBottom = bottom - top;
            adornment = renderer.createAdornment( parent );
        } else {
            y = 0;
            yBottom = bottom - sectPosYHeight;
            adornment = renderer.createAdornment( parent, top == sectPosYHeight, true );
        }

        String href = GeneralPropertiesUtils.evalHyperlinkURL( parent );
        String toolTip = GeneralPropertiesUtils.evalToolTip( parent );
        DrawBox drawBox = new DrawBox( x, y, width, yBottom, adornment, href, toolTip, multiSection );
        operations.add( insertionPoint, drawBox );
    }

    /**
     * When the section is suppressed or the bottom lies below it, a filler is added under the
     * current section, or at the origin with the parent section's width when there is none.
     * Example: a section at 1000 with height 200 and bottom 1500 gives a filler at 1200 with
     * height 300. It is skipped when the computed height is not positive.
     */
    private void insertVirtualSectionIfNeeded( int bottom, AbstractLineElement parent ) {
        int sectionRelativeBottom = bottom - (sectionStart == null ? 0 : sectionStart.getY());
        if( !sectionVisible || sectionRelativeBottom > sectionStart.getHeight() ) {
            // create a virtual section inserting correct a empty detail band
            StartSection detail = new StartSection();
            int width;
            if( sectionStart != null ) {
                detail.setHeader( sectionStart.getX(), sectionStart.getY() + sectionStart.getHeight(), -1, false );
                width = sectionStart.getWidth();
            } else {
                detail.setHeader( 0, 0, -1, false );
                width = ((Section)parent.getParent()).getWidth();
            }
            int height = bottom - detail.getY();
            if( height <= 0 ) {
                // there is no need to go into an other band
                return;
            }
            // dummy span band
            createBandIfNeeded( false );
            detail.setSize( width, height );
            sectionStart = detail;
            operations.add( detail );
            insertMultiSectionLines( detail, operations, null );
            operations.add( EndSection.INSTANCE );
            sectionVisible = true;
        }
    }

    @Override
    void writePaintLater( @Nonnull PaintLaterState paintLater, int x1, int y1, int x2, int y2, @Nonnull AbstractLineElement lineLike ) throws ReportException {
        boolean calledFromHighLevelToLow = paintLater.fromHighLevelToLow();
        AbstractLineElement element = lineLike;
        if( !capabilities.supportMSO() ) {
            if( calledFromHighLevelToLow || paintLater.getLastY2() < 0 ) {
                // insert the element into the sections that were already written
                int i = renderer.isMain() ? 0 : operations.indexOf( parent.subReportStart );
                int sectionX = sectionStart != null ? sectionStart.getX() : 0;
                out1:
                while( i < operations.size() ) {
                    if( operations.get( i ).getClass() == StartSection.class ) {
                        int j = i + 1;
                        while( true ) {
                            // If no EndSection closes the section, the element is handed to the
                            // renderer unchanged.
                            if( j >= operations.size() ) {
                                renderer.superWritePaintLater( paintLater, x1, y1, x2, y2, element );
                                return;
                            }
                            Object operation = operations.get( j );
                            if( operation == EndSection.INSTANCE ) {
                                StartSection start = (StartSection)operations.get( i++ );
                                int sectionY2 = start.getY() + start.getHeight();
                                int startSectionX = start.getX();
                                // A section matches if the element starts above its bottom and it
                                // is not left of the current section's x. The scan stops at the
                                // first section that starts at or below y2, or lies further right.
                                if( y1 < sectionY2 && sectionX <= startSectionX ) {
                                    // handle multisection paint
                                    if( start.getY() >= y2 || sectionX < startSectionX ) {
                                        // prevent paintlater to be inserted below this startsection
                                        return;
                                    }
                                    // reset the band that starts this section
                                    if( operations.get( i - 2 ).getClass() == StartBand.class ) {
                                        ((StartBand)operations.get( i - 2 )).reset();
                                    }

                                    // Example: a section at 1000 with height 400, y1 1100 and y2
                                    // 1800 gives yFrom 100 and yTo min(300, 800) = 300.
                                    int yFrom = Math.max( 0, y1 - start.getY() );
                                    int yTo = Math.min( start.getHeight() - yFrom, y2 - start.getY() );
                                    if( lineLike.getType() == 37 ) {
                                        Adornment lineAdornment = renderer.createAdornment( element );
                                        DrawLine drawLine = new DrawLine( x1, yFrom, x2 - x1, yTo, lineAdornment );
                                        // Line pieces go before the section's EndSection; j is
                                        // advanced to keep pointing at it.
                                        operations.add( j++, drawLine );
                                    } else {
                                        boolean extendToBottom = y2 <= sectionY2;
                                        Adornment boxAdornment = renderer.createAdornment( element,
                                                                                           y1 >= sectionY2 - start.getHeight(),
                                                                                           extendToBottom );
                                        String hyperlink = GeneralPropertiesUtils.evalHyperlinkURL( lineLike );
                                        String toolTip = GeneralPropertiesUtils.evalToolTip( lineLike );
                                        DrawBox drawBox = new DrawBox( x1, yFrom, x2 - x1, yTo, boxAdornment, hyperlink, toolTip, true );
                                        // Box pieces go directly after the StartSection, since i
                                        // was already advanced past it. A box that ends inside
                                        // this section finishes the scan.
                                        operations.add( i, drawBox );
                                        if( extendToBottom ) {
                                            return;
                                        }
                                        j++;
                                    }
                                    i = j + 1;
                                }
                                continue out1;
                            } else if( operation.getClass() == StartSubReport.class ) {
                                // skip the operations of subreports
                                int endIndex = operations.subList( j, operations.size() ).indexOf( EndSubReport.INSTANCE );
                                if( endIndex < 0 ) {
                                    return;
                                }
                                j = j + endIndex;
                            }
                            j++;
                        }
                    } else {
                        i++;
                    }
                }
                paintLater.setLastY2( y2 );
            }
            insertVirtualSectionIfNeeded( y2, lineLike );

            // When the element ends exactly at the bottom of the section just closed, only the
            // recorded start box is updated with the bottom border style, and the renderer is not
            // called.
            if( sectionStart != null && y2 == sectionStart.getY() + sectionStart.getHeight() ) {
                boolean endSectionAndClassStartSection = operations.isLastOp1AfterOp2( EndSection.class, StartSection.class );
                if( endSectionAndClassStartSection ) {
                    // the element ends exactly at the bottom of the closed section,
                    // so the last start box gets the bottom border
                    if( lineLike.getType() == 38 ) {
                        DrawBox lastStartBox = paintLater.getLastStartBox();
                        if( lastStartBox != null ) {
                            paintLater.setLastStartBox( null );
                            boolean extendToBottom = true;
                            Adornment adornment = renderer.createAdornment( lineLike, true, extendToBottom );
                            lastStartBox.getAdornment().setBottomStyle( adornment.getBottomStyle() );
                        }
                    }
                    return;
                }
            }

        }
        renderer.superWritePaintLater( paintLater, x1, y1, x2, y2, element );
    }

    @Override
    void writeLine( int left, int top, int right, int bottom, @Nonnull Line line, boolean fromHighLevelToLow ) {
        int sectPosYHeight = sectionStart == null ? 0 : sectionStart.getY();
        int sectPosXWidth = sectionStart == null ? 0 : sectionStart.getX() - renderer.getXOffset();

        Adornment adornment = renderer.createAdornment( line );
        if( ColorUtils.getAlpha( adornment.getBorderColor() ) == 0 ) {
            return;
        }
        int x = left - sectPosXWidth;
        int y;
        int yBottom;
        int width = right - left;

        int insertionPoint = operations.size();
        if( capabilities.supportMSO() || !line.isMultiSectionElement() ) {
            y = top - sectPosYHeight;
            yBottom = bottom - top;
        } else {
            // draw partial multi section
            y = 0;
            yBottom = (bottom - sectPosYHeight);
        }

        if( insertionPoint > 0 ) {
            // A line that follows a closed section is inserted before that EndSection so it stays
            // inside the section. A line that comes right after a closed multi column is dropped.
            if( operations.isLastOp1AfterOp2( EndSection.class, StartSection.class ) ) {
                // insert at end of section before EndSection
                insertionPoint = operations.lastIndexOf( EndSection.INSTANCE );
            } else if( operations.isLastOperation( EndMultiColumn.INSTANCE ) ) {
                return;
            }
        }
        // A line is drawn only if its height or width is positive.
        if( yBottom > 0 || width > 0 ) {
            DrawLine drawLine = new DrawLine( x, y, width, yBottom, adornment );
            operations.add( insertionPoint, drawLine );
        }
    }

    @Override
    void writeSubreportStart( Subreport element ) {
        String toolTip = GeneralPropertiesUtils.evalToolTip( element );
        subReportStart = new StartSubReport( element.getX(),
                                             element.getY(),
                                             element.getWidth(),
                                             renderer.createAdornment( element ),
                                             toolTip );
        operations.add( subReportStart );
    }

    @Override
    void writeSubreportFinish( int height ) {
        subReportStart.setHeight( height );
        subReportStart = null;
        operations.add( EndSubReport.INSTANCE );
    }

    @Override
    void breakSubreport() {
        // Removes the subreport's start and every operation after it.
        operations.removeAllOperationsFrom( subReportStart );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    int writeField( FieldElementState fieldState, int countedTabs, StartCell cell ) throws ReportException {
        if( isValueLayout ) {
            FieldElement field = fieldState.getModel();
            Object value = evalFieldValue( fieldState );
            if( value == null ) {
                return 0;
            }
            if( !(value instanceof String) ) {
                // date values of field type 12 are written as text
                if( value instanceof Date & field.getField().getType() == 12 ) {
                    return writeFieldOrText( fieldState, countedTabs, cell );
                }
                int written = writeFieldValue( fieldState, value, cell );
                if( written >= 0 ) {
                    return written;
                }
            }
        }
        return writeFieldOrText( fieldState, countedTabs, cell );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    int writeFieldOrText( ElementState<? extends Element> state, int countedTabs, StartCell cell ) throws ReportException {
        HtmlPageBreak hpb = null;
        Element element = state.getModel();
        int height;
        // text interpretation 3 is rendered as HTML
        if( isHtmlLayout && element instanceof FieldElement
            && TextInterpretationPropertiesUtils.evalTextInterpretation( (FieldElement)element, renderer ) == 3 ) {
            FieldElementState fieldState = (FieldElementState)state;
            String value = (String)evalFieldValue( fieldState );
            hpb = HtmlPageBreak.get( renderer, value, capabilities, fieldState, countedTabs );
            height = hpb.getCurrentHeight( countedTabs );
        } else {
            height = textElementLayouter.computeHeight( element, countedTabs, true );
        }

        String hyperlink = GeneralPropertiesUtils.evalHyperlinkURL( element );
        String toolTip = GeneralPropertiesUtils.evalToolTip( element );
        // With no text and no cell, the only output is an empty text box around the element's
        // bounds, and only when there is a hyperlink, so the link stays usable.
        if( height <= 0 && cell == null ) {
            /*
             * If there is no text we want make a block around the empty-space for
             * the element, so the hyperlink is still available.
             */
            if( hyperlink != null ) {
                StartTextbox textbox = new StartTextbox( element.getX(), element.getY(), element.getWidth(), element.getHeight(), false, BLANK_ADORNMENT, 0,
                        0, hyperlink, null );
                operations.add( textbox );
                operations.add( EndTextbox.INSTANCE );
            }
            return 0;
        }
        int x = element.getX();
        int width = element.getWidth();
        int y = element.getY();
        int rotate;
        DocumentOperation startOrEndTextbox;
        Adornment adornment;
        if( cell != null ) {
            startOrEndTextbox = cell;
            // In a cell, a zero height or a suppressed element gives height 0 and a blank
            // adornment. Cells are never rotated.
            if( height == 0 || GeneralPropertiesUtils.evalSuppress( element ) ) {
                height = 0;
                cell.setAdornment( BLANK_ADORNMENT );
            }
            adornment = cell.getAdornment();
            rotate = 0;
        } else {
            adornment = renderer.createAdornment( (BorderProperties)element );
            boolean canGrow = GeneralPropertiesUtils.evalCanGrow( element );
            rotate = TextPropertiesUtils.evalTextRotation( (TextProperties)element );
            rotationHack = rotate == 180;
            int effOrientation = TextPropertiesUtils.evalGlyphOrientation( (TextProperties)element );
            startOrEndTextbox = new StartTextbox( x, y, width, height, canGrow, adornment, rotate, effOrientation, hyperlink, toolTip, hpb != null );
            // The splitter learns the rotation before any chunks of this element reach it.
            chunkSplitter.setCurrentRotation( rotate );
        }
        operations.add( startOrEndTextbox );
        int top = renderer.neededHeight( (BorderProperties)element, element.getY(), height );

        if( height > 0 ) {
            if( hpb != null ) {
                DrawHtml drawHtml = hpb.createDrawHtml();
                operations.add( drawHtml );
            } else {
                textElementLayouter.writeTextElement( element );
            }
        }

        // a DrawGraphics operation gets the bounds of the element
        DocumentOperation lastOp = operations.get( operations.size() - 1 );
        // If the content ended in a DrawGraphics, it gets the element's bounds. Outside a cell,
        // the text box and everything after it are removed and the DrawGraphics is added back on
        // its own, replacing the text box.
        if( lastOp instanceof DrawGraphics ) {
            DrawGraphics dc = (DrawGraphics)lastOp;
            dc.setBounds( x, y, width, height, adornment, rotate, hyperlink, toolTip );
            if( cell == null ) {
                operations.removeAllOperationsFrom( startOrEndTextbox );
                operations.add( dc );
            } else {
                operations.add( EndCell.INSTANCE );
            }
        } else {
            operations.add( cell != null ? EndCell.INSTANCE : EndTextbox.INSTANCE );
        }
        return top;
    }

    /**
     * Write a basic value using the formatter to a FormatOperation on the write list.
     *
     * @param fieldS the element state that should be painted
     * @param fieldValueO the value of the field state that should be painted
     * @param cell Store which may contain an area for the currently active cell
     * @return -1 if no data was written, otherwise the height to add to advance cursor
     * @throws ReportException if the report can't processed
     */
    private int writeFieldValue( FieldElementState fieldS, Object fieldValueO, StartCell cell ) throws ReportException {
        // The field's last value is stored here, which evalFieldValue compares against for
        // duplicate suppression.
        FieldElement fieldE = fieldS.getModel();
        fieldS.setSecondLastValue();
        fieldS.setLastValue( fieldValueO );
        String text = Hack.formatElement( fieldE, renderer, fieldValueO );
        boolean canGrow = GeneralPropertiesUtils.evalCanGrow( fieldE );
        int n = fieldE.getHeight();
        // A growing field is at least as tall as its font size. Example: height 200 and a font
        // size of 240 twips give 240.
        if( canGrow ) {
            n = Math.max( n, fieldE.getFontSizeTwips() );
        }
        int top = renderer.neededHeight( fieldE, fieldE.getY(), n );
        int halign = GeneralPropertiesUtils.evalHorAlign( fieldE );
        int rotate = TextPropertiesUtils.evalTextRotation( fieldE );
        int effOrientation = TextPropertiesUtils.evalGlyphOrientation( fieldE );
        FontContext fontContext = renderer.getFontContext( fieldS, text );
        Value value = null;
        // java.sql.Date and java.sql.Time are subclasses of java.util.Date, so they must be tested
        // before the generic Date branch. Any other type leaves value null.
        if( fieldValueO instanceof Number ) {
            NumberValueFormat numberFormat = fieldS.getNumberValueFormat( renderer );
            value = new NumberValue( numberFormat.roundValue( (Number)fieldValueO ), text, numberFormat, fontContext, halign );
        } else if( fieldValueO instanceof java.sql.Date ) {
            value = new DateValue( (java.sql.Date)fieldValueO, text, fieldS.getDateValueFormat(), fontContext, halign );
        } else if( fieldValueO instanceof Time ) {
            value = new TimeValue( (Time)fieldValueO, text, fieldS.getTimeFormat(), fontContext, halign );
        } else if( fieldValueO instanceof Date ) {
            value = new DateTimeValue( (Date)fieldValueO, text, fieldS.getDateTimeValueFormat(), fieldS.getDateValueFormat(), fieldS.getTimeFormat(), fontContext, halign );
        } else if( fieldValueO instanceof Boolean ) {
            BooleanValueFormat formatter = new BooleanValueFormat( ValuePropertiesUtils.evalBooleanFormatType( fieldE ) );
            value = new BooleanValue( (Boolean)fieldValueO, text, formatter, fontContext, halign );
        }
        if( value != null && cell == null ) {
            Adornment adornment = renderer.createAdornment( fieldE );
            String hyperlink = GeneralPropertiesUtils.evalHyperlinkURL( fieldE );
            String toolTip = GeneralPropertiesUtils.evalToolTip( fieldE );
            StartTextbox startTextbox = new StartTextbox( fieldE.getX(), fieldE.getY(), fieldE.getWidth(), n, canGrow, adornment, rotate, effOrientation, hyperlink, toolTip );

            operations.add( startTextbox );
            operations.add( value );
            operations.add( EndTextbox.INSTANCE );

            return top;
        } else {
            // In a cell the value is written unless the element is suppressed; otherwise the cell
            // only gets the blank adornment. With neither a value nor a cell, -1 tells writeField
            // to render the field as text.
            if( cell != null ) {
                operations.add( cell );
                if( value != null && !GeneralPropertiesUtils.evalSuppress( fieldE ) ) {
                    operations.add( value );
                } else {
                    cell.setAdornment( BLANK_ADORNMENT );
                }
                operations.add( EndCell.INSTANCE );
                return top;
            }

            return -1;
        }
    }

    /**
     * Evaluate the value of the field element
     *
     * @param fieldS the state of the field element
     * @return the evaluated value or null if it is suppressed as duplicate
     * @throws ReportException if evaluation of the field leads to an error
     * @throws TotalPageException if page number is requested and not available yet
     */
    private Object evalFieldValue( FieldElementState fieldS ) throws ReportException, TotalPageException {
        // The raw field value is passed through the element's manual format formula. A
        // TotalPageException is attached to the element, reported to the renderer and thrown
        // again. An access-denied exception is thrown again unchanged. Any other ReportException
        // turns its message into the value.
        Object value = null;
        FieldElement element = fieldS.getModel();
        try {
            Field field = element.getField();
            Object fieldValueO = renderer.getDataProvider().getFieldText( field );
            value = PropertiesUtils.evalObjectPropertyWithNullPossible( element.getManualFormatFormula(), fieldValueO, field );
        } catch( TotalPageException e ) {
            e.setElement( element );
            renderer.handleTotalPageException( element, e );
            throw e;
        } catch( ReportAccessDeniedException e ) {
            throw e;
        } catch( ReportException ex ) {
            value = ex.getMessage();
        }
        // With suppress-if-duplicated, a value that compares equal to the field's last value
        // returns null.
        if( GeneralPropertiesUtils.evalSuppressIfDuplicated( element )
            && 0 == renderer.getFormula().getFormulaUtils().compareImpl( fieldS.getLastValue(), value ) ) {
            return null;
        }
        return value;
    }

    @Override
    void drawChunk( Chunk c, int x, int y, int tabWidthHint ) {
        // With a rotation of 180, a text chunk is moved right by its own width before it is
        // placed.
        if( rotationHack && c instanceof TextChunk ) {
            x += c.getWidth();
        }
        if( c instanceof TextChunk ) {
            // Text chunks go through the shared splitter; every other chunk becomes a single
            // DrawChunk.
            chunkSplitter.splitChunkIfNecessary( (TextChunk)c, x, y, tabWidthHint, renderer );
        } else {
            operations.add( new DrawChunk( c, x, y, tabWidthHint ) );
        }
    }

    @Override
    void drawImage( Image img, byte[] data, String mimeType, HashMap<String, byte[]> extractedForType, Rectangle bounds, Rectangle clipBounds, Adornment adornment, String hyperlink, String toolTip ) {
        operations.add( new DrawImage( img, data, mimeType, extractedForType, bounds, clipBounds, adornment, hyperlink, toolTip ) );
    }

    @Override
    DrawGraphics drawGraphics( int x, int y, int width, int height, Adornment adornment, BufferedGraphics2D canvas, String hyperlink, String toolTip ) {
        // The operation is returned so that the caller can set its bounds later, as setBounds and
        // writeFieldOrText do.
        DrawGraphics drawGraphics = new DrawGraphics( x, y, width, height, adornment, canvas, hyperlink, toolTip );
        operations.add( drawGraphics );
        return drawGraphics;
    }

    @Override
    void setBounds( @Nonnull DrawGraphics dc, @Nonnull Element element, int height ) {
        String hyperlink = GeneralPropertiesUtils.evalHyperlinkURL( element );
        String toolTip = GeneralPropertiesUtils.evalToolTip( element );
        // The element's position and width are used with the given height and rotation 0.
        dc.setBounds( element.getX(), element.getY(), element.getWidth(), height, renderer.createAdornment( (BorderProperties)element ), 0, hyperlink, toolTip );
    }

    @Override
    void beforeWriteCrossTab() {
        // nothing to do
    }

    @Override
    void afterWriteCrossTab() {
        // nothing to do
    }
}
