package com.inet.report.renderer.pdf.model.font;

import com.inet.font.truetype.SubFontTT;
import com.inet.report.renderer.pdf.model.ByteStreamObject;
import com.inet.report.renderer.pdf.model.IndirectStreamObject.IndirectKind;
import com.inet.report.renderer.pdf.model.PdfDocument;

/**
 * Generates the CIDSet object which contains a bit mask listing all glyphs that appear in the embedded font.
 */
public class CidSetObject extends ByteStreamObject {

    private SubFontTT subFont;

    public CidSetObject( PdfDocument doc, SubFontTT font ) {
        super( doc, IndirectKind.INDIRECT_FOOT );
        subFont = font;
    }

    @Override
    protected byte[] buildContent() {
        // The mask is read from the subfont each time the stream content is built, not captured in
        // the constructor.
        return subFont.getCidSetStream().toByteArray();
    }
}
