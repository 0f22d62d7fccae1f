/*
 * Turns java.awt images into PDF image XObjects for a PdfRenderer and draws them on the current
 * page. addPicture and addImage compute the placement, get an image object (addPicture first tries
 * the renderer's cache), add it to the page resources and write the drawing content using the name
 * stored on the object. encodeImage hands JPEG or PNG bytes of a StandardImage blob to the reader
 * and writer classes of the pdf writers package, and otherwise falls back to encodeRaster, which
 * extracts pixels and builds the object through writeImageObject. writeDimensions,
 * writeImageStream and writeRawBytes are public helpers that write into a given object; the JPEG
 * and PNG writers receive this instance, and finishObject gives every finished object its image
 * name as user data slot 0.
 */
package com.inet.report;

import com.inet.report.renderer.AlignAttributes;
import com.inet.report.renderer.ScalingAttributes;
import com.inet.report.renderer.pdf.writers.JpegWriter;

/**
 * Writes the image data for a PDF image XObject: encodes the image (via a JPEG or PNG
 * passthrough writer or a raw data stream) and wraps it in a PDF image object (with palette,
 * color space, SMask and dimensions), computes the placement, scaling and clipping, adds the
 * image to the page resources, writes the content-stream draw operator and registers link
 * annotations.
 */
public class PdfImageWriter
{

    /**
     * Owner of the output: it creates objects, holds the page resources, the image cache and the
     * shared compression buffer, and supplies the current and subreport offsets.
     */
    private PdfRenderer renderer;

    PdfImageWriter( PdfRenderer renderer )
    {
        this.renderer = renderer;
    }

