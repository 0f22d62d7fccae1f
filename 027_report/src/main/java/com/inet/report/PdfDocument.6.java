package com.inet.report;

import com.inet.report.layout.LayoutElement;
import com.inet.report.list.ByteArrayList;
import com.inet.report.list.ObjectList;
import com.inet.report.list.ObjectList2;
import com.inet.report.util.ByteWriter;
import com.inet.report.util.ColorUtils;
import java.awt.geom.AffineTransform;
import java.text.DecimalFormat;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Document Support for PDF.
 *
 */
public final class PdfDocument extends DocumentContext {
	/**
	 * 
	 * The current element
	 */
	transient PDFElement currentElement2;
	
	/**
	 * 
	 * The full list of fonts
	 */
	private ObjectList fontList2;

	/**
	 * 
	 * The full list of objects of this document
	 */
	private ObjectList objectList;

	/**
	 * 
	 * Current font
	 */
	transient PdfFont currentFont;

	/**
	 * 
	 * Current layout element
	 */
	transient LayoutElement currentLayoutElement;

	/**
	 * 
	 * Color id used for the fill color values
	 */
	private int clipDepth2=-1;

	/**
	 * 
	 * Color id used for the stroke color values
	 */
	private int lastColorId=-1;

	/**
	 * 
	 * Color values loaded for {@link #clipDepth2}
	 */
	private float[] fillColorValues=new float[3];

	/**
	 * 
	 * Color values loaded for {@link #lastColorId}
	 */
	private float[] fillRgb =new float[3];

	/**
	 * 
	 * Caches the ExtGState objects for stroking alpha values
	 */
	private ObjectList2 fillAlphaCache;

	/**
	 * 
	 * Caches the ExtGState objects for filling alpha values
	 */
	private ObjectList2 colorSegments;

	/**
	 * 
	 * Counter for the object ids.
	 */
	private int objectCounter = 0;

	/**
	 * 
	 * Horizontal offset added to element positions
	 */
	private int offsetX;

	/**
	 * 
	 * Vertical offset added to element positions
	 */
	private int offsetY;

	/**
	 * 
	 * Last x position written, for relative text positioning
	 */
	private int lastX;
	
	/**
	 * 
	 * Last y position written, for relative text positioning
	 */
	private int lastY;
	
	/**
	 * 
	 * Buffer holding the last compressed content
	 */
	final ByteWriter compressBuffer = new ByteWriter();

	/**
	 * 
	 * Offset format for Xref entries
	 */
	private static final DecimalFormat offsetFormat = new DecimalFormat("0000000000");

	/**
	 * 
	 * Header line of a pdf
	 */
	private static final byte[] pdfHeader = ReportLogger.stringToBytes("%PDF-1.4\n");

	/**
	 * 
	 * Comment line
	 */
	private static final byte[] binaryComment = ReportLogger.stringToBytes("%\u00A9\u00B1\u00EA\n");

	/**
	 * 
	 * Beginning of trailer
	 */
	private static final byte[] trailerStart = ReportLogger.stringToBytes("trailer\n<<");

	/**
	 * 
	 * End of an object dictionary
	 */
	static final byte[] endObjectBytes = ReportLogger.stringToBytes(">>\nendobj\n");
	
	/**
	 * 
	 * MediaBox key
	 */
	private static final byte[] mediaBoxKey = ReportLogger.stringToBytes(" /MediaBox [");

	/**
	 * 
	 * Size key of the trailer
	 */
	private static final byte[] sizeKey = ReportLogger.stringToBytes("/Size ");

	/**
	 * 
	 * Root catalog reference
	 */
	private static final byte[] rootRefEnd = ReportLogger.stringToBytes(" /Root 1 0 R >>\nstartxref\n");

	/**
	 * 
	 * Root catalog reference
	 */
	private static final byte[] rootKey = ReportLogger.stringToBytes(" /Root 1 0 R ");

	/**
	 * 
	 * End of a trailer with encryption and id
	 */
	private static final byte[] idTrailerEnd = ReportLogger.stringToBytes(" >>\nstartxref\n");

	/**
	 * 
	 * Ending of a pdf
	 */
	private static final byte[] eofMarker = ReportLogger.stringToBytes("\n%%EOF\n");

	/**
	 * 
	 * Beginning of Xref table
	 */
	private static final byte[] xrefHeader = ReportLogger.stringToBytes("xref\n0 ");

	/**
	 * 
	 * First XRef entry
	 */
	private static final byte[] freeEntry = ReportLogger.stringToBytes("\n0000000000 65535 f \n");

	/**
	 * 
	 * Common XRef entry
	 */
	private static final byte[] inUseEntry = ReportLogger.stringToBytes(" 00000 n \n");

	/**
	 * 
	 * Buffer used when drawing the drop shadow of an element
	 */
	private int[] borderColors = new int[4];

	/**
	 * 
	 * Alpha key for stroking shapes
	 */
	private static final byte[] caStrokeKey;

	/**
	 * 
	 * Alpha key for filling shapes
	 */
	private static final byte[] caFillKey;

	static final byte[] strokeColorOp;

	private static final byte[] moveToOp;

