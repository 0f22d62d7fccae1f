package com.inet.report;

import com.inet.lib.list.IntObjectMap;
import com.inet.lib.list.ObjectList;
import com.inet.report.util.BinaryWriter;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Composite;
import java.awt.FontMetrics;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * This class is capable to create a PDF-Document
 */
public class PdfRenderer extends ExportRenderer {

    /**
     * Per-element drawing values kept with a render mark; the class is serializable, so keep
     * serialVersionUID unchanged while the field layout stays compatible.
     */
    static class PdfGraphicsState extends com.inet.report.renderer.base.RenderMark {

        private static final long serialVersionUID = 2807233971103526439L;

        FieldEvaluationException elementRef;

        DrawState drawState;

        int drawFlags;

        FontMetrics fontMetrics;

        int baseY;

        int fillColor;

        int fillIndex;

        int alpha;

        int alphaFill;

        int savedScale;
        int alphaStroke;

        int boxHeight;

        int cornerRadius;

        int cornerY;

        int cornerX;

        int arcAngle;

        GraphicsState lineState2;

        int minRadius;

        int borderWidth;

        int backPattern;

        GraphicsState pageBreakState;

    }

    private int fillColor = -1;
    private int strokeColor = -1;

    private ObjectList pdfObjects;

    private int objectCount;

    private PdfObject contentObject;

    private PdfObject graphicsStateObject;

    private ContentBlock contentStream2;
    private ObjectList fontList;
    private transient DrawState currentFont;

    private ObjectList imageObjects;

    private transient PdfObject auxObjects;

    private transient PdfObject overlayObjects;

    private float[] fillColorRgb = new float[3];

    private float[] fillRgb = new float[3];
    private IntObjectMap strokeAlphaMap;
    private IntObjectMap fillAlphaMap;
    /**
     * Last x position of the text.
     */
    private int lastX;
    /**
     * Last y position of the text.
     */
    private int lastY;

    private final BinaryWriter compressBuffer = new BinaryWriter();

    private class GraphicsState implements java.io.Serializable {

        static final long serialVersionUID = 8383876711183L;

        private BasicStroke stroke;
        private Paint fillPaint;
        private Paint strokePaint;
        private int fillAlpha = 255;
        private int strokeAlpha = 255;
        private Composite composite = AlphaComposite.SrcOver;
        private LineState state = new LineState();

        /**
         * Copies the renderer's four current values into the LineState so that restoreState can
         * put them back later.
         */
        private void captureState() {
            state.lineWidth = PdfRenderer.this.strokeColor;
            state.lineCap = PdfRenderer.this.fillColor;
            state.lineJoin = PdfRenderer.this.fillCache;
            state.miterLimit = PdfRenderer.this.fillAlpha;
        }

        /**
         * Restores only once per capture: applyState clears the LineState afterwards, so a second
         * call without a new capture writes -1 into all four renderer fields.
         */
        private void restoreState() {
            state.applyState();
        }

        /**
         * Puts stroke, paints, alphas (255 is opaque) and composite back to their defaults; the
         * captured LineState is left untouched.
         */
        private void resetState() {
            setStroke( null );
            strokePaint = null;
            strokeAlpha = 255;
            fillPaint = null;
            fillAlpha = 255;
            composite = AlphaComposite.SrcOver;
        }

        private void setStroke( BasicStroke stroke ) {
            this.stroke = stroke;
        }

        private BasicStroke getStroke() {
            return stroke;
        }

    }

    /**
     * -1 marks an unset value. lineJoin and miterLimit start at 0 and 20 and become -1 only after
     * the first clear().
     */
    class LineState {

        private int lineWidth = -1;
        private int lineCap = -1;
        private int lineJoin;
        private int miterLimit = 20;

        private void applyState() {
            PdfRenderer.this.strokeColor = lineWidth;
            PdfRenderer.this.fillColor = lineCap;
            PdfRenderer.this.fillCache = lineJoin;
            PdfRenderer.this.fillAlpha = miterLimit;
            clear();
        }

        private void clear() {
            lineWidth = -1;
            lineCap = -1;
            lineJoin = -1;
            miterLimit = -1;
        }
    }

    /**
     * Sets the last position to 0,0.
     */
    void resetPosition() {
        lastX = 0;
        lastY = 0;
    }

    /**
     * Writes a move to a location relative to the last position.
     *
     * @param x coordinate to move (absolute)
     * @param y coordinate to move (absolute)
     * @param out {@link BinaryWriter} to write to
     */
    private void writePosition( int x, int y, final BinaryWriter out ) {
        out.writeTwips( x - lastX );
        out.write( ' ' );
        out.writeTwips( y - lastY );
        out.write( PdfConstants.MOVE_TEXT );
        lastX = x;
        lastY = y;
    }

