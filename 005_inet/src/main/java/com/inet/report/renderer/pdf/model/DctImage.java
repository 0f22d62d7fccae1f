/*
 * Wraps already-compressed JPEG bytes as a PDF image that passes them through untouched under the
 * DCTDecode filter. fromJpeg runs JpegParser over the bytes first and builds an image only when
 * parsing returns a JpegInfo, otherwise it returns null. The kept JpegInfo later picks the color
 * space written for the image.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.report.renderer.pdf.writers.JpegInfo;
import com.inet.report.renderer.pdf.writers.JpegParser;
import com.inet.shared.utils.MemoryStream;

public class DctImage extends ImageXObject {
	private JpegInfo colorSpace;
	
	private DctImage(PdfDocument document, byte[] body, int width, int height, JpegInfo colorSpace) {
		super( document, body, width, height );
		this.colorSpace = colorSpace;
	}
	
	@Override
	protected void writeImageBody(MemoryStream stream) {
		super.writeImageBody( stream );
		// Added after the base entries so the raw JPEG body is declared as DCT-compressed data.
		stream.writeASCII( "/Filter /DCTDecode\n" );
	}
	
	@Override
	protected boolean supportsAlpha() {
		return false;
	}
	
	@Override
	protected String getColorSpace() {
		// Single-component JPEGs map to gray and four-component JPEGs to CMYK; any other component count is declared as RGB.
		if( colorSpace != null && colorSpace.getComponentCount() == 1 ) {
			return "/DeviceGray";
		}
		if( colorSpace != null && colorSpace.getComponentCount() == 4 ) {
			return "/DeviceCMYK";
		}
		return "/DeviceRGB";
	}
	
	public static DctImage fromJpeg(PdfDocument document, byte[] body, int width, int height) {
		JpegParser parser = new JpegParser( body, width, height );
		JpegInfo colorSpace = parser.parse();
		if( colorSpace != null ) {
			return new DctImage( document, body, width, height, colorSpace );
		}
		return null;
	}
}