	static final byte[] matrixEndOp;

	static final byte[] closedStrokeOp;

	static final byte[] fillStrokeOperator;

	static final byte[] strokeOperator;

	static final byte[] curveEndOp;

	static final byte[] curveLineOp;

	static final byte[] lineOperator;

	static final byte[] closeOperator;

	static final byte[] closeStrokeOperator;

	private static final byte[] clipOperatorBytes;

	transient PdfObject canvas;

	/**
	 * 
	 * Resource object collecting the used ExtGState objects
	 */
	private transient PdfObject annotsObj;

	private static final byte[] borderAnnotText;

	String currentText = "";

	ByteWriter auxBuffer = null;

	/**
	 * Resets the last written text position.
	 * 
	 *
	 */
	final void prepareAndFetchData2() {
		// After this the next relative move is measured from 0,0 and so writes absolute values.
		lastX = 0;
		lastY = 0;
	}

	/**
	 * writes the relative x,y coordinate values and operator to the document
	 * 
	 * @param x a final int x
	 * @param y a final int y
	 * @param result a ByteWriter result
	 */
	private void writeRelativeMove( final int x, final int y,final ByteWriter result ) {
		// Writes the distance from the last position, e.g. from 100,200 to 150,180 it writes 50
		// and -20. The stored position is then updated for the next move.
		result.writeScaledInt( x - lastX );
		result.write( ' ' );
		result.writeScaledInt( y - lastY );
		result.write( moveToOp );
		lastX = x;
		lastY = y;
	}

	/**
	 * loads the actual color and write the current color to PdfDocument writer
	 * 
	 * @param result a ByteWriter result
	 */
	private void writeFillColor(final ByteWriter result ) {
		// This loads fillColorValues for clipDepth2 before the loop reads them.
		setStrokeColor( clipDepth2 ); //set Color to fillColor
		for ( int t = 0 ; t < 3 ; t++ ) {
			result.writeFloat( fillColorValues[ t ] );
			result.write( ' ' );
		}
		result.write( matrixEndOp );

	}

	/**
	 * writes the transparency to PdfDocument writer
	 *
	 * @param  apha parameter for defining transparency
	 * @param  output Stream with all element information
	 * @param  transformRequired is true if transparency of StrokeAlpha is required
	 */
	private void writeAlphaState(final int apha, final ByteWriter output, final boolean transformRequired ) {
		// In a sub document the caches of the main context are used, so there is one ExtGState
		// object per alpha value for the whole file. transformRequired selects the stroking cache.
		ObjectList2 alphaList = transformRequired ? ( subDocumentLevel != 0 ? ((PdfDocument)getMainContext()).fillAlphaCache : fillAlphaCache ) : ( subDocumentLevel != 0 ? ((PdfDocument)getMainContext()).colorSegments : colorSegments );
		PdfObject alphaPattern = null;

		if ( alphaList == null ) {
			alphaList = new ObjectList2();
			if ( transformRequired ) {
				if ( subDocumentLevel != 0 )
					((PdfDocument)getMainContext()).fillAlphaCache = alphaList;
				else
					fillAlphaCache = alphaList;
			} else {
				if ( subDocumentLevel != 0 )
					((PdfDocument)getMainContext()).colorSegments = alphaList;
				else
					colorSegments = alphaList;
			}
		} else
			alphaPattern = (PdfObject)alphaList.get( apha );

		byte[] alphaKey;
		if ( alphaPattern == null ) {
			alphaPattern = createObject( 24, null, false, 1 );
			ByteWriter output2 = alphaPattern.buffer;
			output2.write( ReportLogger.stringToBytes( "<< /Type /ExtGState" ) );
			if ( transformRequired )
				output2.write( caStrokeKey );
			else
				output2.write( caFillKey );
			// The alpha 0..255 is written as a fraction, e.g. 128 gives about 0.502.
			output2.writeFloat( apha / 255.0F );
			output2.write( endObjectBytes );
			// The name uses the cache size before the put, so names run GSS0, GSS1, ... and GSF0,
			// GSF1, ... and are unique within each cache.
			int alphaKeyId = alphaList.size();
			alphaKey = transformRequired ? ReportLogger.stringToBytes( "/GSS" + alphaKeyId ) : ReportLogger.stringToBytes( "/GSF" + alphaKeyId );
			// The name is stored in slot 0 so a cache hit can reuse it.
			alphaPattern.setValue( 0, alphaKey );
			alphaList.put( apha, alphaPattern );
		} else
			alphaKey = (byte[])alphaPattern.getValue( 0 );

		// The resource object is shared with the main context, and this document keeps its own
		// reference too.
		PdfObject annots2 = subDocumentLevel != 0 ? ((PdfDocument)getMainContext()).annotsObj : annotsObj;
		if ( annots2 == null )
			annots2 = createObject( 24, null, false, 1 );
		if ( subDocumentLevel != 0 )
			((PdfDocument)getMainContext()).annotsObj = annots2;
		annotsObj = annots2;
		// addUniqueElement keeps repeated uses of one alpha from adding the object twice.
		annotsObj.addUniqueElement( alphaPattern );
		output.write( alphaKey );
		output.write( ReportLogger.stringToBytes( " gs " ) );

		if(apha!=255){
			sortAndGroup(true);
		}

	}

