/*
 * Builds the XMP metadata packet of a PDF as an uncompressed indirect stream, filled from a
 * DocumentMetaData. getData assembles the XML anew on every call: a Dublin Core block with format,
 * title, optional creator and description, a pdf block with producer and optional keywords, an xmp
 * block with the dates, and a PDF/A identification block, then closes the packet. xmlEscape keeps
 * every text value within ASCII so writeASCII can emit it, and writeDateInfo renders dates with
 * the local time zone offset.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.report.config.font.FontUtils;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.util.MemoryStream;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * XMP Metadate which can be added to a PDF document.
 * <p>
 * Example:<br>
 * <code>
 *  {@literal <?xml version="1.0" encoding="UTF-8"?>}<br>
 *  {@literal<x:xmpmeta xmlns:x="adobe:ns:meta/">}<br>
 * <rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#"><br>
 *<rdf:Description rdf:about="" xmlns:dc="http://purl.org/dc/elements/1.1/">{@literal <dc:format>application/pdf</dc:format>}<br>
 * <dc:title><rdf:Alt><rdf:li xml:lang="x-default">My Cool Ducument Title</rdf:li></rdf:Alt></dc:title><br>
 *  <dc:creator><rdf:Seq><rdf:li>Author</rdf:li></rdf:Seq></dc:creator>{@literal </rdf:Description>}<br>
 * {@literal <rdf:Description rdf:about="" xmlns:pdf="http://ns.adobe.com/pdf/1.3/">}<br>
 *{@literal  <pdf:Producer>Producer</pdf:Producer>}<br>
 * {@literal<pdf:Keywords>Fictional Beautiful Adobe</pdf:Keywords>}<br>
 *{@literal  </rdf:Description>}<br>
 * <rdf:Description rdf:about=""<br>
 *           xmlns:xmp="http://ns.adobe.com/xap/1.0/"><br>
 *     <xmp:CreateDate>2004-03-08T6:50:01+08:00</xmp:CreateDate><br>
 * </rdf:Description>{@literal </rdf:RDF></x:xmpmeta>}<br>
 * {@literal <?xpacket end="w"?>}<br>
 *</code>
 * </p>
 */
public class PDFXMPMetadata extends PDFAbstractStream {

    /**
     * Source of every text and date value; it is read only when getData runs, so the packet
     * reflects its state at that moment.
     */
    private DocumentMetaData docMetaData;

    public PDFXMPMetadata( PDFContext context, DocumentMetaData docMetaData ) {
        super( context, PDFObject.Type.INDIRECT );
        this.docMetaData = docMetaData;
    }

    @Override
    protected void writeDictionary( MemoryStream stream ) {
        // The inherited dictionary entries are written first, and the type and subtype follow
        // them.
        super.writeDictionary( stream );
        stream.writeASCII( "/Type /Metadata /Subtype /XML\n" );
    }

