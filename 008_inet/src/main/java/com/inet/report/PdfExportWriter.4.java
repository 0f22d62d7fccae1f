package com.inet.report;
import com.inet.lib.list.IntObjectMap;
import com.inet.lib.list.ObjectList;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.layout.FontMetricsBase;
import com.inet.report.layout.PoolFont;
import com.inet.report.permissions.PathPermissionException;
import com.inet.report.util.ColorUtil;
import com.inet.report.util.PdfBuffer;
import java.awt.geom.AffineTransform;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * This class is the PDF report format generator.
 */
public class PdfExportWriter extends ReportContext
{
    /**
     * Name of the signature field.
     */
    private String signatureName;

    private CertificateInfo certificateInfo;

    private boolean signed;

    private boolean certified;

    private transient PdfObject catalogObject;

    private transient PdfObject contentListener;

    /**
     * Lays out and writes the text elements.
     */
    private transient TextElementLayouter encoder;

    private ArrayList fontList = null;

    /**
     * The current fill color, or {@code -1} if not set.
     */
    private int fillColor = -1;

    /**
     * The current stroke color, or {@code -1} if not set.
     */
    private int strokeColor = -1;

    /**
     * List of PDF objects created for this destination.
     */
    private ObjectList objectList;

    /**
     * Number of PDF objects created.
     */
    private int objectCount;

    private PdfObject currentNode;

    private int pageHeight;

    private PdfObject currentStream;

    private PdfObject savedStream;

    private PdfObject borderState;

    private PdfObject contentStream;

    private PdfObject fillState;

    private PdfObject colorSpaceStream;

    private PdfObject annotsObject;

    /**
     * The element to which drawing operations are currently written.
     */
    private PDFElement currentElement3;

    /**
     * PDF objects for annotations
     */
    private ObjectList annotations;

    /**
     * The current font resource, or {@code null} if none is selected.
     */
    private transient PdfResource currentFont2;

    /**
     * PDF objects for images
     */
    private ObjectList imageList;

    private int charSpacing = -1;

    /**
     * The character spacing saved when rotated text is written.
     */
    private int lineCount;

    private IntObjectMap objectMap;

    /**
     * Bounds used to draw the shadow of an element.
     */
    private int[] shadowBounds = new int[4];

    /**
     * Buffer for compressed data.
     */
    private final PdfBuffer compressBuffer = new PdfBuffer();

    /**
     * Buffer for the text box of rotated text.
     */
    private PdfBuffer annotBuffer = new PdfBuffer();

    /**
     * The floating point RGB components written by {@link #writeColorComponents(PdfBuffer)}.
     */
    private float[] colorComponents = new float[3];

    /**
     * If a clipping is written to the report, the coordinates of the rectangle will be written to this array.
     */
    private int[] clipBounds = new int[4];

    /**
     * Indicates that clipping is applied. TRUE, if {@link #clipBounds} is set.
     */
    private boolean clipping = false;

    /**
     * Writes the operators to set the stroke color components to the buffer.
     *
     * @param buffer the buffer to write to.
     */
    private void writeColorComponents( final PdfBuffer buffer )
	{
        setFontSize( strokeColor );
        for( int i = 0; i < 3; i++ )
		{
            buffer.writeFloat( colorComponents[i] );
            buffer.write( ' ' );
        }
        buffer.write( PdfTokens.setRgbStroke );
	}

    /**
     * Return the index of a style dependently on a flag.
     *
     * @param doIt indicates which index to return
     * @param indexOnTrue index to return if <code>doIt</code> is true and the current font has this style
     * @return indexOnTrue if <code>doIt</code> is true and the style is set, else 0
     */
    private int selectIndex( final boolean doIt, final int indexOnTrue )
	{
        int index = 0;
        // With doIt false the font is not read, so currentFont2 may then be null. With doIt true
        // it must be set.
        if( doIt && currentFont2.styleFlags[indexOnTrue] )
    		index = indexOnTrue;
        return index;
	}

    /**
     * Writes a matrix to the buffer as operator 'cm'.
     *
     * @param p the <code>AffineTransform</code> to write
     * @param buf the target buffer
     */
    private void writeTransform( final AffineTransform p, final PdfBuffer buf )
	{
        // A null or identity transform writes nothing, so no no-op matrix operator is emitted.
        if( p != null && !p.isIdentity() )
		{
        	final double[] mat = new double[6];
        	p.getMatrix( mat );
            writeMatrix( buf, mat, true );
		}
	}

    /**
     * Moves the text position to the given column and row.
     *
     * @param colIndex the horizontal position
     * @param row the vertical position
     */
    private void removeRow( final int colIndex, final int row )
	{
    	final PdfBuffer buf = currentElement3.buffer;
        writeRelativeMove( colIndex, toPdfY( row ), buf );
	}

