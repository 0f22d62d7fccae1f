package com.inet.report.renderer.pdf.model.font;

import com.inet.font.truetype.TrueTypeSubsetFont;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfObject;
import com.inet.report.renderer.pdf.model.StreamObject;

/**
 * Represents a stream with the bitmap of the characters used by a subset font.
 */
public class FontFileObject extends StreamObject
{
    private TrueTypeSubsetFont font;

    /**
     * Create a stream object for the given font.
     * 
     * @param document the document the font is in
     * @param font the subset font
     */
    public FontFileObject( PdfDocument document, TrueTypeSubsetFont font )
    {
        // INDIRECT_FOOT is the same object kind used by FontDescriptor.
        super( document, PdfObject.ObjectKind.INDIRECT_FOOT );
        this.font = font;
    }

    @Override
    protected byte[] getData()
    {
        // The content is the character set bitmap of the subset font, which DescendantFont uses as
        // the CIDSet under PDF/A.
        return font.getCharSetBitmap().toByteArray();
    }

}