    /**
     * Writes the color components of {@link #fillColorRgb}.
     *
     * @param out {@link BinaryWriter} to write to
     */
    void writeStrokeRgb( final BinaryWriter out ) {
        for( int i = 0; i < 3; i++ ) {
            out.writeFloat( this.fillColorRgb[i] );
            out.write( ' ' );
        }
        out.write( PdfConstants.FILL_RGB );
    }

    /**
     * Refreshes fillColorRgb from the current fillColor first, so the written components never lag
     * behind the colour value. The fill colour operator is used.
     */
    private void writeStrokeColor( final BinaryWriter out ) {
        setFillColor( fillColor );
        for( int i = 0; i < 3; i++ ) {
            out.writeFloat( this.fillColorRgb[i] );
            out.write( ' ' );
        }
        out.write( PdfConstants.FILL_RGB );
    }

    /**
     * Writes the GraphicsState information.
     *
     * @param alpha value to set
     * @param out {@link BinaryWriter} to write to
     * @param stroke true to set stroke alpha, false to set fill alpha
     */
    void writeGraphicsState( final int alpha, final BinaryWriter out, final boolean stroke ) {
        PdfObject go = null;
        IntObjectMap alphamap;
        if( stroke ) {
            alphamap = isRootRenderer() ? strokeAlphaMap : ((PdfRenderer)getParentRenderer()).strokeAlphaMap;
        } else {
            alphamap = isRootRenderer() ? fillAlphaMap : ((PdfRenderer)getParentRenderer()).fillAlphaMap;
        }
        if( alphamap == null ) {
            alphamap = new IntObjectMap();
            if( stroke ) {
                if( isRootRenderer() ) {
                    strokeAlphaMap = alphamap;
                } else {
                    ((PdfRenderer)getParentRenderer()).strokeAlphaMap = alphamap;
                }
            } else {
                if( isRootRenderer() ) {
                    fillAlphaMap = alphamap;
                } else {
                    ((PdfRenderer)getParentRenderer()).fillAlphaMap = alphamap;
                }
            }
        } else {
            // A lookup only makes sense for an existing map; a freshly created map is always a
            // miss.
            go = (PdfObject)alphamap.get( alpha );
        }
        byte[] ref;
        if( go == null ) {
            go = createObject( 24, null, false, 1 );
            BinaryWriter buffer = go.buffer;
            buffer.write( BaseUtils.getBytes( "<< /Type /ExtGState" ) );
            if( stroke ) {
                buffer.write( PdfConstants.STROKE_ALPHA_KEY );
            } else {
                buffer.write( PdfConstants.FILL_ALPHA_KEY );
            }
            // Alpha is mapped from 0..255 to 0..1, e.g. 128 becomes about 0.502.
            buffer.writeFloat( alpha / 255f );
            buffer.write( PdfConstants.DICT_END_ENDOBJ );

            // Names are numbered in order of first use within each map (/GSF0, /GSF1, ...). The
            // stroke and fill maps count separately, so the prefixes keep equal indexes from
            // clashing.
            int g = alphamap.size();
            if( stroke ) {
                ref = BaseUtils.getBytes( "/GSS" + g );
            } else {
                ref = BaseUtils.getBytes( "/GSF" + g );
            }
            go.setUserData( 0, ref );
            alphamap.put( alpha, go );
        } else {
            ref = (byte[])go.getUserData( 0 );
        }
        // The resource object that lists the ExtGStates is shared with the parent as well.
        // addUnique keeps a reused alpha from being listed twice.
        PdfObject pgo = isRootRenderer() ? graphicsStateObject : ((PdfRenderer)getParentRenderer()).graphicsStateObject;
        if( pgo == null ) {
            pgo = createObject( 24, null, false, 1 );
        }
        if( isRootRenderer() == false ) {
            ((PdfRenderer)getParentRenderer()).graphicsStateObject = pgo;
        }
        graphicsStateObject = pgo;
        graphicsStateObject.addUnique( go );

        out.write( ref );
        out.write( BaseUtils.getBytes( " gs " ) );

        // Only non-opaque alpha sets the content flag.
        if( alpha != 255 ) {
            this.setContentFlag( true );
        }
    }

    /**
     * Refreshes fillRgb from strokeColor, then writes it with the stroke colour operator.
     */
    private void writeFillColor( final BinaryWriter out ) {
        setStrokeColor( strokeColor );
        for( int i = 0; i < 3; i++ ) {
            out.writeFloat( this.fillRgb[i] );
            out.write( ' ' );
        }
        out.write( PdfConstants.STROKE_RGB );
    }

