/*
 * Handles requests whose init property is "email": it answers the HTTP client at once with the
 * escaped recipient list, then exports the report and mails it as an attachment. Because the
 * response is already written, a failure while sending is only logged. sendMail obtains a cache
 * key from the remaining properties and derives the attachment name from the report path. For
 * formats starting with "htm" it unpacks the length-prefixed page entries from the cache into a
 * zip file; for any other format it concatenates the pages. The recipients string is split on ';'
 * and the mail is handed to EmailAction.
 */
package com.inet.report.schedule.server;

import com.inet.report.BaseUtils;
import com.inet.report.ReportConfig;
import com.inet.report.ReportKeyFactory;
import com.inet.report.RequestHandler;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.schedule.EmailAction;
import com.inet.report.util.ViewerResponder;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataSource;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.util.ByteArrayDataSource;

/**
 * Sends a mail with the report on Server side.
 */
public class EMailRequestHandler implements RequestHandler
{

    /**
    * (non-Javadoc)
    * @see com.inet.report.RequestHandler#handleRequest(java.net.Socket, java.lang.Object, java.lang.Object, java.io.OutputStream, java.util.Properties)
    */
    public void handleRequest( Socket socket, Object config, Object ins, OutputStream out,
            Properties props )
            throws Exception
    {
        ReportKeyFactory.decodeProps( props );
        // init is overwritten with the export format, pdf when none is given, before
        // ReportConfig.prepareProperties sees the properties.
        props.setProperty( "init", props.getProperty( "export_fmt","pdf" ) );
        ReportConfig.prepareProperties(props);
        if(BaseUtils.isDebug()){
            BaseUtils.debug((Object)("Handle email Request:"+props));
        }

        // to, subject and message are removed rather than read, so they are not among the options
        // later passed to cache.getKey.
        String to = (String) props.remove( "to" );
        String subject = (String) props.remove( "subject" );
        if(subject == null || subject.length() == 0) subject = "Email from Acme Reporting";
        String message = (String) props.remove( "message" );
        if(message == null || message.length() == 0) message = "This is an automatic generated email.";

        // the recipients are echoed into an HTML response, so they are escaped
        String shownTo = to == null ? null : to.replace( "&", "&amp;" ).replace( "<", "&lt;" )
                .replace( ">", "&gt;" ).replace( "\"", "&quot;" );
        byte[] response = ("The email will be sent to "+shownTo).getBytes("UTF8");
        // The header carries the exact byte length of the UTF-8 encoded text, which can exceed the
        // character count.
        ViewerResponder.writeHttpHeader( ins, props, out, "200", response.length, "text/html; charset=UTF-8" );
        out.write(response);
        out.flush();

        // Any Throwable is logged and swallowed, because the 200 response has already been flushed
        // and cannot change.
        try
        {
            sendMail( to, subject, message, props);
        }
        catch(Throwable t)
        {
            BaseUtils.error( t );
        }
    }


    /**
    * (non-Javadoc)
    * @see com.inet.report.RequestHandler#acceptsRequest(java.util.Properties)
    */
    public boolean acceptsRequest( Properties props )
    {
        // A missing init property gives null and therefore false.
        return "email".equals( props.getProperty( "init" ) );
    }


    /**
     * Sends the report as mail.
     * @param to recipients, separated by ';'
     * @param subject subject of the mail
     * @param body text of the mail
     * @param options report properties
     *
     * @throws Exception if anything goes wrong.
     */
    public static void sendMail(
            String to,
            String subject,
            String body,
            Properties options
             ) throws Exception
    {
        Cache cache = Cache.getCache();
        String export_fmt = options.getProperty( "export_fmt" );
        // The default is set before getKey, so the key always carries a format.
        if( export_fmt == null || export_fmt.length()==0)
        {
            options.setProperty( "export_fmt", "pdf" );
        }
        ReportCacheKey key = cache.getKey( options );

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        // The report property must be present. Example: "reports/sales.rpt" loses ".rpt" and then
        // everything up to the last '/', leaving "sales"; a separator at index 0 is not stripped
        // because of the pos > 0 checks.
        String fileName = options.getProperty( "report" );
        int pos = fileName.lastIndexOf( '.' );
        if (pos>0)
        {
            fileName = fileName.substring( 0,pos );
        }
        pos = fileName.lastIndexOf( '/' );
        if (pos>0)
        {
            fileName = fileName.substring( pos + 1 );
        }
        pos = fileName.lastIndexOf( '\\' );
        if (pos>0)
        {
            fileName = fileName.substring( pos + 1 );
        }

        // HTML output consists of several files, so they are packed into a single zip attachment.
        if (key.getFormat().startsWith("htm")) {
            fileName += ".zip";
            ArrayList pages = loadPageEntries(key);
            ZipOutputStream zout = new ZipOutputStream(bytes);
            for (int i = 0; i < pages.size(); i++)
            {
                HashMap pg = (HashMap)pages.get(i);
                String name = (String )pg.get("name");
                // '?' in entry names is replaced by '_' before they become zip entry names.
                name = name.replace('?', '_');
                byte[] data = (byte[])pg.get("data");
                // *** write entry to zip file
                ZipEntry entry = new ZipEntry(name);
                zout.putNextEntry(entry);
                zout.write(data);
                zout.closeEntry();
            }
            zout.flush();
            zout.close();
        }
        else
        {
            // The extension comes from formatExtension, which matches the format
            // case-insensitively.
            fileName += '.' + formatExtension( key.getFormat() );
            // simply write bytes
            for( int i = 1; i <= cache.getPageCountAndWait( key ); i++ )
            {
                bytes.write( cache.getPageAndWait( key, i ) );
            }
        }

        DataSource[] source = new DataSource[1];
        // The MIME type of the attachment is taken from the content property.
        source[0] = new ByteArrayDataSource( bytes.toByteArray(), options.getProperty( "content" ) );

        ( (ByteArrayDataSource)source[0] ).setName( fileName );
        EmailAction.sendMail( parseRecipients( to ), null, null, subject, body, "html",
                source, null );
    }


