package com.inet.report.renderer.pdfa;

import com.inet.report.BaseUtils;
import com.inet.report.PdfFormatContext;
import com.inet.report.SummaryInfo;
import com.inet.report.util.BinaryWriter;
import com.inet.report.util.XmlEscape;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Generate the XMP metadata for a pdf a 1b.
 */
public class XmpMetadataWriter {

    /**
     * The single char is encoded to UTF-8 by toBytes, so the begin attribute carries a multi-byte
     * byte sequence rather than one byte.
     */
    private static final char[] BOM_CHARS = new char[] {
            0xFEFF,
    };

    private static final String BEGIN_VALUE = new String( BOM_CHARS );

    /*
    * XMP Packet Header Begin: "<?xpacket begin=" + optional white space
    * + "bom value" + optional white space + "id=<key>" + optional white space + "?>"
    */
    private static final String XPACCKET_BEGIN = "<?xpacket begin=\"";

    private static final String ID_NAME = "id=\"";

    /**
     * Fixed id of the xpacket header.
     */
    private static final String XMP_ID = "W5M0MpCehiHzreSzNTczkc9d";

    /**
     * The header is built once from constants and reused for every packet, so all output starts
     * with the same begin value and the fixed id.
     */
    private static final byte[] XPACKET_HEADER_BYTES = toBytes( XPACCKET_BEGIN + BEGIN_VALUE
        + "\" " + ID_NAME + XMP_ID + "\"?>\n" );

    //End of xpacket
    private static final String XPACCKET_END = "<?xpacket end=\"w\"?>";

    private static final byte[] XPACKET_END_BYTES = toBytes( XPACCKET_END );

    private static final String XMPMETA_BEGIN = "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">";

    private static final String XMPMETA_END = "</x:xmpmeta>";

    private static final String RDF_START_STRING = "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">";

    private static final String RDF_END_STRING = "</rdf:RDF>";

    private static final String RDF_DESCRIPTION_START = "<rdf:Description rdf:about=\"\"\n"
        + "    xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n"
        + "  <dc:format>application/pdf</dc:format>\n";

    private static final String RTF_DESCRIPTION_END = "</rdf:Description>";

    //SECTIONS TO PUT IN THE RDF DESCRIPTION
    private static final String TITEL_DESCRIPTION_START = "  <dc:title><rdf:Alt><rdf:li xml:lang=\"x-default\">";

    private static final String TITEL_DESCRIPTION_END = "</rdf:li></rdf:Alt></dc:title>\n";

    private static final String CREATOR_DESCRIPTION_START = "  <dc:creator><rdf:Seq><rdf:li>";

    private static final String CREATOR_DESCRIPTION_END = "</rdf:li></rdf:Seq></dc:creator>\n";

    private static final String DESCRIPTION_DESCRIPTION_START = "  <dc:description><rdf:Alt><rdf:li xml:lang=\"x-default\">";

    private static final String DESCRIPTION_DESCRIPTION_END = "</rdf:li></rdf:Alt></dc:description>\n";

    /**
     * Padding in bytes at the end of the xmp packet.
     */
    private static final int PAD_COUNT = 2048;

    /**
     * Count of characters per line.
     */
    private static final int CHAR_PER_LINE = 128;

    private final SummaryInfo summaryInfo;

    private final String producer;

    private final PdfFormatContext reportData;

    /**
     * New XMP metadata writer.
     *
     * @param summaryInfo the summary info
     * @param producer the producer as string
     * @param reportData the report data
     */
    public XmpMetadataWriter( SummaryInfo summaryInfo, String producer, PdfFormatContext reportData )
    {
        this.summaryInfo = summaryInfo;
        this.producer = producer;
        this.reportData = reportData;
    }