    /**
     * Returns index only when condition holds and the current font has that style flag set,
     * otherwise 0. currentFont must be non-null whenever condition is true.
     */
    private int flagIndex( final boolean condition, final int index ) {
        int result = 0;
        if( condition ) {
            boolean[] flags = currentFont.styleFlags;
            if( flags[index] ) {
                result = index;
            }
        }
        return result;
    }

    /**
     * Null and identity transforms write nothing, so no redundant matrix operator appears in the
     * stream.
     */
    private void writeTransform( final AffineTransform at, final BinaryWriter out ) {
        if( at != null && at.isIdentity() == false ) {
            double[] dd = new double[6];
            at.getMatrix( dd );
            writeTransform( out, dd, true );
        }
    }

    /**
     * Converts y into PDF page space before the relative move; contentStream2 must be open.
     */
    private void writeMoveTo( final int x, final int y ) {
        BinaryWriter content = contentStream2.content;
        int currentY = toPdfY( y );
        writePosition( x, currentY, content );
    }

    /**
     * The passed transform is only used for scaling. The offset is converted from twips to points
     * (1440 twips = 72 pt), followed by the font's shear. The scaled page transform, if any, is
     * applied last.
     */
    private AffineTransform transformWithOffset( AffineTransform at, final int x, final int y ) {
        AffineTransform at2 = null;
        at2 = scaleTransform( at );
        at = AffineTransform.getTranslateInstance( x / 20.0, y / 20.0 );
        at.concatenate( AffineTransform.getShearInstance( currentFont.shear, 0 ) );
        if( at2 != null ) {
            at2.concatenate( at );
        } else {
            at2 = at;
        }
        return at2;
    }

    /**
     * A null transform yields null, which transformWithOffset treats as "no page transform".
     */
    private AffineTransform scaleTransform( final AffineTransform at ) {
        AffineTransform at2 = null;
        if( at != null ) {
            double[] dd = new double[6];
            at.getMatrix( dd );
            double[] d2 = transformMatrix( dd, getPageWidthPt(), getPageHeightPt(), .75 );
            at2 = new AffineTransform( d2 );
        }
        return at2;
    }

    /**
     * The size passed in counts the free entry for object 0, which is why callers pass object
     * count + 1.
     */
    private static void writeReference( final BinaryWriter out, final int size ) {
        out.write( PdfConstants.XREF_START );
        out.writeInt( size );
        out.write( PdfConstants.XREF_FREE_ENTRY );
    }

    /**
     * position must be the byte offset where the xref table starts. /Encrypt is written only
     * together with /ID, and both ID array entries hold the same bytes.
     */
    private static void writeTrailer( final BinaryWriter out, final int position, final int objectCount,
            final BinaryWriter info, final PdfObject encryptionObject, final BinaryWriter idObject ) {
        out.write( PdfConstants.SIZE_KEY );
        out.writeInt( objectCount ); // object count and xref item
        if( info != null ) {
            info.writeTo( out );
        }
        out.write( PdfConstants.ROOT_REF );
        if( idObject != null ) {
            if( encryptionObject != null ) {
                out.write( BaseUtils.getBytes( "/Encrypt " ) );
                out.write( encryptionObject.objectHeader );
                out.write( 10 );
            }
            out.write( BaseUtils.getBytes( "/ID [<" ) );
            idObject.writeTo( out );
            out.write( BaseUtils.getBytes( ">\n<" ) );
            idObject.writeTo( out );
            out.write( BaseUtils.getBytes( ">]  " ) );
        }
        out.write( PdfConstants.STARTXREF );
        out.writeInt( position );
        out.write( PdfConstants.EOF_MARKER );
    }

    private static void writeMediaBox( final BinaryWriter out, final int width, final int height ) {
        out.write( PdfConstants.MEDIA_BOX_KEY );
        out.write( '0' );
        out.write( ' ' );
        out.write( '0' );
        out.write( ' ' );
        out.writeInt( width );
        out.write( ' ' );
        out.writeInt( height );
        out.write( ']' );
    }