    /**
     * Concatenate the text transformation matrix to another transformation matrix.
     *
     * @param orig the matrix to concatenate with, may be <code>null</code>
     * @param dx the horizontal translation
     * @param dy the vertical translation
     * @return the concatenated transformation matrix
     */
    private AffineTransform concatTransform( AffineTransform orig, final int dx, final int dy )
    {
        AffineTransform p = null;
        orig = transformForPage( orig );
        // Example: dx 1440 and dy 0 give a translation of 72.0 and 0.0.
        final AffineTransform aff = AffineTransform.getTranslateInstance(
            dx / 20.0, dy / 20.0 );
        aff.concatenate( AffineTransform.getShearInstance( currentFont2.shear, 0 ) );
        // concatenate makes aff act first on points, then orig. orig here is a new instance from
        // transformForPage, so the caller's transform is not changed.
        if( orig != null )
        {
            orig.concatenate( aff );
            p = orig;
        }
        else
            p = aff;
        return p;
    }

    /**
     * Transform the coordinates.
     *
     * @param orig the transformation to convert, may be <code>null</code>
     * @return the transformation in target coordinates or <code>null</code>
     */
    private AffineTransform transformForPage( final AffineTransform orig )
    {
        // Null input gives null, and callers must handle that.
        AffineTransform p = null;
        if( orig != null )
        {
            final double[] mat = new double[6];
            orig.getMatrix( mat );
            final double[] transMat = transformMatrix( mat, beginPage(),
                finishFirstPage(), 0.75 );
            p = new AffineTransform( transMat );
        }
        return p;
    }

    /**
     * Writes the header of the cross reference section.
     *
     *@param result the buffer to write to
     *@param offset the number of entries
     */
    private static void writeXrefOffset( final PdfBuffer result, final int offset )
	{
        result.write( PdfTokens.freeEntry );
        result.writeInt( offset );
        result.write( PdfTokens.usedEntry );
	}

    /**
     * Write the PDF trailer
     *
     *@param result the buffer to write to
     *@param offset the offset of the cross reference table
     *@param rootId the number of entries written after /Size
     *@param header the additional header properties, may be <code>null</code>
     *@param ref the encryption object
     *@param id the file id, may be <code>null</code>
     */
    private static void writeTrailer( final PdfBuffer result, final int offset,
        final int rootId, final PdfBuffer header, final PdfObject ref,
        final PdfBuffer id )
	{
        result.write( PdfTokens.sizeKey );
        result.writeInt( rootId );
        if(header!=null)
            header.writeTo(result);
        result.write( PdfTokens.rootRef );
        // /Encrypt and /ID are only written when id is given, and ref must then be non-null. The
        // same id fills both array entries.
        if( id != null )
        {
            result.write( BaseUtils.toBytes( "/Encrypt " ) );
            result.write(ref.reference);
            result.write( BaseUtils.toBytes( "\n/ID [<" ) );
            id.writeTo( result );
            result.write( BaseUtils.toBytes( ">\n<" ) );
            id.writeTo( result );
            result.write( BaseUtils.toBytes( ">]  " ) );
        }
        result.write( PdfTokens.startXref );
        result.writeInt( offset );
        result.write( PdfTokens.eofMarker );
	}

    /**
     * Writes the mediabox attribute
     *
     * @param result the result
     * @param top upper right x coordinate
     * @param left upper right y coordinate
     */
    private static void writeMediaBox( final PdfBuffer result, final int top, final int left )
	{
        result.write( PdfTokens.mediaBox );
        result.write( '0' );
        result.write( ' ' );
        result.write( '0' );
        result.write( ' ' );
        result.writeInt( top );
        result.write( ' ' );
        result.writeInt( left );
        result.write( ']' );
	}

    /**
     * Factory method to create an object with given parameters.
     *
     * @param objectType the kind of object to create
     * @param fromObject the node from which to create an object
     * @param nd flag passed to the new object
     * @param size the node size
     * @return the new pdf object
     */
    PdfObject createObject( final int objectType, final PdfObject fromObject, final boolean nd, final int size )
    {
    	// While delegating, objects are created by the root writer so that numbering and the
    	// object list stay in one place.
    	if(delegateLevel!=0)
    		return ((PdfExportWriter)getRootContext()).createObject( objectType, fromObject, nd, size );
        PdfObject result = null;
        switch( objectType )
		{
			case 0x0d:
				if( imageList == null )
                    imageList = new ObjectList();
				result = new PdfFormXObject( this,
                    ++objectCount, objectType, fromObject, nd, size, imageList.size() );
                imageList.addElement( result );
				break;
			case 0x10:
				result = new PdfResource( this, ++objectCount, objectType, fromObject, nd, size );
                // annotations is not created here, so it must exist before a 0x10 object is
                // requested.
                annotations.addElement( result );
				break;
			case 0x17:
                result = new PdfObject( this, ++objectCount, objectType, fromObject, nd, size );
				break;
			case 0x21:
                result = new PdfSignatureWriter( this, ++objectCount, objectType, fromObject, nd, size );
				break;
            case 0x22:
                result = new SignatureFormRenderer( this, ++objectCount, objectType, fromObject, nd, size );
                break;
            case 0x90:
				result = new BooleanPropertyDefaults( this, ++objectCount, objectType, fromObject, nd, size );
				break;
            default:
                result = new PdfObject( this, ++objectCount, objectType, fromObject, nd, size );
                break;
		}
        // Every numbered object is added to the list. Numbers are pre-incremented, so a count of 0
        // gives object number 1.
        objectList.addElement( result );
        return result;
    }

