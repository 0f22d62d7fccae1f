/*
 * Builds the XMP metadata stream that PDF/A needs, filling it from a DocumentInfo. getData
 * assembles an xpacket with Dublin Core title, creator and description, the PDF producer and
 * keywords, XMP create and modify dates, and a PDF/A identification block. escapeXml turns risky
 * characters into numeric references, so every value can go out through the ASCII writer.
 * writeDate renders each date with a zone suffix. The dictionary is tagged as XML metadata, and
 * the stream is never compressed.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.font.FontUtils;
import com.inet.report.renderer.doc.DocumentInfo;
import com.inet.shared.utils.MemoryStream;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implements the additional PDF elements needed for PDF/A.
 * We need an xmpmeta/rdf metadata object.
 */
public class InfoMetadata extends StreamObject {

    /**
     * The Document Info dictionary.
     */
    private DocumentInfo info;

    /**
     * Constructs a new InfoMetadata object, some details are from the given Document Info dictionary.
     * @param document the PdfDocument the Metadata-Stream belongs to.
     * @param info the Document Info dictionary.
     */
    public InfoMetadata( PdfDocument document, DocumentInfo info )
    {
        super( document, PdfObject.ObjectKind.INDIRECT );
        this.info = info;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeExtraDict( MemoryStream stream )
    {
        super.writeExtraDict( stream );
        stream.writeASCII( "/Type /Metadata /Subtype /XML\n" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected byte[] getData()
    {
        MemoryStream stream = new MemoryStream();
        stream.writeASCII( "<?xpacket begin=\"\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n" );
        stream.writeASCII( "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">\n" );
        stream.writeASCII( "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">\n" );
        stream.writeASCII( "<rdf:Description rdf:about=\"\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">" +
                           "<dc:format>application/pdf</dc:format>" );
        // The title is always written; a null title becomes an empty string through escapeXml,
        // giving an empty dc:title entry.
        stream.writeASCII( "<dc:title><rdf:Alt><rdf:li xml:lang=\"x-default\">" + escapeXml( info.getTitle() ) +
                           "</rdf:li></rdf:Alt></dc:title>" );
        String author = info.getAuthor();
        // A null or empty author drops the whole dc:creator element, while the subject below is
        // only checked for null, so an empty subject still yields an empty description.
        if( author != null && author.length() != 0 )
        {
            stream.writeASCII( "<dc:creator>" );
            stream.writeASCII( "<rdf:Seq>" );
            stream.writeASCII( "<rdf:li>" + escapeXml( author ) + "</rdf:li>" );
            stream.writeASCII( "</rdf:Seq>" );
            stream.writeASCII( "</dc:creator>" );
        }
        String subject = info.getSubject();
        if( subject != null )
        {
            stream.writeASCII( "<dc:description><rdf:Alt><rdf:li xml:lang=\"x-default\">" + escapeXml( subject ) +
                               "</rdf:li></rdf:Alt></dc:description>" );
        }
        stream.writeASCII( "</rdf:Description>\n" );
        stream.writeASCII( "<rdf:Description rdf:about=\"\" xmlns:pdf=\"http://ns.adobe.com/pdf/1.3/\">" );
        stream.writeASCII( "<pdf:Producer>" + escapeXml( info.getCreator() ) + "</pdf:Producer>" );
        String keywords = info.getKeywords();
        // Keywords made only of whitespace are skipped, but a non-blank value is written
        // untrimmed.
        if( keywords != null && keywords.trim().length() != 0 )
        {
            stream.writeASCII( "<pdf:Keywords>" + escapeXml( keywords ) + "</pdf:Keywords>" );
        }
        stream.writeASCII( "</rdf:Description>\n" );
        stream.writeASCII( "<rdf:Description rdf:about=\"\" xmlns:xmp=\"http://ns.adobe.com/xap/1.0/\">" +
                           "<xmp:CreateDate>" );
        // A null date writes nothing, leaving an empty element between the tags.
        writeDate( info.getCreationDate(), stream );
        stream.writeASCII( "</xmp:CreateDate>" +
                           "<xmp:ModifyDate>" );
        // ModifyDate is filled from the same creation date as CreateDate, so both elements carry
        // identical text.
        writeDate( info.getCreationDate(), stream );
        stream.writeASCII( "</xmp:ModifyDate>" +
                           "</rdf:Description>\n" );
        // Declares conformance to PDF/A part 1, level B.
        stream.writeASCII( "<rdf:Description rdf:about=\"\" xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\">" +
                           "<pdfaid:conformance>B</pdfaid:conformance>" +
                           "<pdfaid:part>1</pdfaid:part>" +
                           "</rdf:Description>\n" );
        stream.writeASCII( "</rdf:RDF></x:xmpmeta>\n" );
        stream.writeASCII( "<?xpacket end=\"w\"?>" );

        return stream.toByteArray();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isCompressed()
    {
        // Overrides the document's compression setting, so this stream is written uncompressed in
        // every case.
        return false;
    }

    /**
     * Returns an xml escaped string.
     * @param s non-escaped xml string.
     * @return an escaped xml string or "" if given argument was <code>null</code>.
     */
    @Nonnull
    public static String escapeXml( @Nullable String s )
    {
        if( s == null )
        {
            return "";
        }
        boolean err = false;
        int len = s.length();
        char ch;
        StringBuffer sb = new StringBuffer();
        for( int i = 0; i < len; i++ )
        {
            ch = s.charAt( i );
            // Escapes control characters, everything above '~' (including DEL and all non-ASCII),
            // and the markup characters. For example "a<b" becomes "a&#60;b" and "é" becomes
            // "&#233;". Each char is handled on its own.
            if( ch < ' ' || ch > '~' || ch == '<' || ch == '&' || ch == '>' )
            {
                sb.append( "&#" + (int)ch + ";" );
                err = true;
            }
            else
            {
                sb.append( ch );
            }
        }
        // When nothing needed escaping, the original string is returned and the buffer is
        // discarded.
        if( !err )
        {
            return s;
        }
        return sb.toString();
    }

    /**
     * Write a date in XMP date format to the stream.
     * @param date date to write
     * @param stream PDF byte stream
     */
    public void writeDate( @Nullable Date date, MemoryStream stream )
    {
        if( date != null )
        {
            // The calendar uses the default time zone, so all fields and the offset below are
            // local time.
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime( date );
            DecimalFormat format = new DecimalFormat( "00" );
            stream.writeIntAsString( calendar.get( Calendar.YEAR ) );
            stream.write( '-' );
            // Calendar.MONTH counts from zero, hence the +1; the "00" pattern pads to two digits,
            // so March gives "03".
            stream.write( FontUtils.getBytes( format.format( calendar.get( Calendar.MONTH ) + 1 ) ) );
            stream.write( '-' );
            stream.write( FontUtils.getBytes( format.format( calendar.get( Calendar.DAY_OF_MONTH ) ) ) );
            stream.write( 'T' );
            stream.write( FontUtils.getBytes( format.format( calendar.get( Calendar.HOUR_OF_DAY ) ) ) );
            stream.write( ':' );
            stream.write( FontUtils.getBytes( format.format( calendar.get( Calendar.MINUTE ) ) ) );
            stream.write( ':' );
            stream.write( FontUtils.getBytes( format.format( calendar.get( Calendar.SECOND ) ) ) );
            // TimeZone
            int offset = calendar.get( Calendar.ZONE_OFFSET ) + calendar.get( Calendar.DST_OFFSET );
            // the sign is written separately, so the digits use the absolute offset
            int offsetHours = Math.abs( offset ) / (60 * 60 * 1000);
            // The offset in milliseconds splits into hours and remaining minutes. For a zone at
            // minus five and a half hours, offset is -19800000, giving 5 hours and 1800000 ms,
            // which is 30 minutes, written as "-05:30".
            int offsetMinutes = Math.abs( offset ) % (60 * 60 * 1000) / (60 * 1000);
            if( offset > 0 )
            {
                stream.write( '+' );
            }
            else if( offset < 0 )
            {
                stream.write( '-' );
            }
            else
            {
                // A zero offset is written as 'Z' alone, and the return skips the hours and
                // minutes.
                stream.write( 'Z' );
                return;
            }
            stream.write( FontUtils.getBytes( format.format( offsetHours ) ) );
            stream.write( ':' );
            stream.write( FontUtils.getBytes( format.format( offsetMinutes ) ) );
        }

    }
}