    /**
     * Creates an {@link PdfObject}.
     *
     * @param type object type
     * @param parent parent object
     * @param isContainer true if the object contains other objects
     * @param streamType the stream type
     * @return created object
     */
    PdfObject createObject( final int type, final PdfObject parent, final boolean isContainer, final int streamType ) {
        if( id != 0 ) {
            return ((PdfRenderer)this.getParentRenderer()).createObject( type, parent, isContainer, streamType );
        }
        PdfObject pdfObject;
        switch( type ) {
            case 23:
                pdfObject = new PdfObject( this, ++objectCount, type, parent, isContainer, streamType );
                break;
            case 13:
                if( imageObjects == null ) {
                    imageObjects = new ObjectList();
                }
                // Form objects also get their position in imageObjects as an index, taken before
                // they are added.
                pdfObject = new PdfFormXObject( this, ++objectCount, type, parent, isContainer, streamType, imageObjects.size() );
                imageObjects.addElement( pdfObject );
                break;
            case 16:
                pdfObject = new DrawState( this, ++objectCount, type, parent, isContainer, streamType );
                // fontList must already exist here; it is not created lazily like imageObjects.
                fontList.addElement( pdfObject );
                break;
            case 33:
                pdfObject = new PdfSignatureObject( this, ++objectCount, type, parent, isContainer, streamType );
                break;
            case 34:
                pdfObject = new PdfSignatureForm( this, ++objectCount, type, parent, isContainer, streamType );
                break;
            case 144:
                pdfObject = new PdfResettableObject( this, ++objectCount, type, parent, isContainer, streamType );
                break;
            default:
                pdfObject = new PdfObject( this, ++objectCount, type, parent, isContainer, streamType );
                break;
        }
        pdfObjects.addElement( pdfObject );
        return pdfObject;
    }

    /**
     * Same like {@link #createObject(int, PdfObject, boolean, int)} but does not set an object number.
     * @param type object type
     * @param parent parent object
     * @param isContainer true if the object contains other objects
     * @param streamType the stream type
     * @return created object
     */
    PdfObject createDetachedObject( final int type, final PdfObject parent, final boolean isContainer, final int streamType ) {
        if( id != 0 ) {
            return ((PdfRenderer)this.getParentRenderer()).createObject( type, parent, isContainer, streamType );
        }
        PdfObject pdfObject = new PdfObject( this, 0, type, parent, isContainer, streamType );
        return pdfObject;
    }

    @Override
    void positionElement( final int bx, final int by, final int bw, final int bh, final Element e ) throws ReportException {
        if( com.inet.report.renderer.BorderUtil.getBackColor( e ) == -1 ) {
            return;
        }
        e.foreColor = -1;
        final int bh2 = by + currentY;
        drawBoxBorder( bx, bh2, bx + bw, bh2 + bh, e, false, 0, 0 );
    }

    /**
     * A chunk of page content. It registers itself on construction in the overlay, aux or main
     * content list; if that list is null, it is not registered anywhere.
     */
    class ContentBlock implements java.io.Serializable {

        private static final long serialVersionUID = 10738628378926277L;

        int elementType;

        BinaryWriter content;

        boolean closed = false;

        boolean saved = false;

        boolean pendingFlush = false;

        ContentBlock( final int iType, final BinaryWriter content2 ) {
            this( iType, false, content2 );
        }

        ContentBlock( final int iType, final boolean isOverlay, final BinaryWriter content2 ) {
            this( iType, isOverlay, false, content2, true );
        }

        ContentBlock( final int iType, final boolean isOverlay, final boolean inSequence, final BinaryWriter content2,
                final boolean pendingFlush2 ) {
            if( iType > 7 && iType <= 0 ) {
                BaseUtils.error( "error : Unknown element type: " + iType );
                elementType = 0;
            } else {
                elementType = iType;
            }
            content = new BinaryWriter();
            // Pending bytes are moved into this block and the source is emptied, so they are not
            // written twice. pendingFlush is only honoured when bytes were carried over.
            if( content2 != null && content2.size() != 0 ) {
                content2.writeTo( content );
                pendingFlush = pendingFlush2;
                content2.setLength( 0 );
            }
            // A text block opens a text object. The position is reset for relative moves, and the
            // font is cleared so the next text selects it again.
            if( isTextType() ) {
                content.write( PdfConstants.BEGIN_TEXT );
                resetPosition();
                currentFont = null;
            }

            if( isOverlay ) {
                if( overlayObjects != null ) {
                    overlayObjects.addElement( this );
                }
            } else {
                if( inSequence ) {
                    if( auxObjects != null ) {
                        auxObjects.addElement( this );
                    }
                } else {
                    if( contentObject != null ) {
                        contentObject.addElement( this );
                    }
                }
            }
        }

        /**
         * Writes at most once. The block is closed first, so the end-text operator and any pending
         * state pop are included.
         */
        void copyTo( final BinaryWriter out ) {
            if( saved ) {
                return;
            }
            this.closeContent();
            content.writeTo( out );
            saved = true;
        }