    /**
     * Creates an object with the number 0 that is not added to the object list.
     */
    PdfObject createDetachedObject( final int objectType, final PdfObject fromObject, final boolean nd, final int size )
    {
        if(delegateLevel!=0)
            return ((PdfExportWriter)getRootContext()).createObject( objectType, fromObject, nd, size );
        return new PdfObject( this, 0, objectType, fromObject, nd, size );
    }

    /**
     * Paints the area of an element if it has a background color.
     */
    @Override
    void paintElementArea( final int x, final int y, final int width, final int height, final Element element )
    {
        // A background color of -1 means there is nothing to paint.
        if( element.resolveBackColor( this ) == -1 )
            return;
        element.layoutMarker = -1;
        final int top = y + originY;
        paintArea( x, top, x + width, top + height, element, false );
    }

    /**
     * Storage for the drawing instructions of one element.
     */
    class PDFElement implements Serializable
    {
        /**
         * Type of element.
         */
        int type;

        /**
         * array of instructions defining this element.
         */
        PdfBuffer buffer;

        /**
         * Indicates that this element is already finished.
         */
        boolean ended = false;

        /**
         * Indicates that the buffer is already written to a target.
         */
        boolean written = false;

        /**
         * Indicates that the state stack must be popped when the element is finished.
         */
        boolean popOnClose = false;

        /**
         * Constructs a new element for the passed type and buffer.
         */
        PDFElement( final int typee, final PdfBuffer buffer )
        {
            this( typee, false, buffer );
        }

        /**
         * Constructs a new element for the passed type and buffer.
         */
        PDFElement( final int typee, final boolean isLayer, final PdfBuffer buffer )
        {
            this( typee, isLayer, false, buffer, true );
        }

        /**
         * Create a new PDFElement. The content of <code>parent</code> is moved to the buffer of the new element.
         *
         * @param _type the type of the element
         * @param isLayer add this element to the layer stream
         * @param isText add this element to the text stream
         * @param parent optional buffer whose content is moved to the new element
         * @param removeTrailer whether the state must be popped when finishing, if <code>parent</code> has content
         */
        PDFElement( final int _type, final boolean isLayer,
                final boolean isText, final PdfBuffer parent, final boolean removeTrailer )
        {
            if( _type > 7 && _type <= 0 )
            {
                BaseUtils.logError( "error : Unknown element type: " + _type );
                type = 0;
            }
            else
                type = _type;
            buffer = new PdfBuffer();
            // The parent's bytes are moved into this element and the parent is emptied. The state
            // pop at finish is only scheduled when there was content to move.
            if( parent != null && parent.size() != 0 )
            {
                parent.writeTo( buffer );
                popOnClose = removeTrailer;
                parent.setSize( 0 );
            }
            // A text element opens its text block here. The font is forgotten so that it must be
            // selected again inside this block.
            if( isTextType() )
            {
                buffer.write( PdfTokens.beginText );
                renderReport();
                currentFont2 = null;
            }
            // The element goes to the layer stream, otherwise the text stream, otherwise the
            // content stream. It is not registered anywhere if the chosen stream object is null.
            if( isLayer )
            {
                if( contentListener != null )
                    contentListener.addElement( this );
            }
            else if( isText )
            {
                if( catalogObject != null )
                {
                    catalogObject.addElement( this );
                }
            }
            else
            {
                if( contentStream != null )
                    contentStream.addElement( this );
            }
        }

        /**
         * Finishes this element if not already done and then writes its buffer to the target.
         */
        void writeTo( final PdfBuffer target )
        {
            // The written flag keeps the same bytes from being copied to a target twice.
            if( written )
                return;
            finish();
            buffer.writeTo( target );
            written = true;
        }

        /**
         * Marks this element as finished, so that it is not modified anymore.
         */
        void finish()
        {
            if( ended )
                return;

            // Text types 1 and 2 get the end-text operator that matches the begin written in the
            // constructor. The type is then set to 0 so isTextType is false afterwards.
            switch( type )
			{
				// Close the BT Text op
				case 1:
				case 2:
					buffer.write( PdfTokens.endText );
					currentFont2 = null;
					type = 0;
					break;
				default:
					break;
			}

            // The state is popped after the text block is closed, so the pop never falls inside
            // the text block.
            if( popOnClose )
            {
                PdfExportWriter.this.popState( buffer );
                popOnClose = false;
            }
            // This always clears currentElement3, whichever element is being finished, so the next
            // drawing step creates a fresh element.
            currentElement3 = null;
            ended = true;
        }

        /**
         * Used to determine if the data buffer must begin/end text blocks.
         */
        boolean isTextType()
        {
            switch( type )
			{
                case 1:
                case 2:
					return true;
				default:
					return false;
			}
        }
    }