    /**
     * Add an image to the PDF.
     * 
     * @param currentImage the transformed image
     * @param picture the picture element to add
     * @param imageBlob the blob that should be used as image
     * @param useCache whether the image object may be taken from or stored in the image cache
     * @return the y offset returned by the border layout of the element
     */
    public int addPicture( java.awt.Image currentImage, AbstractPictureElement picture,
                  com.inet.report.encode.BlobImage imageBlob, boolean useCache )
    {
        // Stays null when neither the cache nor encoding yields an object; then nothing is drawn,
        // but borders and links are still handled.
        PdfStream imageObj = null;

        // Kept so that the identity checks simpleImage == imgOriginal can tell whether
        // transforming, clipping or fitting produced a new image; only an unchanged image may be
        // cached or have its blob bytes passed through.
        java.awt.Image imgOriginal = currentImage;
        // The image path is read before any transformation and serves as a second cache key.
        String imageName = picture.getImagePath( renderer );
        currentImage = com.inet.report.util.ImageUtil.transformImage( currentImage, picture );

        int yOffset = 0;
        // calculate bounds of the image
        java.awt.Rectangle bounds = new java.awt.Rectangle( picture.getX(), picture.getY(), picture
            .getWidth(), picture.getHeight() );
        java.awt.Rectangle imageBounds = renderer.computePictureBounds( picture, currentImage, bounds );
        // Takes the larger x and y and the smaller width and height of both rectangles; for bounds
        // (100,100,600,300) and image bounds (50,120,800,200) the result is (100,120,600,200).
        imageBounds.setBounds( Math.max( imageBounds.x, bounds.x ), Math.max( imageBounds.y, bounds.y ), Math
            .min( imageBounds.width, bounds.width ), Math.min( imageBounds.height, bounds.height ) );

        // The clipped result may be null, in which case no image object is created.
        java.awt.Image simpleImage = renderer.clipImage( currentImage, bounds, imageBounds );

        // Borders are laid out before the size check, so they are drawn even when the image itself
        // is too small; this offset is what the method returns.
        yOffset = renderer.layoutElementWithBorders( bounds.x, bounds.y, bounds.width, bounds.height, picture, null );

        // the image is only rendered if it is at least one pixel in size
        if( bounds.width >= 15 && bounds.height >= 15 )
        {
            // The element size is turned into a pixel size by dividing by the rendering factor and
            // by 15 and rounding; a width of 3000 with factor 1.0 gives 200 pixels.
            if( picture.getScalingOption() != 0
                && picture.getScalingOption() != 6 )
            {
                simpleImage = com.inet.report.util.ImageUtil.fitImage( simpleImage, (int)java.lang.Math.round( bounds.width
                        / picture.getWidthRenderingFactor() / 15.0 ), (int)java.lang.Math.round( bounds.height
                        / picture.getHeightRenderingFactor() / 15.0 ), ScalingAttributes
                                .getHorizontalAlignment( picture ), AlignAttributes.getVerticalAlignment( picture ) );
            }

            // write image to PDF
            int imageXStart = imageBounds.x + renderer.getOffsetX() + renderer.currentX + renderer.subreportOffsetX;
            // The bottom edge (y plus height) with all offsets is passed through toPdfY, so the y
            // start refers to the lower edge of the image.
            int imageYStart = renderer.toPdfY( imageBounds.y + imageBounds.height + renderer.getOffsetY()
                + renderer.currentY + renderer.subreportOffsetY );
            if( simpleImage != null )
            {
                // The && order matters: the cast to Picture is only evaluated once the type check
                // has passed. An image without a location string that has not been changed is the
                // only kind put into or taken from the cache.
                boolean cacheImage = useCache && simpleImage == imgOriginal
                    && picture.type == 46
                    && ( ( Picture )picture ).getImageLocation( renderer ).length() <= 0;
                if( cacheImage )
                {
                    // Looks up by image instance first; on a miss, getImageNames maps the path to
                    // an image cached earlier, so a picture with the same path loaded as a
                    // different object reuses that PDF object.
                    imageObj = renderer.getCachedImage( simpleImage );
                    if( imageObj == null && imageName != null && imageName.trim().length() != 0 )
                    {
                        java.awt.Image prevImage = ( java.awt.Image )renderer.getImageNames().get( imageName );
                        if( prevImage != null )
                        {
                            imageObj = renderer.getCachedImage( prevImage );
                        }
                    }
                }
                // The last argument tells encodeImage whether the image is still the original,
                // which decides whether the blob's JPEG or PNG bytes may be embedded as they are.
                if( imageObj == null )
                {
                    imageObj = encodeImage( simpleImage, picture, imageBlob, imageBounds, imageXStart, imageYStart,
                                            imageBounds.width, imageBounds.height, cacheImage, imgOriginal == simpleImage );
                }
                if( imageObj != null )
                {
                    // Stores the object under the current image and maps the path to that image,
                    // so the lookup at the path branch above finds it for later pictures.
                    if( cacheImage )
                    {
                        renderer.cacheImage( simpleImage, imageObj );
                        if( imageName != null )
                        {
                            renderer.getImageNames().put( imageName, simpleImage );
                        }
                    }
                    // Slot 0 holds the name bytes set by finishObject; the content stream refers
                    // to the image through them.
                    byte[] streamData = ( byte[] )imageObj.getUserData( 0 );
                    renderer.getPageResources().addUnique( imageObj );
                    renderer.writeImageContent( imageXStart, imageYStart, imageBounds.width, imageBounds.height,
                                                streamData );
                }
            }
        }

        // add annotations
        String hyperlink = picture.evaluateHyperlinkUrl( renderer );
        // The link covers the element's full rectangle rather than the clipped image bounds, and
        // is added even when no image was drawn.
        if( hyperlink != null && hyperlink.length() > 0 )
        {
            int x = picture.x + renderer.currentX + renderer.getOffsetX() + renderer.subreportOffsetX;
            int y = renderer.toPdfY( picture.y + renderer.currentY + renderer.getOffsetY() + renderer.subreportOffsetY
                + picture.getHeight() );
            renderer.addLink( x, y, x + picture.getWidth(), y + picture.getHeight(), hyperlink );
        }
        return yOffset;
    }

    /**
     * Add an image to the PDF at the given position.
     * 
     * @param currentImage the image to add
     * @param x the x position
     * @param y the y position
     * @param w the width
     * @param h the height
     * @return the height
     */
    public int addImage( java.awt.Image currentImage, int x, int y, int w, int h )
    {
        // A null image draws nothing, yet h is still returned.
        if( currentImage != null )
        {
            // With no element, blob or bounds, encodeImage always takes the raster path, and the
            // object is never cached.
            PdfStream imageObj = encodeImage( currentImage, null, null, null, x, y, w, h, false, true );
            if( imageObj != null )
            {
                byte[] streamData = ( byte[] )imageObj.getUserData( 0 );
                renderer.getPageResources().addUnique( imageObj );
                renderer.writeImageContent( x, y, w, h, streamData );
            }
        }
        return h;
    }

