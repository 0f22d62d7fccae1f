package com.inet.report.util;

import com.inet.report.AbstractPictureElement;
import com.inet.report.BaseUtils;
import com.inet.report.ImageTools;
import com.inet.report.encode.DecodedImage;
import com.inet.report.encode.ImageDecoder;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Utility class to load an image.
 *
 *
 */
public class ImageLoader {

    /**
     * Creates an image with the specified size of this image.
     * The region is chosen by the alignment, the image is neither
     * enlarged nor reduced.
     * 
     * @param  img <code>Image</code> the image to crop
     * @param  viewportWidth <code>int</code> the width of the new viewport
     * @param  viewportHeight <code>int</code> the height of the new viewport
     * @param  halignElement <code>int</code> Describes the horizontal alignment of the picture.
     * @param  valignElement <code>int</code> Describes the vertical alignment of the picture.
     * 
     * @return <code>Image</code> a copy of the specified region of this image,
     * or the original image if the cut is greater than the original image.
     * 
     * @throws <code>IllegalArgumentException</code> due illegal image dimension
     * or due an illegal viewport value
     */
    public static Image createViewport(Image img, int viewportWidth, int viewportHeight, int halignElement, int valignElement) throws IllegalArgumentException {
        
        if(img == null) {
            return null;
        }
        
        // The size is read before loading is awaited, so for a non-BufferedImage it may still be
        // -1; such an image passes the check below and is returned whole.
        int h = img.getHeight( ImageTools.placeholderPanel );
        int w = img.getWidth( ImageTools.placeholderPanel );
        
        if((img instanceof BufferedImage) == false) {
            // wait until the image is loaded
            getImageStatus(img);
        }
        
        // Nothing to cut when the viewport covers the image; this runs before the checks that the
        // viewport is positive.
        if(viewportWidth >= w && viewportHeight >= h)
        {// protect from wrong viewport
            return img;
        }
        
        if(viewportWidth <= 0) {
            throw new IllegalArgumentException("ViewportWidth must be greater than 0. viewportWidth: " + viewportWidth);
        }
        
        if( viewportHeight <= 0 ) {
            throw new IllegalArgumentException("ViewportHeight must be greater than 0. viewportHeight: " + viewportHeight);
        }
        
        int dx = 0, dy = 0;
        
        //The vertical deviation
        double xOffset = 0d;
        //The horizontal deviation
        double yOffset = 0d;
        
        //Update the top/bottom deviation depending on alignment.
        switch (valignElement) {
            // Alignment 2 centers and 3 aligns to bottom or right; any other value keeps offset 0,
            // top or left.
            case 2: // center
                xOffset = 0.5d;
                break;
            case 3: // bottom
                xOffset = 1d;
                break;
        }
        
        //Update the right/left deviation depending on alignment.
        switch (halignElement) {
            case 2: // center
                yOffset = 0.5d;
                break;
            case 3: // right
                yOffset = 1d;
                break;
        }
        
        
        if(w >= 0 && h >= 0) { //Image dimension is legal.
            
            //set desired dimension
            w = Math.min( viewportWidth, w );
            h = Math.min( viewportHeight, h );
            
            //Create it
            dx = (int)(img.getWidth(null) * yOffset - w * yOffset) ;
            dy = (int)(img.getHeight(null) * xOffset - h * xOffset) ;
            
            Image objNewImage = ImageTools.createBlankImage( w, h );
            
            //Draw the image.
            objNewImage.getGraphics().drawImage(img, -dx, -dy, ImageTools.placeholderPanel);
            
            return objNewImage;
        }
        
        // Reached only if a dimension is negative and the viewport did not cover the image.
        throw new IllegalArgumentException("Illegal image dimension."
                + " Width: " + w + ", Height: " + h);
    }
    