        /**
         * Idempotent. A text block ends its text object and becomes type 0. contentStream2 is
         * cleared in any case, so the next drawing call must open a new block.
         */
        void closeContent() {
            if( closed ) {
                return;
            }
            switch( elementType ) {
                case 1:
                case 2:
                    content.write( PdfConstants.END_TEXT );
                    currentFont = null;
                    elementType = 0;
                    break;
            }
            if( pendingFlush ) {
                popGraphicsState( content );
                pendingFlush = false;
            }
            contentStream2 = null;
            closed = true;
        }

        boolean isTextType() {
            switch( this.elementType ) {
                case 1:
                case 2:
                    return true;
            }
            return false;
        }

    }

    /**
     * Compresses the content of the given buffer.
     *
     * @param buffer uncompressed
     */
    void compressAndWrite( final BinaryWriter buffer ) {
        compress( buffer.getBuffer(), buffer.size() );
    }

    void compressBytes( final byte[] buffer ) {
        compress( buffer, buffer.length );
    }

    /**
     * compressBuffer is emptied even when buffer is null. The deflated data goes to
     * getContentBuffer(). The stream is closed before end() so remaining data is flushed before
     * native resources are released. Errors are logged, not thrown.
     */
    void compress( final byte[] buffer, final int length ) {
        compressBuffer.reset();
        if( buffer == null ) {
            return;
        }
        try {
            Deflater def = new Deflater();
            DeflaterOutputStream dos = new java.util.zip.DeflaterOutputStream( this.getContentBuffer(), def );
            dos.write( buffer, 0, length );
            dos.close();
            def.end();
        } catch( Throwable e ) {
            BaseUtils.error( e.getMessage() );
        }
    }

    /**
     * File layout: header, objects, xref table, trailer. position tracks the byte offset of every
     * object. An xref entry is written for every element, including locked ones that are not
     * copied; such an entry gets the same offset as the following object.
     */
    private static void writeObjects( final ObjectList oList, final BinaryWriter info, final PdfRenderer renderer,
            final PdfObject encryptionObject, final BinaryWriter idObject ) throws ReportException {
        final int count = oList.size();
        BinaryWriter out = new BinaryWriter();
        BinaryWriter trailer = new BinaryWriter();
        trailer.write( PdfConstants.TRAILER_START );
        BinaryWriter xref = new BinaryWriter();
        int position = 0;

        // write the PDF start string and binary comment
        out.write( PdfConstants.PDF_HEADER );
        out.write( PdfConstants.BINARY_COMMENT );
        position += PdfConstants.PDF_HEADER.length + PdfConstants.BINARY_COMMENT.length;

        writeReference( xref, count + 1 );

        PdfObject object;
        int offset = 0;
        int currentPage = 0;
        int signIndex = -1;
        PdfSignatureObject signatureObject = null;

        for( int i = 0; i < count; i++ ) {
            xref.write( BaseUtils.getBytes( PdfConstants.OFFSET_FORMAT.format( position ) ) );
            xref.write( PdfConstants.XREF_USED_ENTRY );

            object = (PdfObject)oList.elementAt( i );
            if( object.isUnlocked() ) {
                switch( object.objectType ) {
                    // A page object first writes out the previous page's pending content, then
                    // resets out.
                    case 3:
                        if( currentPage != 0 ) {
                            renderer.writePageContent( currentPage, out );
                            out.reset();
                        }
                        currentPage++;
                        break;
                    case 33:
                        signatureObject = (PdfSignatureObject)object;
                        signIndex = signatureObject.getPage();
                        // Receives the offsets before the signature object itself is copied;
                        // fillSignature completes it after the whole file is written.
                        signatureObject.writeByteRange( out.size(), position );
                    default:
                        break;
                }
                offset = object.copyTo( out );
                position += offset;
            }
            // Written objects are dropped from the list so their memory can be released during
            // output.
            oList.setElementAt( null, i );
            object = null;
        }

        // At this point position equals the start of the xref table, which is what startxref must
        // hold.
        writeTrailer( trailer, position, count + 1, info, encryptionObject, idObject );
        xref.writeTo( out );
        position += xref.size();

        trailer.writeTo( out );
        position += trailer.size();
        // Content of the last page: page content if the renderer has more pages than were emitted,
        // otherwise the current stream up to currentY.
        if( currentPage != 0 ) {
            if( renderer.getPageCount() > currentPage ) {
                renderer.writePageContent( currentPage, out );
            } else {
                // write last page content
                renderer.writeStreamContent( out, renderer.currentY );
            }
        }
        if( signatureObject != null ) {
            signatureObject.fillSignature( renderer, position, signIndex );
        }
    }

