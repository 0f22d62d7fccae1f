/*
 * Writes the entries of the PDF document information dictionary from a DocumentMetaData: author,
 * creator, modification date, title, subject and keywords. Each entry is skipped when its value is
 * null or empty. Text values are turned into bytes with FontBytes.getBytes and written by
 * PdfNumberWriter.writeString, which also receives this object's number and document. The object
 * is built in DIRECT mode, so its constructor does not register it with the object factory;
 * PdfObjectFactory.createInfo numbers it afterwards.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.report.config.font.FontBytes;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.pdf.writers.PdfNumberWriter;
import com.inet.report.util.MemoryStream;

/**
 * The Document information object
 */
public class DocumentInfo extends PdfStreamObject
{

    /**
     * Holds a reference to the metadata, not a copy, so values are read again on every call of
     * writeInfoEntries.
     */
    private DocumentMetaData info;

    protected DocumentInfo( PdfDocument document, DocumentMetaData docInfo )
    {
        super( document, PdfObject.WriteMode.DIRECT );
        info = docInfo;
    }

    /**
     * @see com.inet.report.renderer.pdf.model.PdfStreamObject#writeInfoEntries(MemoryStream)
     */
    @Override
    protected void writeInfoEntries( MemoryStream out )
    {
        String author = info.getAuthor();
        if( author != null && author.length() > 0 )
        {
            out.write( PdfConstants.authorKeyBytes );
            PdfNumberWriter.writeString( FontBytes.getBytes( author ), out, getObjectNumber(), getDocument() );
        }
        String creator = info.getCreator();
        if( creator != null && creator.length() > 0 )
        {
            // The creator string is written under the /Producer key.
            out.write( PdfConstants.producerKeyBytes );

            PdfNumberWriter.writeString( FontBytes.getBytes( creator ), out, getObjectNumber(), getDocument() );
        }
        // The date is passed to writeString without FontBytes conversion and fills both
        // /CreationDate and /ModDate; without a date neither key is written.
        if( info.getModificationDate() != null )
        {
            out.write( PdfConstants.creationDateKeyBytes );
            PdfNumberWriter.writeString( info.getModificationDate(), out, getObjectNumber(), getDocument() );
            out.write( PdfConstants.modDateKeyBytes );
            PdfNumberWriter.writeString( info.getModificationDate(), out, getObjectNumber(), getDocument() );
        }
        String title = info.getTitle();
        if( title != null && title.length() > 0 )
        {
            out.write( PdfConstants.infoTitleKeyBytes );

            PdfNumberWriter.writeString( FontBytes.getBytes( title ), out, getObjectNumber(), getDocument() );
        }
        String subject = info.getSubject();
        if( subject != null && subject.length() != 0 )
        {
            out.write( PdfConstants.subjectKeyBytes );
            PdfNumberWriter.writeString( FontBytes.getBytes( subject ), out, getObjectNumber(), getDocument() );
        }
        if( info.getKeywords2() != null && info.getKeywords2().length() > 0 )
        {
            out.write( PdfConstants.keywordsKeyBytes );
            PdfNumberWriter.writeString( FontBytes.getBytes( info.getKeywords2() ), out, getObjectNumber(), getDocument() );
        }
    }
}