    /**
     * Analyze the image. If it is a JPEG or PNG embed its data directly in the pdf file, otherwise encode the raw
     * pixels.
     * 
     * @param picture an image element, maybe null
     */
    private PdfStream encodeImage( java.awt.Image simpleImage, AbstractPictureElement picture,
                                   com.inet.report.encode.BlobImage imageBlob, java.awt.Rectangle imageBounds,
                                   int imageXStart, int imageYStart, int width, int height, boolean allowReuse,
                                   boolean uncachedImage )
    {

        // Both sizes go through the shared observer from ImageUtil; they set the raster size and
        // the Width and Height entries.
        int imageWidth = simpleImage.getWidth( com.inet.report.util.ImageUtil.imageObserver );
        int imageHeight = simpleImage.getHeight( com.inet.report.util.ImageUtil.imageObserver );
        // Only StandardImage blobs are checked for embeddable bytes; a null blob falls straight to
        // raster encoding.
        if( imageBlob instanceof com.inet.report.encode.StandardImage )
        {
            byte[] buffer = imageBlob.getBuffer();

            // The raw bytes are only embedded when the image was not changed after loading, since
            // otherwise they would no longer match the pixels shown.
            if( isJpeg( buffer ) && uncachedImage )
            {
                com.inet.report.renderer.pdf.writers.JpegReader jpegReader = new com.inet.report.renderer.pdf.writers.JpegReader( buffer, imageWidth,
                                                                         imageHeight );
                try
                {
                    com.inet.report.renderer.pdf.writers.JpegInfo info = jpegReader.readInfo();
                    // A null info, a false result from writeImage or any exception (which is
                    // logged) falls through to raster encoding below.
                    if( info != null )
                    {
                        PdfStream imageObj = newPdfObject();
                        JpegWriter jpegWriter = new JpegWriter( this, imageObj, info,
                                                                            imageObj.buffer );
                        if( jpegWriter.writeImage() )
                            return imageObj;
                    }
                }
                catch( Exception e )
                {
                    BaseUtils.error( e.getMessage() );
                }
            }
            else if( isPng( buffer ) && uncachedImage )
            {
                com.inet.report.renderer.pdf.writers.PngReader pngReader;
                pngReader = new com.inet.report.renderer.pdf.writers.PngReader( buffer, imageWidth, imageHeight );
                try
                {
                    com.inet.report.renderer.pdf.writers.PngInfo info = pngReader.readInfo();
                    if( info != null )
                    {
                        PdfStream imageObj = newPdfObject();
                        // Unlike the JPEG branch, the object is returned as soon as the PNG info
                        // could be read; the writer's result is not checked.
                        new com.inet.report.renderer.pdf.writers.PngWriter( this, imageObj, info, imageObj.buffer )
                            .writeImage();
                        return imageObj;
                    }
                }
                catch( Exception e )
                {
                    BaseUtils.error( e.getMessage() );
                }
            }
        }

        return encodeRaster( simpleImage, picture, imageWidth, imageHeight );
    }

