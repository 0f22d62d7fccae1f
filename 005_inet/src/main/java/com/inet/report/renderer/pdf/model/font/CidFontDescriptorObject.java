package com.inet.report.renderer.pdf.model.font;

import com.inet.font.truetype.SubFontTT;
import com.inet.report.renderer.pdf.model.ByteStreamObject;
import com.inet.report.renderer.pdf.model.IndirectStreamObject.IndirectKind;
import com.inet.report.renderer.pdf.model.PdfDocument;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Holds the font file used by the Type0 font.
 */
public class CidFontDescriptorObject extends ByteStreamObject {

	private final SubFontTT subFont;

	/**
	 * Creates a new CidFontDescriptorObject.
	 *
	 * @param doc {@link PdfDocument}
	 * @param subFont the {@link SubFontTT}
	 */
    public CidFontDescriptorObject(PdfDocument doc, @Nonnull SubFontTT subFont) {
        super(doc, IndirectKind.INDIRECT_FOOT);
        this.subFont = subFont;
    }

	@Override
	protected byte[] buildContent() {
		try {
			// An unreadable font file aborts writing with an unchecked exception that names the
			// font.
			return subFont.toByteArray(false, true);
		} catch (IOException e) {
			throw new IllegalStateException(
					"Cannot access font file:" + subFont.getTTFont().getNormalizedFontName(), e);
		}
	}

	@Override
	protected boolean requiresLength() {
		return true;
	}

	/**
	 * @return true if the font is a type 1 font
	 */
	public boolean isType12() {
		// Uses the same Type1 test that selects FontFile3 and CIDFontType0 elsewhere.
		return subFont.getTTFont().getFontCollection().isType1();
	}
}
