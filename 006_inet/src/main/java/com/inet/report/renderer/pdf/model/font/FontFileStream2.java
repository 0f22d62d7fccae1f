package com.inet.report.renderer.pdf.model.font;

import com.inet.font.truetype.TrueTypeFontBuilder;
import com.inet.report.renderer.pdf.model.PdfAnnotationKind;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfStreamObject;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Represents an embedded font file that can contain a glyph subset.
 */
public class FontFileStream2 extends PdfStreamObject
{

    private final TrueTypeFontBuilder font;

    /**
     * Creates a new stream. The size is not known before data is requested.
     *
     * @param document The document that the stream belongs to
     * @param font Metrics information to generate a subset of the font
     */
    public FontFileStream2( PdfDocument document, @Nonnull TrueTypeFontBuilder font )
    {
        // The object is an INDIRECT_FOOT stream. Its data is built only in takeData, so its length
        // is unknown until then.
        super( document, PdfAnnotationKind.ObjectType.INDIRECT_FOOT );
        this.font = font;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected byte[] takeData()
    {
        try
        {
            // The font program is built only when the data is requested, so the subset covers the
            // glyphs registered with the builder up to that point.
            return font.buildFontData( false, true );
        }
        catch( IOException e )
        {
            // takeData declares no checked exception here, so the I/O failure is rethrown
            // unchecked and the message includes the font source path.
            throw new IllegalStateException( "Cannot access font file:" + font.getFontSource().getPath() , e );
        }
    }

    /**
     * @see com.inet.report.renderer.pdf.model.PdfStreamObject#isCompressed()
     */
    @Override
    protected boolean isCompressed()
    {
        return true;
    }

    /**
     * @return true if the font is a Type1 font
     */
    public boolean isType1()
    {
        return font.getFontSource().getFontFormat().isType1();
    }
}