    private PdfStream encodeRaster( java.awt.Image simpleImage, AbstractPictureElement picture, int imageWidth,
                                    int imageHeight )
    {
        java.awt.image.ColorModel colorModel;
        Object obj = null;
        // A ToolkitImage is redrawn into an ARGB BufferedImage of the same size so that the
        // BufferedImage branch can read its pixels.
        if( simpleImage instanceof sun.awt.image.ToolkitImage )
        {
            java.awt.image.BufferedImage b = new java.awt.image.BufferedImage( imageWidth, imageHeight,
                                                                               java.awt.image.BufferedImage.TYPE_INT_ARGB );
            b.getGraphics().drawImage( simpleImage, 0, 0, imageWidth, imageHeight, null );
            b.flush();
            simpleImage = b;
        }
        if( simpleImage instanceof java.awt.image.BufferedImage )
        {
            java.awt.image.BufferedImage bufferedImage = ( java.awt.image.BufferedImage )simpleImage;
            colorModel = bufferedImage.getColorModel();
            java.awt.image.DataBuffer dataBuffer = bufferedImage.getRaster().getDataBuffer();
            // Takes the raster's backing array directly for int and indexed images, so the values
            // are in the image's own color model. Other byte-backed images are read as default RGB.
            if( dataBuffer instanceof java.awt.image.DataBufferInt )
                obj = ( ( java.awt.image.DataBufferInt )dataBuffer ).getData();
            else if( colorModel instanceof java.awt.image.IndexColorModel )
                obj = ( ( java.awt.image.DataBufferByte )dataBuffer ).getData();
            else
            {
                // getRGB returns packed ARGB ints in the default model, which is why the color
                // model is replaced on the next line.
                obj = bufferedImage.getRGB( 0, 0, imageWidth, imageHeight, null, 0, imageWidth );
                colorModel = java.awt.image.ColorModel.getRGBdefault();
            }
        }
        else
        {
            // forceRGB is false so that an indexed image yields its palette indices as bytes
            // together with its IndexColorModel.
            java.awt.image.PixelGrabber pixelGrabber = new java.awt.image.PixelGrabber( simpleImage, 0, 0, imageWidth,
                                                                                        imageHeight, false );
            try
            {
                pixelGrabber.grabPixels();
            }
            catch( InterruptedException ex2 )
            {
                renderer.getEngine().setErrorMsg( ex2.getMessage() );
                BaseUtils.error( renderer.getEngine().getErrorMsg() );
                return null;
            }
            // An aborted fetch is only logged; the pixels grabbed so far are used.
            if( ( pixelGrabber.getStatus() & java.awt.image.ImageObserver.ABORT ) != 0 )
            {
                BaseUtils.error( "image fetch aborted or errored" );
            }
            colorModel = pixelGrabber.getColorModel();
            boolean hasTransparency = colorModel.hasAlpha()
                && colorModel.getTransparency() != java.awt.Transparency.OPAQUE;
            // An indexed image with alpha is grabbed again as RGB, so its transparency goes
            // through the SMask path below instead of the palette, which carries no mask.
            if( colorModel instanceof java.awt.image.IndexColorModel && hasTransparency )
            { // grab the pixels again in the default RGB color model
                pixelGrabber = new java.awt.image.PixelGrabber( simpleImage, 0, 0, imageWidth, imageHeight, true );
                try
                {
                    pixelGrabber.grabPixels();
                }
                catch( InterruptedException ex1 )
                {
                    renderer.getEngine().setErrorMsg( ex1.getMessage() );
                    BaseUtils.error( renderer.getEngine().getErrorMsg() );
                    return null;
                }
                if( ( pixelGrabber.getStatus() & java.awt.image.ImageObserver.ABORT ) != 0 )
                {
                    BaseUtils.error( "image fetch aborted or errored" );
                }
                colorModel = pixelGrabber.getColorModel();
            }
            // Yields byte[] for an indexed model and int[] otherwise; the branches below rely on
            // this.
            obj = pixelGrabber.getPixels();
        }

        PdfStream imageObj;
        int paletteObject = 0;
        int dataLength = 0;
        byte[] streamData = null;
        byte[] maskBuffer = null;
        // Indexed data uses one byte per pixel, so a 10 by 4 image needs 40 bytes; the palette is
        // written as its own object and referenced from the color space.
        if( colorModel instanceof java.awt.image.IndexColorModel )
        {
            java.awt.image.IndexColorModel indexedColorModel = ( java.awt.image.IndexColorModel )colorModel;
            dataLength = imageWidth * imageHeight;
            // Type and length mismatches here and in the RGB branch are only logged.
            if( !( obj instanceof byte[] ) )
            {
                BaseUtils.error( "RendererPDF WriteImage error in return value pg.getPixels(): " + obj.getClass()
                    + "; color number=" + ( ( java.awt.image.IndexColorModel )colorModel ).getMapSize() );
            }
            streamData = ( byte[] )obj;
            if( streamData.length != dataLength )
            {
                BaseUtils.error( "PDF export : WriteImage Error:pixelBytes.length = " + streamData.length + " : "
                    + ( imageWidth * imageHeight ) );
            }
            paletteObject = renderer.createPaletteObject( indexedColorModel );
            // No SMask is written for indexed data, so translucency only leads to a warning.
            if(indexedColorModel.hasAlpha() && (indexedColorModel.getTransparency() == java.awt.Transparency.TRANSLUCENT)) {
                BaseUtils.warning( "PDF Export: transparency for index color model not supported" );
            }
        }
        else
        {
            if( !( obj instanceof int[] ) )
            {
                BaseUtils.error( "PDF export error: array not found " + obj.getClass() + "; bpp="
                    + colorModel.getPixelSize() );
            }
            int[] srcPixels = ( int[] )obj;
            if( srcPixels.length != ( imageWidth * imageHeight ) )
            {
                BaseUtils.error( "PDF export error: invalid image length" );
            }
            // Three bytes per pixel for RGB, so a 10 by 4 image needs 120 bytes, while the alpha
            // values go into a separate mask buffer.
            dataLength = imageWidth * imageHeight * 3;
            streamData = new byte[dataLength];
            // check whether the alpha channel has to be extracted
            maskBuffer = PdfRenderer.extractRgbAndAlpha( imageWidth, imageHeight, srcPixels, colorModel, streamData, renderer.isPdfAMode() );
            // The renderer is flagged whenever a mask was extracted.
            if(maskBuffer!=null) {
                renderer.setContentFlag( true );
            }
        }

        imageObj = writeImageObject( imageWidth, imageHeight, colorModel,
                                      paletteObject, streamData, dataLength, maskBuffer, false );
        return imageObj;
    }

