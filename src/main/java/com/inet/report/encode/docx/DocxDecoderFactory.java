/*
 * Lets the decoder framework recognise docx input and create a DocxDecoder for it as a document
 * type with the extension docx. Matching runs in two stages: the base class checks the "PK" magic
 * bytes of a zip archive, and match then reads the zip entries. It accepts the data only if it
 * finds both [Content_Types].xml and word/document.xml, so other zip files are rejected.
 */
package com.inet.report.encode.docx;

import com.inet.report.BaseUtils;
import com.inet.report.encode.DecoderFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The Decoder factory for docx documents.
 *
 */
public class DocxDecoderFactory extends DecoderFactory
{

    /**
     * Create a service factory for docx documents.
     */
    public DocxDecoderFactory()
    {
        // Docx is a zip file which has a special content.
        super( DocxDecoder.class, DataType.DOCUMENT, "docx", new MagicCondition[]{ new MagicCondition( "PK" ) } );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean match( byte[] buffer, int offset, int bytesInBuffer )
    {
        // Cheap magic-byte test first, so non-zip data is rejected before any zip parsing.
        if( !super.match( buffer, offset, bytesInBuffer ) )
        {
            return false;
        }
        try (ByteArrayInputStream arrayStream = new ByteArrayInputStream( buffer ))
        {
            ZipInputStream zipStream = new ZipInputStream( arrayStream );
            try
            {
                ZipEntry ze;
                boolean isContentTypeMain = false;
                boolean isWordMain = false;
                // Stops reading as soon as both entries are found, in any order, or when the
                // archive has no more entries; a spreadsheet package, for instance, has
                // [Content_Types].xml but no word/document.xml and so yields false.
                while( ( !isContentTypeMain || !isWordMain ) && ( ze = zipStream.getNextEntry() ) != null )
                {
                    String name = ze.getName();
                    if( "[Content_Types].xml".equals( name ) )
                    {
                        isContentTypeMain = true;
                    }
                    else if( "word/document.xml".equals( name ) )
                    {
                        isWordMain = true;
                    }
                }
                return isContentTypeMain && isWordMain;
            }
            finally
            {
                // Closed in finally so the zip stream is released on the early return and on
                // exceptions.
                zipStream.close();
            }
        }
        catch( IOException ex )
        {
            // Truncated or corrupt zip data surfaces as an IOException here; it is logged and the
            // data is treated as not matching.
            BaseUtils.error( ex );
        }
        return false;
    }
}