    /**
     * Write a {@code PdfBuffer} compressed.
     */
    void writeBuffer( final PdfBuffer result )
	{
        writeDeflated( result.getBuffer(), result.size() );
	}

    /**
     * Write a byte array compressed.
     */
    void writeBytes( final byte[] result )
	{
        writeDeflated( result, result.length );
	}

    /**
     * Write bytes deflate compressed.
     *
     * @param result the data to write
     * @param len the number of bytes to write
     */
    private void writeDeflated( final byte[] result, final int len )
	{
    	// The buffer is reset first, so null input leaves it empty.
    	compressBuffer.reset();
    	if(result==null)
    		return;
    	try
        {
            final Deflater def = new Deflater();
            final DeflaterOutputStream out =
                new DeflaterOutputStream( hasNoRows(), def );
            out.write( result, 0, len );
            out.close();
            // A Deflater passed in by the caller is not ended when the stream closes, so end()
            // releases its native memory.
            def.end();
        }
        catch( final Throwable dex )
        {
            // Failures are only logged, so the compressed output may then be incomplete.
            BaseUtils.logError( dex.getMessage() );
        }
	}

    /**
     * Write the PDFObjects saved in a list.
     *
     * @param pdfObjects the pdf objects of an object table
     * @param header the additional trailer properties
     * @param reportContext the writer
     * @param encrypt the encryption object
     * @param id the file id, may be <code>null</code>
     * @throws ReportException if an object can not be written
     */
    private static void writeObjectTable( final ObjectList pdfObjects,
        final PdfBuffer header, final PdfExportWriter reportContext,
        final PdfObject encrypt, final PdfBuffer id ) throws ReportException
	{
        final int end = pdfObjects.size();
        final PdfBuffer result = new PdfBuffer();
        final PdfBuffer trailer = new PdfBuffer();
        trailer.write( PdfTokens.trailerStart );
        final PdfBuffer idx = new PdfBuffer();
        int offset = 0;
		// Set the version header
        result.write( PdfTokens.pdfHeader );
        result.write( PdfTokens.binaryComment );
        // offset counts every byte written to the file so far, so the header bytes are included
        // before the first object's position is recorded.
        offset += PdfTokens.pdfHeader.length + PdfTokens.binaryComment.length;
        // The count is one more than the number of listed objects, the same value the trailer
        // writes after /Size, so the table and /Size always agree.
        writeXrefOffset( idx, end+1 );
		int page = 0;
		int signOffset = -1;
		PdfSignatureWriter signatureWriter = null;
		// Write the objects
        for( int i = 0; i < end; i++ )
		{
            // An entry is written for every list position, active or not. Inactive objects get the
            // current offset but add no bytes, so the entry count stays fixed at end + 1.
            idx.write( BaseUtils.toBytes( PdfTokens.offsetFormat
                .format( offset ) ) );
            idx.write( PdfTokens.offsetSuffix );
            final PdfObject res = (PdfObject)pdfObjects.elementAt( i );
            if( res.isActive() )
		 	{
                switch( res.type )
				{
					case 0x03: // page end
						// The first page-end marker only advances the counter. Each later one
						// hands the bytes collected so far to writePage and empties result, while
						// offset keeps the absolute file position.
						if( page != 0 )
						{
                            reportContext.writePage( page, result );
                            result.reset();
						}
						page++;
						break;
					case 0x21:
						signatureWriter = (PdfSignatureWriter)res;
						// The signature object receives both its position inside the current
						// buffer and its absolute file offset before its own content is written.
						signOffset = signatureWriter.finishStream();
						signatureWriter.writeByteRange( result.size(), offset );
						break;
					default:
						break;
				}
				offset += res.writeContent( result );
		   	}
            // Each slot is cleared once written, so the list does not keep the object referenced
            // while the rest of the table is written.
            pdfObjects.setElementAt( null, i );
		}
        // Here offset is exactly where the cross reference table starts, because idx is appended
        // directly after the last object.
        writeTrailer( trailer, offset, end + 1, header, encrypt, id );
        // Append the cross reference table and the trailer after the objects
        idx.writeTo( result );
        final int trailerOffset = offset + idx.size();
        trailer.writeTo( result );
        // fileSize is the total byte count, for example 1000 bytes of objects plus a 300 byte
        // table plus a 60 byte trailer gives 1360.
        final int fileSize = trailerOffset + trailer.size();
        // The bytes left in result go to writePage while more pages follow, otherwise to
        // writeLastPage.
        if( page != 0 )
		{
            if( reportContext.getPageCount() > page )
			{
                reportContext.writePage( page, result );
            }
            else
			{
                reportContext.writeLastPage( result,
                    reportContext.originY );
			}
        }
		// The signature is applied only after all bytes have been handed on, because it needs the
		// final file size.
		if( signatureWriter != null )
		{
            signatureWriter
                .applySignature( reportContext, fileSize, signOffset );
		}
	}