    /**
     * Create the complete xmp package for a document.
     *
     * @return the xmp content as byte array
     */
    public byte[] createXmpMetadata()
    {
        BinaryWriter os = new BinaryWriter();
        
        writeXpacketHeader( os );

        writeXmpMetaStart( os );

        writeRdfStart( os );

        //   write now the description
        String title = summaryInfo.getReportTitle();
        String author = summaryInfo.getAuthor();
        String subject = summaryInfo.getSubject();
        String keywords = summaryInfo.getKeywords();

        // write the dublin core section
        String creator = null;
        // The Dublin Core description is skipped when title, author and subject are all null, and
        // keywords alone never trigger it. Creator is always null here and writeDublinCore never
        // reads it.
        if( title != null || author != null || subject != null )
        {
            writeDublinCore( os, title, author, subject, creator );
        }

        // write the pdf section
        writePdfProducer( producer, keywords, os );

        // write the xmpMediaManagement-section
        writeXmpMediaManagement( reportData.getDocumentId().toByteArray(), os );

        // write the xmpDateSection
        writeXmpDates( summaryInfo.getCreated(), reportData.getModifyDate(), os );

        // write the pdfa-section
        writePdfaIdentification( '1', 'B', os );
        
        writeRdfEnd( os );

        writeXmpMetaEnd( os );

        // 2048 / 128 gives 16 lines of 128 spaces plus a newline each, so 16 * 129 = 2064 bytes
        // are written before the trailer.
        writePadding( os, PAD_COUNT, CHAR_PER_LINE );
        
        writeXpacketEnd( os );
        
        // Each section is closed before the next opens, so the packet nests as xpacket, xmpmeta,
        // RDF, then descriptions. Reordering the calls breaks that nesting.
        return os.toByteArray();
    }

    /**
     * Write the xpacket header.
     * 
     * @param os the output stream (e. g. the byte array output stream)
     * 
     */
    private void writeXpacketHeader( BinaryWriter os )
    {
        os.write( XPACKET_HEADER_BYTES );
    }

    /**
     * write the start tag of x:xmpmeta.
     * 
     * @param os the output stream
     */
    private void writeXmpMetaStart( BinaryWriter os )
    {
        os.write( toBytes( XMPMETA_BEGIN ) );
        os.write( '\n' );
    }

    /**
     * write the start tag of rdf:RDF.
     * 
     * @param os the output stream
     */
    private void writeRdfStart( BinaryWriter os )
    {
        os.write( toBytes( RDF_START_STRING ) );
        os.write( '\n' );
    }

    /**
     * write the dublin core section of the rdf:Description.
     * 
     * @param os the output stream
     * @param title of the document
     * @param author of the document
     * @param subject of the document
     * @param creator of the document
     */
    private void writeDublinCore( BinaryWriter os, String title, String author, String subject, String creator )
    {
        os.write( toBytes( RDF_DESCRIPTION_START ) );

        if( title != null )
        {
            // Values are XML-escaped, so a title, author or subject containing '<' or '&' is
            // written as an entity reference.
            os.write( toBytes( TITEL_DESCRIPTION_START + XmlEscape.escapeXml( title ) + TITEL_DESCRIPTION_END ) );
        }
        if( author != null )
        {
            os.write( toBytes( CREATOR_DESCRIPTION_START + XmlEscape.escapeXml( author ) + CREATOR_DESCRIPTION_END ) );
        }
        if( subject != null )
        {
            os.write( toBytes( DESCRIPTION_DESCRIPTION_START + XmlEscape.escapeXml( subject ) + DESCRIPTION_DESCRIPTION_END ) );
        }
        os.write( toBytes( RTF_DESCRIPTION_END ) );
        os.write( '\n' );
    }

    /**
     * write the pdf section of the rdf:Description.
     * 
     * @param producer of the document
     * @param keywords of the document
     * @param os the output stream
     */
    private void writePdfProducer( String producer, String keywords, BinaryWriter os )
    {
        os.write( toBytes( "<rdf:Description rdf:about=\"\"\n" ) );
        os.write( toBytes( "    xmlns:pdf=\"http://ns.adobe.com/pdf/1.3/\">\n" ) );

        os.write( toBytes( "  <pdf:Producer>" ) );

        // Producer and keywords may be null; the null check on the converted bytes means an empty
        // element is written in that case instead of omitting it.
        byte[] producerBytes = toBytes( XmlEscape.escapeXml( producer ) );
        if( producerBytes != null )
        {
            os.write( producerBytes );
        }

        os.write( toBytes( "</pdf:Producer>\n" ) );

        os.write( toBytes( "  <pdf:Keywords>" ) ); //$NON-NLS-1$

        byte[] keywordsBytes = toBytes( XmlEscape.escapeXml( keywords ) );
        if( keywordsBytes != null )
        {
            os.write( keywordsBytes );
        }

        os.write( toBytes( "</pdf:Keywords>\n" ) ); //$NON-NLS-1$
        os.write( toBytes( RTF_DESCRIPTION_END ) );
        os.write( '\n' );
    }