    private void writeRect( final int ax0, final int ay0, final int ax1, final int ay1, final BinaryWriter out,
            final int borderSize, int dotLength, final int backPattern ) {
        // Borders wider than 1 always use dot length 10. Without a border and without a back
        // pattern nothing is written.
        if( borderSize > 0 ) {
            if( borderSize != 1 ) {
                dotLength = 10;
            }
            writeLineStyle( borderSize, dotLength, out );
        } else if( backPattern == 0 ) {
            return;
        }
        out.writeTwips( ax0 );
        out.write( ' ' );
        out.writeTwips( ay0 - ay1 );
        out.write( ' ' );
        out.writeTwips( ax1 );
        out.write( ' ' );
        out.writeTwips( ay1 );
        out.write( ' ' );
        out.write( BaseUtils.getBytes( "re " ) );
        if( backPattern != 0 ) {
            if( borderSize > 0 ) {
                out.write( PdfConstants.FILL_STROKE );
            } else {
                out.write( PdfConstants.FILL );
            }
        } else {
            out.write( PdfConstants.STROKE );
        }
    }

    /**
     * The oval size is clamped to the box. If both dimensions are clamped, lineCurved becomes
     * false and the corner curves join without straight edges. The path is inset by half the
     * border width so the stroke stays inside the box; e.g. borderSize 20 moves each side in by
     * 10.
     */
    private void writeRoundedRect( final int xTwips, final int yTwips, final int x2Twips, final int y2Twips,
            final int ovalWidth, final int ovalHeight, final int lineStyle, final int borderSize, final int dotLength,
            final int backPattern, final int gradientColor2, final int backColor1, final boolean isFill,
            final boolean isBorder, final boolean setClip, boolean inContentBlock ) {
        // check for invalid sizes
        int smallW = Math.abs( x2Twips - xTwips );
        int smallH = Math.abs( y2Twips - yTwips );
        int min_x = ovalWidth;
        int min_y = ovalHeight;
        boolean lineCurved = true;
        if( min_x > smallW ) {
            min_x = smallW;
        }
        if( min_y > smallH ) {
            min_y = smallH;
        }
        if( min_x == smallW && min_y == smallH ) {
            lineCurved = false;
        }

        int[] boxEdgeX = new int[4];
        int[] boxEdgeY = new int[4];
        int[] lineEndX = new int[4];
        int[] lineEndY = new int[4];

        int x_Tw = min_x / 2;
        int min_y2 = min_y / 2;
        int x1_Tw = xTwips + (borderSize / 2);
        int x2_Tw = x2Twips - (borderSize / 2);
        int y1_Tw = yTwips - (borderSize / 2);
        int y2_Tw = y2Twips + (borderSize / 2);
        setEdgePoints( boxEdgeX, boxEdgeY, lineEndX, lineEndY, x_Tw, min_y2, x1_Tw, x2_Tw, y1_Tw, y2_Tw );

        // circle
        double weight = .523598775598298873;
        int circleOffsetX = (int)((x_Tw) * weight);
        // The y offset is truncated before scaling by 3/4. Example: min_y2 = 100 gives (int)52.35
        // = 52, then 39.
        int circleOffsetY = (int)((min_y2) * weight) * 3 / 4;
        int[] offsetX = new int[4];
        int[] offsetY = new int[4];
        int[] offsetX2 = new int[4];
        int[] offsetY2 = new int[4];
        setCornerPoints( offsetX, offsetX2, offsetY, offsetY2, x1_Tw, x2_Tw, y1_Tw, y2_Tw, circleOffsetX, circleOffsetY );
        boolean corner2 = true;

        boolean outerFill = isFill;
        // In double-line style the outer path is only stroked; the fill goes with the inner path.
        if( lineStyle == 2 ) {
            outerFill = false;
        }
        //fill
        if( isFill || isBorder ) {
            writeCornerPath( boxEdgeX, boxEdgeY, lineEndX, lineEndY, offsetX, offsetY, offsetX2, offsetY2, 4, corner2, outerFill,
                             isBorder, lineCurved );
        }

        // inner path of the double line style
        if( lineStyle == 2 ) {
            // The inner path is inset by twice the border width per side, so its width, height and
            // oval shrink by four times the border width.
            int innerX1 = x1_Tw + (borderSize * 2);
            int innerX2 = x2_Tw - (borderSize * 2);
            int innerY1 = y1_Tw - (borderSize * 2);
            int innerY2 = y2_Tw + (borderSize * 2);
            int innerW = smallW - (borderSize * 4);
            int innerH = smallH - (borderSize * 4);
            int innerMinX = min_x - (borderSize * 4);
            int innerMinY = min_y - (borderSize * 4);
            if( innerMinX > innerW ) {
                innerMinX = innerW;
            }
            if( innerMinY > innerH ) {
                innerMinY = innerH;
            }
            if( innerMinX == innerW && innerMinY == innerH ) {
                lineCurved = false;
            }
            int innerHalfX = innerMinX / 2;
            int innerHalfY = innerMinY / 2;
            int innerOffsetX = (int)((innerHalfX) * weight);
            int innerOffsetY = (int)((innerHalfY) * weight) * 3 / 4;
            setEdgePoints( boxEdgeX, boxEdgeY, lineEndX, lineEndY, innerHalfX, innerHalfY, innerX1, innerX2, innerY1, innerY2 );

            setCornerPoints( offsetX, offsetX2, offsetY, offsetY2, innerX1, innerX2, innerY1, innerY2, innerOffsetX, innerOffsetY );
            if( isFill || isBorder ) {
                writeCornerPath( boxEdgeX, boxEdgeY, lineEndX, lineEndY, offsetX, offsetY, offsetX2, offsetY2, 4, corner2,
                                 isFill, isBorder, lineCurved );
            }
        }
        //set clip
        if( setClip ) {
            // A graphics state is pushed only if none is open yet, and the stack level is raised
            // so the pop at the end stays balanced.
            int gradientsize = Math.round( gradientColor2 * .5f );
            inContentBlock = applyPaint( gradientsize, backColor1, inContentBlock, true );
            inContentBlock = applyPaint( gradientsize, backColor1, inContentBlock, false );
            BinaryWriter out = contentStream2.content;
            if( inContentBlock == false ) {
                flushPath( out );
                incrementStackLevel();
                inContentBlock = true;
            }
            // The inner pass overwrote the point arrays, so the outer geometry is rebuilt before
            // it is used for the clip.
            if( lineStyle == 2 ) {
                setEdgePoints( boxEdgeX, boxEdgeY, lineEndX, lineEndY, x_Tw, min_y2, x1_Tw, x2_Tw, y1_Tw, y2_Tw );
                setCornerPoints( offsetX, offsetX2, offsetY, offsetY2, x1_Tw, x2_Tw, y1_Tw, y2_Tw, circleOffsetX,
                                 circleOffsetY );
            }
            writePathSegments( boxEdgeX, boxEdgeY, lineEndX, lineEndY, offsetX, offsetY, offsetX2, offsetY2, 4, lineCurved,
                               out );

            x1_Tw = xTwips + 60 + 15;
            x2_Tw = x2Twips + 60 + 15;
            y1_Tw = yTwips - 60 - 15;
            y2_Tw = y2Twips - 60 - 15;

            x1_Tw = x1_Tw - 30;
            y1_Tw = y1_Tw + 30;

            setEdgePoints( boxEdgeX, boxEdgeY, lineEndX, lineEndY, x_Tw, min_y2, x1_Tw, x2_Tw, y1_Tw, y2_Tw );
            setCornerPoints( offsetX, offsetX2, offsetY, offsetY2, x1_Tw, x2_Tw, y1_Tw, y2_Tw, circleOffsetX, circleOffsetY );
            writePathSegments( boxEdgeX, boxEdgeY, lineEndX, lineEndY, offsetX, offsetY, offsetX2, offsetY2, 4, lineCurved,
                               out );
            // "h W* n" closes the path and makes it an even-odd clip without painting it. The
            // second clip repeats this with the box shifted by 30 twips.
            out.write( BaseUtils.getBytes( " h W* n\n" ) );
            x1_Tw = x1_Tw + 30;
            y1_Tw = y1_Tw - 30;

            setEdgePoints( boxEdgeX, boxEdgeY, lineEndX, lineEndY, x_Tw, min_y2, x1_Tw, x2_Tw, y1_Tw, y2_Tw );
            setCornerPoints( offsetX, offsetX2, offsetY, offsetY2, x1_Tw, x2_Tw, y1_Tw, y2_Tw, circleOffsetX, circleOffsetY );
            writePathSegments( boxEdgeX, boxEdgeY, lineEndX, lineEndY, offsetX, offsetY, offsetX2, offsetY2, 4, lineCurved,
                               out );
            out.write( BaseUtils.getBytes( " h W* n\n" ) );
            writePathSegments( boxEdgeX, boxEdgeY, lineEndX, lineEndY, offsetX, offsetY, offsetX2, offsetY2, 4, lineCurved,
                               out );
            out.write( BaseUtils.getBytes( " b\n" ) );
        }
        //end clip

        if( inContentBlock ) {
            // closeContent may have cleared the current block, so one is created to hold the pop
            // that matches the earlier push.
            if( contentStream2 == null ) {
                contentStream2 = new ContentBlock( 5, false, false, null, true );
            }
            popGraphicsState( contentStream2.content );
            decrementStackLevel();
        }
    }