    /**
     * Write a rectangle.
     */
    private void drawRectanglePath( int x1, int y1, final int x2, int y2, final PdfBuffer buf,
            final int lineW, int lineX, final int mode )
	{
        // Any width other than 1 forces lineX to 10 before the line style is written.
        if( lineW > 0 )
		{
            if( lineW != 1 )
                lineX = 10;
		    // Line style only if need be
            writeLineStyle( lineW, lineX, buf );
		}
        else if( mode == 0 )
		{
			// Without a line and without fill there is no paint operator, so no path is written.
			return; // Must do at least stroke or fill
		}
		// Write the rectangle path
        buf.writeCoordinate( x1 );
        buf.write( ' ' );
        buf.writeCoordinate( y1 - y2 );
        buf.write( ' ' );
        buf.writeCoordinate( x2 );
        buf.write( ' ' );
        buf.writeCoordinate( y2 );
        buf.write( ' ' );
        buf.write( BaseUtils.toBytes( "re " ) );
		// Paint the path
        if( mode != 0 )
		{
            if( lineW > 0 )
                buf.write( PdfTokens.fillStrokeB );
			else
                buf.write( PdfTokens.fillF );
		}
		else
		{
            buf.write( PdfTokens.stroke );
		}
	}

    private void drawRoundedRect( final int left, final int bottom, final int right, final int top, int rx,
        int ry, final int lineStyle, final int lineSpace, final int dashes,
            final int numDashes, final int shadowAlpha, final int shadowColor, final boolean fill,
            final boolean stroke, final boolean shadow, final boolean transparent )
	{
        boolean curved = true;
        final int width = Math.abs( right - left );
        final int height = Math.abs( top - bottom );
        // Radii are clamped to the box. When both equal its size the corners meet, curved is false
        // and no straight segments are written between them.
        if( rx > width )
            rx = width;
        if( ry > height )
            ry = height;
        if( rx == width && ry == height )
            curved = false;
		// Move the border into the line width
        final int borderLeft = left + lineSpace / 2;
        final int borderRight = right - lineSpace / 2;
        final int borderBottom = bottom - lineSpace / 2;
        final int borderTop = top + lineSpace / 2;
		// Draw border
		final int len = 4;
        final int[] xMod = new int[len];
        final int[] yMod = new int[len];
        final int[] xMod2 = new int[len];
        final int[] yMod2 = new int[len];
        final int xPoint = rx / 2;
        final int yPoint = ry / 2;
        fillCornerPoints( xMod, yMod, xMod2, yMod2, xPoint, yPoint, borderLeft, borderRight,
            borderBottom, borderTop );
        final double PATH = 0.5235987755982988;
		// Offsets of the Bezier control points for the rounded corners
		final int ctrlX2 = (int)( xPoint * PATH );
        final int ctrlY = (int)( yPoint * PATH ) * 3 / 4;
        final int[] xMod3 = new int[len];
        final int[] yMod3 = new int[len];
        final int[] xMod4 = new int[len];
        final int[] yMod4 = new int[len];
        fillEdgePoints( xMod3, xMod4, yMod3, yMod4, borderLeft, borderRight, borderBottom, borderTop,
            ctrlX2, ctrlY );
        final boolean drawingShadow = true;
        boolean reWriteWhite = fill;
        // For a double border the outer pass is not filled, only the inner one is.
        if( lineStyle == 2 )
            reWriteWhite = false;
        if( fill || stroke )
		{
            beginCornerPath( xMod, yMod, xMod2, yMod2, xMod3, yMod3, xMod4, yMod4, len, drawingShadow, reWriteWhite, stroke, curved );
		}
        if( lineStyle == 2 )
		{
			// Draw the inner line of a double border
            final int innerLeft = borderLeft + 2 * lineSpace;
            final int innerRight = borderRight - 2 * lineSpace;
            final int innerBottom = borderBottom - 2 * lineSpace;
            final int innerTop = borderTop + 2 * lineSpace;
            final int innerWidth = width - 4 * lineSpace;
            final int innerHeight = height - 4 * lineSpace;
            int innerRx = rx - 4 * lineSpace;
            int innerRy = ry - 4 * lineSpace;
            if( innerRx > innerWidth )
                innerRx = innerWidth;
            if( innerRy > innerHeight )
                innerRy = innerHeight;
            if( innerRx == innerWidth && innerRy == innerHeight )
                curved = false;
			final int innerXPoint = innerRx / 2;
			final int innerYPoint = innerRy / 2;
			final int innerCtrlX = (int)( innerXPoint * PATH );
			final int innerCtrlY = (int)( innerYPoint * PATH ) * 3 / 4;
            fillCornerPoints( xMod, yMod, xMod2, yMod2, innerXPoint, innerYPoint, innerLeft,
                innerRight, innerBottom, innerTop );
            fillEdgePoints( xMod3, xMod4, yMod3, yMod4, innerLeft, innerRight, innerBottom,
                innerTop, innerCtrlX, innerCtrlY );
            if( fill || stroke )
			{
                beginCornerPath( xMod, yMod, xMod2, yMod2, xMod3, yMod3, xMod4, yMod4, len,
                    drawingShadow, fill, stroke, curved );
			}
		}
		// Shadow
        if( shadow )
		{
            final int xSize = Math.round( shadowAlpha * 0.5f );
            boolean changed = applyPaint( xSize, shadowColor, transparent, true );
            changed = applyPaint( xSize, shadowColor, changed, false );
            final PdfBuffer buf = currentElement3.buffer;
			// If no paint state was pushed, one is pushed here so that the pop at the end always
			// has a matching push.
			if( !changed )
			{
                pushState( buf );
                beginStroke();
                changed = true;
            }
            if( lineStyle == 2 )
			{
				// Must re-setup because of inner border
                fillCornerPoints( xMod, yMod, xMod2, yMod2, xPoint, yPoint, borderLeft, borderRight,
                    borderBottom, borderTop );
                fillEdgePoints( xMod3, xMod4, yMod3, yMod4, borderLeft, borderRight, borderBottom, borderTop,
                    ctrlX2, ctrlY );
            }
            writeCurveSegments( xMod, yMod, xMod2, yMod2, xMod3, yMod3, xMod4, yMod4, len,
                curved, buf );
            // The shadow is the outline offset by 60 on both axes. It is clipped with even-odd
            // rules before the final paint.
            final int shadowLeft = left + 60;
            final int shadowRight = right + 60;
            final int shadowBottom = bottom - 60;
            final int shadowTop = top - 60;
            int FULL = 30;
            fillCornerPoints( xMod, yMod, xMod2, yMod2, xPoint, yPoint, shadowLeft - FULL,
                shadowRight, shadowBottom + FULL, shadowTop );
            fillEdgePoints( xMod3, xMod4, yMod3, yMod4, shadowLeft - FULL, shadowRight, shadowBottom + FULL, shadowTop,
                ctrlX2, ctrlY );
            writeCurveSegments( xMod, yMod, xMod2, yMod2, xMod3, yMod3, xMod4, yMod4, len,
                curved, buf );
            buf.write( BaseUtils.toBytes( " h W* n\n" ) );
			FULL = 0;
            fillCornerPoints( xMod, yMod, xMod2, yMod2, xPoint, yPoint, shadowLeft - FULL,
                shadowRight, shadowBottom + FULL, shadowTop );
            fillEdgePoints( xMod3, xMod4, yMod3, yMod4, shadowLeft - FULL, shadowRight, shadowBottom + FULL, shadowTop,
                ctrlX2, ctrlY );
            writeCurveSegments( xMod, yMod, xMod2, yMod2, xMod3, yMod3, xMod4, yMod4, len,
                curved, buf );
            buf.write( BaseUtils.toBytes( " h W* n\n" ) );
            writeCurveSegments( xMod, yMod, xMod2, yMod2, xMod3, yMod3, xMod4, yMod4, len,
                curved, buf );
            buf.write( BaseUtils.toBytes( " b\n" ) );
			if( changed )
			{
                popState( buf );
                endStroke();
			}
		}
	}