    /**
     * write the xmp media management section of the rdf:Description.
     * 
     * @param documentID the document id as byte array
     * @param os the
     *        outPut stream
     */
    private void writeXmpMediaManagement( byte[] documentID, BinaryWriter os )
    {
        String indent3 = BaseUtils.getSpaces( 3 );
        String indent4 = BaseUtils.getSpaces( 4 );

        os.write( toBytes( "<rdf:Description rdf:about=\"\" \n" ) );
        os.write( toBytes( indent4 + "xmlns:xmpMM=\"http://ns.adobe.com/xap/1.0/mm/\"" + "\n" ) );
        os.write( toBytes( indent4 + "xmlns:stEvt=\"http://ns.adobe.com/xap/1.0/sType/ResourceEvent#\">" + "\n" ) );

        os.write( toBytes( indent3 + "<xmpMM:DocumentID>uuid:" ) ); //$NON-NLS-1$
        // The id bytes are written raw after the "uuid:" prefix, so the caller must supply them
        // already in text form.
        os.write( documentID );
        os.write( toBytes( "</xmpMM:DocumentID>\n" ) ); //$NON-NLS-1$

        // The history sequence always holds one empty resource item; no events are recorded.
        os.write( toBytes( indent3 + "<xmpMM:History><rdf:Seq><rdf:li rdf:parseType=\"Resource\"></rdf:li></rdf:Seq></xmpMM:History>" + "\n" ) );

        os.write( toBytes( RTF_DESCRIPTION_END ) );
        os.write( '\n' );
    }

    /**
     * write the date section of the rdf:Description.
     * 
     * @param os the output
     *        stream
     */
    private void writeXmpDates( Date createDate, Date modifyDate, BinaryWriter os )
    {
        // Passed through as writeMillisecond, which writeIsoDate does not read, so milliseconds
        // are never written.
        boolean useDate = false;

        os.write( toBytes( "<rdf:Description rdf:about=\"\" \n" ) );
        os.write( toBytes( "   xmlns:xmp=\"http://ns.adobe.com/xap/1.0/\">\n" ) );

        os.write( toBytes( "  <xmp:CreateDate>" ) );
        writeIsoDate( createDate, useDate, os );
        os.write( toBytes( "</xmp:CreateDate>\n" ) );

        os.write( toBytes( "  <xmp:ModifyDate>" ) );
        writeIsoDate( modifyDate, useDate, os );
        os.write( toBytes( "</xmp:ModifyDate>\n" ) );

        os.write( toBytes( RTF_DESCRIPTION_END ) );
        os.write( '\n' );
    }

    /**
     * write the pdfaid section of the rdf:Description.
     * 
     * @param part the part
     * @param conformance the conformance option ('A', 'B', 'a' or 'b')
     * @param os the output stream
     */
    private void writePdfaIdentification( char part, char conformance, BinaryWriter os )
    {
        os.write( toBytes( "<rdf:Description rdf:about=\"\"\n" ) );
        os.write( toBytes( "   xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\">\n" ) );

        os.write( toBytes( "  <pdfaid:part>" ) );
        // Only '1' is written; any other part leaves the element empty.
        if( part == '1' )
            os.write( part );
        os.write( toBytes( "</pdfaid:part>\n" ) );

        os.write( toBytes( "  <pdfaid:conformance>" ) );
        // Only a, A, b or B are written; any other value leaves the conformance element empty. The
        // case of the letter is kept.
        switch( conformance )
        {
            case 'a' :
            case 'A' :
            case 'b' :
            case 'B' :
                os.write( conformance );
        }
        os.write( toBytes( "</pdfaid:conformance>\n" ) );
        os.write( toBytes( RTF_DESCRIPTION_END ) );
        os.write( '\n' );
    }

