package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

/**
 * A dictionary.
 */
public abstract class DictionaryObject extends PdfObject {

    /**
     * Constructs a new DictionaryObject belonging to the given PdfDocument.
     * @param document the document this object belongs to
     * @param kind the kind of the object
     */
    protected DictionaryObject( PdfDocument document, ObjectKind kind )
    {
        super( document, kind );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeObject( MemoryStream stream )
    {
        // Subclasses write only the body; this method adds the dictionary brackets around it.
        stream.write( PdfConstants.DICT_START );
        writeContent( stream );
        stream.write( PdfConstants.DICT_END );
    }

    /**
     * Writes the body of this dictionary.
     * @param stream the stream new content will be appended to
     */
    protected abstract void writeContent( MemoryStream stream );

}
