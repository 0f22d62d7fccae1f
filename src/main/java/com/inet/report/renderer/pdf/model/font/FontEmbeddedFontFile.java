package com.inet.report.renderer.pdf.model.font;

import com.inet.report.config.font.truetype.SubFontTT;
import com.inet.report.renderer.pdf.model.PDFAbstractStream;
import com.inet.report.renderer.pdf.model.PDFContext;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * FontFile stream
 */
public class FontEmbeddedFontFile extends PDFAbstractStream {
	
	private final SubFontTT installedFont;

	/**
	 * Ceates a Fontfile instance
	 *
	 * @param context the PDFContext of the report
	 * @param installedFont the font to embed
	 */
	public FontEmbeddedFontFile( PDFContext context, @Nonnull SubFontTT installedFont ) {
		super( context, Type.INDIRECT_FOOT );
		this.installedFont = installedFont;
	}

	@Override
	protected byte[] getData() {
		try {
			// The arguments are passed to the subset font as they are; their meaning is defined
			// there.
			return installedFont.toByteArray( false, true );
		} catch( IOException e ) {
			// An IOException is rethrown unchecked with the font name, so the write fails instead
			// of producing an empty font stream.
			throw new IllegalStateException( "Cannot access font file:" + installedFont.getTTFont().getNormalizedFontName(), e );
		}
	}

	@Override
	protected boolean isCompression() {
		return true;
	}

}