    private void fillEdgePoints( final int[] xMod3, final int[] xMod4, final int[] yMod3, final int[] yMod4,
            final int left, final int right, final int bottom, final int top, final int ctrlX2,
            final int ctrlY )
    {
        // Indices 0 to 3 walk the corners as left/bottom, right/bottom, right/top, left/top,
        // matching fillCornerPoints.
        xMod3[0] = left;
        yMod3[0] = bottom - ctrlY;
        xMod4[0] = left + ctrlX2;
        yMod4[0] = bottom;

        xMod3[1] = right - ctrlX2;
        yMod3[1] = bottom;
        xMod4[1] = right;
        yMod4[1] = bottom - ctrlY;

        xMod3[2] = right;
        yMod3[2] = top + ctrlY;
        xMod4[2] = right - ctrlX2;
        yMod4[2] = top;

        xMod3[3] = left + ctrlX2;
        yMod3[3] = top;
        xMod4[3] = left;
        yMod4[3] = top + ctrlY;
    }

    private void fillCornerPoints( final int[] xMod, final int[] yMod, final int[] xMod2, final int[] yMod2,
        final int ctrlX2, final int ctrlY, final int left, final int right, final int bottom, final int top )
    {
        // Later entries reuse values set earlier in this method, so the assignment order matters.
        xMod[0] = left;
        yMod[0] = bottom - ctrlY;
        xMod2[0] = left + ctrlX2;
        yMod2[0] = bottom;

        xMod[1] = right - ctrlX2;
        yMod[1] = bottom;
        xMod2[1] = right;
        yMod2[1] = yMod[0];

        xMod[2] = right;
        yMod[2] = top + ctrlY;
        xMod2[2] = xMod[1];
        yMod2[2] = top;

        xMod[3] = xMod2[0];
        yMod[3] = top;
        xMod2[3] = left;
        yMod2[3] = yMod[2];
    }