    /**
     * Returns a cropped picture of this picture.
     * 
     * @param  img <code>Image</code> the image to crop
     * @param  leftCropping <code>int</code> on the left edge of the viewport to be cut off in pixels
     * @param  topCropping <code>int</code> upper edge of the viewport to be cut off in pixels
     * @param  rightCropping <code>int</code> right edge of the viewport to be cut off in pixels
     * @param  bottomCropping <code>int</code> lower edge of the viewport to be cut off in pixels
     * 
     * @return <code>Image</code> or null image size would be equal or less than 0.
     * @throws <code>IllegalArgumentException</code>
     */
    public static Image cropImage(Image img, int leftCropping, int topCropping, int rightCropping, int bottomCropping) throws IllegalArgumentException {
        
        if( leftCropping == 0 && topCropping == 0 && rightCropping == 0 && bottomCropping == 0 ) {
            // All-zero cropping returns the same instance without loading it, even a null img.
            return img;
        }
        
        int w = img.getWidth( ImageTools.placeholderPanel );
        int h = img.getHeight( ImageTools.placeholderPanel );
        
        if( ( img instanceof BufferedImage ) == false ) {
            getImageStatus( img );
        }
        
        if( w <= 0 || h <= 0 ) {
            // Unlike createViewport, an unknown (-1) or zero size is an error here.
            throw new IllegalArgumentException( "Image Dimension < 0." );
        }
        
        // New height and wide of cuts.
        int width = w - leftCropping - rightCropping;
        // Example: 100 x 80 image, left 10 and right 20 give width 70; negative values enlarge the
        // result with blank edges.
        int height = h - topCropping - bottomCropping;
        
        // Undersize
        if( width <= 0 || height <= 0 ) {
            // Returns null, not an exception, when the crops use up the whole image.
            return null;
        }
        
        final Image objNewImage = ImageTools.createBlankImage( width, height );
        // Draw the image.
        objNewImage.getGraphics().drawImage( img, -leftCropping, -topCropping, ImageTools.placeholderPanel );
        
        return objNewImage;
    }
    
    /**
     * Returns the cut picture of this picture.
     * 
     * @param  img <code>Image</code> the image to crop
     * @param  obj the pictureelement
     * @return <code>Image</code> or null image size would be equal or less than 0.
     */
    public static Image cropImageToElement(Image img, AbstractPictureElement obj) {
        // Divides by 15 to get pixels with truncation: 150 becomes 10, anything under 15 becomes
        // 0.
        return cropImage(img, obj.getLeftCropping() / 15, obj.getTopCropping() / 15, obj.getRightCropping() / 15, obj.getBottomCropping() / 15);
    }
    
    /**
     * Load the image from a URL.
     * 
     * @param  url <code>URL</code> the location of the image
     * @param  crsw <code>int</code> width in twip
     * @param  crsh <code>int</code> heigth in twip
     * 
     * @return <code>Image</code> the Image or null.
     */
    public static Image loadImage(URL url, final int crsw, final int crsh) {
        Image image = null;
        if(url != null) {
            try {
                // The whole stream is copied into memory before decoding.
                InputStream inputStream = url.openStream();
                
                // Create a ByteArrayOutputStream to copy the bytes to
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                
                // Create a StreamCopier to copy the bytes from the InputStream
                StreamCopier cop = new StreamCopier( inputStream, out );
                
                // copy all the data
                cop.copy();
                
                // get the copied bytes
                byte[] copy = out.toByteArray();
                
                // instantiate the decoder
                DecodedImage decoder = ImageDecoder.createDecoder( copy, 0, copy.length );
                // Data without a decoder gives null and a warning, not an exception.
                if( decoder == null ) {
                    if(BaseUtils.isStatusEnabled()) {
                        BaseUtils.logWarn("Could not create decoder for image url (" + url + ").");
                    }
                    return null;
                }
                
                try {
                    inputStream.close();
                } catch(IOException ex ) {
                    // can be ignored here
                }
                
                // convert to image
                image = decoder.decode((int) (crsw / 7.5), (int) (crsh / 7.5));
                
                // 8 is MediaTracker.COMPLETE; an image that is still loading, aborted or errored
                // after the wait is discarded.
                if(getImageStatus(image) != 8) {
                    image = null;
                }
                
            } catch(IOException ioe) {
                image = null;
                if (BaseUtils.isWarnEnabled()) {
                    BaseUtils.logWarn("Could not open connection to image url (" + url + "). Caused by:" + ioe.getMessage());
                }
            }
        }
        return image;
    }
    
    /**
     * Checks the status of the image.
     * 
     * @param  img <code>Image</code> the image to check
     * 
     * @return <code>int</code> the MediaTracker statusAll result
     */
    public static int getImageStatus(Image img) {
        // Blocks for up to 10 seconds; the crop methods call it even when they need only the size.
        MediaTracker mt = new MediaTracker( ImageTools.placeholderPanel );
        try {
            mt.addImage( img, 0 );
            mt.waitForAll( 10000 );
        } catch( Exception ex ) {
            if(BaseUtils.isStatusEnabled()) {
                BaseUtils.logDebug( ex );
            }
        }
        // false means images not yet started are not started here; addImage and waitForAll have
        // already done that.
        return mt.statusAll( false );
    }
}
