package com.inet.report.renderer.pdf.model;

import com.inet.lib.util.ColorUtils;
import com.inet.logging.LogManager;
import com.inet.report.renderer.pdf.PdfImageEncoder;
import com.inet.report.renderer.pdf.writers.PngInfo;
import com.inet.report.renderer.pdf.writers.PngParser;
import com.inet.shared.utils.MemoryStream;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Embeds zlib-compressed sample data. The PNG color type decides the color space and the decode
 * parameters.
 */
public class FlateImage extends ImageXObject {
	private int colorType;
	
	protected FlateImage(PdfDocument document, byte[] body, int width, int height, int colorType) {
		super( document, body, width, height );
		this.colorType = colorType;
	}
	
	@Override
	protected void writeImageBody(MemoryStream stream) {
		super.writeImageBody( stream );
		// color types from PNG specification
		int predictor;
		int colors;
		switch( colorType ) {
			// Predictor 15 declares PNG row filtering: each row starts with a filter-type byte,
			// and Columns and Colors tell the reader the row length.
			case 2:
				predictor = 15; //optimum prediction predictor 15
				colors = 3;
				break;
			case 0:
				predictor = 15; //optimum prediction predictor 15
				colors = 1;
				break;
			// No predictor here: IndexedImage strips the per-row filter bytes before
			// recompressing, so the data has no filter bytes.
			case 3:
				predictor = 0;
				colors = 3;
				break;
			case 4:
				predictor = 0;
				colors = 1;
				break;
			default:
				throw new UnsupportedOperationException( "colorType:" + colorType );
		}
		
		if( predictor != 0 ) {
			stream.writeASCII( " /DecodeParms << /Columns " );
			stream.writeIntAsString( this.getWidth() );
			stream.writeASCII( " /Predictor " + predictor );
			stream.writeASCII( " /Colors " + colors );
			stream.writeASCII( ">>\n" );
		}
		stream.writeASCII( "/Filter /FlateDecode\n" );
	}
	
	@Override
	protected String getColorSpace() {
		switch( colorType ) {
			case 2:
				return "/DeviceRGB";
			case 0:
				return "/DeviceGray";
			default:
				throw new UnsupportedOperationException( "colorType:" + colorType );
		}
	}
	
	@Override
	protected boolean supportsAlpha() {
		return false;
	}
	
	/**
	 * Create an {@link ImageXObject} from PNG input data.
	 *
	 * @param document
	 *            the pdf document
	 * @param inData
	 *            a byte array with the raw png bytes
	 * @param width
	 *            the image width
	 * @param height
	 *            the image height
	 * @return the new image xobject instance or null if this kind of png can not be used directly
	 */
	public static ImageXObject fromPngData(PdfDocument document, byte[] inData, int width, int height) throws ImageException {
		ImageXObject res = null;
		PngInfo pngInfo = new PngParser( inData, width, height ).parse();
		if( pngInfo != null ) {
			switch( pngInfo.getColorType() ) {
				case 2:
				case 0:
					// For gray and RGB, the PNG data is passed on unchanged, since its per-row
					// filters match the predictor 15 written in writeImageBody.
					res = new FlateImage( document, pngInfo.getData(), width, height, pngInfo.getColorType() );
					break;
				case 3:
					// Palette images are only passed through when this switch is set; otherwise
					// the result stays null.
					if( PdfImageEncoder.useDirectPngPassthrough ){
						res = fromIndexed( document, pngInfo, width, height );
					}
					break;
			}
			// Null also results for other color types, and when the parser cannot read the PNG.
			if( res == null ) {
				LogManager.getApplicationLogger().debug( "pdf image of this type can not be built direct: " + pngInfo.getColorType() );
			}
		}
		return res;
	}
	
