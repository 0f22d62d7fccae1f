/*
 * Collects report layout callbacks into a flat OperationList of writer commands, such as bands,
 * band groups, text boxes, typed values, lines, boxes, images and page and document markers. That
 * list is handed to an OperationSink through execute() when a page ends without continuation and
 * again at document end. The root context (the one where isOriginal() is true) builds the writer,
 * its FontMetricsSource, the layout handler, the text engine and the image cache in initialize().
 * Copies made by copy() borrow those same objects and append to the same list. The required call
 * order is initialize, startDocument, paired startPage/endPage, then endDocument, which splices in
 * deferred elements before the final execute. Per-context layout state (savedBox, savedMaxY,
 * pendingGroup, gridElement) decides where each new command is inserted, and many branches depend
 * on what the capabilities report.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.lib.list.ObjectList;
import com.inet.lib.util.ColorUtils;
import com.inet.report.AbstractFontElement;
import com.inet.report.AbstractLineElement;
import com.inet.report.AbstractPictureElement;
import com.inet.report.BaseUtils;
import com.inet.report.BorderProperties;
import com.inet.report.Box;
import com.inet.report.Chart2;
import com.inet.report.CrossTab;
import com.inet.report.Element;
import com.inet.report.ElementException;
import com.inet.report.ElementFormatter;
import com.inet.report.ElementTypeResolver;
import com.inet.report.ElementUtils;
import com.inet.report.EngineInfo;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.FormFieldElement;
import com.inet.report.FormulaUtils;
import com.inet.report.Group;
import com.inet.report.GroupTreeNode;
import com.inet.report.ImageUtils;
import com.inet.report.InteractiveSorting;
import com.inet.report.JavaBean;
import com.inet.report.Line;
import com.inet.report.LayoutList;
import com.inet.report.RDC;
import com.inet.report.ReportContext;
import com.inet.report.ReportException;
import com.inet.report.ReportKeyFactory;
import com.inet.report.ReportProperties;
import com.inet.report.RichTextLayoutEngine;
import com.inet.report.Section;
import com.inet.report.SignatureAppearance;
import com.inet.report.SignatureForm;
import com.inet.report.Subreport;
import com.inet.report.Text;
import com.inet.report.TextLayoutWriter;
import com.inet.report.TextProperties;
import com.inet.report.certificate.CertificateInfoFactory;
import com.inet.report.config.ConfigValue;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.encode.Decoder2;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.encode.ErrDecoder;
import com.inet.report.encode.GifJpegDecoder;
import com.inet.report.encode.ImageSource;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.permissions.AccessDeniedException;
import com.inet.report.renderer.BorderStyles;
import com.inet.report.renderer.ElementStyles;
import com.inet.report.renderer.ElementVisibility;
import com.inet.report.renderer.FontStyles;
import com.inet.report.renderer.base.ElementRenderer;
import com.inet.report.renderer.base.FieldRenderer;
import com.inet.report.renderer.base.ImageElementWrapper;
import com.inet.report.renderer.base.LineRenderer;
import com.inet.report.renderer.base.RenderBuffer;
import com.inet.report.renderer.base.RenderContext;
import com.inet.report.renderer.base.SectionRenderer;
import com.inet.report.renderer.base.SortingRenderer;
import com.inet.report.renderer.crosstab.CrossTabBlockFactory;
import com.inet.report.renderer.crosstab.CrossTabBlockRenderer;
import com.inet.report.renderer.crosstab.CrossTabModel;
import com.inet.report.renderer.crosstab.CrossTabPaginator;
import com.inet.report.renderer.crosstab.CrossTabSimpleRenderer;
import com.inet.report.renderer.doc.BooleanFormat;
import com.inet.report.renderer.doc.BorderStyle;
import com.inet.report.renderer.doc.CellLayout;
import com.inet.report.renderer.doc.DocumentRenderer;
import com.inet.report.renderer.doc.FontMetricsSource;
import com.inet.report.renderer.doc.NumberFormatSpec;
import com.inet.report.renderer.doc.RecordingGraphics;
import com.inet.report.renderer.doc.TableRenderer;
import com.inet.report.renderer.thread.RenderSessionHolder;
import com.inet.report.layout.LayoutChunk;
import com.inet.report.layout.ReportFont;
import com.inet.report.layout.TextAttributes;
import com.inet.report.layout.TextElement;
import com.inet.report.util.MemoryStream;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.sql.Time;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The renderer for the document formats. It collects the output as a list of commands and passes it to the layout handler.
 */
public class DocRenderer extends ReportContext implements CrossTabBlockFactory, FallbackFontTextSplitter.Sink {

    /**
     * Output format that creates the writer and the layout handler; copies read it from the root
     * context, so every context in one render shares it.
     */
    private final WriterFormat renderContext;

    //additional fields when original
    private transient DocumentRenderer docWriter;
    /**
     * Writer capability queries that select the layout paths below, for example whether band
     * groups, filler bands or split multi-section lines are emitted; copies share the root's
     * instance.
     */
    private transient FontMetricsSource capabilities;
    /**
     * Layout handler that consumes finished command lists through execute(); it is also asked
     * whether it accepts table sections, has a value target or has an HTML target.
     */
    private transient OperationSink documentRenderer;

    /**
     * The command list being built. endDocument sets it to null after executing it, so a second
     * endDocument does nothing. Copies hold the same reference, but the root swaps in a fresh list
     * after each executed page, so copies re-read it in startPage.
     */
    private transient @Nullable OperationList elementList;
    /**
     * Rich text engine that measures text and field elements and appends their content commands to
     * the current list.
     */
    private transient RichTextLayoutEngine fieldRenderer;

    // transient members for layout
    private transient BandElement savedBox; // The current band element.
    private transient BandElement prevBox; // Filler band inserted between the previous band and the current section.
    private transient int savedMaxY; // The lowest y position of a section band.
    private transient StartBand pendingGroup; // The currently open band group.
    private transient ColumnLayout gridElement; // The current multi-column section.
    private transient boolean gridPending; // Set while a multi column section is open.
    private transient SubReportLayout subreportBlock; // The current sub report.
    /**
     * Draw command opened by createRecordingGraphics with placeholder bounds; addJavaBean fills in
     * the real bounds and clears it, so those two calls must come in that order.
     */
    private transient RotatedDrawCommand graphicsBlock;
    /**
     * Encoded image bytes shared by all contexts of one render; every ImageDrawCommand receives it
     * together with an image key.
     */
    private transient HashMap<String, byte[]> imageCache;
    /**
     * Cell distribution passed to each new StartBand and to the document metadata; it may stay
     * null when no valid setting was found.
     */
    private transient CellLayout cellDistribution;
    private transient boolean boxOpen; // Is there a current section band
    private transient boolean pendingSectionEnd; // Delayed removal of a band, set in "startBand" and reset in "finishSection"
    // and "beginSection".
    private transient BandElement lastBox; // Delayed removal of band.
    private transient String baseUrl; // The base URL for hyperlinks
    /**
     * Set by addElement from the current element's rotation; while true, addLayout moves each text
     * layout right by its own width.
     */
    private transient boolean rotatedText;
    /**
     * Splits text layouts and reports each piece back through addTextElement, which is the Sink
     * callback this class implements.
     */
    private transient FallbackFontTextSplitter textLayout;

    /**
     * Border style used to blank out suppressed or zero-height cells and for hyperlink-only text
     * boxes.
     */
    private final static BorderStyle noBorderStyle = new BorderStyle( -1 );
    /**
     * Configured cell distribution, consulted only when the user properties exist but have no
     * "celldistribution" entry.
     */
    private final static ConfigValue<String> cellDistributionSetting = new ConfigValue<String>(
            ConfigKey.XLS_CELLDISTRIBUTION );

    /**
     * The main constructor.
     * 
     * @param format the output format
     */
    public DocRenderer( String format ) {
        // Wraps the format name in a WriterFormat; the writer itself is not created until
        // initialize().
        this( new WriterFormat( format ) );
    }

    /**
     * Takes a prepared WriterFormat; only the field is set here, and writer, capabilities and
     * lists are still null until initialize() runs.
     */
    DocRenderer( @Nonnull WriterFormat renderContext ) {
        this.renderContext = renderContext;
    }

    /**
     * Copy constructor used by copy(); the format is taken from the root context and every other
     * shared object is fetched later in initialize().
     */
    private DocRenderer( @Nonnull DocRenderer original ) {
        super( original );
        this.renderContext = ( (DocRenderer)getOriginal() ).renderContext;
    }

    @Override
    @Nonnull
    protected ReportContext copy() {
        // Gives the base class a child context of the same renderer type, which then shares the
        // root's writer and command list.
        return new DocRenderer( this );
    }

    @Override
    public synchronized void run() {
        // Only the root context cleans the writer after the base run, because copies hold the same
        // writer and must not release it while the root still uses it.
        super.run();
        if( isOriginal() && docWriter != null ) {
            docWriter.clean();
        }
    }

