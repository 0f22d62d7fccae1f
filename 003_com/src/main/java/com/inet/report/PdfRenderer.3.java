package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.report.layout.FontCache;
import com.inet.report.renderer.BorderUtil;
import com.inet.report.renderer.ScalingAttributes;
import com.inet.report.renderer.base.RenderBand;
import com.inet.report.renderer.base.RenderMark;
import com.inet.report.util.BinaryWriter;
import com.inet.report.util.CCConstants;
import com.inet.report.util.ColorUtil;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Composite;
import java.awt.FontMetrics;
import java.awt.Paint;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

/**
 * A {@link ReportRenderer} to the PDF format.
 */
public class PdfRenderer extends ExportRenderer {

    /**
     * The buffer where to write the currently generated output to
     */
    private BinaryWriter contentBuffer = defaultBuffer;

    /**
     * The signature field while drawing for the current page
     */
    private ReportResettableObject signField;

    /**
     * Additional {@link PdfStream} of a subreport that is added to {@link PdfRenderer#contentObject}.
     */
    private transient PdfStream auxObjects;

    /**
     * {@link PdfStream} of a subreport that is added to {@link PdfRenderer#contentObject} first.
     */
    private transient PdfStream overlayObjects;

    /**
     * @see PdfRenderer#overlayObjects
     */
    private int overlayMark;

    /**
     * @see PdfRenderer#auxObjects
     */
    private int auxCount;

    /**
     * Cached value, -1 if not set.
     */
    private int savedLineWidth = -1;

    /**
     * Value for {@link PdfRenderer#savedLineWidth} to restore after a band.
     */
    private int pendingLineWidth = -1;

    // PDF supports a lot of operations. To avoid multiple setting of the same
    // values here the current used values.

    /**
     * The current fill color, -1 if unknown.
     */
    private int fillColor = -1;

    /**
     * The current stroke color, -1 if unknown.
     */
    private int strokeColor = -1;

    /**
     * GraphicsState .
     */
    private GraphicsState graphicsState;

    /**
     * DrawState state.
     */
    private GraphicsState drawState;

    /*
     * ---------------------------------
     * various stuff
     * ---------------------------------
     */
    /**
     * The stream containing the info dictionary.
     */
    private PdfStream infoObject;

    /**
     * The buffer with the trailer information. Is null if not used.
     */
    private BinaryWriter trailerBuffer;

    /**
     * The root node of the outlines.
     */
    private PdfStream currentGroupNode;

    /**
     * The page height.
     */
    private int pageHeight;

    /**
     * The page width. See {@link PdfRenderer#pageHeight}
     */
    private int paperWidthTwips;

    /**
     * The 'Annots' {@link PdfStream}. It contains the annotation.
     */
    private PdfStream annotsRef;

    /**
     * The content stream.
     */
    private PdfStream contentStream;

    /**
     * The object for the external GStates.
     */
    private PdfStream extGStateRef;

    /**
     * The content of the {@link PdfStream} need to be in correct order! Making a new stream and which children from the current content will get reseted.
     */
    private PdfStream contentObject;

    /*
     * ---------------------------------
     * current object variables
     * ---------------------------------
     */
    /**
     * The current {@link PdfStream} object.
     */
    private PdfStream currentObject;

    /**
     * The current {@link PdfStream} were annotation added.
     */
    private PdfStream annotationList;

    /**
     * The current {@link PdfStream} within a group where to write direct the content.
     */
    private PdfStream currentStream;

    /**
     * The current pattern object.
     */
    private PdfStream graphicsStateObject;

    /**
     * The current shader pattern object.
     */
    private PdfStream shadingStream;

    /**
     * The current block that collects content.
     */
    private CellSink contentStream2;

    /*
     * for undo functionality
     */
    /**
     * @see PdfRenderer#contentObject
     */
    private int contentCount;

    /*
     * ---------------------------------
     * font variables
     * ---------------------------------
     */
    /**
     * True once a closed band part has been rendered.
     */
    private transient boolean sectionStarted;

    /**
     * The font implementations for this pdf.
     */
    private ObjectList fontList;

    /**
     * The {@link FontCache} implementation used to calculate font data.
     */
    private transient FontCache layout;

    /**
     * A {@link Hashtable} with font and font metrics.
     */
    private transient Hashtable fontTable;

    /**
     * The current font size.
     */
    private transient int currentFontSize = 0;

    /**
     * The current {@link FontMetrics}
     */
    private transient FontMetrics currentFontMetrics;

    /**
     * The count if images in this pdf.
     */
    private int imageCount;

    /**
     * To remember current fillCache,
     */
    private int fillCache = -1;

    /**
     * To remember current fillCache,
     */
    private int pendingFillCache = -1;

    /**
     * Fill alpha.
     */
    private int fillAlpha = -1;

    /**
     * Pending fill alpha.
     */
    private int pendingFillAlpha = -1;

    /**
     * To store background.
     */
    private CellSink backgroundPath;

    /**
     * @see PdfRenderer#currentStream
     */
    private int currentStreamCount;

    /**
     * @see PdfRenderer#annotationList
     */
    private int annotCount;

    /**
     * @see PdfRenderer#graphicsStateObject
     */
    private int graphicsStateCount;

    /**
     * @see PdfRenderer#shadingStream
     */
    private int shadingCount;

    /**
     * @see PdfRenderer#contentStream2
     */
    private boolean pendingFill;

    /**
     * Object to encapsulate saved data.
     */
    private class GraphicsState implements Serializable {

        static final long serialVersionUID = 8383876711183L;

        /**
         * Composite is {link java.awt AlphaComposite}.
         */
        private Composite composite = AlphaComposite.SrcOver;