	/**
	 * sets the actual color for the Canvas Operator and writes it to PdfDocument writer
	 *
	 * @param result a ByteWriter result
	 */
	private void writeStrokeColor(final ByteWriter result ) {
		setFillColor( lastColorId );
		for ( int t = 0 ; t < 3 ; t++ ) {
			result.writeFloat( fillRgb[ t ] );
			result.write( ' ' );
		}
		result.write( strokeColorOp );
	}

	/**
	 * writes the color of lastColorId
	 *
	 * @param result a ByteWriter result
	 */
	private void writeStrokeColorCopy(final ByteWriter result ) {
		setFillColor( lastColorId );
		for ( int t = 0 ; t < 3 ; t++ ) {
			result.writeFloat( fillRgb[ t ] );
			result.write( ' ' );
		}
		result.write( strokeColorOp );
	}

	/** 
	 * sets the color id and writes its color
	 * 
	 * @param newColorId the new color id
	 * @param result a ByteWriter result
	 */
	private void writeStrokeColorIndexed(final int newColorId, final ByteWriter result ) {
		lastColorId = newColorId;
		setFillColor( lastColorId );
		for ( int t = 0 ; t < 3 ; t++ ) {
			result.writeFloat( fillRgb[ t ] );
			result.write( ' ' );
		}
		result.write( strokeColorOp );
	}

	/** 
	 * Returns the font id if it is enabled and available in the current font
	 * 
	 * @param isBold selects the font if the parameter is true
	 * @param fontId parameter for identifying the font
	 * @return the selected fontId, or 0
	 */
	private int selectIfEnabled(final boolean isBold, final int fontId ) {
		int selected = 0;
		// fontId indexes styleAvailable. The result is 0 unless bold is requested and that style
		// exists.
		if ( isBold && currentFont.styleAvailable[ fontId ] ) {
			selected = fontId;
		}
		return selected;
	}

	/** 
	 * Writes the transform to the Byte Writer
	 * 
	 * @param transform Affine Transform for moving the element in the right position
	 * @param result a ByteWriter result
	 */
	private static void writeTransform(final AffineTransform transform, final ByteWriter result ) {
		// A null or identity transform writes nothing.
		if ( transform != null && !transform.isIdentity() ) {
			double[] m = new double[ 6 ];
			transform.getMatrix( m );
			writeTransform( result, m, true );
		}
	}

	/** 
	 * writes the relative x,y coordinate values and operator to the canvas
	 * 
	 * @param x a final int x
	 * @param y a final int y
	 */
	private void writeElementOffset( final int x, final int y ) {
		ByteWriter result = currentElement2.buffer;
		writeRelativeMove( x, toPdfX(y), result ); //move to first Point
	}

	/**
	 * Creates the transform for a position, including the shear of the current font.
	 * 
	 * @param af the transform, can be null
	 * @param x x in twips
	 * @param y y in twips
	 * @return the combined transform
	 */
	private AffineTransform transformWithOffset(final AffineTransform af, final int x, final int y ) {
		AffineTransform transform = null;
		transform = transformMatrix( af );
		// Twips divided by 20 give points, e.g. 1440 twips give 72. The shear is applied to points
		// before the translation, so text slants around its own origin.
		AffineTransform af2 = AffineTransform.getTranslateInstance( x / 20.0, y / 20.0 );
		af2.concatenate( AffineTransform.getShearInstance( currentFont.italicShear, 0 ) );
		if ( transform != null ) {
			transform.concatenate( af2 );
		} else {
			transform = af2;
		}
		return transform;
	}

	/**
	 * Translates the given transform into the page coordinates.
	 * 
	 * @param af the transform, can be null
	 * @return the translated transform or null
	 */
	private AffineTransform transformMatrix(AffineTransform af ) {
		AffineTransform transform = null;
		if ( af != null ) {
			double[] m = new double[ 6 ];
			af.getMatrix( m );
			m = translateMatrix( m, findRestorePoint(), restoreMarker(), 0.75 );
			transform = new AffineTransform( m );
		}
		return transform;
	}

	/**
	 * writes the XREF header and the first free entry
	 *
	 * @param  result result Bytewriter
	 * @param  xrefOffs number of the xref entries
	 */
	private static void writeXrefHeader( final ByteWriter result, final int xrefOffs ) {
		// The section starts at object 0, and the count includes the free entry.
		result.write( xrefHeader );
		result.writeInt( xrefOffs );
		// Object 0 is the free list head with generation 65535.
		result.write( freeEntry );
	}