    /**
     * Creates an image object.
     * 
     * @param imageWidth the width of the image in pixels
     * @param imageHeight the height of the image in pixels
     * @param colorModel the color model of the pixel data
     * @param paletteObject the object number of the palette for an indexed color model
     * @param streamData the pixel data
     * @param dataLength the length of the pixel data
     * @param maskBuffer the alpha values for a soft mask, maybe null
     * @param gray whether it should be grayscale or not
     * @return the image object
     */
    private PdfStream writeImageObject( int imageWidth, int imageHeight,
                                                        java.awt.image.ColorModel colorModel, int paletteObject, byte[] streamData,
                                                        int dataLength, byte[] maskBuffer, boolean gray )
    {
        // Writes Width, Height and 8 bits per component, then the color space, an optional SMask
        // reference and the stream.
        PdfStream imageObj = newPdfObject();

        com.inet.report.util.BinaryWriter buffer = imageObj.buffer;
        buffer.write( PdfConstants.IMAGE_XOBJECT_START );
        buffer.writeNumber( imageWidth );

        buffer.write( PdfConstants.HEIGHT_KEY );
        buffer.writeNumber( imageHeight );

        buffer.write( PdfConstants.BITS_PER_COMPONENT_8 );
        // The gray branch is only used for the soft mask created by the recursive call below.
        if( gray )
        {
            buffer.write( PdfConstants.COLORSPACE_GRAY );
        }
        else if( colorModel instanceof java.awt.image.IndexColorModel )
        {
            buffer.write( PdfConstants.COLORSPACE_INDEXED_RGB );
            buffer.write( ' ' );

            // write length of color palette
            buffer.writeNumber( ( ( java.awt.image.IndexColorModel )colorModel ).getMapSize() - 1 );
            buffer.write( ' ' );
            buffer.writeNumber( paletteObject );
            buffer.write( PdfConstants.REF_END );
            buffer.write( ']' );
        }
        else
        {
            buffer.write( PdfConstants.COLORSPACE_RGB );
        }

        // The mask becomes its own gray image object of the same size; the recursive call passes
        // no mask, so it stops after one level, and the image refers to the mask through its
        // object header.
        if( maskBuffer != null && maskBuffer.length != 0 )
        {
            PdfStream maskStream = writeImageObject( imageWidth, imageHeight, null, 0, maskBuffer, maskBuffer.length,
                                                     null, true );
            buffer.write( BaseUtils.getBytes( "/SMask " ) );
            buffer.write( maskStream.objectHeader );
        }

        // An encrypted document hands the whole stream to encodeBytes; otherwise, with save state
        // enabled, the data is Flate-compressed into the renderer's content buffer, its compressed
        // size is the Length, and the buffer is reset so the next use starts empty.
        if( renderer.isEncrypted() )
        {
            renderer.encodeBytes( buffer, streamData, streamData.length, imageObj.objectNumber,
                                  0, false );
        }
        else if( renderer.isSaveStateEnabled() )
        {
            buffer.write( PdfConstants.FLATE_LENGTH_KEY );
            renderer.compress( streamData, streamData.length );
            buffer.writeNumber( renderer.getContentBuffer().size() );
            buffer.write( PdfConstants.STREAM_START_SPACED );
            renderer.getContentBuffer().writeTo( buffer );
            renderer.getContentBuffer().reset();
            buffer.write( PdfConstants.STREAM_END_DUP );
        }
        else
        { // quick uncompressed writing
            buffer.write( PdfConstants.LENGTH_KEY );
            buffer.writeNumber( dataLength );
            buffer.write( PdfConstants.STREAM_START );
            buffer.write( streamData );
            buffer.write( PdfConstants.STREAM_END );
        }

        // Sets the name under which the content stream refers to this object.
        finishObject( imageObj );
        return imageObj;
    }

