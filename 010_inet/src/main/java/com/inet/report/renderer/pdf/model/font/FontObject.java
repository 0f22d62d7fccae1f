package com.inet.report.renderer.pdf.model.font;

import com.inet.font.truetype.TrueTypeSubsetFont;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfObject.ObjectKind;
import com.inet.report.renderer.pdf.model.StreamObject;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * A {@link StreamObject} for the truetype font program.
 */
public class FontObject extends StreamObject {
    /**
     * The subset font whose program bytes are produced when this stream is written.
     */
    private final TrueTypeSubsetFont trueTypeFont;

    /**
     * Creates a new instance.
     * 
     * @param document The document.
     * @param trueTypeFont A subset font.
     */
    public FontObject( PdfDocument document, @Nonnull TrueTypeSubsetFont trueTypeFont ) {
        super( document, ObjectKind.INDIRECT_FOOT );
        this.trueTypeFont = trueTypeFont;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected byte[] getData() {
        try {
            // getData declares no checked exception, so an IOException while reading the font file
            // is rethrown unchecked, with the file name added to the message.
            return trueTypeFont.toBytes( false, true );
        } catch( IOException e ) {
            throw new IllegalStateException( "Cannot access font file:" + trueTypeFont.getFontInfo().getFileName(), e ); //$NON-NLS-1$
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isCompressed() {
        // The font program stream is always written compressed.
        return true;
    }

    /**
     * @return <code>true</code> if this is a type 1 font.
     */
    public boolean isType1() {
        return trueTypeFont.getFontInfo().getFormat().isType1();
    }
}