	/**
	 * writes the XREF trailer representing the objects in the PDF (Xref section)
	 *
	 * @param  result result Bytewriter usually resultDoc
	 * @param  xrefOffs position of the xref table
	 * @param  totalSize number of the xref entries
	 * @param  infObjId additional trailer entries, can be null
	 * @param  encrBuf the encryption object
	 * @param  id Id of the document, can be null
	 */
	private static void writeTrailer( final ByteWriter result,final int xrefOffs, final int totalSize, final ByteWriter infObjId, final PdfObject encrBuf, final ByteWriter id ) {

		result.write( sizeKey );
		result.writeInt( totalSize );
		if ( infObjId != null )
			 infObjId.writeTo( result );

		// When an id is given, encrBuf must not be null. The same id is written for both ID
		// entries.
		if ( id != null ) {
			result.write( rootKey );
			result.write( ReportLogger.stringToBytes( "/Encrypt " ) );
			result.write( encrBuf.refBytes );
			result.write( ReportLogger.stringToBytes( "\n/ID [<" ) );
			id.writeTo( result );
			result.write( ReportLogger.stringToBytes( ">\n<" ) );
			id.writeTo( result );
			result.write( ReportLogger.stringToBytes( ">] " ) );
			result.write( idTrailerEnd );
		} else
			result.write( rootRefEnd );

		// This is the byte offset of the xref keyword.
		result.writeInt( xrefOffs );
		result.write( eofMarker );
	}

	/**
	 * writes MediaBox
	 * 
	 *
	 * @param  resultDoc the target
	 * @param  width the width
	 * @param  height the height
	 */
	private static void writeMediaBox( final ByteWriter resultDoc, final int width, final int height ) {
		resultDoc.write( mediaBoxKey );
		resultDoc.write( '0' );
		resultDoc.write( ' ' );
		resultDoc.write( '0' );
		resultDoc.write( ' ' );
		resultDoc.writeInt( width );
		resultDoc.write( ' ' );
		resultDoc.writeInt( height );
		resultDoc.write( ']' );
	}

	/**
	 * PDF objects Factory.
	 * The generated PDF objects list is maintained in {@link #objectList}.
	 *
	 * @param  type Object-Type
	 * @param  parent parent object this one belongs to (not required, can be null)
	 * @param  append appends the data to parent if true
	 * @param  format the format of the object
	 * @return the new created object.
	 */
	final PdfObject createObject( final int type, final PdfObject parent, final boolean append, final int format ) {
		final PdfObject obj;
		// Sub documents delegate to the main context, so one counter and one list cover the whole
		// file. Ids start at 1 and equal the list index plus 1, which the xref loop in
		// writeDocument depends on. The trailer names object 1 as the root.
		if ( subDocumentLevel != 0 )
			return ((PdfDocument)getMainContext()).createObject( type, parent, append, format );
		switch (type) {
			case 16:
				// Fonts are also collected in fontList2.
				obj = new PdfFont( this, ++objectCounter, type, parent, append, format );
				fontList2.add( obj );
				break;
			case 23:
				obj = new PdfObject( this, ++objectCounter, type, parent, append, format );
				break;
			case 33:
				obj = new PdfSignatureObject( this, ++objectCounter, parent, append, format );
				break;
			default:
				obj = new PdfObject( this, ++objectCounter, type, parent, append, format );
				break;
		}
		objectList.add( obj );
		return obj;
	}

	/** 
	 * Creates a PDF object with id 0 that is not added to the object list.
	 * In a sub document the main document creates a registered object.
	 *
	 * @param  type Object-Type
	 * @param  parent parent object this one belongs to (not required, can be null)
	 * @param  append appends the data to parent if true
	 * @param  format the format of the object
	 * @return the new created object.
	 */
	private PdfObject createDetachedObject( final int type, final PdfObject parent, final boolean append, final int format ) {
		// Outside sub documents the object has id 0 and is not in objectList, so writeDocument
		// never writes it.
		if ( subDocumentLevel != 0 )
			return ((PdfDocument)getMainContext()).createObject( type, parent, append, format);
		return new PdfObject( this, 0, type, parent, append, format );
	}

	/**
	 * 
	 * Draws the element without a fore color. Nothing is drawn if the back color is -1.
	 * @param x zoomedX
	 * @param y zoomedY
	 * @param width zoomedWidth
	 * @param height zoomedHeight
	 * @param element Element with all required informations
	 */
	final void drawElementAt( final int x, final int y, final int width, final int height, final Element element ) {
		int backColor = element.evaluateBackColor( this );
		// 0xFFFFFFFF is -1, meaning no back color.
		if(backColor==0xFFFFFFFF) {
			return;
		}
		// This changes the element's fore color for good, so only the background is drawn.
		element.foreColor=0xFFFFFFFF;
		int y1 = y+offsetTop;
		drawElement( x, y1, x+width, y1+height, element );
	}

	/**
	 * Compresses the content of the given writer into {@link #compressBuffer}.
	 */
	final void writeBuffer( final ByteWriter resultPage ) {
		byte[] buffer = resultPage.getBuffer();
		int length = resultPage.size();

		compressAndWrite(buffer, length );
	}

	/**
	 * Compresses the given data into {@link #compressBuffer}.
	 * @param buffer the data
	 */
	final void setCompressedContent( final byte[] buffer ) {
		compressAndWrite( buffer, buffer.length );
	}