    @Override
    protected void initialize() throws ReportException {
        // The root builds every shared object once. The writer is bound to the engine output
        // before its capabilities are read, and the text splitter and the layout handler are built
        // from them.
        if( isOriginal() ) {
            docWriter = renderContext.createWriter();
            docWriter.setOutput( getOutput() );
            capabilities = docWriter.getCapabilities();
            // The splitter is told up front whether the writer can rotate text and draw borders,
            // so it can choose how to cut text elements.
            textLayout = new FallbackFontTextSplitter( capabilities.supportsRotation(),
                    capabilities.supportsBorders() );
            documentRenderer = renderContext.createLayoutHandler( docWriter );
            fieldRenderer = RichTextLayoutEngine.create(
                    this,
                    new TextLayoutWriter( capabilities.supportsCertificates(), false ) );
            imageCache = new HashMap<String, byte[]>();
            elementList = new OperationList();
            // The user property "celldistribution" wins over the configured value. When
            // getUserProperties() returns null, neither source is read and the distribution stays
            // unset.
            Properties userProperties = getEngine().getUserProperties();
            if( userProperties != null ) {
                try {
                    if( userProperties.getProperty( "celldistribution" ) != null ) {
                        // CellLayout.valueOf rejects names that are not enum constants; the
                        // exception is swallowed below, so an unknown name just leaves the
                        // distribution as it was.
                        setCellDistribution( CellLayout.valueOf( userProperties.getProperty( "celldistribution" ) ) );
                    } else {
                        setCellDistribution( CellLayout.valueOf( cellDistributionSetting.get() ) );
                    }
                } catch( Exception e ) {
                    // an invalid cell distribution is ignored
                }
            }
        } else { // Copy properties from the parent.
            // A copy takes every shared object from the root context, so its commands land in the
            // same list and go to the same writer.
            DocRenderer original = (DocRenderer)getOriginal();
            docWriter = original.docWriter;
            documentRenderer = original.documentRenderer;
            fieldRenderer = original.fieldRenderer;
            imageCache = original.imageCache;
            elementList = original.elementList;
            setCellDistribution( original.getCellDistribution() );
            capabilities = original.capabilities;
            textLayout = original.textLayout;
        }
        // Runs for both root and copies, so each context adjusts its own groups according to the
        // writer's indentation mode.
        switch( capabilities.getIndentationMode() ) {
        case Pixel:
            IndentationAdjuster.adjust( this );
            break;
        case ResetGroupIntendation:
            // The indentation of all groups is reset to zero.
            Group[] groups = getGroups();
            // Group indentation is cleared group by group; a null group array means there is
            // nothing to reset.
            if( groups != null ) {
                for( int i = 0; i < groups.length; i++ ) {
                    groups[i].setIndentation( 0 );
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    protected void startDocument() throws ReportException {
        // Only the root writes document-level data, so nested contexts never emit a second
        // metadata block or page layout.
        if( isOriginal() ) {
            docWriter.setUserProperties( getEngine().getUserProperties() );
            // Write out any meta-data.
            docWriter.setMetaData( new DocumentMetaData( this, cellDistribution, renderContext.getFormat() ) );
            ReportProperties reportProperties = getReportProperties();
            // The landscape flag passed to the writer is true only when getPaperOrient() returns
            // 2; the margins are passed in the order top, left, bottom, right.
            docWriter.setPageLayout(
                    reportProperties.getPaperWidth(),
                    reportProperties.getPaperHeight(),
                    reportProperties.getPaperOrient() == 2,
                    reportProperties.getMarginTop(),
                    reportProperties.getMarginLeft(),
                    reportProperties.getMarginBottom(),
                    reportProperties.getMarginRight() );
            docWriter.startDocument();
        }
    }

    @Override
    protected boolean hasClipping() {
        // Clipping support is reported straight from the writer capabilities.
        return capabilities.supportsClipping();
    }

    @Override
    protected void startPage() throws ReportException {
        if( isOriginal() ) {
            // The root marks each page start in the list. A copy only refreshes its list
            // reference, because the root may have replaced the list after executing the previous
            // page.
            elementList.add( StartPageOperation.INSTANCE );
        } else { // Copy properties from the parent.
            elementList = ( (DocRenderer)getOriginal() ).elementList;
        }
    }

    @Override
    protected void endPage( boolean justPage ) throws ReportException {
        if( isOriginal() ) {
            // The open band group is closed before the page-end marker so that its EndBandCommand
            // stays inside the page it belongs to.
            closeGroup();
            elementList.add( EndPageCommand.INSTANCE );
            // A continued page keeps accumulating into the same list. Only a final page end
            // executes the list and starts a fresh one, which copies pick up in their next
            // startPage.
            if( !isContinued() ) {
                documentRenderer.execute( elementList );
                elementList = new OperationList();
            }
        } else {
            // A copy does not write a page end itself; it asks the base class to record one at the
            // current y position.
            endPageAt( PAGE_END_MARKER, getCurrentY() );
        }
        // savedMaxY tracks the lowest band bottom on the current page, so it starts again from 0
        // after every page end, in root and copies alike.
        savedMaxY = 0; // Reset the lowest band position on a page end.
    }

    @Override
    protected void endDocument() throws ReportException {
        // A null list means the document was already finished, which makes repeated calls
        // harmless.
        if( elementList != null ) {
            if( isOriginal() ) {
                // Content after the last EndPageCommand is discarded first, so a partial page is
                // never executed.
                removeAfterMarker();
                elementList.add( EndDocumentCommand.INSTANCE );
                // Deferred elements are spliced in at their markers before the final execute, so
                // the writer sees them in place.
                flushElements();
                try {
                    documentRenderer.execute( elementList );
                } finally {
                    // The list is dropped in finally, so even a failing execute leaves the
                    // renderer marked as finished.
                    elementList = null;
                }
            } else {
                flushElements();
            }
        }
    }

    /**
     * Trims the list back to its last EndPageCommand. For example [StartPage, A, EndPage,
     * StartPage, B] has its last marker at index 2, so indices 4 and 3 are removed. Without any
     * page end the whole list is cleared.
     */
    private void removeAfterMarker() {
        int lastMarker = elementList.lastIndexOf( EndPageCommand.INSTANCE );
        if( lastMarker < 0 ) {
            elementList.clear();
        } else { // Remove everything after the last page end, starting from the end of the list.
            int i = elementList.size() - 1;
            if( lastMarker >= 0 ) {
                while( i > lastMarker ) {
                    elementList.remove( i-- );
                }
            }
        }
    }

    /**
     * Replaces each MarkerOperation left by addMarker with the commands that its deferred element
     * writes now. The live list is parked in incrementalList and elementList is swapped for a
     * scratch list, so element.write appends into the scratch list. That content is then spliced
     * in at the marker's index.
     */
    private void flushElements() throws ReportException {
        ObjectList pendingElements = getPendingElements();
        if( pendingElements == null ) {
            return;
        }
        // Layout is suspended while deferred elements write, and resumed after the live list is
        // restored below.
        setSuspended( true );
        // Offset handed to every deferred element; for example pageTop 5000 and sectionOffset 1200
        // give 3800.
        int pageOffset = pageTop - sectionOffset;
        OperationList incrementalList = elementList;
        elementList = new OperationList();
        // The count is taken once, so pending elements added during this loop are not processed.
        int elementCount = pendingElements.size();
        try {
            next: for( int i = 0; i < elementCount; i++ ) {
                // Add the element at the found position.
                ElementException element = (ElementException)getPendingElements().elementAt( i );
                if( element.getElement() == null ) {
                    continue;
                }
                // The marker is found through the element's key; when it is no longer in the list,
                // for example because a restoreState truncated it away, the element is skipped.
                int insertPoint = incrementalList.indexOf( element.getKey() );
                if( insertPoint >= 0 ) {
                    element.write( pageOffset );
                    // The marker is removed and the scratch commands are inserted at its index, so
                    // they take its place; the scratch list is then cleared for the next element.
                    incrementalList.remove( insertPoint );
                    incrementalList.addAll( insertPoint, elementList );
                    elementList.clear();
                    if( capabilities.supportsImages() ) {
                        // Now reset the nearest preceding StartBand.
                        for( int j = insertPoint;; j-- ) {
                            if( j < 0 ) {
                                continue next;
                            }
                            WriterKindProvider op = incrementalList.get( j );
                            if( op instanceof StartBand ) {
                                ( (StartBand)op ).reset();
                                continue next;
                            }
                        }
                    }
                }
            }
        } catch( ArrayIndexOutOfBoundsException aioobe ) {
            // ignored
        }
        // The live list is restored and layout resumed. An ArrayIndexOutOfBoundsException during
        // the loop only stops processing of the remaining pending elements before this point.
        elementList = incrementalList;
        setSuspended( false );
    }

    @Override
    protected Object addMarker( Element element, ElementException exception ) throws ReportException {
        // Appends an empty placeholder at the current list position and links it to the exception,
        // so flushElements can later find it through the exception's key and splice the real
        // output in at this spot.
        MarkerOperation operation = new MarkerOperation();
        elementList.add( operation );
        exception.attachOperation( operation );
        return null;
    }

    @Override
    protected RenderBuffer createSavedState() {
        // The base class saves and restores through this type, so restoreState and saveState can
        // cast without checks.
        return new SavedState();
    }

    @Override
    protected boolean isBuffered() {
        // Always buffered, so the base class uses saveState and restoreState to roll back
        // speculative layout.
        return true;
    }

    @Override
    protected void restoreState( RenderBuffer state ) {
        // Rollback cuts the list back to the saved length and restores the current band and the
        // lowest band bottom. Other state such as pendingGroup or gridElement is not part of the
        // snapshot.
        SavedState s = (SavedState)state;
        s.truncateTo( elementList );
        savedMaxY = s.savedMaxY;
        savedBox = s.savedBox;
    }

    @Override
    protected void saveState( RenderBuffer state ) {
        SavedState s = (SavedState)state;
        s.markIndex( elementList );
        s.savedMaxY = savedMaxY;
        s.savedBox = savedBox;
    }

    @Override
    protected void finishSection( SectionRenderer ignore, boolean moveY ) throws ReportException {
        super.finishSection( ignore, moveY );
        // Delayed removal of band.
        if( pendingSectionEnd ) {
            // When startBand inserted a filler band, removal starts there, so the filler goes as
            // well.
            removeFrom( prevBox != null ? prevBox : savedBox );
            prevBox = null;
            savedBox = lastBox;
            pendingSectionEnd = false;
        }
    }

    @Override
    protected void beginSection( Section section ) {
        // A new section cancels any removal still pending from the previous band.
        super.beginSection( section );
        pendingSectionEnd = false;
    }

    /**
     * Removes the given command and all commands after it.
     * @param parent the parent command
     */
    private void removeFrom( WriterKindProvider parent ) {
        int id = elementList.indexOf( parent );
        if( id >= 0 ) {
            int i = elementList.size() - 1;
            while( i >= id ) {
                elementList.remove( i-- );
            }
        }
    }

    /**
     * Add a start group command if required.
     * 
     * @param force whether a group is also opened while a multi column section is open
     */
    private void openGroup( boolean force ) {
        // Band groups exist only in the root context and only when the writer supports images.
        if( isOriginal() && capabilities.supportsImages() ) {
            // A new group is opened when forced or when no multi-column block is open, and when
            // there is no group yet or the current y is at or below the lowest band while the open
            // group already has content after its StartBand.
            if( ( force || gridElement == null ) &&
                    ( pendingGroup == null ||
                            getCurrentY() >= savedMaxY && !elementList.isLast( pendingGroup ) ) ) {
                // In case there's a gap below the last band, insert a filler band.
                if( getCurrentY() > savedMaxY ) {
                    // The filler goes after the current band. For example, savedMaxY 2000 and
                    // current y 2400 produce a 400-high filler band below that band, and it
                    // becomes the current band.
                    int insertPoint = elementList.lastIndexOf( savedBox );
                    insertPoint = insertFillerBox( savedBox, getCurrentY(), insertPoint );
                    savedBox = (BandElement)elementList.get( insertPoint );
                }
                closeGroup();
                // The new group starts at the current y and receives the current cell
                // distribution.
                pendingGroup = new StartBand( getCurrentY(), elementList, getCellDistribution() );
                elementList.add( pendingGroup );
            }
        }
    }

    /**
     * Completes the pending group and moves the current y position to its end if required.
     */
    private void closeGroup() {
        // Closing appends the end marker and pushes the layout y down to the group's end. For
        // example, a group at y 1000 with span count 300 ends at 1300, so a current y of 1200
        // advances to 1300.
        if( pendingGroup != null ) {
            elementList.add( EndBandCommand.INSTANCE );
            int targetY = pendingGroup.getY() + pendingGroup.getSpanCount();
            if( getCurrentY() < targetY ) {
                advanceTo( targetY );
            }
            pendingGroup = null;
        }
    }

    /**
     * Adds the parts of multi section lines and boxes that cross the given band.
     */
    private void addSectionBorders( BandElement parent, List<WriterKindProvider> dest, @Nullable Section endSection ) {
        // When the capabilities report supportsHyperlinks, multi-section lines and boxes are not
        // split across bands, so nothing is added.
        if( capabilities.supportsHyperlinks() ) {
            return;
        }
        // The insertion position.
        int pos = -1;
        int leftOffset = getReportProperties().getHorizontal();
        LayoutList layouts = getLayouts();
        int size = layouts.size();
        // Only multi-section elements are considered whose end section is not endSection and whose
        // renderer is not yet spanned.
        for( int i = 0; i < size; i++ ) {
            LineRenderer layout = layouts.get( i );
            AbstractLineElement element = layout.getElement();
            if( element.getEndSection() != endSection && //
                    element.isMultiSectionElement() && !layout.isSpanned() ) {
                // With an end section of type 1, only elements whose parent section has type 1 or
                // 0 are kept.
                if( endSection != null && endSection.getType() == 1 ) {
                    int elementSectionType = ( (Section)element.getParent() ).getType();
                    if( elementSectionType != 1 && elementSectionType != 0 ) {
                        continue;
                    }
                }
                int elementX = element.getX();
                int elementY = layout.getStartY();
                // The width is the distance between the element's two x coordinates.
                int width = element.getX2() - elementX;
                // A negative start or end y means the renderer never resolved the vertical
                // position.
                if( elementY < 0 || layout.getEndY() < 0 ) {
                    continue; // The position of the line couldn't be calculated, so skip outputting it.
                }
                int band_x = parent.getX();
                int section_x = ( (Section)element.getParent() ).getX();
                // element is shifted to match the new band x
                elementX += section_x - band_x;
                // Pieces left of the band or beyond its width plus the report's horizontal offset
                // are skipped.
                if( elementX < 0 || elementX > parent.getWidth() + leftOffset ) {
                    continue; // not visible on the band
                }
                boolean withPrevTop;
                int height;
                // An element starting inside the band runs from its start to the band bottom and
                // keeps its top border. For example band y 1000 with height 500 and element start
                // 1200 give y 200 and height 300. An element starting above covers the whole band
                // without a top border.
                if( elementY >= parent.getY() ) {
                    height = parent.getY() + parent.getHeight() - elementY;
                    elementY -= parent.getY();
                    withPrevTop = true;
                } else {
                    elementY = 0;
                    height = parent.getHeight();
                    withPrevTop = false;
                }
                // Type 37 elements become a LineElement appended to dest, but only when their
                // colour is not fully transparent.
                if( element.getType() == 37 ) {
                    BorderStyle style = toBorderStyle( element );
                    if( ColorUtils.getAlpha( style.getForeColor() ) != 0 ) {
                        dest.add( new LineElement( elementX, elementY, width, height, style ) );
                    }
                } else if( element.getType() == 38 ) {
                    BorderStyle style = buildBorderStyle( element, withPrevTop, false );
                    String hyperlink = ElementVisibility.getHyperlink( element );
                    String toolTip = ElementVisibility.getToolTip( element );
                    BoxElement box = new BoxElement( elementX, elementY, width, height, style, hyperlink, toolTip, true );
                    layout.setBox( box );
                    // Insert into the operation list after the band element.
                    if( pos < 0 ) {
                        pos = dest.lastIndexOf( parent );
                    }
                    pos++;
                    dest.add( pos, box );
                }
            }
        }
    }

    @Override
    protected void startSection( SectionRenderer section ) throws ReportException {
        // A new section starts with no open band; startBand sets boxOpen again.
        boxOpen = false;
        super.startSection( section );
    }

    @Override
    protected void startBand( SectionRenderer section, int bandHeight ) {
        // prevBox only holds a filler inserted for this band, so it is cleared before deciding
        // whether one is needed.
        super.startBand( section, bandHeight );
        prevBox = null;
        // Fill a gap between the previous band and this section with a filler band.
        if( !capabilities.supportsHyperlinks() && savedBox != null ) {
            // A filler band fills the vertical gap when the section starts below the current band
            // and both share the same x. For example a band at y 0 with height 1000 and a section
            // at y 1400 give a filler at y 1000 with height 400.
            int bottom = savedBox.getY() + savedBox.getHeight();
            Section sect = section.getSection();
            int sectionY = sect.getY();
            if( bottom < sectionY && savedBox.getX() == sect.getX() ) {
                prevBox = new BandElement();
                prevBox.setBounds( savedBox.getX(), bottom, -1, false );
                prevBox.setSize( savedBox.getWidth(), sectionY - bottom );
                elementList.add( prevBox );
                addSectionBorders( prevBox, elementList, null );
                elementList.add( EndSectionCommand.INSTANCE );
            }
        }
        // The band group is opened before the band command, so the band falls inside it.
        openGroup( false );
        // finishSection restores savedBox from lastBox when the new band is removed.
        lastBox = savedBox; // Track the current savedBox so it can be restored if the new band is removed.
        pendingSectionEnd = true;
        // The band size is not known yet; endBand sets it once the band has been laid out.
        savedBox = new BandElement();
        Section sect = section.getSection();
        savedBox.setBounds( sect.getX(), sect.getY(), section.getBackColor(), section.isUnderlayFollow() );
        elementList.add( savedBox );
        boxOpen = true;
    }

    @Override
    protected void endBand( SectionRenderer section, int bandHeight, int sectionHeight ) throws ReportException {
        // Only now are the band's size arguments known; the borders of multi-section elements
        // crossing this band are then added, except those that end in this very section.
        savedBox.setSize( bandHeight, sectionHeight );
        addSectionBorders( savedBox, elementList, section.getSection() );
    }

    @Override
    protected void startMultiColumn( int columnIndex, int x, int width ) {
        // The left x decides whether an existing column block can be reused.
        int gridStart = getLeftX();
        // Always try to open a group before wrapping the multi column section.
        openGroup( true );
        // Column blocks are emitted only for handlers that accept table sections; otherwise
        // gridPending stays false and endMultiColumn does nothing.
        if( documentRenderer.acceptsSection( TableRenderer.class ) ) {
            if( gridElement == null || gridElement.getOffset() != gridStart ) {
                // A new block is created only when there is none or the left x changed; repeated
                // column starts at the same x append the same ColumnLayout instance again.
                gridElement = new ColumnLayout( gridStart, columnIndex, x, width, getReportProperties().isAcrossThenDown() );
            }
            elementList.add( gridElement );
            gridPending = true;
        }
    }

    @Override
    protected void endMultiColumn() {
        // Nothing to close unless startMultiColumn actually emitted a block.
        if( !gridPending ) {
            return;
        }
        // A block with no content after it is removed instead of being closed.
        if( elementList.isLast( gridElement ) ) {
            elementList.remove( elementList.size() - 1 );
        } else {
            // When the capabilities do not report supportsHyperlinks and line layouts exist, gaps
            // below shorter columns are filled before the block is closed.
            if( !capabilities.supportsHyperlinks() && getLayouts().size() > 0 ) {
                fillGapsAfterGrid();
            }
            elementList.add( EndMultiColumnCommand.INSTANCE );
            // A new group is forced after the block, so content that follows starts in a fresh
            // band group.
            openGroup( true );
        }
        gridPending = false;
    }

    /**
     * Inserts the band segments at the end of a multi column section.
     */
    private void fillGapsAfterGrid() {
        if( getReportProperties().isAcrossThenDown() ) {
            // Across-then-down: copies of the current band are added to the right, one column
            // width apart, until the last column offset is reached. For example band x 0, column
            // width 3000 and last offset 6000 add bands at 3000 and 6000.
            while( savedBox.getX() < gridElement.getLastOffset() ) {
                BandElement nextBox = new BandElement();
                nextBox.setBounds( savedBox.getX() + gridElement.getWidth(), savedBox.getY(), -1, false );
                nextBox.setSize( savedBox.getWidth(), savedBox.getHeight() );
                savedBox = nextBox;
                elementList.add( nextBox );
                addSectionBorders( nextBox, elementList, null );
                elementList.add( EndSectionCommand.INSTANCE );
            }
        } else {
            BandElement lastBand = null;
            // Down-then-across: the commands after the block are scanned; whenever a band lies
            // further right than the previous one, the previous column is filled down to
            // savedMaxY.
            int i = elementList.lastIndexOf( gridElement );
            for( ;; ) {
                if( ++i == elementList.size() ) {
                    // At the end of the list the last band is filled down to savedMaxY, searching
                    // from the last index; when a filler was inserted it becomes the current band.
                    int filler = insertFillerBox( savedBox, savedMaxY, --i );
                    if( filler != i ) {
                        savedBox = (BandElement)elementList.get( filler );
                    }
                    break;
                }
                // The exact class is compared, so subclasses of BandElement are not treated as
                // bands here.
                if( elementList.get( i ).getClass() == BandElement.class ) {
                    BandElement curBand = (BandElement)elementList.get( i );
                    if( lastBand != null && curBand.getX() > lastBand.getX() ) {
                        i = insertFillerBox( lastBand, savedMaxY, i );
                    }
                    lastBand = curBand;
                }
            }
        }
    }

    /**
     * Implementation of section gap filling above.
     * 
     * @return the id of the inserted band, or the passed id if no commands were inserted.
     */
    private int insertFillerBox( BandElement oldBox, int y, int id ) {
        // Builds a filler band from oldBox's bottom down to y. For example oldBox at 1000 with
        // height 500 and y 1800 give a filler at 1500 with height 300. It goes right after the
        // first EndSectionCommand at or after id, followed by its own EndSectionCommand. When no
        // such command exists, nothing is inserted and id is returned.
        int bottom = oldBox.getY() + oldBox.getHeight();
        // Insert a filler box that simulates a band.
        if( bottom < y ) {
            BandElement fillerBox = new BandElement();
            fillerBox.setBounds( oldBox.getX(), bottom, -1, false );
            fillerBox.setSize( oldBox.getWidth(), y - bottom );
            // Search for the next end section command.
            int offset = elementList.subList( id, elementList.size() ).indexOf( EndSectionCommand.INSTANCE );
            if( offset < 0 ) {
                return id;
            }
            int pos = offset + id;
            elementList.add( ++pos, fillerBox );
            elementList.add( ++pos, EndSectionCommand.INSTANCE );
            // A one-element view holding just the filler is passed, so border boxes land right
            // after the filler and lines are appended within that view, which keeps both ahead of
            // the new EndSectionCommand.
            addSectionBorders( fillerBox, elementList.subList( pos - 1, pos ), null );
            return pos - 1;
        }
        return id;
    }

    @Override
    protected void endSectionBand( SectionRenderer section, int height ) {
        // Closes the band and raises the lowest band bottom when this band reaches further down;
        // savedMaxY never decreases within a page.
        elementList.add( EndSectionCommand.INSTANCE );
        savedMaxY = Math.max( savedMaxY, savedBox.getY() + height );
    }

    @Override
    protected void addLayout( LayoutChunk layout, int layoutX, int layoutY, int height ) {
        // Text layouts go through the splitter, which calls addTextElement back for each piece;
        // other layouts become a single positioned command.
        if( rotatedText && layout instanceof TextElement ) {
            // Rotated text is offset by its width.
            layoutX += layout.getWidth();
        }
        if( layout instanceof TextElement ) {
            textLayout.layout( (TextElement)layout, layoutX, layoutY, height, this );
        } else {
            elementList.add( new PositionedElementCommand( layout, layoutX, layoutY, height ) );
        }
    }

    @Override
    public void addTextElement( TextElement element, int x, int y, int clipWidth ) {
        // Called back by the text splitter, possibly several times for one text layout.
        elementList.add( new PositionedElementCommand( element, x, y, clipWidth ) );
    }

    @Override
    protected void addElementBox( int leftOffset, int y1, int rightOffset, int y2, AbstractLineElement element, boolean containingBox )
            throws ReportException {
        // Coordinates become relative to the current band. For example leftOffset 1000, band x 300
        // and left x 100 give x 1000 - 200 = 800. Without a band, no offset is applied.
        int offset = savedBox == null ? 0 : savedBox.getY();
        int xPos = leftOffset - ( savedBox == null ? 0 : savedBox.getX() - getLeftX() );
        int width = rightOffset - leftOffset;
        boolean multiSection = element.isMultiSectionElement();
        int insertPosition;
        // Multi-section and extend-to-bottom boxes are placed after the last band plus its span,
        // ahead of later content. Without any band, nothing is added.
        if( multiSection || element.isExtendToBottomOfSectionWhenPrinting() ) {
            int lastBand = elementList.lastIndexOfType( BandElement.class );
            if( lastBand < 0 ) {
                return;
            }
            insertPosition = lastBand + ( (BandElement)elementList.get( lastBand ) ).getSpan();
        } else {
            insertPosition = elementList.size();
        }
        int boxY;
        int boxHeight;
        BorderStyle boxStyle;
        // With the capabilities reporting supportsHyperlinks, or for a single-section box, the box
        // keeps its own top and height. Otherwise it starts at the band top, reaches down to y2,
        // and has a top border only when y1 equals the band top.
        if( capabilities.supportsHyperlinks() || !multiSection ) {
            boxY = y1 - offset;
            boxHeight = y2 - y1;
            boxStyle = toBorderStyle( element );
        } else {
            // A multi section box starts at the top of the current band.
            boxHeight = y2 - offset;
            boxY = 0;
            boxStyle = buildBorderStyle( element, y1 == offset, true );
        }
        String hyperlink = ElementVisibility.getHyperlink( element );
        String toolTip = ElementVisibility.getToolTip( element );
        BoxElement box = new BoxElement( xPos, boxY, width, boxHeight, boxStyle, hyperlink, toolTip, multiSection );
        // Inserted at the computed position.
        elementList.add( insertPosition, box );
    }

    /**
     * Adds a new band below the current band if the given position is below it.
     * 
     * @param y_max the lower position for this operation
     * @param l the line to be added.
     */
    private void extendBoxTo( int y_max, AbstractLineElement l ) {
        int y = y_max - ( savedBox == null ? 0 : savedBox.getY() );
        if( !boxOpen || y > savedBox.getHeight() ) {
            BandElement wrapBox = new BandElement();
            int wrapBoxWidth;
            if( savedBox != null ) {
                wrapBox.setBounds( savedBox.getX(), savedBox.getY() + savedBox.getHeight(), -1, false );
                wrapBoxWidth = savedBox.getWidth();
            } else {
                wrapBox.setBounds( 0, 0, -1, false );
                wrapBoxWidth = ( (Section)l.getParent() ).getWidth();
            }
            int wrapBoxHeight = y_max - wrapBox.getY();
            // A zero or negative height adds nothing and leaves boxOpen unchanged.
            if( wrapBoxHeight > 0 ) {
                openGroup( false );
                wrapBox.setSize( wrapBoxWidth, wrapBoxHeight );
                savedBox = wrapBox;
                elementList.add( wrapBox );
                addSectionBorders( wrapBox, elementList, null );
                elementList.add( EndSectionCommand.INSTANCE );
                boxOpen = true;
            }
        }
    }

    @Override
    protected void layoutLineElement( LineRenderer lineRenderer, int leftOffset, int y1, int rightOffset, int y2, AbstractLineElement l ) throws ReportException {
        if( !capabilities.supportsHyperlinks() ) {
            if( lineRenderer.isSpanned() || lineRenderer.getEndY() < 0 ) {
                // Split the line over the bands of the output list that it crosses.
                int id = isOriginal() ? 0 : elementList.indexOf( ( (DocRenderer)getOriginal() ).subreportBlock );
                // Bands left of the current band are not used for pieces.
                int prevSectionX = savedBox != null ? savedBox.getX() : 0;
                outer: while( true ) {
                    // The scan ran off the end of the list, so the renderer is told to break at y2
                    // and continue later.
                    if( id >= elementList.size() ) {
                        lineRenderer.setBreakY( y2 );
                        break;
                    }
                    if( elementList.get( id ).getClass() == BandElement.class ) {
                        int i = id + 1;
                        while( true ) {
                            // No EndSectionCommand follows this band, so the band is still open
                            // and the base layout handles the line.
                            if( i >= elementList.size() ) {
                                super.layoutLineElement( lineRenderer, leftOffset, y1, rightOffset, y2, l );
                                return;
                            }
                            WriterKindProvider op = elementList.get( i );
                            if( op == EndSectionCommand.INSTANCE ) {
                                BandElement oldBox = (BandElement)elementList.get( id++ );
                                int oldY = oldBox.getY();
                                int oldHeight = oldBox.getHeight();
                                int bottom = oldY + oldHeight;
                                int oldX = oldBox.getX();
                                // A piece is placed only in a band whose bottom is below y1 and
                                // whose x is not left of the current band. A band starting at or
                                // below y2, or lying further right, ends the search.
                                if( y1 < bottom && prevSectionX <= oldX ) {
                                    if( oldY >= y2 || prevSectionX < oldX ) {
                                        return;
                                    }
                                    // The StartBand two positions before the band is reset,
                                    // because its band content is about to change.
                                    if( elementList.get( id - 2 ).getClass() == StartBand.class ) {
                                        ( (StartBand)elementList.get( id - 2 ) ).reset();
                                    }
                                    int top = Math.max( 0, y1 - oldY );
                                    int height = Math.min( oldHeight - top, y2 - oldBox.getY() );
                                    if( l.getType() == 37 ) {
                                        BorderStyle style = toBorderStyle( l );
                                        // A line piece goes before the band's EndSectionCommand.
                                        elementList.add( i++, new LineElement( leftOffset, top, rightOffset - leftOffset, height, style ) );
                                    } else {
                                        // Only the piece that contains the line's end gets a
                                        // bottom border, and only a piece starting inside the band
                                        // gets a top border.
                                        boolean withLastBottom = y2 <= bottom;
                                        BorderStyle style = buildBorderStyle( l, y1 >= oldY, withLastBottom );
                                        String hyperlink = ElementVisibility.getHyperlink( l );
                                        String toolTip = ElementVisibility.getToolTip( l );
                                        BoxElement box = new BoxElement( leftOffset, top, rightOffset - leftOffset, height, style, hyperlink, toolTip, true );
                                        // The box piece goes right after the band command; once it
                                        // includes the bottom edge there is nothing left to split.
                                        elementList.add( id, box );
                                        if( withLastBottom ) {
                                            return;
                                        }
                                        i++;
                                    }
                                    id = i + 1;
                                }
                                continue outer;
                            }
                            // Skip the content of a sub report.
                            if( op.getClass() == SubReportLayout.class ) {
                                // Subreport content is skipped up to its PageEndOperation; when
                                // none exists yet, the line is not split now.
                                int offset = elementList.subList( i, elementList.size() ).indexOf( PageEndOperation.INSTANCE );
                                if( offset < 0 ) {
                                    return;
                                }
                                i += offset;
                            }
                            i++;
                        }
                    }
                    id++;
                }
            }
            // Makes sure a band reaches y2 before deciding whether the line can end here.
            extendBoxTo( y2, l );
            // When the line ends exactly at the bottom of a band that is still open, a box element
            // passes its bottom border to the box piece saved by addSectionBorders, and the base
            // layout is skipped.
            if( savedBox != null && y2 == savedBox.getY() + savedBox.getHeight() ) {
                if( elementList.containsBefore( EndSectionCommand.class, BandElement.class ) ) {
                    if( l.getType() == 38 ) {
                        BoxElement box = lineRenderer.getBox();
                        if( box != null ) {
                            lineRenderer.setBox( null );
                            // Share the bottom border with the box.
                            BorderStyle style = buildBorderStyle( l, true, true );
                            box.getLeftStyle().setBottomStyle( style.getBottomStyle() );
                        }
                    }
                    return;
                }
            }
        }
        super.layoutLineElement( lineRenderer, leftOffset, y1, rightOffset, y2, l );
    }

    @Override
    protected int addChart( Chart2 chart ) {
        BorderStyle style = toBorderStyle( chart );
        String hyperlink = ElementVisibility.getHyperlink( chart );
        String toolTip = ElementVisibility.getToolTip( chart );
        try {
            RecordingGraphics g = new RecordingGraphics( capabilities );
            EngineInfo.drawChart( chart, g );
            elementList.add( new RotatedDrawCommand( chart.getX(), chart.getY(), chart.getWidth(), chart.getHeight(), style, g, hyperlink, toolTip ) );
        } catch( Throwable e1 ) {
            // print stack trace
            getEngine().setErrorMsg( e1.getMessage() );
            BaseUtils.printStackTrace( e1 );
            try {
                BufferedImage chartImage = new BufferedImage( chart.getWidth() / 15, chart.getHeight() / 15,
                        BufferedImage.TYPE_INT_ARGB );
                Graphics2D imageGraphics = chartImage.createGraphics();
                EngineInfo.drawChart( chart, imageGraphics );
                imageGraphics.dispose();
                Rectangle r = new Rectangle( chart.getX(), chart.getY(), chart.getWidth(), chart.getHeight() );
                elementList.add( new ImageDrawCommand( chartImage, null, null, imageCache, r, r, style, hyperlink, toolTip ) );
            } catch( ReportException exceptionLevel1 ) {
                BaseUtils.printStackTrace( exceptionLevel1 );
            }
        }
        return getElementBottom( chart );
    }

    @Override
    protected int layoutCrossTab( com.inet.report.renderer.base.CrossTabElementRenderer crossTab, int y_max ) throws ReportException {
        // Wrapping is turned on only for writers that can clip.
        if( capabilities.supportsClipping() ) {
            crossTab.getElement().getOptions().setWrapEnabled( true );
        }
        final CrossTabPaginator paginator = new CrossTabPaginator();
        // This context serves as both the layout context and the block factory; the hooks forward
        // to the writer capabilities and the layout handler.
        return paginator.layoutPage( crossTab, y_max, this, this, new com.inet.report.renderer.crosstab.CrossTabHooks() {
            @Override
            public boolean supportsBookmarks() {
                return capabilities.supportsBookmarks();
            }

            @Override
            public boolean isTableTarget() {
                return documentRenderer.acceptsSection( TableRenderer.class );
            }

            @Override
            public int getLineSpacing( int borderStyles, boolean dropShadow ) {
                return capabilities.getLineSpacing( borderStyles, dropShadow );
            }
        } );
    }

    @Override
    public CrossTabBlockRenderer createCrossTabRenderer( CrossTab ce, CrossTabModel crossTabLayout,
            com.inet.report.renderer.crosstab.CrossTabHooks hooks ) {
        // Handlers accepting table sections get a table-based renderer; all others get the simple
        // renderer.
        if( documentRenderer.acceptsSection( TableRenderer.class ) ) {
            return new com.inet.report.renderer.crosstab.TableCrossTabRenderer( ce, crossTabLayout, new DocElementController( this, hooks ) );
        }
        return new CrossTabSimpleRenderer( ce, crossTabLayout, new CrossTabRenderer( this ) );
    }

    @Override
    protected int addSignature( ElementRenderer elementRenderer ) throws IllegalStateException, ReportException {
        // Signatures are written only when the capabilities report supportsExport; otherwise 0 is
        // returned and nothing is added.
        if( capabilities.supportsExport() ) {
            // add signature mark
            SignatureForm form = (SignatureForm)elementRenderer.getElement();
            BorderStyle style = toBorderStyle( form );
            CertificateInfoFactory certificateFactory = RDC.getCertificateFactory();
            // Without a certificate factory an error is logged and nothing is added.
            if( certificateFactory == null ) {
                BaseUtils.error( "There is no certificate in configuration or the configured certificate is invalid." );
                return 0;
            }
            elementList.add( new SignatureLayout( form.getX(), form.getY(), form.getWidth(), form.getHeight(), style,
                    certificateFactory.getCertificateInfo( getEngine() ) ) );
            // The signature layout comes first, then each appearance element is fitted and laid
            // out through addElement, and ClearCommand ends the sequence; the form's bottom is
            // returned without border spacing.
            for( Element e : SignatureAppearance.buildSignatureElements( form, this ) ) {
                SignatureAppearance.fitSignatureText( e, this );
                addElement( e, e.getHeight(), null );
            }
            elementList.add( ClearCommand.INSTANCE );
            return form.getY() + form.getHeight();
        } else {
            return 0;
        }
    }

    @Override
    protected int addFormField( ElementRenderer elementRenderer ) throws ReportException {
        // Form fields are written only when the capabilities report supportsPageLayout; otherwise
        // 0 is returned.
        if( capabilities.supportsPageLayout() ) {
            FormFieldElement element = (FormFieldElement)elementRenderer.getElement();
            BorderStyle style = toBorderStyle( element );
            List itemLabels = element.getItemLabels();
            String[] labels = itemLabels == null ? null : (String[])itemLabels.toArray( new String[itemLabels.size()] );
            // The static labels are passed to the label formula. The result is turned into
            // String[]: null or String[] pass through, other object arrays are converted item by
            // item, and any single value is wrapped. For example Integer[]{1, 2} becomes {"1",
            // "2"}.
            Object formulaLabels = FormulaUtils.evaluate( element.getItemLabelsFormula(), labels, null );
            String[] itemLabels2;
            if( formulaLabels == null || formulaLabels instanceof String[] ) {
                itemLabels2 = (String[])formulaLabels;
            } else if( formulaLabels.getClass().isArray() ) {
                Object[] array = (Object[])formulaLabels;
                int length = array.length;
                itemLabels2 = new String[length];
                for( int j = 0; j < length; j++ ) {
                    itemLabels2[j] = toStringOrNull( array[j] );
                }
            } else {
                itemLabels2 = new String[] { toStringOrNull( formulaLabels ) };
            }
            boolean canGrow = ElementVisibility.canGrow( element );
            int height = element.getHeight();
            int formFieldType = element.getFormFieldType();
            TextAttributes textAttributes = getTextAttributes( elementRenderer, "" );
            // A growable field takes the height measured by the writer for its type, labels and
            // font; that height is used for both the command and the returned bottom.
            if( canGrow ) {
                height = capabilities.measureTextWidth( height, formFieldType, itemLabels2, textAttributes );
            }
            elementList.add( new FieldDrawCommand( element.getX(), element.getY(), element.getWidth(), height, style, formFieldType, itemLabels2,
                    textAttributes, element.getName() ) );
            return element.getY() + height;
        } else {
            return 0;
        }
    }

    @Nullable
    private String toStringOrNull( Object obj ) {
        return obj == null ? null : obj.toString();
    }

    @Override
    protected int addSorting( SortingRenderer element ) throws ReportException {
        // The base URL is resolved lazily; without one the sort control is left out and 0 is
        // returned.
        resolveBaseUrl();
        if( baseUrl == "no_base_url" ) {
            return 0;
        }
        // The sort link is the base URL plus the renderer's reorder parameter.
        String hyperlink = baseUrl + "&reorder=" + element.getReorderParam( this );
        InteractiveSorting sorting = element.getElement();
        BorderStyle style = toBorderStyle( sorting );
        String toolTip = ElementVisibility.getToolTip( sorting );
        FrameCommand command = new FrameCommand( sorting.getX(), sorting.getY(), sorting.getWidth(), sorting.getHeight(), style, hyperlink,
                toolTip, element.isAscending() );
        elementList.add( command );
        return sorting.getY() + sorting.getHeight();
    }

    /**
     * @param element the element to use
     * @return The bottom of the element, plus any target specific border adjustments.
     */
    private int getElementBottom( Element element ) {
        // Bottom of the element including any spacing the writer adds for its bottom border.
        return getBottomWithSpacing( (BorderProperties)element, element.getY(), element.getHeight() );
    }

    int getBottomWithSpacing( BorderProperties props, int y, int height ) {
        // For example y 1000, height 300 and a writer spacing of 15 give 1315.
        return y + height + capabilities.getLineSpacing( BorderStyles.getBottomBorderStyle( props ), BorderStyles.hasDropShadow( props ) );
    }

    @Nonnull
    BorderStyle toBorderStyle( @Nonnull BorderProperties props ) {
        // Both horizontal borders are kept, which is the usual case for an element contained in
        // one band.
        return buildBorderStyle( props, true, true );
    }

    @Nonnull
    private BorderStyle buildBorderStyle( @Nonnull BorderProperties props, boolean withTopBorder, boolean withBottomBorder ) {
        int parameter;
        int topStyle = withTopBorder ? BorderStyles.getTopBorderStyle( props ) : 0;
        int bottomStyle = withBottomBorder ? BorderStyles.getBottomBorderStyle( props ) : 0;
        int rightStyle = BorderStyles.getRightBorderStyle( props );
        int leftStyle = BorderStyles.getLeftBorderStyle( props );
        int lineWidth = BorderStyles.getLineWidth2( props );
        int topWidth = BorderStyles.getTopBorderWidth( props );
        int leftWidth = BorderStyles.getLeftBorderWidth( props );
        int dropShadow = BorderStyles.hasDropShadow( props ) ? 1 : 0;
        int cornerEllipseWidth;
        int cornerEllipseHeight;
        if( props instanceof Box ) {
            cornerEllipseWidth = ( (Box)props ).getCornerEllipseWidth();
            cornerEllipseHeight = ( (Box)props ).getCornerEllipseHeight();
            // For boxes, parameter packs the kept edges: 1 for the top and 2 for the bottom, so
            // both give 3 and only the top gives 1.
            parameter = ( withTopBorder ? 1 : 0 ) + ( withBottomBorder ? 2 : 0 );
            // A drop shadow flag of 1 is remapped by the kept edges: top only gives 5, bottom only
            // gives 7, neither gives 6, and both keep 1.
            if( dropShadow == 1 ) {
                if( withTopBorder ) {
                    if( !withBottomBorder ) {
                        dropShadow = 5;
                    }
                } else if( withBottomBorder ) {
                    dropShadow = 7;
                } else {
                    dropShadow = 6;
                }
            }
        } else {
            // Other element types have no partial edges and no rounded corners.
            parameter = 0;
            cornerEllipseWidth = cornerEllipseHeight = 0;
        }
        BorderStyle format = new BorderStyle( topStyle, rightStyle, bottomStyle, leftStyle, lineWidth, topWidth, leftWidth, dropShadow,
                cornerEllipseWidth, cornerEllipseHeight, parameter );
        return format;
    }

    /**
     * @return The bottom of the element.
     */
    int addElement( Element element, int height, ElementLayout layout ) throws ReportException {
        HtmlPagination layoutOverloaded;
        // For an HTML target and a field resolved to type 3, the HTML paginator supplies the
        // content, and the height is clamped to what that paginator allows.
        if( documentRenderer.hasHtmlTarget() && element instanceof FieldElement &&
                ElementTypeResolver.getType( (FieldElement)element, this ) == 3 ) {
            FieldRenderer renderer = getFieldRenderer( (FieldElement)element );
            layoutOverloaded = HtmlPagination.getOrCreate( this, (String)getFieldValue( renderer ), capabilities, renderer );
            height = layoutOverloaded.clampHeight( height );
        } else {
            // Otherwise the rich text engine measures the element, and its height replaces the
            // given one.
            height = fieldRenderer.layoutElement( element, height, true );
            layoutOverloaded = null;
        }
        String hyperlink = ElementVisibility.getHyperlink( element );
        String toolTip = ElementVisibility.getToolTip( element );
        // Without content and without a cell, only a hyperlink leaves a trace, as an empty box
        // carrying the link; 0 is returned either way.
        if( height <= 0 && layout == null ) {
            if( hyperlink != null ) {
                TextBoxCommand box = new TextBoxCommand( element.getX(), element.getY(), element.getWidth(),
                        element.getHeight(), false, noBorderStyle, 0, 0, hyperlink, null );
                elementList.add( box );
                elementList.add( EndTextboxOperation.INSTANCE );
            }
            return 0;
        }
        int posX = element.getX();
        int posY = element.getY();
        int width2 = element.getWidth();
        int rotation;
        BorderStyle style;
        WriterKindProvider layoutOverloaded2;
        if( layout != null ) {
            layoutOverloaded2 = layout;
            // A cell for a suppressed or empty element is still written, but with height 0 and no
            // borders.
            if( height == 0 || ElementVisibility.isSuppressed( element ) ) {
                height = 0;
                layout.setStyle( noBorderStyle );
            }
            style = layout.getFormat();
            rotation = 0;
        } else {
            style = toBorderStyle( (BorderProperties)element );
            boolean canGrow = ElementVisibility.canGrow( element );
            rotation = ElementFormatter.getRotation( (TextProperties)element );
            // The rotation flag is set per element and affects the following addLayout calls.
            rotatedText = rotation == 180;
            int alignment = ElementFormatter.getAlignment( (TextProperties)element );
            layoutOverloaded2 = new TextBoxCommand( posX, posY, width2, height, canGrow, style, rotation, alignment, hyperlink, toolTip,
                    layoutOverloaded != null );
            textLayout.setRotation( rotation );
        }
        elementList.add( layoutOverloaded2 );
        // The bottom uses the laid-out height, not the element's design height.
        int bottom = getBottomWithSpacing( (BorderProperties)element, element.getY(), height );
        if( height > 0 ) {
            if( layoutOverloaded != null ) {
                // The HTML path appends the next slice of the paginated field; the other path lets
                // the text engine append the element's content.
                TextRunCommand nextSlice = layoutOverloaded.nextSlice();
                elementList.add( nextSlice );
            } else {
                fieldRenderer.addContent( element );
            }
        }
        // When the content ended with a drawing command, that command takes the text box's bounds,
        // style and rotation.
        WriterKindProvider lastElement = elementList.get( elementList.size() - 1 );
        if( lastElement instanceof RotatedDrawCommand ) {
            RotatedDrawCommand command = (RotatedDrawCommand)lastElement;
            command.setValues( posX, posY, width2, height, style, rotation, hyperlink, toolTip );
            if( layout == null ) {
                // In a text box the box and all its content are removed and only the drawing
                // command is put back; in a cell, the cell is closed after it.
                removeFrom( layoutOverloaded2 ); // Move the graphics to after the text block.
                elementList.add( command );
            } else {
                elementList.add( EndCellCommand.INSTANCE );
            }
        } else {
            // Each opened text box or cell is closed with its matching end command.
            elementList.add( layout != null ? EndCellCommand.INSTANCE : EndTextboxOperation.INSTANCE );
        }
        return bottom;
    }

    @Override
    protected int addField( FieldElement element, int height ) throws ReportException {
        // Fields from the base layout are never written into a cell.
        return addFieldElement( element, height, null );
    }

    /**
     * For handlers with a value target, typed values get their own command. A null value, which
     * includes values hidden as zero, returns 0 and writes nothing.
     */
    int addFieldElement( final FieldElement element, int height, ElementLayout layout ) throws ReportException {
        // Set field value.
        if( documentRenderer.hasValueTarget() ) {
            FieldRenderer renderer = getFieldRenderer( element );
            Object value = getFieldValue( renderer );
            if( value == null ) {
                return 0;
            }
            // Strings, and Dates of fields whose type is 12, go through the text path instead.
            if( value instanceof String || //
                    value instanceof Date & element.getField().getType() == 12 ) {
                return addElement( element, height, layout );
            }
            // A negative result means no typed command was possible, so the text path below is
            // used.
            int bottom = addFieldValue( renderer, value, layout );
            if( bottom >= 0 ) {
                return bottom;
            }
        }
        return addElement( element, height, layout );
    }

    /**
     * Builds a typed value command and returns the bottom, or -1 when the value has no supported
     * type and no cell was given. The value is stored on the renderer before formatting.
     */
    private int addFieldValue( FieldRenderer renderer, Object fieldValue, ElementLayout layout ) throws ReportException {
        int alignment;
        int rotation;
        ValueOperation drawCommand = null;
        BorderStyle style;
        String hyperlink;
        String toolTip;
        int alignment2;
        FieldElement element = renderer.getElement();
        renderer.clearValue();
        renderer.setValue( fieldValue );
        String text = ElementUtils.evaluateElement( element, this, fieldValue );
        boolean canGrow = ElementVisibility.canGrow( element );
        int height = element.getHeight();
        // A growable field is at least as high as its font size.
        if( canGrow ) {
            height = Math.max( height, element.getFontSizeTwips() );
        }
        int bottom = getBottomWithSpacing( element, element.getY(), height );
        alignment = ElementVisibility.getAlignment( element );
        rotation = ElementFormatter.getRotation( element );
        alignment2 = ElementFormatter.getAlignment( element );
        TextAttributes textAttributes = getTextAttributes( renderer, text );
        // java.sql.Date and java.sql.Time are subclasses of java.util.Date, so they are tested
        // before the plain Date branch; changing this order would route them into the generic Date
        // command.
        if( fieldValue instanceof Number ) {
            NumberFormatSpec formatter = renderer.getFormatter( this );
            // The number handed to the command is the one produced by the element's number
            // formatter.
            Number value = formatter.parseNumber( (Number)fieldValue );
            drawCommand = new NumberValueOperation( value, text, formatter, textAttributes, alignment );
        } else if( fieldValue instanceof java.sql.Date ) {
            drawCommand = new SqlDateFieldCommand( (java.sql.Date)fieldValue, text, renderer.getDateFormat(), textAttributes, alignment );
        } else if( fieldValue instanceof Time ) {
            drawCommand = new TimeLayout( (Time)fieldValue, text, renderer.getTimeFormat(), textAttributes, alignment );
        } else if( fieldValue instanceof Date ) {
            drawCommand = new DateFieldCommand( (Date)fieldValue, text, renderer.getDateTimeFormat(), renderer.getDateFormat(),
                    renderer.getTimeFormat(), textAttributes, alignment );
        } else if( fieldValue instanceof Boolean ) {
            drawCommand = new DisplayValueOperation( (Boolean)fieldValue, text, new BooleanFormat( ElementStyles.getStyle( element ) ), textAttributes,
                    alignment );
        }
        // Outside a cell, the typed value is wrapped in its own text box.
        if( drawCommand != null && layout == null ) {
            style = toBorderStyle( element );
            hyperlink = ElementVisibility.getHyperlink( element );
            toolTip = ElementVisibility.getToolTip( element );
            TextBoxCommand box = new TextBoxCommand( element.getX(), element.getY(), element.getWidth(), height, canGrow, style, rotation,
                    alignment2, hyperlink, toolTip );
            elementList.add( box );
            elementList.add( drawCommand );
            elementList.add( EndTextboxOperation.INSTANCE );
            return bottom;
        } else if( layout != null ) {
            elementList.add( layout );
            // In a cell, a suppressed element or an untyped value keeps the cell but clears its
            // borders; the bottom is still returned.
            if( drawCommand != null && ( !ElementVisibility.isSuppressed( element ) ) ) {
                elementList.add( drawCommand );
            } else {
                layout.setStyle( noBorderStyle );
            }
            elementList.add( EndCellCommand.INSTANCE );
            return bottom;
        }
        return -1;
    }

    @Nonnull
    private TextAttributes getTextAttributes( ElementRenderer elementRenderer, String fieldValue ) throws ReportException {
        TextAttributes attributes = elementRenderer.getTextAttributes();
        if( attributes == null ) {
            AbstractFontElement element = (AbstractFontElement)elementRenderer.getElement();
            int fontStyle = FontStyles.getFontStyle( element );
            ReportFont font = capabilities.createTextLayout( FontStyles.getFontName( element ), fontStyle,
                    FontStyles.getEffectiveFontSize( element ), fieldValue );
            attributes = new TextAttributes( font, FontStyles.getFontColor( element ), fontStyle );
            elementRenderer.setTextAttributes( attributes );
        }
        return attributes;
    }

    /**
     * Field renderers are cached per render session and element, and created on first use.
     */
    private FieldRenderer getFieldRenderer( FieldElement element ) {
        RenderContext context = RenderSessionHolder.getSession();
        FieldRenderer renderer = (FieldRenderer)context.getElementHandler( element );
        if( renderer == null ) {
            renderer = new FieldRenderer( null, element );
            context.putElementHandler( element, renderer );
        }
        return renderer;
    }

    /**
     * Reads the field's raw value and applies the manual format formula.
     */
    private Object getFieldValue( FieldRenderer renderer ) throws ReportException, ElementException {
        Object value = null;
        FieldElement element = renderer.getElement();
        try {
            Field field = element.getField();
            Object data = getFieldSource().getValue( field );
            // Apply the manual format formula.
            value = FormulaUtils.format( element.getManualFormatFormula(), data, field );
        } catch( ElementException ee ) {
            // Attach the element and add a marker.
            ee.setElement( element );
            // For an element error, a marker is added at the current list position before
            // rethrowing, so the element can be written there later by flushElements.
            addMarker( element, ee );
            throw ee;
        } catch( AccessDeniedException ade ) {
            // Access errors are passed on unchanged.
            throw ade;
        } catch( ReportException e ) {
            // Any other report error shows its message as the field's value.
            value = e.getMessage();
        }
        // With hide-zero set, a value the comparator finds equal to the renderer's field key
        // becomes null, so callers write nothing.
        if( ElementVisibility.isHideZero( element ) ) {
            Object key = renderer.getFieldKey();
            if( 0 == getFormulaContext().getComparator().compare( key, value ) ) {
                return null;
            }
        }
        return value;
    }

    @Override
    protected int addText( Text element, int height ) throws ReportException {
        // Text elements share the same path as fields.
        return addElement( element, height, null );
    }

    @Override
    protected void addLine( int leftOffset, int y1, int rightOffset, int y2, Line l, boolean containingBox ) {
        int offset = savedBox == null ? 0 : savedBox.getY();
        int xPosition = savedBox == null ? 0 : savedBox.getX() - getLeftX();
        // Convert the line into a BorderStyle so that only one line routine is required.
        BorderStyle style = toBorderStyle( l );
        // Ignore "hidden" lines
        if( ColorUtils.getAlpha( style.getForeColor() ) == 0 ) {
            return;
        }
        int lineLeft = leftOffset - xPosition;
        int lineWidth = rightOffset - leftOffset;
        int pos = elementList.size();
        int lineTop;
        int lineHeight;
        // A single-section line, or any line when the capabilities report supportsHyperlinks,
        // keeps its own top. A multi-section line starts at the band top. For example y2 2300 with
        // band y 2000 gives top 0 and height 300.
        if( capabilities.supportsHyperlinks() || !l.isMultiSectionElement() ) {
            lineTop = y1 - offset;
            lineHeight = y2 - y1;
        } else {
            lineTop = 0;
            lineHeight = y2 - offset;
        }
        if( pos > 0 ) {
            // Inside a section band the line is inserted before the end of the band.
            if( elementList.containsBefore( EndSectionCommand.class, BandElement.class ) ) {
                pos = elementList.lastIndexOf( EndSectionCommand.INSTANCE );
            } else if( elementList.isLast( EndMultiColumnCommand.INSTANCE ) ) {
                return;
            }
        }
        // Add the new line at the position found above.
        if( lineHeight > 0 || lineWidth > 0 ) {
            LineElement lineCommand = new LineElement( lineLeft, lineTop, lineWidth, lineHeight, style );
            elementList.add( pos, lineCommand );
        }
    }

    @Override
    protected int addImage( ImageElementWrapper instance, int maxHeight ) throws ReportException {
        AbstractPictureElement element = instance.getElement();
        ImageSource decoder = instance.getDecoder();
        if( decoder == null ) {
            Object value = null;
            try {
                value = getFieldSource().getValue( false, element.getField() );
            } catch( ReportException e ) {
                // nothing to do, value will stay null
            }
            decoder = DecoderFactory.getDecoder( value );
            if( decoder == null ) {
                return 0;
            }
        }
        // Streaming decoders draw region by region through addDecodedImage.
        if( decoder instanceof Decoder2 ) {
            return addDecodedImage( instance, maxHeight, element, (Decoder2)decoder );
        }
        // The bitmap is requested at width / 15 by height / 15; a missing image is replaced by an
        // error image of that size showing the unknown-data message.
        Image image = decoder.getImage( element.getWidth() / 15, element.getHeight() / 15 );
        if( image == null ) {
            String message = Msg.getMsg( ErrorCode.UnknownBlobData.name() );
            image = DecoderFactory.getErrorImage( message, element.getWidth() / 15, element.getHeight() / 15 );
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( message );
            }
        }
        return addImageElement( instance, image, decoder, false );
    }

    /**
     * The decoder draws into recorded graphics clipped to the element, limited by the section
     * width left of x and by maxHeight, and returns the drawn extent.
     */
    private int addDecodedImage( ImageElementWrapper instance, int maxHeight, AbstractPictureElement element, Decoder2 imageDecoder ) {
        BorderStyle style = toBorderStyle( element );
        int x = element.getX();
        int y = element.getY();
        int width = element.getWidth();
        int height = element.getHeight();
        String hyperlink = ElementVisibility.getHyperlink( element );
        String toolTip = ElementVisibility.getToolTip( element );
        RecordingGraphics g = new RecordingGraphics( capabilities );
        g.addClip( new Rectangle( width, height ) );
        ( (Section)element.getParent() ).getWidth();
        Point drawSize = imageDecoder.draw( g, element, ( (Section)element.getParent() ).getWidth() - x, maxHeight );
        int layoutRight = drawSize.x;
        int layoutBottom = drawSize.y;
        // A finished decoder hides the element and is detached and reset. An unfinished one stays
        // on the wrapper so the next call continues with the next region.
        boolean isLast = imageDecoder.isFinished();
        ElementUtils.setHidden( element, isLast );
        if( isLast ) {
            instance.setDecoder( null );
            imageDecoder.reset();
        } else {
            // The decoder is kept alive to provide the next region of data.
            instance.setDecoder( imageDecoder );
        }
        // A command is added only when something was drawn; the result is y plus the drawn height.
        // For example y 500 and drawn height 1200 give 1700.
        if( layoutRight > 0 && layoutBottom > 0 ) {
            RotatedDrawCommand rotatedDrawCommand = new RotatedDrawCommand( x, y, layoutRight, layoutBottom, style, g, hyperlink, toolTip );
            elementList.add( rotatedDrawCommand );
        }
        return y + layoutBottom;
    }

    @Override
    protected int addPicture( ImageElementWrapper instance, int maxHeight ) throws ReportException {
        AbstractPictureElement element = instance.getElement();
        ImageSource decoder = instance.getDecoderOrNull();
        if( decoder == null ) {
            if( BaseUtils.isWarning() ) {
                BaseUtils.warning( "Could not create decoder for picture " + instance.getElement() );
            }
            decoder = new ErrDecoder( null, 0, 0, ErrorCode.UnknownImage );
        }
        if( decoder instanceof Decoder2 ) {
            return addDecodedImage( instance, maxHeight, element, (Decoder2)decoder );
        }
        // Scaled to the element's size before clipping.
        Image image = ImageUtils.scale( decoder, element.getWidth(), element.getHeight() );
        return addImageElement( instance, image, decoder, instance.isBufferSkipped() );
    }

    /**
     * Scales and clips the image into the element bounds and appends it as an image command. The
     * decoder is detached again before returning the bottom with border spacing.
     */
    private int addImageElement( ImageElementWrapper instance, Image image, ImageSource imageDecoder, boolean buffer_skipped )
            throws ReportException {
        AbstractPictureElement element = instance.getElement();
        instance.setDecoder( imageDecoder );
        // The target rectangle of the element
        Rectangle destinationRectangle = new Rectangle( element.getX(), element.getY(), element.getWidth(), element.getHeight() );
        Image scaledFullImage = ImageUtils.scaleTo( image, element );
        // The bounds of the clipped image
        Rectangle sourceBounds = ImageUtils.clip( instance, scaledFullImage, destinationRectangle );
        // The clip is clamped into the element rectangle one value at a time. For example element
        // (100, 200, 3000, 1500) and clip (50, 250, 4000, 1000) give (100, 250, 3000, 1000).
        sourceBounds.x = Math.max( sourceBounds.x, destinationRectangle.x );
        sourceBounds.y = Math.max( sourceBounds.y, destinationRectangle.y );
        sourceBounds.width = Math.min( sourceBounds.width, destinationRectangle.width );
        sourceBounds.height = Math.min( sourceBounds.height, destinationRectangle.height );
        Image clippedImage = cropImage( scaledFullImage, destinationRectangle, sourceBounds );
        BorderStyle style = toBorderStyle( element );
        String hyperlink = ElementVisibility.getHyperlink( element );
        String toolTip = ElementVisibility.getToolTip( element );
        // If there's a valid image, then draw that, else draw a box.
        if( clippedImage == null || destinationRectangle.width < 15 || destinationRectangle.height < 15 ) {
            if( style.getBackColor() != -1 && style.getForeColor() != -1 ) {
                elementList.add( new ImageDrawCommand( clippedImage, null, null, imageCache, destinationRectangle, sourceBounds, style,
                        hyperlink, toolTip ) );
            }
        } else {
            // Resizing applies unless the scaling option is 0 or 6, or the element can grow. For
            // example width 3000 with a factor of 1.0 gives round(3000 / 1.0 / 15) = 200.
            boolean resize = element.getScalingOption() != 0 //
                    && element.getScalingOption() != 6 //
                    && !ElementVisibility.canGrow( element );
            if( resize ) {
                int targetWidth = (int)Math.round( destinationRectangle.width / instance.getWidthRenderingFactor() / 15.0 );
                int targetHeight = (int)Math.round( destinationRectangle.height / instance.getHeightRenderingFactor() / 15.0 );
                clippedImage = ImageUtils.resize( clippedImage, targetWidth, targetHeight,
                        ElementVisibility.getAlignment( element ), ImageUtils.getQuality( element ) );
            }
            // The encoded data of the decoder is only used if the image was not changed.
            byte[] encodedImage = null;
            // The decoder's encoded bytes are passed on only for GIF/JPEG decoders when the final
            // image is the very same object as the input and the buffer was not skipped; otherwise
            // the writer gets the pixels.
            if( imageDecoder instanceof GifJpegDecoder && clippedImage == image && !buffer_skipped ) {
                encodedImage = imageDecoder.getBuffer();
            }
            // The element key lets the writer find repeated images in the shared image cache.
            String imageKey = ImageUtils.getKey( element );
            elementList.add( new ImageDrawCommand( clippedImage, encodedImage, imageKey, imageCache, destinationRectangle, sourceBounds, style,
                    hyperlink, toolTip ) );
        }
        instance.setDecoder( null );
        return getElementBottom( element );
    }

    @Override
    protected Graphics2D createRecordingGraphics() {
        RecordingGraphics g = new RecordingGraphics( capabilities );
        graphicsBlock = new RotatedDrawCommand( -1, -1, -1, -1, null, g, null, null );
        elementList.add( graphicsBlock );
        return g;
    }

    @Override
    public Graphics2D createGraphics( Element element, int y ) {
        return createRecordingGraphics();
    }

    /**
     * Opens the subreport container at the subreport's position and width; layoutSubreport sets
     * its height later.
     */
    protected void startSubreport( DocRenderer context, Subreport subreport ) {
        super.beginSubreport( context, subreport );
        String toolTip = ElementVisibility.getToolTip( subreport );
        BorderStyle style = toBorderStyle( subreport );
        subreportBlock = new SubReportLayout( subreport.getX(), subreport.getY(), subreport.getWidth(), style, toolTip );
        elementList.add( subreportBlock );
    }

    @Override
    protected void layoutSubreport( ReportContext context, Subreport subreport, int maxHeight, boolean isOnDemand, byte[] cacheKey ) throws ReportException {
        if( subreport.isOnDemand() ) {
            // On-demand subreports are output as a text with a link.
            Text command = createText( subreport );
            resolveBaseUrl();
            // Without a base URL the text carries no link and shows a tooltip explaining that.
            if( baseUrl == "no_base_url" ) {
                // Just a text block is in the output, so strip the hyper link.
                command.setHyperlinkUrl( null );
                command.setToolTipsText( Msg.getMsg( "NoSubReportLink" ) );
            } else {
                String tabLabel;
                if( subreport.getOnDemandTabLabel() != null ) {
                    String fieldValue = FormulaUtils.evaluate( subreport.getOnDemandTabLabel(), null, null );
                    // For example a tab label evaluating to "Sales" adds "&tabname=Sales"; a null
                    // or empty result adds nothing.
                    tabLabel = fieldValue == null || fieldValue.isEmpty() ? "" : "&tabname=" + fieldValue;
                } else {
                    tabLabel = "";
                }
                command.setHyperlinkUrl( baseUrl + "&subreport_ondemand=" + subreport.getHyperlinkUrl() + tabLabel );
                command.setToolTipsText( ElementVisibility.getToolTip( subreport ) );
            }
            addText( command, subreport.getHeight() );
        } else {
            subreportBlock.setHeight( maxHeight );
            subreportBlock = null;
            elementList.add( PageEndOperation.INSTANCE );
        }
    }

    /**
     * Resolved once and then cached. The sentinel "no_base_url" is stored when there are no user
     * properties, no "http_server_port", or the "cmd" property is "export".
     */
    private void resolveBaseUrl() throws ReportException {
        if( baseUrl == null ) { // Only lookup the url if it hasn't been cached before.
            Properties props = getEngine().getUserProperties();
            if( props != null ) {
                String url = props.getProperty( "http_server_port" );
                if( url == null || "export".equals( props.get( "cmd" ) ) ) {
                    baseUrl = "no_base_url";
                } else {
                    // With group tree support the URL is the server value plus application context
                    // (default empty) and context (default "/"); otherwise it becomes relative and
                    // starts with the query.
                    if( capabilities.supportsGroupTree() ) {
                        url += props.getProperty( "application_context", "" ) + props.getProperty( "context", "/" );
                    } else {
                        url = "";
                    }
                    // The properties are cloned before "export_fmt" and "reorder" are removed, so
                    // the engine's own properties stay intact.
                    props = (Properties)props.clone();
                    props.remove( "export_fmt" );
                    props.remove( "reorder" );
                    url += "?init=" + renderContext.getFormat() + "&" + ReportKeyFactory.getRelevantParamsNoSort( props );
                    this.baseUrl = url;
                }
            } else {
                baseUrl = "no_base_url";
            }
        }
    }

    @Override
    protected void endSubreport( ReportContext context, Subreport subreport ) {
        // Drops the command held in subreportBlock and every command after it; nothing is removed
        // when that command is not in the list.
        removeFrom( subreportBlock );
    }

    @Override
    protected void addJavaBean( JavaBean bean ) {
        // The base call paints the bean into the graphics returned by createRecordingGraphics; the
        // open command then receives the bean's bounds and style and is released.
        super.addJavaBean( bean );
        String hyperlink = ElementVisibility.getHyperlink( bean );
        String toolTip = ElementVisibility.getToolTip( bean );
        // Complete the graphics command created in the createRecordingGraphics method.
        graphicsBlock.setValues( bean.getX(), bean.getY(), bean.getWidth(), bean.getHeight(), toBorderStyle( bean ), 0, hyperlink, toolTip );
        graphicsBlock = null;
    }

    @Override
    protected boolean isNoValueTarget() {
        // The inverse of the handler's value target.
        return !documentRenderer.hasValueTarget();
    }

    @Override
    public boolean supportsPageBreaks() {
        return capabilities.supportsPageBreaks();
    }

    @Override
    protected void addGroupTreeNode( GroupTreeNode group ) {
        NamedInstanceLayout namedInstance = new NamedInstanceLayout( group );
        elementList.add( namedInstance );
    }

    @Override
    protected void insertGroupEnd() {
        int id = elementList.size();
        if( id > 0 && elementList.get( id - 1 ) == EndPageCommand.INSTANCE )
            id--;
        elementList.add( id, EndGroupCommand.INSTANCE );
    }

    /**
     * Set how many cells can be distributed in the same column.
     * 
     * @param distribution Degree of distribution.
     */
    public void setCellDistribution( @Nullable CellLayout distribution ) {
        // Null is allowed and means no distribution is passed on.
        this.cellDistribution = distribution;
    }

    /**
     * Get how many cells can be distributed in the same column.
     * 
     * @return Degree of distribution.
     */
    @Nullable
    public CellLayout getCellDistribution() {
        return cellDistribution;
    }

    /**
     * Appends a command directly, with no band or group bookkeeping.
     */
    void addCommand( WriterKindProvider doc ) {
        elementList.add( doc );
    }

    @Override
    protected void writeTables( MemoryStream input ) throws ReportException {
        // writeTables and writeStream split one job: when the writer supports tables only
        // writeTables forwards to the base stream writer, otherwise only writeStream does, so each
        // stream is written once.
        if( capabilities.supportsTables() ) {
            super.writeStream( input );
        }
    }

    @Override
    protected void writeStream( MemoryStream input ) throws ReportException {
        if( !capabilities.supportsTables() ) {
            super.writeStream( input );
        }
    }

    @Override
    public ReportFont getReportFont( String fontName, int fontSize, int fontStyle, String text ) throws ReportException {
        return capabilities.createTextLayout( fontName, fontSize, fontStyle, text );
    }

    @Override
    public boolean supportsEmbeddedFonts() {
        return capabilities.supportsEmbeddedFonts();
    }

    /**
     * Package access to the shared capabilities.
     */
    FontMetricsSource getCapabilities() {
        return capabilities;
    }

    @Override
    protected void flushLayout( int oldSectionOffset, int newSectionOffset ) throws ReportException {
        super.flushLayout( oldSectionOffset, newSectionOffset );
        if( documentRenderer.acceptsSection( TableRenderer.class ) ) {
            // Queue up the command.
            elementList.add( new FlushLayout() );
        }
    }

    @Override
    protected void beginSubreport( ReportContext context, Subreport subreport ) {
        // The context must be a DocRenderer; the cast fails otherwise.
        startSubreport( (DocRenderer)context, subreport );
    }

    /**
     * Snapshot for rollback: the index of the last command at save time plus the two band fields.
     */
    private final static class SavedState extends RenderBuffer {

        private int index;
        private int savedMaxY;
        private BandElement savedBox;

        public void markIndex( List<WriterKindProvider> list ) {
            // For example 12 commands at save time give index 11; an empty list gives -1, so a
            // later truncate clears everything.
            this.index = list.size() - 1;
        }

        public void truncateTo( List<WriterKindProvider> list ) {
            // Removes every command added after the snapshot; for example growing from 12 to 20
            // commands removes indices 19 down to 12.
            for( int i = list.size() - 1; i > index; i-- ) {
                list.remove( i );
            }
        }
    }
}