    private static String formatExtension( String org )
    {
        // "csv;" and "data" both map to csv; an unknown format yields null.
        if( org.equalsIgnoreCase( "pdf" ) )
        {
            return "pdf";
        }
        else if( org.equalsIgnoreCase( "ps" ) )
        {
            return "ps";
        }
        else if( org.equalsIgnoreCase( "ps2" ) )
        {
            return "ps2";
        }
        else if( org.equalsIgnoreCase( "ps3" ) )
        {
            return "ps3";
        }
        else if( org.equalsIgnoreCase( "rtf" ) )
        {
            return "rtf";
        }
        else if( org.equalsIgnoreCase( "xls" ) )
        {
            return "xls";
        }
        else if( org.equalsIgnoreCase( "xml" ) )
        {
            return "xml";
        }
        else if( org.equalsIgnoreCase( "csv" ) )
        {
            return "csv";
        }
        else if( org.equalsIgnoreCase( "csv;" ) )
        {
            return "csv";
        }
        else if( org.equalsIgnoreCase( "data" ) )
        {
            return "csv";
        }
        return null;
    }

    private static InternetAddress[] parseRecipients( String s ) throws AddressException
    {
         // A null or blank recipient string yields null instead of an empty array.
         if( s == null || s.trim().length() == 0 )
        {
            return null;
        }
        ArrayList al = new ArrayList<Object>();
        // Tokens are not trimmed, so "a; b" gives a second token with a leading space; each token
        // must parse as an InternetAddress, otherwise AddressException propagates.
        StringTokenizer stringtokenizer = new StringTokenizer( s, ";" );
        while( stringtokenizer.hasMoreTokens() )
        {
            String t = stringtokenizer.nextToken();
            al.add( t );
        }
        int count = al.size();
        if( count == 0 )
        {
            return null;
        }
        InternetAddress ainternetaddress[] = new InternetAddress[count];
        for( int i = 0; i < count; i++ )
        {
            ainternetaddress[i] = new InternetAddress( (String)al.get( i ) );
        }
        return ainternetaddress;
    }


    /**
     * All cached pages are joined and then read as records: a 4-byte name length, the name bytes,
     * a 4-byte data length and the data bytes, ending at a length of -1. The result holds one map
     * per record with keys "name" and "data".
     */
    static ArrayList loadPageEntries( ReportCacheKey rck ) throws Exception
    {
        ArrayList pages = new ArrayList();
        Cache cache = Cache.getCache();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for( int i = 1; i <= cache.getPageCountAndWait( rck ); i++ )
        {
            bos.write( cache.getPageAndWait( rck, i ) );
        }
        byte pageData[] = bos.toByteArray();

        // unpack page data
        int pos = 0;
        while( true )
        {
            int sz = readInt( pageData, pos );
            if( sz == -1 )
            {
                break;
            }
            pos += 4;
            // entry name
            byte[] ab = new byte[sz];
            System.arraycopy( pageData, pos, ab, 0, sz );
            pos += sz;
            // entry data
            sz = readInt( pageData, pos );
            pos += 4;
            byte[] db = new byte[sz];
            System.arraycopy( pageData, pos, db, 0, sz );
            pos += sz;

            HashMap pg = new HashMap();
            // The name bytes are decoded with the platform default charset.
            pg.put( "name", new String( ab ) );
            bos = new ByteArrayOutputStream();
            bos.write( db );
            pg.put( "data", bos.toByteArray() );
            pages.add( pg );
        }
        return pages;
    }

    private static int readInt( byte[] bytes, int pos )
    {
        // Little-endian: bytes 05 00 00 00 give 5. The top byte is not masked, so its sign carries
        // through and FF FF FF FF gives the -1 end marker.
        return bytes[pos + 3] << 24 | (bytes[pos + 2] & 0xff) << 16 | (bytes[pos + 1] & 0xff) << 8 | bytes[pos] & 0xff;
    }
}
