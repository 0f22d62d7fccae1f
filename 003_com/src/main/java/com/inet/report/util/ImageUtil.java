package com.inet.report.util;

import com.inet.report.AbstractPictureElement;
import com.inet.report.BaseUtils;
import com.inet.report.ImageFactory;
import com.inet.report.encode.BlobImage;
import com.inet.report.encode.ImageDecoderFactory;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Util to modify Image objects. 
 */
public class ImageUtil {

	/**
	 * A none visible AWT-Component used for various AWT calls.
	 */
	public static final transient Component imageObserver = new Panel();

	/**
	 * Crops the <code>Image</code> object to a <code>viewportWidth</code>, <code>viewportHeight</code> viewport.
	 *  
	 * @param image the image is not altered. The new image will be returned instead.
	 * @param viewportWidth the viewport width.
	 * @param viewportHeight the viewport height.
	 * @param horizontalAlign the position of the crop window: 2 for center, 3 for right, any other value for left
	 * @param verticalAlign the position of the crop window: 2 for center, 3 for bottom, any other value for top
	 * @return if the image has already a dimension in the range of <code>viewportWidth</code> and
	 * <code>viewportHeight</code> then the original <code>image</code> reference is returned.
	 */
	public static Image cropToViewport( Image image, int viewportWidth, int viewportHeight, int horizontalAlign,
										int verticalAlign ) throws IllegalArgumentException {
		if( image == null ) {
			return null;
		}

		// AWT reports -1 for a dimension that is not known yet; negative sizes that get past the
		// viewport checks are rejected further down.
		int height = image.getHeight( imageObserver );
		int width = image.getWidth( imageObserver );
		if( !( image instanceof BufferedImage ) ) {
			waitForImageStatus( image );
		}

		// A viewport covering the whole image returns the same reference without copying; the
		// viewport sizes are only validated when cropping is needed.
		if( viewportWidth >= width && viewportHeight >= height ) {
			return image;
		} else if( viewportWidth <= 0 ) {
			throw new IllegalArgumentException( "ViewportWidth must be greater than 0. viewportWidth: " //$NON-NLS-1$
					+ viewportWidth );
		} else if( viewportHeight <= 0 ) {
			throw new IllegalArgumentException( "ViewportHeight must be greater than 0. viewportHeight: " + viewportHeight ); //$NON-NLS-1$
		}

		// vs and hs are the share of the surplus cut before the window: 0 keeps the top or left
		// edge, 0.5 centers, 1 keeps the bottom or right edge.
		double vs = 0;
		switch( verticalAlign ) {
		case 3: {
			vs = 1;
			break;
		}
		case 2: {
			vs = 0.5;
			break;
		}
		}

		double hs = 0;
		switch( horizontalAlign ) {
		case 3: {
			hs = 1;
			break;
		}
		case 2: {
			hs = 0.5;
			break;
		}
		}

		if( width < 0 || height < 0 ) {
			throw new IllegalArgumentException( "Illegal image dimension. Width: " + width + ", Height: " + height ); //$NON-NLS-1$ //$NON-NLS-2$  
		}

		// Each axis is cropped on its own, so a viewport wider than the image only crops
		// vertically.
		int rwidth = Math.min( viewportWidth, width );
		int rheight = Math.min( viewportHeight, height );
		// Example: width 200, viewport 120, centered: ox = 100 - 60 = 40, so drawing at -40 keeps
		// columns 40 to 159.
		int ox = (int)( ( image.getWidth( null ) * hs ) - ( rwidth * hs ) );
		int oy = (int)( ( image.getHeight( null ) * vs ) - ( rheight * vs ) );
		Image clip = ImageFactory.createTransparentImage( rwidth, rheight );
		clip.getGraphics().drawImage( image, -ox, -oy, imageObserver );
		return clip;
	}

