package com.inet.report;

import com.inet.report.encode.EncodedImage;
import com.inet.report.encode.ImageDecoders;
import com.inet.report.layout.ObjectCache;
import com.inet.report.util.ByteWriter;
import com.inet.report.util.ColorUtils;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.util.HashMap;

/**
 * This renderer writes a report into a PDF document.
 */
public final class PdfDocument extends OutputDocument
{
    transient PdfObject currentObject;

    private String filename;

    /**
     * Should the image streams be encrypted?
     */
    boolean encrypted = false;

    private static final byte[] indexedPaletteSuffix;
    static final byte[] contentStreamStart;
    static final byte[] contentStreamEnd;
    private static final byte[] paletteStreamStart;
    private static final byte[] clipNonZeroBytes;

    /** straight line to operator bytes */
    static final byte[] lineOperator;

    private static final byte[] rectClosePathOp;
    private static final byte[] clipOperatorBytes;
    private static final byte[] imageObjectStart;
    private static final byte[] heightKey;
    private static final byte[] bitsAndColorSpaceKey;
    private static final byte[] deviceRgbKey;
    private static final byte[] indexedColorKey;
    private static final byte[] deviceGrayKey;
    private static final byte[] streamEnd;
    static final byte[] streamKeyword;
    private static final byte[] borderAnnotText;
    private static final byte[] pageLayoutPrefix;
    static final byte[] closedPathOp;

    private transient PdfObject borderStateTop;

    /**
     * The element of the current graphics stream.
     */
    transient PDFElement currentElement2;

    transient ObjectCache layoutContext;

    /**
     * The image objects of pictures by image references.
     */
    private HashMap imageCache;

    /**
     * The index for the embedded images.
     */
    private int imageCounter;

    private int offsetX;

    private int offsetY;

    /**
     * A compression buffer.
     */
    final ByteWriter compressBuffer = new ByteWriter();

    /**
     * Intermediate storage of the line commands.
     */
    private ByteWriter cellBuffer = new ByteWriter();

    /**
     * Pending line commands that are moved to the cell buffer.
     */
    private ByteWriter overflowBuffer = new ByteWriter();

