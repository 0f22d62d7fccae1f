package com.inet.docx.xwpf;

import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.xwpf.usermodel.XWPFDocument;

/**
 * A Word 2007 (DOCX) document read from a stream, as the document analyzer lays it out into pages.
 */
public class XWPFDocumentOwnImpl extends XWPFDocument
{
    /**
     * Reads the whole document from the stream. The stream is read to its end but not closed.
     *
     * @param in the DOCX data
     * @throws IOException if the data is not a readable DOCX document
     */
    public XWPFDocumentOwnImpl( InputStream in ) throws IOException
    {
        super( in );
    }
}