	/**
	 * Compresses the given data into {@link #compressBuffer}. A null buffer leaves it empty.
	 * @param buffer the data
	 * @param length the number of bytes to compress
	 */
	private void compressAndWrite( final byte[] buffer, final int length ) {
		// Reset first, so old content never remains; a null buffer leaves it empty.
		compressBuffer.reset();

		if (buffer==null) {
			return;
		}
		try {
			Deflater deflater = new Deflater();
			DeflaterOutputStream dfout = new DeflaterOutputStream( compressBuffer, deflater );
			dfout.write( buffer , 0, length );
			// close() finishes the deflate stream. end() is still needed because a stream given
			// its own Deflater does not release it.
			dfout.close();
			deflater.end();
		} catch ( Throwable t ) {
			// Failures are only logged, and compressBuffer may then hold partial output.
			ReportLogger.logWarning(t.getMessage());
		}
	}

	/**
	 * Writes all collected objects, the xref table and the trailer into the page list.
	 */
	private static void writeDocument( final ObjectList objectList, final ByteWriter infObjId, final ByteArrayList pages, final PdfObject encrBuf, final ByteWriter id ) {
		int docPagesSize, objIds = 0, headerLen = 0;
		docPagesSize = objectList.size();

		ByteWriter resultBuf = new ByteWriter();
		ByteWriter resultDoc = new ByteWriter();
		resultDoc.write( trailerStart );

		ByteWriter resultXref = new ByteWriter();
		resultBuf.write( pdfHeader );
		resultBuf.write( binaryComment );

		headerLen = pdfHeader.length+binaryComment.length;

		// startxref is the running byte offset across the whole file, while resultBuf only holds
		// the bytes of the current page, so the two differ once a page has been handed over.
		int startxref = headerLen;
		writeXrefHeader( resultXref, docPagesSize+1 );
		PdfObject obj;
		int currPage = 0;
		PdfSignatureObject signatureObject = null;
		int signatureObjectId = -1;

		for ( int t = 0 ; t < docPagesSize ; t++) {
			// The offset is written before the object is appended, so each entry holds the
			// object's start. Inactive objects still get an entry, which keeps entry n matched to
			// object id n. Each entry is 10 digits plus " 00000 n \n", 20 bytes, as the xref
			// format requires.
			resultXref.write( ReportLogger.stringToBytes( offsetFormat.format( startxref ) ) );
			resultXref.write( inUseEntry );
			obj = (PdfObject)objectList.get( t );

			if ( obj.isActive() ) {

				switch (obj.objType) {
					case 3:
						// a new page starts; hand over the collected bytes of the previous one
						if ( currPage != 0 ) {
							pages.set( resultBuf.toByteArray(), currPage );
							resultBuf.reset();
						}
						currPage++;
						break;
					case 33:
						signatureObject = (PdfSignatureObject)obj;
						signatureObjectId = signatureObject.finishStream();
						// The byte range gets both the position in the current page buffer and the
						// absolute file offset.
						signatureObject.writeByteRange( resultBuf.size(), startxref );
						break;
				}
				int objLen = obj.appendStreamTo( resultBuf );
				startxref+=objLen;
			}

			// Each object is dropped from the list as soon as it is written.
			objectList.set( null, t );
		}

		// The trailer is built here because startxref now points just past the last object, which
		// is where the xref table starts.
		writeTrailer( resultDoc, startxref, docPagesSize+1, infObjId, encrBuf, id );

		resultXref.writeTo( resultBuf );
		startxref+=resultXref.size();
		// After this startxref is the total file length, which fillSignature needs.
		startxref += appendTrailer(resultBuf, resultDoc);

		//set last Page directly
		if ( currPage != 0 )
			if ( pages.size() > currPage )
				pages.set( resultBuf.toByteArray(), currPage );
			else
				pages.add( resultBuf.toByteArray() );

		// The signature is filled last, when all page buffers and the final length are known.
		if (signatureObject != null) {
			signatureObject.fillSignature(pages, startxref, signatureObjectId);
		}
	}

	/**
	 * rectangle
	 */
	private void writeRectangle( final int x, final int y, final int width, final int height, final ByteWriter output, final int lineStyle, int lineWidth, final int fillStyle ) {
		// Any line style other than 1 forces line width 10. With no line and no fill nothing is
		// written.
		if ( lineStyle > 0 ) {
			if ( lineStyle != 1 ) {
				lineWidth = 10;
			}
			applyLineStyle(lineStyle, lineWidth, output);
		} else if ( fillStyle == 0 )
			return;
		output.writeScaledInt( x );
		output.write( ' ' );
		// y is the top edge, and the rectangle starts at its lower left, e.g. y 1000 with height
		// 200 gives 800.
		output.writeScaledInt( y-height );
		output.write( ' ' );
		output.writeScaledInt( width );
		output.write( ' ' );
		output.writeScaledInt( height );
		output.write( ' ' );
		output.write( ReportLogger.stringToBytes( "re " ) );
		if ( fillStyle != 0 ) {
			if ( lineStyle > 0 )
				output.write( closedStrokeOp );
			else
				output.write( strokeOperator );
		} else {
			output.write( closeOperator );
		}
	}

