package com.inet.report.renderer.pdf.model;

import com.inet.report.util.MemoryStream;

/**
 * Abstract class for creating PDF dictionary objects
 */
public abstract class PDFAbstractDictionary extends PDFObject
{

    /**
     * create an empty dictionary
     *
     * @param context {@link PDFContext} the context of the document
     * @param type {@link Type} the type of the destination
     */
    protected PDFAbstractDictionary( PDFContext context, Type type )
    {
        super( context, type );
    }

    @Override
    protected void writeInternal( MemoryStream out )
    {
        // Subclasses write only the entries; the << >> delimiters come from here, so
        // writeInternal0 must not write them.
        out.write( Constants.DICT_BEG );
        writeInternal0( out );
        out.write( Constants.DICT_END );
    }

    /**
     * writes the contents of the dictionary
     *
     * @param out {@link MemoryStream} the stream to write into
     */
    protected abstract void writeInternal0( MemoryStream out );

}
