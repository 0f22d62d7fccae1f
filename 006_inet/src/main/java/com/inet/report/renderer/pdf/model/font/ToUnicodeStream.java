package com.inet.report.renderer.pdf.model.font;

import com.inet.font.layout.CMapBuilder;
import com.inet.report.renderer.pdf.model.PdfAnnotationKind;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfStreamObject;

import javax.annotation.Nonnull;

/**
 * Holds the ToUnicode CMap stream of a standard font. The stream is saved in a separate object and is compressed.
 */
public class ToUnicodeStream extends PdfStreamObject
{

    private CMapBuilder layoutFont;

    /**
     * Create a new stream.
     * The size is not known before data is requested.
     *
     * @param document The document that the stream belongs to
     * @param layoutFont The font metric Object
     */
    public ToUnicodeStream( PdfDocument document, @Nonnull CMapBuilder layoutFont )
    {
        // The CMap is built only in takeData, so it covers the characters reserved in the shared
        // builder up to that point.
        super( document, PdfAnnotationKind.ObjectType.INDIRECT_FOOT );
        this.layoutFont = layoutFont;
    }

    /**
     * @see com.inet.report.renderer.pdf.model.PdfStreamObject#takeData()
     */
    @Override
    protected byte[] takeData()
    {
        //Create cmap and write it to the MemoryStream
        return layoutFont.buildCMap().toByteArray();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isCompressed()
    {
        return true;
    }

}