        /**
         * The paint for filling the actual drawing object.
         */
        private Paint fillPaint;

        /**
         * The paint for the borders and lines of the drawn objects.
         */
        private Paint strokePaint;

        /**
         * Stroke state.
         */
        private BasicStroke stroke;

        /**
         * Stroke alpha.
         */
        private int strokeAlpha = 255;

        /**
         * Fill alpha.
         */
        private int fillAlpha = 255;

        /**
         * The line states.
         */
        private LineState state = new LineState();

        /**
         * Store the current state.
         */
        private void captureState() {

            state.lineWidth = strokeColor;
            state.lineCap = fillColor;
            state.lineJoin = fillCache;
            state.miterLimit = PdfRenderer.this.fillAlpha;
        }

        /**
         * Apply the stored state.
         */
        private void restoreState() {

            state.applyState();
        }

        /**
         * Clear the current state.
         */
        private void resetState() {

            // Stroke, paints and alphas return to their defaults: no stroke, no paint, full
            // opacity and SrcOver compositing.
            setStroke(null);
            this.strokePaint = null;
            strokeAlpha = 255;

            this.fillPaint = null;
            fillAlpha = 255;

            composite = AlphaComposite.SrcOver;
        }

        /**
         * Apply the stroke.
         *
         * @param stroke stroke to be applied
         */
        private void setStroke(final BasicStroke stroke) {

            this.stroke = stroke;
        }

        /**
         * Return the current stroke.
         *
         * @return stroke the current stroke.
         */
        private BasicStroke getStroke() {
            return stroke;
        }
    }

    /**
     * State of current line.
     */
    class LineState {

        /**
         * The linewidth.
         */
        private int lineWidth = -1;

        /**
         * The linecap.
         */
        private int lineCap = -1;

        /**
         * The line join index.
         */
        private int lineJoin;

        /**
         * The miter limit of the stroke.
         */
        private int miterLimit = 20;

        /**
         * Internal method to apply the internal line state.
         */
        private void applyState() {

            strokeColor = lineWidth;
            fillColor = lineCap;
            fillCache = lineJoin;
            fillAlpha = miterLimit;
            clear();
        }

        /**
         * Clear the internal values.
         */
        private void clear() {

            lineWidth = -1;
            lineCap = -1;
            lineJoin = -1;
            miterLimit = -1;
        }
    }

    /**
     * {@link FontCache} index.
     */
    private int fontIndex = 0;

    /**
     * {@link FontCache} index.
     */
    private int pendingFontIndex = 0;

    /**
     * Pending font.
     */
    private transient DrawState pendingFont;

    /**
     * Current draw state.
     */
    private transient DrawState currentFont;

    /**
     * Pending font size.
     */
    private transient int pendingFontSize;

    /**
     * Pending font metrics.
     */
    private transient FontMetrics pendingFontMetrics;

    /**
     * Number of points used by draw arrow.
     */
    private int[] arrowPoints = new int[4];

    /**
     * Store saved shadows and border.
     */
    private CellSink savedBlock;

    /**
     * True if clipping or alpha color set.
     *
     * @see PdfRenderer#drawSubreportPage(ReportRenderer,Subreport,int,boolean,byte[])
     */
    private boolean alphaApplied;

    /**
     * The current context element. Used for various stuff.
     */
    private ElementState renderContext = null;

    /**
     * Pending render context.
     *
     * @see ElementState
     */
    private ElementState pendingRenderContext = null;

    /*
     * ---------------------------------
     * method draw transactions
     * ---------------------------------
     */
    /**
     * The size of the deferred error list to restore.
     */
    private int deferredErrorCount;

    /**
     * A reusable buffer, cleared for each text.
     */
    private BinaryWriter clipBuffer = new BinaryWriter();

    /**
     * The current id.
     *
     * @see #generateUniqueId()
     */
    private int idCounter = 0;

    /**
     * Class PdfGraphicsState.
     */
    static class PdfGraphicsState extends RenderMark {

        private static final long serialVersionUID = 2807233971103526439L;

        /**
         * @see PdfRenderer#renderContext
         */
        ElementState elementRef;

        /**
         * @see PdfRenderer#currentFont
         */
        DrawState drawState;

        /**
         * @see PdfRenderer#currentFontSize
         */
        int drawFlags;

        /**
         * @see PdfRenderer#currentFontMetrics
         */
        FontMetrics fontMetrics;

        /**
         * @see PdfRenderer#fontIndex
         */
        int baseY;

        /**
         * @see PdfRenderer#fillColor
         */
        int fillColor;

        /**
         * @see PdfRenderer#strokeColor
         */
        int fillIndex;

        /**
         * @see PdfRenderer#savedLineWidth
         */
        int alpha;

        /**
         * @see PdfRenderer#fillCache
         */
        int alphaFill;

        /**
         * @see PdfRenderer#fillAlpha
         */
        int savedScale;

        /**
         * @see PdfRenderer#contentObject
         */
        int alphaStroke;

        /**
         * @see PdfRenderer#overlayObjects
         */
        int boxHeight;

        /**
         * @see PdfRenderer#auxObjects
         */
        int cornerRadius;

        /**
         * @see PdfRenderer#currentStream
         */
        int cornerX;

        /**
         * @see PdfRenderer#annotationList
         */
        int cornerY;

        /**
         * @see PdfRenderer#deferredErrorCount
         */
        int arcAngle;

        /**
         * @see PdfRenderer#graphicsState
         */
        GraphicsState graphicsState;

        /**
         * @see PdfRenderer#graphicsStateObject
         */
        int cornerRadius2;

