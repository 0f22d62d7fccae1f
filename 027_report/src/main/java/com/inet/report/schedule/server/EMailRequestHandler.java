package com.inet.report.schedule.server;

import com.inet.report.ReportKeyFactory;
import com.inet.report.ReportViewerSupport;
import com.inet.report.RequestHandler;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.schedule.EmailAction;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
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
 * This introduces a new request to the report server. The only
 * request implemented is "email".
 * <p>
 * The request contains a "to" parameter that defines the recipient of the
 * email.
 */
public class EMailRequestHandler implements RequestHandler
{
    /**
     * Responds to an internet request that was identified as an email request.
     * The requested properties:
     * <pre>
     * report=The report file that will be exported
     * export_fmt=The export format of the exported report [ps, pdf, xls, rtf, xml, csv ...]
     * to=The email address where the report will be sent to
     * subject=The subject of the email
     * message=The message text of the email
     * </pre>
     */
    @Override
    public void handleRequest( java.net.Socket currentClientSocket, Object requestedServerThread, Object previousHandler, OutputStream writer, Properties props ) throws Exception 
    {
		ReportKeyFactory.decodeProps(props);
		props.setProperty("init", props.getProperty("export_fmt", "pdf"));
		ReportViewerSupport.applyExportFormat(props);
		if (ReportViewerSupport.isDetailEnabled())
		{
			ReportViewerSupport.logDebug("Handle email Request:"+props);
		}
        
        String to = (String)props.remove("to");
        String subject = (String)props.remove("subject");
        if (subject == null || subject.length() == 0) {
            subject = "Email from Example Reporting";
        }
        String txt = (String)props.remove("message");
        if ((txt == null) || (txt.length() == 0)) {
            txt = "This is an automatic generated email.";
        }
        // the recipient is echoed into an HTML page, so it is escaped
        String shownTo = to == null ? null : to.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        byte[] result = ("The email will be sent to "+shownTo).getBytes("UTF8");
		ReportViewerSupport.writeContentHeader(previousHandler, writer, result.length, "text/html; charset=UTF-8");
		writer.write(result);
        writer.flush();
        try {
            sendMail(to, subject, txt, props);
        } catch(Throwable ex) {
        	ReportViewerSupport.logException(ex);
        }
    }
    
    /**
     * Returns whether this handler accepts the requested properties.
     * The requested properties must contain the key "init" with the value "email".
     */
    @Override
    public boolean acceptsRequest( Properties props ) 
    {
        return "email".equals(props.getProperty("init"));
    }    
    
    /**
     * Sends a report in the given format to the given email receivers
     */
    public static void sendMail(String to, String subject, String txt, Properties props) throws Exception
    {
        Cache cache = Cache.getCache();
        
        String exportFormat;
        if ( ( exportFormat = props.getProperty( "export_fmt" ) ) == null || exportFormat.length() == 0)
        {
        	props.setProperty( "export_fmt", "pdf");
        }
        ReportCacheKey key = cache.getKey(props);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        String fn = props.getProperty("report");
        int pos = fn.lastIndexOf('.');
        if (pos > 0) {
            fn = fn.substring(0, pos);
        }
        pos = fn.lastIndexOf('/');
        if (pos > 0) {
            fn = fn.substring(pos);
        }
        pos = fn.lastIndexOf('\\');
        if (pos > 0) {
            fn = fn.substring(pos);
        }
        
        String filename;
        if (key.getFormat().startsWith("htm")) {
            filename = fn + ".zip";
            ArrayList<HashMap<String, Object>> list = unpackEntries(key);
            // produce a zip file
            ZipOutputStream out = new ZipOutputStream(baos);
            for (int i = 0; i < list.size(); i++) {
                HashMap<String, Object> entry = list.get(i);
                String name = (String)entry.get("name");
                name = name.replace('?', '_');
                byte[] data = (byte[])entry.get("data");
                out.putNextEntry(new ZipEntry(name));
                out.write(data);
                out.closeEntry();
            }
            out.flush();
            out.close();
        } else {
            String extension = formatExtension(key.getFormat());
            filename = fn + '.' + extension;
            for (int i = 1; i <= cache.getPageCountAndWait(key); i++) {
                baos.write(cache.getPageAndWait(key, i));
            }
        }
        
        ByteArrayDataSource ds = new ByteArrayDataSource(baos.toByteArray(), props.getProperty("content"));
        ds.setName(filename);
        EmailAction.sendMail(parseAddresses(to), null, null, subject, txt, "html", new DataSource[] { ds }, null);
    }
    
