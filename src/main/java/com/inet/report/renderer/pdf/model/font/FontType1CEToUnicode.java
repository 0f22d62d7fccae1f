/*
 * Supplies the /ToUnicode stream of a Type1C font. Its content is the mapping stream held by the
 * Type1CEFont, and isCompression returns true, so the stream is written compressed.
 */
package com.inet.report.renderer.pdf.model.font;

import com.inet.report.layout.Type1CEFont;
import com.inet.report.renderer.pdf.model.PDFAbstractStream;
import com.inet.report.renderer.pdf.model.PDFContext;
import com.inet.report.renderer.pdf.model.PDFObject;

import javax.annotation.Nonnull;

/**
 * Produze ein /ToUnicode Stream
 *
 */

public class FontType1CEToUnicode extends PDFAbstractStream
{

    private Type1CEFont ceFont;

    /**
     * Konstruktor
     *
     * @param context {@link PDFContext}
     * @param ceFont font
     */
    public FontType1CEToUnicode( PDFContext context, @Nonnull Type1CEFont ceFont )
    {
        super( context, PDFObject.Type.INDIRECT_FOOT );
        this.ceFont = ceFont;
    }

    @Override
    protected byte[] getData()
    {
        // The mapping is fetched when the stream data is requested, not at construction.
        return ceFont.getMappingStream().toByteArray();
    }

    @Override
    protected boolean isCompression()
    {
        return true;
    }
}