        /**
         * @see PdfRenderer#shadingStream
         */
        int borderWidth;

        /**
         * The depth to restore.
         */
        int dashIndex;

        /**
         * @see PdfRenderer#drawState
         */
        GraphicsState fillState;
    }

    /**
     * Create a new and empty {@link RenderMark} for pdf usages.
     */
    @Override
    protected RenderMark createRenderState() {

        return new PdfGraphicsState();
    }

    /**
     * Save the current state.
     */
    @Override
    protected void afterSaveTransaction( RenderMark mark ) {

        // Pending state is flushed first so that the mark records the values actually in effect.
        applyPendingState();
        saveState( ( PdfGraphicsState ) mark );
    }

    /**
     * Restore the current state.
     */
    @Override
    protected void afterRestoreTransaction( RenderMark mark ) {

        restoreState( ( PdfGraphicsState ) mark );
    }

    /**
     * Restore last saved state.
     */
    private void restoreState( PdfGraphicsState state ) {

        if( contentObject.children != null ) {
            if( contentStream2 != null ) {
                int pos = contentObject.children.indexOf( contentStream2 );
                // The current block is dropped if it sits at or beyond the restore size. The
                // setSize below cuts it out of contentObject, and later writes would otherwise go
                // into a block that is no longer part of the page.
                if( pos == -1 || pos >= state.alphaStroke ) {
                    contentStream2 = null;
                }
            }
            contentObject.children.setSize( state.alphaStroke );
        }

        // overlayObjects and its children list must exist here; unlike the other streams, they are
        // not checked for null.
        overlayObjects.children.setSize( state.boxHeight );

        if( auxObjects != null && auxObjects.children != null ) {
            auxObjects.children.setSize( state.cornerRadius );
        }
        renderContext = state.elementRef;
        currentFont = state.drawState;
        currentFontSize = state.drawFlags;
        currentFontMetrics = state.fontMetrics;
        fontIndex = state.baseY;
        fillCache = state.alphaFill;
        fillAlpha = state.savedScale;
        // Fill and stroke colors are set to unknown because the content that set them may have
        // been truncated. The next drawing operation must write its color again.
        fillColor = -1;
        strokeColor = -1;
        savedLineWidth = state.alpha;
        if( currentStream.children != null ) {
            currentStream.children.setSize( state.cornerX );
        }
        if( annotationList.children != null ) {
            // Annotations past the mark are freed, or reset if they are the signature field,
            // before the list is truncated.
            truncateAnnotations( state.cornerY );
        }
        if( graphicsStateObject != null && graphicsStateObject.children != null ) {
            graphicsStateObject.children.setSize( state.cornerRadius2 );
        }
        if( shadingStream != null && shadingStream.children != null ) {
            shadingStream.children.setSize( state.borderWidth );
        }
        backgroundPath = null;
        deferredErrorCount = state.arcAngle;
        // Deferred errors recorded after the mark are discarded together with the content.
        if( getDeferredErrors() != null ) {
            getDeferredErrors().setSize( deferredErrorCount );
        }
        graphicsState = state.graphicsState;
        drawState = state.fillState;
        restoreDepth( state.dashIndex );
        // The marked level is clamped only after the depth has been restored to the saved value.
        clampMarkedLevel();
        pendingFill = false;
    }

    /**
     * Remove annotations
     *
     * @param fromIndex starting index to remove.
     */
    private void truncateAnnotations( int fromIndex ) {

        if( annotationList != null && annotationList.children != null ) {
            for( int i = fromIndex; i < annotationList.children.size(); i++ ) {
                PdfStream obj = ( PdfStream ) annotationList.children.elementAt( i );
                // Objects of type 144 are the resettable signature object. They must be the page's
                // signField, and they are marked for reset instead of being freed, so the field
                // survives an undo. Any other type of object raises an error.
                if( obj.objectType == 144 ) {
                    ReportResettableObject sig = ( ReportResettableObject )obj;
                    if( signField == null ) {
                        throw new IllegalStateException( "sign annotation field not found" );
                    }
                    if( !signField.equals( sig ) ) {
                        throw new IllegalStateException( "sign annotation already set" );
                    }
                    signField.setReset( true );
                } else {
                    obj.writeFree();
                }
            }
            // Children are cut off only after every removed annotation has been freed or reset in
            // the loop above.
            annotationList.children.setSize( fromIndex );
        }
    }

    /**
     * The a transaction can do a undo.
     */
    @Override
    protected boolean canRestore() {

        // Transactions on this renderer can always be undone by restoreState.
        return true;
    }

