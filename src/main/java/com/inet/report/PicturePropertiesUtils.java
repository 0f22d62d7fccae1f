package com.inet.report;

import com.inet.report.encode.Decoder;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.renderer.GeneralPropertiesUtils;
import com.inet.report.renderer.base.PictureState;
import com.inet.report.renderer.thread.SessionLocator;
import com.inet.report.util.ImageUtils;
import com.inet.report.util.StreamPipe;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.annotation.Nullable;

/**
 * This class provides utility methods to evaluate {@link PictureProperties}s.
 */
public class PicturePropertiesUtils extends PropertiesUtils {

    /**
     * Returns the field related to the database picture, if the given properties point to a database picture.
     * 
     * @param pp the properties to check.
     * @return the field or <code>null</code>
     */
    private static Field getField( PictureProperties pp ) {

        return pp instanceof DatabasePicture ? ( (DatabasePicture)pp ).getField() : null;
    }

    /**
     * Evaluates the value of the vertical alignment, or it's formula.
     * 
     * @return the vertical alignment.
     */
    public static int evalVerticalAlign( PictureProperties elem ) {

        return evalIntegerProperty( elem.getVerAlignFormula(), elem.getVerAlign(), getField( elem ) );
    }

    /**
     * Evaluates the value of the canShrink property, or it's formula.
     * 
     * @return the canShrink property.
     */
    public static boolean evalCanShrink( PictureProperties elem ) {

        return evalBooleanProperty( elem.getCanShrinkFormula(), elem.isCanShrink(), getField( elem ) );
    }

    /**
     * Returns the imageKey of this database picture, or the result of its formula. If the imageLocation of the picture is also set
     * then it will be returned as imageKey otherwise an auto generated key is returned.
     * 
     * @see PicturePropertiesUtils#evalImageLocation(Picture)
     * @param elem the concerning DatabasePicture object
     * @return the evaluated imageKey
     */
    public static String evalImageKey( PictureProperties elem ) {

        String imageKey = evalStringProperty( elem.getImageKeyFormula(), null, null );
        if( imageKey != null && imageKey.trim().length() > 0 ) {
            return imageKey;
        }

        if( elem instanceof Picture ) {
            String location = evalImageLocation( (Picture)elem );
            if( location != null && location.trim().length() > 0 ) {
                return location;
            }
            return Integer.toHexString( elem.hashCode() );
        }
        return null;
    }

    /**
     * Evaluates the image location of a picture.
     * 
     * @param pic the related Picture model object.
     * @return an evaluated the location of the picture.
     */
    public static String evalImageLocation( Picture pic ) {

        return evalStringProperty( pic.getImageLocationFormula(), null, null );
    }

    /**
     * Creates a image from the given url.
     * 
     * @param location the url of the image to create.
     * @param width the width of the image.
     * @param height the height of the image.
     * @return the created image or <code>null</code>.
     */
    public static Image getImageFromLocation( String location, int width, int height ) {

        byte[] imageData = getImageDataFromLocation( location );
        if( imageData != null ) {
            return getImage( imageData, width, height, location );
        }
        return null;
    }

