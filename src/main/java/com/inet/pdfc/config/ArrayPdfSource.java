package com.inet.pdfc.config;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.persistence.RandomAccessRead;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * A document held in memory as a byte array.
 */
@JsonData
@PublicApi
public class ArrayPdfSource extends PdfSource
{
    /**
     * The document content
     */
    private final byte[] content;

    /**
     * Create a source for content in memory.
     *
     * @param name the displayed name of the document, e.g. its file name
     * @param lastModified the time of the last modification in millis
     * @param content the document content
     */
    public ArrayPdfSource( String name, long lastModified, @Nonnull byte[] content )
    {
        super( name, null, lastModified, content.length );
        this.content = content;
    }

    @Override
    public RandomAccessRead getContent() throws IOException
    {
        return RandomAccessRead.wrap( content );
    }
}