    /**
     * Copy render mark state to the given renderer and as a subreport
     */
    @Override
    protected void copyStateTo( ReportRenderer r, Subreport subreport ) {

        alphaApplied = false;
        // The state is pushed before the base class copies its state, so this renderer can return
        // to it after the subreport.
        pushState();
        super.copyStateTo( r, subreport );
        PdfRenderer config = ( PdfRenderer ) r;
        //pdf speciffic
        config.pageHeight = pageHeight;
        config.paperWidthTwips = paperWidthTwips;
        config.currentFont = currentFont;
        config.currentFontSize = currentFontSize;
        config.currentFontMetrics = currentFontMetrics;
        config.fontIndex = fontIndex;
        config.resetStrokeState();
        config.annotationList = annotationList;
        //austausche des contentobjects
        config.contentObject = createDetachedObject( 5, annotsRef, true, 1 );
        config.auxObjects = createDetachedObject( 5, annotsRef, true, 1 );
        config.overlayObjects = createDetachedObject( 5, annotsRef, true, 1 );
        config.currentObject = currentObject;
        config.annotsRef = annotsRef;
        config.extGStateRef = extGStateRef;
        config.contentStream = contentStream;
        config.currentStream = currentStream;
        config.contentStream2 = contentStream2;
        config.imageCount = imageCount;
        config.graphicsState = graphicsState;
        savedBlock = null;
        //aus der render pool
        config.layout = layout;
        config.fontTable = fontTable;
        int alpha;
        int foreColor = BorderUtil.getForeColor( subreport );
        int alpha2 = ColorUtil.getAlpha( foreColor );
        int backColor = BorderUtil.getBackColor( subreport );
        alpha = ColorUtil.getAlpha( backColor );
        boolean hasBack = alpha != 0;
        boolean hasFore = alpha2 != 0 && ( BorderUtil.getTopBorderStyle( subreport ) != 0 ||
                BorderUtil.getRightBorderStyle( subreport ) != 0 || BorderUtil.getBottomBorderStyle( subreport ) != 0 ||
                BorderUtil.getLeftBorderStyle( subreport ) != 0 );
        boolean hasShadow = BorderUtil.hasDropShadow( subreport ) && alpha2 != 0;
        if( hasBack || hasFore || hasShadow ) {
            // draw background and border
            if( hasBack || hasFore ) {
                contentStream2 = new CellSink( 3, null );
                if( hasBack ) {
                    // applyPaint reports whether an alpha state is now in effect. A plain fill
                    // color is handed to the subreport renderer only when no alpha was applied.
                    alphaApplied = applyPaint( alpha, backColor & 0xffffff, alphaApplied, false );
                    if( !alphaApplied ) {
                        config.fillColor = backColor & 0xffffff;
                    }
                }
                if( hasFore ) {
                    alphaApplied = applyPaint( alpha2, foreColor & 0xffffff, alphaApplied, true );
                }
                // The background and border block is kept for drawSubreportPage, which draws the
                // borders once the subreport content has been merged. contentStream2 is cleared so
                // that later content does not go into that block.
                savedBlock = contentStream2;
                contentStream2 = null;
            }
        }
    }

    /**
     * Write a {@link Subreport} in from another {@link PdfRenderer}.
     * <p>
     * {@inheritDoc}
     * </p>
     */
    @Override
    protected void drawSubreportPage( ReportRenderer r, Subreport subreport, int currentPage, boolean firstDraw, byte[] region ) throws ReportException {

        if( subreport.isOnDemand() ) {
            Text text = createSubreportText( subreport );
            text.hyperlinkUrl = buildSubreportUrl( "pdf", subreport );
            layoutText( text, subreport.height );
            return;
        } else {
            PdfRenderer source = ( PdfRenderer ) r;
            // Children are appended in this order: the subreport's overlay content first, then its
            // aux content, then its main content. Each source stream is reset only after it has
            // been appended.
            contentObject.addChildren( source.overlayObjects );
            contentObject.addChildren( source.auxObjects );
            source.auxObjects.reset();
            contentObject.addChildren( source.contentObject );
            source.contentObject.reset();
            source.overlayObjects.reset();
            currentFont = source.currentFont;
            currentFontSize = source.currentFontSize;
            fontIndex = source.fontIndex;
            currentFontMetrics = source.currentFontMetrics;
            imageCount = source.imageCount;
            // The absolute position adds the subreport's own position, the current band position,
            // the page offset and the subreport offset.
            int top = subreport.y + currentY + getOffsetY() + subreportOffsetY;
            int left = subreport.x + currentX + getOffsetX() + subreportOffsetX;
            if( savedBlock != null ) {
                boolean hasForeColor = BorderUtil.getForeColor( subreport ) != -1;
                drawElementBorders( subreport, savedBlock, left, top, subreport.width, currentPage, hasForeColor );
                int foreColor = BorderUtil.getForeColor( subreport );
                int alpha2 = ColorUtil.getAlpha( foreColor );
                int foreColor2 = foreColor & 0xffffff;
                if( BorderUtil.hasDropShadow( subreport ) && alpha2 != 0 ) {
                    alphaApplied = fillPolygon( alpha2, foreColor2, alphaApplied, arrowPoints );
                }
            }
            resetStrokeState();
            contentStream2 = source.contentStream2;
            graphicsState = source.graphicsState;
            // When alpha was applied, the saved block is written and the extra stack level is
            // closed, matching the level opened in copyStateTo.
            if( alphaApplied ) {
                writeContentBlock( savedBlock.content );
                decrementStackLevel();
            }
        }
    }

    /**
     * Reset the buffers to the state before the band part.
     * <p>
     * {@inheritDoc}
     * </p>
     */
    @Override
    protected void onRenderPart( RenderBand band, boolean closed ) throws ReportException {

        pendingFill = false;
        // Once a closed part has been rendered, later parts leave the buffers untouched. Only
        // pendingFill is still reset.
        if( sectionStarted ) {
            return; //do not start nested sections
        }
        restoreBuffers();
        // An open part restores the buffers but does not mark the section as started, so a later
        // part restores them again.
        if( !closed ) {
            return;
        }
        sectionStarted = true;
    }

    /**
     * Reset all buffers to their saved sizes.
     */
    private void restoreBuffers() {

        if( contentObject.children != null ) {
            if( contentStream2 != null ) {
                int blockPos = contentObject.children.indexOf( contentStream2 );
                // The same rule as in restoreState applies here. A block at or past contentCount
                // is cut away by the following setSize, so it must no longer be used as the
                // current block.
                if( blockPos == -1 || blockPos >= contentCount ) {
                    contentStream2 = null; //band fully removed
                }
            }
            contentObject.children.setSize( contentCount );
        }
        restoreFields();
        if( overlayObjects.children != null ) {
            overlayObjects.children.setSize( overlayMark );
        }
        if( auxObjects != null ) {
            // If auxObjects is set, its children list must exist; only the stream itself is
            // checked.
            auxObjects.children.setSize( auxCount );
        }
        if( annotationList != null && annotationList.children != null ) {
            truncateAnnotations( annotCount );
        }
    }