    /**
     * Returns <code>true</code> if the glyph at the Unicode value is a standard glyph.
     * 
     * @param code the Unicode value
     * @return <code>true</code> a standard glyph
     */
    private static boolean isStandardGlyph( int code )
    {
        // The split at 8117 only divides the list. Any code not listed counts as standard.
        if( code < 8117 )
        {
            switch( code )
            {
                case 7958:
                case 7959:
                case 7966:
                case 7967:
                case 8006:
                case 8007:
                case 8014:
                case 8015:
                case 8024:
                case 8026:
                case 8028:
                case 8030:
                case 8062:
                case 8063:
                    return false;
                default:
                    break;
            }
        }
        else
        {
            switch( code )
            {
                case 8117:
                case 8128:
                case 8133:
                case 8148:
                case 8149:
                case 8156:
                case 8175:
                case 8176:
                case 8177:
                case 8181:
                case 8189:
                    return false;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Returns <code>true</code> if the glyph at the Unicode value is a symbol.
     * 
     * @param code the Unicode value
     * @return <code>true</code> a symbol glyph
     */
    private static boolean isSymbolGlyph( int code )
    {
        // Codes not in either list are not symbols, including every code of 10148 and above.
        if( code < 8729 )
        {
            switch( code )
            {
                case 8467:
                case 8470:
                case 8482:
                case 8486:
                case 8494:
                case 8531:
                case 8532:
                case 8539:
                case 8540:
                case 8541:
                case 8542:
                case 8592:
                case 8594:
                case 8706:
                case 8710:
                case 8719:
                case 8721:
                case 8722:
                case 8725:
                    return true;
                default:
                    break;
            }
        }
        else
        {
            switch( code )
            {
                case 8729:
                case 8730:
                case 8734:
                case 8747:
                case 8776:
                case 8800:
                case 8804:
                case 8805:
                case 9632:
                case 9654:
                case 9655:
                case 9664:
                case 9665:
                case 9670:
                case 9673:
                case 9674:
                case 9744:
                case 9745:
                case 10003:
                case 10035:
                case 10036:
                case 10086:
                case 10087:
                case 10147:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Returns <code>false</code> for some values of the private use area.
     * 
     * @param code the Unicode value
     * @return <code>true</code> a standard glyph
     */
    private static boolean isNotPrivateUse( int code )
    {
        // Only the listed codes return false. Any other code, inside or outside the private use
        // area, returns true.
        switch( code )
        {
            case 57538:
            case 57539:
            case 57551:
            case 57557:
            case 57559:
            case 57560:
            case 57602:
            case 57609:
            case 57610:
            case 57611:
            case 57612:
            case 57613:
            case 57614:
            case 57615:
                return false;
            default:
                return true;
        }
    }

    /**
     * Checks whether the Unicode value belongs to the supported glyph set.
     * 
     * @param code the Unicode value
     * @return <code>true</code> if the Unicode value is in the glyph set
     */
    static boolean writeGroupFooters( int code )
    {
        // Codes 0 to 62 are in the set except 34, 36 and 39. From 63 to 'z' only '[', ']' and '_'
        // are in it, so 'A' (65) returns false while '{' (123) returns true.
        if( code <= 247 )
        {
            if( code < 63 )
            {
                switch( code )
                {
                    case 34:
                    case 36:
                    case 39:
                        return false;

                    default:
                        return true;
                }
            }
            if( code <= 'z' )
            {
                switch( code )
                {
                    case '[':
                    case ']':
                    case '_':
                        return true;

                    default:
                        return false;
                }
            }
            if( code <= 126 )
            {
                return true;
            }
            switch( code )
            {
                case 169: // '©'
                case 172: // '¬'
                case 174: // '®'
                case 176: // '°'
                case 177: // '±'
                case 215: // '×'
                case 247: // '÷'
                    return true;

                default:
                    return false;
            }
        }
        // Codes 248 to 912 are never in the set. Codes 913 to 982 are in the set except those
        // listed. Of 983 to 8591, only the listed codes are in it.
        if( code < 8592 )
        {
            if( code <= 912 )
            {
                return false;
            }
            if( code <= 982 )
            {
                switch( code )
                {
                    case 930:
                    case 938:
                    case 939:
                    case 940:
                    case 941:
                    case 942:
                    case 943:
                    case 944:
                    case 970:
                    case 971:
                    case 972:
                    case 973:
                    case 974:
                    case 975:
                    case 976:
                    case 977:
                    case 979:
                    case 980:
                        return false;

                    default:
                        return true;
                }
            }
            switch( code )
            {
                case 8211:
                case 8212:
                case 8213:
                case 8230:
                case 8242:
                case 8243:
                case 8260:
                case 8402:
                case 8482:
                case 8501:
                    return true;

                default:
                    return false;
            }
        }
        // From 8592 to 8839 the set is made of ranges and lists. For example, 8592 to 8596 are all
        // in it and 8597 to 8655 are not.
        if( code <= 8839 )
        {
            if( code <= 8596 )
            {
                return true;
            }
            if( code < 8656 )
            {
                return false;
            }
            if( code <= 8660 )
            {
                return true;
            }
            if( code < 8704 )
            {
                return false;
            }
            if( code <= 8713 )
            {
                switch( code )
                {
                    case 8705:
                    case 8708:
                        return false;

                    default:
                        return true;
                }
            }
            if( code < 8743 )
            {
                switch( code )
                {
                    case 8717:
                    case 8719:
                    case 8721:
                    case 8722:
                    case 8729:
                    case 8730:
                    case 8733:
                    case 8734:
                    case 8736:
                        return true;

                    default:
                        return false;
                }
            }
            if( code <= 8747 )
            {
                return true;
            }
            if( code < 8834 )
            {
                switch( code )
                {
                    case 8756:
                    case 8773:
                    case 8776:
                    case 8800:
                    case 8801:
                    case 8805:
                    case 8828:
                        return true;

                    default:
                        return false;
                }
            }
            if( code == 8837 )
            {
                return false;
            }
            return true;
        }
        // Codes of 9830 and above, and any not listed below that, are outside the set.
        if( code < 9830 )
        {
            switch( code )
            {
                case 8853:
                case 8855:
                case 8869:
                case 8901:
                case 9001:
                case 9002:
                case 9472:
                case 9670:
                case 9674:
                case 9824:
                case 9827:
                case 9829:
                    return true;

                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Check if the element is available and has content.
     * 
     * @param elem the PDF element
     * @return true if the element has content
     */
    private static boolean isPresent( PDFElement elem )
    {
        // A null element counts as having no content.
        if( elem == null )
        {
            return false;
        }
        return elem.hasContent();
    }

    /**
     * Writes an identity transformation matrix to the stream.
     * 
     * @param elem the PDF stream
     */
    private void writePageLayout( ByteWriter elem )
    {
        elem.write( pageLayoutPrefix );
        // The six values 1 0 0 1 0 0 are the components of the identity matrix.
        elem.writeInt( 1 );
        elem.write( ' ' );
        elem.writeInt( 0 );
        elem.write( ' ' );
        elem.writeInt( 0 );
        elem.write( ' ' );
        elem.writeInt( 1 );
        elem.write( ' ' );
        elem.writeInt( 0 );
        elem.write( ' ' );
        elem.writeInt( 0 );
        elem.write( closedPathOp );
        prepareAndFetchData2();
    }

    /**
     * Render a database picture.
     * 
     * @param picture the database picture
     * @return the position (bottom) after the picture or 0 if there is no data
     */
    final int renderDatabasePicture( DatabasePicture picture )
    {
        final Object value;
        try
        {
            value = resolveValue( false, picture.dataField );
        }
        catch( ReportException ex )
        {
            // A field that cannot be resolved, or a null value, draws nothing and returns 0 rather
            // than a bottom position.
            return 0;
        }
        if( value == null )
        {
            return 0;
        }
        Image image = null;
        if( value instanceof byte[] )
        {
            EncodedImage decoder = ImageDecoders.createDecoder( (byte[])value, 0, ((byte[])value).length );
            if( decoder == null )
            {
                return 0;
            }
            // The decoded image size is the element size divided by 15. A width of 1500 gives a
            // 100 pixel image.
            image = decoder.getScaledImage( picture.width / 15, picture.height / 15 );
        }
        // A value that is not a byte array, or that cannot be decoded to an image, is replaced by
        // a text box with a warning instead of being skipped.
        if( image == null )
        {
            String message = getEngine().getMsg( "UnknownBlobData" );
            image = ImageDecoders.createTextBox( message, picture.width / 15, picture.height / 15 );
            ReportViewerSupport.logWarning( message );
        }
        return drawImageElement( image, picture, false );
    }

    /**
     * Render an image or a database picture to the PDF document.
     * 
     * @param image the image
     * @param pict the element model
     * @param isPicture false: it is a database picture; true: it comes from Picture
     * @return the bottom position of the element
     */
    private int drawImageElement( Image image, AbstractPictureElement pict, boolean isPicture )
    {
        Image cutImage = ReportViewerSupport.cropPicture( image, pict );
        Rectangle viewRect = new Rectangle( pict.xPosition, pict.yPosition, pict.width, pict.height );
        Rectangle cropRect = computePictureBounds( pict, cutImage, viewRect );
        // The crop origin is raised to at least the view origin, and its width and height are cut
        // to at most the view size. The two are not intersected as rectangles.
        cropRect.setBounds( Math.max( cropRect.x, viewRect.x ), Math.max( cropRect.y, viewRect.y ), Math.min( cropRect.width, viewRect.width ), Math
                .min( cropRect.height, viewRect.height ) );
        Image clipImage = clipImage( cutImage, viewRect, cropRect );
        writeElementBorder( viewRect.x, viewRect.y, viewRect.width, viewRect.height, pict, null );

        // The bottom is fixed before drawing and is returned even when no image is written.
        final int ret = viewRect.y + viewRect.height;

        // Elements smaller than 15 in either direction get a border and an annotation but no
        // image.
        if( viewRect.width >= 15 && viewRect.height >= 15 )
        {
            int scalingOption = pict.getScalingOption();
            // Scaling options 0 and 6 skip cropping the image to the viewport.
            if( scalingOption != 0 && scalingOption != 6 )
            {
                double factorW = pict.getWidthScalingFactor();
                double factorH = pict.getHeightScalingFactor();
                // The target pixel size is the view size divided by the scaling factor and by 15.
                // A width of 3000 with factor 2.0 gives 100.
                int desialdPictureWidth = (int)(viewRect.width / factorW / 15.0);
                int desialdPictureHeight = (int)(viewRect.height / factorH / 15.0);
                int horizontalAlign = pict.getHorizontalAlignment( this );
                int verticalAlign = pict.getVerticalAlignment( this );
                clipImage = ReportViewerSupport.cropImageToViewport( clipImage, desialdPictureWidth, desialdPictureHeight, horizontalAlign, verticalAlign );
            }
            int xPos = cropRect.x + offsetX + marginLeft + pageOffsetX;
            // The bottom edge is converted, because writeImage expects the bottom y coordinate.
            int yPos = toPdfX( cropRect.y + cropRect.height + offsetY + marginTop + pageOffsetY );
            if( clipImage != null )
            {
                writeImage( clipImage, xPos, yPos, cropRect.width, cropRect.height, null, isPicture );
            }
        }
        String annotation = pict.getAnnotation( this );
        if( annotation != null && annotation.length() > 0 )
        {
            // The annotation uses the element's uncropped bounds, not the cropped image rectangle.
            int xPos = pict.xPosition + marginLeft + offsetX + pageOffsetX;
            int yPos = toPdfX( pict.yPosition + marginTop + offsetY + pageOffsetY + pict.height );
            addNamedAnnotation( xPos, yPos, xPos + pict.width, yPos + pict.height, annotation );
        }
        return ret;
    }

    /**
     * Writes the image as pdf data stream and draws it to the page. Do not change the color model.
     * 
     * @param image image to drawn
     * @param x left hand x cord
     * @param y bottom y cord
     * @param width the width on the page
     * @param height the height on the page
     * @param observer image observer, if null the default observer is used
     * @param isPicture true: the image object is cached for reuse
     */
    private void writeImage( Image image, int x, int y, int width, int height, ImageObserver observer, boolean isPicture )
    {
        if( observer == null )
        {
            observer = defaultObserver;
        }

        int imageWidth = image.getWidth( observer );
        int imageHeight = image.getHeight( observer );
        PdfObject imageto = null;
        // Only images from Picture elements are looked up and cached by their Image instance.
        // Database pictures always produce a new image object.
        if( isPicture )
        {
            imageto = (PdfObject)imageCache.get( image );
        }

        byte[] buffer;
        if( imageto == null )
        {
            int[] pixels = null;
            byte[] pixelBytes = null, maskBytes = null;
            ColorModel colorModel = null;
            Object pixelData = null;
            if( !(image instanceof BufferedImage) )
            {
                PixelGrabber pg = new PixelGrabber( image, 0, 0, imageWidth, imageHeight, false );

                try
                {
                    pg.grabPixels();
                }
                catch( InterruptedException ex )
                {
                    getEngine().setErrorMsg( ex.getMessage() );
                    ReportViewerSupport.logWarning( getEngine().getErrorMsg() );
                    // When interrupted, the error is recorded and nothing is drawn for this image.
                    return;
                }
                // An aborted or failed grab is only logged, and the pixels fetched so far are
                // still written.
                if( (pg.getStatus() & ImageObserver.ABORT) != 0 )
                {
                    ReportViewerSupport.logWarning( "image fetch aborted or errored" );
                }

                colorModel = pg.getColorModel();
                boolean hasMask = colorModel.hasAlpha() && colorModel.getTransparency() != Transparency.OPAQUE;
                if( colorModel instanceof IndexColorModel && hasMask )
                {
                    // An indexed model with a non-opaque alpha is grabbed again with forceRGB set.
                    // That yields int pixels in the default RGB model, so the image takes the
                    // RGB-plus-mask path below instead of the palette path.
                    pg = new PixelGrabber( image, 0, 0, imageWidth, imageHeight, true );
                    try
                    {
                        pg.grabPixels();
                    }
                    catch( InterruptedException ex )
                    {
                        getEngine().setErrorMsg( ex.getMessage() );
                        ReportViewerSupport.logWarning( getEngine().getErrorMsg() );
                        return;
                    }
                    if( (pg.getStatus() & ImageObserver.ABORT) != 0 )
                    {
                        ReportViewerSupport.logWarning( "image fetch aborted or errored" );
                    }
                    colorModel = pg.getColorModel();
                }
                pixelData = pg.getPixels();
            }
            else
            {
                // use the image pixels directly
                BufferedImage bi = (BufferedImage)image;
                colorModel = bi.getColorModel();
                // The raster's backing array is used as is and is not converted. Only int and byte
                // data buffers are handled here.
                DataBuffer db = bi.getRaster().getDataBuffer();
                if( db instanceof DataBufferInt )
                {
                    pixelData = ((DataBufferInt)db).getData();
                }
                else
                {
                    pixelData = ((DataBufferByte)db).getData();
                }

            }

            int indexedPaletteColor = 0;
            int dataLength;
            if( colorModel instanceof IndexColorModel )
            {
                IndexColorModel indexedModel = (IndexColorModel)colorModel;
                dataLength = imageWidth * imageHeight;
                if( !(pixelData instanceof byte[]) )
                {
                    ReportViewerSupport.logWarning( "RendererPDF WriteImage error in return value pg.getPixels(): " + pixelData.getClass() + "; color number=" + ((IndexColorModel)colorModel).getMapSize() );
                }
                pixelBytes = (byte[])pixelData;
                if( pixelBytes.length != dataLength )
                {
                    ReportViewerSupport.logWarning( "PDF export : WriteImage Error:pixelBytes.length = " + pixelBytes.length + " : " + imageWidth * imageHeight );
                }
                // The palette object is written first, because its object number goes into the
                // image dictionary.
                indexedPaletteColor = writeColorPalette( indexedModel );
                // The palette written above holds only red, green and blue, so per-entry alpha of
                // a translucent indexed model is lost. It is only logged.
                if( indexedModel.hasAlpha() && indexedModel.getTransparency() == Transparency.TRANSLUCENT )
                {
                    ReportViewerSupport.logError( "PDF Export: transparency for index color model not supported" );
                }
            }
            else
            {
                if( !(pixelData instanceof int[]) )
                {
                    ReportViewerSupport.logWarning( "PDF export error: array not found " + pixelData.getClass() + "; bpp=" + colorModel.getPixelSize() );
                }
                pixels = (int[])pixelData;
                if( pixels.length != imageWidth * imageHeight )
                {
                    ReportViewerSupport.logWarning( "PDF export error: invalid image length" );
                }
                // Transform packed int RGB pixels to bytes with the color components
                dataLength = 3 * imageWidth * imageHeight;
                pixelBytes = new byte[dataLength];
                maskBytes = splitRgbAndAlpha( imageWidth, imageHeight, pixels, colorModel, pixelBytes );
                if( maskBytes != null )
                {
                    // for transparent background the PDF need a separate mask
                    sortAndGroup( true );
                }
            }

            // Create PDF image from given data
            imageto = createImageObject( imageWidth, imageHeight, colorModel, indexedPaletteColor, pixelBytes, dataLength, maskBytes, false );
            buffer = (byte[])imageto.getValue( 0 );
            if( isPicture )
            {
                imageCache.put( image, imageto );
                imageto.setValue( 2, image );
            }
        }
        else
        {
            // reuse PdfObject entry
            buffer = (byte[])imageto.getValue( 0 );
            // Cached image objects count their uses in value slot 1; each reuse adds one to that
            // count instead of writing the pixel data again.
            int nref = ((Integer)imageto.getValue( 1 )).intValue() + 1;
            imageto.setValue( 1, new Integer( nref ) );
        }
        // register the image object
        borderStateTop.addUniqueElement( (Object)imageto );
        // write the reference to the data into a graphics stream
        writeImageStream( x, y, width, height, buffer );
    }

    /**
     * Creates a PDF image Object to the PDF file.
     * <p>
     * The internal Buffer is modified.
     * </p>
     * 
     * @param imageWidth width of img
     * @param imageHeight height of img
     * @param model the color model
     * @param paletteColorId the object number of the color palette
     * @param data data of img
     * @param dataLength length to use of data
     * @param mask an optional 8bit mask
     * @param isMask true: this is a 8Bit mask image
     * @return the PDF object
     */
    private PdfObject createImageObject( int imageWidth, int imageHeight, ColorModel model, int paletteColorId, byte[] data, int dataLength, byte[] mask, boolean isMask )
    {
        // Image dictionary
        PdfObject ret = createObject( 6, null, false, 3 );
        ByteWriter wbuffer = ret.buffer;
        wbuffer.write( imageObjectStart );
        wbuffer.writeInt( imageWidth );
        wbuffer.write( heightKey );
        wbuffer.writeInt( imageHeight );
        wbuffer.write( bitsAndColorSpaceKey );
        if( isMask )
        {
            wbuffer.write( deviceGrayKey );
        }
        else if( model instanceof IndexColorModel )
        {
            // Use Indexed color space
            wbuffer.write( indexedColorKey );
            wbuffer.write( ' ' );
            // The indexed colour space needs the highest palette index, not the palette size. A
            // 256-entry palette writes 255.
            wbuffer.writeInt( ((IndexColorModel)model).getMapSize() - 1 );
            wbuffer.write( ' ' );
            wbuffer.writeInt( paletteColorId );
            wbuffer.write( indexedPaletteSuffix );
            wbuffer.write( ']' );
        }
        else
        {
            // Not using Indexed color space
            wbuffer.write( deviceRgbKey );
        }
        // Add image mask
        if( mask != null && mask.length != 0 )
        {
            // Write mask image
            PdfObject smask = createImageObject( imageWidth, imageHeight, null, 0, mask, mask.length, null, true );
            // Add mask reference to data image
            wbuffer.write( ReportViewerSupport.stringToBytes( "/SMask " ) );
            wbuffer.write( smask.refBytes );
        }

        // image stream
        if( encrypted )
        {
            int unusedObjNum = 0;
            // Encrypted streams use the full data array, not dataLength.
            writeStreamBytes( wbuffer, data, data.length, ret.objNum, 0, false );
        }
        else if( collectContent )
        {
            // add compressed image
            wbuffer.write( PdfObject.flateLengthKey );
            // The Length is the compressed size, which is only known after compression.
            emitText( data, data.length );
            wbuffer.writeInt( compressBuffer.size() );
            wbuffer.write( PdfObject.streamStart );
            compressBuffer.writeTo( wbuffer );
            // clear compress buffer for next image
            compressBuffer.reset();

            wbuffer.write( PdfObject.endStreamBytes );
        }
        else
        {
            // uncompressed stream
            wbuffer.write( clipNonZeroBytes );
            wbuffer.writeInt( dataLength );
            wbuffer.write( streamKeyword );
            wbuffer.write( data );
            wbuffer.write( streamEnd );
        }
        // Slot 0 holds the resource name and slot 1 the use count. A mask is created before its
        // image's name is assigned, so the first image with a mask gets /Im1 and its mask gets
        // /Im0.
        ret.setValue( 0, ReportViewerSupport.stringToBytes( "/Im" + imageCounter++ ) );
        ret.setValue( 1, new Integer( 1 ) ); // first reference
        return ret;
    }

    /**
     * Creates a PDF image object and registers it. Optional the image is drawn into the given stream.
     * 
     * @param imageWidth width of img
     * @param imageHeight height of img
     * @param areaRect the transformation that is written last
     * @param mapRect an optional transformation that is written first
     * @param model is a color model or null for use a simple byte array
     * @param paletteColorId the object number of the color palette
     * @param data data of img
     * @param dataLength length to use of data
     * @param mask an optional 8bit mask
     * @param buffer the target buffer of the image
     * @param registerObject true: draw the image into the target buffer
     * @return the data buffer
     */
    final byte[] writeImageData( int imageWidth, int imageHeight, double[] areaRect, double[] mapRect, ColorModel model, int paletteColorId, byte[] data, int dataLength, byte[] mask, ByteWriter buffer, boolean registerObject )
    {
        PdfObject imageObject = createImageObject( imageWidth, imageHeight, model, paletteColorId, data, dataLength, mask, false );

        byte[] buff = (byte[])imageObject.getValue( 0 );

        borderStateTop.addUniqueElement( (Object)imageObject );
        // The image object is always registered. The flag only decides whether it is also drawn
        // into the buffer.
        if( registerObject )
        {
            writeGraphicsStream( areaRect, mapRect, buff, buffer );
        }
        return buff;
    }

    /**
     * write a Graphics Block for an image from the cache, as a stream element.
     * 
     * @param x The starting x position.
     * @param y The starting y position.
     * @param width The width of the image.
     * @param height The height of the image.
     * @param buff The refs to the image.
     */
    private void writeImageStream( int x, int y, int width, int height, byte[] buff )
    {
        // The previous element is finished before a new one takes its place as the current
        // element.
        if( currentElement2 != null )
        {
            currentElement2.finish();
        }
        currentElement2 = new PDFElement( 6, null );
        final ByteWriter buffer = currentElement2.buffer;
        // work with at least 1 high/wide
        if( width == 0 )
        {
            width = 1;
        }
        if( height == 0 )
        {
            height = 1;
        }
        // The save and restore around the matrix keep the scaling from affecting later content in
        // the stream.
        writeSaveState( buffer );
        // scale to the size of the image
        buffer.writeScaled( width );
        buffer.write( ' ' );
        buffer.write( '0' );
        buffer.write( '.' );
        buffer.write( ' ' );
        buffer.write( '0' );
        buffer.write( '.' );
        buffer.write( ' ' );
        buffer.writeScaled( height );
        buffer.write( ' ' );
        buffer.writeScaled( x );
        buffer.write( ' ' );
        buffer.writeScaled( y );
        buffer.write( contentStreamStart );
        buffer.write( buff );
        buffer.write( contentStreamEnd );

        closeGraphicsState( buffer );
        hasNoRows();
    }

    /**
     * Write a PDF image data stream.
     * <p>
     * The stream is written to the parameter buffer.
     * </p>
     * 
     * @param areaRect the transformation that is written last
     * @param mapRect an optional transformation that is written first
     * @param buff the PDF image object data stream
     * @param buffer the PDF stream to write
     */
    private void writeGraphicsStream( double[] areaRect, double[] mapRect, byte[] buff, ByteWriter buffer )
    {
        currentElement2 = new PDFElement( 6, false, buffer, false );
        buffer = currentElement2.buffer;
        writeSaveState( buffer );
        // The optional mapRect is written before areaRect, and the matrices combine in that order,
        // so swapping them changes the placement.
        if( mapRect != null )
        {
            writeTransform( buffer, mapRect, false );
        }
        writeTransform( buffer, areaRect, false );
        buffer.write( buff );
        buffer.write( contentStreamEnd );
        closeGraphicsState( buffer );
        hasNoRows();
    }

    /**
     * Write the palette color model to PDF.
     * 
     * @param model the palette color model
     * @return the object number for the palette color
     */
    private int writeColorPalette( IndexColorModel model )
    {
        int mapsize = model.getMapSize();
        // Three bytes per palette entry, with alpha dropped. A 16-entry palette gives 48 bytes.
        byte[] buffer = new byte[3 * mapsize];
        for( int ii = 0; ii < mapsize; ii++ )
        {
            buffer[3 * ii] = (byte)model.getRed( ii );
            buffer[3 * ii + 1] = (byte)model.getGreen( ii );
            buffer[3 * ii + 2] = (byte)model.getBlue( ii );
        }
        PdfObject ret = createObject( 14, null, false, 0 );
        ByteWriter wbuffer = ret.buffer;
        wbuffer.write( paletteStreamStart );
        // The length written is the plain palette size, even when the stream is encrypted.
        wbuffer.writeInt( mapsize * 3 );
        if( encrypted )
        {
            writeStreamBytes( wbuffer, buffer, buffer.length, ret.objNum, 0, false );
            wbuffer.write( streamEnd );
        }
        else
        {
            // write stream to PDF
            wbuffer.write( streamKeyword );
            wbuffer.write( buffer );
            wbuffer.write( streamEnd );
        }
        // The object number is used by the indexed colour space of the image dictionary.
        return ret.objNum;
    }

    /**
     * Render an image.
     * 
     * @param pict the picture element
     * @return the position (bottom) after the image
     */
    final int renderPicture( Picture pict )
    {
        Image image = ReportViewerSupport.loadPictureImage( pict, this );
        if( image != null )
        {
            return drawImageElement( image, pict, true );
        }
        // Without an image nothing is drawn, not even a border, but the bottom is returned so
        // layout still advances.
        return pict.yPosition + pict.height;
    }

    /**
     * Render a Chart.
     * 
     * @param chart the Chart
     * @return the position (bottom) after the chart
     */
    final int renderChart( Chart chart )
    {
        try
        {
            // Pending graphics are flushed first, so the chart, which draws through a separate
            // target, comes after the earlier content.
            flushGraphicsStream( clearGroupElements( 7 ) );
            writeElementBorder( chart.xPosition, chart.yPosition, chart.width, chart.height, chart, borderClip );
            Object pp = getTarget();
            // A ChartExtended needs the target to be a Graphics2D, and other targets fail the
            // cast.
            if( chart instanceof ChartExtended )
            {
                ((ChartExtended)chart).draw( (Graphics2D)pp );
            }
            else
            {
                chart.draw( this, pp );
            }
            if( pp instanceof PdfGraphics2D )
            {
                ((PdfGraphics2D)pp).dispose();
            }
            // The tracked graphics state is reset after the chart, so later output does not rely
            // on state from before the chart.
            resetGraphicsStates();
        }
        catch( Throwable t )
        {
            getEngine().setErrorMsg( t.getMessage() );
            ReportViewerSupport.logWarning( getEngine().getErrorMsg() );
        }
        return chart.yPosition + chart.height;
    }

    /**
     * Draws a line element from ( x1, y1 ) to ( x2, y2 ) using the color and the line style of the element.
     * 
     * @param x1 The x-coordinate of the start point.
     * @param y1 The y-coordinate of the start point.
     * @param x2 The x-coordinate of the end point.
     * @param y2 The y-coordinate of the end point.
     * @param line the line element to draw
     * @return the bottomY position
     */
    final int drawLine( int x1, int y1, int x2, int y2, Line line )
    {
        int result = Math.abs( y2 - y1 );
        int argb = line.getLineColor( this );
        int transparent = ColorUtils.getTransparency( argb );
        int lineStyle = line.getLineStyle();
        // Nothing is drawn for style 0 or when getTransparency returns 0. In that case the plain
        // height difference is returned.
        if( lineStyle != 0 && transparent != 0 )
        {
            int lineWidth = line.getLineWidth( this );
            // A zero width falls back to 10 before the half-width shift is computed.
            if( lineWidth == 0 )
            {
                lineWidth = 10;
            }

            int xDelta = Math.abs( x2 - x1 );
            int yDelta = Math.abs( y2 - y1 );

            // move the line by half of its width
            if( xDelta < yDelta )
            { // vertical lines
                // Half the width is added so the stroke lies inside the element. Width 20 at x 100
                // gives x 110.
                x2 = x1 = Math.min( x1, x2 ) + lineWidth / 2;
            }
            else
            { // horizontal lines
                y2 = y1 = Math.min( y1, y2 ) + lineWidth / 2;
            }

            if( m_bLayer == 0 )
            {
                // In layer 0 the coordinate is clamped so that the coordinate plus clipLeft never
                // passes m_iMaxX minus clipRight. With max 1000 and clips 50 and 30, the limit is
                // 920.
                if( x1 + clipLeft > m_iMaxX - clipRight )
                {
                    x1 = m_iMaxX - clipLeft - clipRight;
                }
                if( x2 + clipLeft > m_iMaxX - clipRight )
                {
                    x2 = m_iMaxX - clipLeft - clipRight;
                }
                if( y1 + clipTop > maxY - clipBottom )
                {
                    y1 = maxY - clipTop - clipBottom;
                }
                if( y2 + clipTop > maxY - clipBottom )
                {
                    y2 = maxY - clipTop - clipBottom;
                }
            }
            else
            {
                if( x1 > m_iMaxX )
                {
                    x1 = m_iMaxX;
                }
                if( x2 > m_iMaxX )
                {
                    x2 = m_iMaxX;
                }
                if( y1 > maxY )
                {
                    y1 = maxY;
                }
                if( y2 > maxY )
                {
                    y2 = maxY;
                }
            }
            x1 = x1 + (pageOffsetX + marginLeft);
            x2 = x2 + (pageOffsetX + marginLeft);
            // Only the page offset is added to y here, while x also gets the left margin.
            y1 = y1 + pageOffsetY;
            y2 = y2 + pageOffsetY;
            // The alpha is passed separately as the transparency, so only the RGB part is kept for
            // the colour.
            argb = argb & 0xffffff;
            int strokeColorIndex = 0;
            boolean groupColorChanged = writeColorState( transparent, argb, false, true );
            result = drawStrokeWithOffset( x1, y1, x2, y2, lineStyle, lineWidth, true );
            // A true result means a graphics state was opened for the colour. It must be closed
            // and popped after the stroke, or the colour would leak into later content.
            if( groupColorChanged )
            {
                closeGraphicsState( currentElement2.buffer );
                popStack();
            }
            result = line.yPosition + result;
        }
        return result;
    }

    /**
     * Use a line or a dash pattern to draw a line within the document top operator.
     * 
     * @param x1 the left position of the line to draw
     * @param y1 the bottom position of the line to draw
     * @param x2 the right position of the line to draw
     * @param y2 the top position of the line to draw
     * @param style the predefined line style to draw
     * @param width the line width
     * @param writeTransform true: add the x and y offsets to the coordinates
     * @return height to the top of the border or the next border
     */
    private int drawStrokeWithOffset( int x1, int y1, int x2, int y2, int style, int width, boolean writeTransform )
    {
        if( writeTransform )
        {
            x1 += offsetX;
            x2 += offsetX;
            y1 += offsetY;
            y2 += offsetY;
        }
        return drawStroke( x1, y1, x2, y2, style, width );
    }

    /**
     * Use a line or a dash pattern to draw a line within the element operator.
     * 
     * @param x1 the left position of the line to draw
     * @param y1 the bottom position of the line to draw
     * @param x2 the right position of the line to draw
     * @param y2 the top position of the line to draw
     * @param style the predefined line style to draw
     * @param width the line width
     * @return height to the top of the border or the next border
     */
    private int drawStroke( int x1, int y1, int x2, int y2, int style, int width )
    {
        // Pending commands are moved only while the cell buffer is empty, so they stay ahead of
        // the new line commands.
        if( cellBuffer.size() == 0 && overflowBuffer.size() != 0 )
        {
            // move the pending commands to the cell buffer
            overflowBuffer.writeTo( cellBuffer );
        }
        currentElement2 = new PDFElement( 3, cellBuffer );
        // make document coordinates
        y1 = toPdfX( y1 );
        y2 = toPdfX( y2 );
        if( width == 0 )
        {
            width = 10;
        }
        renderGroupFooters( style, width );
        ByteWriter buffer = currentElement2.buffer;

        if( style == 2 )
        {
            // double line: write the first line and move the coordinates for the second
            writeCurveSegment( x1, y1, x2, y2, buffer );
            // The second line of a double line is placed two widths away. It moves right for
            // vertical lines and down for horizontal lines: width 10 at y 500 puts it at 480.
            if( x1 == x2 )
            {
                // vertical line
                x1 = x2 += 2 * width;
            }
            else
            {
                // horizontal line
                y1 = y2 -= 2 * width;
            }
        }
        writeCurveSegment( x1, y1, x2, y2, buffer );
        // return the height of the stroke
        return Math.abs( y2 - y1 );
    }

    /**
     * Writes a line segment from ( x1, z1 ) to ( x2, z2 ) to the stream.
     * 
     * @param x1 the x position of the start point
     * @param z1 the y position of the start point
     * @param x2 the x position of the end point
     * @param z2 the y position of the end point
     * @param dumpStream the stream to write
     */
    private static void writeCurveSegment( int x1, int z1, int x2, int z2, ByteWriter dumpStream )
    {
        // Writes the start point, lineOperator, the end point and then rectClosePathOp. All values
        // go through writeScaled.
        dumpStream.writeScaled( x1 );
        dumpStream.write( ' ' );
        dumpStream.writeScaled( z1 );
        dumpStream.write( ' ' );
        dumpStream.write( lineOperator );
        dumpStream.writeScaled( x2 );
        dumpStream.write( ' ' );
        dumpStream.writeScaled( z2 );
        dumpStream.write( rectClosePathOp );
    }

    /**
     * Writes the line style and the line width to the current stream element.
     * 
     * @param style the predefined line style
     * @param width the line width
     */
    private void renderGroupFooters( int style, int width )
    {
        applyLineStyle( style, width, currentElement2.buffer );
    }

}