    /**
     * write the end tag of rdf:RDF.
     * 
     * @param os the output stream
     */
    private void writeRdfEnd( BinaryWriter os )
    {
        os.write( toBytes( RDF_END_STRING ) );
        os.write( '\n' );
    }

    /**
     * write the end tag of x:xmpmeta.
     * 
     * @param os the output stream
     */
    private void writeXmpMetaEnd( BinaryWriter os )
    {
        os.write( toBytes( XMPMETA_END ) );
        os.write( '\n' );
    }

    /**
     * write the padding characters for an editable xmp package.
     * 
     * @param os the output stream
     * @param length the count of bytes to write
     * @param carsPerLine the count of characters per line.
     */
    private void writePadding( BinaryWriter os, int length, int carsPerLine )
    {
        // Integer division drops the remainder, so a length that is not a multiple of carsPerLine
        // writes fewer than length bytes, and a length below carsPerLine writes nothing. Each line
        // also adds a newline beyond the count.
        for( int i = 0; i < ( length / carsPerLine ); i++ )
        {
            for( int spaceCount = 0; spaceCount < carsPerLine; spaceCount++ )
                os.write( 0x20 );
            os.write( '\n' );
        }
    }

    /**
     * write the end tag of the document
     * 
     * @param os the output stream
     */
    private void writeXpacketEnd( BinaryWriter os )
    {
        os.write( XPACKET_END_BYTES );
    }

    private static byte[] toBytes( final String s )
    {
        return BaseUtils.toUtf8Bytes( s );
    }

    /**
     * Build the /Metadata entry for the PDF document.
     *
     * @param xmpBytes the xmp metadata content.
     * @return the /Metadata key followed by the given data
     */
    public byte[] createMetadataEntry(byte[] xmpBytes)
    {
        BinaryWriter os = new BinaryWriter();
        os.write( BaseUtils.getBytes( "/Metadata " ) );
        //write the xmp data
        os.write( xmpBytes );
        return os.toByteArray();
    }

    /**
     * write the date as iso date. yyyy-mm-ddThh:mm:ss+hh:mm
     * 
     * @param date the date to write
     * @param writeMillisecond not evaluated
     * @param parent the parent writer
     */
    public void writeIsoDate( Date date, boolean writeMillisecond, BinaryWriter parent )
    {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime( date );
        DecimalFormat twoDigit = new DecimalFormat( "00" );
        parent.writeInt( cal.get( Calendar.YEAR ) );
        parent.write( '-' );
        // Calendar months start at 0, hence the +1.
        parent.write( BaseUtils.getBytes( twoDigit.format( cal.get( Calendar.MONTH ) + 1 ) ) );
        parent.write( '-' );
        parent.write( BaseUtils.getBytes( twoDigit.format( cal.get( Calendar.DAY_OF_MONTH ) ) ) );
        parent.write( 'T' );
        parent.write( BaseUtils.getBytes( twoDigit.format( cal.get( Calendar.HOUR_OF_DAY ) ) ) );
        parent.write( ':' );
        parent.write( BaseUtils.getBytes( twoDigit.format( cal.get( Calendar.MINUTE ) ) ) );
        parent.write( ':' );
        parent.write( BaseUtils.getBytes( twoDigit.format( cal.get( Calendar.SECOND ) ) ) );
        // The daylight saving offset is added, as the local time includes it.
        int zone = cal.get( Calendar.ZONE_OFFSET ) + cal.get( Calendar.DST_OFFSET );
        // the sign is written separately, so hours and minutes are written without it
        int zoneHours = Math.abs( zone / ( 60 * 60 * 1000 ) );
        int zoneMinutes = Math.abs( ( zone % ( 60 * 60 * 1000 ) ) / ( 60 * 1000 ) );
        if( zone > 0 )
        {
            parent.write( '+' );
        }
        else if( zone < 0 )
        {
            parent.write( '-' );
        }
        else
        {
            parent.write( '+' );
        }
        parent.write( BaseUtils.getBytes( twoDigit.format( zoneHours ) ) );
        parent.write( ':' );
        parent.write( BaseUtils.getBytes( twoDigit.format( zoneMinutes ) ) );
    }
}