    /**
     * Bézier control point pairs for corner i, in the same corner order as setEdgePoints.
     */
    private void setCornerPoints( final int[] offsetX, final int[] offsetX2, final int[] offsetY, final int[] offsetY2,
            final int x1_Tw, final int x2_Tw, final int y1_Tw, final int y2_Tw, final int circleOffsetX, final int circleOffsetY ) {
        offsetX[0] = x1_Tw;
        offsetY[0] = y1_Tw - circleOffsetY;
        offsetX2[0] = x1_Tw + circleOffsetX;
        offsetY2[0] = y1_Tw;

        offsetX[1] = x2_Tw - circleOffsetX;
        offsetY[1] = y1_Tw;
        offsetX2[1] = x2_Tw;
        offsetY2[1] = y1_Tw - circleOffsetY;

        offsetX[2] = x2_Tw;
        offsetY[2] = y2_Tw + circleOffsetY;
        offsetX2[2] = x2_Tw - circleOffsetX;
        offsetY2[2] = y2_Tw;

        offsetX[3] = x1_Tw + circleOffsetX;
        offsetY[3] = y2_Tw;
        offsetX2[3] = x1_Tw;
        offsetY2[3] = y2_Tw + circleOffsetY;
    }

    /**
     * For each corner, the start (cornerX/Y) and end (edgeX/Y) of its arc. Example: x1 = 0, x2 =
     * 1000 and x_Tw = 100 put corner 0's arc end at x 100 and corner 1's arc start at x 900.
     */
    private void setEdgePoints( final int[] cornerX, final int[] cornerY, final int[] edgeX, final int[] edgeY, final int x_Tw,
            final int min_y2, final int x1_Tw, final int x2_Tw, final int y1_Tw, final int y2_Tw ) {
        cornerX[0] = x1_Tw;
        cornerY[0] = y1_Tw - min_y2;
        edgeX[0] = x1_Tw + x_Tw;
        edgeY[0] = y1_Tw;

        cornerX[1] = x2_Tw - x_Tw;
        cornerY[1] = y1_Tw;
        edgeX[1] = x2_Tw;
        edgeY[1] = cornerY[0];

        cornerX[2] = x2_Tw;
        cornerY[2] = y2_Tw + min_y2;
        edgeX[2] = cornerX[1];
        edgeY[2] = y2_Tw;

        cornerX[3] = edgeX[0];
        cornerY[3] = y2_Tw;
        edgeX[3] = x1_Tw;
        edgeY[3] = cornerY[2];
    }

