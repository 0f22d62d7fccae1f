package com.inet.report.renderer.pdf.model.font;

import com.inet.font.FontUtils;
import com.inet.font.layout.StreamProvider;
import com.inet.report.renderer.pdf.model.DictionaryObject;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfObject.ObjectKind;
import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nonnull;

/**
 * The encoding dictionary of a font, based on the WinAnsiEncoding with a differences array from the layout font.
 */
public class EncodingDictionary extends DictionaryObject {

    private StreamProvider layoutFont;

    /**
     * Creates a new instance.
     * 
     * @param document The document.
     * @param layoutFont A layout font.
     */
    public EncodingDictionary( PdfDocument document, @Nonnull StreamProvider layoutFont ) {
        // A DIRECT object, so the dictionary is written inline in the font dictionary.
        super( document, ObjectKind.DIRECT );
        this.layoutFont = layoutFont;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeContent( MemoryStream stream ) {
        stream.write( FontUtils.getBytes( " /Type /Encoding" + //$NON-NLS-1$
            " /BaseEncoding /WinAnsiEncoding /Differences [" ) ); //$NON-NLS-1$

        // The layout font supplies only the Differences entries. The brackets around them are
        // written here, so the stream must not contain them.
        layoutFont.toStream().writeTo( stream );
        stream.write( ']' );
    }
}