	/**
	 * Drops the given number of pixels from each edge of the <code>Image</code> object and returns the inner part.
	 * @param image the image is not altered. The new image will be returned instead.
	 * @param left the amount to drop at the left edge.
	 * @param top the amount to drop at the top edge.
	 * @param right the amount to drop at the right edge.
	 * @param bottom the amount to drop at the bottom edge.
	 * @return the cropped image, the original image if all values are 0, or null if nothing is left.
	 */
	public static Image cropImage( Image image, int left, int top, int right, int bottom ) throws IllegalArgumentException {
		// All margins 0 returns the original reference. Example: 100x50 with left 10 and right 20
		// leaves a 70x50 image.
		if( left != 0 || top != 0 || right != 0 || bottom != 0 ) {
			int width = image.getWidth( imageObserver );
			int height = image.getHeight( imageObserver );
			if( !( image instanceof BufferedImage ) ) {
				waitForImageStatus( image );
			}

			if( width <= 0 || height <= 0 ) {
				throw new IllegalArgumentException( "Image Dimension < 0." ); //$NON-NLS-1$
			}

			width -= left + right;
			height -= top + bottom;

			// Margins that use up the whole width or height give null, not an empty image.
			if( width > 0 && height > 0 ) {
				Image clip = ImageFactory.createTransparentImage( width, height );
				clip.getGraphics().drawImage( image, -left, -top, imageObserver );
				image = clip;
			} else {
				return null;
			}
		}
		return image;
	}

	/**
	 * Crop the <code>image</code> to the values of the left, right, top and bottom cropping properties of 
	 * <code>element</code>.
	 * @param image the source image
	 * @param element the element is cropped on the cropping properties of this <code>element</code>
	 * @return the cropped image or null if there is no more image left.
	 */
	public static Image cropToElement( Image image, AbstractPictureElement element ) {
		// The cropping properties are divided by 15 with integer division, so values below 15 drop
		// no pixels.
		return ImageUtil.cropImage( image, element.getLeftCropping() / 15, element.getTopCropping() / 15, 
				element.getRightCropping() / 15, element.getBottomCropping() / 15 );
	}

	/**
	 * Loads an image from an url and decodes it for the given frame size.
	 * @param url image url
	 * @param width the width of the frame that surrounding the image.
	 * @param height the height of the frame that surrounding the image.
	 * @return the image or <code>null</code> if it could not be loaded completely.
	 */
	public static Image loadImage( URL url, int width, int height ) {
		Image image = null;

		if( url != null ) {
			try {
				InputStream in = url.openStream();

				ByteArrayOutputStream arrayStream = new ByteArrayOutputStream();
				StreamCopier copier = new StreamCopier( in, arrayStream );
				copier.copyAll();

				byte[] buf = arrayStream.toByteArray();
				BlobImage binImg = ImageDecoderFactory.decodeBytes( buf, 0, buf.length );

				if( binImg == null ) {
					if( BaseUtils.isWarn() ) {
						BaseUtils.warning( "Could not create decoder for image url (" + url + ")." ); //$NON-NLS-1$ //$NON-NLS-2$
					}
					return null;
				} else {
					try {
						in.close();
					} catch( IOException e ) {
						// Can be ignored. 
					}
				}

				// The frame size is divided by 7.5 before decoding, e.g. 1500 x 750 requests 200 x
				// 100.
				image = binImg.getImage( (int)( width / 7.5 ), (int)( height / 7.5 ) );

				// Callers get either a completely loaded image or null; an image still loading
				// after the wait is discarded.
				if( waitForImageStatus( image ) != MediaTracker.COMPLETE ) {
					image = null;
				}
			} catch( IOException e ) {
				image = null;
				if( BaseUtils.isError() ) {
					BaseUtils.warning( "Could not open connection to image url (" + url + "). Caused by:" + e.getMessage() ); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		return image;
	}

	/**
	 * Waits for the image to be loaded..
	 * @param image the image to load
	 * @return  the return value of the op operation MediaTracker.statusAll(boolean load)
	 * @see MediaTracker
	 */
	public static int waitForImageStatus( Image image ) {
		// The status is returned on both paths so callers can compare it with
		// MediaTracker.COMPLETE; statusAll(false) does not start loading.
		MediaTracker tracker = new MediaTracker( imageObserver );
		try {
			tracker.addImage( image, 0 );
			//the timeout disables the blocking if the image is not available for whatever reason.
			//return if the image is not loaded after 10 seconds.
			tracker.waitForAll( 10000 );
			return tracker.statusAll( false );
		} catch( Exception ex ) {
			if( BaseUtils.isWarn() ) {
				BaseUtils.warning2( ex );
			}
			return tracker.statusAll( false );
		}
	}

}