	/**
	 * Create an {@link ImageXObject} from generic gfx Image data.
	 * <p>
	 * The method use {@link ImageIO} to convert the image to a new png byte array and then the png
	 * specific method is called to create the image xobject.
	 *
	 * @param document
	 *            the pdf document
	 * @param inputImage
	 *            the input image
	 * @param backgroundColor
	 *            the color transparent pixels are blended with
	 * @return the new image xobject instance
	 */
	static public ImageXObject fromImage( PdfDocument document, Image inputImage, int backgroundColor ) throws ImageException, IOException {
		// Flatten the image into a 24-bit image with a white background
		final BufferedImage sourceBufferedImage = convertToBufferedImage( inputImage );
		final int width = sourceBufferedImage.getWidth();
		final int height = sourceBufferedImage.getHeight();
		int size = width * height;
		BufferedImage bImage = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
		Graphics2D g = bImage.createGraphics();
		// fill image with white first
		g.setColor( Color.WHITE );
		g.fillRect( 0, 0, width, height );
		g.setComposite( AlphaComposite.Src );
		g.drawImage( sourceBufferedImage, 0, 0, null );

		final DataBuffer dataBuffer = sourceBufferedImage.getRaster().getDataBuffer();

		// check if image has transparent pixels
		boolean hasAlpha = false;
		// Reads each element as one packed ARGB int per pixel. The loop stops at the first pixel
		// that is not fully opaque.
		for( int i = 0; i < size; i++ ) {
			// alpha is the top byte of the ARGB pixel
			byte alpha = ( byte )(( dataBuffer.getElem( i ) >> 24 ) & 0xff);
			// Byte 0xFF is -1, so any alpha below 255 counts as transparency.
			if( alpha != -1 ) {
				hasAlpha = true;
				break;
			}
		}
		// Flattening writes the blended pixels back into the source buffer in place, and no soft
		// mask is created.
		if( hasAlpha && document.getOptions().isFlattenTransparency() ) {
			// instead of using the soft mask blend every pixel with the background color
			blendOnBackground( dataBuffer, width * height, backgroundColor );
			return new ImageXObject( document, sourceBufferedImage, false );
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		ImageIO.write( bImage, "PNG", os );

		ImageXObject image = null;
		// Only RenderedImage inputs produce an XObject; any other input returns null.
		if( inputImage instanceof RenderedImage ) {
			byte[] b = os.toByteArray();
			image = fromPngData( document, b, width, height );
			if( hasAlpha == true ) {
				// One alpha byte per pixel, row by row, matching width * height.
				byte[] alphaChannel = new byte[size];
				for( int i = 0; i < size; i++ ) {
					// alpha is the top byte of the ARGB pixel
					alphaChannel[i] = ( byte )(( dataBuffer.getElem( i ) >> 24 ) & 0xff);
				}
				image.createSoftMask( alphaChannel );
			}
		}
		return image;
	}
	
	/**
	 * Blends the given color with the background color (usually white).
	 *
	 * @param dataBuffer
	 *            the image buffer to blend in place
	 * @param size
	 *            number of pixels to convert
	 * @param backgroundColor
	 *            the color which must be blended with the colors of the buffer.
	 */
	static void blendOnBackground( DataBuffer dataBuffer, int size, int backgroundColor ) {
		// Three alpha bands. Below 20 the pixel becomes the background, 250 and above keeps its
		// color, and in between it is blended. A white background skips blending and only uses the
		// 20 cutoff.
		int bgR = ColorUtils.getRed( backgroundColor );
		int bgG = ColorUtils.getGreen( backgroundColor );
		int bgB = ColorUtils.getBlue( backgroundColor );
		int whiteInRGB = 0;
		if( backgroundColor != 0xFFFFFFFF ) {
			whiteInRGB = (bgR << 16) | (bgG << 8) | bgB; // RGB without alpha
		}
		// Checked before any pixel is changed, so a rejected buffer stays untouched.
		if( dataBuffer.getNumBanks() != 1 ) {
			throw new UnsupportedOperationException( "bank number " + dataBuffer.getNumBanks() );
		}
		for( int i = 0; i < size; i++ ) {
			int pix = dataBuffer.getElem( i );
			final int alpha = (pix >> 24) & 0xff;
			if( backgroundColor != 0xFFFFFFFF ) {
				if( alpha < 20 ) {
					pix = whiteInRGB;
				} else {
					if( alpha < 250 ) {
						pix = ((blendChannel( bgR, (pix >> 16) & 0xff, alpha ) & 0xff) << 16)
							| ((blendChannel( bgG, (pix >> 8) & 0xff, alpha ) & 0xff) << 8)
							| (blendChannel( bgB, (pix) & 0xff, alpha ) & 0xff);
					}
					pix = pix | 0xff000000; // opaque now
				}
				dataBuffer.setElem( i, pix );
			} else {
				if( alpha < 20 ) {
					pix = 0xFFFFFFFF;
				} else {
					pix = pix | 0xff000000; // opaque now
				}
				dataBuffer.setElem( i, pix );
			}
		}
	}
	
	/**
	 * Performs the actual blending of a single color channel
	 * 
	 * @param background
	 *            the background color channel value
	 * @param foreground
	 *            the foreground color channel value (source color)
	 * @param alpha
	 *            the alpha value (255 = visible, i.e., completely opaque;
	 *            0 = invisible, i.e. completely transparent)
	 * @return the blended channel value
	 */
	static byte blendChannel( int background, int foreground, int alpha ) {
		// The result is always in 0..255 and is returned as a signed byte, so callers mask it with
		// 0xff. Example: background 255, foreground 0, alpha 128 gives (255*127)/255 = 127.
		return ( byte )(( background * ( 255 - alpha ) + (foreground * alpha) ) / 255 );
	}
	
	/**
	 * Build indexed image from PNG input data
	 */
	private static ImageXObject fromIndexed( PdfDocument document, PngInfo pngInfo, int width, int height ) throws ImageException {
		String basecolorSpace = "DeviceRGB";
		int hival;
		if( pngInfo.getColorType() != 3 ) {
			LogManager.getApplicationLogger().error( "iNDEXED image is supported for TRUE_COLOR type only" );
			throw new ImageException();
		}
		if( pngInfo.getBitDepth() != 8 ) {
			LogManager.getApplicationLogger().error( "iNDEXED image is supported for 8 bits per component only" );
			throw new ImageException();
		}
		byte[] lookup = pngInfo.getPalette();
		// Highest palette index, e.g. 768 palette bytes make 256 entries and a hival of 255.
		hival = lookup.length / 3 - 1;
		// Only warns. Leftover bytes are cut off later by the IndexedImage constructor.
		if( lookup.length % 3 != 0 ) {
			LogManager.getApplicationLogger().warn( "lookup array size must be multiple of 3 for RGB ColorSpace" );
		}
		// The PDF Indexed color space allows at most 256 entries, so hival is clamped to 255.
		if( hival > 255 ) {
			LogManager.getApplicationLogger().warn( "lookup array size must be not greater than 255" );
			hival = 255;
		}
		try {
			// This replaces the data in pngInfo. An unreadable stream gives null, so the caller
			// falls back to another encoding.
			IndexedImage.unpackIndices( pngInfo );
		} catch( IOException e ) {
			return null;
		}
		byte[] body = pngInfo.getData();
		return new IndexedImage( document, body, width, height, basecolorSpace, hival, lookup );
	}
}