    /**
     * Loads the image data from the given location.<br>
     * First the location is tried to be resolved with the report file as base URL. If that fails than it is tried to resolve the
     * location with the current working dir as base URL.
     * 
     * @param location the location url of the image to create.
     * @return the image data or <code>null</code>.
     */
    public static byte[] getImageDataFromLocation( String location ) {

        URL u = null;

        try {
            //First check whether the location is relative to the report
            Engine engine = SessionLocator.getCurrent().getMainEngine();
            u = new URL( engine.getReportFile(), location );
        } catch( MalformedURLException e ) {
            // just ignore the exception an try to parse the image location as absolute url
        } catch( ReportException e ) {
            // just ignore the exception and try to parse the image location as absolute url
        }
        if( u != null ) {
            byte[] imageData = getImageDataFromUrl( u );
            if( imageData != null ) {
                return imageData;
            }
        }
        try {
            //Try the location as a normal URL
            u = new URL( location );
        } catch( MalformedURLException ee ) {
            // just ignore the exception and try to parse the image location as absolute path
            try {
                u = new File( location ).toURI().toURL();
            } catch( MalformedURLException eee ) {
                // just ignore the exception and log it, it is possible that the image location can not be resolved
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( ee );
                }
            }
        }
        return getImageDataFromUrl( u );
    }

    /**
     * Returns the decoder of the embedded image.
     * 
     * @param pic the related Picture object.
     * @return The decoder or null.
     */
    public static Decoder getDecoder( Picture pic ) {

        return pic.renderer.getStructures().get( Picture.KEY_PREFIX_EMBEDDING + pic.structurID );
    }

    /**
     * Decoding of the image.
     * 
     * @param pic the related Picture object.
     * @return The decoded Image or null.
     */
    public static Image getImage( Picture pic ) {

        // first try imageLocation
        Image ret = null;
        String locationFormularValue = evalImageLocation( pic );
        if( (locationFormularValue != null) && (!locationFormularValue.trim().equals( "" )) ) { //$NON-NLS-1$
            ret = getImageFromLocation( locationFormularValue, pic.getWidth(), pic.getHeight() );
            if( ret == null ) {
                if( BaseUtils.isWarning() ) {
                    BaseUtils.warning( "No image returned for " + locationFormularValue + ". Using default image." ); //$NON-NLS-1$//$NON-NLS-2$
                }
                pic.setImageLocationFormula( null );
            }
        }

        // use embedded decoder
        if( ret == null ) {
            Decoder decoderD = getDecoder( pic );
            if( decoderD == null ) {
                if( BaseUtils.isWarning() ) {
                    BaseUtils.warning( "Could not create decoder for picture " + pic );
                }
                return null;
            } else {
                ret = pic.getImage( decoderD );
            }
        }
        return ret;
    }

    /**
     * Prepare the image area.
     * 
     * @param picture the PictureState for which the image area should be prepared.
     * @param image the Image.
     * @param drawRect the image area for console.
     * @return the drawRect for Java.
     */
    public static Rectangle prepareImage( PictureState picture, Image image, Rectangle drawRect ) {

        AbstractPictureElement elem = picture.getModel();
        double xTranslate = 0;
        double yTranslate = 0;
        double vertAlignFactor = 0;
        double horizontalAlignFactor = 0;
        int modelWidth = 0;
        int modelHeight = 0;

        // get the Alignment factors
        switch( PicturePropertiesUtils.evalVerticalAlign( elem ) ) {
            case PictureProperties.ALIGN_VERTICAL_BOTTOM: {
                vertAlignFactor = 1.0d;
                break;
            }
            case PictureProperties.ALIGN_VERTICAL_CENTER: {
                vertAlignFactor = 0.5d;
                break;
            }
            case PictureProperties.ALIGN_VERTICAL_TOP: {
                vertAlignFactor = 0.0d;
                break;
            }
        }
        switch( GeneralPropertiesUtils.evalHorAlign( elem ) ) {
            case 3: { // right
                horizontalAlignFactor = 1.0d;
                break;
            }
            case 2: { // center
                horizontalAlignFactor = 0.5d;
                break;
            }
            default: {
                horizontalAlignFactor = 0.0d;
                break;
            }
        }

        double xResFactor = elem.getWidthRenderingFactor();
        double yResFactor = elem.getHeightRenderingFactor();
        double imageRatio = 1;

        if( image != null ) {
            if( ( image instanceof BufferedImage ) == false )
            {
                // Thread wait for imageloading
                ImageUtils.waitForImage( image );
            }
            modelWidth = image.getWidth( ImageUtils.OBSERVER );
            modelHeight = image.getHeight( ImageUtils.OBSERVER );
            imageRatio = modelWidth / (double)modelHeight;
        }
        int width = 0;
        int height = 0;

        // 1) calculate the image size 
        if( elem.getScalingOption() == PictureProperties.SCALE_BEST_FIT_KEEP_ASPECT_RATIO ) {
            if( imageRatio < ( drawRect.getWidth() / drawRect.getHeight() ) ) {
                // image is not as wide as the element
                height = drawRect.height;
                width = (int)( imageRatio * height );
            } else {
                width = drawRect.width;
                height = (int)( width / imageRatio );
            }
        } else {

            // Calculate image width
            if( ( elem.getScalingOption() == PictureProperties.SCALE_FIXED_WIDTH_FIT_HEIGHT )
                || ( elem.getScalingOption() == PictureProperties.SCALE_FIXED_WIDTH_FIXED_HEIGHT ) ) {
                width = 15 * (int)( modelWidth * xResFactor );
            } else {
                width = drawRect.width; // Fit Width.
            }

            // Calculate the height
            if( ( elem.getScalingOption() == PictureProperties.SCALE_FIT_WIDTH_FIXED_HEIGHT )
                || ( elem.getScalingOption() == PictureProperties.SCALE_FIXED_WIDTH_FIXED_HEIGHT ) ) {
                height = 15 * (int)( modelHeight * yResFactor );
            } else {
                height = drawRect.height; // Fit Height
            }

            // width and height are known, take care for the MAINTAIN_ASPECT_RATIO_FLAG
            if( ( elem.getScalingOption() == PictureProperties.SCALE_FIT_WIDTH_KEEP_ASPECT_RATIO )
                || ( elem.getScalingOption() == PictureProperties.SCALE_FIXED_WIDTH_FIT_HEIGHT ) ) {
                double scaleFactor = ( width ) / ( modelWidth * 15 * 1.0 );
                elem.setWidthScalingFactor( scaleFactor );
                if( elem.getScalingOption() == PictureProperties.SCALE_FIT_WIDTH_KEEP_ASPECT_RATIO ) { // Keep aspect ratio as far as possible.
                    height = (int)( width / imageRatio ); // keep ratio
                    elem.setHeightScalingFactor( scaleFactor );
                }
            }
            if( ( elem.getScalingOption() == PictureProperties.SCALE_FIT_HEIGHT_KEEP_ASPECT_RATIO )
                || ( elem.getScalingOption() == PictureProperties.SCALE_FIT_WIDTH_FIXED_HEIGHT ) ) {
                double scaleFactor = ( height ) / ( modelHeight * 15 * 1.0 );
                elem.setHeightScalingFactor( scaleFactor );
                if( elem.getScalingOption() == PictureProperties.SCALE_FIT_HEIGHT_KEEP_ASPECT_RATIO ) {
                    width = (int)( height * imageRatio ); // keep ratio
                    elem.setWidthScalingFactor( scaleFactor );
                }
            }

        }

        // 2) wide enough?
        if( ( ( drawRect.width < width ) && GeneralPropertiesUtils.evalCanGrow( elem ) )
            || ( ( drawRect.width > width ) && evalCanShrink( elem ) ) ) {
            drawRect.width = width;
        }

        // 3) hight enough?
        if( ( ( drawRect.height < height ) && GeneralPropertiesUtils.evalCanGrow( elem ) )
            || ( ( drawRect.height > height ) && evalCanShrink( elem ) ) ) {
            drawRect.height = height;
        }

        // Translate the Image by aligment (left, center, right)
        //Image is left by default
        xTranslate = ( horizontalAlignFactor * drawRect.width ) - ( horizontalAlignFactor * width );

        xTranslate = drawRect.x + xTranslate;

        //aligment (top, center, bottom)
        yTranslate = ( vertAlignFactor * drawRect.height ) - ( vertAlignFactor * height );
        yTranslate = drawRect.y + yTranslate;

        return new Rectangle( (int)xTranslate, (int)yTranslate, width, height );
    }

    /**
     * Crops the image by the cropping values of the given element.
     * 
     * @param image Image to crop
     * @param pictureProps the element with the cropping values
     * @return the cropped Image
     */
    public static Image cropImage( Image image, AbstractPictureElement pictureProps ) {

        return cropImage( image, pictureProps.getLeftCropping() / 15, pictureProps.getTopCropping() / 15,
                          pictureProps.getRightCropping() / 15, pictureProps.getBottomCropping() / 15 );
    }

    public static Image cropImageToViewPort( Image image, int viewPortWidth, int viewPortHeight, int horAlign, int verAlign )
                    throws IllegalArgumentException {
        if( image == null ) {
            return null;
        }
        if( ( image instanceof BufferedImage ) == false )
        {
            ImageUtils.waitForImage( image );
        }

        int height = image.getHeight( ImageUtils.OBSERVER );
        int width = image.getWidth( ImageUtils.OBSERVER );

        if( viewPortWidth >= width && viewPortHeight >= height ) {
            // we do not need to crop
            return image;
        }

        if( viewPortWidth <= 0 ) {
            throw new IllegalArgumentException( "ViewportWidth must be greater than 0. viewportWidth: " + viewPortWidth );
        }

        if( viewPortHeight <= 0 ) {
            throw new IllegalArgumentException( "ViewportHeight must be greater than 0. viewportHeight: " + viewPortHeight );
        }

        // Get the Alignment factors
        double heightCorrection;
        switch( verAlign ) {
            case PictureProperties.ALIGN_VERTICAL_BOTTOM:
                heightCorrection = 1.0D;
                break;
            case PictureProperties.ALIGN_VERTICAL_CENTER:
                heightCorrection = 0.5D;
                break;
            case PictureProperties.ALIGN_VERTICAL_TOP:
            default:
                heightCorrection = 0.0D;
                break;
        }
        double widthCorrection;
        switch( horAlign ) {
            case 3: // right
                widthCorrection = 1.0D;
                break;
            case 2: // center
                widthCorrection = 0.5D;
                break;
            default:
                widthCorrection = 0.0D;
                break;
        }

        if( width < 0 || height < 0 ) {
            throw new IllegalArgumentException( "Illegal image dimension. Width: " + width + ", " + "Height: " + height );
        }

        int viewPortWidthCropped = Math.min( viewPortWidth, width );
        int viewPortHeightCropped = Math.min( viewPortHeight, height );

        int widthOffset = (int)( ( image.getWidth( null ) * widthCorrection ) - ( viewPortWidthCropped * widthCorrection ) );
        int heightOffset = (int)( ( image.getHeight( null ) * heightCorrection ) - ( viewPortHeightCropped * heightCorrection ) );
        Image croppedImage;
        croppedImage = ImageUtils.newBufferedImage( viewPortWidthCropped, viewPortHeightCropped );
        croppedImage.getGraphics().drawImage( image, -widthOffset, -heightOffset, ImageUtils.OBSERVER );
        return croppedImage;

    }

    public static Image getImageFromUrl( URL url, int width, int height ) {

        byte[] imageData = getImageDataFromUrl( url );
        if( imageData != null ) {
            return getImage( imageData, width, height, url.toString() );
        }
        return null;
    }

    /**
     * Builds the decoder from the given imageData and creates the image.
     * 
     * @param imageData the raw image data.
     * @param width the width of the image
     * @param height the height of the image
     * @param source some information about the loading of the image.
     * @return the created image.
     */
    private static Image getImage( byte[] imageData, int width, int height, String source ) {

        Decoder decoder = DecoderFactory.getDecoder( imageData, 0, imageData.length );
        if( decoder == null ) {
            if( BaseUtils.isWarning() ) {
                BaseUtils.warning( "Could not create decoder for image (" + source + ")." ); //$NON-NLS-1$ //$NON-NLS-2$
            }
            return null;
        } else {
            return getImage( decoder, width, height );
        }
    }

    /**
     * Creates the image from the given decoder.<br>
     * 
     * @param decoder the decoder of the image
     * @param width the width of the image
     * @param height the height of the image
     * @return the created image
     */
    public static Image getImage( Decoder decoder, int width, int height ) {

        Image image = decoder.getImage( width / 15, height / 15 );
        if( ImageUtils.waitForImage( image ) != MediaTracker.COMPLETE ) {
            // the image has no data
            return null;
        }
        return image;
    }

    /**
     * Loads the image data from the given url.
     * 
     * @param imageURL this url will be used to load the image data from.
     * @return the loaded image data or <code>null</code> if an error has occurred.
     */
    @Nullable
    public static byte[] getImageDataFromUrl( URL imageURL ) {

        if( imageURL != null ) {
            InputStream in = null;
            try {
                in = imageURL.openStream();

                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    new StreamPipe( in, baos ).pipe();
                    return baos.toByteArray();
                } finally {
                    try {
                        in.close();
                    } catch( Throwable exc ) {
                        //we do nothing here because we cannot do anything else with the stream anyway
                    }
                }
            } catch( IOException exc ) {
                if( BaseUtils.isError() ) {
                    BaseUtils.warning( "Could not open connection to image url (" + imageURL + "). Caused by: " + exc ); //$NON-NLS-1$
                }
            }
        }
        return null;
    }

    /**
     * 
     * @param image Image to crop
     * @param top Crop from top in Java Units
     * @param left Crop from left in Java Units
     * @param bottom Crop from bottom in Java Units
     * @param right Crop from right in Java Units
     * @return the cropped Image
     * @throws IllegalArgumentException if width or height of the image is <= 0
     */
    public static Image cropImage( Image image, int left, int top, int right, int bottom )
                    throws IllegalArgumentException {

        if( ( left == 0 ) && ( top == 0 ) && ( right == 0 ) && ( bottom == 0 ) ) {
            // we do not need to crop an image when all cropping values are 0
            return image;
        }
        if( image == null ) {
            return null;
        }

        if( ( image instanceof BufferedImage ) == false ) {
            ImageUtils.waitForImage( image );
        }

        int width = image.getWidth( ImageUtils.OBSERVER );
        int height = image.getHeight( ImageUtils.OBSERVER );

        if( width <= 0 || height <= 0 ) {
            throw new IllegalArgumentException( "Image Dimension < 0." );
        }

        int croppedImageWidth = width - ( left + right );
        int croppedImageHeight = height - ( top + bottom );

        if( croppedImageWidth <= 0 || croppedImageHeight <= 0 ) {
            // nothing remains of the image after cropping
            return null;
        }

        Image croppedImage = ImageUtils.newBufferedImage( croppedImageWidth, croppedImageHeight );
        Graphics g = croppedImage.getGraphics();
        g.drawImage( image, -left, -top, ImageUtils.OBSERVER );
        g.dispose();

        return croppedImage;
    }
}