    /**
     * Returns the file extension of a given format
     */
    private static String formatExtension(String format) {
        if (format.equalsIgnoreCase("pdf")) {
            return "pdf";
        } else if (format.equalsIgnoreCase("ps")) {
            return "ps";
        } else if (format.equalsIgnoreCase("ps2")) {
            return "ps2";
        } else if (format.equalsIgnoreCase("ps3")) {
            return "ps3";
        } else if (format.equalsIgnoreCase("rtf")) {
            return "rtf";
        } else if (format.equalsIgnoreCase("xls")) {
            return "xls";
        } else if (format.equalsIgnoreCase("xml")) {
            return "xml";
        } else if (format.equalsIgnoreCase("csv")) {
            return "csv";
        } else if (format.equalsIgnoreCase("csv;")) {
            return "csv";
        } else if (format.equalsIgnoreCase("data")) {
            return "csv";
        }
        return null;
    }
    
	
    /**
     * Parses a String with email addresses.
     * 
     * @param addresses String containing email addresses separated by semicolons
     * @return InternetAddress[] containing the email addresses or null, if no email addresses have been found
     * @throws AddressException if an invalid address is found
     */
	private static InternetAddress[] parseAddresses( String addresses ) throws AddressException
	{
        if( addresses == null || addresses.trim().length() == 0 ) return null;
		
		// Detect addresses
		ArrayList<String> receiverList = new ArrayList<String>();
		StringTokenizer receivers = new StringTokenizer( addresses, ";" );
		while( receivers.hasMoreTokens() )
		{
			// get next address
			receiverList.add( receivers.nextToken() );
		}

		
		// Create addresses
		int len = receiverList.size();
        if( len == 0 ) return null;

        InternetAddress[] receiver = new InternetAddress[ len ];
        for( int k = 0; k < len; ++k )
        {
			// put created Address to array
			receiver[k] = new InternetAddress( receiverList.get(k) );
		}			
		return receiver;
    }
    
       
    
   
  // **************************************************************************
  // REPORT EXPORT AS ZIP SUPPORT
  // **************************************************************************
  
   /**
   * Returns a list of all packed entries as HashMap.
   * The HashMap will contain the unpacked name of the file in a key "name" and the file data as "data".
   */  
    static ArrayList<HashMap<String, Object>> unpackEntries(ReportCacheKey key) throws Exception
    {
      ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

		  Cache viewerCache = Cache.getCache();

		  ByteArrayOutputStream out = new ByteArrayOutputStream();
			for( int i = 1; i <= viewerCache.getPageCountAndWait( key ); i++ )
			{
		    out.write( viewerCache.getPageAndWait( key, i ));
			}
    
			byte[] data = out.toByteArray();

      int pos = 0;
      int len;
      
      // each entry: little endian name length, name, little endian data length, data; a length of -1 ends the list
      while( (len=readLittleEndianInt( data, pos)) != -1 )
      {
        pos += 4;
        byte[] name = new byte[ len];
        System.arraycopy( data, pos, name, 0, name.length );
        
        pos += name.length;
        
        len = readLittleEndianInt( data, pos);
        pos += 4;
        
        byte[] filedata = new byte[ len];
        System.arraycopy( data, pos, filedata, 0, filedata.length );
        
        pos += filedata.length;
        
        // write same data
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put( "name", new String( name ));
        out = new ByteArrayOutputStream();
        out.write( filedata );
        map.put( "data", out.toByteArray() );
        
        list.add( map );
      }

      return list;
    }  
    
    private static int readLittleEndianInt( byte[] data, int pos)
    {
      return (data[ pos+3] << 24)
           | ((data[ pos+2]& 0xff) << 16)
           | ((data[ pos+1]& 0xff) << 8)
           |  (data[ pos]& 0xff);
    }

}