    private void beginCornerPath( final int[] xMod, final int[] yMod, final int[] xMod2, final int[] yMod2,
        final int[] xMod3, final int[] yMod3, final int[] xMod4, final int[] yMod4, final int len,
        final boolean isChildLayer, final boolean fill, final boolean stroke, final boolean curved )
    {
        boolean reclaim = useTextLayer();
        // This replaces currentElement3 without finishing the previous element. The element goes
        // to the text stream when useTextLayer is true.
        currentElement3 = new PDFElement( 5, false, reclaim, null, true );
		final PdfBuffer buf = currentElement3.buffer;
        writeCurveSegments( xMod, yMod, xMod2, yMod2, xMod3, yMod3, xMod4, yMod4, len,
            curved, buf );
        if( fill )
		{
            if( stroke )
                buf.write( PdfTokens.closeFillStroke );
			else
                buf.write( PdfTokens.fillF );
		}
        else if( isChildLayer )
		{
            buf.write( PdfTokens.closeStroke );
		}
		else
		{
            buf.write( PdfTokens.stroke );
		}
	}

    private void writeCurveSegments( final int[] xMod, final int[] yMod, final int[] xMod2, final int[] yMod2,
        final int[] xMod3, final int[] yMod3, final int[] xMod4, final int[] yMod4, final int len, final boolean curved,
        final PdfBuffer buf )
    {
        // Each corner is one curve through two control points. A straight segment to the next
        // corner is added only when curved, and never after the last corner. Closing is left to
        // the paint operator.
        writeLineTo( buf, xMod[0], yMod[0], false, PdfTokens.moveTo );
        for( int i = 0; i < len; i++ )
		{
            writeLineTo( buf, xMod3[i], yMod3[i], true, null );
            writeLineTo( buf, xMod4[i], yMod4[i], true, null );
            writeLineTo( buf, xMod2[i], yMod2[i], false, PdfTokens.curveTo );
            if( curved && i != len - 1 )
                writeLineTo( buf, xMod[i + 1], yMod[i + 1], true, PdfTokens.lineTo );
		}
    }

    /**
     * Draw color for elements background effects.<br>
     * Draws border, background and drop shadow.
     */
    @Override
    void drawElementEffects( final int dX, final int dY, final int wi, final int h, final Element e, final PdfBuffer pdfBuffer )
    {
        final int fillClr = e.resolveBackColor( this );
        final int strokeClr = e.resolveBorderColor( this );
        final int textAlpha = ColorUtil.getTransparency(fillClr);
        final int strokeAlpha = ColorUtil.getTransparency(strokeClr);
        final boolean paintShadow = e.resolveDropShadow(this) && strokeAlpha != 0;
        final boolean paintGround = textAlpha != 0;
        final boolean paintFrame = strokeAlpha != 0;
        final boolean noFrame = e.resolveLeftLineStyle(this) == 0 && e.resolveRightLineStyle(this) == 0
            && e.resolveTopLineStyle(this) == 0 && e.resolveBottomLineStyle(this) == 0;
        final boolean borderDone = paintFrame && !noFrame;
        // nothing to draw?
        if( !paintGround && !borderDone && !paintShadow )
        	return;
        final int offsetTop = dY + this.originY + getTotalPages() + marginY;
        final int offsetLeft = dX + originX + createWatermarkRenderer() + marginX;
		// Get the raw colors
        final int transparent = fillClr & 0xffffff;
        final int lineClr = strokeClr & 0xffffff;

        // Create a content stream in which to write
        boolean needsGraphicList = false;
        // Graphics operators cannot go into a text block, so a new non-text element is started.
        if( currentElement3 == null || currentElement3.isTextType() )
        {
            currentElement3 = new PDFElement( 3, null );
        }
        // Fill the background
		if( paintGround )
		{
            if( isColorChanged( textAlpha, transparent, false ) )
			{
                needsGraphicList = applyPaintTo( textAlpha, fillClr, needsGraphicList, false, currentElement3.buffer );
			}
		}
        // Draw border or line
        if( borderDone )
		{
            if( isColorChanged( strokeAlpha, lineClr, true ) )
			{
                needsGraphicList = applyPaint( strokeAlpha, strokeClr, needsGraphicList, true );
			}
		}
        drawBorders(e, currentElement3, offsetLeft, offsetTop, wi, h,
            strokeClr != -1);
		// Draw shadow
        if( paintShadow )
		{
            needsGraphicList = drawArrowHead( strokeAlpha, lineClr, needsGraphicList, shadowBounds );
		}
        // needsGraphicList records whether a state was pushed, so the closing pop only happens
        // when it matches a push.
        if( needsGraphicList )
		{
            if( currentElement3 == null || currentElement3.isTextType() )
			{
                currentElement3 = new PDFElement( 3, null );
			}
            popState( currentElement3.buffer );
            endStroke();
		}
	}

    private void writePolygonPath( final PdfBuffer buf, final int size, final int[] x, final int[] y, final boolean closed,
        final boolean border, final boolean fill )
    {
        // size must be at least 1, because the first point is always read.
        writeLineTo( buf, x[0], y[0], false, PdfTokens.moveTo );
        for( int i = 1; i < size; i++ )
		{
            writeLineTo( buf, x[i], y[i], false, PdfTokens.lineTo );
		}
        if( closed )
		{
            if( border )
			{
                if( fill )
                    buf.write( PdfTokens.closeFillStroke );
				else
                    buf.write( PdfTokens.closeFill );
			}
			else
			{
                buf.write( PdfTokens.closeStroke );
			}
		}
		else
		{
            if( border )
			{
                if( fill )
                    buf.write( PdfTokens.fillStrokeB );
				else
                    buf.write( PdfTokens.fillF );
			}
			else
			{
                buf.write( PdfTokens.stroke );
			}
		}
	}