    /**
     * Restore members after inner band.
     */
    private void restoreFields() {

        renderContext = pendingRenderContext;
        currentFont = pendingFont;
        currentFontSize = pendingFontSize;
        currentFontMetrics = pendingFontMetrics;
        fontIndex = pendingFontIndex;
        fillCache = pendingFillCache;
        fillAlpha = pendingFillAlpha;
        //invalidate cache
        fillColor = -1;
        strokeColor = -1;
        savedLineWidth = pendingLineWidth;
        if( currentStream.children != null ) {
            currentStream.children.setSize( currentStreamCount );
        }
        truncateAnnotations( annotCount );
        if( graphicsStateObject != null ) {
            graphicsStateObject.children.setSize( graphicsStateCount );
        }
        if( shadingStream != null ) {
            shadingStream.children.setSize( shadingCount );
        }
        backgroundPath = null;
        // remove errors from nested group
        if( getDeferredErrors() != null ) {
            getDeferredErrors().setSize( deferredErrorCount );
        }
    }

    /**
     * Add a annotation (an link) to the annotation list.
     */
    void addUriAnnotation( int left, int top, int right, int bottom, String destinationId ) {

        PdfStream annot = createObject( 11, annotationList, false, 0 );
        // The annotation is added to the list before its dictionary is filled, so an undo also
        // removes it.
        annotationList.addElement( annot );
        BinaryWriter buffer = annot.buffer;
        buffer.write( PdfConstants.ANNOT_DICT_START );
        buffer.write( PdfConstants.SUBTYPE_LINK );
        buffer.write( PdfConstants.RECT_KEY );
        buffer.writeCoordinate( left );
        buffer.write( ' ' );
        buffer.writeCoordinate( top );
        buffer.write( ' ' );
        buffer.writeCoordinate( right );
        buffer.write( ' ' );
        buffer.writeCoordinate( bottom );
        buffer.write( PdfConstants.ANNOT_BORDER_DEFAULTS );
        buffer.write( PdfConstants.ACTION_DICT_START );
        buffer.write( PdfConstants.URI_ACTION );
        buffer.write( BaseUtils.getBytes( destinationId ) );
        buffer.write( PdfConstants.URI_END );
        buffer.write( PdfConstants.DICT_END_ENDOBJ );
    }

    /**
     * Write a PDF rectangle array.
     */
    private static void writeRectArray( BinaryWriter buffer, int left, int bottom, int right, int top ) {
        // array of rect coordinates
        buffer.write( PdfConstants.RECT_KEY );
        // The values are written in the order left, bottom, right, top, and the array is closed
        // with ']'.
        buffer.writeInt( left );
        buffer.write( ' ' );
        buffer.writeInt( bottom );
        buffer.write( ' ' );
        buffer.writeInt( right );
        buffer.write( ' ' );
        buffer.writeInt( top );
        buffer.write( ']' );
    }

    /**
     * Write bytes as an escaped literal string for a PDF stream.
     */
    static void writeLiteralString( byte[] text, BinaryWriter output ) {

        // Null text writes nothing, not even empty parentheses.
        if( text != null ) {
            output.write( '(' );
            for( int i = 0; i < text.length; i++ ) {
                writeEscapedByte( text[i], output );
            }
            output.write( ')' );
        }
    }

    /**
     * Add a link for the hyperlink of the element.
     *
     * @see PdfRenderer#addLink(int,int,int,int,String,String)
     */
    @Override
    protected void drawHyperlinkElement( int xpos, int ypos, int width, int height, Element element, BinaryWriter targetBuffer ) {

        String url = element.evaluateHyperlinkUrl( this );
        // Positions and sizes are rounded to the nearest multiple of 15 before addLink scales them
        // back up. For example, xpos 100 with zero offsets gives (100 + 7) / 15 = 7, and addLink
        // turns that back into 105, so link rectangles snap to a 15-unit grid.
        addLink( ( xpos + currentX + subreportOffsetX + 7 ) / 15,
                ( ypos + currentY + subreportOffsetY + 7 ) / 15,
                ( width + 7 ) / 15,
                ( height + 7 ) / 15, url, null );
    }