	/**
	 * Draws a rounded rectangle, optionally with a double line and a drop shadow.
	 * A line style of 2 draws a second, inner outline.
	 */
	private void writeRoundRect( final int left, final int top, final int right, final int bottom, int arcWidth, int arcHeight, final int lineStyle, final int lineWidth, final int fillColor, final int lineColor, final int shadowTransparency, final int shadowColor, final boolean fill, final boolean border, final boolean shadow, final boolean stateSaved ) {
		boolean drawStraightEdges = true;
		int width = Math.abs( right - left );
		int height = Math.abs( bottom - top );
		if ( arcWidth > width ) {
			arcWidth = width;
		}
		if ( arcHeight > height ) {
			arcHeight = height;
		}
		// the arcs cover the whole shape, so there are no straight edges between them
		if ( arcWidth == width && arcHeight == height ) {
			drawStraightEdges = false;
		}
		// The outline is inset by half the line width so the stroke stays inside the bounds. Top
		// lies above bottom here, e.g. line width 20 gives top-10 and bottom+10.
		int innerLeft = left + lineWidth / 2;
		int innerRight = right - lineWidth / 2;
		int innerTop = top - lineWidth / 2;
		int innerBottom = bottom + lineWidth / 2;
		int[] startX = new int[ 4 ];
		int[] startY = new int[ 4 ];
		int[] endX = new int[ 4 ];
		int[] endY = new int[ 4 ];
		int halfArcWidth = arcWidth / 2;
		int halfArcHeight = arcHeight / 2;
		computeCornerPoints( startX, startY, endX, endY, halfArcWidth, halfArcHeight, innerLeft, innerRight, innerTop, innerBottom );
		// factor for the bezier control points of the corner arcs
		double factor = 0.5235987755982988;
		// Example: halfArcWidth 200 gives ctrlX 104. halfArcHeight 200 gives 104 * 3 / 4 = 78 for
		// ctrlY.
		int ctrlX = (int)( halfArcWidth * factor );
		int ctrlY = (int)( halfArcHeight * factor ) * 3 / 4;
		int[] ctrl1X = new int[ 4 ];
		int[] ctrl1Y = new int[ 4 ];
		int[] ctrl2X = new int[ 4 ];
		int[] ctrl2Y = new int[ 4 ];
		computeControlPoints( ctrl1X, ctrl2X, ctrl1Y, ctrl2Y, innerLeft, innerRight, innerTop, innerBottom, ctrlX, ctrlY );
		boolean drawFill = fill;
		// With a double line the outer outline is not filled; only the inner one carries the fill.
		if ( lineStyle == 2 ) {
			drawFill = false;
		}
		if ( fill || border ) {
			writeCurvePath( startX, startY, endX, endY, ctrl1X, ctrl1Y, ctrl2X, ctrl2Y, 4, true, drawFill, border, drawStraightEdges );
		}
		if ( lineStyle == 2 ) {
			// The inner outline is inset by two line widths per side, so the size shrinks by four,
			// e.g. width 1000 with line width 20 gives 920.
			int left2 = innerLeft + 2 * lineWidth;
			int right2 = innerRight - 2 * lineWidth;
			int top2 = innerTop - 2 * lineWidth;
			int bottom2 = innerBottom + 2 * lineWidth;
			int width2 = width - 4 * lineWidth;
			int height2 = height - 4 * lineWidth;
			int arcWidth2 = arcWidth - 4 * lineWidth;
			int arcHeight2 = arcHeight - 4 * lineWidth;
			if ( arcWidth2 > width2 ) {
				arcWidth2 = width2;
			}
			if ( arcHeight2 > height2 ) {
				arcHeight2 = height2;
			}
			// Once cleared, drawStraightEdges stays false, also for the shadow.
			if ( arcWidth2 == width2 && arcHeight2 == height2 ) {
				drawStraightEdges = false;
			}
			int halfArcWidth2 = arcWidth2 / 2;
			int halfArcHeight2 = arcHeight2 / 2;
			int ctrlX2 = (int)( halfArcWidth2 * factor );
			int ctrlY2 = (int)( halfArcHeight2 * factor ) * 3 / 4;
			computeCornerPoints( startX, startY, endX, endY, halfArcWidth2, halfArcHeight2, left2, right2, top2, bottom2 );
			computeControlPoints( ctrl1X, ctrl2X, ctrl1Y, ctrl2Y, left2, right2, top2, bottom2, ctrlX2, ctrlY2 );
			if ( fill || border ) {
				writeCurvePath( startX, startY, endX, endY, ctrl1X, ctrl1Y, ctrl2X, ctrl2Y, 4, true, fill, border, drawStraightEdges );
			}
		}
		if ( shadow ) {
			// The shadow gets half the transparency, e.g. 255 gives 128.
			int alpha = Math.round( shadowTransparency * 0.5F );
			// The inner call sets the stroking state and the outer one the filling state. The
			// result tells whether a saved state must be restored.
			boolean restored = writeColorState( alpha, shadowColor, writeColorState( alpha, shadowColor, stateSaved, true ), false );
			ByteWriter output = currentElement2.buffer;
			// A state is saved here so the clipping below can be undone afterwards.
			if ( !restored ) {
				writeSaveState( output );
				pushStack();
				restored = true;
			}
			// The double-line branch overwrote the corner arrays with the inner outline, so the
			// outer geometry is computed again.
			if ( lineStyle == 2 ) {
				computeCornerPoints( startX, startY, endX, endY, halfArcWidth, halfArcHeight, innerLeft, innerRight, innerTop, innerBottom );
				computeControlPoints( ctrl1X, ctrl2X, ctrl1Y, ctrl2Y, innerLeft, innerRight, innerTop, innerBottom, ctrlX, ctrlY );
			}
			// The outline plus an area shifted by 30 form an even-odd clip. The shadow shape,
			// offset by 60, lies inside that area, so the second clip and the fill leave the
			// shadow visible only outside the element.
			writeCurveSegments( startX, startY, endX, endY, ctrl1X, ctrl1Y, ctrl2X, ctrl2Y, 4, drawStraightEdges, output );
			int shadowLeft = left + 60;
			int shadowRight = right + 60;
			int shadowTop = top - 60;
			int shadowBottom = bottom - 60;
			computeCornerPoints( startX, startY, endX, endY, halfArcWidth, halfArcHeight, shadowLeft - 30, shadowRight, shadowTop + 30, shadowBottom );
			computeControlPoints( ctrl1X, ctrl2X, ctrl1Y, ctrl2Y, shadowLeft - 30, shadowRight, shadowTop + 30, shadowBottom, ctrlX, ctrlY );
			writeCurveSegments( startX, startY, endX, endY, ctrl1X, ctrl1Y, ctrl2X, ctrl2Y, 4, drawStraightEdges, output );
			output.write( ReportLogger.stringToBytes( " h W* n\n" ) );
			computeCornerPoints( startX, startY, endX, endY, halfArcWidth, halfArcHeight, shadowLeft, shadowRight, shadowTop, shadowBottom );
			computeControlPoints( ctrl1X, ctrl2X, ctrl1Y, ctrl2Y, shadowLeft, shadowRight, shadowTop, shadowBottom, ctrlX, ctrlY );
			writeCurveSegments( startX, startY, endX, endY, ctrl1X, ctrl1Y, ctrl2X, ctrl2Y, 4, drawStraightEdges, output );
			output.write( ReportLogger.stringToBytes( " h W* n\n" ) );
			writeCurveSegments( startX, startY, endX, endY, ctrl1X, ctrl1Y, ctrl2X, ctrl2Y, 4, drawStraightEdges, output );
			output.write( ReportLogger.stringToBytes( " b\n" ) );
			// Restoring drops the clip and the shadow color state.
			if ( restored ) {
				writeRestoreState( output );
				popStack();
			}
		}
	}