    @Override
	public FontMetricsBase getFontMetrics( final String fontName, final int size, final int style, final String language )
	{
        boolean loadEudc = true;
		// EUDC fonts are not loaded for the EUDC font itself, or when EUDC is disabled.
		if("EUDC".equalsIgnoreCase( fontName ) )
			loadEudc = false;
        if( !isEudcEnabled() )
			loadEudc = false;
		return createFontMetrics( fontName, size, style, language, loadEudc );
	}

    private FontMetricsBase createFontMetrics( final String fontName, final int size, final int style, final String language,
		    final boolean useEUDC )
	{
        final PdfResource font = getFont( fontName, size, language, currentFont2 );
		final FontMetricsBase result = font.getMetrics( style, fontName );
		if( useEUDC && result instanceof PoolFont )
		{
			((PoolFont)result).loadEudcFonts( this, language );
		}
		return result;
	}

    private int layoutTextBlock( final Element pe, final PdfBuffer eTarget, final int begin ) throws PathPermissionException
    {
        final int needsReset = 0;
        selectTarget( eTarget );
        prepareElement( pe );
        clipping = false;
        // Write positioned text
        final int visibleHeight = encoder.layoutElement( pe, begin, true );
        // With no visible height nothing is drawn. Only a hyperlink annotation may be added, and 0
        // is returned.
        if( visibleHeight > 0 )
		{
            beginElementGroup();
            // Must draw background first
            drawElementEffects( pe.x, pe.y, pe.width, visibleHeight, pe, eTarget );
            if( currentElement3 == null || currentElement3.isTextType() )
			    currentElement3 = new PDFElement( 3, null );
            // This push is matched by the pop after the text has been written.
            pushState( currentElement3.buffer );
            beginStroke();
            writeClipRect( pe.x, pe.y, pe.width, visibleHeight, currentElement3.buffer );
            final int ma = TextMetrics.readTextRotation( this, (TextProperties)pe );
			// Rotated text is written into a text box with its own coordinate system.
			if( ma != 0 )
			{
				final int tx = pe.elementType == 36 ? 1 : 0;
				int needsResetState = 0;
				if( tx != 0 && ((FieldElement)pe).getFieldType( this ) == 3 )
				{
					needsResetState = 1;
				}
                final int y = toPdfY( pe.y + originY + getTotalPages() + marginY );
                final int dX = pe.x + originX + createWatermarkRenderer() + marginX;
                writeCoordinates( annotBuffer,
                    ma, dX, y, pe.width, pe.height, false );
				if( needsResetState != 0 )
				{
                    beginStroke();
                    annotBuffer.writeTo( currentElement3.buffer );
                    annotBuffer.setSize( 0 );
				}
				else
				{
                    beginContent();
				}
                // The current character spacing is saved in lineCount before the rotated text is
                // written.
                lineCount = charSpacing;
			}
			else
			{
                final int clipY = pe.y + originY + getTotalPages() + marginY + visibleHeight;
                final int clipX = pe.x + originX + createWatermarkRenderer() + marginX;
                // Set all text clipping area values
                clipBounds[0] = clipX;
                clipBounds[1] = clipY;
                clipBounds[2] = pe.width;
                clipBounds[3] = visibleHeight;
                clipping = true;
			}
            drawElementContent( pe.x, pe.y, pe.width, visibleHeight, pe, eTarget );
            encoder.writeText( pe );
            if( TextMetrics.readTextRotation( this, (TextProperties)pe ) != 0 )
            {
                annotBuffer.setSize( 0 );
                // The state pop restores earlier colors, so the cached values are cleared to make
                // the next element write its colors again.
                fillColor = -1;
                strokeColor = -1;
                resetTextState();
                endTransformedText();
            }
            else if( needsReset != 0 )
            {
                finishPlainText();
            }
            // Reset fonts
            if( fontList != null )
            {
                flushFontList();
            }
            if( currentElement3 == null || currentElement3.isTextType() )
                currentElement3 = new PDFElement( 3, null );
            popState( currentElement3.buffer );
            endStroke();
            final PdfBuffer buffer = (currentElement3 == null ? renderGroupHeaders( 7 ) : currentElement3.buffer);
            closeElement( buffer );
            // The return value is the bottom edge of the visible part, pe.y + visibleHeight.
            return pe.y + visibleHeight;
		}
        final String link = pe.resolveHyperlink( this );
        if( link != null )
        {
            final int linkY = pe.y + originY + getTotalPages() + marginY;
            final int linkX = pe.x + originX + createWatermarkRenderer() + marginX;
            addLinkAnnotation( linkX, toPdfY( linkY ), linkX + pe.width, toPdfY( linkY + pe.height ), link );
        }
        return 0;
	}
}