    @Override
    protected byte[] getData() {

        MemoryStream memStream = new MemoryStream();

        memStream.writeASCII( "<?xpacket begin=\"\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n" );
        memStream.writeASCII( "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">\n" );
        memStream.writeASCII( "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">\n" );

        memStream.writeASCII( "<rdf:Description rdf:about=\""
                              + "\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:format>application/pdf</dc:format>" );
        // The title element is always present; a null title becomes an empty element through
        // xmlEscape.
        memStream.writeASCII( "<dc:title><rdf:Alt><rdf:li xml:lang=\"x-default\">" + xmlEscape( docMetaData.getTitle() )
                              + "</rdf:li></rdf:Alt></dc:title>" );

        String author = docMetaData.getAuthor();

        // An empty author is dropped like a null one, so no empty creator sequence appears.
        if( author != null && author.length() != 0 ) {
            memStream.writeASCII( "<dc:creator>" );
            memStream.writeASCII( "<rdf:Seq>" );
            memStream.writeASCII( "<rdf:li>" + xmlEscape( author ) + "</rdf:li>" );
            memStream.writeASCII( "</rdf:Seq>" );
            memStream.writeASCII( "</dc:creator>" );
        }
        String subject = docMetaData.getSubject();
        // Unlike the author, only null is skipped here, so an empty subject still yields an empty
        // description element.
        if( subject != null ) {
            memStream.writeASCII( "<dc:description><rdf:Alt><rdf:li xml:lang=\"x-default\">" + xmlEscape( subject )
                                  + "</rdf:li></rdf:Alt></dc:description>" );
        }
        memStream.writeASCII( "</rdf:Description>\n" );

        memStream.writeASCII( "<rdf:Description rdf:about=\""
                              + "\" xmlns:pdf=\"http://ns.adobe.com/pdf/1.3/\">" );
        // The producer is filled from the creator value of the metadata and, like the title, is
        // written even when null, as an empty element.
        memStream.writeASCII( "<pdf:Producer>" + xmlEscape( docMetaData.getCreator() ) + "</pdf:Producer>" );
        String keywords = docMetaData.getKeyWords();
        // Keywords made only of whitespace count as missing, for example "  " trims to length 0
        // and is skipped; otherwise the untrimmed text is escaped.
        if( keywords != null && keywords.trim().length() != 0 ) {
            memStream.writeASCII( "<pdf:Keywords>" + xmlEscape( keywords ) + "</pdf:Keywords>" );
        }
        memStream.writeASCII( "</rdf:Description>\n" );

        memStream.writeASCII( "<rdf:Description rdf:about=\""
                              + "\" xmlns:xmp=\"http://ns.adobe.com/xap/1.0/\"><xmp:CreateDate>" );
        // A null creation time writes nothing, which leaves the date element empty; the same value
        // also feeds the modify date below.
        writeDateInfo( docMetaData.getCreationTime(), memStream );
        memStream.writeASCII( "</xmp:CreateDate><xmp:ModifyDate>" );
        writeDateInfo( docMetaData.getCreationTime(), memStream );
        memStream.writeASCII( "</xmp:ModifyDate></rdf:Description>\n" );

        // Fixed PDF/A identification, part 1 with conformance B, written whatever the metadata
        // holds.
        memStream.writeASCII( "<rdf:Description rdf:about=\""
                              + "\" xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\"><pdfaid:conformance>B</pdfaid:conformance><pdfaid:part>1</pdfaid:part></rdf:Description>\n" );
        memStream.writeASCII( "</rdf:RDF></x:xmpmeta>\n" );

        memStream.writeASCII( "<?xpacket end=\"w\"?>" );

        return memStream.toByteArray();
    }

    @Override
    protected boolean isCompression() {
        return false;
    }

    /**
     * Null becomes an empty string. Every char outside 0x20..0x7E, and each of <, & and >, becomes
     * a decimal character reference, so the result is pure ASCII for writeASCII: "a<é" becomes
     * "a&#60;&#233;". The input is returned as is when nothing needed replacing.
     */
    @Nonnull
    public static String xmlEscape( @Nullable String text ) {
        if( text == null ) {
            return "";
        }
        boolean changed = false;
        int length = text.length();
        StringBuffer buffer = new StringBuffer();
        for( int i = 0; i < length; i++ ) {
            char c = text.charAt( i );

            // replace all non-printable and non-ASCII chars and the XML markup chars
            if( ( c < 0x20 ) || ( c > 0x7E ) || c == '<' || c == '&' || c == '>' ) {
                buffer.append( "&#" + (int)c + ";" );
                changed = true;
            } else {
                buffer.append( c );
            }
        }
        if( !changed ) {
            return text;
        }
        return buffer.toString();
    }

    /**
     * Appends a date as year-month-day, a T, hour:minute:second and a signed hour:minute offset,
     * using the default time zone of the JVM; a null date appends nothing.
     */
    public void writeDateInfo( @Nullable Date date, MemoryStream memStream ) {
        if( date == null ) {
            return;
        }
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime( date );

        // Pads each field to two digits, so 7 becomes 07; the year is written unpadded.
        DecimalFormat fmt = new DecimalFormat( "00" );
        memStream.writeIntAsString( cal.get( Calendar.YEAR ) );
        memStream.write( '-' );
        // Calendar months count from 0, so one is added: March is 2 and is written as 03.
        memStream.write( FontUtils.getBytes( fmt.format( cal.get( Calendar.MONTH ) + 1 ) ) );
        memStream.write( '-' );
        memStream.write( FontUtils.getBytes( fmt.format( cal.get( Calendar.DAY_OF_MONTH ) ) ) );
        memStream.write( 'T' );
        memStream.write( FontUtils.getBytes( fmt.format( cal.get( Calendar.HOUR_OF_DAY ) ) ) );
        memStream.write( ':' );
        memStream.write( FontUtils.getBytes( fmt.format( cal.get( Calendar.MINUTE ) ) ) );
        memStream.write( ':' );
        memStream.write( FontUtils.getBytes( fmt.format( cal.get( Calendar.SECOND ) ) ) );
        // the local time fields above include daylight saving time, so the offset must too
        int offset = cal.get( Calendar.ZONE_OFFSET ) + cal.get( Calendar.DST_OFFSET );

        // the sign is written separately
        int hours = Math.abs( offset / ( 60 * 60 * 1000 ) );
        // Offsets are in milliseconds; for -12600000 the hours are -3 and the remainder -1800000
        // gives -30 minutes, both made positive, which with the sign below yields -03:30.
        int minutes = Math.abs( ( offset % ( 60 * 60 * 1000 ) ) / ( 60 * 1000 ) );
        // A zero offset is written as +00:00, since UTC also takes a plus sign.
        if( offset > 0 ) {
            memStream.write( '+' );
        } else if( offset < 0 ) {
            memStream.write( '-' );
        } else {
            memStream.write( '+' );
        }
        memStream.write( FontUtils.getBytes( fmt.format( hours ) ) );
        memStream.write( ':' );
        memStream.write( FontUtils.getBytes( fmt.format( minutes ) ) );
    }
}
