package com.inet.report.renderer.pdf.model.font;

import com.inet.font.layout.StandardFontLayout;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfObject.ObjectKind;
import com.inet.report.renderer.pdf.model.StreamObject;

import javax.annotation.Nonnull;

/**
 * The ToUnicode stream of a {@link StandardFont}, built from its layout font.
 */
public class ToUnicodeMap extends StreamObject {

    private StandardFontLayout layoutFont;

    /**
     * Creates a new instance.
     *
     * @param document The document.
     * @param layoutFont The layout font.
     */
    public ToUnicodeMap( PdfDocument document, @Nonnull StandardFontLayout layoutFont ) {
        super( document, ObjectKind.INDIRECT_FOOT );
        this.layoutFont = layoutFont;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected byte[] getData() {
        // The CMap is built when the stream is written, from the chars the layout has collected so
        // far.
        return layoutFont.buildCMap().toByteArray();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isCompressed() {
        return true;
    }
}