    /**
     * Convert this link to translate into the current page offset.
     *
     * @see PdfRenderer#addUriAnnotation(int,int,int,int,String)
     */
    @Override
    public void addLink( int x, int y, int width, int height, String hlKey, String hlTarget ) {

        // A null, empty or whitespace-only key produces no annotation at all.
        if( hlKey == null || hlKey.trim().length() == 0 ) {//check for empty id
            return;
        }
        // Grid units are converted back by multiplying by 15, and the page offsets are added.
        // toPdfY then flips both edges, so the top edge y ends up above the bottom edge y +
        // height.
        y = y * 15 + getOffsetY();
        x = x * 15 + getOffsetX();
        addUriAnnotation( x, toPdfY( y ), x + width * 15, toPdfY( y + height * 15 ), hlKey );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int layoutFieldElement( FieldElement fieldElement, int yStart ) throws ReportException {

        ScalingAttributes.canGrowElement( fieldElement );

        int yEnd = drawTextElement( fieldElement, contentBuffer, yStart );
        return yEnd;
    }

    /**
     * Create the info dictionary object if not already done.
     */
    private void ensureInfoObject() {

        if( infoObject != null ) {
            return;
        }
        // The info object is created once, and its dictionary is opened on first use by either
        // writeInfo or writeDate.
        infoObject = createObject( 15, null, false, 0 );
        infoObject.write( PdfConstants.DICT_START );
    }

    /**
     * Write a date also the given stream.
     */
    private void writeDate( final Date date ) {

        ensureInfoObject();
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime( date );
        DecimalFormat df = new DecimalFormat( "00" );
        // With encryption, the whole date string is built first and passed to writeProcessedString
        // as a single piece. Without it, the date is written directly into parentheses.
        if( isEncrypted() ) {
            BinaryWriter data = new BinaryWriter();
            data.write( BaseUtils.getBytes( "D:" ) );
            data.writeInt( cal.get( Calendar.YEAR ) );
            // Calendar months start at zero, so 1 is added. January is written as "01".
            data.write( BaseUtils.getBytes( df.format( cal.get( Calendar.MONTH ) + 1 ) ) );
            data.write( BaseUtils.getBytes( df.format( cal.get( Calendar.DAY_OF_MONTH ) ) ) );
            data.write( BaseUtils.getBytes( df.format( cal.get( Calendar.HOUR_OF_DAY ) ) ) );
            data.write( BaseUtils.getBytes( df.format( cal.get( Calendar.MINUTE ) ) ) );
            data.write( BaseUtils.getBytes( df.format( cal.get( Calendar.SECOND ) ) ) );
            // The zone offset is in milliseconds. For example, 19800000 gives offHour 5 and offMin
            // 30, written as +05'30.
            int offset = cal.get( Calendar.ZONE_OFFSET );
            int offHour = Math.abs( offset ) / 3600000;
            int offMin = ( Math.abs( offset ) % 3600000 ) / ( 60 * 1000 );
            // A zero offset writes Z_OP followed by 00'00; the hour and minute digits are always
            // written.
            if( offset > 0 ) {
                //+
                data.write( '+' );
            } else if( offset < 0 ) {
                //-
                data.write( '-' );
            } else {
                //no tz set
                data.write( PdfConstants.Z_OP );
            }
            data.write( BaseUtils.getBytes( df.format( offHour ) ) );
            data.write( '\'' ); // 39 = (')
            data.write( BaseUtils.getBytes( df.format( offMin ) ) );

            writeProcessedString( data.toByteArray(), infoObject.buffer, infoObject.objectNumber, 0 );
            try {
                data.close();
            } catch( Throwable th ) {
                // ignore
            }
        } else {
            infoObject.write( BaseUtils.getBytes( "(D:" ) );
            infoObject.writeInt( cal.get( Calendar.YEAR ) );
            String currentMonth = df.format( cal.get( Calendar.MONTH ) + 1 );
            infoObject.write( BaseUtils.getBytes( currentMonth ) );
            infoObject.write( BaseUtils.getBytes( df.format( cal.get( Calendar.DAY_OF_MONTH ) ) ) );
            infoObject.write( BaseUtils.getBytes( df.format( cal.get( Calendar.HOUR_OF_DAY ) ) ) );
            infoObject.write( BaseUtils.getBytes( df.format( cal.get( Calendar.MINUTE ) ) ) );
            infoObject.write( BaseUtils.getBytes( df.format( cal.get( Calendar.SECOND ) ) ) );

            int offset = cal.get( Calendar.ZONE_OFFSET );
            int offHour = Math.abs( offset ) / 3600000;
            int offMin = ( Math.abs( offset ) % 3600000 ) / ( 60 * 1000 );
            if( offset > 0 ) {
                //+
                infoObject.writeByte( ( byte ) '+' );
            } else if( offset < 0 ) {
                //-
                infoObject.writeByte( ( byte ) '-' );
            } else {
                //no tz set
                infoObject.write( PdfConstants.Z_OP );
            }
            infoObject.write( BaseUtils.getBytes( df.format( offHour ) ) );
            infoObject.writeByte( ( byte ) '\'' );
            infoObject.write( BaseUtils.getBytes( df.format( offMin ) ) );
            infoObject.write( PdfConstants.CLOSE_STRING_PAREN );
        }
    }

    /**
     * Write the info dictionary with author, producer, dates, title, subject and keywords.
     */
    private void writeInfo() {

        ensureInfoObject();
        SummaryInfo summary = getSummaryInfo();
        String s = summary.getAuthor();
        if( s != null && s.length() > 0 ) {
            infoObject.write( PdfConstants.AUTHOR_KEY );
            writeProcessedString( BaseUtils.getBytes( s ), infoObject.buffer, infoObject.objectNumber, 0 );
        }
        // The producer is written only when it is set and not empty.
        if( producer != null && producer.length() > 0 ) {
            infoObject.write( PdfConstants.PRODUCER_KEY );
            writeProcessedString( BaseUtils.getBytes( producer ), infoObject.buffer, infoObject.objectNumber, 0 );
        }
        if( summary.getCreated() != null ) {
            infoObject.write( PdfConstants.CREATION_DATE_KEY );
            writeDate( summary.getCreated() );
        }

        // The modification date is always written, while the creation date is written only when
        // one is set.
        infoObject.write( PdfConstants.MOD_DATE_KEY );
        writeDate( getModifiedDate() );

        s = summary.getReportTitle();
        if( s != null && s.length() > 0 ) {
            infoObject.write( PdfConstants.TITLE_KEY );
            writeProcessedString( BaseUtils.getBytes( s ), infoObject.buffer, infoObject.objectNumber, 0 );

        }
        String subject = summary.getSubject();
        // Subject and keywords are written only in PDF/A mode, and only when they are not empty.
        if( subject != null && subject.length() != 0 && isPdfAMode() ) {
            infoObject.write( PdfConstants.SUBJECT_KEY );
            writeProcessedString( BaseUtils.getBytes( subject ), infoObject.buffer, infoObject.objectNumber, 0 );
        }
        if( summary.getKeywords() != null && summary.getKeywords().length() > 0 && isPdfAMode() ) {
            infoObject.write( PdfConstants.KEYWORDS_KEY );
            writeProcessedString( BaseUtils.getBytes( summary.getKeywords() ), infoObject.buffer, infoObject.objectNumber, 0 );
        }

        infoObject.write( PdfConstants.DICT_END_ENDOBJ );

        // The trailer buffer exists only after writeInfo has run, and it holds the reference to
        // the info object.
        trailerBuffer = new BinaryWriter();
        trailerBuffer.write( PdfConstants.INFO_KEY );
        trailerBuffer.writeInt( infoObject.objectNumber );
        trailerBuffer.write( PdfConstants.REF_SEPARATOR );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int layoutCrossTab( CrossTab crossTab, int yStart ) throws ReportException {

        return super.layoutCrossTab( crossTab, yStart );
    }

    // Text
    /**
     * {@inheritDoc}
     */
    @Override
    protected int layoutText( Text textElement, int yStart ) throws ReportException {

        ScalingAttributes.canGrowElement( textElement );
        // The shared buffer is emptied before each text so that no data is left over from the
        // previous element.
        clipBuffer.setLength( 0 );
        //write the text
        int yEnd = drawTextElement( textElement, contentBuffer, yStart );
        return yEnd;
    }

    /**
     * Fill a rectangle with the bullet color.
     */
    private void fillRect( int xpos, int ypos, int width, int height ) {

        int backColor = RDC.toCcColor( CCConstants.BULLET_COLOR );
        final int OFFSET = 5;
        // draw the rect
        xpos += OFFSET;
        ypos += OFFSET;
        // The rectangle is shifted by 5 in each direction. The far corner is passed as xpos +
        // width - 20, so a width of 100 starting at 0 spans from 5 to 85.
        drawFilledQuad( xpos, ypos, xpos + width - 10 - 10, ypos + height - 10 - 10, backColor, backColor );
    }

    /**
     * Draw an oval outline with the bullet color.
     */
    private void drawOval( int xpos, int ypos, int width, int height ) {

        int backColor = RDC.toCcColor( CCConstants.BULLET_COLOR );
        // A fill color of -1 draws only the outline. fillOval passes the bullet color for both
        // stroke and fill.
        drawArcPath( xpos + getOffsetX() + subreportOffsetX + currentX, toPdfY( ypos + getOffsetY() + subreportOffsetY + currentY ), width, height, 0, 360, backColor, -1, 1, 20, true );
    }

    /**
     * Fill an oval with the bullet color.
     */
    private void fillOval( int xpos, int ypos, int width, int height ) {

        // The position is made absolute and flipped to bottom-origin before drawing.
        xpos += getOffsetX() + subreportOffsetX + currentX;
        ypos = toPdfY( ypos + getOffsetY() + subreportOffsetY + currentY );
        int backColor = RDC.toCcColor( CCConstants.BULLET_COLOR );

        drawArcPath( xpos, ypos, width, height, 0, 360, backColor, backColor, 1, 20, true );
    }

    /**
     * Prepare all fonts of this pdf.
     */
    private void prepareFonts() {

        for( int i = 0; i < fontList.size(); i++ ) {
            DrawState f = ( DrawState ) fontList.elementAt( i );
            if( f == null ) {
                BaseUtils.error( "prepare fonts f=null" ); //$NON-NLS-1$
            } else {
                // Each font is prepared on its own, so a failure is logged and the remaining fonts
                // are still prepared.
                try {
                    f.prepare( this );
                } catch( Throwable exc ) {
                    BaseUtils.error( exc.getMessage() );
                }
            }
        }
    }

    /**
     * Generate the correct id.
     *
     * @return String as a unique id
     */
    String generateUniqueId() {

        // The id is six base-6 digits, each written as a letter A to F, followed by '+'. Counter 1
        // gives "AAAAAB+" and counter 7 gives "AAAABB+". Only counter values 0 to 46655 produce
        // distinct digit strings; higher digits are not written.
        char[] localBuffer = new char[ 7];
        int base = ++idCounter;
        for( int i = 5; i >= 0; i-- ) {
            localBuffer[i] = ( char ) ( base % 6 + 'A' );
            base /= 6;
        }
        localBuffer[6] = '+';
        return new String( localBuffer );
    }

    /*
     * --------------------------------------
     * Utility methods
     * --------------------------------------
     */
    /**
     * Write a escaped byte to an pdf object.
     */
    static void writeEscapedByte( final byte b1, final BinaryWriter buffer ) {

        // The PDF literal-string delimiters '(' (40) and ')' (41), and backslash (92), are escaped
        // with a backslash. The control characters below use their named escapes.
        switch( b1 ) {
            case 40:
            case 41:
            case 92:
                buffer.write( '\\' );
                buffer.write( b1 );
                break;
            case 10:
                buffer.write( '\\' );
                buffer.write( 'n' );
                break;

            case 13:
                buffer.write( '\\' );
                buffer.write( 'r' );
                break;

            case 9:
                buffer.write( '\\' );
                buffer.write( 't' );
                break;
            case 8:
                buffer.write( '\\' );
                buffer.write( 'b' );
                break;
            case 12:
                buffer.write( '\\' );
                buffer.write( 'f' );
                break;
            // All other bytes, including values outside ASCII, are written unchanged.
            default:
                buffer.write( b1 );
        }
    }

    /*
     * --------writing pdf----------
     * --------writing pdf----------
     * this methods does write a pdf
     * --------writing pdf----------
     * --------writing pdf----------
     */
    /**
     * Write a catalog to a given pdf stream.
     * If outlines are given, the page mode 'bookmarks' or 'pages' is written to the catalog.
     *
     * @param stream to write catalog
     * @param pages {@link PdfStream} pages
     * @param outlines {@link PdfStream} outlines, may be null
     * @param acroform {@link PdfStream} acroform, may be null
     * @param pageModeLayout PDF catalog parameter PageMode and PageLayout
     * @param extraData may be null, additional data to write
     * @param nullData may be null, additional data to write
     */
    private static void writeCatalog( PdfStream stream, PdfStream pages, PdfStream outlines, PdfStream acroform, String pageModeLayout, byte[] extraData,
                                      byte[] nullData ) {

        BinaryWriter buffer = stream.buffer;
        // Write the main catalog
        buffer.write( PdfConstants.CATALOG_PAGES_START );
        buffer.writeInt( pages.objectNumber );
        buffer.write( PdfConstants.REF_SEPARATOR );
        if( outlines != null ) {
            buffer.write( PdfConstants.OUTLINES_KEY );
            buffer.writeInt( outlines.objectNumber );
            buffer.write( PdfConstants.REF_SEPARATOR );
            // The page mode is written only when outlines exist. Values other than "bookmarks" or
            // "pages" leave it out.
            if( "bookmarks".equals( pageModeLayout ) ) {
                buffer.write( PdfConstants.PAGE_MODE_OUTLINES );
            } else if( "pages".equals( pageModeLayout ) ) {
                buffer.write( PdfConstants.PAGE_MODE_THUMBS );
            }
        }
        if( acroform != null ) {
            buffer.write( BaseUtils.getBytes( "/AcroForm " ) ); //$NON-NLS-1$
            buffer.write( acroform.objectHeader );
        }
        if( extraData != null ) {
            buffer.write( extraData );
        }
        if( nullData != null ) {
            buffer.write( nullData );
        }
        buffer.write( PdfConstants.DICT_END_ENDOBJ );
    }

    /**
     * Write the pages. This 'pages' is a parent object with children.
     */
    private static void writePagesNode( PdfStream stream, int pageWidth, int pageHeight ) {

        BinaryWriter buffer = stream.buffer;
        buffer.write( PdfConstants.PAGES_COUNT_START );
        // Count is the number of direct page children, and Kids lists the object number of each
        // one in the same order.
        int pageCount = stream.children.size();
        buffer.writeInt( pageCount );
        buffer.write( PdfConstants.KIDS_KEY );
        for( int i = 0; i < pageCount; i++ ) {
            PdfStream page = ( PdfStream ) stream.children.elementAt( i );
            buffer.writeInt( page.objectNumber );
            buffer.write( PdfConstants.REF_SEPARATOR );
        }
        buffer.write( ']' );
        writeMediaBox( buffer, pageWidth, pageHeight );
        buffer.write( PdfConstants.DICT_END_ENDOBJ );
    }

    /**
     * Write the outlines starting at the root node.
     */
    private void writeOutlines() {

        collectGroupNodes();
        writeOutlineNode( currentGroupNode, null, null );
    }

    /**
     * Write an outline node with its siblings and recursively its children.
     */
    private void writeOutlineNode( PdfStream current, PdfStream prev, PdfStream next ) {

        if( current == null ) {
            return;
        }
        BinaryWriter buffer = current.buffer;

        int childrenCount;
        if( current.children == null ) {
            childrenCount = 0;
        } else {
            childrenCount = current.children.size();
        }

        // Write
        if( ( ( Integer ) current.getUserData( 0 ) ).intValue() == 0 ) {
            // Root node
            buffer.write( PdfConstants.OUTLINES_COUNT_START );
            buffer.writeInt( childrenCount );
        } else if( childrenCount == 0 ) {
            buffer.write( PdfConstants.DICT_START );
        } else {
            // Other nodes are closed
            buffer.write( PdfConstants.COUNT_KEY_START );
            // A negative Count marks an outline item as closed. Three children are written as -3.
            buffer.writeInt( -childrenCount ); // -ve number indicates item is closed
        }

        current.writeOutlineItem( prev, next );

        // Each child is written with its previous and next sibling. The first child has no
        // previous sibling and the last has no next, which links the siblings as a chain.
        PdfStream child = null;
        if( childrenCount != 0 ) {
            child = ( PdfStream ) current.children.elementAt( 0 );
        }
        prev = null;
        for( int i = 0; i < childrenCount; i++ ) {
            PdfStream currentChild = child;
            if( i < childrenCount - 1 ) {
                child = ( PdfStream ) current.children.elementAt( i + 1 );
            } else {
                child = null;
            }
            writeOutlineNode( currentChild, prev, child );
            prev = currentChild;
        }
    }

    /**
     * Convert a value relative to the page height divided by 20.
     *
     * @param pdfX the value to convert
     * @return the page height divided by 20 minus the value
     */
    private int toPdfX( int pdfX ) {

        return pageHeight / 20 - pdfX;
    }

    /**
     * Convert a y-pos from top to a y-pos from the bottom of the page.
     *
     * @param pdfY in twips
     * @return the y-pos from the bottom
     */
    int toPdfY( int pdfY ) {

        // This flips a top-origin y to bottom-origin. With pageHeight 16838, y 1000 becomes 15838.
        return pageHeight - pdfY;
    }

}
