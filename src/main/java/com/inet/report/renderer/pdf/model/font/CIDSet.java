/*
 * Provides a stream object whose bytes are the CID set of a subset TrueType font; FontEmbeddedCID
 * attaches it to the font descriptor only for PDF/A output.
 */
package com.inet.report.renderer.pdf.model.font;

import com.inet.report.config.font.truetype.SubFontTT;
import com.inet.report.renderer.pdf.model.PDFAbstractStream;
import com.inet.report.renderer.pdf.model.PDFContext;

/**
 * CIDSet stream of an embedded subset font
 */
public class CIDSet extends PDFAbstractStream {
	
	private SubFontTT subFontTT;

	public CIDSet( PDFContext context, final SubFontTT subFontTT ) {
		super(context, Type.INDIRECT_FOOT);
		this.subFontTT = subFontTT;
	}

	@Override
	protected byte[] getData() { 
		// The bytes are read from the subset font when the stream data is requested, not when the
		// object is constructed.
		return subFontTT.getCidSetStream().toByteArray(); 
	}

}