	/**
	 * Computes the bezier control points of the four corner arcs.
	 */
	private static void computeControlPoints( final int[] ctrl1X, final int[] ctrl2X, final int[] ctrl1Y, final int[] ctrl2Y, final int left, final int right, final int top, final int bottom, final int dx, final int dy ) {
		// Index 0 is the top-left corner, 1 top-right, 2 bottom-right and 3 bottom-left.
		ctrl1X[ 0 ] = left;
		ctrl1Y[ 0 ] = top - dy;
		ctrl2X[ 0 ] = left + dx;
		ctrl2Y[ 0 ] = top;
		ctrl1X[ 1 ] = right - dx;
		ctrl1Y[ 1 ] = top;
		ctrl2X[ 1 ] = right;
		ctrl2Y[ 1 ] = top - dy;
		ctrl1X[ 2 ] = right;
		ctrl1Y[ 2 ] = bottom + dy;
		ctrl2X[ 2 ] = right - dx;
		ctrl2Y[ 2 ] = bottom;
		ctrl1X[ 3 ] = left + dx;
		ctrl1Y[ 3 ] = bottom;
		ctrl2X[ 3 ] = left;
		ctrl2Y[ 3 ] = bottom + dy;
	}

	/**
	 * Computes the start and end points of the four corner arcs.
	 */
	private static void computeCornerPoints( final int[] startX, final int[] startY, final int[] endX, final int[] endY, final int halfArcWidth, final int halfArcHeight, final int left, final int right, final int top, final int bottom ) {
		// Each arc starts on one edge and ends on the next, going clockwise. The end points reuse
		// earlier start points so adjacent arcs meet exactly.
		startX[ 0 ] = left;
		startY[ 0 ] = top - halfArcHeight;
		endX[ 0 ] = left + halfArcWidth;
		endY[ 0 ] = top;
		startX[ 1 ] = right - halfArcWidth;
		startY[ 1 ] = top;
		endX[ 1 ] = right;
		endY[ 1 ] = startY[ 0 ];
		startX[ 2 ] = right;
		startY[ 2 ] = bottom + halfArcHeight;
		endX[ 2 ] = startX[ 1 ];
		endY[ 2 ] = bottom;
		startX[ 3 ] = endX[ 0 ];
		startY[ 3 ] = bottom;
		endX[ 3 ] = left;
		endY[ 3 ] = startY[ 2 ];
	}