    /**
     * Every call opens a new content block, which goes to the aux list while a signature is being
     * drawn. corner2 picks a closed stroke when the path is not filled.
     */
    private void writeCornerPath( final int[] startX, final int[] startY, final int[] endX, final int[] endY,
            final int[] offsetX, final int[] offsetY, final int[] offsetX2, final int[] offsetY2, final int arrayLength,
            final boolean corner2, final boolean isFill, final boolean isBorder, final boolean lineCurved ) {
        boolean inContentBlock = isInSignature();
        contentStream2 = new ContentBlock( 5, false, inContentBlock, null, true );
        BinaryWriter out = contentStream2.content;
        writePathSegments( startX, startY, endX, endY, offsetX, offsetY, offsetX2, offsetY2, arrayLength, lineCurved, out );
        if( isFill ) {
            if( isBorder ) {
                out.write( PdfConstants.CLOSE_FILL_STROKE );
            } else {
                out.write( PdfConstants.FILL );
            }
        } else {
            if( corner2 ) {
                out.write( PdfConstants.CLOSE_STROKE );
            } else {
                out.write( PdfConstants.STROKE );
            }
        }
    }

    /**
     * Moves to the start of corner 0, then writes one curve per corner and a straight line to the
     * next corner's start. When corner2 is false, or after the last corner, no line is written;
     * closing the path is left to the caller.
     */
    private void writePathSegments( final int[] startX, final int[] startY, final int[] endX, final int[] endY,
            final int[] offsetX, final int[] offsetY, final int[] offsetX2, final int[] offsetY2, final int arrayLength,
            final boolean corner2, final BinaryWriter out ) {
        writeCoordinates( out, startX[0], startY[0], false, PdfConstants.MOVE_TO );
        for( int i = 0; i < arrayLength; i++ ) {
            writeCoordinates( out, offsetX[i], offsetY[i], true, null );
            writeCoordinates( out, offsetX2[i], offsetY2[i], true, null );
            writeCoordinates( out, endX[i], endY[i], false, PdfConstants.CURVE_TO );
            if( corner2 && i != arrayLength - 1 ) {
                writeCoordinates( out, startX[i + 1], startY[i + 1], true, PdfConstants.LINE_TO );
            }
        }
    }

}