    private boolean isJpeg( byte[] data )
    {
        // Requires at least three bytes beginning with 0xFF 0xD8, the start-of-image marker that
        // begins every JPEG file.
        if( data.length > 2 && ( data[0] & 0xFF ) == 0xFF && ( data[1] & 0xFF ) == 0xD8 )
        {
            return true;
        }
        return false;
    }

    private boolean isPng( byte[] data )
    {
        // Requires at least four bytes beginning with 0x89 and "PNG", the start of the PNG
        // signature.
        if( data.length > 3 && ( data[0] & 0xFF ) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G' )
        {
            return true;
        }
        return false;
    }

    // write the dimension of the image into the PDF file

    public void writeDimensions( com.inet.report.util.BinaryWriter buffer, int width, int height,
                                 int bitPerPixel )
    {
        // Writes the same dictionary start as writeImageObject, but with a caller-chosen bits per
        // component and no color space; the caller completes the dictionary.
        buffer.write( PdfConstants.IMAGE_XOBJECT_START );

        buffer.writeNumber( width );

        buffer.write( PdfConstants.HEIGHT_KEY );
        buffer.writeNumber( height );

        buffer.write( PdfConstants.BITS_PER_COMPONENT_KEY );
        buffer.writeNumber( bitPerPixel );
    }

    // write the stream data of the image

    public void writeImageStream( PdfStream imageObj, byte[] streamData, boolean compress )
    {
        com.inet.report.util.BinaryWriter buffer = imageObj.buffer;
        // Save state is switched off around encodeBytes only when compression is not wanted, and
        // the earlier value is restored after encodeBytes returns.
        if( renderer.isEncrypted() )
        {
            boolean saveState = renderer.isSaveStateEnabled();
            if( saveState && !compress )
            {
                renderer.setSaveStateEnabled( false );
            }
            renderer.encodeBytes( buffer, streamData, streamData.length, imageObj.objectNumber,
                                  0, false );
            renderer.setSaveStateEnabled( saveState );
        }
        else
        {
            if( compress )
            {
                buffer.write( PdfConstants.FLATE_LENGTH_KEY );
                renderer.compress( streamData, streamData.length );
                buffer.writeNumber( renderer.getContentBuffer().size() );
                buffer.write( PdfConstants.STREAM_START_SPACED );
                renderer.getContentBuffer().writeTo( buffer );
                renderer.getContentBuffer().reset();
                buffer.write( PdfConstants.STREAM_END_DUP );
            }
            else
            {
                // Without compression the Length is the plain data length.
                buffer.write( PdfConstants.LENGTH_KEY );
                buffer.writeNumber( streamData.length );
                buffer.write( PdfConstants.STREAM_START );
                buffer.write( streamData );
                buffer.write( PdfConstants.STREAM_END );
            }
        }

        finishObject( imageObj );
    }

    private void finishObject( PdfStream imageObj )
    {
        // Each finished object gets a fresh name from the renderer in user data slot 0, which
        // addPicture and addImage read back.
        imageObj.setUserData( 0, renderer.nextImageName() );
    }

    public void writeRawBytes( byte[] data, PdfStream objectStream )
    {
        // Bytes go through the renderer's string processing together with the target object's
        // number.
        renderer.writeProcessedString( data, objectStream.buffer, objectStream.objectNumber, 0 );
    }

    private PdfStream newPdfObject()
    {
        // Every image object, including soft masks and objects given to the JPEG and PNG writers,
        // is created with these same arguments.
        return renderer.createObject( 6, null, false, 1 );
    }

}