	/**
	 * Writes a closed curve path into a new canvas element and strokes or fills it.
	 */
	private void writeCurvePath( final int[] x1s, final int[] y1s, final int[] x1c, final int[] y1c, final int[] x4s, final int[] x4c, final int[] y4s, final int[] y4c, final int numberOfnoncompute, final boolean isCurved, final boolean doDrawBorder, final boolean outerShapeFillStyle, final boolean makeParallel ) {
		// A new element of type 5 becomes current, so later writes go into it.
		currentElement2 = new PDFElement( 5, null );
		final ByteWriter output = currentElement2.buffer;
		writeCurveSegments( x1s, y1s, x1c, y1c, x4s, x4c, y4s, y4c, numberOfnoncompute, makeParallel, output );
		if ( doDrawBorder ) {
			if ( outerShapeFillStyle )
				output.write( fillStrokeOperator );
			else
				output.write( strokeOperator );
		} else if ( isCurved )
			output.write( closeStrokeOperator );
		else
			output.write( closeOperator );
	}

	/**
	 * Writes the curve segments of a path. With isCurved the straight lines between the segments are written too.
	 */
	private static void writeCurveSegments( final int[] x1s, final int[] y1s, final int[] x1c, final int[] y1c, final int[] x4s, final int[] x4c, final int[] y4s, final int[] y4c, final int numberOfnoncompute, final boolean isCurved, final ByteWriter output ) {
		// The path starts at the first arc's start point. Each curve then takes control point 1,
		// control point 2 and the end point, in the order the callers pass the arrays.
		output.writeScaledInt( x1s[ 0 ] );
		output.write( ' ' );
		output.writeScaledInt( y1s[ 0 ] );
		output.write( lineOperator );
		for ( int t = 0 ; t < numberOfnoncompute ; t++) {
			output.writeScaledInt( x4s[ t ] );
			output.write( ' ' );
			output.writeScaledInt( x4c[ t ] );
			output.write( ' ' );
			output.writeScaledInt( y4s[ t ] );
			output.write( ' ' );
			output.writeScaledInt( y4c[ t ] );
			output.write( ' ' );
			output.writeScaledInt( x1c[ t ] );
			output.write( ' ' );
			output.writeScaledInt( y1c[ t ] );
			output.write( curveEndOp );//CURVETO
			// The straight line to the next arc's start is written only between arcs. Closing the
			// path is left to the caller's operator.
			if ( isCurved && t!=numberOfnoncompute-1) {
				output.writeScaledInt( x1s[ t+1 ] );
				output.write( ' ' );
				output.writeScaledInt( y1s[ t+1 ] );
				output.write( ' ' );
				output.write( curveLineOp );
			}

		}
	}

	/**
	 * Writes the background, the borders and the drop shadow of an element.
	 * 
	 * @param x x position
	 * @param y y position
	 * @param width the width
	 * @param height the height
	 * @param element the element
	 * @param outputDoc the output
	 */
	final void writeElementBorder(final int x, final int y, final int width, final int height, final Element element, final ByteWriter outputDoc ) {
		final int c = element.evaluateBackColor( this );
		final int col = element.evalForeColor( this );

		final int caInner = ColorUtils.getTransparency( c );
		final int caOuter = ColorUtils.getTransparency( col );

		// A transparency of 0 means fully invisible. Outer lines count only if at least one side
		// has a line style.
		final boolean shadowElement = element.evalDropShadow( this ) && caOuter != 0;
		final boolean fillInner = caInner != 0;
		final boolean fillOuter = caOuter != 0 && ( element.evalLeftLineStyle(this) != 0 || element.evalRightLineStyle( this ) != 0 || element.evalTopLineStyle( this ) != 0 || element.evalBottomLineStyle( this ) != 0 );

		if ( !fillInner && !fillOuter && !shadowElement )
			return;
		// The position adds the page offsets, the document offsets and the margins.
		int y1 = offsetTop+offsetY;
		y1 += y+marginTop;

		int x1 = offsetLeft+offsetX;
		x1 += x+marginLeft;

		// The alpha byte is stripped; transparency is handled separately.
		final int cold = c & 0x00FFFFFF;
		final int cols = col & 0x00FFFFFF;

		boolean isrestored = false;
		// Drawing operators go into a non-stream element, and a new one is started if needed.
		if ( currentElement2 == null || currentElement2.isStreamType() )
			currentElement2 = new PDFElement( 3, null );

		if ( fillInner && needsPatternUpdate(caInner, cold, false) ) {
			 isrestored = writeColorOp( caInner, c, false, false, currentElement2.buffer );
		}
		if ( fillOuter && needsPatternUpdate(caOuter, cols, true) ) {
			isrestored = writeColorState( caOuter, col, isrestored, true );//Color
		}

		final int transColor = col;
		// Lines are drawn only when the fore color is not -1.
		drawBorders( element, currentElement2, x1, y1, width, height, transColor != 0xFFFFFFFF );

		if ( shadowElement ) {
			isrestored = drawPolyline( caOuter, cols, isrestored, borderColors );
		}

		if ( isrestored) {
			// The current element is checked again so the restore lands in a non-stream element.
			if ( currentElement2 == null || currentElement2.isStreamType() )
				currentElement2 = new PDFElement( 3, null );
			writeRestoreState( currentElement2.buffer );
			popStack();
		}
	}
}
